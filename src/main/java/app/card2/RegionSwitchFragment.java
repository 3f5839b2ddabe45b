/*
 * Shows the user's account regions and lets them make one active or sign into a new one. The list
 * is rebuilt from the USER_REGION_LIST preference plus the default region, and fetchRegions sends
 * every known email to the server through registerWithEmails. Tapping a region with stored user
 * info copies that info into preferences and calls checkCurrentRegion. Tapping any other region
 * sets CURRENT_REGION and opens an email popup, which leads to a check-user request, to
 * RegionLoginFragment, or to email verification under request code 33. Server results arrive as
 * @Subscribe bus events, and sync data is written on a background task before the header and list
 * are refreshed; CURRENT_REGION, authToken, selectedRegion and userEmail carry the pending switch
 * between these steps.
 */
package app.card2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.account.UserProfile;

import app.dashboard.EmailPopupListAdapter;
import adapter.RegionListAdapter;

import app.analytics.Analytics;

import com.dorbedex.dorbedex.AppState;
import com.dorbedex.dorbedex.EmailVerifyCodeActivity;
import com.dorbedex.dorbedex.Id123Application;

import app.idcard.DashboardErrorEvent;
import app.idcard.SyncResult;
import app.idcard.SyncService;

import app.database.IdeeDatabaseHelper;

import app.image.ImageLoader;

import io.id123.unionid.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.model.user.AuthPresenter;
import app.model.user.AuthSuccessEvent;
import app.model.user.AuthView;
import app.model.user.AuthenticateEmailError;
import app.model.user.CheckUserErrorEvent;
import app.model.user.CheckUserSuccessEvent;

import app.model.Organization;

import app.account.SharedPreferenceData;

import app.region.ErrorInfo;
import app.region.ErrorStatus;
import app.region.RegionErrorListener;
import app.region.RegionsDataHolder;
import app.region.RegistrationApi;
import app.region.RegistrationHolder;

import response.RegistrationItem;
import api.regions.Region;
import api.regions.Registration;

import app.util.MessageDialog;
import app.util.AppUtils;
import app.util.CountryUtils;
import app.util.DeviceIdProvider;
import app.util.ErrorMessages;
import app.util.UpdateDialogCallback;
import com.squareup.otto.Subscribe;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import timber.log.Timber;

/**
 * A fragment for switching regions.
 */
public final class RegionSwitchFragment extends BaseFragment
        implements RegionListAdapter.RegionClickListener, RegionErrorListener {

    /**
     * Single shared instance; the Companion class has only a private constructor and no members,
     * so it holds no state.
     */
    public static final Companion Companion = new Companion();

    /**
     * Also passed as the CLASS_TAG extra when EmailVerifyCodeActivity is started. TAG copies this
     * value once, when the class is initialized, so reassigning either field later leaves the
     * other unchanged.
     */
    public static String ACCOUNT_REGIONS_TITLE = "Account Regions";
    public static String TAG = ACCOUNT_REGIONS_TITLE;

    /**
     * Companion object for this fragment.
     */
    public static final class Companion {
        private Companion() {

        }
    }

    /**
     * Backing list for the region RecyclerView. updateProfileView and the registration handlers
     * clear it and refill it in place, and the handlers then call notifyDataSetChanged on
     * regionAdapter.
     */
    private ArrayList<Region> regionList = new ArrayList<>();
    /**
     * A fresh presenter replaces this one on every check-user request, and registerAccountRequest
     * uses whichever presenter is current at that moment.
     */
    private AuthPresenter emailLoginRequest = new AuthPresenter();
    /**
     * Each updateProfileView call creates a new adapter, so setupRegionList has to run after it
     * for the RecyclerView to show the new instance.
     */
    private RegionListAdapter regionAdapter;
    private SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
    /**
     * Token from the last check-user success. It is read when email verification starts and when
     * registering, and it is set to null whenever a login step fails or verification does not
     * return RESULT_OK.
     */
    private String authToken;
    /**
     * Set in onAttach and used for resources, preferences and RegionLoginFragment navigation, so
     * those calls assume the fragment is attached.
     */
    private Context mContext;
    private TextView tvCantFindRegion;
    private final HashMap<String, Object> attributeMap = new HashMap<>();
    /**
     * Used for the register and registerWithEmails calls.
     */
    private RegistrationApi regionRequest = new RegistrationApi();
    /**
     * Used only by checkCurrentRegion, for its syncWithServer call.
     */
    private SyncService registrationRequest = new SyncService();
    private Bundle savedState;


    /**
     * Assigned inside updateProfileView, not at construction; onAddRegionClick, fetchRegions and
     * the event handlers rely on that method having run once.
     */
    private IdeeDatabaseHelper databaseHelper;

    /**
     * Overlay holding the email list. The cancel button hides it, a tap on the overlay itself
     * hides it, and choosing any row hides it.
     */
    private RelativeLayout emailSelectionPopup;
    private TextView btnCancel;
    private ListView emailListView;
    /**
     * Region abbreviation chosen in the list. It is passed as REGION to RegionLoginFragment, both
     * from the add-another-email row and after an existing account is found.
     */
    private String selectedRegion;
    /**
     * Email picked in the popup. After authentication succeeds it is written to EMAIL_ID, and when
     * the account exists it is sent as EMAIL_ID to RegionLoginFragment.
     */
    private String userEmail;
    private TextView tvStepName;
    /**
     * Set by registerAccountRequest: true for the register option, false for any other option.
     */
    private boolean isRegisterMode;

    private RecyclerView mRecyclerView;
    private Toolbar toolbar;
    private TextView tvViewProfile, tvFullName;
    private ImageView imageUserPhoto;
    private CoordinatorLayout coordinatorLayout;

    @Override
    public void onViewCreated(View view) {
        // The toolbar is part of the host activity's layout, not this fragment's view, so it is
        // looked up through requireActivity().
        toolbar = (Toolbar) requireActivity().findViewById(R.id.toolbar);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        tvViewProfile = view.findViewById(R.id.tv_view_profile);
        tvStepName = view.findViewById(R.id.tv_step_name);
        ViewCompat.setAccessibilityHeading(tvStepName, true);

        imageUserPhoto = view.findViewById(R.id.iv_profile_image);

        tvCantFindRegion = view.findViewById(R.id.tv_cant_find_region);
        AppUtils.setAccessibilityDescription(tvCantFindRegion,
                getString(R.string.cant_find_region) + getString(R.string.button));
        tvFullName = view.findViewById(R.id.tv_full_name);
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);

        tvViewProfile.setOnClickListener(view1 -> onViewProfileClick(view1));
        tvCantFindRegion.setOnClickListener(view1 -> onAddRegionClick(view1));

        btnCancel = view.findViewById(R.id.button_cancel);
        btnCancel.setOnClickListener(view1 -> onCancelClick(view1));

        // The popup and its list are bound here; showEmailSelectionPopup fills the list each time
        // the popup opens.
        emailSelectionPopup = view.findViewById(R.id.relative_email_selection_popup);
        emailListView = view.findViewById(R.id.lv_email);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters here. updateProfileView assigns databaseHelper and builds the adapter that
        // setupRegionList then attaches, and fetchRegions reads databaseHelper.
        getEmptyState();
        updateProfileView();
        setupRegionList();
        // Called with a null AuthView here, while onResume passes this fragment when a restart is
        // requested.
        fetchRegions(null);
    }

    @Override
    public View createContentView(LayoutInflater layoutInflater,
                                  ViewGroup viewGroup,
                                  Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_region_switch_menu, viewGroup, false);

        // Any exception from clearing the preference data is swallowed so the view is still
        // returned.
        try {
            sharedPreferenceData.clear(getActivity());
        } catch (Exception e) {
            // ignore
        }
        // Binds the views first, because setupToolbar below reads the toolbar field that this call
        // sets.
        onViewCreated(view);
        savedState = new Bundle();
        setupToolbar();
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Casts the host to AppCompatActivity and uses its support action bar, so the host must be
     * that type and must have an action bar set.
     */
    private void setupToolbar() {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(requireActivity().getResources().getString(R.string.account_regions));
        toolbar.setContentDescription(getString(R.string.account_regions));
        ViewCompat.setAccessibilityHeading(toolbar, true);
    }

    private void onViewProfileClick(View view) {
        AppUtils.openFragmentNoExtras(new ProfileFragment(), getActivity(), ProfileFragment.classTag);
    }

    private void setupRegionList() {
        // Attaches whichever adapter updateProfileView built last; the LinearLayoutManager lays
        // the regions out as a vertical list.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerView.setAdapter(regionAdapter);
    }

    private void onAddRegionClick(View view) {
        // When regions are already saved in the database, the login screen opens with an empty
        // bundle, so no REGION is preset. When none are saved, the device is registered instead.
        if (databaseHelper.getRegions().size() > 0) {
            Bundle bundle = new Bundle();
            AppState instance = AppState.Companion.getInstance();
            // Marks that onResume should rebuild the profile header and the region list when this
            // screen comes back.
            instance.setExitRequested(true);
            AppUtils.openCardFragment(mContext, new RegionLoginFragment(this),
                    RegionLoginFragment.logTag, bundle, false, null);
        } else {
            registerDevice();
        }
    }

    private Unit getEmptyState() {
        return Unit.INSTANCE;
    }

    @SuppressLint({"StringFormatInvalid"})
    @Override
    public void onRetry() {
        // The region just logged into becomes the active one, so the sync below goes to it.
        AppUtils.switchRegion(getActivity(), sharedPreferenceData, AppUtils.getCurrentOrDefaultRegion(getActivity()));
        Resources resources = getActivity().getResources();
        // The snackbar names the region stored under DEFAULT_REGION, looked up in the database by
        // its abbreviation.
        String string = sharedPreferenceData.getString(getActivity(), "DEFAULT_REGION");
        // On the activity's content: back from a region log-in, this screen's view is being rebuilt.
        AppUtils.showSnackbarOnLayout(getActivity().findViewById(android.R.id.content),
                resources.getString(R.string.active_region_change_to,
                        databaseHelper.getRegionByAbbr(string).getName()), false);

        // The sync in checkCurrentRegion runs only when CURRENT_REGION is empty.
        checkCurrentRegion();
    }

    /**
     * Forwards the five strings in order. The callers pass the app name, the version, the app
     * type, the email and the device id, and the request goes to the region held in
     * CURRENT_REGION.
     */
    private void requestEmailLogin(Context context, String str, String str2, String str3, String str4, String str5) {
        emailLoginRequest = new AuthPresenter();
        emailLoginRequest.checkUser(context, str, str2, str3, str4, "email", str5, this,
                sharedPreferenceData.getString(context, "CURRENT_REGION"));
    }


    /**
     * Copies the stored user profile from the database into preferences. If any step throws, the
     * exception is logged, and keys after the failing step are not written.
     */
    private void loadUserInfo() {
        try {
            UserProfile userProfile = databaseHelper.getUserInfo(sharedPreferenceData);

            if (userProfile.getFullName() != null) {
                sharedPreferenceData.putString(getContext(), "USER_FULL_NAME",
                        userProfile.getFullName());
            }
            sharedPreferenceData.putString(getContext(), "USER_FULL_NAME",
                    userProfile.getFullName());

            sharedPreferenceData.putString(getContext(), "USER_LAST_NAME",
                    userProfile.getLastName());

            sharedPreferenceData.putString(getContext(), "USER_COUNTRY_SHORT_NAME",
                    userProfile.getCountryShortname());

            sharedPreferenceData.putString(getContext(), "EMAIL_ID", userProfile.getEmail());
            sharedPreferenceData.putString(getContext(), "PHONE_NUMBER", userProfile.getPhone());

            // An empty or null country short name stores an empty COUNTRY_NAME rather than looking
            // up a name.
            sharedPreferenceData.putString(getContext(), "COUNTRY_NAME",
                    AppUtils.isNullOrEmpty(userProfile.getCountryShortname())
                    ? "" :
                    AppUtils.getProfileNameById(userProfile.getCountryShortname()));

            sharedPreferenceData.putString(getContext(), "COUNTRY_ALPHABETIC_CODE",
                    userProfile.getCountryShortname());
            sharedPreferenceData.putString(getContext(), "PHONE_COUNTRY_SHORT_NAME",
                    userProfile.getPhoneCountryShortname());

            sharedPreferenceData.putArrayList(getContext(), "ALTERNATE_EMAILS",
                    userProfile.getAlternateEmails());

            sharedPreferenceData.putString(getContext(), "USER_PROFILE_PHOTO",
                    userProfile.getPhoto());
        } catch (Exception e) {
            Timber.e(e);
        }
    }


    /**
     * A fixed empty string is inserted before the device id; the other values pass straight
     * through from the caller.
     */
    private void sendRegisterRequest(Context context, String str, String str2, String str3, String str4, String str5) {
        regionRequest.register(
                context,
                str,
                str2,
                str3,
                str4,
                "",
                str5,
                this);
    }


    /**
     * Called when the cancel button is clicked.
     *
     * @param view The clicked view.
     */
    private void onCancelClick(View view) {
        emailSelectionPopup.setVisibility(View.GONE);
    }


    /**
     * Refreshes the name and photo header and rebuilds regionList and regionAdapter. It also
     * assigns databaseHelper, so it must run before anything that reads that field.
     */
    private void updateProfileView() {
        // A stored full name equal to the text null counts as missing, and the view keeps whatever
        // text it already shows.
        if (!sharedPreferenceData.getString(getActivity(), "USER_FULL_NAME").equals("null")) {
            tvFullName.setText(sharedPreferenceData.getString(getActivity(), "USER_FULL_NAME"));
        }

        databaseHelper = IdeeDatabaseHelper.getInstance(getContext());
        // The list is refilled from scratch so that repeated calls do not duplicate rows.
        regionList.clear();

        ArrayList<String> regionNames = new ArrayList<>();
        // Registered regions come from USER_REGION_LIST; without that key, only the default region
        // can appear.
        if (sharedPreferenceData.containsKey("USER_REGION_LIST", mContext)) {
            regionList.addAll(databaseHelper.getRegionsByAbbrs(sharedPreferenceData.getArrayList("USER_REGION_LIST")));
            regionNames.addAll(sharedPreferenceData.getArrayList("USER_REGION_LIST"));
        }

        // The default region is always listed, even when the user has no account there yet
        if (!regionNames.contains(sharedPreferenceData.getString(getActivity(), "DEFAULT_REGION"))) {
            // A default abbreviation with no matching database row adds nothing to the list.
            Region defaultRegion = databaseHelper.getRegionByAbbr(sharedPreferenceData.getString(getActivity(), "DEFAULT_REGION"));
            if (defaultRegion != null) {
                regionList.add(defaultRegion);
            }
        }

        regionAdapter = new RegionListAdapter(getActivity(), regionList, this, databaseHelper,
                sharedPreferenceData);
        // When a photo URL is stored, the placeholder shows at once and is then replaced by a
        // cached or loaded image.
        if (!AppUtils.isNullOrEmpty(sharedPreferenceData.getString(getActivity(), "USER_PROFILE_PHOTO"))) {
            imageUserPhoto.setImageBitmap(null);
            imageUserPhoto.setImageDrawable(
                    VectorDrawableCompat.create(
                            getResources(), R.drawable.profile_image_placeholder,
                            null));

            // When the stored URL differs from the user_photo field in the database, ignoring
            // case, the cached blob is not used and the image is loaded from the URL.
            if (!StringsKt.equals(sharedPreferenceData.
                    getString(getActivity(), "USER_PROFILE_PHOTO"), databaseHelper.getUserField("user_photo"), true)) {


                // Posting defers the load until the view has been laid out, so getHeight and
                // getWidth return measured sizes rather than zero.
                imageUserPhoto.post(() -> {
                    ImageLoader.getInstance()
                            .loadImage(sharedPreferenceData.
                                            getString(getActivity(), "USER_PROFILE_PHOTO"),
                                    imageUserPhoto, imageUserPhoto.getHeight(),
                                    imageUserPhoto.getWidth(), 0);
                });
            } else {

                // A photo cached in the database is shown without loading it again
                byte[] imageBlob = databaseHelper.getUserBlob("user_photo_byte_array");

                // Only a non-null blob is decoded, and returning here skips the URL load.
                if (imageBlob != null) {
                    imageUserPhoto.setImageBitmap(AppUtils.decodeBitmapBytes(imageBlob));
                    return;
                }

                // When the URL matches but no bytes are cached, the image is loaded from the URL
                // instead.
                imageUserPhoto.post(() -> {

                    ImageLoader.getInstance()
                            .loadImage(sharedPreferenceData.getString(getActivity(), "USER_PROFILE_PHOTO"),
                                    imageUserPhoto, imageUserPhoto.getHeight(),
                                    imageUserPhoto.getWidth(), 0);

                });
            }
        } else {


            // With no photo URL, any earlier bitmap is cleared and only the placeholder is shown.
            imageUserPhoto.setImageBitmap(null);
            imageUserPhoto.setImageDrawable(
                    VectorDrawableCompat.create(
                            getResources(), R.drawable.profile_image_placeholder,
                            null));
        }
    }


    @SuppressLint({"StringFormatInvalid"})
    @Override
    public void onRegionClicked(int position) {
        // The position indexes regionList, so it must match the list that the adapter currently
        // shows.
        Region region = regionList.get(position);
        // A row in iDeeDashboardUserInfo for this region's abbreviation means user info is already
        // stored for it, so no email step is needed.
        if (databaseHelper.hasRecord("iDeeDashboardUserInfo", "region",
                region.getAbbr())) {
            AppState appState = AppState.Companion.getInstance();
            appState.setExitRequested(true);

            AppUtils.showSnackbarOnLayout(coordinatorLayout,
                    getActivity().getResources()
                            .getString(R.string.active_region_change_to, region.getName()), false);
            // Stored user info is copied to preferences before checkCurrentRegion may start a
            // sync.
            loadUserInfo();
            checkCurrentRegion();
        } else {

            AppState appState = AppState.Companion.getInstance();
            appState.setExitRequested(true);

            // The region is recorded before the popup opens, because the check-user request reads
            // CURRENT_REGION and the failure handlers clear it again.
            sharedPreferenceData.putString(getActivity(), "CURRENT_REGION",
                    region.getAbbr());

            selectRegion(String.valueOf(region.getAbbr()));
        }
    }


    /**
     * Public entry point as well as the click path; the region is kept for the add-another-email
     * row and for RegionLoginFragment.
     */
    public final void selectRegion(String region) {
        selectedRegion = region;

        showEmailSelectionPopup();
    }

    /**
     * A new adapter is built each time the popup opens, so the list reflects the emails known at
     * that moment.
     */
    private void showEmailSelectionPopup() {
        ArrayList<String> emailList = new ArrayList<>();
        ArrayList<String> allEmailList = databaseHelper.getAllUserEmails();

        // Database emails take priority. Duplicates are removed with Kotlin's distinct, which
        // keeps first occurrences in order; for example a, b, a becomes a, b.
        if (allEmailList.size() > 0) {
            emailList.addAll(CollectionsKt.distinct(allEmailList));
        } else {
            // When the database has no emails, the alternate emails plus the primary EMAIL_ID are
            // offered, and EMAIL_ID is added even if it is also an alternate.
            if (sharedPreferenceData.getArrayList("ALTERNATE_EMAILS") != null) {
                emailList.addAll(sharedPreferenceData.getArrayList("ALTERNATE_EMAILS"));
            }

            emailList.add(sharedPreferenceData.getString(Id123Application.Companion.getContext(), "EMAIL_ID"));
        }

        // The add-another row is always last, and it is told apart from real emails by comparing
        // its text, ignoring case.
        emailList.add(mContext.getResources().getString(R.string.add_another_email));

        EmailPopupListAdapter.OnEmailSelectedListener listener = email -> {

                    if (StringsKt.equals(mContext.getResources().getString(
                            R.string.add_another_email), email, true)) {

                        Bundle bundle = new Bundle();
                        AppState appState = AppState.Companion.getInstance();
                        appState.setExitRequested(true);


                        // Only REGION goes into this bundle; no EMAIL_ID is set.
                        bundle.putString("REGION", selectedRegion);

                        AppUtils.openCardFragment(mContext, new RegionLoginFragment(this),
                                RegionLoginFragment.logTag,
                                bundle, false, null);

                    } else {
                        // Kept for the success handlers, which write it to preferences or pass it
                        // to RegionLoginFragment.
                        userEmail = email;

                        // Starts the check-user step for the picked email, sending this app's
                        // version, app type and device id.
                        requestEmailLogin(mContext, "unionid123",
                                AppUtils.getVersionCodeName(mContext, false),
                                mContext.getResources().getString(R.string.app_type),
                                email, new DeviceIdProvider().getDeviceId(
                                        mContext));
                    }


                    // Runs for both choices, so the popup closes as soon as any row is picked.
                    emailSelectionPopup.setVisibility(View.GONE);
        };

        EmailPopupListAdapter adapter = new EmailPopupListAdapter(getActivity(), emailList, listener);

        emailListView.setAdapter(adapter);

        // A tap on the overlay itself closes the popup without a choice, and CURRENT_REGION stays
        // as onRegionClicked set it.
        emailSelectionPopup.setOnClickListener(view -> {
            emailSelectionPopup.setVisibility(View.GONE);
        });

        emailSelectionPopup.setVisibility(View.VISIBLE);
    }

    /**
     * Registers this device without an email, passing an empty string as the fourth string
     * argument.
     */
    private void registerDevice() {
        sendRegisterRequest(getActivity(), "unionid123",
                AppUtils.getVersionCodeName(getActivity(), false),
                getActivity().getResources().getString(R.string.app_type), "",
                new DeviceIdProvider().getDeviceId(getActivity()));
    }


    @Subscribe
    public final void onGetRegionsSuccessServerEvent(RegionsDataHolder regionsDataHolder) {
        try {
            // Regions are saved first so that the lookup below can find the region for the locale.
            databaseHelper.saveRegions(regionsDataHolder.getRegionsData().getRegions());

            // The default region follows the country of the device locale
            sharedPreferenceData.putString(getActivity(), "DEFAULT_REGION",
                    databaseHelper
                            .getRegionByAbbr(new CountryUtils().getRegionShortCode(getActivity(), getResources().getConfiguration().locale.getCountry()))
                            .getAbbr());
        } catch (Exception e) {
            // If saving or the lookup throws, the error is logged and DEFAULT_REGION keeps its
            // previous value.
            Timber.e(e);
        }
    }

    @Subscribe
    public final void onGetRegionsErrorServerEvent(ErrorInfo error) {
        // The same offline message is shown for every ErrorInfo, whatever its cause.
        AppUtils.showToast("No Internet Connection!", getActivity(), true);
    }

    /**
     * Does nothing when CURRENT_REGION holds a value; otherwise it syncs and then refreshes the
     * registered regions.
     */
    private void checkCurrentRegion() {
        if (sharedPreferenceData.getString(getActivity(), "CURRENT_REGION").length() == 0) {
            // Each token is read with getStringOr, given the DEFAULT_REGION value as its second
            // argument, and the final argument names DEFAULT_REGION as the region for the sync.
            registrationRequest.syncWithServer(getActivity(), "unionid123",
                    AppUtils.getVersionCodeName(getActivity(), false),
                    getResources().getString(R.string.app_type),
                    sharedPreferenceData.
                            getStringOr(getActivity(), "USER_TOKEN",
                                    sharedPreferenceData.getString(getActivity(),
                                            "DEFAULT_REGION")),
                    sharedPreferenceData.
                            getStringOr(getActivity(), "DEVICE_TOKEN",
                                    sharedPreferenceData.getString(getActivity(),
                                            "DEFAULT_REGION")), this,
                    sharedPreferenceData.getString(getContext(), "DEFAULT_REGION"));
            // Also refreshes the registered regions, this time with no AuthView.
            fetchRegions(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 33 is the request code used when the email verification screen is started
        if (requestCode == 33) {
            if (resultCode == Activity.RESULT_OK) {
                onRetry();
            } else {
                // A cancelled or failed verification drops the pending region and the token, so
                // the next tap starts over.
                sharedPreferenceData.putString(mContext, "CURRENT_REGION", "");
                authToken = null;
            }
        }
    }

    /**
     * Called when the fragment is attached to a context.
     *
     * @param context The context to which the fragment is attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for later calls; it is set before the view is built because onAttach precedes view
        // creation in the fragment lifecycle.
        mContext = context;
    }

    /**
     * Clears the pending region selection.
     */
    @Override
    public void onDismiss() {
        // Also called from the registration dialog's negative action.
        sharedPreferenceData.putString(
                getActivity(),
                "CURRENT_REGION",
                ""
        );
    }

    /**
     * Clears the menu before the options menu is created.
     *
     * @param menu     The menu to be filled.
     * @param inflater The menu inflater.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu before calling super and inflates nothing itself.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Runs on the main thread after saveDashboardData, and its event argument is not read.
     * Rebuilding the header first gives setupRegionList the new adapter.
     */
    private void refreshDashboard(SyncResult dashboardResponseEvent) {

        updateProfileView();
        setupRegionList();
        hideProgress();
    }

    private void loadDashboardAsync(SyncResult dashboardResponseEvent, AuthView iViews, String region) {
        // Executed with an empty argument array, since the task takes its inputs from its fields.
        new DashboardLoadTask(iViews, this, dashboardResponseEvent, region).execute(new String[0]);
    }

    /**
     * Called from DashboardLoadTask.doInBackground, off the main thread. Nothing is written unless
     * the response status is success, ignoring case.
     */
    private void saveDashboardData(SyncResult dashboardResponseEvent, String region) {

        if (StringsKt.equals(dashboardResponseEvent.getResponse().getStatus(),
                "success", true)) {
            if (dashboardResponseEvent.getResponse().getUserProfile().
                    getCountry() != null) {
                // The country value is turned into a name through getProfileNameById, and a null
                // country keeps the stored COUNTRY_NAME.
                sharedPreferenceData.putString(getActivity(), "COUNTRY_NAME",
                        AppUtils.getProfileNameById(
                                dashboardResponseEvent.getResponse().getUserProfile().
                                        getCountry()));
            }
            if (dashboardResponseEvent.getResponse().getUserProfile().
                    getCountryShortname() != null) {
                sharedPreferenceData.putString(getActivity(), "COUNTRY_ALPHABETIC_CODE",
                        dashboardResponseEvent.getResponse().getUserProfile().
                                getCountryShortname());
            }


            if (dashboardResponseEvent.getResponse().getUserProfile().
                    getAlternateEmails() != null) {
                // Alternate emails are stored through the application context, and a null list is
                // saved as an empty one so that older alternates do not remain.
                sharedPreferenceData.putArrayList(Id123Application.Companion.getApplication().getApplicationContext(), "ALTERNATE_EMAILS",
                        dashboardResponseEvent.getResponse().getUserProfile().
                                getAlternateEmails());
            } else {
                sharedPreferenceData.putArrayList(Id123Application.Companion.getApplication().getApplicationContext(), "ALTERNATE_EMAILS",
                        new ArrayList<>());
            }
            // First, full and last names fall back to empty strings rather than keeping older
            // values.
            if (dashboardResponseEvent.getResponse().getUserProfile().
                    getFirstName() != null) {
                sharedPreferenceData.putString(getActivity(), "USER_FIRST_NAME",
                        dashboardResponseEvent.getResponse().getUserProfile().
                                getFirstName());
            } else {
                sharedPreferenceData.putString(getActivity(), "USER_FIRST_NAME",
                        "");
            }

            if (dashboardResponseEvent.getResponse().getUserProfile().
                    getFullName() != null) {
                sharedPreferenceData.putString(getActivity(), "USER_FULL_NAME",
                        dashboardResponseEvent.getResponse().getUserProfile().
                                getFullName());
            } else {
                sharedPreferenceData.putString(getActivity(), "USER_FULL_NAME",
                        "");
            }

            if (dashboardResponseEvent.getResponse().getUserProfile().
                    getLastName() != null) {
                sharedPreferenceData.putString(getActivity(), "USER_LAST_NAME",
                        dashboardResponseEvent.getResponse().getUserProfile().
                                getLastName());
            } else {
                sharedPreferenceData.putString(getActivity(), "USER_LAST_NAME", "");
            }
            // Phone and email are written even when they are null.
            sharedPreferenceData.putString(getActivity(), "PHONE_NUMBER",
                    dashboardResponseEvent.getResponse().getUserProfile().
                            getPhone());
            // The same email is stored under two keys, EMAIL_ID_DASHBOARD and EMAIL_ID.
            sharedPreferenceData.putString(getActivity(), "EMAIL_ID_DASHBOARD",
                    dashboardResponseEvent.getResponse().getUserProfile().
                            getEmail());
            sharedPreferenceData.putString(getActivity(), "EMAIL_ID",
                    dashboardResponseEvent.getResponse().getUserProfile().
                            getEmail());

            // A null photo leaves the previous USER_PROFILE_PHOTO in place.
            if (dashboardResponseEvent.getResponse().getUserProfile().
                    getPhoto() != null) {
                sharedPreferenceData.putString(getActivity(), "USER_PROFILE_PHOTO",
                        dashboardResponseEvent.getResponse().getUserProfile().
                                getPhoto());
            }

            // This region's device rows are deleted before saving, so the table holds only the
            // devices from this response.
            databaseHelper.deleteByRegion("iDeeDashboardDeviceInfo",
                    region);
            databaseHelper.saveDevices(dashboardResponseEvent.getResponse().getDevices(),
                    region);

            // The thread is started without being joined, so refreshDashboard can run before the
            // user row and photo bytes are saved.
            new DashboardPhotoThread(dashboardResponseEvent, this, region).start();

            // An empty card list clears this region's cards and raises both no-card widget flags.
            if (dashboardResponseEvent.getResponse().getCards().size() == 0) {
                databaseHelper.deleteByRegion("iDeeDashboardCardInfo", region);

                sharedPreferenceData.putBoolean(getActivity(),
                        "ID_CARD_WIDGETS_NO_CARD", true);
                sharedPreferenceData.putBoolean(getActivity(),
                        "ID_CARD_WIDGETS_NO_CARD_FIRST", true);

                // The JSON copy is still saved, here for an empty list.
                AppUtils.saveCardListJson(dashboardResponseEvent.getResponse().getCards()
                        , databaseHelper, region);
            } else {

                // With cards present, only the first flag is lowered;
                // ID_CARD_WIDGETS_NO_CARD_FIRST keeps whatever value it had.
                sharedPreferenceData.putBoolean(getActivity(), "ID_CARD_WIDGETS_NO_CARD"

                        , false);

                databaseHelper.deleteByRegion("iDeeDashboardCardInfo", region);
                // The database receives the deduplicated cards, while saveCardListJson below
                // receives the full list as returned.
                databaseHelper.saveCards(AppUtils.removeDuplicateCards(dashboardResponseEvent.getResponse().
                        getCards()), region);

                AppUtils.saveCardListJson(dashboardResponseEvent.getResponse().getCards(),
                        databaseHelper, region);
            }


        }


    }

    /**
     * Collects every known email and sends them, along with the stored tokens, the device id and
     * DEFAULT_REGION, through registerWithEmails; iViews may be null.
     */
    private void fetchRegions(AuthView iViews) {


        ArrayList<String> alternateEmails = new ArrayList<>();

        ArrayList<String> altEmailsList = databaseHelper.getAllUserEmails();

        // Unlike in the email popup, database emails are not deduplicated here.
        if (altEmailsList.size() > 0) {
            alternateEmails.addAll(altEmailsList);
        } else {
            if (sharedPreferenceData.getArrayList("ALTERNATE_EMAILS") != null) {

                alternateEmails.addAll(sharedPreferenceData.getArrayList("ALTERNATE_EMAILS"));
            }

            // Reached only when the database has no emails; EMAIL_ID is appended after any
            // alternates.
            alternateEmails.add(sharedPreferenceData.getString(Id123Application.Companion.getContext(), "EMAIL_ID"));
        }

        // Every value here is read through the application context rather than mContext, so the
        // call does not depend on this fragment's context field.
        regionRequest.registerWithEmails(Id123Application.Companion.getContext(),
                "unionid123", AppUtils.
                        getVersionCodeName(Id123Application.Companion.getContext(), false),
                Id123Application.Companion.getContext().getResources().
                        getString(R.string.app_type),
                sharedPreferenceData.getString(
                        Id123Application.Companion.getContext(), "USER_TOKEN"),
                sharedPreferenceData.getString(
                        Id123Application.Companion.getContext(), "DEVICE_TOKEN"),
                new DeviceIdProvider().getDeviceId(Id123Application.Companion.getContext()),
                sharedPreferenceData.getString(
                        Id123Application.Companion.getContext(), "DEFAULT_REGION"),
                alternateEmails, iViews);
    }

    /**
     * Sends the login or registration request for the chosen email.
     *
     * @param context            The context.
     * @param appName            The app name.
     * @param versionName        The app version name.
     * @param appType            The app type.
     * @param token              The authentication token.
     * @param registrationOption "register" to register, anything else to log in.
     * @param deviceId           The device identifier.
     * @param deviceName         The device name.
     */
    private void registerAccountRequest(Context context, String appName,
                                        String versionName, String appType, String token,
                                        String registrationOption, String deviceId, String deviceName) {
        String event;
        // The option is compared ignoring case. Register selects the register analytics event and
        // sets isRegisterMode; any other option counts as a login.
        if (StringsKt.equals(registrationOption, "register",
                true)) {
            isRegisterMode = true;
            event = Analytics.registerEvent;
        } else {
            isRegisterMode = false;
            event = Analytics.loginEvent;
        }
        // An attempt event is logged before the request is sent.
        Analytics.logEvent(event, "status", "attempt");
        // The request goes to the region in CURRENT_REGION, so that key must still hold the chosen
        // region.
        emailLoginRequest.authenticateUser(
                context,
                appName,
                versionName,
                appType,
                token,
                registrationOption,
                deviceId,
                "Android",
                deviceName,
                "Android",
                this,
                sharedPreferenceData.getString(context,
                        "CURRENT_REGION")
        );
    }


    /**
     * Called when an error event occurs for the check user request.
     *
     * @param loginEmailDataErrorEvent The error event.
     */
    @Subscribe
    public final void onErrorEvent(CheckUserErrorEvent loginEmailDataErrorEvent) {
        // When offline, the message for error code ENO01 is shown and CURRENT_REGION is kept. When
        // online, the server's own message is shown and CURRENT_REGION is cleared.
        if (!AppUtils.isNetworkConnected(mContext)) {
            try {
                AppUtils.showSnackbar(
                        ErrorMessages.getErrorMessage(mContext, "ENO01", ""),
                        mContext,
                        true
                );
            } catch (Exception e) {
                Timber.e(e);
            }
        }
        else {
            String str = loginEmailDataErrorEvent.getErrorMessage();
            AppUtils.showSnackbar(str, mContext, true);

            sharedPreferenceData.putString(mContext, "CURRENT_REGION", "");
        }
        // authToken is dropped in both cases.
        authToken = null;
    }

    /**
     * Called when an authentication event occurs.
     *
     * @param authenticateEmailResponseEvent The authentication event response.
     */
    @Subscribe
    public final void onAuthenticationEvent(AuthSuccessEvent authenticateEmailResponseEvent) {
        // Nothing happens unless the status is success, ignoring case.
        if (StringsKt.equals(authenticateEmailResponseEvent.getResult().getStatus(), "success", true)) {
            // The picked email becomes the primary EMAIL_ID.
            sharedPreferenceData.putString(mContext, "EMAIL_ID", userEmail);

            sharedPreferenceData.putBoolean(getActivity(), "IS_FROM_LOGIN_EMAIL", true);

            Bundle bundle = new Bundle();
            // An empty token leaves AUTH_TOKEN out of the extras. authToken is read directly here,
            // so this assumes an earlier check-user success set it.
            if (authToken.length() != 0) {
                bundle.putString("AUTH_TOKEN", authToken);
            }

            AppState instance = AppState.Companion.getInstance();
            instance.setExitRequested(true);

            // Starts verification for a result under request code 33, which onActivityResult
            // handles, and passes ACCOUNT_REGIONS_TITLE as CLASS_TAG.
            AppUtils.startActivityForResultWithExtra(getActivity(), EmailVerifyCodeActivity.class, bundle, "CLASS_TAG", ACCOUNT_REGIONS_TITLE, 33, true);
        }
    }

    /**
     * Called when an authenticate email error event occurs.
     *
     * @param authenticateEmailErrorEvent The error event.
     */
    @Subscribe
    public final void onAuthenticationEventError(
            AuthenticateEmailError authenticateEmailErrorEvent) {
        // The text comes from ErrorMessages, given the event's code and message.
        AppUtils.showSnackbar(
                ErrorMessages.getErrorMessage(
                        mContext,
                        authenticateEmailErrorEvent.getErrorCode(),
                        authenticateEmailErrorEvent.getErrorMessage()
                ),
                getActivity(),
           true
        );

        // Clears the pending region and the token so that a new tap starts from scratch.
        sharedPreferenceData.putString(mContext, "CURRENT_REGION", "");
        authToken = null;
    }

    /**
     * Called when a dashboard data error event occurs.
     *
     * @param dashboardErrorEvent The dashboard error event.
     */
    @Subscribe
    public final void onDashboardDataErrorEvent(
            DashboardErrorEvent dashboardErrorEvent) {
        // A failed sync still refreshes the header and list and hides progress, in the same order
        // as refreshDashboard.
        updateProfileView();
        setupRegionList();
        hideProgress();
    }

    /**
     * Called when a dashboard data response event occurs.
     *
     * @param dashboardResponseEvent The dashboard response event.
     */
    @Subscribe
    public final void onDashboardDataResponseEvent(SyncResult dashboardResponseEvent) {
        // Stores the response on a background task; the region is taken from the event itself, not
        // from CURRENT_REGION.
        loadDashboardAsync(dashboardResponseEvent, this,
                dashboardResponseEvent.getRegion());
    }

    /**
     * Called when the check user request for the chosen email succeeds.
     *
     * @param loginEmailDataResponseEvent The response event.
     */
    @Subscribe
    public final void onServerEvent(CheckUserSuccessEvent loginEmailDataResponseEvent) {
        // The token is kept whether or not the account exists, because the registration dialog
        // also sends it.
        authToken = loginEmailDataResponseEvent.getResult().getData().getAuthToken();
        // An existing account continues in RegionLoginFragment with the chosen email and region.
        if (StringsKt.equals(loginEmailDataResponseEvent.getResult().getData().getAccountExist(), "true", true)) {
            authToken = loginEmailDataResponseEvent.getResult().getData().getAuthToken();
            Bundle bundle = new Bundle();
            bundle.putString("EMAIL_ID", userEmail);
            bundle.putString("REGION", selectedRegion);
            AppUtils.openCardFragment(mContext, new RegionLoginFragment(this),
                    RegionLoginFragment.logTag, bundle, false, null);
        } else if (!StringsKt.equals("unionid123", "id123", true)) {
            // This branch shows a one-button dialog, and its positive action clears CURRENT_REGION
            // and authToken.
            String title = getActivity().getResources().getString(R.string.account_found);
            String message = getActivity().getResources().getString(R.string.an_account_does_not_exist);
            String buttonText = getActivity().getResources().getString(R.string.ok);
            UpdateDialogCallback callback = new UpdateDialogCallback() {
                @Override
                public void onInput(CharSequence input) {
                }

                @Override
                public void onItemSelected(int position, String selectData, String selectDataUrl,
                                           Organization organization) {
                }

                @Override
                public void onPositiveClick() {
                    sharedPreferenceData.putString(mContext, "CURRENT_REGION", "");
                    authToken = null;
                }

                @Override
                public void onNegativeClick() {
                }
            };
            new MessageDialog(getActivity(), title, message, buttonText, callback);
        } else {
            String notFound = getActivity().getResources().getString(R.string.an_account_does_not_exist);
            String message = notFound + " " + getActivity().getResources()
                    .getString(R.string.are_you_sure_you_would_like_to_register_with_region) + " " + userEmail
                    + "?";
            String positiveText = getActivity().getResources().getString(R.string.yes_continue);
            String negativeText = getActivity().getResources().getString(R.string.no_thanks);
            UpdateDialogCallback callback = new UpdateDialogCallback() {
                @Override
                public void onInput(CharSequence input) {
                }

                @Override
                public void onItemSelected(int position, String selectData, String selectDataUrl,
                                           Organization organization) {
                }

                @Override
                public void onPositiveClick() {
                    // Registers the picked email, using the token from the check-user response.
                    registerAccountRequest(mContext, "unionid123",
                            AppUtils.getVersionCodeName(mContext, false),
                            mContext.getResources().getString(R.string.app_type),
                            authToken, "register",
                            new DeviceIdProvider().getDeviceId(mContext),
                            AppUtils.getDeviceName());
                }

                @Override
                public void onNegativeClick() {
                    RegionSwitchFragment.this.onDismiss();
                }
            };
            new MessageDialog(getActivity(), "", message, positiveText, negativeText, callback);
        }
    }

    /**
     * Stores the regions the user is registered in and refreshes the region list.
     *
     * @param regionsData The registration response.
     */
    @Subscribe
    public final void onGetRegionsRegistrationSuccessServerEvent(RegistrationHolder regionsData) {

        try {
            // Here the status must equal success exactly, case included, unlike the other
            // handlers, which ignore case.
            if (StringsKt.equals(regionsData.getRegistrationBody().getStatus(), "success", false)) {
                ArrayList<String> activeRegions = new ArrayList<>();

                List<Registration> allRegions = regionsData.getRegistrationBody().getRegistrations();


                String loginEmail;

                // For each registration, the abbreviation is collected and the login email stored
                // locally for that region is checked.
                for (Registration region : allRegions) {

                    String regionAbbr = region.getAbbr();
                    // A null abbreviation is left out of the list, but the email check below still
                    // runs for it.
                    if (regionAbbr != null) {
                        activeRegions.add(regionAbbr);
                    }

                    loginEmail = databaseHelper.getUserEmail(
                            region.getAbbr()
                    );

                    // Stored user info is dropped when its email no longer belongs to the region's domains
                    if (!loginEmail.equals("")) {

                        ArrayList<String> validEmails = new ArrayList<>();

                        region.getDomains();

                        // validEmails holds the domain values as given, and the stored login email
                        // is compared against them with an exact, case-sensitive contains.
                        for (RegistrationItem domain : region.getDomains()) {
                            String domainValue = domain.getDomain();
                            validEmails.add(domainValue);
                        }

                        if (!validEmails.contains(loginEmail)) {
                            databaseHelper.deleteByRegion("iDeeDashboardUserInfo",
                                    region.getAbbr());
                        }
                    }
                }

                // Next, any region with stored user info that the server no longer lists loses
                // that user info; errors in this cleanup are ignored.
                try {
                    ArrayList<String> dbRegions = new ArrayList<>();
                    ArrayList<String> dbRegionList = databaseHelper.getUserRegions();
                    if (dbRegionList != null) {
                        dbRegions.addAll(dbRegionList);
                    }

                    for (String region : dbRegions) {
                        if (!activeRegions.contains(region)) {
                            databaseHelper.deleteByRegion("iDeeDashboardUserInfo", region);
                        }
                    }

                } catch (Exception e) {
                    //ignore
                }
                // USER_REGION_LIST is replaced only when the status is success.
                sharedPreferenceData.putArrayList(
                        Id123Application.Companion.getContext(), "USER_REGION_LIST",
                        activeRegions
                );
            }

            // The list is rebuilt from USER_REGION_LIST whether or not the status was success.
            regionList.clear();
            regionList.addAll(
                    databaseHelper.getRegionsByAbbrs(
                            sharedPreferenceData.getArrayList("USER_REGION_LIST")
                    )
            );
            regionAdapter.notifyDataSetChanged();
            // Returning skips the fallback rebuild below, which runs only if something above
            // threw.
            return;
        } catch (Exception e) {
            // the list is refreshed again below
        }


        regionList.clear();
        regionList.addAll(
                databaseHelper.getRegionsByAbbrs(
                        sharedPreferenceData.getArrayList("USER_REGION_LIST")
                )
        );
        regionAdapter.notifyDataSetChanged();

    }

    /**
     * Called when an error event occurs on the server for region registration.
     *
     * @param errorStatus The error event.
     */
    @Subscribe
    public final void onGetRegionsRegistrationErrorServerEvent(
            ErrorStatus errorStatus
    ) {

        // On error, the list shows the last saved USER_REGION_LIST, and the default region that
        // updateProfileView adds is not added back here.
        regionList.clear();
        regionList.addAll(databaseHelper.getRegionsByAbbrs(
                sharedPreferenceData.getArrayList("USER_REGION_LIST")
        ));

        regionAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any pending region from before the screen left the foreground is forgotten on every
        // resume.
        sharedPreferenceData.remove(getContext(), "CURRENT_REGION");

        AppState instance = AppState.Companion.getInstance();
        // isExitRequested is read but not reset here, so each later resume also rebuilds the
        // header and list while the flag stays set.
        if (instance.isExitRequested()) {
            updateProfileView();
            setupRegionList();
        }

        AppState instance3 = AppState.Companion.getInstance();

        // The restart flag is cleared before fetching, so each request triggers one fetch, and
        // this fragment is passed as the AuthView.
        if (instance3.isRestartRequired()) {
            AppState instance5 = AppState.Companion.getInstance();
            instance5.setRestartRequired(false);
            fetchRegions(this);
        }
    }

    /**
     * A thread that saves the user profile, with the photo bytes when a photo is set, to the database.
     */
    final class DashboardPhotoThread extends Thread {

        /**
         * The response event for the dashboard.
         */
        private final SyncResult dashboardResponseEvent;

        /**
         * The parent fragment.
         */
        private final RegionSwitchFragment fragment;

        /**
         * The region code.
         */
        private final String region;

        /**
         * Constructor.
         *
         * @param dashboardResponseEvent The response event for the dashboard.
         * @param fragment               The current fragment.
         * @param region                 The region code.
         */
        DashboardPhotoThread(SyncResult dashboardResponseEvent,
                             RegionSwitchFragment fragment,
                             String region) {
            this.dashboardResponseEvent = dashboardResponseEvent;
            this.fragment = fragment;
            this.region = region;
        }

        /**
         * Downloads the user profile photo and saves it to the database.
         */
        @Override
        public void run() {
            // Runs off the main thread so the photo download does not block the UI; without a
            // photo URL, the user is saved with null bytes.
            if (dashboardResponseEvent.getResponse().
                    getUserProfile().getPhoto() != null) {

                IdeeDatabaseHelper ideeDatabaseHelper =
                        fragment.databaseHelper;

                UserProfile dashboardResponse = dashboardResponseEvent.getResponse()
                        .getUserProfile();
                byte[] mBytes = null;

                        // downloadBitmap and compressToPngBytes turn the photo URL into PNG bytes
                        // for the database.
                        Bitmap myBitmap = AppUtils
                                .downloadBitmap(
                                        dashboardResponseEvent.getResponse()
                                                .getUserProfile().getPhoto()
                                );

                        mBytes = AppUtils.compressToPngBytes(myBitmap);

                // Saves the profile together with the bytes under this thread's region.
                ideeDatabaseHelper.saveUser(dashboardResponse, mBytes, this.region);

            } else {
                IdeeDatabaseHelper ideeDatabaseHelper = fragment.databaseHelper;
                UserProfile dashboardResponse = dashboardResponseEvent.getResponse().getUserProfile();
                byte[] mBytes = null;
                ideeDatabaseHelper.saveUser(dashboardResponse, mBytes, this.region);
            }
        }
    }

    /**
     * Stores a sync response on a background thread and then refreshes the UI on the main thread,
     * in the order onPreExecute, doInBackground, onPostExecute.
     */
    final class DashboardLoadTask extends AsyncTask<String, Integer, Integer> {

        private AuthView authView;
        private RegionSwitchFragment fragment;
        private SyncResult dashboardResponseEvent;
        private String region;

        public DashboardLoadTask(AuthView iViews, RegionSwitchFragment fragment, SyncResult dashboardResponseEvent, String region) {
            this.authView = iViews;
            this.fragment = fragment;
            this.dashboardResponseEvent = dashboardResponseEvent;
            this.region = region;
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Runs off the main thread, so saveDashboardData must not touch views.
            fragment.saveDashboardData(dashboardResponseEvent, region);
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Back on the main thread, refreshDashboard rebuilds the header and list and hides
            // progress.
            fragment.refreshDashboard(dashboardResponseEvent);
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so progress shows before any writes
            // begin.
            authView.showProgress();
        }
    }
}
