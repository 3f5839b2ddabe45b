/*
 * Shows one card in a ViewPager and keeps it in sync with the server. The card comes from the
 * "CARD_MODEL" argument. createContentView binds the views, builds the presenters and calls
 * loadData. On a first load, loadData binds the card after a one-second delay. After a pause it
 * runs the link-card sync instead, whose SyncResult either rebinds the card or clears the fragment
 * stack. Otto @Subscribe handlers and CardEventListener callbacks hand server results and user
 * actions to IdCardController. While system auto-rotate is on, device orientation changes are
 * posted on the event bus, and a ContentObserver attaches or detaches that listener as the setting
 * changes.
 */
package app.card2;

import android.content.Context;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import account.AccountManager;
import app.account.Card;
import account.DeleteCardErrorEvent;
import account.UnlinkResult;
import app.card.issue.CardEventListener;
import app.card.issue.CardSubmitter;
import app.cardinfo.CardInfoError;
import app.cardinfo.CardInfoPresenter;
import app.cardinfo.CardInfoSuccess;
import app.dashboard.CardPagerAdapter;
import app.dashboard.CardPagerAdapter2;
import com.squareup.otto.Subscribe;
import app.idcard.DashboardErrorEvent;
import app.idcard.IdCardController;
import app.idcard.LoadingView;
import app.idcard.SyncResult;
import app.idcard.SyncService;
import app.util.ErrorLogger;
import app.model.Organization;
import app.model.user.AuthPresenter;
import app.model.user.CheckUserErrorEvent;
import app.model.user.CheckUserSuccessEvent;
import app.model.user.EventBusProvider;
import app.network.model.ValueHolder;
import app.account.SharedPreferenceData;
import app.util.MessageDialog;
import app.util.AppUtils;
import app.util.DeviceIdProvider;
import app.util.ErrorMessages;
import app.util.OrientationManager;
import app.util.UpdateDialogCallback;
import app.widget.CardWidgetUpdater;

import com.dorbedex.dorbedex.AppState;
import com.obmeren.view.BarCodeScannerActivity;

import io.id123.unionid.R;

import java.util.ArrayList;

public class CardDetailFragment3 extends BaseFragment implements LoadingView, CardEventListener {

    /**
     * bindCard clears this list and adds only the bound card. The same list instance is handed to
     * the pager adapter and the widget updater.
     */
    private ArrayList<Card> cards = new ArrayList<>();
    private CardPagerAdapter2 cardAdapter;
    private Toolbar toolbar;
    private Card card;
    private ViewPager viewPager;
    private RelativeLayout relativeLayout;
    private LinearLayout popUpLayout;
    private ImageView dialogPhoto;
    private TextView photoUserName;
    private TextView buttonClose;
    private OrientationManager.OrientationListener orientationListener;
    private ContentObserver rotationObserver;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Set from the card in bindCard. cardType holds the card's feedback URL and cardOwnerId holds
     * its terms URL; onCardCreated and onCardUpdated pass these on.
     */
    private String cardId = "";
    private String cardHolderName = "";
    private String cardNumber = "";
    private String cardType = "";
    private String cardOwnerId = "";
    private AuthPresenter eventHelper;
    /**
     * Parsed from card.getExpired(), so any value other than a case-insensitive "true" gives
     * false.
     */
    private boolean isDefault = false;
    private boolean isEditing = false;
    private boolean isCreationUpdate = false;
    /**
     * Set in onAttach and used for preference reads and dp conversions, so those calls need the
     * fragment to be attached.
     */
    private Context context;
    /**
     * Set by onPause; onResume checks it to reload, and loadData clears it to choose the sync
     * branch.
     */
    private boolean needsRefresh = false;
    private boolean isDirty = false;
    private IdCardController cardPresenter;
    private SyncService cardCreationPresenter;
    private SharedPreferenceData preferences;
    private AccountManager cardRequestHelper;
    private CardInfoPresenter cardStore;


    /**
     * Attaches the orientation listener only while auto-rotate is on, then watches the setting for
     * later changes.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        orientationListener = new OrientationManager.OrientationListener() {
            @Override
            public void onOrientationChanged(int orientation) {
                // Each orientation reading is wrapped in a ValueHolder and published on the shared
                // bus.
                EventBusProvider.getBus().post(new ValueHolder(orientation));
            }
        };
        // ACCELEROMETER_ROTATION is 1 when auto-rotate is on; the default of 0 treats a missing
        // setting as off.
        if (Settings.System.getInt(getActivity().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
            if (orientationListener != null) {
                OrientationManager.getInstance().addListener(orientationListener);
            }
        } else {
            if (orientationListener != null) {
                OrientationManager.getInstance().removeListener(orientationListener);
            }
        }
        // Follows changes of the system auto-rotate setting
        rotationObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                // The observer can fire after the fragment is detached, when getActivity() returns
                // null, so that case is ignored.
                if (getActivity() != null) {
                    if (Settings.System.getInt(getActivity().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1) {
                        if (orientationListener != null) {
                            // The static rotation angle on CardPagerAdapter is reset on both
                            // transitions, so pages stop using the last device angle.
                            CardPagerAdapter.rotationAngle = 0;
                            OrientationManager.getInstance().addListener(orientationListener);
                        }
                    } else {
                        if (orientationListener != null) {
                            CardPagerAdapter.rotationAngle = 0;
                            OrientationManager.getInstance().removeListener(orientationListener);
                        }
                        // After auto-rotate is switched off, the adapter is notified one second
                        // later so the pages redraw at angle 0.
                        new Handler().postDelayed(() -> {
                            refreshAdapter();
                        }, 1000);
                    }
                }
            }

            private void refreshAdapter() {
                if (cardAdapter != null) {
                    cardAdapter.notifyDataSetChanged();
                }
            }
        };
        // Registered with notifyForDescendants true; onDestroyView unregisters it, since the
        // resolver outlives this view.
        getActivity().getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true,
                rotationObserver);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View cardView = inflater.inflate(R.layout.fragment_native_card_creation_success, container, false);
        // The single-argument overload binds the view fields; it must run before loadData, which
        // reads toolbar and coordinatorLayout.
        onViewCreated(cardView);
        setHasOptionsMenu(true);
        // Created before loadData because its sync branch calls cardPresenter.startLinkCard.
        cardPresenter = new IdCardController();
        cardCreationPresenter = new SyncService();
        loadData();
        return cardView;
    }

    @Override
    public void onViewCreated(View view) {
        // The toolbar belongs to the host activity's layout, so it is looked up there rather than
        // in the inflated card view.
        toolbar = requireActivity().findViewById(R.id.toolbar);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
        relativeLayout = view.findViewById(R.id.relative_parent_native);
        popUpLayout = view.findViewById(R.id.linear_pop_up_parent);
        dialogPhoto = view.findViewById(R.id.dialog_photo);
        photoUserName = view.findViewById(R.id.photo_user_name);
        buttonClose = view.findViewById(R.id.button_close);

    }

    /**
     * New helper instances are created on every call, including the reload from onResume.
     */
    private void loadData() {
        preferences = new SharedPreferenceData();
        cardRequestHelper = new AccountManager();
        cardStore = new CardInfoPresenter();
        eventHelper = new AuthPresenter();
        setupToolbar();
        // First load: show progress and bind the card from the arguments after a delay.
        if (!needsRefresh) {
            showProgress();
            scheduleCardLoad();
        } else {
            needsRefresh = false;
            // When offline, the card is also rebound from the arguments. startLinkCard runs next
            // whether or not the network is up.
            if (!AppUtils.isNetworkConnected(getActivity()))
                scheduleCardLoad();
            // Passes this fragment as the LoadingView; the sync result comes back as a SyncResult
            // on the bus.
            cardPresenter.startLinkCard(getActivity(), coordinatorLayout, cardCreationPresenter, "YOUR_APP_ID", AppUtils.getAppVersionString(getActivity(), false), getResources().getString(R.string.app_type), preferences.getString(context, "USER_TOKEN"), preferences.getString(context, "DEVICE_TOKEN"), this);
        }
    }

    /**
     * Assumes the host is an AppCompatActivity with a support action bar. The same display name is
     * used as the title and as the toolbar's accessibility description.
     */
    private void setupToolbar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getDisplayName(preferences));
        toolbar.setContentDescription(getDisplayName(preferences));
        ViewCompat.setAccessibilityHeading(toolbar, true);
    }

    /**
     * The sixth adapter argument is true only when the card's support block exists and has at
     * least one of email, website or phone. For example, support with only a phone gives true, and
     * a null support block gives false.
     */
    private void setupAdapter() {
        if (card != null) {
            if(card.getSupport() != null)  {
               if(card.getSupport().getEmail() == null && card.getSupport().getWebsite() == null && card.getSupport().getPhone() == null) {
                   cardAdapter = new CardPagerAdapter2(getActivity(), cards, this, this, true, false,"1");
               }else {
                   cardAdapter = new CardPagerAdapter2(getActivity(), cards, this, this, true, true,"1");
               }
            }else {
                cardAdapter = new CardPagerAdapter2(getActivity(), cards, this, this, true,  false,"1");
            }
            viewPager.setAdapter(cardAdapter);
        }
        // Masking screenLayout keeps only the size bits. Large screens get 80dp of horizontal
        // pager padding and extra-large screens get 180dp; other sizes keep the layout's padding.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                applyPagePadding(80);
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                applyPagePadding(180);
                break;
        }
    }

    /**
     * When arguments exist, a "CARD_MODEL" card is expected there, because its id is read straight
     * away. refreshCard runs 1000 ms later.
     */
    private void scheduleCardLoad() {
        if (getArguments() != null) {
            card = getArguments().getParcelable("CARD_MODEL");
            cardId = card.getCardId();
            new Handler().postDelayed(this::refreshCard, 1000L);
        }
    }

    /**
     * Falls back to the full name, or to the dashboard email if that is null or empty, when the
     * first name is empty, when the first name is "null" and the last name is empty, or when the
     * last name is "null". For example, "Ana" and "Lee" give "Ana Lee", while an empty first name
     * gives the full name.
     */
    private String getDisplayName(SharedPreferenceData preferences) {
        String displayName = "";
        if (preferences.getString(context, "USER_FIRST_NAME").isEmpty() || (preferences.getString(context, "USER_FIRST_NAME").equalsIgnoreCase("null") && preferences.getString(context, "USER_LAST_NAME").isEmpty()) || preferences.getString(context, "USER_LAST_NAME").equalsIgnoreCase("null")) {
            if (AppUtils.isNullOrEmpty(preferences.getString(context, "USER_FULL_NAME")))
                displayName = preferences.getString(context, "EMAIL_ID_DASHBOARD");
            else
                displayName = preferences.getString(context, "USER_FULL_NAME");
        } else {
            displayName = preferences.getString(context, "USER_FIRST_NAME") + " " + preferences.getString(context, "USER_LAST_NAME");
        }
        return displayName;
    }

    /**
     * Switches the BaseFragment loading indicators, then binds whatever card scheduleCardLoad
     * stored in the field.
     */
    private void refreshCard() {
        showLoading();
        hideProgress();
        bindCard(card);
    }

    @Override
    public void setLoading(boolean isDirty) {
    }

    @Override
    public void setButtonsEnabled(boolean isDirty) {
    }

    @Override
    public void setRefreshing(boolean isDirty) {
    }

    /**
     * The progress value is used as a page index; the pager scrolls there with animation.
     */
    @Override
    public void setProgressValue(int progressValue) {
        viewPager.setCurrentItem(progressValue, true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Padding is converted from dp and applied to both sides. clipToPadding false lets
     * neighbouring pages show inside the padding, and the offscreen limit keeps up to three pages
     * on each side alive.
     */
    private void applyPagePadding(int paddingValue) {
        paddingValue = paddingValue + 0;
        viewPager.setClipToPadding(false);
        viewPager.setPageMargin(AppUtils.dpToPxInt(context, 0));
        viewPager.setPadding(
                AppUtils.dpToPxInt(context, paddingValue), 0, AppUtils.dpToPxInt(context, paddingValue), 0);
        viewPager.setOffscreenPageLimit(3);
    }

    /**
     * Copies the card into the fields, stores its id under "CARD_ID", then rebuilds the pager
     * around a one-element list.
     */
    private void bindCard(Card card) {
        cardId = card.getCardId();
        cardHolderName = card.getCardUrl();
        cardNumber = card.getApiToken();
        cardType = card.getCardFeedbackUrl();
        cardOwnerId = card.getCardTermsUrl();
        isDefault = Boolean.parseBoolean(card.getExpired());
        // getArguments() is dereferenced directly, so this runs only for a fragment created with
        // arguments.
        isCreationUpdate = getArguments().getBoolean("CARD_CREATION_UPDATE");

        if (getActivity() != null)
            preferences.putString(context, "CARD_ID", cardId);
        cards.clear();
        cards.add(card);
        // Setting the flag to false and then true changes its value, which invalidates the host
        // menu so onCreateOptionsMenu runs again for the new card.
        setHasOptionsMenu(false);
        setHasOptionsMenu(true);
        setupAdapter();
        // Widgets are refreshed only after a create or update, and only when this card's id
        // matches the widget's stored card id, compared case-insensitively.
        if (isCreationUpdate && !AppUtils.isNullOrEmpty(cardId) && cardId.equalsIgnoreCase(preferences.getString(context, "ID_CARD_WIDGETS_CARD_ID"))) {
            CardWidgetUpdater applicationCardWidget = new CardWidgetUpdater();
            applicationCardWidget.updateWidgets(context, 0, cards, preferences);
        }
    }

    @Override
    public void onCardDetails(Card card) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first stops items inflated by the activity or by an earlier pass from being
        // duplicated.
        menu.clear();
        inflater.inflate(R.menu.fragment_card_creation, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // edit_card is hidden every time the menu is built.
        menu.findItem(R.id.edit_card).setVisible(false);
        AppUtils.styleMenuItems(getActivity(), menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Editing requires a non-null, editable card; otherwise a snackbar explains this. get_help
     * opens the help screen with the card's support details. Both paths still return the
     * superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.edit_card) {
            if (card != null && card.getCardEditable()) {
                isEditing = true;
                IdCardController cardPresenter = new IdCardController();
                cardPresenter.startIssueCard(getActivity(), preferences, new CardSubmitter(), "YOUR_APP_ID", AppUtils.getAppVersionString(getActivity(), false), getActivity().getResources().getString(R.string.app_type), card, preferences.getString(context, "USER_TOKEN"), preferences.getString(context, "DEVICE_TOKEN"), isEditing, this, coordinatorLayout, this);
            } else
                AppUtils.showSnackbarOnLayout(coordinatorLayout, getResources().getString(R.string.message_card_is_not_editable), true);
        } else if (i == R.id.get_help && card != null) {
            AppUtils.openSupportFragment(new HelpContactInfoFragment(), getActivity(), new Bundle(), card.getSupport(), card.getOrganization(),
                    card.getCardFeedbackUrl(), HelpContactInfoFragment.defaultHeading);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setLoadingVisible(boolean isDirty) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Makes the next onResume call loadData, which then takes the sync branch.
        needsRefresh = true;
    }

    @Override
    public void onCardCreated(Card card) {
        // Opens the feedback/terms screen with the stored feedback URL as the first string and an
        // empty second string.
        AppUtils.openCardFragmentWithFeedback(getActivity(), new CardFeedbackTermsFragment(), CardFeedbackTermsFragment.screenName, new Bundle(), cardType, "");
    }

    @Override
    public void onCardUpdated(Card card) {
        // Opens the same screen with an empty first string and the stored terms URL as the second.
        AppUtils.openCardFragmentWithFeedback(getActivity(), new CardFeedbackTermsFragment(), CardFeedbackTermsFragment.screenName, new Bundle(), "", cardOwnerId);
    }

    @Override
    public void onCardSelected(Card card) {
        // The scanner gets the id of the bound field card, not of the callback's argument.
        AppUtils.startActivityWithExtra(getActivity(), BarCodeScannerActivity.class, new Bundle(), "SCANNER_CARD_ID", this.card.getCardId(), true,
                getString(R.string.send_data) + getString(R.string.Heading));
    }

    @Override
    public void onCardDeleted(Card card) {
        AppUtils.openSupportFragment(new HelpContactInfoFragment(), getActivity(), new Bundle(), card.getSupport(), card.getOrganization(),
                card.getCardFeedbackUrl(), HelpContactInfoFragment.defaultHeading);
    }

    @Override
    public void onCardError(String errorCode) {
        // Starts an unlink request for the given error code, reading tokens through getActivity()
        // rather than the stored context.
        cardPresenter.startUnlinkCard(getActivity(), cardRequestHelper, "CardDetailNativeFragment", "YOUR_APP_ID", AppUtils.getAppVersionString(getActivity(), false), getActivity().getResources().getString(R.string.app_type), preferences.getString(getActivity(), "AUTH_TOKEN"), new DeviceIdProvider().getDeviceId(getActivity()), preferences.getString(getActivity(), "USER_TOKEN"), preferences.getString(getActivity(), "DEVICE_TOKEN"), errorCode, this);
    }

    @Override
    public void onCardRefreshed(Card card) {
        // Reissues the passed card in edit mode, reusing the presenter built in createContentView.
        isEditing = true;
        CardSubmitter cardSubmitter = new CardSubmitter();
        cardPresenter.startIssueCard(getActivity(), preferences, cardSubmitter, "YOUR_APP_ID", AppUtils.getAppVersionString(getActivity(), false), getActivity().getResources().getString(R.string.app_type), card, preferences.getString(getActivity(), "USER_TOKEN"), preferences.getString(getActivity(), "DEVICE_TOKEN"), isEditing, this, coordinatorLayout, this);
    }

    @Override
    public void onCardIssued(Card card) {
        // Asks for confirmation; only the positive button acts, starting email verification for
        // the card passed to this callback. The other callbacks ignore their input.
        new MessageDialog(getActivity(), getResources().getString(R.string.delete_card), getResources().getString(R.string.are_you_sure_you_want_to_delete_),
                getActivity().getResources().getString(R.string.yes_continue), getActivity().getResources().getString(R.string.no_thanks), new UpdateDialogCallback() {
            @Override
            public void onResult(int status, String positiveButton, String negativeButton, Organization organization) {

            }

            @Override
            public void onMessage(CharSequence message) {

            }

            @Override
            public void onPositive() {
                IdCardController cardPresenter = new IdCardController();
                cardPresenter.startEmailVerification(getActivity(), preferences, eventHelper, "YOUR_APP_ID", AppUtils.getAppVersionString(getActivity(), false), getActivity().getResources().getString(R.string.app_type), preferences.getString(context, "EMAIL_ID"), new DeviceIdProvider().getDeviceId(getActivity()), card.getCardId(), coordinatorLayout, CardDetailFragment3.this, CardDetailFragment3.this);

            }

            @Override
            public void onNegative() {
            }
        });
    }

    @Subscribe
    public void onDashboardDataErrorEvent(DashboardErrorEvent event) throws Exception {
        ErrorMessages errorMessages = new ErrorMessages();
        // A skippable error code with a stored "SUCCESS_DASHBOARD" value is routed to the logout
        // handler instead of a snackbar.
        if (errorMessages.getSkippableErrorCodes().contains(event.getCode()) && !preferences.getString(context, "SUCCESS_DASHBOARD").isEmpty()) {
            AppUtils.handleLogoutByMessage(getActivity(), preferences, event.getCode(), event.getMessage());
            return;
        }
        AppUtils.showSnackbarOnLayout(coordinatorLayout, ErrorMessages.getErrorMessage(getActivity(), event.getCode(), event.getMessage()), true);
    }

    @Subscribe
    public void onDashboardDataResponseEvent(SyncResult result) {
        // For a non-native card, dark mode is turned off, every fragment is removed, and card
        // creation opens with the entry matching cardId.
        if (!result.getResponse().getConfig().isNativeCard()) {
            AppState.getSharedInstance().setDarkMode(false);
            for (Fragment fragment : getActivity().getSupportFragmentManager().getFragments()) {
                // Each fragment is removed in its own committed transaction.
                if (fragment != null)
                    getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
            AppUtils.openCardFragment(getActivity(), new CardCreationFragment(), "CardDetailFragment", new Bundle(), false, cardPresenter.findCardByKey(result.getResponse().getCards(), cardId));

        } else {
            // Native card: dark mode stays on, and the card id is looked up in the fresh card
            // list.
            AppState.getSharedInstance().setDarkMode(true);
            try {
                // The card is no longer in the list, so the fragments are cleared, the
                // email-verified flag is reset, the PIN flag is set, and the activity goes back.
                if (!cardPresenter.containsCardKey(result.getResponse().getCards(), cardId)) {
                    for (Fragment fragment : getActivity().getSupportFragmentManager().getFragments()) {
                        if (fragment != null)
                            getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    }
                    if (AppState.getSharedInstance().isEmailVerified()) {
                        AppState.getSharedInstance().setEmailVerified(false);
                    }
                    AppState.getSharedInstance().setPinSet(true);
                    getActivity().onBackPressed();
                } else {
                    // The card is still present, so the server copy replaces the field and is
                    // rebound, refreshing the pager and any matching widget.
                    card = cardPresenter.findCardByKey(result.getResponse().getCards(), cardId);
                    bindCard(card);
                }
            } catch (Exception e) {
                // Any exception from the lookup or navigation is logged and not rethrown, so the
                // bus delivery does not fail.
                ErrorLogger.logException(e);
            }
        }
    }

    @Subscribe
    public void onCardInfoError(CardInfoError event) throws Exception {
        // This and the following subscribers pass their event unchanged to the matching
        // IdCardController handler.
        cardPresenter.onCardInfoError(event);
    }

    @Subscribe
    public void onCardInfoEvent(CardInfoSuccess event) throws Exception {
        cardPresenter.onCardInfoSuccess(event);
    }

    @Subscribe
    public void onIssueCardEvent(app.card.issue.CardResult event) {
        cardPresenter.onIssueCardServerEvent(event);
    }

    @Subscribe
    public void onCheckUserServerEvent(CheckUserSuccessEvent event) {
        cardPresenter.onAuthTokenResult(event);
    }

    @Subscribe
    public void onCheckUserErrorEvent(CheckUserErrorEvent event) throws Exception {
        cardPresenter.onCardCheckResult(event);
    }

    @Subscribe
    public void onDeleteCardEvent(UnlinkResult event) {
        cardPresenter.onUnlinkResult(event);
    }

    @Subscribe
    public void onDeleteCardEventError(DeleteCardErrorEvent event) throws Exception {
        cardPresenter.onDeleteCardError(event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The orientation listener is removed here as well as in onDestroyView.
        if (orientationListener != null) {
            OrientationManager.getInstance().removeListener(orientationListener);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only after a pause, not on the first resume that follows creation.
        if (this.needsRefresh) {
            loadData();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (orientationListener != null) {
            OrientationManager.getInstance().removeListener(orientationListener);
        }
        // The observer is unregistered once and the field is cleared, so a later call skips this
        // block.
        if (rotationObserver != null && getActivity() != null) {
            getActivity().getContentResolver().unregisterContentObserver(rotationObserver);
            rotationObserver = null;
        }
    }
}
