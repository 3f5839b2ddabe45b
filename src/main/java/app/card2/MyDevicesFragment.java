/*
 * Shows the user's linked devices for one region and runs a multi-step flow to revoke one of them.
 * The list is read from a local database table for the region given in the fragment arguments, or
 * from the stored default region when there is none. It is de-duplicated by device id and bound to
 * a ListView through a DeviceListAdapter, which receives this fragment as its MessageCallback. A
 * device id passed to onMessage starts a user check, then an unlink request, then the email
 * verification screen; its result either announces that this device was revoked or fetches fresh
 * dashboard data that replaces the region's stored devices. Results arrive as bus events on the
 * @Subscribe methods, and selectedDeviceId and isDeviceDataRequested carry state between these
 * asynchronous steps.
 */
package app.card2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.dorbedex.dorbedex.EmailVerifyCodeActivity;

import io.id123.unionid.R;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.util.ErrorMessages;
import app.util.AppUtils;
import app.util.DeviceIdProvider;

import app.dashboard.DeviceListAdapter;

import app.database.IdeeDatabaseHelper;

import app.account.DeviceInfo;

import app.idcard.DashboardErrorEvent;
import app.idcard.SyncResult;
import app.idcard.SyncService;

import app.model.user.AuthPresenter;
import app.model.user.CheckUserErrorEvent;
import app.model.user.CheckUserSuccessEvent;

import app.analytics.Analytics;

import app.account.SharedPreferenceData;

import account.AccountManager;
import account.MessageCallback;
import account.UnlinkResult;
import account.DeleteCardErrorEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import com.squareup.otto.Subscribe;

public final class MyDevicesFragment extends BaseFragment implements MessageCallback {
    /**
     * Instance of the member-less holder class below.
     */
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    /**
     * Map reused for every revoke event; onActivityResult overwrites its "device-id" and "status"
     * keys before each DEVICE_REVOKED event, so earlier values stay until replaced.
     */
    private final HashMap<String, Object> analyticsParams = new HashMap<>();
    /**
     * Assigned in createContentView only after the views and toolbar are set up; each read checks
     * it for null and throws an uninitialized-property exception, so loading the list before
     * createContentView fails fast.
     */
    private IdeeDatabaseHelper dashboardDatabaseHelper;
    /**
     * Region from the "CURRENT_REGION" argument; while it is null, every request and database
     * query falls back to the "DEFAULT_REGION" preference.
     */
    private String currentRegion;
    private ListView deviceListView;
    private CoordinatorLayout coordinatorLayout;
    private LinearLayout myDevicesLayout;
    private DeviceListAdapter myDeviceAdapter;
    /**
     * Set by onPause and consumed by onStart, so the delayed list refresh runs only when the
     * fragment returns from a pause, not on its first start.
     */
    private boolean isPaused;
    private Toolbar toolbar;
    private AccountManager unlinkApi = new AccountManager();
    /**
     * Rows read for the current region, possibly with repeated device ids; adapters are always
     * built from a de-duplicated copy of this list.
     */
    private ArrayList<DeviceInfo> devices = new ArrayList<>();
    /**
     * True only between a dashboard fetch started from onActivityResult and the first dashboard
     * result or error event that follows. Both handlers ignore events while it is false and reset
     * it on the first one, so dashboard events not started here leave the list alone.
     */
    private boolean isDeviceDataRequested;

    /**
     * Device id received through onMessage; it is saved in preferences, sent as the device to
     * unlink, and compared with this device's id after verification. Empty until a device is
     * chosen.
     */
    private String selectedDeviceId = "";
    private SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
    /**
     * Each of the three API objects is given this fragment as its callback; their outcomes come
     * back as the bus events handled below, not as return values.
     */
    private AuthPresenter emailVerifyApi = new AuthPresenter();
    private SyncService deviceDashboardApi = new SyncService();

    /**
     * First step of the revoke flow; its outcome arrives as CheckUserSuccessEvent or
     * CheckUserErrorEvent. The region is currentRegion, or the stored default region when that is
     * null.
     */
    private final void sendEmailVerification(Context context, String str, String str2, String str3, String str4, String str5, String str6) {
        String region = this.currentRegion;
        this.emailVerifyApi.checkUser(context, str, str2, str3, str4, str5, str6, this,
                region == null ? this.sharedPreferenceData.getString(context, "DEFAULT_REGION") : region);
    }

    /**
     * Fetches dashboard data for the region chosen the same way; the replies are acted on by
     * onDeviceDataResponseEvent and onDeviceDataErrorEvent only while isDeviceDataRequested is
     * true. The preference fallback here reads through getActivity() rather than the passed
     * context.
     */
    private final void sendDeviceRevoke(Context context, String str, String str2, String str3, String str4, String str5) {
        String region = this.currentRegion;
        this.deviceDashboardApi.fetchDashboardData(context, str, str2, str3, str4, str5, this,
                region == null ? this.sharedPreferenceData.getString(getActivity(), "DEFAULT_REGION") : region);
    }

    /**
     * Copies "CURRENT_REGION" only when arguments exist and contain the key; otherwise
     * currentRegion keeps its value, null at first. The Unit result carries no information.
     */
    private final Unit loadCurrentRegion() {
        if (getArguments() != null) {
            Bundle arguments = getArguments();
            Intrinsics.checkNotNull(arguments);
            if (arguments.containsKey("CURRENT_REGION")) {
                Bundle arguments2 = getArguments();
                Intrinsics.checkNotNull(arguments2);
                currentRegion = arguments2.getString("CURRENT_REGION");
            }
        }
        return Unit.INSTANCE;
    }

    // Keeps only the first entry for each device id.
    private final ArrayList<DeviceInfo> removeDuplicateDevices(ArrayList<DeviceInfo> arrayList) {
        // Example: ids A, B, A, C give A, B, C in that order, because HashSet.add returns false
        // for an id already seen. The input list is not changed, and an empty input gives an empty
        // list.
        ArrayList<DeviceInfo> arrayList3 = new ArrayList<>();
        HashSet<Object> seenIds = new HashSet<>();
        ArrayList<DeviceInfo> arrayList2 = new ArrayList<>();
        Iterator<DeviceInfo> it = arrayList.iterator();
        while (it.hasNext()) {
            DeviceInfo next = it.next();
            if (seenIds.add(next.getDeviceId())) {
                arrayList2.add(next);
            }
        }
        arrayList3.addAll(arrayList2);
        return arrayList3;
    }

    /**
     * Static form of the list reload, called from the Handler posted in onStart; it uses the same
     * region rule as createContentView and replaces the adapter each time.
     */
    private static final void refreshDeviceList(
            MyDevicesFragment myDevicesFragment) {
        // The fragment is passed explicitly from the lambda, and a null argument throws here
        // before anything else runs.
        Intrinsics.checkNotNullParameter(myDevicesFragment, "this$0");
        // This does nothing when getActivity() returns null. If the table has no devices at all, devices
        // stays empty and the list view gets an empty adapter.
        if (myDevicesFragment.getActivity() != null) {
            myDevicesFragment.devices.clear();
            IdeeDatabaseHelper ec = myDevicesFragment.dashboardDatabaseHelper;
            if (ec == null) {
                Intrinsics.throwUninitializedPropertyAccessException("databaseHelperDashBoardInfo");
            }
            if (ec.countDevices() > 0) {
                if (myDevicesFragment.currentRegion != null) {
                    IdeeDatabaseHelper ec2 = myDevicesFragment.dashboardDatabaseHelper;
                    if (ec2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("databaseHelperDashBoardInfo");
                    }
                    ArrayList<DeviceInfo> list2 = ec2.getDevicesByRegion(myDevicesFragment.currentRegion);
                    Intrinsics.checkNotNullExpressionValue(list2, "databaseHelperDashBoardI\u2026ceInfoData(currentRegion)");
                    myDevicesFragment.devices = list2;
                } else {
                    IdeeDatabaseHelper ec3 = myDevicesFragment.dashboardDatabaseHelper;
                    if (ec3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("databaseHelperDashBoardInfo");
                    }
                    ArrayList<DeviceInfo> list3 = ec3.getDevicesByRegion(
                            myDevicesFragment.sharedPreferenceData.getString(myDevicesFragment.
                                    getActivity(), "DEFAULT_REGION"));
                    Intrinsics.checkNotNullExpressionValue(list3, "databaseHelperDashBoardI\u2026                        )");
                    myDevicesFragment.devices = list3;
                }
            }
            // A new adapter is built from a de-duplicated copy and given this fragment as its
            // MessageCallback.
            myDevicesFragment.myDeviceAdapter =
                    new DeviceListAdapter(myDevicesFragment.getActivity(), myDevicesFragment.removeDuplicateDevices(myDevicesFragment.devices),
                            myDevicesFragment);
            ListView listView = myDevicesFragment.deviceListView;
            if (listView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("deviceListView");
            }
            DeviceListAdapter adapter = myDevicesFragment.myDeviceAdapter;
            if (adapter == null) {
                Intrinsics.throwUninitializedPropertyAccessException("myDeviceAdapter");
            }
            listView.setAdapter(adapter);
        }
    }

    /**
     * Requires the host to be an AppCompatActivity with a support action bar, or the cast and null
     * checks throw. It also reads the toolbar field, so it must run after onViewCreated has set
     * it.
     */
    private final void setupToolbar() {
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        Intrinsics.checkNotNull(appCompatActivity);
        ActionBar actionBar = appCompatActivity.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);

        appCompatActivity = (AppCompatActivity) getActivity();
        Intrinsics.checkNotNull(appCompatActivity);
        actionBar = appCompatActivity.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setDisplayShowHomeEnabled(true);

        appCompatActivity = (AppCompatActivity) getActivity();
        Intrinsics.checkNotNull(appCompatActivity);
        actionBar = appCompatActivity.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        // The action bar title and the toolbar's content description use the same my_devices
        // string.
        actionBar.setTitle(requireActivity().getResources().getString(R.string.my_devices));

        Toolbar toolbar = this.toolbar;
        if (toolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
        }
        toolbar.setContentDescription(getString(R.string.my_devices));
        Toolbar toolbar2 = this.toolbar;
        if (toolbar2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
        }
        // Marks the toolbar as an accessibility heading so screen readers announce it as the
        // screen's heading.
        ViewCompat.setAccessibilityHeading(toolbar2, true);
    }

    private final void sendUnlinkRequest(Context context, String str, String str2, String str3, String str4, String str5, String str6, String str7, String str8, String str9) {
        String region = this.currentRegion;
        unlinkApi.authenticateUser(context, str, str2, str3, str4, str5, str6, str7, str8, str9, this,
                region == null ? this.sharedPreferenceData.getString(context, "DEFAULT_REGION") : region);
    }

    @Override
    public void onStart() {
        super.onStart();
        // After a pause, the list is reloaded 2000 ms later. The Handler uses the looper of the
        // calling thread, which is the main thread in onStart, so the reload runs on the UI
        // thread. If the fragment is detached by then, refreshDeviceList does nothing because
        // getActivity() returns null.
        if (this.isPaused) {
            this.isPaused = false;
            new Handler().postDelayed(() -> {
                MyDevicesFragment.refreshDeviceList(this);
            }, 2000L);
        }
    }

    /**
     * Binds the toolbar, list, coordinator and layout fields that later methods read, and each
     * later null check on them throws if this has not run. createContentView calls it directly,
     * and the inflated view must contain device_list_view, coordinatorLayout and lnrMyDevices.
     */
    @Override
    public void onViewCreated(View view) {
        // The toolbar is looked up through requireActivity(), not in the fragment's inflated view.
        View toolbarView = requireActivity().findViewById(R.id.toolbar);
        Intrinsics.checkNotNullExpressionValue(toolbarView, "requireActivity().findViewById(R.id.toolbar)");
        this.toolbar = (Toolbar) toolbarView;
        Intrinsics.checkNotNull(view);
        View listView = view.findViewById(R.id.device_list_view);
        Intrinsics.checkNotNullExpressionValue(listView, "view!!.findViewById(R.id.device_list_view)");
        this.deviceListView = (ListView) listView;
        View coordinatorView = view.findViewById(R.id.coordinatorLayout);
        Intrinsics.checkNotNullExpressionValue(coordinatorView, "view.findViewById(R.id.coordinatorLayout)");
        this.coordinatorLayout = (CoordinatorLayout) coordinatorView;
        View layoutView = view.findViewById(R.id.lnrMyDevices);
        Intrinsics.checkNotNullExpressionValue(layoutView, "view.findViewById(R.id.lnrMyDevices)");
        LinearLayout linearLayout = (LinearLayout) layoutView;
        this.myDevicesLayout = linearLayout;
        if (linearLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("lnrMyDevices");
        }
        // The accessibility text is the long-press hint followed directly by the Heading string,
        // with no separator added.
        AppUtils.setAccessibilityText(linearLayout, getString(R.string.long_press_deauthrize) + getString(R.string.Heading));
    }

    /**
     * Order matters here: views are bound first because setupToolbar reads the toolbar field, and
     * currentRegion is loaded before the database query so that the right region is used. The
     * database helper is assigned only after refreshData and setupToolbar have run.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNull(inflater);
        View view = inflater.inflate(R.layout.fragment_my_device, viewGroup, false);
        onViewCreated(view);
        this.loadCurrentRegion();
        refreshData();
        this.setupToolbar();
        IdeeDatabaseHelper databaseHelper = IdeeDatabaseHelper.getInstance(getActivity());
        Intrinsics.checkNotNullExpressionValue(databaseHelper, "getInstance(activity)");
        this.dashboardDatabaseHelper = databaseHelper;

        // Cleared so that when countDevices returns zero the region query is skipped and the
        // adapter is built from an empty list.
        this.devices.clear();

        IdeeDatabaseHelper helper = this.dashboardDatabaseHelper;
        if (helper == null) {
            Intrinsics.throwUninitializedPropertyAccessException("databaseHelperDashBoardInfo");
        }

        if (helper.countDevices() > 0) {
            if (this.currentRegion != null) {
                IdeeDatabaseHelper regionHelper = this.dashboardDatabaseHelper;
                if (regionHelper == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("databaseHelperDashBoardInfo");
                }
                ArrayList<DeviceInfo> list = regionHelper.getDevicesByRegion(this.currentRegion);
                Intrinsics.checkNotNullExpressionValue(list, "databaseHelperDashBoardI\u2026ceInfoData(currentRegion)");
                this.devices = list;
            } else {
                IdeeDatabaseHelper ec = this.dashboardDatabaseHelper;
                if (ec == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("databaseHelperDashBoardInfo");
                }
                ArrayList<DeviceInfo> defaultRegionDevices = ec.getDevicesByRegion(this.sharedPreferenceData.getString(this.getActivity(), "DEFAULT_REGION"));
                Intrinsics.checkNotNullExpressionValue(defaultRegionDevices, "databaseHelperDashBoardI\u2026REGION)\n                )");

                this.devices = defaultRegionDevices;
            }
        }
        this.myDeviceAdapter = new DeviceListAdapter(this.getActivity(), this.removeDuplicateDevices(this.devices), this);

        ListView ref = this.deviceListView;

        if (ref == null) {
            Intrinsics.throwUninitializedPropertyAccessException("deviceListView");
        }
        DeviceListAdapter dp = this.myDeviceAdapter;
        if (dp == null) {
            Intrinsics.throwUninitializedPropertyAccessException("myDeviceAdapter");
        }
        ref.setAdapter(dp);
        // Makes the framework call onCreateOptionsMenu, which empties the menu for this screen.
        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Receives the chosen device id through MessageCallback. It is kept in selectedDeviceId and
     * saved under "DEVICE_ID" before the user check starts, so the later unlink request and the
     * comparison after verification both use it.
     */
    @Override
    public void onMessage(String str) {
        this.selectedDeviceId = str;

        this.sharedPreferenceData.putString(this.getActivity(), "DEVICE_ID", this.selectedDeviceId);
        FragmentActivity activity = this.getActivity();
        String versionCodeName = AppUtils.getVersionCodeName(this.getActivity(), false);
        Intrinsics.checkNotNullExpressionValue(versionCodeName, "getVersionCodeName(\n    \u2026vity, false\n            )");

        String appType = this.getResources().getString(R.string.app_type);
        Intrinsics.checkNotNullExpressionValue(appType, "resources.getString(R.string.app_type)");
        String email = this.sharedPreferenceData.getString(this.getActivity(), "EMAIL_ID");
        Intrinsics.checkNotNullExpressionValue(email, "sharedPreferenceData.sha\u2026ts.EMAIL_ID\n            )");
        String deviceId = new DeviceIdProvider().getDeviceId(this.getActivity());
        Intrinsics.checkNotNullExpressionValue(deviceId, "DeviceID().getDeviceId(activity)");

        // The user check is sent with the app version name, the app type string, the stored
        // "EMAIL_ID", the literal "email" and this device's id.
        this.sendEmailVerification(activity, "exampleapp", versionCodeName, appType, email, "email", deviceId);
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // 33 is the request code of the verification screen opened from onUnlinkEvent
        if (i == 33 && i2 == -1) {
            // The two ids are compared without regard to case, and i2 == -1 is Activity.RESULT_OK,
            // so a cancelled verification does nothing. If the revoked device is the one running
            // the app, it only shows the device_revoked alert and records analytics; otherwise it
            // fetches dashboard data to show the remaining devices.
            if (StringsKt.equals(new DeviceIdProvider().getDeviceId(getActivity()), this.selectedDeviceId, true)) {
                AppUtils.showAlert(getActivity(), getResources().getString(R.string.device_revoked), sharedPreferenceData, true);
                HashMap<String, Object> analyticsParams = this.analyticsParams;
                String deviceId = new DeviceIdProvider().getDeviceId(getActivity());
                Intrinsics.checkNotNullExpressionValue(deviceId, "DeviceID().getDeviceId(activity)");
                analyticsParams.put("device-id", deviceId);
                this.analyticsParams.put("status", "success");
                Analytics.trackEvent(Analytics.DEVICE_REVOKED, this.analyticsParams);
                Analytics.flush();
            } else {
                // Set before sending so that the dashboard event handlers accept the reply.
                this.isDeviceDataRequested = true;

                FragmentActivity activity = this.getActivity();
                String versionCodeName = AppUtils.getVersionCodeName(this.getActivity(), false);
                Intrinsics.checkNotNullExpressionValue(versionCodeName, "getVersionCodeName(\n    \u2026                        )");

                String appType = this.getResources().getString(R.string.app_type);
                Intrinsics.checkNotNullExpressionValue(appType, "resources.getString(R.string.app_type)");

                String userToken = this.sharedPreferenceData.getString(this.getActivity(), "USER_TOKEN");
                Intrinsics.checkNotNullExpressionValue(userToken, "sharedPreferenceData.sha\u2026                        )");

                String deviceToken = this.sharedPreferenceData.getString(this.getActivity(), "DEVICE_TOKEN");
                Intrinsics.checkNotNullExpressionValue(deviceToken, "sharedPreferenceData.sha\u2026                        )");

                this.sendDeviceRevoke(activity, "exampleapp", versionCodeName, appType, userToken, deviceToken);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(menuInflater, "inflater");
        // Every item already in the menu is removed before super runs, so this screen shows no
        // option items added by the activity or by other fragments.
        menu.clear();
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Error path of the user check, which no flag filters. A skippable error code with a non-empty
     * "SUCCESS_DASHBOARD" preference goes to AppUtils.handleSessionError. Every other case shows
     * the mapped message in a snackbar on the coordinator layout, including a skippable code with
     * an empty preference.
     */
    @Subscribe
    public final void onCheckUserErrorEvent(CheckUserErrorEvent loginEmailDataErrorEvent) {
        Intrinsics.checkNotNullParameter(loginEmailDataErrorEvent, "loginEmailDataErrorEvent");
        boolean z = false;

        if (new ErrorMessages().getSkippableErrorCodes().contains(loginEmailDataErrorEvent.getErrorCode())) {
            String successDashboard = this.sharedPreferenceData.getString(getActivity(), "SUCCESS_DASHBOARD");
            Intrinsics.checkNotNullExpressionValue(successDashboard, "sharedPreferenceData.sha\u2026SHBOARD\n                )");

            if (successDashboard.length() > 0) {
                z = true;
            }
            if (z) {
                AppUtils.handleSessionError(getActivity(), this.sharedPreferenceData, loginEmailDataErrorEvent.getErrorCode(), loginEmailDataErrorEvent.getErrorMessage());
                return;
            }
            CoordinatorLayout layout = this.coordinatorLayout;
            if (layout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("coordinatorLayout");
            }
            AppUtils.showSnackbar(layout, ErrorMessages.getErrorMessage(getActivity(), loginEmailDataErrorEvent.getErrorCode(), loginEmailDataErrorEvent.getErrorMessage()), true);
            return;
        }
        CoordinatorLayout layout = this.coordinatorLayout;
        if (layout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("coordinatorLayout");
        }
        AppUtils.showSnackbar(layout, ErrorMessages.getErrorMessage(getActivity(), loginEmailDataErrorEvent.getErrorCode(), loginEmailDataErrorEvent.getErrorMessage()), true);
    }

    /**
     * Success of the user check saves the response's auth token under "AUTH_TOKEN" and starts the
     * unlink request. The request carries the action "unlink-device", this device's id, the stored
     * user and device tokens, and selectedDeviceId as the device to unlink.
     */
    @Subscribe
    public final void onCheckUserServerEvent(CheckUserSuccessEvent loginEmailDataResponseEvent) {
        Intrinsics.checkNotNullParameter(loginEmailDataResponseEvent, "loginEmailDataResponseEvent");
        this.sharedPreferenceData.putString(this.getActivity(), "AUTH_TOKEN", loginEmailDataResponseEvent.getResponse().getData().getAuthToken());
        FragmentActivity activity = this.getActivity();
        String versionCodeName = AppUtils.getVersionCodeName(this.getActivity(), false);
        Intrinsics.checkNotNullExpressionValue(versionCodeName, "getVersionCodeName(activity, false)");
        String appType = this.getResources().getString(R.string.app_type);
        Intrinsics.checkNotNullExpressionValue(appType, "resources.getString(R.string.app_type)");
        // The token is read back from preferences, so the unlink request sends whatever putString
        // stored above.
        String authToken = this.sharedPreferenceData.getString(this.getActivity(), "AUTH_TOKEN");
        Intrinsics.checkNotNullExpressionValue(authToken, "sharedPreferenceData.sha\u2026ty, Constants.AUTH_TOKEN)");
        String deviceId = new DeviceIdProvider().getDeviceId(this.getActivity());
        Intrinsics.checkNotNullExpressionValue(deviceId, "DeviceID().getDeviceId(activity)");
        String userToken = this.sharedPreferenceData.getString(this.getActivity(), "USER_TOKEN");
        Intrinsics.checkNotNullExpressionValue(userToken, "sharedPreferenceData.sha\u2026.USER_TOKEN\n            )");
        String deviceToken = this.sharedPreferenceData.getString(this.getActivity(), "DEVICE_TOKEN");
        Intrinsics.checkNotNullExpressionValue(deviceToken, "sharedPreferenceData.sha\u2026EVICE_TOKEN\n            )");
        this.sendUnlinkRequest(activity, "exampleapp", versionCodeName, appType, authToken, "unlink-device", deviceId, userToken, deviceToken, this.selectedDeviceId);
    }

    /**
     * Acts only while isDeviceDataRequested is true, and resets the flag before reporting. The
     * report uses the same skippable-code and "SUCCESS_DASHBOARD" branching as
     * onCheckUserErrorEvent.
     */
    @Subscribe
    public final void onDeviceDataErrorEvent(
            DashboardErrorEvent dashboardErrorEvent) {
        Intrinsics.checkNotNullParameter(dashboardErrorEvent, "dashboardErrorEvent");
        if (this.isDeviceDataRequested) {
            this.isDeviceDataRequested = false;
            if (new ErrorMessages().getSkippableErrorCodes().contains(dashboardErrorEvent.getErrorCode())) {
                String successDashboard = this.sharedPreferenceData.getString(getActivity(), "SUCCESS_DASHBOARD");
                Intrinsics.checkNotNullExpressionValue(successDashboard, "sharedPreferenceData.sha\u2026ARD\n                    )");

                boolean z2 = false;
                if (successDashboard.length() > 0) {
                    z2 = true;
                }
                if (z2) {
                    AppUtils.handleSessionError(getActivity(), sharedPreferenceData, dashboardErrorEvent.getErrorCode(), dashboardErrorEvent.getErrorMessage());
                    return;
                }
                CoordinatorLayout layout = this.coordinatorLayout;
                if (layout == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("coordinatorLayout");
                }
                AppUtils.showSnackbar(layout, ErrorMessages.getErrorMessage(getActivity(), dashboardErrorEvent.getErrorCode(), dashboardErrorEvent.getErrorMessage()), true);
                return;
            }
            CoordinatorLayout layout = this.coordinatorLayout;
            if (layout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("coordinatorLayout");
            }
            AppUtils.showSnackbar(layout, ErrorMessages.getErrorMessage(getActivity(), dashboardErrorEvent.getErrorCode(), dashboardErrorEvent.getErrorMessage()), true);
        }
    }

    @Subscribe
    public final void onDeviceDataResponseEvent(
            SyncResult dashboardResponseEvent) {
        Intrinsics.checkNotNullParameter(dashboardResponseEvent, "dashboardResponseEvent");
        if (this.isDeviceDataRequested) {
            this.isDeviceDataRequested = false;
            // Only a "success" status, compared without regard to case, changes anything. Any
            // other status still consumes the flag and leaves the stored data and the list
            // unchanged.
            if (StringsKt.equals(dashboardResponseEvent.getResponse().getStatus(), "success", true)) {
                // The user's first name, last name and profile photo from the response are saved
                // to preferences.
                this.sharedPreferenceData.putString(getActivity(), "USER_FIRST_NAME", dashboardResponseEvent.getResponse().getUser().getFirstName());
                this.sharedPreferenceData.putString(getActivity(), "USER_LAST_NAME", dashboardResponseEvent.getResponse().getUser().getLastName());
                this.sharedPreferenceData.putString(getActivity(), "USER_PROFILE_PHOTO", dashboardResponseEvent.getResponse().getUser().getProfilePhoto());

                // The region's stored rows are deleted, the response's devices saved under the
                // same region, then read back. The list therefore shows what the database now
                // holds, with duplicate ids removed only in the adapter's copy.
                this.devices.clear();
                if (this.currentRegion != null) {
                    IdeeDatabaseHelper dashboardDatabaseHelper2 = this.dashboardDatabaseHelper;
                    if (dashboardDatabaseHelper2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("databaseHelperDashBoardInfo");
                    }
                    dashboardDatabaseHelper2.deleteByRegion("iDeeDashboardDeviceInfo", this.currentRegion);
                    IdeeDatabaseHelper dashboardDatabaseHelper3 = this.dashboardDatabaseHelper;
                    if (dashboardDatabaseHelper3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("databaseHelperDashBoardInfo");
                    }
                    dashboardDatabaseHelper3.saveDevices(dashboardResponseEvent.getResponse().getDevices(), this.currentRegion);
                    IdeeDatabaseHelper dashboardDatabaseHelper4 = this.dashboardDatabaseHelper;
                    if (dashboardDatabaseHelper4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("databaseHelperDashBoardInfo");
                    }
                    ArrayList<DeviceInfo> list = dashboardDatabaseHelper4.getDevicesByRegion(this.currentRegion);
                    Intrinsics.checkNotNullExpressionValue(list, "databaseHelperDashBoardI\u2026ion\n                    )");
                    this.devices = list;

                } else {
                    IdeeDatabaseHelper dashboardDatabaseHelper22 = this.dashboardDatabaseHelper;
                    if (dashboardDatabaseHelper22 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("databaseHelperDashBoardInfo");
                    }
                    dashboardDatabaseHelper22.deleteByRegion("iDeeDashboardDeviceInfo", this.sharedPreferenceData.getString(this.getActivity(), "DEFAULT_REGION"));
                    IdeeDatabaseHelper dashboardDatabaseHelper32 = this.dashboardDatabaseHelper;
                    if (dashboardDatabaseHelper32 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("databaseHelperDashBoardInfo");
                    }
                    dashboardDatabaseHelper32.saveDevices(dashboardResponseEvent.getResponse().getDevices(), this.sharedPreferenceData.getString(this.getActivity(), "DEFAULT_REGION"));
                    IdeeDatabaseHelper dashboardDatabaseHelper42 = this.dashboardDatabaseHelper;
                    if (dashboardDatabaseHelper42 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("databaseHelperDashBoardInfo");
                    }
                    ArrayList<DeviceInfo> list3 = dashboardDatabaseHelper42.getDevicesByRegion(this.sharedPreferenceData.getString(this.getActivity(), "DEFAULT_REGION"));
                    Intrinsics.checkNotNullExpressionValue(list3, "databaseHelperDashBoardI\u2026  )\n                    )");
                    this.devices = list3;
                }
                // When the reloaded list is empty the adapter is not replaced, so the list view
                // keeps the devices it was already showing.
                if (this.devices.size() > 0) {
                    this.myDeviceAdapter = new DeviceListAdapter(this.getActivity(), removeDuplicateDevices(this.devices), this);
                    ListView listView = this.deviceListView;
                    if (listView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("deviceListView");
                    }
                    DeviceListAdapter adapter = this.myDeviceAdapter;
                    if (adapter == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("myDeviceAdapter");
                    }
                    listView.setAdapter(adapter);
                }
            }
        }
    }

    /**
     * A "success" status, compared without regard to case, opens EmailVerifyCodeActivity with
     * "CLASS_TAG" set to "MyDevices" and request code 33, and its result returns through
     * onActivityResult. Any other status is ignored without a message.
     */
    @Subscribe
    public final void onUnlinkEvent(
            UnlinkResult unLinkResponseEvent) {
        Intrinsics.checkNotNullParameter(unLinkResponseEvent, "unLinkResponseEvent");
        if (StringsKt.equals(unLinkResponseEvent.getUnLinkDataResponse().getStatus(), "success", true)) {
            AppUtils.launchActivity(this.getActivity(), EmailVerifyCodeActivity.class, new Bundle(), "CLASS_TAG", "MyDevices", 33, true);
        }
    }

    /**
     * Error path of the unlink request, which no flag filters. It uses the same skippable-code and
     * "SUCCESS_DASHBOARD" branching as onCheckUserErrorEvent.
     */
    @Subscribe
    public final void onUnlinkEventError(
            DeleteCardErrorEvent unlinkErrorEvent) {
        Intrinsics.checkNotNullParameter(unlinkErrorEvent, "unlinkErrorEvent");

        if (new ErrorMessages().getSkippableErrorCodes().contains(unlinkErrorEvent.getErrorCode())) {
            String successDashboard = this.sharedPreferenceData.getString(getActivity(), "SUCCESS_DASHBOARD");
            Intrinsics.checkNotNullExpressionValue(successDashboard, "sharedPreferenceData.sha\u2026SHBOARD\n                )");

            boolean z = false;
            if (successDashboard.length() > 0) {
                z = true;
            }
            if (z) {
                AppUtils.handleSessionError(getActivity(), this.sharedPreferenceData, unlinkErrorEvent.getErrorCode(), unlinkErrorEvent.getErrorMessage());
                return;
            }
            CoordinatorLayout layout = this.coordinatorLayout;
            if (layout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("coordinatorLayout");
            }
            AppUtils.showSnackbar(layout, ErrorMessages.getErrorMessage(getActivity(), unlinkErrorEvent.getErrorCode(), unlinkErrorEvent.getErrorMessage()), true);
            return;
        }
        CoordinatorLayout layout = this.coordinatorLayout;
        if (layout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("coordinatorLayout");
        }
        AppUtils.showSnackbar(layout, ErrorMessages.getErrorMessage(getActivity(), unlinkErrorEvent.getErrorCode(), unlinkErrorEvent.getErrorMessage()), true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Read and cleared by onStart to schedule the delayed list reload.
        this.isPaused = true;
    }

    /**
     * Holder with no members; the public constructor taking a DefaultConstructorMarker only
     * delegates to the private one and is used to create the static Companion field.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
