/*
 * Shows the cards stored for one region as a list, or an empty state with buttons to open card
 * invitations or the directory search when there are none. createContentView drives everything: it
 * inflates the layout, calls onViewCreated to bind views, titles the toolbar, loads cards for
 * currentRegion or the DEFAULT_REGION preference, picks which layout to show, then builds a
 * CardListAdapter with this fragment as its click listener. A tapped card reaches onCardSelected,
 * which opens CardDetailFragment2 with that card as an argument. Most view fields are late-bound
 * and throw if read before createContentView has set them.
 */
package app.card2;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.Card;
import app.account.SharedPreferenceData;
import app.dashboard.CardListAdapter;
import app.database.IdeeDatabaseHelper;
import app.util.AppUtils;

import io.id123.unionid.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;

public final class MyCardsFragment extends BaseFragment implements CardListAdapter.OnCardClickListener {

   private Context mContext;

   private CardListAdapter mAdapter;
   /**
    * Replaced wholesale by the database result in createContentView; onCardSelected indexes into
    * it by the adapter position, so it must be the same list the adapter was given.
    */
   private ArrayList<Card> mCardArrayList = new ArrayList<>();
   /**
    * Used only to read DEFAULT_REGION when no region has been chosen.
    */
   private SharedPreferenceData prefs = new SharedPreferenceData();
   /***********************************
                             STATIC VARIABLES
    ***********************************/
   public static final MyCardsFragment.Companion Companion = new MyCardsFragment.Companion(null);
   private TextView editButton;
   private TextView viewButton;
   private LinearLayout mLnrData;
   private LinearLayout mLnrMyCardsHeading;
   private LinearLayout mLnrNoData;
   private Toolbar toolbar;
   private RecyclerView mRecyclerView;
   /**
    * When non-null, selects which region's cards are loaded; when null the stored default region
    * is used instead.
    */
   private String currentRegion;

   /**
    * Puts the card into the given bundle under "ARGS_CARD", attaches the bundle as the fragment's
    * arguments and swaps it into FragmentContainer. Throws if the fragment is not attached to an
    * activity.
    */
   private final void addFragmentWithCard(Fragment fragmentBase, String tag, Bundle bundle, Card card) {
      FragmentActivity activity = this.getActivity();
      Intrinsics.checkNotNull(activity);
      FragmentManager fragmentManager = activity.getSupportFragmentManager();
      Intrinsics.checkNotNullExpressionValue(fragmentManager, "activity!!.supportFragmentManager");
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      Intrinsics.checkNotNullExpressionValue(transaction, "fragmentManager.beginTransaction()");
      bundle.putParcelable("ARGS_CARD", card);
      fragmentBase.setArguments(bundle);
      // Recording the transaction under the tag lets the back button pop the detail screen and
      // return to this list.
      transaction.addToBackStack(tag);
      transaction.replace(R.id.FragmentContainer, fragmentBase);
      transaction.commit() ;
   }

   /**
    * Needs mRecyclerView, mContext and mAdapter all set first, so createContentView calls it only
    * after assigning mContext and creating the adapter; any of them still null throws an
    * uninitialized-property exception.
    */
   private final void setupRecyclerView() {
      RecyclerView recyclerView = this.mRecyclerView;
      CardListAdapter adapter = null;
      if (recyclerView == null) {
         Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
         recyclerView = null;
      }

      Context context = this.mContext;
      if (context == null) {
         Intrinsics.throwUninitializedPropertyAccessException("mContext");
         context = null;
      }

      // Replaces the layout manager set earlier in createContentView with one built on the
      // application context held in mContext.
      recyclerView.setLayoutManager(new LinearLayoutManager(context));
      recyclerView = this.mRecyclerView;
      if (recyclerView == null) {
         Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
         recyclerView = null;
      }

      adapter = this.mAdapter;
      if (adapter == null) {
         Intrinsics.throwUninitializedPropertyAccessException("adapter");
      }

      recyclerView.setAdapter(adapter);
   }

   /**
    * Each action bar step fetches the activity again and is skipped if the activity or its support
    * action bar is null, but the toolbar field must already be set by onViewCreated or this
    * throws.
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

      // Giving the toolbar the title as its content description and marking it an accessibility
      // heading lets screen readers announce the screen name.
      ViewGroup toolbarGroup = toolbar;
      if (toolbar == null) {
         Intrinsics.throwUninitializedPropertyAccessException("toolbar");
         toolbarGroup = null;
      }

      toolbarGroup.setContentDescription(toolbarTitle);
      Toolbar toolbarView = toolbar;
      if (toolbar == null) {
         Intrinsics.throwUninitializedPropertyAccessException("toolbar");
         toolbarView = null;
      }
      ViewCompat.setAccessibilityHeading(toolbarView, true);
   }

   @Override
   public void onViewCreated(View view) {
      // The toolbar lives in the host activity's layout, not in this fragment's view, so it is
      // looked up through requireActivity.
      View findViewById = this.requireActivity().findViewById(R.id.toolbar);
      Intrinsics.checkNotNullExpressionValue(findViewById, "requireActivity().findViewById(R.id.toolbar)");
      this.toolbar = (Toolbar)findViewById;
      Intrinsics.checkNotNull(view);
      this.mRecyclerView = (RecyclerView)view.findViewById(R.id.recycler_view);
      this.mLnrData = (LinearLayout)view.findViewById(R.id.lnrData);
      this.mLnrNoData = (LinearLayout)view.findViewById(R.id.lnrNoData);
      this.viewButton = (TextView)view.findViewById(R.id.view_button);
       // The spoken label is the button's text resource followed by the "button" string, so screen
       // readers announce the control type.
       AppUtils.setAccessibilityDescription(this.viewButton, getString(
               R.string.visit_card_invitation) + getString(R.string.button));
      this.editButton = (TextView)view.findViewById(R.id.edit_button);
       AppUtils.setAccessibilityDescription(this.editButton, getString(
               R.string.search_institution) + getString(R.string.button));

      // The empty state's buttons open the card invitations and the directory search.
      this.viewButton.setOnClickListener(this::openCardInvitation);
      this.editButton.setOnClickListener(this::openAddCardSearchFragment);
      this.mLnrMyCardsHeading = (LinearLayout)view.findViewById(R.id.linear_select_institute_name);
      AppUtils.setAccessibilityDescription(mLnrMyCardsHeading, getString(
              R.string.please_select_a_card) + getString(R.string.Heading));

   }

   @Override
   public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Binds views before the toolbar and data setup below, which read the fields onViewCreated
      // assigns.
      Intrinsics.checkNotNull(inflater);
      View view = inflater.inflate(R.layout.fragment_my_cards, container, false);
      this.onViewCreated(view);
      Activity activity = this.getActivity();
      Intrinsics.checkNotNull(activity);
      String title = activity.getResources().getString(R.string.my_cards);
      Intrinsics.checkNotNullExpressionValue(title, "activity!!.resources.getString(R.string.my_cards)");
      this.setupToolbar(title);
      // Region lookup: with currentRegion "X" the cards for "X" are read; with it null, the region
      // string saved under DEFAULT_REGION is passed instead.
      IdeeDatabaseHelper databaseHelperDashBoardInstance = IdeeDatabaseHelper.getInstance(this.getActivity());
      ArrayList<Card> cards;
      if (this.currentRegion != null) {
         cards = databaseHelperDashBoardInstance.getCardsFromJson(this.currentRegion);
         Intrinsics.checkNotNullExpressionValue(cards, "databaseHelperDashBoardI…           currentRegion)");
      } else {
         // No region selected: fall back to the stored default region
         cards = databaseHelperDashBoardInstance.getCardsFromJson(this.prefs.getString(this.getActivity(), "DEFAULT_REGION"));
         Intrinsics.checkNotNullExpressionValue(cards, "databaseHelperDashBoardI…ULT_REGION)\n            )");
      }

      this.mCardArrayList = cards;
      // Exactly one of the two layouts is shown: VISIBLE (0) for the one that applies and GONE (8)
      // for the other, so an empty list shows only the invitation and search buttons.
      if (this.mCardArrayList.isEmpty()) {
         LinearLayout noDataLayout = this.mLnrNoData;
         if (this.mLnrNoData == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mLnrNoData");
            noDataLayout = null;
         }

         noDataLayout.setVisibility(0);
         LinearLayout dataLayout = this.mLnrData;
         if (this.mLnrData == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mLnrData");
            dataLayout = null;
         }

         dataLayout.setVisibility(8);
      } else {
         LinearLayout noDataLayout = this.mLnrNoData;
         if (this.mLnrNoData == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mLnrNoData");
            noDataLayout = null;
         }

         noDataLayout.setVisibility(8);
         LinearLayout dataLayout = this.mLnrData;
         if (this.mLnrData == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mLnrData");
            dataLayout = null;
         }

         dataLayout.setVisibility(0);
      }

      Activity hostActivity = this.getActivity();
      Intrinsics.checkNotNull(hostActivity);
      Context applicationContext = hostActivity.getApplicationContext();
      Intrinsics.checkNotNullExpressionValue(applicationContext, "activity!!.applicationContext");
      // mContext must be assigned here, before setupRecyclerView reads it at the end of this
      // method.
      this.mContext = applicationContext;
      Context context = this.getContext();
       LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
      RecyclerView recyclerView = this.mRecyclerView;
      if (this.mRecyclerView == null) {
         Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
         recyclerView = null;
      }

      recyclerView.setLayoutManager(linearLayoutManager);
      FragmentActivity fragmentActivity = this.getActivity();
      Intrinsics.checkNotNull(fragmentActivity);
      // The adapter receives the same list instance as mCardArrayList, and this fragment as the
      // listener that receives card taps.
      this.mAdapter = new CardListAdapter(fragmentActivity, this.mCardArrayList, this);
      this.setupRecyclerView();

      // Hide the edit button unless the two flavor names match
      if (!StringsKt.equals("unionsampleapp", "sampleapp", true)) {
         TextView editButtonView = this.editButton;
         if (this.editButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("editButton");
            editButtonView = null;
         }

         editButtonView.setVisibility(8);
      }

      return view;
   }

   @Override
   public void onCardSelected(int position) {
      // A new detail fragment and bundle are made on every tap, so each opening carries only the
      // selected card.
      Fragment detailFragment = new CardDetailFragment2();
      String tag = "MyCardsDetailFragment";
      Bundle bundle = new Bundle();
      // Position comes from the adapter and must be within mCardArrayList; an out-of-range value
      // throws IndexOutOfBoundsException.
      Object card = this.mCardArrayList.get(position);
      Intrinsics.checkNotNullExpressionValue(card, "mCardArrayList[position]");
      this.addFragmentWithCard(detailFragment, tag, bundle, (Card)card);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }

   /**
    * Click handler for the empty-state edit button; the view argument is unused and the search
    * screen opens with no extras.
    */
   public final void openAddCardSearchFragment(View view) {
      AppUtils.openFragmentNoExtras(new OrganisationSearchFragment(), this.requireActivity(), "Search Directory");
   }

   /**
    * Click handler for the empty-state view button, opening the invitation screen under the tag
    * CardInvitationFragment supplies.
    */
   public final void openCardInvitation(View view) {
      AppUtils.openFragmentNoExtras(new CardInvitationFragment(), this.requireActivity(), CardInvitationFragment.Companion.getFragmentTag());
   }

   /**
    * Holds no state; the public constructor taking a marker only delegates to the private one so
    * the static field can be created.
    */
   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
