/*
 * Hosts the identity-request screen opened after a barcode scan, applying the saved locale before
 * any resources load. onIntentReceived reads the scan extras, sets up the toolbar and adds one
 * IdentityRequestFragment that receives the same extras as arguments, then clears
 * AppFlags.identityRequestPending. The toolbar's back arrow and the system back button go through
 * the same handleBackPress path. That path uses the toolbar title to decide whether to close a
 * detail panel or leave the screen.
 */
package com.obmeren.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.util.LocaleHelper;
import app.util.AppFlags;
import app.util.AppUtils;

import com.dorbedex.dorbedex.BaseActivity;
import com.dorbedex.dorbedex.AppState;
import io.id123.unionid.R;
import app.card2.IdentityRequestFragment;
import app.util.ErrorLogger;

/**
 * Defaults stay in place when the launching intent has no extras: an empty card id and both flags
 * false.
 */
public class BarCodeScannerIdentityRequestActivity extends BaseActivity {
    private Toolbar toolbar;
    private String scannerCardId = "";
    private boolean isFromValidSignature = false;
    private boolean isFromOtherBarCodeWithoutJwt = false;
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_barcode_scanner_idenity_request;
    }

    @Override
    public void onIntentReceived(Bundle extras, Intent intent) {
        // Any failure is logged and swallowed, so a failed setup can leave the fragment unadded
        // and the pending flag still set.
        try {
            super.onIntentReceived(extras, intent);
            toolbar = findViewById(R.id.toolbar);
            setupToolbar(toolbar,getResources().getString((R.string.request_identity)));
            // Must run before addFragment, which copies these fields into the fragment's
            // arguments.
            readIntentExtras();
            toolbar.setNavigationOnClickListener(this::onNavigationClick);
            addFragment(new IdentityRequestFragment(), IdentityRequestFragment.screenName, new Bundle(), scannerCardId, isFromValidSignature, isFromOtherBarCodeWithoutJwt);
            AppFlags.identityRequestPending = false;
        }catch (Exception ex){
            ErrorLogger.logException(ex);
        }
    }

    @Override
    protected void onResumeActions() {

    }

    @Override
    protected void onPauseActions() {

    }

    @Override
    protected void onStartActions() {

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.setLocale(newBase, LocaleHelper.getSavedLocale(newBase)));
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    private void handleBackPress(){
        LinearLayout lin_rqst_dtl = findViewById(R.id.linear_request_detail);
        // Back acts only when getBackStackEntryCount() equals 1; for any other value the press is consumed and
        // nothing happens.
        if (getSupportFragmentManager().getBackStackEntryCount()== 1) {
            try{
                if(getSupportFragmentManager().findFragmentById(R.id.FragmentContainer) instanceof IdentityRequestFragment) {
                    // The title acts as the state marker: while it reads request_details, back
                    // hides the detail layout and restores the request_identity title instead of
                    // leaving.
                    if (getSupportActionBar().getTitle().toString().equalsIgnoreCase(getResources().getString(R.string.request_details))) {
                        lin_rqst_dtl.setVisibility(View.GONE);
                        setToolbarTitle(getResources().getString((R.string.request_identity)));
                    } else {
                        // A registered user leaving here has registration reset and biometrics
                        // enabled before the animated finish.
                        if (AppState.getSharedInstance().isRegistered()){
                            AppState.getSharedInstance().setRegistered(false);
                            AppState.getSharedInstance().setBiometricEnabled(true);
                            AppUtils.finishWithAnimation(BarCodeScannerIdentityRequestActivity.this);
                        }else {
                            finish();
                        }
                    }
                }else{
                    finish();
                    super.onBackPressed();
                }
            }catch (Exception ex){
                ErrorLogger.logException(ex);
            }

        }
    }

    /**
     * Bundle.getString returns null for an absent key, so scannerCardId can become null even
     * though it starts as an empty string; missing booleans read as false.
     */
    private void readIntentExtras(){
        //Read Intent Values
        if (getIntent().getExtras() != null){
            Bundle bundle = getIntent().getExtras();
            scannerCardId = bundle.getString("SCANNER_CARD_ID");
            isFromValidSignature = bundle.getBoolean("IS_FROM_VALID_SIGNATURE");
            isFromOtherBarCodeWithoutJwt = bundle.getBoolean("IS_FROM_OTHER_BAR_CODE_WITHOUT_JWT");

        }
    }

    private void onNavigationClick(View v) {
        onBackPressed();
    }
    /**
     * The bundle uses the same three keys as the intent extras. Adding to the back stack makes the
     * count 1 after this single add, which is the only count handleBackPress acts on.
     */
    private void addFragment(Fragment fragment, String screenName, Bundle bundle, String barCodeScannerCardId, boolean isFromValidSignature, boolean isFromOtherBarCodeWithoutJwt) {
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        bundle.putString("SCANNER_CARD_ID", barCodeScannerCardId);
        bundle.putBoolean("IS_FROM_VALID_SIGNATURE", isFromValidSignature);
        bundle.putBoolean("IS_FROM_OTHER_BAR_CODE_WITHOUT_JWT", isFromOtherBarCodeWithoutJwt);

        fragment.setArguments(bundle);
        transaction.addToBackStack(screenName);
        transaction.add(R.id.FragmentContainer, fragment);
        transaction.commit();
    }

    /**
     * Unlike setToolbarTitle, this also records the title in AppState.
     */
    private void setupToolbar(Toolbar toolbar, String title) {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(title);
        AppState.getSharedInstance().setScreenTitle(title);
    }

    private void setToolbarTitle(String title){
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(title);
    }
}
