/*
 * Lists the card invitations stored in the local database, then replaces them with the server's
 * list. createContentView builds the adapter over the invitations list, shows the stored rows at
 * once, and then starts an asynchronous fetch. A successful reply clears the invitation table,
 * saves the new rows and reloads the list from the database. The list is always refilled in place,
 * so the adapter keeps the same backing list. Adapter callbacks come back through
 * submitRegistration, validateRegistration and onRequestFailed. validateRegistration opens a
 * region login, and a retry from that login re-reads the local table.
 */
package app.card2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import app.account.SharedPreferenceData;
import app.util.ErrorLogger;
import app.util.LocaleHelper;
import notification.ListRequest;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

import app.action.ActionLogger;
import app.dashboard.InvitationAdapter;
import app.database.IdeeDatabaseHelper;
import app.invitation.CardInvitation;
import app.region.RegionCallback;
import app.region.RegionErrorListener;
import app.util.AppUtils;
import io.id123.unionid.R;
import notification.PushNotification;
import rb.NotificationListener;

/**
 * The card invitations stored on this device, newest state per row. A tap opens the invitation;
 * an invitation for a region the user has not logged into first asks for that region's login.
 */
public final class CardInvitationFragment extends BaseFragment implements RegionCallback, NotificationListener {
    /**
     * Static and not final. Both Companion getters return its current value, and Companion and
     * companion refer to the same object.
     */
    public static String fragmentTag = "CardInvitation";
    public static final Companion Companion = new Companion();
    public static final Companion companion = Companion;
    /**
     * The adapter is built over this exact list, so it must only be changed in place (clear and
     * addAll), never reassigned.
     */
    private final ArrayList<CardInvitation> invitations = new ArrayList<>();
    private InvitationAdapter adapter;
    private TextView emptyText;

    public static final class Companion {
        public String getFragmentTag() { return fragmentTag; }

        public String getScreenName() { return fragmentTag; }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card_invitation, container, false);
        emptyText = view.findViewById(R.id.empty_text);
        IdeeDatabaseHelper db = IdeeDatabaseHelper.getInstance(requireActivity());
        CoordinatorLayout coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
        // The fragment is passed three times as a listener and once as the ActionLogger's view,
        // which routes the adapter's callbacks to the methods below.
        adapter = new InvitationAdapter(requireActivity(), invitations, this, new ActionLogger(requireActivity(), this), this,
                coordinatorLayout, this, db);
        ((ListView) view.findViewById(R.id.list_view_invitations)).setAdapter(adapter);
        // Must run after adapter and emptyText are assigned, because loadInvitations uses both.
        // Stored rows appear before the network reply, and the reply then reloads them.
        loadInvitations();
        fetchInvitations();
        return view;
    }

    /** The card-invitations call (regional): the user's invitations, each with its region; with an id and action it applies that first. */
    interface InvitationService {
        @POST("v02/card-invitations")
        Call<JsonObject> fetchInvitations(@Body ListRequest request);
    }

    /** Fetches the invitations, stores them in place of the stored ones and lists them. */
    private void fetchInvitations() {
        SharedPreferenceData prefs = new SharedPreferenceData();
        // Tokens and region come from preferences; each is an empty string if it was never stored.
        // The time zone and timestamp are fixed here, at build time.
        ListRequest request = new ListRequest.ListPushNotificationsRequestBuilder().setContext(requireActivity()).setConfig(prefs)
                .setLanguage(LocaleHelper.getLanguage(requireActivity())).setAppVersion(AppUtils.getAppVersionString(requireActivity(), false))
                .setAppType(getString(R.string.app_type)).setUserToken(prefs.getString(requireActivity(), "USER_TOKEN"))
                .setDeviceToken(prefs.getString(requireActivity(), "DEVICE_TOKEN")).useDefaultTimezone().useRequestTimestampNow()
                .setRegion(prefs.getString(requireActivity(), "DEFAULT_REGION")).build();
        // A new Retrofit client is built for every fetch. The base URL comes from AppUtils.
        new Retrofit.Builder().baseUrl(AppUtils.getApiBaseUrl(requireActivity())).addConverterFactory(GsonConverterFactory.create()).build()
                .create(InvitationService.class).fetchInvitations(request).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // The reply can arrive after the fragment is detached, when
                        // requireActivity would throw. Retrofit gives a null body for an
                        // unsuccessful status. In both cases, and when the "invitations" key is
                        // absent, the stored rows stay as they are.
                        if (!isAdded() || response.body() == null || !response.body().has("invitations")) return;
                        IdeeDatabaseHelper db = IdeeDatabaseHelper.getInstance(requireActivity());
                        // Clearing first means invitations the server no longer returns disappear.
                        // An empty array leaves the table empty, so the empty text is shown.
                        db.clearTable("iDeeDashboardCardInvitationInfo");
                        db.saveCardInvitations(new Gson().fromJson(response.body().get("invitations"), new TypeToken<ArrayList<CardInvitation>>() { }.getType()));
                        loadInvitations();
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable error) {
                        // Only logged. The stored invitations remain listed.
                        ErrorLogger.log(error);
                    }
                });
    }

    private void loadInvitations() {
        // Refills from the database so the list mirrors the table. The adapter is notified before
        // the empty text is toggled, and that text shows only when there are no rows.
        invitations.clear();
        invitations.addAll(IdeeDatabaseHelper.getInstance(requireActivity()).getCardInvitations());
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(invitations.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void submitRegistration(int position, String key, String value, boolean checked, InvitationAdapter.ViewHolder viewHolder) {
        // Only position, checked and viewHolder are used; key and value are ignored.
        adapter.onCardAction(position, checked, viewHolder);
    }

    @Override
    public void validateRegistration(int position, String key, String value, boolean checked) {
        Bundle bundle = new Bundle();
        // The tapped row's e-mail and region go to RegionLoginFragment under EMAIL_ID and REGION.
        bundle.putString("EMAIL_ID", invitations.get(position).getEmail());
        bundle.putString("REGION", invitations.get(position).getRegion());
        // Dismissing does nothing. A retry only re-reads the local table and does not call the
        // server.
        AppUtils.openCardFragment(requireActivity(), new RegionLoginFragment(new RegionErrorListener() {
            @Override
            public void onDismiss() {
            }

            @Override
            public void onRetry() {
                loadInvitations();
            }
        }), RegionLoginFragment.logTag, bundle, false, null);
    }

    /** After an e-mail was linked from the dashboard, the invitations are read again. */
    public void retryCardCheck() {
        // Reads the database only, with no network call.
        loadInvitations();
    }

    /**
     * Required by NotificationListener; this screen has nothing to do here.
     */
    @Override
    public void onNotificationsLoaded(PushNotification pushNotification) {
    }

    /** A new invitation was tapped: its link is opened. */
    @Override
    public void onRequestFailed(String url, Integer position) {
        // A null or empty URL is ignored. The position is not used.
        if (!AppUtils.isNullOrEmpty(url)) {
            AppUtils.openUrlInBrowser(requireActivity(), url);
        }
    }
}
