/*
 * Adapts organisation search results for a ListView. getView fills each row with the name, a place
 * line built from whichever of city, zip, state and country are present, and a verification badge
 * from the organisation's tags. A tap runs onOrganisationClick. Outside dashboard mode, that
 * method may show an SSO prompt, show an error or invite-only fragment, open the card template
 * list, or ask the RegionSelectListener to change region. Some paths end by passing the position
 * to the ItemActionListener. Along the way it reads and writes the DEFAULT_REGION preference and
 * AppState flags. Both constructors cast the context to FragmentActivity, so it must be one.
 */
package app.dashboard;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.dorbedex.dorbedex.AppState;
import com.dorbedex.dorbedex.LoginEmailPhoneActivity;

import app.util.MessageDialog;
import app.util.AppUtils;
import app.util.CountryUtils;
import app.util.UpdateDialogCallback;

import io.id123.unionid.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.card2.CardTemplateListFragment;
import app.card2.InviteOnlyCardFragment;

import app.model.ApiError;
import app.model.Organization;

import app.database.IdeeDatabaseHelper;
import app.account.SharedPreferenceData;
import app.analytics.Analytics;

public class OrganisationResultAdapter extends BaseAdapter {

    /**
     * One map per adapter reused for the analytics events; the same two keys are overwritten on
     * each click.
     */
    private final HashMap<String, Object> requestParams = new HashMap<>();
    /**
     * Set only by the first constructor; the dashboard constructor leaves it null.
     */
    RegionSelectListener listener;
    final ArrayList<Organization> organisations;
    final Context context;
    final SharedPreferenceData prefs;
    private IdeeDatabaseHelper userStore;
    private final LayoutInflater inflater;
    private final ItemActionListener clickListener;
    private final FragmentActivity activity;
    /**
     * One Bundle shared by every showFragment call; each call overwrites its keys before handing
     * it to the new fragment.
     */
    private final Bundle arguments;
    private final String instituteName;
    /**
     * Written only when the SSO prompt is shown; it remembers which row opened it, for
     * getSelectedPosition.
     */
    private int selectedPosition;
    /**
     * When true, onOrganisationClick skips all checks and goes straight to the ItemActionListener.
     */
    private boolean fromDashboard = false;

    public OrganisationResultAdapter(Context context, ArrayList<Organization> result, String instituteName,
                                   ItemActionListener listener, RegionSelectListener onSelectRegion) {
        this.context = context;
        this.listener = onSelectRegion;
        userStore = IdeeDatabaseHelper.getInstance(context);
        this.organisations = result;
        this.instituteName = instituteName;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        clickListener = listener;
        activity = (FragmentActivity) context;
        arguments = new Bundle();
        prefs = new SharedPreferenceData();
    }

    public OrganisationResultAdapter(Context context, ArrayList<Organization> responses, String instituteName,
                                   ItemActionListener listener, boolean fromDashboard) {
        this.context = context;
        userStore = IdeeDatabaseHelper.getInstance(context);
        this.organisations = responses;
        this.instituteName = instituteName;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        clickListener = listener;
        activity = (FragmentActivity) context;
        arguments = new Bundle();
        prefs = new SharedPreferenceData();
        this.fromDashboard = fromDashboard;
    }

    public interface ItemActionListener {
        void onPositionClicked(int position);
    }

    public interface RegionSelectListener {
        void onRegionSelected(String regionAbbr, int position, boolean needsConfirm);
    }

    @Override
    public int getCount() {
        return organisations.size();
    }

    @Override
    public Object getItem(int position) {
        return organisations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrganisationViewHolder holder;

        // Standard ListView recycling: the child views are looked up once and stored as the row's
        // tag, then read back for reused rows.
        if (convertView ==null){
            holder = new OrganisationViewHolder();

            convertView= inflater.inflate(R.layout.adapter_organisation_result, parent, false);

            holder.parentLayout = convertView.findViewById(R.id.linear_org_parent);
            holder.verificationLayout = convertView.findViewById(R.id.layout_verification_parent);
            holder.nameView = convertView.findViewById(R.id.institute_name);
            holder.placeView = convertView.findViewById(R.id.institute_place_name);
            holder.verificationIcon = convertView.findViewById(R.id.iv_verification);
            holder.statusView = convertView.findViewById(R.id.tv_verification_status);

            convertView.setTag(holder);
        } else {

            holder = (OrganisationViewHolder) convertView.getTag();
        }

        holder.nameView.setText(organisations.get(position).getName());
        // The accessibility text starts with the localized double-tap hint, followed by a space
        // and the name.
        holder.nameView.setContentDescription(context.getResources().getString(R.string.id123_double_tap_to_create_card)
                + " " + organisations.get(position).getName());
        
        // Picks the first matching form. City "Austin", state "TX", country "US" gives "Austin,
        // TX, US". No city, zip "78701", no state, country "US" gives "78701, US". The middle
        // forms need city or state to be null, not empty, so an empty city with a zip falls
        // through to country only.
        if (!AppUtils.isNullOrEmpty(organisations.get(position).getCity()) && !AppUtils.isNullOrEmpty(organisations.get(position).getState())
                && !AppUtils.isNullOrEmpty(organisations.get(position).getCountry())) {

            holder.placeView.setText(organisations.get(position).getCity() + ", " + organisations.get(position).getState() +
                    ", " +  organisations.get(position).getCountry());
        } else if (organisations.get(position).getCity() == null && !AppUtils.isNullOrEmpty(organisations.get(position).getZip())
                && !AppUtils.isNullOrEmpty(organisations.get(position).getState()) && !AppUtils.isNullOrEmpty(organisations.get(position).getCountry())){

            holder.placeView.setText(organisations.get(position).getZip() + ", " + organisations.get(position).getState() +
                    ", " +  organisations.get(position).getCountry());

        } else if (organisations.get(position).getCity() == null && !AppUtils.isNullOrEmpty(organisations.get(position).getZip())
                && organisations.get(position).getState() == null && !AppUtils.isNullOrEmpty(organisations.get(position).getCountry())){

            holder.placeView.setText(organisations.get(position).getZip() + ", " +  organisations.get(position).getCountry());
        } else if (!AppUtils.isNullOrEmpty(organisations.get(position).getCity()) && organisations.get(position).getState() == null
                && !AppUtils.isNullOrEmpty(organisations.get(position).getCountry())){

            holder.placeView.setText(organisations.get(position).getCity() + ", " +  organisations.get(position).getCountry());
        } else {

            holder.placeView.setText(organisations.get(position).getCountry());
        }

        // Set on every bind because a recycled row now stands for a different position.
        holder.parentLayout.setOnClickListener(v -> onOrganisationClick(position, v));

        // A missing status or a colour string that Color.parseColor rejects is swallowed. The
        // verification views are then hidden for this row.
        try {
            if (organisations.get(position).getTags()!=null) {

                // The layout is shown before the status is read; if the status, its text or its
                // colour throws, the catch below hides it again.
                holder.verificationLayout.setVisibility(View.VISIBLE);
                holder.statusView.setText(organisations.get(position).getTags().getStatus().getText());
                holder.statusView.setTextColor(Color.parseColor(organisations.get(position).getTags().getStatus().getColor()));

                // The code is compared case-sensitively, and only "SUCCESS" shows the verified
                // icon.
                if (organisations.get(position).getTags().getStatus().getCode().equals("SUCCESS")) {
                    holder.verificationIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_verified));
                    holder.verificationIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.verificationIcon.setVisibility(View.GONE);
                }

            } else {
                holder.verificationLayout.setVisibility(View.GONE);
            }
        } catch (Exception ignored) {
            holder.verificationLayout.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Chooses what a tap on a row does. Each early return ends the click without telling the
     * ItemActionListener; paths that reach the end pass the position on.
     */
    private void onOrganisationClick(int position, View view) {

        // In dashboard mode none of the checks below run.
        if (!fromDashboard) {
            // A non-empty SUCCESS_DASHBOARD preference leads to the region and card checks; an
            // empty one goes to the login branch at the end.
            if (!prefs.getString(context, "SUCCESS_DASHBOARD").isEmpty()) {

                CountryUtils countryUtils = new CountryUtils();
                // Maps the organisation's country to a short code, then to a stored region record;
                // the record returned for that code is used at once to read its abbreviation.
                String shortCode = countryUtils.getRegionShortCode(context, organisations.get(position).getCountry());
                String regionAbbr = userStore.getRegionByAbbr(shortCode).getAbbreviation();

                // The SSO prompt appears only when all three hold. The flag string must parse as
                // true, which Boolean.parseBoolean accepts only for "true" in any case. The region
                // must equal the current default region. And no SSO token may be stored for the
                // institute.
                if (Boolean.parseBoolean(organisations.get(position).getSsoLoginRequired())
                        && prefs.getString(context, "DEFAULT_REGION").equalsIgnoreCase(regionAbbr) &&
                        userStore.getSsoToken(organisations.get(position).getInstituteId()) == null) {
                    selectedPosition = position;
                    new MessageDialog(context, "", context.getResources().getString(R.string.sso_organization_login_message_same_region),
                            context.getResources().getString(R.string.ok), context.getResources().getString(R.string.cancel), new UpdateDialogCallback() {
                        @Override
                        public void onResult(int id, String result, String message, Organization organisation) {

                        }

                        @Override
                        public void onMessage(CharSequence message) {

                        }

                        @Override
                        public void onPositive() {

                            // On OK, AppState is told an exit is requested and the SSO sign-in URL
                            // for this organisation opens in the browser; Cancel does nothing.
                            AppState appState = AppState.getSharedInstance();
                            appState.setExitRequested(true);

                            String url = AppUtils.buildSsoSignInUrlForOrg(context, position, organisations.get(position), prefs);
                            AppUtils.openUrlInBrowser(context, url);
                        }

                        @Override
                        public void onNegative() {

                        }
                    });
                    return;
                } else {

                    // An organisation that carries an error message shows that message in the
                    // invite-only fragment instead of continuing.
                    if (organisations.get(position).getError() != null && organisations.get(position).getError().getErrorMessage() != null) {
                        showError(organisations.get(position).getError());
                        return;
                    } else {

                        // Any card count other than one opens the template list. The first card's
                        // name and terms, if any, go with it.
                        if (organisations.get(position).getCards().size() != 1) {
                            CardTemplateListFragment fragment;

                            // In the current default region the list opens straight away. In
                            // another region the exit flag is set first. Without a stored user
                            // record for that region, the listener is asked to switch with
                            // confirmation needed and the click stops here; with one, the default
                            // region is switched to it.
                            if (regionAbbr.equalsIgnoreCase(prefs.getString(context, "DEFAULT_REGION"))) {
                                fragment = new CardTemplateListFragment();
                            } else {

                                AppState appState = AppState.getSharedInstance();
                                appState.setExitRequested(true);

                                if (!userStore.hasRecord("iDeeDashboardUserInfo", "region", regionAbbr)) {
                                    listener.onRegionSelected(regionAbbr, position, true);
                                    return;
                                } else {
                                    prefs.putString(context, "DEFAULT_REGION", regionAbbr);
                                    fragment = new CardTemplateListFragment();
                                }
                            }
                            // The selected data position is always 0 here.
                            showFragment(fragment, CardTemplateListFragment.screenName, activity, arguments, 0,
                                    organisations.get(position).getCards().isEmpty() ? null : organisations.get(position).getCards().get(0).getCardName(),
                                    organisations.get(position).getCards().isEmpty() ? null : organisations.get(position).getCards().get(0).getTermsConditions(),
                                    organisations.get(position));
                            return;

                        } else {

                            // Logged only on the single-card path, with user_registered true.
                            requestParams.put("institute-name", organisations.get(position).getName());
                            requestParams.put("user_registered", true);
                            Analytics.logEvent(Analytics.EVENT_ORGANISATION_SELECTED, requestParams);

                            // A card with no installation, or a disabled one, continues; an
                            // enabled installation shows the organisation's error instead, whose
                            // message may be null.
                            if (organisations.get(position).getCards().get(0).getInstallation() == null
                                    || !organisations.get(position).getCards().get(0).getInstallation().isEnabled()) {

                                if (!regionAbbr.equalsIgnoreCase(prefs.getString(context, "DEFAULT_REGION"))) {
                                    AppState appState = AppState.getSharedInstance();
                                    appState.setExitRequested(true);

                                    if (!userStore.hasRecord("iDeeDashboardUserInfo", "region", regionAbbr)) {
                                        // Unlike the template-list path, the region change is
                                        // requested with needsConfirm false.
                                        listener.onRegionSelected(regionAbbr, position, false);
                                        return;
                                    } else {
                                        // The default region is switched and the code falls
                                        // through to the ItemActionListener.
                                        prefs.putString(context, "DEFAULT_REGION", regionAbbr);
                                    }
                                }
                            } else {
                                showError(organisations.get(position).getError());
                                return;
                            }
                        }
                    }
                }
            } else {
                // In this branch SUCCESS_DASHBOARD is empty, so the test holds whenever terms are
                // not yet accepted. The click is then logged with user_registered false, the login
                // screen starts, two AppState flags are set and the click ends. With terms
                // accepted it falls through to the ItemActionListener.
                if (!AppState.getSharedInstance().isTermsAccepted() || !prefs.getString(context, "SUCCESS_DASHBOARD").isEmpty()) {
                    if (prefs.getString(context, "SUCCESS_DASHBOARD").isEmpty()) {
                        requestParams.put("institute-name", organisations.get(position).getName());
                        requestParams.put("user_registered", false);
                        Analytics.logEvent(Analytics.EVENT_ORGANISATION_SELECTED, requestParams);
                        AppUtils.startActivityAnimated(activity, LoginEmailPhoneActivity.class, null, true, "Log In");
                        AppState.getSharedInstance().setNewsSubscribed(true);
                        AppState.getSharedInstance().setVerified(true);
                    }
                    return;
                }
            }
        }

        clickListener.onPositionClicked(position);


    }

    /**
     * Returns the row that last opened the SSO prompt, or 0 if none has.
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Fills the shared Bundle with the organisation, card name, position (stored as a string),
     * institute name and terms. It then replaces whatever is in R.id.FragmentContainer and adds
     * the change to the back stack under simpleName, so Back returns to this list.
     */
    private void showFragment(Fragment fragment, String simpleName, FragmentActivity activity, Bundle arguments, int selectedDataPosition,
                              String newTitle, String termsCondition, Organization organization) {

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

        arguments.putParcelable("ORGANIZATION_MODEL", organization);

        arguments.putString("CARD_NAME", newTitle);
        arguments.putString("SELECT_DATA_POSITION", String.valueOf(selectedDataPosition));
        arguments.putString("INSTITUTE_NAME", instituteName);
        arguments.putString("TERMS_CONDITION", termsCondition);

        fragment.setArguments(arguments);

        transaction.addToBackStack(simpleName);
        transaction.replace(R.id.FragmentContainer, fragment);

        transaction.commit();
    }

    /**
     * Uses a fresh Bundle each time; a null ApiError gives the invite-only fragment a null
     * ERROR_MESSAGE. Like showFragment, it puts the fragment in R.id.FragmentContainer on the back
     * stack.
     */
    private void showError(ApiError apiError) {

            String errorMessage = apiError != null ? apiError.getErrorMessage() : null;

            Bundle arguments = new Bundle();
            InviteOnlyCardFragment inviteOnlyCardFragment = new InviteOnlyCardFragment();
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

            arguments.putString("ERROR_MESSAGE", errorMessage);
            inviteOnlyCardFragment.setArguments(arguments);

            transaction.addToBackStack(InviteOnlyCardFragment.screenName);
            transaction.replace(R.id.FragmentContainer, inviteOnlyCardFragment);

            transaction.commit();
    }

    /**
     * Holds the six child views looked up when a row is first inflated and kept in the row's tag.
     */
    private class OrganisationViewHolder {
        LinearLayout parentLayout;
        LinearLayout verificationLayout;
        TextView nameView;
        TextView placeView;
        AppCompatImageView verificationIcon;
        TextView statusView;
    }

}
