/*
 * Shows the ID cards for one region so the user can pick a card widget, with a barcode switch and
 * a widget settings row. createContentView inflates the layout, reads the optional region
 * argument, binds the views, sets click listeners and loads cards from the database helper. It
 * then either attaches the list adapter or hides the scroll area when no cards exist. The barcode
 * switch writes a shared preference and starts the widgets service, and the settings row opens
 * WidgetSettingFragment. Widget expiry, read from preferences or reported through the
 * ExpiryListener callback, dims and disables the settings row.
 */
package app.card2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.id123.unionid.R;

import app.util.AppUtils;
import app.account.Card;
import app.dashboard.WidgetCardAdapter;
import app.database.IdeeDatabaseHelper;
import app.account.SharedPreferenceData;

import app.widget.ExpiryListener;

import kotlin.Unit;

import java.util.ArrayList;

public final class IdCardWidgetFragment extends BaseFragment implements ExpiryListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Set only from the "CURRENT_REGION" argument; while null, cards are loaded for the
     * "DEFAULT_REGION" preference instead.
     */
    private String currentRegion;

    private LinearLayout idCardWidgetLayout;

    /**
     * Starts empty and is replaced by the database result in createContentView before the adapter
     * is built.
     */
    private ArrayList<Card> widgets;

    private SharedPreferenceData preferences;

    private SwitchCompat barCodeToggle;

    private TableRow widgetSettingRow;

    private ScrollView scrollView;

    private TextView cardWidgetText;

    private TextView stepNameText;
    private RecyclerView widgetList;

    private View topGrayLine;

    /**
     * TAG copies widgetName once at class load; reassigning widgetName later does not change TAG.
     */
    public static String widgetName = "IDCardWidget";
    public static String TAG = widgetName;
    private Toolbar toolbar;


    /**
     * Has no members and holds no state.
     */
    public static final Companion Companion = new Companion();

    public IdCardWidgetFragment() {
        this.widgets = new ArrayList<Card>();
        this.preferences = new SharedPreferenceData();
    }

    /**
     * Always returns Unit.INSTANCE; currentRegion stays unchanged when there are no arguments or
     * the key is absent.
     */
    private Unit readArguments() {
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            if (bundle.containsKey("CURRENT_REGION")) {
                Bundle bundle1 = getArguments();
                this.currentRegion = bundle1.getString("CURRENT_REGION");
            }
        }
        return (Unit.INSTANCE);
    }

    // Dims and disables the widget settings row while the widgets are expired.
    private void applyWidgetRowState(boolean disabled) {
        if (disabled) {
            TableRow tableRow = this.widgetSettingRow;
            tableRow.setAlpha(0.3F);
            TableRow tableRow2 = this.widgetSettingRow;
            tableRow2.setEnabled(false);
            return;
        }

        TableRow tableRow3 = this.widgetSettingRow;
        tableRow3.setAlpha(1.0F);
        TableRow tableRow4 = this.widgetSettingRow;
        tableRow4.setEnabled(true);
    }

    /**
     * The back stack entry lets Back return to this screen; needs an attached activity, because
     * getActivity() is dereferenced directly.
     */
    private void replaceFragment(Fragment fragment, String tag) {
        FragmentActivity hostActivity = this.getActivity();
        FragmentManager fragmentManager = hostActivity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.replace(R.id.FragmentContainer, fragment);
        fragmentTransaction.commit();
    }

    /**
     * The listener is set before setChecked, so a saved value of true fires onCheckedChanged,
     * which writes the same value back and starts the widgets service.
     */
    private void initBarCodeSwitch() {
        SwitchCompat switchCompat = this.barCodeToggle;
        switchCompat.setOnCheckedChangeListener(this);
        SwitchCompat switchCompat2 = this.barCodeToggle;
        switchCompat2.setChecked(preferences.getBoolean(getActivity(), "ID_CARD_SHOW_BAR_CODE_ALLOW"));
    }


    /**
     * Each action bar call checks the activity again, but toolbar is used without a check, so
     * onViewCreated must have bound it first.
     */
    private void setupToolbar(String str) {
        ActionBar actionBar;
        AppCompatActivity toolbarHostActivity = (AppCompatActivity) getActivity();
        if (toolbarHostActivity != null && (actionBar = toolbarHostActivity.getSupportActionBar()) != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        AppCompatActivity v = (AppCompatActivity) getActivity();
        if (v != null && (actionBar = v.getSupportActionBar()) != null) {
            actionBar.setDisplayShowHomeEnabled(true);
        }
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null && (actionBar = activity.getSupportActionBar()) != null) {
            actionBar.setTitle(str);
        }
        toolbar.setContentDescription(str);
        ViewCompat.setAccessibilityHeading(toolbar, true);
    }

    @Override
    public void onViewCreated(View view) {
        // The toolbar belongs to the host activity's layout, not this fragment's view.
        View findViewById = requireActivity().findViewById(R.id.toolbar);
        toolbar = ((Toolbar) findViewById);
        this.widgetList = view.findViewById(R.id.recycler_view_widgets);
        this.widgetSettingRow = view.findViewById(R.id.table_widget_setting);
        this.idCardWidgetLayout = view.findViewById(R.id.linear_id_card_widget);
        SwitchCompat switchCompat = view.findViewById(R.id.show_bar_code_toggle_button);
        this.barCodeToggle = switchCompat;
        AppUtils.setAccessibilityDescription(switchCompat, String.valueOf(getString(R.string.show_barcode)) + getString(R.string.switch_button));
        this.topGrayLine = view.findViewById(R.id.top_gray_line);
        this.scrollView = view.findViewById(R.id.scroll_view);
        TextView textView = view.findViewById(R.id.txtCardWidget);
        this.cardWidgetText = textView;
        AppUtils.setAccessibilityDescription(textView, String.valueOf(getString(R.string.select_anyone_id_card__to_view_widget)) + " Heading");
        TextView textView2 = view.findViewById(R.id.tv_step_name);
        this.stepNameText = textView2;

        AppUtils.setAccessibilityDescription(textView2, String.valueOf(getString(R.string.widget_setting)) + " Heading");
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here; the inflated view is returned to the caller.
        View view = inflater.inflate(R.layout.fragment_id_card_widget, container, false);
        // Order matters: the region must be read before the card query, and views must be bound
        // before refreshData and setupToolbar touch them.
        readArguments();
        onViewCreated(view);
        refreshData();
        Activity activity = getActivity();
        String string = activity.getResources().getString(R.string.id_card_widget);
        setupToolbar(string);
        IdeeDatabaseHelper databaseHelperDashBoardIdCardWidget = IdeeDatabaseHelper.getInstance(getActivity());
        // With a "CURRENT_REGION" argument its cards are queried; without one, the region saved
        // under "DEFAULT_REGION" is used.
        ArrayList<Card> arrayList = this.currentRegion != null ? databaseHelperDashBoardIdCardWidget.getCardsFromJson(this.currentRegion) : databaseHelperDashBoardIdCardWidget.getCardsFromJson(preferences.getString(getActivity(), "DEFAULT_REGION"));
        this.widgets = arrayList;
        Activity activity1 = getActivity();
        Context applicationContext = activity1.getApplicationContext();
        LinearLayoutManager layoutManager = new LinearLayoutManager(applicationContext);
        this.widgetList.setLayoutManager(layoutManager);
        // Passing this fragment lets the adapter report expiry through setWidgetSettingEnabled.
        WidgetCardAdapter widgetCardAdapter = new WidgetCardAdapter(getActivity(), this.widgets, this);
        // Applied before the empty check, so the row reflects the expired flag even when no cards
        // exist.
        boolean disabled = preferences.getBoolean(getActivity(), "ID_CARD_WIDGETS_EXPIRED");
        applyWidgetRowState(disabled);
        // With zero cards the switch is never wired, so it cannot write the preference, and the
        // scroll area and divider are hidden.
        if (this.widgets.size() > 0) {
            widgetList.setAdapter(widgetCardAdapter);
            widgetList.setNestedScrollingEnabled(true);
            initBarCodeSwitch();
        } else {
            ScrollView scrollView2 = this.scrollView;
            scrollView2.setVisibility(View.GONE);
            View view1 = this.topGrayLine;
            view1.setVisibility(View.GONE);
        }
        // Makes the framework call onCreateOptionsMenu below, which clears the menu for this
        // screen.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void refreshData() {
        // Only sets listeners; onClick acts on the settings row alone, so taps on this layout do
        // nothing.
        LinearLayout linearLayout = this.idCardWidgetLayout;
        linearLayout.setOnClickListener(this);
        TableRow tableRow = this.widgetSettingRow;
        tableRow.setOnClickListener(this);
    }

    @Override
    public void setWidgetSettingEnabled(boolean expired) {
        applyWidgetRowState(expired);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items already in the menu before the superclass handles it.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The stored value equals isChecked: turning the switch off stores false under
        // "ID_CARD_SHOW_BAR_CODE_ALLOW".
        if (isChecked) {
            preferences.putBoolean(getActivity(), "ID_CARD_SHOW_BAR_CODE_ALLOW", true);
        } else {
            preferences.putBoolean(getActivity(), "ID_CARD_SHOW_BAR_CODE_ALLOW", false);
        }
        // Runs on every change so widgets can pick up the new barcode setting.
        AppUtils.startWidgetsService(getActivity());
    }

    @Override
    public void onClick(View view) {
        // Only the settings row is handled; clicks from idCardWidgetLayout match no branch.
        if (view.getId() == R.id.table_widget_setting) {
            replaceFragment(new WidgetSettingFragment(), WidgetSettingFragment.TAG);
        }
    }


    public static final class Companion {
        private Companion() {
            super();
        }
    }
}
