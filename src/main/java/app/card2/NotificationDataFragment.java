/*
 * Shows a paged list of push notifications, filling it first from rows cached in the local
 * database for the user's region and then from the server. createContentView binds views through
 * onViewCreated, loads the cache, asks the repository for the first page at offset "0", and
 * installs the pull-to-refresh and end-of-list paging listeners. Fetch and update results arrive
 * in the @Subscribe methods, which rewrite the cache, the list and the empty-state layout, or open
 * or archive a notification. The offset, moreAvailable, loadingMore, loadingFooter and
 * shouldShowProgress fields are shared by these paths and decide when a next page is requested and
 * which progress indicator appears.
 */
package app.card2;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorbedex.dorbedex.LaunchFlags;

import com.squareup.otto.Subscribe;

import io.id123.unionid.R;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.util.AppUtils;
import app.util.AppState;
import app.util.DateUtils;
import app.util.ErrorMessages;
import app.util.LoadingDialog;

import app.dashboard.NotificationListAdapter;
import app.database.IdeeDatabaseHelper;

import app.account.SharedPreferenceData;

import notification.PushNotification;

import rb.DataResponseWrapper;
import rb.MetaResult;
import rb.NotificationListener;
import rb.NotificationRepository;
import rb.UpdateResponseWrapper;
import rb.UpdateResult;

import app.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Objects;

public final class NotificationDataFragment extends BaseFragment implements NotificationListener {

    /**
     * Holds no members; it only exists as a static instance.
     */
    public static final Companion Companion = new Companion(null);
    private static String TAG = "NotificationData";
    /**
     * Performs the fetch calls; this fragment is passed to it as the NotificationListener for each
     * request.
     */
    private NotificationRepository notificationService = new NotificationRepository();
    private SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
    private android.widget.ListView notificationListView;
    /**
     * Backs the adapter, so its indexes match list positions, which the archive handler relies on
     * when it uses the adapter's selected position.
     */
    private final ArrayList<PushNotification> notifications = new ArrayList();
    /**
     * Accumulates every page received since the last first-page response; it is copied into
     * notifications after each non-empty page.
     */
    private final ArrayList<PushNotification> displayedNotifications = new ArrayList();
    private NotificationListAdapter notificationDataAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Stays true until an empty page arrives while cached rows still exist; pull-to-refresh sets
     * it back to true.
     */
    private boolean moreAvailable;
    /**
     * Decimal start index for the next request; "0" marks a first-page request, and a successful
     * response with "0" clears the cache before saving.
     */
    private String offset;
    /**
     * Remembers the end position that last triggered paging, so one end position can start at most
     * one request.
     */
    private int lastScrollPosition;
    /**
     * ISO timestamp set on attach and refreshed on each non-empty first page; next-page requests
     * send it instead of the current time, so all later pages share the first page's timestamp.
     */
    private String pageOpenTimeStamp;
    private CoordinatorLayout coordinatorLayout;
    private Toolbar toolbar;
    private LinearLayout noNotificationLayout;
    private LinearLayout listViewLayout;
    private IdeeDatabaseHelper dashboardDatabaseHelper;
    private ProgressBar progressView;
    private LoadingDialog progressDialogBox;
    /**
     * Set when a next-page request is sent; the response handler uses it to tell an empty next
     * page apart from an empty first result.
     */
    private boolean loadingMore;
    /**
     * True while a next-page load is starting; it selects the inline progress bar over the dialog
     * and makes pull-to-refresh do nothing.
     */
    private boolean loadingFooter;
    /**
     * False during pull-to-refresh or when cached rows are already shown, so neither the bar nor
     * the dialog appears; every fetch response sets it back to true.
     */
    private boolean shouldShowProgress;
    /**
     * Last notification handed to onNotificationsLoaded; the read-action handler opens this one
     * and throws if it was never set.
     */
    private PushNotification notification;

    /**
     * Starts ready to page from the first item.
     */
    public NotificationDataFragment() {
        super();
        this.moreAvailable = true;
        this.offset = "0";
    }


    /**
     * Static accessors like this one let the anonymous scroll listener below read and write the
     * fragment's private state.
     */
    public static final SwipeRefreshLayout getSwipeRefreshLayout(NotificationDataFragment $this) {
        return $this.swipeRefreshLayout;
    }

    public static final SharedPreferenceData getSharedPreferenceData(NotificationDataFragment $this) {
        return $this.sharedPreferenceData;
    }

    /**
     * Entry point the scroll listener uses to send a next-page request through the private
     * requestNotifications.
     */
    public static final void requestNotificationPage(
        NotificationDataFragment $this,
        String appVersion,
        String appType,
        String userToken,
        String deviceToken,
        String offset,
        String nowIso
    ) {
        $this.requestNotifications(appVersion, appType, userToken, deviceToken, offset, nowIso);
    }

    public static final String formatItemCountFor(NotificationDataFragment $this, ArrayList data) {
        return $this.formatItemCount(data);
    }

    public static final ArrayList getNotifications(NotificationDataFragment $this) {
        return $this.notifications;
    }

    /**
     * Records the timestamp before any view exists, so pageOpenTimeStamp is set even if the first
     * response is empty; a null from DateUtils throws here.
     */
    @Override
    public void onAttach(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        super.onAttach(context);
        String currentTimestamp = new DateUtils().nowIso();
        Intrinsics.checkNotNullExpressionValue(currentTimestamp, "DateFormats().currentTimestamp()");
        this.pageOpenTimeStamp = currentTimestamp;
    }

    public static final String getPageOpenTimeStamp(NotificationDataFragment $this) {
        return $this.pageOpenTimeStamp;
    }

    public static final boolean isMoreAvailable(NotificationDataFragment $this) {
        return $this.moreAvailable;
    }

    public static final void setLoadingFooter(NotificationDataFragment $this, boolean value) {
        $this.loadingFooter = value;
    }

    public static final void setLoadingMore(NotificationDataFragment $this, boolean value) {
        $this.loadingMore = value;
    }

    public static final void setOffset(NotificationDataFragment $this, String value) {
        $this.offset = value;
    }

    public static final String getOffset(NotificationDataFragment $this) {
        return $this.offset;
    }

    public static final int getLastScrollPosition(NotificationDataFragment $this) {
        return $this.lastScrollPosition;
    }

    public static final void setLastScrollPosition(NotificationDataFragment $this, int value) {
        $this.lastScrollPosition = value;
    }

    /**
     * Clearing the menu before calling super removes items already placed in it, so only what
     * super adds remains.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * A null argument is ignored and the previously stored notification stays in place.
     */
    @Override
    public void onNotificationsLoaded(PushNotification notifs) {
        if (notifs != null) {
            this.notification = notifs;
        }
    }

    /**
     * The failure is ignored here; no spinner or flag is reset by this callback.
     */
    @Override
    public void onRequestFailed(String error, Integer statusCode) {
    }

    /**
     * Requests a page of 10 starting at offset, which is parsed as an integer, so a non-numeric
     * offset throws NumberFormatException; the region comes from preferences and this fragment
     * receives the callbacks.
     */
    private final void requestNotifications(
        String version,
        String article,
        String userToken,
        String deviceToken,
        String offset,
        String nowIso
    ) {
        this.notificationService.fetchNotifications(
            "YOUR_APP_ID",
            version,
            article,
            userToken,
            deviceToken,
            "notifications",
            nowIso,
            10,
            Integer.valueOf(offset),
            this,
            this.sharedPreferenceData.getValue(this.getActivity(), "DEFAULT_REGION")
        );
    }

    /**
     * Returns the size as a decimal string; with 10 items loaded this yields "10", the start index
     * of the next page.
     */
    private final String formatItemCount(ArrayList<PushNotification> list) {
        return String.valueOf(list.size());
    }

    /**
     * Pull-to-refresh handler: it reloads from the first page, or shows the offline message and
     * stops the spinner.
     */
    private static final void onRefresh(NotificationDataFragment this$0) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        // The offset is reset before the footer check, so it is "0" even when the refresh is
        // skipped.
        this$0.offset = "0";
        // A next-page load in progress makes the refresh do nothing beyond the offset reset.
        if (this$0.loadingFooter) {
            return;
        }
        this$0.moreAvailable = true;
        // Offline: the spinner must be stopped by hand, since no response will arrive to stop it.
        if (!AppUtils.isNetworkConnected(this$0.requireActivity())) {
            SwipeRefreshLayout refreshLayout = this$0.swipeRefreshLayout;
            if (refreshLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mSwipeRefreshLayout");
            }

            refreshLayout.setRefreshing(false);
            CoordinatorLayout layout = this$0.coordinatorLayout;
            if (layout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mCoordinatorLayout");
            }

            AppUtils.showSnackbarOnLayout(
                layout,
                ErrorMessages.getErrorMessage(this$0.getActivity(), "ENO01", ""),
                true
            );
        } else {
            // The swipe spinner is already visible, so the bar and dialog are suppressed for this
            // request.
            this$0.shouldShowProgress = false;
            String appVersion = AppUtils.getAppVersionString(this$0.getActivity(), false);
            Intrinsics.checkNotNullExpressionValue(appVersion, "getVersionCodeName(activ\u2026                   false)");
            String appType = this$0.getResources().getString(R.string.app_type);
            Intrinsics.checkNotNullExpressionValue(appType, "resources.getString(R.string.app_type)");
            String userToken = this$0.sharedPreferenceData.getValue(this$0.getActivity(), "USER_TOKEN");
            Intrinsics.checkNotNullExpressionValue(userToken, "sharedPreferenceData.sha\u2026    Constants.USER_TOKEN)");
            String deviceToken = this$0.sharedPreferenceData.getValue(this$0.getActivity(), "DEVICE_TOKEN");
            Intrinsics.checkNotNullExpressionValue(deviceToken, "sharedPreferenceData.sha\u2026  Constants.DEVICE_TOKEN)");
            this$0.requestNotifications(
                appVersion,
                appType,
                userToken,
                deviceToken,
                this$0.offset,
                new DateUtils().nowIso()
            );
        }

    }

    /**
     * Copies list into the adapter's backing list; passing notifications itself would empty it,
     * because clear runs before addAll.
     */
    private final void replaceNotifications(ArrayList<PushNotification> list) {
        this.notifications.clear();
        this.notifications.addAll(list);
        NotificationListAdapter adapter = this.notificationDataAdapter;
        if (this.notificationDataAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("notificationDataAdapter");
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Needs an AppCompatActivity with a support action bar, otherwise the cast or checkNotNull
     * throws; onViewCreated must already have set toolbar. The title is also set as the toolbar's
     * content description and the toolbar is marked an accessibility heading, so screen readers
     * announce it.
     */
    private final void setupToolbar(String title) {
        AppCompatActivity activity = (AppCompatActivity) this.getActivity();
        Intrinsics.checkNotNull(activity);
        ActionBar actionBar = activity.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        activity = (AppCompatActivity) this.getActivity();
        Intrinsics.checkNotNull(activity);
        actionBar = activity.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setDisplayShowHomeEnabled(true);
        activity = (AppCompatActivity) this.getActivity();
        Intrinsics.checkNotNull(activity);
        actionBar = activity.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        actionBar.setTitle(title);
        Toolbar toolbarView = this.toolbar;
        if (toolbarView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
        }

        toolbarView.setContentDescription(title);
        toolbarView = this.toolbar;
        if (toolbarView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
        }

        ViewCompat.setAccessibilityHeading(toolbarView, true);
    }

    /**
     * Builds the screen in a fixed order: bind views, set the toolbar, attach the adapter, show
     * cached rows, fetch the first page, then install the refresh and scroll listeners.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_data, container, false);
        // Must run first, because every later step uses the views it binds.
        this.onViewCreated(view);
        String title = this.requireActivity().getResources().getString(R.string.notifications);
        Intrinsics.checkNotNullExpressionValue(title, "requireActivity().resour\u2026g(R.string.notifications)");
        this.setupToolbar(title);
        this.setHasOptionsMenu(true);
        IdeeDatabaseHelper databaseHelper = IdeeDatabaseHelper.getInstance(this.getActivity());
        Intrinsics.checkNotNullExpressionValue(databaseHelper, "getInstance(activity)");
        this.dashboardDatabaseHelper = databaseHelper;
        // The adapter receives the notifications list and this fragment in two listener arguments.
        this.notificationDataAdapter = new NotificationListAdapter(this.getActivity(), this.notifications, this, this);
        ListView listView = this.notificationListView;
        Intrinsics.checkNotNull(listView);
        listView.setAdapter(this.notificationDataAdapter);
        IdeeDatabaseHelper helper = this.dashboardDatabaseHelper;
        if (this.dashboardDatabaseHelper == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mDatabaseHelperDashBoardInfo");
        }

        // If the region has cached rows they are shown at once and the progress indicators are
        // suppressed; for example 3 cached rows fill the list immediately and shouldShowProgress
        // becomes false.
        if (helper.getNotifications(this.sharedPreferenceData.getValue(this.getActivity(), "DEFAULT_REGION")).size() > 0) {
            this.shouldShowProgress = false;
            IdeeDatabaseHelper storedHelper = this.dashboardDatabaseHelper;
            if (this.dashboardDatabaseHelper == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mDatabaseHelperDashBoardInfo");
            }

            ArrayList savedNotifications = storedHelper.getNotifications(this.sharedPreferenceData.getValue(this.getActivity(), "DEFAULT_REGION"));
            Intrinsics.checkNotNullExpressionValue(savedNotifications, "mDatabaseHelperDashBoard\u2026onstants.DEFAULT_REGION))");
            this.replaceNotifications(savedNotifications);
        } else {
            this.shouldShowProgress = true;
        }

        // Marks the coming response as a first page, so it clears the cache and the accumulated
        // list before saving.
        this.offset = "0";
        // Offline, the cached rows, if any, stay on screen and no request is sent.
        if (AppUtils.isNetworkConnected(this.getActivity())) {
            String appVersion = AppUtils.getAppVersionString(this.getActivity(), false);
            Intrinsics.checkNotNullExpressionValue(appVersion, "getVersionCodeName(activ\u2026                   false)");
            String appType = this.getResources().getString(R.string.app_type);
            Intrinsics.checkNotNullExpressionValue(appType, "resources.getString(R.string.app_type)");
            String userToken = this.sharedPreferenceData.getValue(this.getActivity(), "USER_TOKEN");
            Intrinsics.checkNotNullExpressionValue(userToken, "sharedPreferenceData.sha\u2026    Constants.USER_TOKEN)");
            String deviceToken = this.sharedPreferenceData.getValue(this.getActivity(), "DEVICE_TOKEN");
            Intrinsics.checkNotNullExpressionValue(deviceToken, "sharedPreferenceData.sha\u2026  Constants.DEVICE_TOKEN)");
            this.requestNotifications(appVersion, appType, userToken, deviceToken, this.offset, new DateUtils().nowIso());
        }

        SwipeRefreshLayout refreshLayout = this.swipeRefreshLayout;
        if (this.swipeRefreshLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSwipeRefreshLayout");
        }

        refreshLayout.setOnRefreshListener(() -> onRefresh(this));
        ListView scrollListView = this.notificationListView;
        Intrinsics.checkNotNull(scrollListView);
        // Triggers paging when the last row becomes visible.
        scrollListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                Intrinsics.checkNotNullParameter(view, "view");
                // Example: firstVisibleItem 12 plus visibleItemCount 8 gives 20; with
                // totalItemCount 20 the end is reached and lastScrollPosition becomes 20, so
                // further scroll events at 20 are ignored until the list grows, for example to 30.
                int lastItem = firstVisibleItem + visibleItemCount;
                if (lastItem == totalItemCount
                    && NotificationDataFragment.getLastScrollPosition(NotificationDataFragment.this) != lastItem
                ) {
                    NotificationDataFragment.setLastScrollPosition(NotificationDataFragment.this, lastItem);
                    this.loadMoreIfNeeded();
                }

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Intrinsics.checkNotNullParameter(view, "view");
            }

            // Requests the next page only when the swipe spinner is idle, at least 5 items are
            // loaded and moreAvailable is still true.
            private final Unit loadMoreIfNeeded() {
                SwipeRefreshLayout swipe = NotificationDataFragment.getSwipeRefreshLayout(NotificationDataFragment.this);
                if (swipe == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mSwipeRefreshLayout");
                }

                if (!swipe.isRefreshing()
                    && NotificationDataFragment.getNotifications(NotificationDataFragment.this).size() >= 5
                    && NotificationDataFragment.isMoreAvailable(NotificationDataFragment.this)
                ) {
                    // loadingFooter is set before the network check so showProgress picks the
                    // inline bar, and it is cleared again in the offline branch.
                    NotificationDataFragment.setLoadingFooter(NotificationDataFragment.this, true);
                    FragmentActivity activity = NotificationDataFragment.this.getActivity();
                    Objects.requireNonNull(activity);
                    Context context = (Context) activity;
                    if (AppUtils.isNetworkConnected(context)) {
                        NotificationDataFragment.setLoadingMore(NotificationDataFragment.this, true);
                        NotificationDataFragment fragment = NotificationDataFragment.this;
                        // The next offset equals the current item count; with 10 items it becomes
                        // "10", so the request asks for items 10 to 19.
                        String nextOffset = "" + NotificationDataFragment.formatItemCountFor(fragment, NotificationDataFragment.getNotifications(fragment));
                        NotificationDataFragment.setOffset(fragment, nextOffset);
                        String appVersion = AppUtils.getAppVersionString(NotificationDataFragment.this.getActivity(), false);
                        Intrinsics.checkNotNullExpressionValue(appVersion, "getVersionCodeName(activ\u2026                   false)");
                        String appType = NotificationDataFragment.this.getResources().getString(R.string.app_type);
                        Intrinsics.checkNotNullExpressionValue(appType, "resources.getString(R.string.app_type)");
                        String userToken = NotificationDataFragment.getSharedPreferenceData(NotificationDataFragment.this).getValue(NotificationDataFragment.this.getActivity(), "USER_TOKEN");
                        Intrinsics.checkNotNullExpressionValue(userToken, "sharedPreferenceData.sha\u2026    Constants.USER_TOKEN)");
                        String deviceToken = NotificationDataFragment.getSharedPreferenceData(NotificationDataFragment.this).getValue(NotificationDataFragment.this.getActivity(), "DEVICE_TOKEN");
                        Intrinsics.checkNotNullExpressionValue(deviceToken, "sharedPreferenceData.sha\u2026  Constants.DEVICE_TOKEN)");
                        String offset = NotificationDataFragment.getOffset(NotificationDataFragment.this);
                        // Next pages reuse the first page's timestamp; a null here throws before
                        // any request is sent.
                        String pageOpenTimeStampString = NotificationDataFragment.getPageOpenTimeStamp(NotificationDataFragment.this);
                        if (pageOpenTimeStampString == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("pageOpenTimeStamp");
                        }

                        NotificationDataFragment.requestNotificationPage(fragment, appVersion, appType, userToken, deviceToken, offset, pageOpenTimeStampString);
                    } else {
                        NotificationDataFragment.setLoadingFooter(NotificationDataFragment.this, false);
                    }
                }

                return Unit.INSTANCE;
            }
        });
        // Clears these global flags each time the content view is created.
        LaunchFlags.Companion.setFirstLaunch(false);
        AppState.notificationFlag = Boolean.FALSE;
        return view;
    }

    /**
     * Takes the toolbar from the activity, not from this view; the other views come from view. A
     * missing id makes the not-null checks throw, except for the list view, which is stored
     * without a check.
     */
    @Override
    public void onViewCreated(View view) {
        View foundView = this.requireActivity().findViewById(R.id.toolbar);
        Intrinsics.checkNotNullExpressionValue(foundView, "requireActivity().findViewById(R.id.toolbar)");
        this.toolbar = (Toolbar) foundView;
        Intrinsics.checkNotNull(view);
        foundView = view.findViewById(R.id.linear_no_notification);
        Intrinsics.checkNotNullExpressionValue(foundView, "view!!.findViewById(R.id.linear_no_notification)");
        this.noNotificationLayout = (LinearLayout) foundView;
        foundView = view.findViewById(R.id.linear_list_view);
        Intrinsics.checkNotNullExpressionValue(foundView, "view.findViewById(R.id.linear_list_view)");
        this.listViewLayout = (LinearLayout) foundView;
        this.notificationListView = (ListView) view.findViewById(R.id.notification_list_view);
        foundView = view.findViewById(R.id.swipe_refresh_layout);
        Intrinsics.checkNotNullExpressionValue(foundView, "view.findViewById(R.id.swipe_refresh_layout)");
        this.swipeRefreshLayout = (SwipeRefreshLayout) foundView;
        foundView = view.findViewById(R.id.coordinatorLayout);
        Intrinsics.checkNotNullExpressionValue(foundView, "view.findViewById(R.id.coordinatorLayout)");
        this.coordinatorLayout = (CoordinatorLayout) foundView;
        foundView = view.findViewById(R.id.progress_view);
        Intrinsics.checkNotNullExpressionValue(foundView, "view.findViewById(R.id.progress_view)");
        this.progressView = (ProgressBar) foundView;
    }

    /**
     * Stops the spinner, then either hands a session error code to handleSessionError or shows the
     * mapped error text in a snackbar. The session path applies only when SUCCESS_DASHBOARD is
     * non-empty.
     */
    @Subscribe
    public final void onNotificationDataErrorEvent(MetaResult notificationErrorEvent) {
        Intrinsics.checkNotNullParameter(notificationErrorEvent, "notificationErrorEvent");
        SwipeRefreshLayout refreshLayout = this.swipeRefreshLayout;
        if (refreshLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSwipeRefreshLayout");
        }

        refreshLayout.setRefreshing(false);
        if (new ErrorMessages().getSessionErrorCodes().contains(notificationErrorEvent.getCode())) {
            CharSequence successDashboard = this.sharedPreferenceData.getValue(this.getActivity(), "SUCCESS_DASHBOARD");
            Intrinsics.checkNotNullExpressionValue(successDashboard, "sharedPreferenceData.sha\u2026stants.SUCCESS_DASHBOARD)");
            if (successDashboard.length() > 0) {
                AppUtils.handleSessionError(this.getActivity(), this.sharedPreferenceData, notificationErrorEvent.getCode(), notificationErrorEvent.getMessage());
            } else {
                CoordinatorLayout layout = this.coordinatorLayout;
                if (layout == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mCoordinatorLayout");
                }

                AppUtils.showSnackbarOnLayout(layout, ErrorMessages.getErrorMessage(this.getActivity(), notificationErrorEvent.getCode(), notificationErrorEvent.getMessage()), true);
            }
        } else {
            CoordinatorLayout layout = this.coordinatorLayout;
            if (layout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mCoordinatorLayout");
            }

            AppUtils.showSnackbarOnLayout(layout, ErrorMessages.getErrorMessage(this.getActivity(), notificationErrorEvent.getCode(), notificationErrorEvent.getMessage()), true);
        }

        // Re-enables the progress indicators for the next request.
        this.shouldShowProgress = true;
    }

    /**
     * Handles a fetch result. On a case-insensitive "success" it resets state for a first page,
     * saves non-empty pages to the cache, and then appends the page to the list or, when the page
     * is empty, stops paging or shows the empty layout. Any other status only stops the spinner
     * and re-enables progress.
     */
    @Subscribe
    public final void onNotificationDataResponseEvent(DataResponseWrapper notificationResponseEvent) {
        Intrinsics.checkNotNullParameter(notificationResponseEvent, "notificationResponseEvent");
        SwipeRefreshLayout refreshLayout = this.swipeRefreshLayout;
        if (refreshLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSwipeRefreshLayout");
        }

        refreshLayout.setRefreshing(false);
        if (StringsKt.equals(notificationResponseEvent.getResponse().getStatus(), "success", true)) {
            // A first-page response replaces everything, so the accumulated list and the cached
            // table are emptied first.
            if (Intrinsics.areEqual(this.offset, "0")) {
                this.displayedNotifications.clear();
                IdeeDatabaseHelper helper = this.dashboardDatabaseHelper;
                if (helper == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mDatabaseHelperDashBoardInfo");
                }

                helper.clearTable("iDeeDashboardNotificationInfo");
            }

            ArrayList<PushNotification> receivedList = notificationResponseEvent.getResponse().getNotifications();
            // A success response without a list makes this check throw.
            Intrinsics.checkNotNull(receivedList);
            // Non-empty pages are saved under the current region so the next screen opening can
            // show them at once.
            if (receivedList.size() > 0) {
                IdeeDatabaseHelper helper = this.dashboardDatabaseHelper;
                if (helper == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mDatabaseHelperDashBoardInfo");
                }

                helper.saveNotifications(notificationResponseEvent.getResponse().getNotifications(), this.sharedPreferenceData.getValue(this.getActivity(), "DEFAULT_REGION"));
            } else if (!this.loadingMore) {
                this.displayedNotifications.clear();
                IdeeDatabaseHelper helper = this.dashboardDatabaseHelper;
                if (helper == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mDatabaseHelperDashBoardInfo");
                }

                helper.clearTable("iDeeDashboardNotificationInfo");
            }

            ArrayList<PushNotification> responseList = notificationResponseEvent.getResponse().getNotifications();
            Intrinsics.checkNotNull(responseList);
            if (responseList.size() > 0) {
                LinearLayout emptyLayout = this.noNotificationLayout;
                if (emptyLayout == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mLinearLayoutNoNotification");
                }

                emptyLayout.setVisibility(View.GONE);
                LinearLayout listLayout = this.listViewLayout;
                if (listLayout == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mLinearLayoutListView");
                }

                listLayout.setVisibility(View.VISIBLE);
                // On a first page the timestamp is refreshed so later pages use this response's
                // time.
                if (Intrinsics.areEqual(this.offset, "0")) {
                    this.displayedNotifications.clear();
                    String currentTimestamp = new DateUtils().nowIso();
                    Intrinsics.checkNotNullExpressionValue(currentTimestamp, "DateFormats().currentTimestamp()");
                    this.pageOpenTimeStamp = currentTimestamp;
                }

                // Example: at offset "10" a page of 4 grows the accumulated list from 10 to 14
                // entries, and all 14 are copied into the adapter's list.
                ArrayList<PushNotification> pageItems = notificationResponseEvent.getResponse().getNotifications();
                Intrinsics.checkNotNull(pageItems);
                this.displayedNotifications.addAll(pageItems);
                this.replaceNotifications(this.displayedNotifications);
            } else {
                IdeeDatabaseHelper helper = this.dashboardDatabaseHelper;
                if (helper == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mDatabaseHelperDashBoardInfo");
                }

                // An empty page with cached rows remaining means the end was reached; both flags
                // are cleared so the scroll listener stops requesting.
                if (helper.getNotifications(this.sharedPreferenceData.getValue(this.getActivity(), "DEFAULT_REGION")).size() > 0) {
                    this.moreAvailable = false;
                    this.loadingMore = false;
                } else {
                    // With no cached rows, the list is hidden and the no-notification layout is
                    // shown.
                    LinearLayout listLayout = this.listViewLayout;
                    if (listLayout == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mLinearLayoutListView");
                    }

                    listLayout.setVisibility(View.GONE);
                    LinearLayout emptyLayout = this.noNotificationLayout;
                    if (emptyLayout == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mLinearLayoutNoNotification");
                    }

                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        this.shouldShowProgress = true;
    }

    /**
     * Same routing as the fetch error handler, but it returns early on the session path and leaves
     * the spinner and progress flag untouched.
     */
    @Subscribe
    public final void onUpdateNotificationDataErrorEvent(UpdateResult updateNotificationErrorEvent) {
        Intrinsics.checkNotNullParameter(updateNotificationErrorEvent, "updateNotificationErrorEvent");
        boolean isSessionError = new ErrorMessages().getSessionErrorCodes().contains(updateNotificationErrorEvent.getCode());
        if (isSessionError) {
            CharSequence successDashboard = this.sharedPreferenceData.getValue(this.getActivity(), "SUCCESS_DASHBOARD");
            Intrinsics.checkNotNullExpressionValue(successDashboard, "sharedPreferenceData.sha\u2026stants.SUCCESS_DASHBOARD)");
            if (successDashboard.length() > 0) {
                AppUtils.handleSessionError(this.getActivity(), this.sharedPreferenceData, updateNotificationErrorEvent.getCode(), updateNotificationErrorEvent.getMessage());
                return;
            }
        }

        CoordinatorLayout layout = this.coordinatorLayout;
        if (layout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mCoordinatorLayout");
        }

        AppUtils.showSnackbarOnLayout(layout, ErrorMessages.getErrorMessage(this.getActivity(), updateNotificationErrorEvent.getCode(), updateNotificationErrorEvent.getMessage()), true);
    }

    /**
     * Handles the result of a read or archive update; only a case-insensitive "success" status is
     * acted on.
     */
    @Subscribe
    public final void onUpdateNotificationDataResponseEvent(UpdateResponseWrapper updateNotificationResponseEvent) {
        Intrinsics.checkNotNullParameter(updateNotificationResponseEvent, "updateNotificationResponseEvent");
        if (StringsKt.equals(updateNotificationResponseEvent.getResponse().getStatus(), "success", true)) {
            if (StringsKt.equals(updateNotificationResponseEvent.getResponse().getAction(), "read", true)) {
                // Read action: a non-empty link with action type view_in_browser opens the browser
                // and returns; any other case opens the detail screen with an empty bundle and the
                // stored notification.
                PushNotification current = this.notification;
                if (current == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mNotification");
                }

                if (!AppUtils.isNullOrEmpty(current.getLink())) {
                    current = this.notification;
                    if (current == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mNotification");
                    }

                    if (StringsKt.equals(current.getActionType(), "view_in_browser", true)) {
                        Context context = this.getContext();
                        current = this.notification;
                        if (current == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mNotification");
                        }

                        AppUtils.openInBrowser(context, current.getLink());
                        return;
                    }
                }

                FragmentActivity activity = this.getActivity();
                NotificationDetailFragment detailFragment = new NotificationDetailFragment();
                Bundle bundle = new Bundle();
                current = this.notification;
                if (current == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mNotification");
                }

                AppUtils.navigateToFragment(activity, detailFragment, bundle, current, "Notification");
            } else if (StringsKt.equals(updateNotificationResponseEvent.getResponse().getAction(), "archive", true)
                && StringsKt.equals(updateNotificationResponseEvent.getResponse().getStatus(), "success", true)) {
                IdeeDatabaseHelper helper = this.dashboardDatabaseHelper;
                if (helper == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mDatabaseHelperDashBoardInfo");
                }

                NotificationListAdapter adapter = this.notificationDataAdapter;
                if (adapter == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("notificationDataAdapter");
                }

                // The id is read before the row is removed, so the cache delete and the list
                // removals refer to the same item; for example with 3 rows and position 1
                // selected, row 1 is deleted and 2 rows remain.
                helper.deleteNotification(this.notifications.get(adapter.getSelectedPosition()).getId());
                adapter = this.notificationDataAdapter;
                if (adapter == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("notificationDataAdapter");
                }

                // The removed element is also removed from the accumulated list by equality, so a
                // later page does not bring it back into view.
                this.displayedNotifications.remove(this.notifications.remove(adapter.getSelectedPosition()));
                adapter = this.notificationDataAdapter;
                if (adapter == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("notificationDataAdapter");
                }

                adapter.notifyDataSetChanged();
                // Removing the last row switches to the no-notification layout.
                if (this.notifications.size() == 0) {
                    LinearLayout listLayout = this.listViewLayout;
                    if (listLayout == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mLinearLayoutListView");
                    }

                    listLayout.setVisibility(View.GONE);
                    LinearLayout emptyLayout = this.noNotificationLayout;
                    if (emptyLayout == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mLinearLayoutNoNotification");
                    }

                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Does nothing while progress is suppressed; during a next-page load it shows the inline bar,
     * otherwise it creates a loading dialog and keeps it so showLoading and hideProgress can reach
     * it.
     */
    @Override
    public void showProgress() {
        if (this.shouldShowProgress) {
            if (this.loadingFooter) {
                ProgressBar use = this.progressView;
                if (this.progressView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mProgressView");
                }

                use.setVisibility(View.VISIBLE);
            } else if (!this.requireActivity().isFinishing()) {
                LoadingDialog dialog = LoadingDialog.showProgressDialog(this.getActivity());
                Intrinsics.checkNotNullExpressionValue(dialog, "showProgressDialog(activity)");
                this.progressDialogBox = dialog;
            }

        }
    }

    /**
     * Shows whichever indicator fits the current state; errors while showing the dialog are
     * ignored, and other failures, such as requireActivity throwing when detached, are logged.
     */
    @Override
    public void showLoading() {
        try {
            if (!this.shouldShowProgress) {
                return;
            }

            // The footer state ends here, so once the bar is shown pull-to-refresh works again.
            if (this.loadingFooter) {
                this.loadingFooter = false;
                ProgressBar bar = this.progressView;
                if (this.progressView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mProgressView");
                }

                bar.setVisibility(View.VISIBLE);
                return;
            }

            if (this.requireActivity().isFinishing()) {
                return;
            }

            // Throws if showProgress never created a dialog; that exception is swallowed by the
            // inner catch.
            try {
                LoadingDialog dialog = this.progressDialogBox;
                if (this.progressDialogBox == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mProgressDialogBox");
                }

                dialog.show();
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            ErrorLogger.INSTANCE.log(e);
        }

    }

    /**
     * Hides the inline bar only when progress is enabled, and dismisses the dialog only when one
     * exists and is showing; any exception is logged instead of thrown.
     */
    @Override
    public void hideProgress() {
        try {
            if (this.shouldShowProgress) {
                ProgressBar use = this.progressView;
                if (this.progressView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mProgressView");
                }

                use.setVisibility(View.GONE);
            }

            if (this.progressDialogBox != null) {
                if (this.progressDialogBox.isShowing()) {
                    // LoadingDialog is assigned to a ProgressDialog variable, so it is a
                    // ProgressDialog subtype.
                    ProgressDialog dialog = this.progressDialogBox;
                    if (this.progressDialogBox == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mProgressDialogBox");
                    }

                    dialog.dismiss();
                }
            }
        } catch (Exception e) {
            ErrorLogger.INSTANCE.log(e);
        }

    }

    /**
     * Has no fields or methods; the public constructor only delegates to the private one, ignoring
     * its marker argument.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
