/*
 * Runs the sign-up screen, which shows one fragment at a time in a single container, applying the
 * saved locale and a white toolbar titled "Register". On a fresh start it shows the e-mail entry
 * fragment or, if the launching intent carries an e-mail, goes straight to the profile
 * registration fragment. The toolbar's up arrow and the home menu item both go through
 * onBackPressed and then navigateBack. navigateBack uses the back stack depth, the current
 * fragment's type and the toolbar title to switch panels, restore the toolbar, pop a screen or
 * close the activity. Results for codes 26 and 33 either open the profile step or end the flow.
 * Permission results for codes 7 (gallery) and 8 (camera) either go on, point the user to the
 * app's settings page, or ask again.
 */
package com.dorbedex.dorbedex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import io.id123.unionid.R;

import app.util.ErrorLogger;

import app.model.Organization;

import kotlin.text.StringsKt;

import app.region.RegionListFragment;

import app.account.SharedPreferenceData;

import app.card2.AboutFragment;
import app.card2.AppStatsFragment;
import app.card2.WebPageFragment;
import app.card2.RegisterEmailFragment;
import app.card2.RegistrationFragment;

import app.util.MessageDialog;
import app.util.AppUtils;
import app.util.LocaleHelper;
import app.util.PermissionGrantCallback;
import app.util.PermissionRequester;
import app.util.PermissionType;
import app.util.UpdateDialogCallback;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

public final class RegistrationActivity extends AppCompatActivity {
    public static final Companion Companion = new Companion();

    /**
     * Preference store read for the saved "EMAIL_ID" after verification and for the
     * "GRAVATAR_IMAGE_URL_REGISTRATION" value passed to the photo picker.
     */
    private SharedPreferenceData urlHelper = new SharedPreferenceData();
    /**
     * Assigned once in onCreate; navigateBack passes it back to setupToolbar to restore the
     * "Register" title after leaving a sub-screen.
     */
    private Toolbar toolbar;
    /**
     * Stays null unless the launching intent has "EMAIL_ID_REGISTRATION"; a non-null value makes
     * onCreate skip the e-mail step.
     */
    private String emailId;

    @Override
    protected void attachBaseContext(Context newContext) {
        // The context is wrapped before super attaches it, so this activity's resources resolve
        // strings in the saved locale rather than the device default.
        super.attachBaseContext(LocaleHelper.setLocale(newContext, LocaleHelper.getSavedLocale(newContext)));
    }

    /*
     * Replaces the fragment in the container and adds the transaction to the back stack.
     * */
    private void replaceFragment(Fragment fragment, String TAG) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Each call adds exactly one back stack entry, and navigateBack counts on that: depth 1
        // means the root screen from onCreate, depth 2 means one screen pushed on top.
        fragmentTransaction.addToBackStack(TAG);
        fragmentTransaction.replace(R.id.FragmentContainer, fragment);
        fragmentTransaction.commit();
    }

    /*
     * Replaces the fragment in the container, passing the e-mail in its arguments,
     * and adds the transaction to the back stack.
     * */
    private void replaceFragmentWithEmail(Fragment fragment, String TAG, Bundle bundle, String email) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // With a null bundle the e-mail is dropped and the fragment keeps its old arguments; every
        // caller here passes a fresh Bundle.
        if (bundle != null) {
            // Same key that readEmailFromBundle reads from the launching intent, so the e-mail
            // arrives under one key on either path.
            bundle.putString("EMAIL_ID_REGISTRATION", email);
            fragment.setArguments(bundle);
        }
        fragmentTransaction.addToBackStack(TAG);
        fragmentTransaction.replace(R.id.FragmentContainer, fragment);
        fragmentTransaction.commit();
    }

    private void setupToolbar(Toolbar toolbar, String toolbarTitle) {
        toolbar.setBackgroundColor(getResources().getColor(R.color.white));
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar above, so these
        // calls must stay after it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The title also acts as state: navigateBack compares it, ignoring case, with the
        // update-photo, terms, privacy and about strings, so changing a title changes what back
        // does.
        getSupportActionBar().setTitle(toolbarTitle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Codes 26 and 33 are handled here and never forwarded; all other codes go to the
        // registration fragments below.
        if (requestCode == 26 || requestCode == 33) {
            // A non-OK result for 26 or 33 is ignored, and the current screen stays open.
            if (resultCode == RESULT_OK) {
                // The verified code of a new account goes on to its profile step first.
                if (data != null && data.getBooleanExtra("IS_NOT_REGISTERED", false)) {
                    replaceFragmentWithEmail(new RegistrationFragment(), "RegistrationFragment", new Bundle(), urlHelper.getString(this, "EMAIL_ID"));
                    return;
                }
                // The registration-active flag is cleared only on this finishing path and when the
                // user backs out of the e-mail screen; AppState may be null here.
                AppState currentState = AppState.Companion.getInstance();
                if (currentState != null) {
                    currentState.setRegistrationActive(false);
                }
                // Set before finish so that a caller that started this screen for a result
                // receives RESULT_OK.
                setResult(RESULT_OK);
                // Nobody waits for the result: the registered user's dashboard opens.
                if (getCallingActivity() == null) {
                    AppUtils.startActivityClearTask(this, DashboardNativeActivity.class);
                }
                finish();
            }
        } else {
            // Every RegistrationFragment in the manager gets the result, not only the one shown in
            // the container.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof RegistrationFragment) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }

    }


    /**
     * Decides what one back press does from the back stack depth and the fragment in the
     * container; fragments not matched in a branch leave the press unhandled.
     */
    private void navigateBack() {
        LinearLayout linearUpdateLayout = findViewById(R.id.layout_update);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
        try {
            // Depth 1: the root screen added by onCreate is showing.
            if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                if (fragment instanceof RegisterEmailFragment) {
                    LinearLayout linearInstitute = findViewById(R.id.institute_layout);
                    LinearLayout linearEmail = findViewById(R.id.email_login_layout);
                    ListView listView = findViewById(R.id.list_view);
                    LinearLayout linearListLayout = findViewById(R.id.linear_list_view);
                    // Back steps through the e-mail screen's panels. Institute panel with the
                    // institute list enabled goes to the list; institute panel otherwise goes to
                    // the e-mail panel; list goes to the e-mail panel; e-mail panel closes the
                    // screen. Example: institute visible and list enabled hides the institute and
                    // e-mail panels and shows the list.
                    if ((linearInstitute.getVisibility() == View.VISIBLE)
                            && AppState.Companion.getInstance().isInstituteListEnabled()) {
                        linearInstitute.setVisibility(View.GONE);
                        linearListLayout.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.VISIBLE);
                        linearEmail.setVisibility(View.GONE);
                    } else if (linearInstitute.getVisibility() == View.VISIBLE) {
                        linearInstitute.setVisibility(View.GONE);
                        linearListLayout.setVisibility(View.GONE);
                        listView.setVisibility(View.GONE);
                        linearEmail.setVisibility(View.VISIBLE);
                    } else if ((linearListLayout.getVisibility() == View.VISIBLE)
                            && (listView.getVisibility() == View.VISIBLE)) {
                        linearInstitute.setVisibility(View.GONE);
                        linearListLayout.setVisibility(View.GONE);
                        listView.setVisibility(View.GONE);
                        linearEmail.setVisibility(View.VISIBLE);
                    } else {
                        // Result 27 tells the caller the user left, as distinct from RESULT_OK
                        // after a finished registration.
                        setResult(27);
                        AppState appState = AppState.Companion.getInstance();
                        if (appState != null) {
                            appState.setRegistrationActive(false);
                        }
                        AppUtils.closeActivity(this);
                    }
                } else if (fragment instanceof RegistrationFragment) {
                    // A title equal to the update-photo string means the photo panel is open over
                    // the form, so back closes the panel, restores the title and re-enables the
                    // fields instead of leaving.
                    if (StringsKt.equals(String.valueOf(getSupportActionBar().getTitle()),
                            getResources().getString(R.string.update_photo), true)) {
                        linearUpdateLayout.setVisibility(View.GONE);
                        setupToolbar(toolbar, getResources().getString(R.string.register));
                        ((RegistrationFragment) fragment).EnableFields(true);
                    } else {
                        finish();
                    }
                }
            } else if (getSupportFragmentManager().getBackStackEntryCount() == 2) {
                if (fragment instanceof RegistrationFragment) {
                    if (StringsKt.equals(String.valueOf(getSupportActionBar().getTitle()),
                            getResources().getString(R.string.update_photo), true)) {
                        linearUpdateLayout.setVisibility(View.GONE);
                        setupToolbar(toolbar, getResources().getString(R.string.register));
                        ((RegistrationFragment) fragment).EnableFields(true);
                    } else {
                        super.onBackPressed();
                    }
                } else if (fragment instanceof WebPageFragment) {
                    if (StringsKt.equals(String.valueOf(getSupportActionBar().getTitle()),
                            getResources().getString(R.string.terms_and_conditions), true)
                            || StringsKt.equals(String.valueOf(getSupportActionBar().getTitle()),
                            getResources().getString(R.string.terms_of_use), true)
                            || StringsKt.equals(String.valueOf(getSupportActionBar().getTitle()),
                            getResources().getString(R.string.privacy_policy), true)
                            || StringsKt.equals(String.valueOf(getSupportActionBar().getTitle()),
                            getResources().getString(R.string.about_the_app), true)) {
                        // For a web page only these four titles restore the toolbar and pop; with
                        // any other title the page stays shown.
                        setupToolbar(toolbar, getResources().getString(R.string.register));
                        ((WebPageFragment) fragment).EnableFields(true);
                        super.onBackPressed();
                    }
                } else if (fragment instanceof AboutFragment) {
                    setupToolbar(toolbar, getResources().getString(R.string.register));
                    ((AboutFragment) fragment).EnableFields(true);
                    super.onBackPressed();
                }
            } else if (fragment instanceof RegionListFragment) {
                ((RegionListFragment) fragment).EnableFields(true);
                super.onBackPressed();
            } else if (fragment instanceof WebPageFragment) {
                setupToolbar(toolbar, getString(R.string.register));
                ((WebPageFragment) fragment).EnableFields(true);
                super.onBackPressed();
            } else if (fragment instanceof AppStatsFragment) {
                setupToolbar(toolbar, getString(R.string.register));
                ((AppStatsFragment) fragment).EnableFields(true);
                super.onBackPressed();
            }
        } catch (Exception e) {
            // Any exception, such as a null view when a looked-up id is not in the current layout,
            // is logged and swallowed, so the press does nothing rather than crash.
            ErrorLogger.Companion.logException(e);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.FragmentContainer);
        // popBackStack is asynchronous, so navigateBack below still sees the region list and the
        // old depth. At depth 1 or 2 it matches no branch, so the list closes once. Above depth 2
        // only navigateBack pops.
        if (fragment instanceof RegionListFragment) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (fragmentManager != null && fragmentManager.getBackStackEntryCount() <= 2) {
                fragmentManager.popBackStack();
            }
        }

        AppUtils.prepareForBack(this);
        navigateBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screen capture stays blocked unless the package matches both "staging" and "stage".
        if (StringsKt.startsWith(getApplicationContext().getPackageName(), "staging", true)) {
            if (!StringsKt.startsWith(getApplicationContext().getPackageName(), "stage", true)) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);
            }
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.activity_registration);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
        toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar, getResources().getString(R.string.register));
        Bundle bundle = getIntent().getExtras();
        // Must run before the fragment choice below, since emailId selects the first screen.
        readEmailFromBundle(bundle);
        // The toolbar's navigation arrow uses the same back logic as the system back button.
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));
        RegisterEmailFragment fragment;
        if (savedInstanceState != null) {
            // The restored fragment manager already holds the root entry.
        } else if (emailId != null) {
            // The e-mail path starts at the profile form as the root entry, at depth 1.
            RegistrationFragment registrationFragment = new RegistrationFragment();
            Bundle arguments = new Bundle();
            replaceFragmentWithEmail(registrationFragment, "RegistrationFragment", arguments, emailId);
        } else {
            fragment = new RegisterEmailFragment();
            // The screen name becomes the back stack entry's name.
            replaceFragment(fragment, RegisterEmailFragment.Companion.getScreenName());
        }
        // Also set again in onResume each time the screen returns to the foreground.
        ViewCompat.setAccessibilityHeading(toolbar, true);
    }

    private void onNavigationClick(View v) {
        onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the action bar's up button enabled in setupToolbar.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 7 is the gallery request; the re-request below uses the same code, so its result
        // comes back here.
        if (requestCode == 7) {
            boolean isPermitted = false;
            boolean denied = false;
            boolean refused = false;
            // A permission without rationale that is still not granted counts as permanently denied.
            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    isPermitted = false;
                    refused = true;
                } else {
                    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                        denied = true;
                        break;
                    }
                    isPermitted = true;
                }
            }
            // The picker opens only when the last permission checked was granted and none needed a
            // rationale.
            if (isPermitted && !refused) {
                AppUtils.pickPhoto(this, urlHelper.getValue(this, "GRAVATAR_IMAGE_URL_REGISTRATION"));
            } else if (denied) {
                // The dialog's cancel, message and result callbacks do nothing; only the positive
                // button acts.
                new MessageDialog(this, getResources().getString(R.string.need_multiple_permissions),
                        getResources().getString(R.string.this_permission_is_required_in_order_to_select_a_photo),
                        getResources().getString(R.string.give_permission),
                        getResources().getString(R.string.cancel), new UpdateDialogCallback() {
                    @Override
                    public void onPositive() {
                        // Opens this app's page in system settings, where the user can grant the
                        // permission by hand; NEW_TASK starts it as its own task.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName())
                        );
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }

                    @Override
                    public void onMessage(CharSequence message) {

                    }

                    @Override
                    public void onResult(int position, String data, String subData, Organization organization) {
                    }

                    @Override
                    public void onNegative() {
                    }
                });

            } else {
                // A rationale case asks again through PermissionRequester with code 7; on a grant
                // its callback opens the photo picker directly.
                new PermissionRequester(PermissionType.GALLERY, 7,
                        this,
                        true,
                        getResources().getString(R.string.this_permission_is_required_in_order_to_select_a_photo),
                        new PermissionGrantCallback() {
                            @Override
                            public void onPermissionGranted() {
                                AppUtils.pickPhoto(RegistrationActivity.this,
                                        urlHelper.getValue(RegistrationActivity.this, "GRAVATAR_IMAGE_URL_REGISTRATION"));
                            }
                        });
            }
        } else if (requestCode == 8) {
            boolean isPermitted = false;
            boolean denied = false;
            // A permission without rationale that is still not granted counts as permanently denied.
            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    isPermitted = false;
                } else {
                    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                        denied = true;
                        break;
                    }
                    isPermitted = true;
                }
            }
            if (isPermitted) {

            } else if (denied) {
                new MessageDialog(this, getResources().getString(R.string.need_multiple_permissions),
                        getResources().getString(R.string.this_permission_is_required_in_order_to_take_a_photo),
                        getResources().getString(R.string.give_permission),
                        getResources().getString(R.string.cancel), new UpdateDialogCallback() {
                    @Override
                    public void onPositive() {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getPackageName())
                        );
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }

                    @Override
                    public void onMessage(CharSequence message) {

                    }

                    @Override
                    public void onResult(int position, String data, String subData, Organization organization) {
                    }

                    @Override
                    public void onNegative() {
                    }
                });
            } else {
                // Asking again with code 8 sends the result back to this method;
                // EmptyPermissionCallback means a grant reported to the callback does nothing.
                new PermissionRequester(PermissionType.CAMERA,
                        8,
                        this,
                        true,
                        getResources().getString(R.string.this_permission_is_required_in_order_to_take_a_photo),
                        new EmptyPermissionCallback());
            }
        }
    }

    /**
     * Leaves emailId unchanged when the intent has no extras or no "EMAIL_ID_REGISTRATION" entry.
     */
    private void readEmailFromBundle(Bundle bundle) {
        if (bundle != null) {
            if (getIntent().getExtras() != null) {
                emailId = bundle.getString("EMAIL_ID_REGISTRATION");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on each resume, together with the call in onCreate, so the toolbar stays
        // marked as an accessibility heading.
        ViewCompat.setAccessibilityHeading(toolbar, true);
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
