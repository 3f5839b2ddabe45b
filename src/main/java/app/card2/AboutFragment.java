package app.card2;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.model.user.AuthUrls;
import app.model.Organization;
import app.account.SharedPreferenceData;
import kotlin.text.StringsKt;
import app.util.MessageDialog;
import app.util.AppUtils;
import app.util.UpdateDialogCallback;

import com.dorbedex.dorbedex.BaseActivity2;

import io.id123.unionid.R;

import java.util.Calendar;
import java.util.Objects;

/**
 * Fragment listing the app's information pages, legal links and institution actions.
 */
public final class AboutFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Single shared instance of the empty nested Companion holder.
     */
    public static final Companion Companion = new Companion();

    /**
     * Rows bound in onViewCreated. Each is null until then, so refreshData and updateContent must
     * run after it.
     */
    private TableRow mTableAbout;
    private TableRow mTableFeedBack;
    private TableRow mTableContact;
    private TableRow mTableLegal;
    private TableRow mTablePrivacyPolicy;
    private TableRow mTableGettingStarted;
    private TableRow mTableRequestAddInstitution;
    private TableRow mTableClaimInstitution;
    private TableRow mTableEmailUs;
    private TableRow mTableSearchForInstitution;
    private TableRow mTableClearCardCache;
    private TableRow mTableAppStats;
    private TableRow mTableClaimInstitute;
    /**
     * Divider lines that updateContent hides together with their rows, so no stray separators
     * remain.
     */
    private View mViewLineClaimInstitute;
    private View mViewLineAddInstitute;
    private View mViewClearCache;
    private View mViewLineClaimInstituteSecond;

    /**
     * Shared arguments Bundle, created in updateContent and handed to every web page from onClick.
     * showFragment writes into it, so a later page sees keys left by an earlier one.
     */
    private Bundle args;
    private ActionBar actionBar;
    private TextView mTextVersionNameCode;
    /**
     * Replaced with a fresh instance in updateContent. It reads the stored user fields and the
     * dashboard value.
     */
    private SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
    private Toolbar toolbar;
    private TextView textViewCopyRight;

    /**
     * Runs from the Handler callback posted in onClick, one second after the progress UI appears.
     * It deletes the activity's cache directory, then hides the progress indicator. The fragment
     * is passed in as a parameter, so the lambda only hands over this.
     */
    private static void clearCardCacheAndReload(AboutFragment fragment) {
        AppUtils.clearCacheDir(fragment.getActivity());
        fragment.hideProgress();
    }

    private void openLinkWithUserInfo() {
        String firstName = sharedPreferenceData.get(getActivity(), "USER_FIRST_NAME");
        String lastName = sharedPreferenceData.get(getActivity(), "USER_LAST_NAME");
        String email = sharedPreferenceData.get(getActivity(), "EMAIL_ID");
        String urlTest = AuthUrls.ciUrl + "&app=APP_ID&ui=" + AppUtils.encodeBase64Utf8("fname=" + firstName + "&lname=" + lastName + "&email=" + email) + AppUtils.buildQueryParams();
        AppUtils.openUrlInBrowser(getContext(), urlTest);
    }

    /**
     * Puts mInfoKey under INFO_KEY in the given Bundle, sets that Bundle as the fragment's
     * arguments and replaces whatever is in FragmentContainer. The step goes on the back stack
     * under tag, so Back returns here. The caller's Bundle is written into directly, so shared
     * args keep these keys.
     */
    private void showFragment(Fragment fragment, String tag, Bundle instance, String mInfoKey, String instituteType) {
        Fragment localFragmentAbout = fragment;
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentA = fragmentManager.beginTransaction();
        instance.putString("INFO_KEY", mInfoKey);
        // Matches ignoring case. Only this key writes INSTITUTE_TYPE_REQUEST, but a value written
        // earlier stays in the shared args Bundle for later pages.
        if (StringsKt.equals(mInfoKey, getActivity().getResources().getString(R.string.request_to_add_an_institution), true)) {
            instance.putString("INSTITUTE_TYPE_REQUEST", instituteType);
        }

        localFragmentAbout.setArguments(instance);
        fragmentA.addToBackStack(tag);
        fragmentA.replace(R.id.FragmentContainer, localFragmentAbout);
        fragmentA.commit();
    }

    /**
     * Needs the views bound by onViewCreated. An empty SUCCESS_DASHBOARD value hides the claim
     * row, its second divider, and the clear-cache row with its divider. A non-empty value keeps
     * clear-cache and instead hides the claim row, both claim dividers, the request-to-add row
     * with its divider, and the search row. The claim row is hidden in either case.
     */
    private void updateContent() {
        this.actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        this.setupToolbar(this.actionBar);
        this.args = new Bundle();
        this.sharedPreferenceData = new SharedPreferenceData();
        this.mTextVersionNameCode.setText(AppUtils.getAppVersionString(getActivity(), true));
        CharSequence successDashboard = this.sharedPreferenceData.get(getActivity(), "SUCCESS_DASHBOARD");
        if (successDashboard.length() == 0) {
            this.mTableClaimInstitution.setVisibility(View.GONE);
            this.mViewLineClaimInstituteSecond.setVisibility(View.GONE);
            this.mTableClearCardCache.setVisibility(View.GONE);
            this.mViewClearCache.setVisibility(View.GONE);
        } else {
            this.mTableClaimInstitution.setVisibility(View.GONE);
            this.mViewLineClaimInstituteSecond.setVisibility(View.GONE);
            this.mViewLineClaimInstitute.setVisibility(View.GONE);
            this.mTableRequestAddInstitution.setVisibility(View.GONE);
            this.mViewLineAddInstitute.setVisibility(View.GONE);
            this.mTableSearchForInstitution.setVisibility(View.GONE);
        }
        String str = this.getActivity().getResources().getString(R.string.copy_right_symbol) + Calendar.getInstance().get(1) + " " + this.getActivity().getResources().getString(R.string.sky_core_llc);
        this.textViewCopyRight.setText(str);
    }

    /**
     * Acts only when the activity has a support action bar. It enables the up arrow and home
     * display, then titles the activity toolbar. It gives the toolbar the same content description
     * and marks it as an accessibility heading for screen readers.
     */
    private void setupToolbar(ActionBar supportActionBar) {
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);
            this.toolbar.setTitle(getString(R.string.about_the_app));
            this.toolbar.setContentDescription(this.getString(R.string.about_the_app));
            ViewCompat.setAccessibilityHeading(this.toolbar, true);
        }
    }

    @Override
    public void onViewCreated(View view) {
        // The toolbar belongs to the host activity, not this fragment's layout, so it is looked up
        // through requireActivity, which throws if the fragment is not attached.
        View externalView = this.requireActivity().findViewById(R.id.toolbar);
        this.toolbar = (Toolbar) externalView;

        TableRow textView = view.findViewById(R.id.about_table);
        this.mTableAbout = textView;
        // Each spoken description is the row label followed directly by the button string, with no
        // separator added.
        AppUtils.setAccessibilityDescription(this.mTableAbout, this.getString(R.string.about_iDee) + this.getString(R.string.button));

        this.mTableFeedBack = view.findViewById(R.id.feedback_table);
        this.mTableContact = view.findViewById(R.id.contact_table);
        this.mTextVersionNameCode = view.findViewById(R.id.version_code_name);
        this.mTableLegal = view.findViewById(R.id.legal_table);
        AppUtils.setAccessibilityDescription(this.mTableLegal, this.getString(R.string.terms_of_use) + this.getString(R.string.button));

        this.mTablePrivacyPolicy = view.findViewById(R.id.privacy_policy_table);
        AppUtils.setAccessibilityDescription(this.mTablePrivacyPolicy, this.getString(R.string.privacy_policy) + this.getString(R.string.button));

        this.mTableGettingStarted = view.findViewById(R.id.getting_started_table);
        this.mTableRequestAddInstitution = view.findViewById(R.id.request_add_table);
        this.mTableClaimInstitution = view.findViewById(R.id.claim_institute_table);
        this.mTableEmailUs = view.findViewById(R.id.email_us_table);
        AppUtils.setAccessibilityDescription(this.mTableEmailUs, this.getString(R.string.contact_us) + this.getString(R.string.button));

        this.mTableSearchForInstitution = view.findViewById(R.id.search_for_institution);
        this.mTableClearCardCache = view.findViewById(R.id.clear_card_cache_table);
        this.mTableAppStats = view.findViewById(R.id.table_app_stats);
        AppUtils.setAccessibilityDescription(this.mTableAppStats, this.getString(R.string.app_stats) + this.getString(R.string.button));

        this.mViewClearCache = view.findViewById(R.id.clear_card_cache_view);
        this.textViewCopyRight = view.findViewById(R.id.text_copy_right);
        this.mViewLineClaimInstitute = view.findViewById(R.id.claim_institute_view_line);
        this.mViewLineClaimInstituteSecond = view.findViewById(R.id.claim_institute_view_line_second);
        this.mViewLineAddInstitute = view.findViewById(R.id.add_institute_view_line);
        // A second claim row, handled by the same onClick branch as claim_institute_table.
        this.mTableClaimInstitute = view.findViewById(R.id.table_claim_institute);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the container only supplies layout parameters and the caller
        // attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_idee_info, container, false);
        // Order matters here. refreshData and updateContent dereference the fields bound in
        // onViewCreated, so running either one first would throw a NullPointerException.
        this.onViewCreated(view);
        this.refreshData();
        this.updateContent();
        // Turns on the options menu, so onCreateOptionsMenu runs and clears it.
        this.setHasOptionsMenu(true);
        AppUtils.hideKeyboardFromFocus(getActivity());
        BaseActivity2.Companion.setActive(false);
        return view;
    }

    @Override
    public void refreshData() {
        // Calls the base refresh first, then makes this fragment the listener for all thirteen
        // rows, and onClick tells them apart by id. A click on getting_started_table matches no
        // case and falls to default.
        super.refreshData();
        this.mTableAbout.setOnClickListener(this);
        this.mTableFeedBack.setOnClickListener(this);
        this.mTableContact.setOnClickListener(this);
        this.mTableLegal.setOnClickListener(this);
        this.mTablePrivacyPolicy.setOnClickListener(this);
        this.mTableGettingStarted.setOnClickListener(this);
        this.mTableRequestAddInstitution.setOnClickListener(this);
        this.mTableClearCardCache.setOnClickListener(this);
        this.mTableAppStats.setOnClickListener(this);
        this.mTableSearchForInstitution.setOnClickListener(this);
        this.mTableClaimInstitution.setOnClickListener(this);
        this.mTableEmailUs.setOnClickListener(this);
        this.mTableClaimInstitute.setOnClickListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items added by the activity or by earlier fragments before delegating to the
        // base class.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onClick(View view) {
        // Each web-page case creates a new WebPageFragment and differs only in the string resource
        // passed as INFO_KEY.
        int static_text = view.getId();
        switch (static_text) {
            case R.id.about_table: {
                WebPageFragment localIDeeInfoWebViewFragmentForAbout = new WebPageFragment();
                this.showFragment(localIDeeInfoWebViewFragmentForAbout, WebPageFragment.TAG, this.args, this.getResources().getString(R.string.about_iDee), null);
                break;
            }
            case R.id.contact_table: {
                WebPageFragment localIDeeInfoWebViewFragmentForContactSales = new WebPageFragment();
                this.showFragment(localIDeeInfoWebViewFragmentForContactSales, WebPageFragment.TAG, this.args, this.getResources().getString(R.string.contact_sales), null);
                break;
            }
            case R.id.email_us_table: {
                WebPageFragment localIDeeInfoWebViewFragmentForContactUs = new WebPageFragment();
                this.showFragment(localIDeeInfoWebViewFragmentForContactUs, WebPageFragment.TAG, this.args, this.getResources().getString(R.string.contact_us), null);
                break;
            }
            case R.id.feedback_table: {
                WebPageFragment localIDeeInfoWebViewFragmentForFeedback = new WebPageFragment();
                this.showFragment(localIDeeInfoWebViewFragmentForFeedback, WebPageFragment.TAG, this.args, this.getResources().getString(R.string.feedback), null);
                break;
            }
            case R.id.legal_table: {
                WebPageFragment localIDeeInfoWebViewFragmentForLegalInfo = new WebPageFragment();
                this.showFragment(localIDeeInfoWebViewFragmentForLegalInfo, WebPageFragment.TAG, this.args, this.getResources().getString(R.string.legal_info), null);
                break;
            }
            case R.id.privacy_policy_table: {
                WebPageFragment localIDeeInfoWebViewFragmentForPrivacyPolicy = new WebPageFragment();
                this.showFragment(localIDeeInfoWebViewFragmentForPrivacyPolicy, WebPageFragment.TAG, this.args, this.getResources().getString(R.string.privacy_policy), null);
                break;
            }
            // Shows a region-type choice first. Only onResult acts, opening the request-to-add
            // page with the chosen selectData as INSTITUTE_TYPE_REQUEST, and the other callbacks
            // do nothing. requireNonNull throws if the fragment is detached.
            case R.id.request_add_table: {
                FragmentActivity host = this.getActivity();
                String string = this.getActivity().getResources().getString(R.string.select_type);
                FragmentActivity host1 = this.getActivity();
                Objects.requireNonNull(host1);
                new MessageDialog(host, string, AppUtils.getRegionNames(host1), new UpdateDialogCallback() {
                    @Override
                    public void onPositive() {
                    }

                    @Override
                    public void onNegative() {
                    }

                    @Override
                    public void onMessage(CharSequence input) {
                    }

                    @Override
                    public void onResult(int position,
                                         String selectData,
                                         String selectDataUrl,
                                         Organization organization) {
                        WebPageFragment localIDeeInfoWebViewFragment = new WebPageFragment();
                        // AboutFragment.this is needed because a plain this here would refer to
                        // the anonymous callback.
                        AboutFragment.this.showFragment(localIDeeInfoWebViewFragment, WebPageFragment.TAG, AboutFragment.this.args, AboutFragment.this.getResources().getString(R.string.request_to_add_an_institution), selectData);
                    }
                });

                break;
            }

            case R.id.clear_card_cache_table: {

                // Progress and loading both show at once. The Handler is created on the thread
                // running onClick and performs the clear there after 1000 ms.
                this.showProgress();
                this.showLoading();
                new Handler().postDelayed(() -> clearCardCacheAndReload(this), 1000L);
                break;
            }

            case R.id.search_for_institution: {
                OrganisationSearchFragment localOrganisationSearchFragmentFrag = new OrganisationSearchFragment();
                FragmentActivity host = this.getActivity();
                Objects.requireNonNull(host);
                // Opened through AppUtils with a title string instead of showFragment, so the
                // search screen gets no INFO_KEY or shared args.
                AppUtils.openFragmentNoExtras(localOrganisationSearchFragmentFrag, host, "Search Directory");
                break;
            }
            case R.id.table_app_stats: {
                AppStatsFragment statsFragment = new AppStatsFragment();
                // Gets a fresh Bundle, so keys left in the shared args do not reach the stats
                // screen.
                this.showFragment(statsFragment, AppStatsFragment.statsTag, new Bundle(), this.getResources().getString(R.string.app_stats), null);
                break;
            }
            // Both claim rows share one action, the browser link built from stored user details.
            case R.id.claim_institute_table:
            case R.id.table_claim_institute: {
                this.openLinkWithUserInfo();
                break;
            }
            default:
                break;
        }

    }

    /**
     * Empty holder with a private constructor, and the static Companion field holds its only
     * instance.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
