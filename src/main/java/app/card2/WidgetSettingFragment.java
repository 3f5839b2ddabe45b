/*
 * Lets the user turn barcode display for ID card widgets on or off through one switch backed by
 * the ID_CARD_SHOW_BAR_CODE_ALLOW preference. createContentView binds views via onViewCreated,
 * titles the toolbar, creates the preference store, then initSwitch loads the saved value into the
 * switch and registers this fragment as its listener. Each toggle writes the new value and
 * restarts the widget service so widgets pick it up. The options menu is emptied while this screen
 * shows.
 */
package app.card2;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import app.account.SharedPreferenceData;
import app.util.AppUtils;

import io.id123.unionid.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * The same instance serves as the fragment and as the switch's change listener.
 */
public final class WidgetSettingFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener {

   public static String TAG = "WidgetSetting";
   public static final WidgetSettingFragment.Companion Companion = new WidgetSettingFragment.Companion(null);
   private LinearLayout widgetSettingParent;
   private Toolbar toolbar;
   private SharedPreferenceData cardPrefs;
   private SwitchCompat barCodeToggle;

   /**
    * Requires both barCodeToggle and cardPrefs to be set, so it runs after onViewCreated and after
    * the preference store is created. Because the listener is attached before setChecked, a stored
    * value that differs from the switch's current state fires onCheckedChanged, rewriting the same
    * value and starting the widget service once.
    */
   private final void initSwitch() {
      CompoundButton toggleButton = this.barCodeToggle;
      Intrinsics.checkNotNull(toggleButton);
      toggleButton.setOnCheckedChangeListener(this);
      SwitchCompat toggle = this.barCodeToggle;
      Intrinsics.checkNotNull(toggle);
      SharedPreferenceData preferences = this.cardPrefs;
      Intrinsics.checkNotNull(preferences);
      toggle.setChecked(preferences.getBoolean(this.getActivity(), "ID_CARD_SHOW_BAR_CODE_ALLOW"));
   }

   /**
    * Action bar steps are skipped when the activity or its action bar is null, but a missing
    * toolbar field throws, so onViewCreated must run first.
    */
   private final void setupToolbar(String toolbarTitle) {
      AppCompatActivity activity = (AppCompatActivity)this.getActivity();
      ActionBar supportActionBar = null;
      if (activity != null) {
         ActionBar actionBar = activity.getSupportActionBar();
         if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
         }
      }

      activity = (AppCompatActivity)this.getActivity();
      if (activity != null) {
         ActionBar actionBar = activity.getSupportActionBar();
         if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
         }
      }

      activity = (AppCompatActivity)this.getActivity();
      if (activity != null) {
         supportActionBar = activity.getSupportActionBar();
      }

      if (supportActionBar != null) {
         supportActionBar.setTitle(toolbarTitle);
      }

      ViewGroup toolbarGroup = this.toolbar;
      if (this.toolbar == null) {
         Intrinsics.throwUninitializedPropertyAccessException("toolbar");
         toolbarGroup = null;
      }

      toolbarGroup.setContentDescription(toolbarTitle);
      Toolbar toolbarView = this.toolbar;
      if (this.toolbar == null) {
         Intrinsics.throwUninitializedPropertyAccessException("toolbar");
         toolbarView = null;
      }

      ViewCompat.setAccessibilityHeading(toolbarView, true);
   }

   @Override
   public void onViewCreated(View view) {
      // The toolbar belongs to the host activity's layout, so it is found through requireActivity
      // rather than the inflated view.
      View toolbarView = this.requireActivity().findViewById(R.id.toolbar);
      Intrinsics.checkNotNullExpressionValue(toolbarView, "requireActivity().findViewById(R.id.toolbar)");
      this.toolbar = (Toolbar)toolbarView;
      Intrinsics.checkNotNull(view);
      this.widgetSettingParent = (LinearLayout)view.findViewById(R.id.linear_widget_setting_parent);
      this.barCodeToggle = (SwitchCompat)view.findViewById(R.id.show_bar_code_toggle_button);

      // The spoken label is the switch text followed by the "switch button" string, so screen
      // readers announce the control type.
      AppUtils.setAccessibilityDescription(barCodeToggle, getString(
              R.string.show_barcode)+ getString(R.string.switch_button));
   }

   @Override
   public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Intrinsics.checkNotNull(inflater);
      View view = inflater.inflate(R.layout.fragment_widget_setting, container, false);
      this.onViewCreated(view);
      Activity activity = this.getActivity();
      Resources resources;
      String toolbarTitle;
      // If the activity, its resources or the title string is null, toolbar setup is skipped and
      // the rest of the screen still loads.
      if (activity != null) {
         resources = activity.getResources();
         if (resources != null) {
            toolbarTitle = resources.getString(R.string.widget_setting);
            if (toolbarTitle != null) {
               this.setupToolbar(toolbarTitle);
            }
         }
      }

      // Must come before initSwitch, whose null check on cardPrefs would otherwise throw.
      this.cardPrefs = new SharedPreferenceData();
      this.initSwitch();
      // Without this flag onCreateOptionsMenu below would not be called for this fragment.
      this.setHasOptionsMenu(true);
      return view;
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      Intrinsics.checkNotNullParameter(menu, "menu");
      Intrinsics.checkNotNullParameter(inflater, "inflater");
      // Clearing first removes any items already in the menu, so this screen shows no menu
      // entries.
      menu.clear();
      super.onCreateOptionsMenu(menu, inflater);
   }

   @Override
   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      Intrinsics.checkNotNullParameter(buttonView, "buttonView");
      // The preference always ends up equal to isChecked: checking stores true, unchecking stores
      // false.
      if (isChecked) {
         SharedPreferenceData preferences = this.cardPrefs;
         Intrinsics.checkNotNull(preferences);
         preferences.setBoolean(this.getActivity(), "ID_CARD_SHOW_BAR_CODE_ALLOW", true);
      } else {
         SharedPreferenceData preferences = this.cardPrefs;
         Intrinsics.checkNotNull(preferences);
         preferences.setBoolean(this.getActivity(), "ID_CARD_SHOW_BAR_CODE_ALLOW", false);
      }

      // Runs after every change, on or off, so widgets are refreshed with the new barcode setting.
      AppUtils.startWidgetsService(this.getActivity());
   }

   /**
    * Holds no state; the marker constructor only delegates to the private one so the static field
    * can be created.
    */
   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
