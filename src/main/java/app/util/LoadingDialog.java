/*
 * Progress dialog with a custom style, a transparent window background and the progress_bar
 * layout. All three static factories go through showLoading, which creates, shows and returns the
 * dialog. Touches outside the dialog do not dismiss it.
 */
package app.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowManager;

import app.util.ErrorLogger;

import com.dorbedex.dorbedex.Id123Application;

import io.id123.unionid.R;

public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context, R.style.CustomAlertDialogStyle);
    }

    public static LoadingDialog showProgressDialog(Context context) { return showLoading(context); }

    public static LoadingDialog show(Context context) { return showLoading(context); }

    public static LoadingDialog showLoading(Context context) {
        LoadingDialog progressDialog = null;
        if (context != null)
            progressDialog = new LoadingDialog(context);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog.setTitle(context.getResources().getString(R.string.please_wait));
        if (progressDialog.getWindow() != null)
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent)));
        try {
            // A context that is not an Activity throws ClassCastException here. The catch logs it
            // and the dialog is left unshown.
            if (!((Activity) context).isFinishing()) {
                progressDialog.show();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        // Set after show() so the custom layout replaces the view the dialog installs when it is
        // first shown.
        progressDialog.setContentView(R.layout.progress_bar);
        progressDialog.setCanceledOnTouchOutside(false);
        final Id123Application application = (Id123Application)           Id123Application.Companion.getAppContext();
        // Screenshots are blocked everywhere except the staging build
        if(!application.getPackageName().equals("com.staging.id123.app")){
            progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        return progressDialog;
    }
}
