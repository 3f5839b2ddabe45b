/*
 * Builds and shows the app's pop-ups, one kind per constructor: a photo-source picker, a
 * 15-character text prompt, a profile-photo viewer, a push-notification prompt, an email-app sheet
 * in the activity's own layout, one- and two-button alerts and an item list. Results go back
 * through UpdateDialogCallback, PauseResumeCallback, Refreshable or OnSelectCallback rather than
 * return values. A separate rating flow starts at showRatingDialog and branches to a bad or good
 * follow-up. The push and rating dialogs share the static dashboard-visible flag in
 * DashboardNativeActivity as a one-at-a-time gate: each shows only while it is false, sets it
 * true, and its buttons reset it. Most dialogs get SecureWindowHelper applied unless the running
 * package name equals the literal tested each time.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.account.SharedPreferenceData;
import app.analytics.Analytics;
import app.card2.WebPageFragment;
import app.dashboard.PickerAdapter;
import app.model.Organization;
import app.util.SecureWindowHelper;

import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.dorbedex.dorbedex.Id123Application;

import io.id123.unionid.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public class MessageDialog {

    /**
     * Held in a field rather than a local because the item-click lambda is created before the
     * assignment completes, and Java would not let it read a local that is not yet definitely
     * assigned. It stays null in every constructor that does not build a picker.
     */
    private ListDialog optionsDialog= null;
    /**
     * Text of the last item chosen in the item-list dialog; written together with selectedIndex on
     * each tap.
     */
    private String selectedText="";
    /**
     * Index of the last item chosen in the item-list dialog. The text prompt also uses it as the
     * cursor position, and a new instance holds 0 here.
     */
    private int selectedIndex=0;

    /**
     * Shows nothing; it gives callers an instance for the instance methods showRatingDialog and
     * applyMessageTypeface.
     */
    public MessageDialog() {}

    /**
     * Shows a two-entry picker, take photo and choose from library, whose taps go to
     * pauseResumeCallback. mContext must be an Activity or the cast below throws
     * ClassCastException. Each AppEntry gets -1 as its third argument, where the profile picker
     * passes a colour.
     */
    public MessageDialog(Context mContext, PauseResumeCallback pauseResumeCallback){
        Activity mActivity=(Activity)mContext;
        ArrayList<AppEntry> pickerItems = new ArrayList<AppEntry>();
        pickerItems.add(new AppEntry(mContext.getResources().getString(R.string.take_photo), mContext.getResources().getDrawable(R.drawable.ic_camera_black),-1));
        pickerItems.add(new AppEntry(mContext.getResources().getString(R.string.choose_from_library), mContext.getResources().getDrawable(R.drawable.ic_gallery_icon),-1));
        PickerAdapter adapter = new PickerAdapter(mContext, pickerItems);
        // Dismisses and detaches the click listener only while the activity is not finishing; the
        // action below runs either way.
        optionsDialog = new ListDialog(mActivity, adapter, (AdapterView<?> parent, View view, int position, long id) -> {
            if (!mActivity.isFinishing()) {
                if (optionsDialog != null) {
                    optionsDialog.dismiss();
                    optionsDialog.clearItemClickListener();
                }
            }
            // The tapped entry is matched by its label against the same localized strings,
            // ignoring case: take photo calls onPause2, choose from library calls onResume2, and
            // any other label does nothing.
            if(pickerItems.get(position).getName().equalsIgnoreCase(mContext.getResources().getString(R.string.take_photo))){
                pauseResumeCallback.onPause2();
            }else if(pickerItems.get(position).getName().equalsIgnoreCase(mContext.getResources().getString(R.string.choose_from_library))){
                pauseResumeCallback.onResume2();
            }
        });
        optionsDialog.show();
    }

    @SuppressLint("SetTextI18n")
    public MessageDialog(final Context mContext, String title, int type, UpdateDialogCallback listener) {

        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.dialog_zip_code, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.DialogTheme);
        builder.setView(view);
        EditText txt = (EditText)view.findViewById(R.id.edit_text_dialog_input_box);
        TextView tv_character_count = (TextView)view.findViewById(R.id.tv_character_count);
        // TextView applies its input filters to setText too, so a 20-character title is cut to its
        // first 15 characters when it is pre-filled below.
        txt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        txt.setInputType(type);
        tv_character_count.setText("0/15");
        // Registered before setText so the pre-filled text already updates the counter: a title of
        // 90210 shows 5/15 when the prompt opens. Only onTextChanged does any work.
        txt.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @SuppressLint("SetTextI18n")
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                tv_character_count.setText(s.length()+"/15");
            }

        });
        builder.setCancelable(false);
        txt.setText(title);
        // Puts the cursor at selectedIndex. In a freshly built instance that is 0, so the cursor
        // starts before the first character.
        Selection.setSelection(txt.getEditableText(), selectedIndex);
        // Builder buttons dismiss the dialog on their own after these handlers run. Cancel also
        // hides the soft keyboard before dismissing.
        builder.setPositiveButton(mContext.getResources().getString(R.string.yes_continue), (dialog, which) -> {
            listener.onMessage(txt.getText().toString());
        }).setNegativeButton(mContext.getResources().getString(android.R.string.cancel), (dialog, which) -> {
            AppUtils.hideKeyboardFromFocus(mContext);
            dialog.dismiss();
        });
        final AlertDialog alert = builder.create();
        // These calls on the built dialog override builder.setCancelable(false) above. Back and a
        // tap outside therefore do cancel the prompt, and the cancel listener then hides the
        // keyboard without calling the listener.
        alert.setCanceledOnTouchOutside(true);
        alert.setCancelable(true);
        alert.setOnCancelListener(dialogInterface -> AppUtils.hideKeyboardFromFocus(mContext));
        alert.show();
        // Button colours are set after show() because getButton returns null until the dialog has
        // been shown.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(mContext.getResources().getColor(R.color.ada_blue_color_contrast_4_5));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(mContext.getResources().getColor(R.color.ada_blue_color_contrast_4_5));
        if (optionsDialog != null) {
            SecureWindowHelper.apply(alert);
        }
    }

    /**
     * Shows the profile-photo action list. View photo and remove photo are offered only when the
     * stored USER_PROFILE_PHOTO value is non-empty and bitmap is non-null. mContext must be an
     * Activity for the casts.
     */
    public MessageDialog(Context mContext, final String userName, Bitmap bitmap, boolean isIDUser, PauseResumeCallback pauseResumeCallback,Refreshable refreshable){
        SharedPreferenceData sharedPreferenceData=new SharedPreferenceData();
        Activity mActivity =(Activity)mContext;
        ArrayList<AppEntry> pickerItems = new ArrayList<AppEntry>();
        pickerItems.add(new AppEntry(mContext.getResources().getString(R.string.take_photo), mContext.getResources().getDrawable(R.drawable.ic_camera_black)
                ,mContext.getResources().getColor(R.color.white_invert_gray)));
        pickerItems.add(new AppEntry(mContext.getResources().getString(R.string.choose_from_library), mContext.getResources().getDrawable(R.drawable.ic_gallery_icon)
                ,mContext.getResources().getColor(R.color.white_invert_gray)));
        // Both conditions must hold: a saved photo value with a null bitmap still gives only the
        // two source entries, so positions 2 and 3 exist only in the four-entry case.
        if(!AppUtils.isNullOrEmpty(sharedPreferenceData.getString((Activity)mContext, "USER_PROFILE_PHOTO"))) {
            if(bitmap!=null) {
                pickerItems.add(new AppEntry(mContext.getResources().getString(R.string.view_photo), mContext.getResources().getDrawable(R.drawable.ic_view_photo)
                        ,mContext.getResources().getColor(R.color.white_invert_gray)));
                pickerItems.add(new AppEntry(mContext.getResources().getString(R.string.remove_profile_photo), mContext.getResources().getDrawable(R.drawable.ic_unlink_icon)
                        ,mContext.getResources().getColor(R.color.white_invert_gray)));
            }
        }
        PickerAdapter adapter = new PickerAdapter(mContext, pickerItems);
        // Same dismissal rule as the two-entry picker: dismiss and detach only while the activity
        // is alive, then run the action.
        optionsDialog = new ListDialog(mActivity, adapter, (AdapterView<?> parent, View view, int position, long id) -> {
            if (mActivity != null && !mActivity.isFinishing()) {
                if (optionsDialog != null) {
                    optionsDialog.dismiss();
                    optionsDialog.clearItemClickListener();
                }
            }
            // The branch is chosen by label, so entries need distinct texts. View photo opens the
            // viewer, and remove photo opens a confirmation.
            if (pickerItems.get(position).getName().equalsIgnoreCase(mContext.getResources().getString(R.string.take_photo))) {
                pauseResumeCallback.onPause2();
            } else if (pickerItems.get(position).getName().equalsIgnoreCase(mContext.getResources().getString(R.string.choose_from_library))) {
                pauseResumeCallback.onResume2();
            } else if (pickerItems.get(position).getName().equalsIgnoreCase(mContext.getResources().getString(R.string.view_photo))) {
                // Reopens the bitmap in the photo viewer with isDark and isDismiss false, so the
                // name gets no spaced-out description and the photo keeps the layout's own height.
                // Its close button reports to a callback that does nothing.
                new MessageDialog(mContext, userName, bitmap, isIDUser, false, false, new NoOpDialogCallback());
            } else if (pickerItems.get(position).getName().equalsIgnoreCase(mContext.getResources().getString(R.string.remove_profile_photo))) {
                // Confirmation built with the red-button constructor. Confirming only calls
                // refreshable.refresh(); the other three callbacks do nothing.
                new MessageDialog(mActivity, mContext.getString(R.string.remove_profile_photo), mContext.getString(R.string.are_you_remove_your_profile_photo), mContext.getString(R.string.remove), mContext.getString(R.string.cancel), true, new UpdateDialogCallback() {
                    @Override
                    public void onMessage(CharSequence message) {

                    }

                    @Override
                    public void onResult(int position, String result, String submit, Organization resultItem) {

                    }

                    @Override
                    public void onPositive() {
                        refreshable.refresh();
                    }

                    @Override
                    public void onNegative() {

                    }
                });
            }
        });
        optionsDialog.show();
        // SecureWindowHelper is applied unless the application's package name equals this literal.
        // The same test guards every later apply call and every FLAG_SECURE line in this class.
        if(!Id123Application.Companion.getApplication().getPackageName().equals("com.staging.example.app")) {
            SecureWindowHelper.apply(optionsDialog);
        }
    }

    /**
     * Close handler of the photo viewer. It reports onNegative first, then dismisses only if the
     * activity is still alive, so the listener runs even when the dismiss is skipped.
     */
    private static void onPhotoViewClosed(UpdateDialogCallback listener, Activity mActivity, Dialog dialog, View v) {
        listener.onNegative();
        if (mActivity != null && !mActivity.isFinishing()) {
            dialog.dismiss();
        }
    }

    /**
     * Shows a bitmap with a name in a custom layout that only its close button closes from the UI,
     * since setCancelable(false) blocks Back and outside taps. isIDUser picks the blue or light
     * colour scheme, isDismiss fixes the photo height, and isDark changes the name's accessibility
     * description. mContext must be an Activity.
     */
    public MessageDialog(final Context mContext, final String userName, final Bitmap bitmap, boolean isIDUser, boolean isDark, boolean isDismiss, UpdateDialogCallback listener){
        Dialog dialog = new Dialog(mContext, R.style.DialogTheme);
        final Activity mActivity = (Activity)mContext;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own background drawables show without
        // the default dialog frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_photo_view);
        LinearLayout linear_parent = (LinearLayout) dialog.findViewById(R.id.linear_parent);
        ImageView photo_view = dialog.findViewById(R.id.dialog_photo);
        TextView txt_title = dialog.findViewById(R.id.photo_user_name);
        View line_horizontal = dialog.findViewById(R.id.line_horizontal);
        View line_vertical = dialog.findViewById(R.id.line_vertical);
        TextView button_close = dialog.findViewById(R.id.bt_close);
        button_close.setOnClickListener(v -> onPhotoViewClosed(listener, mActivity, dialog, v));
        if(isDismiss){
            // Sets the photo height to 210 dp, converted to pixels for the device density. When
            // isDismiss is false, the height from the layout stays.
            photo_view.getLayoutParams().height = AppUtils.dpToPxInt(mContext,210);
        }
        if(isIDUser) {
            linear_parent.setBackgroundResource(R.drawable.bg_top_round_corner_blue);
            txt_title.setTextColor(mContext.getResources().getColor(R.color.white_non_invert));
            line_horizontal.setBackgroundColor(mContext.getResources().getColor(R.color.white_non_invert));
            line_vertical.setBackgroundColor(mContext.getResources().getColor(R.color.white_non_invert));
            button_close.setTextColor(mContext.getResources().getColor(R.color.white_non_invert));
        }else{
            linear_parent.setBackgroundResource(R.drawable.bg_top_round_corner_dark_white);
            txt_title.setTextColor(mContext.getResources().getColor(R.color.red));
            line_horizontal.setBackgroundColor(mContext.getResources().getColor(R.color.non_invertible_black_color));
            line_vertical.setBackgroundColor(mContext.getResources().getColor(R.color.black_color));
            button_close.setTextColor(mContext.getResources().getColor(R.color.black_color));
            // Only the light scheme pads the photo: 20 pixels left, right and bottom, none on top.
            photo_view.setPadding(20,0,20,20);
        }
        if(isDark){
            // Every character of the name is followed by a non-breaking space, so Ann becomes A,
            // space, n, space, n, space. Only the content description changes; the visible text
            // set below stays the plain name.
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < userName.length(); i++) {
                char character = userName.charAt(i);
                text.append(character).append("\u00A0");
            }
            txt_title.setContentDescription(text);
        }
        txt_title.setText(userName);
        photo_view.setImageBitmap(bitmap);
        dialog.show();
        if(!Id123Application.Companion.getApplication().getPackageName().equals("com.staging.example.app")) {
            SecureWindowHelper.apply(dialog);
        }

    }

    /**
     * Push prompt yes: onPositive, then dismiss while the activity lives, then clear the shared
     * dashboard flag so the next gated dialog can appear.
     */
    private static void onPushYesClicked(UpdateDialogCallback listener, Activity mActivity, Dialog dialog, View v) {
        listener.onPositive();
        if (mActivity != null && !mActivity.isFinishing()) {
            dialog.dismiss();
        }
        DashboardNativeActivity.Companion.setDashboardVisible(false);
    }

    /**
     * Same as the yes handler but reports onNegative.
     */
    private static void onPushNoClicked(UpdateDialogCallback listener, Activity mActivity, Dialog dialog, View v) {
        listener.onNegative();
        if (mActivity != null && !mActivity.isFinishing()) {
            dialog.dismiss();
        }
        DashboardNativeActivity.Companion.setDashboardVisible(false);
    }

    /**
     * Shows the push-notification prompt only when the shared dashboard flag is false, and marks
     * the flag true while it is open. If the flag is already set, the prompt never appears,
     * neither callback runs, and the flag is left as it was. mContext must be an Activity.
     */
    public MessageDialog(final Context mContext, String message, final UpdateDialogCallback listener){
        final Activity mActivity = (Activity)mContext;
        Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_push_notification);
        TextView positive_button = (TextView) dialog.findViewById(R.id.yes_button);
        TextView negative_button = (TextView) dialog.findViewById(R.id.no_button);
        positive_button.setOnClickListener(v -> onPushYesClicked(listener, mActivity, dialog, v));
        negative_button.setOnClickListener(v -> onPushNoClicked(listener, mActivity, dialog, v));
        // The dialog was just created, so isShowing is false here and only the flag decides.
        if(!dialog.isShowing() && !DashboardNativeActivity.Companion.isDashboardVisible()){
            dialog.show();
            DashboardNativeActivity.Companion.setDashboardVisible(true);
        }
        if(!Id123Application.Companion.getApplication().getPackageName().equals("com.staging.example.app")) {
            SecureWindowHelper.apply(dialog);
        }
    }

    /**
     * Drives an email-app sheet that already sits in the activity's layout instead of a dialog. It
     * fills text_title and text_sent_email, wires four buttons, and shows relative_parent as a
     * backdrop with linear_parent sliding in. mContext must be the Activity holding those views,
     * or findViewById returns null and the calls fail.
     */
    public MessageDialog(Context mContext, String title, String message, RelativeLayout relative_parent, LinearLayout linear_parent){
        Activity mActivity=(Activity)mContext;
        TextView txt_title = (TextView)mActivity.findViewById(R.id.text_title);
        txt_title.setText(title);
        // The text is built from three pieces: the check-your-email string with a trailing space,
        // message, and a full stop. Index 1, which points at the message piece, and the colour
        // string are passed to appendBoldHighlighted with them.
        AppUtils.appendBoldHighlighted((TextView)mActivity.findViewById(R.id.text_sent_email),1,
                new String[]{mContext.getResources().getText(R.string.check_your_email)+" ", message,"."}, "#354352");
        TextView btn_open_outlook = mActivity.findViewById(R.id.button_open_outlook);
        TextView btn_open_email=mActivity.findViewById(R.id.button_open_email);
        TextView btn_open_gmail=mActivity.findViewById(R.id.button_open_gmail);
        TextView btn_cancel=mActivity.findViewById(R.id.button_cancel);
        // Each mail button hides both containers before its action, so the sheet is gone when the
        // mail app opens. Cancel and a tap on the backdrop only hide them.
        btn_open_email.setOnClickListener(v -> {
            relative_parent.setVisibility(View.GONE);
            linear_parent.setVisibility(View.GONE);
            AppUtils.openEmailChooser(mContext);
        });
        btn_open_outlook.setOnClickListener(v -> {
            relative_parent.setVisibility(View.GONE);
            linear_parent.setVisibility(View.GONE);
            AppUtils.openOutlook(mContext);
        });
        btn_open_gmail.setOnClickListener(v -> {
            relative_parent.setVisibility(View.GONE);
            linear_parent.setVisibility(View.GONE);
            AppUtils.openGmail(mContext);
        });
        btn_cancel.setOnClickListener(v -> {
            relative_parent.setVisibility(View.GONE);
            linear_parent.setVisibility(View.GONE);
        });
        // The backdrop is shown first; the bottom sheet then gets the slide-in animation and
        // becomes visible.
        relative_parent.setVisibility(View.VISIBLE);
        Animation bottomAnimation = AnimationUtils.loadAnimation(mContext, R.anim.push_in_to_bottom_up);
        linear_parent.startAnimation(bottomAnimation);
        linear_parent.setVisibility(View.VISIBLE);
        relative_parent.setOnClickListener(v -> {
            relative_parent.setVisibility(View.GONE);
            linear_parent.setVisibility(View.GONE);
        });
    }

    /**
     * Message-only alert with one button and no title. The button reports onPositive and
     * dismisses. Back does nothing because cancelable is false.
     */
    public MessageDialog(Context mContext, String title, final String btnText, final UpdateDialogCallback listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.DialogTheme);
        builder.setCancelable(false);
        builder.setMessage(title);
        builder.setPositiveButton(btnText, (dialog, which) -> listener.onPositive());
        final AlertDialog alert = builder.create();
        // requestWindowFeature must come before show(), which is when the window content is
        // installed; requesting a feature after that throws.
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.show();
        // Runs after show() because the message view exists only once the dialog has built its
        // content.
        applyMessageTypeface(alert, mContext);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(mContext.getResources().getColor(R.color.ada_blue_color_contrast_4_5));
        if(!Id123Application.Companion.getApplication().getPackageName().equals("com.staging.example.app")) {
            SecureWindowHelper.apply(alert);
        }
    }

    /**
     * Titled alert with a single button. When the activity is finishing, nothing is created or
     * shown, so no window is added to a closing activity. mContext must be an Activity for the
     * cast.
     */
    public MessageDialog(final Context mContext, String title, final String message, final String btnText, final UpdateDialogCallback listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.DialogTheme);
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setMessage(message);
        // The single button closes the message: callers handle it as a dismissal (onNegative) or as
        // a confirmation (onPositive), so it reports both.
        builder.setPositiveButton(btnText, (dialog, which) -> { listener.onNegative(); listener.onPositive(); });
        if (!((Activity) mContext).isFinishing()) {
            final AlertDialog alert = builder.create();
            if(!Id123Application.Companion.getApplication().getPackageName().equals("com.staging.example.app")) {
                // FLAG_SECURE is set on the window before it is shown, so its content stays out of
                // screenshots and non-secure displays from the first frame.
                Objects.requireNonNull(alert.getWindow()).setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
            // The alert was created just above and is not yet showing, so this branch shows it.
            if(!alert.isShowing()){
                alert.show();
            }else{
                alert.dismiss();
            }
            applyMessageTypeface(alert, mContext);
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(mContext.getResources().getColor(R.color.ada_blue_color_contrast_4_5));
            if(!Id123Application.Companion.getApplication().getPackageName().equals("com.staging.example.app")) {
                SecureWindowHelper.apply(alert);
            }
        }
    }

    /**
     * Reports which button closed a single-button message.
     */
    public interface OnSelectCallback {
        /**
         * status is a DialogInterface button constant; the adapter below always passes
         * BUTTON_POSITIVE.
         */
        void onSelect(int status);
    }

    /**
     * The single-button message above, with its button reported through onSelect.
     */
    public MessageDialog(final Context mContext, String title, final String message, final String btnText, final OnSelectCallback listener) {
        // Delegates to the single-button constructor with an adapter that overrides only
        // onNegative. Because that button calls onNegative, every press reaches onSelect with
        // BUTTON_POSITIVE.
        this(mContext, title, message, btnText, new UpdateDialogCallback() {
            @Override
            public void onNegative() {
                listener.onSelect(DialogInterface.BUTTON_POSITIVE);
            }
        });
    }

    /**
     * Two-button alert whose button colours come from the caller. btnColor1 and btnColor2 are
     * colour values, not resource ids, because they go straight to setTextColor. Positive reports
     * onPositive and negative reports onNegative.
     */
    public MessageDialog(Context mContext, String title, String message, String btnText1, String btnText2, int btnColor1, int btnColor2, final UpdateDialogCallback listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.DialogTheme);
        SpannableString spannableString = AppUtils.boldRobotoSpan(title);
        // The title goes through boldRobotoSpan. The message is styled separately by
        // applyMessageTypeface after show.
        builder.setTitle(spannableString);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(btnText1, (dialog, which) -> listener.onPositive());
        builder.setNegativeButton(btnText2, (dialog, which) -> listener.onNegative());
        final AlertDialog alert = builder.create();
        if(!Id123Application.Companion.getApplication().getPackageName().equals("com.staging.example.app")) {
            Objects.requireNonNull(alert.getWindow()).setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        alert.show();
        applyMessageTypeface(alert, mContext);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(btnColor1);
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(btnColor2);
        if(!Id123Application.Companion.getApplication().getPackageName().equals("com.staging.example.app")) {
            SecureWindowHelper.apply(alert);
        }
    }
    /**
     * Two-button alert whose button texts are both drawn in ada_blue_color_contrast_4_5. title
     * must be non-null, since equals is called on it below.
     */
    public MessageDialog(final Context mContext, String title, String message, final String btnText1, String btnText2, final UpdateDialogCallback listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.DialogTheme);
        SpannableString spannableString = AppUtils.boldRobotoSpan(title);
        builder.setTitle(spannableString);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(btnText1, (dialog, which) -> listener.onPositive());
        builder.setNegativeButton(btnText2, (dialog, which) -> listener.onNegative());
        final AlertDialog alert = builder.create();
        // An empty title drops the title feature, which has to happen before show().
        if(title.equals("")){
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // The alert is freshly created, so this branch always runs. The colours go here because
        // getButton needs the shown dialog.
        if(!alert.isShowing()) {
            alert.show();
            alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(mContext.getResources().getColor(R.color.ada_blue_color_contrast_4_5));
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(mContext.getResources().getColor(R.color.ada_blue_color_contrast_4_5));
        }
        applyMessageTypeface(alert, mContext);
        if(!Id123Application.Companion.getApplication().getPackageName().equals("com.staging.example.app")) {
            SecureWindowHelper.apply(alert);
        }
    }

    /**
     * When isTitleGone is true, the title is never set and the title feature is removed before
     * show, so title is ignored. Otherwise it matches the two-button alert above.
     */
    public MessageDialog(Context mContext, String title, String message, final String btnText1, String btnText2, final UpdateDialogCallback listener, boolean isTitleGone) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.DialogTheme);
        if(!isTitleGone){
            SpannableString spannableString = AppUtils.boldRobotoSpan(title);
            builder.setTitle(spannableString);
        }
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(btnText1, (dialog, which) -> listener.onPositive());
        builder.setNegativeButton(btnText2, (dialog, which) -> listener.onNegative());
        final AlertDialog alert = builder.create();
        if(isTitleGone){
            alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        alert.show();
        applyMessageTypeface(alert, mContext);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(mContext.getResources().getColor(R.color.ada_blue_color_contrast_4_5));
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(mContext.getResources().getColor(R.color.ada_blue_color_contrast_4_5));
        if(!Id123Application.Companion.getApplication().getPackageName().equals("com.staging.example.app")) {
            SecureWindowHelper.apply(alert);
        }
    }

    /**
     * Two-button alert with the confirm button in red_light and the other in
     * ada_blue_color_contrast_4_5. The remove-photo confirmation above uses it with true.
     */
    public MessageDialog(Context mContext, String title, String message, final String btnText1, String btnText2, boolean isRed, final UpdateDialogCallback listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.DialogTheme);
        SpannableString spannableString = AppUtils.boldRobotoSpan(title);
        builder.setTitle(spannableString);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(btnText1, (dialog, which) -> listener.onPositive());
        builder.setNegativeButton(btnText2, (dialog, which) -> listener.onNegative());
        final AlertDialog alert = builder.create();
        if(!Id123Application.Companion.getApplication().getPackageName().equals("com.staging.example.app")) {
            Objects.requireNonNull(alert.getWindow()).setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        alert.show();
        applyMessageTypeface(alert, mContext);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(mContext.getResources().getColor(R.color.red_light));
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(mContext.getResources().getColor(R.color.ada_blue_color_contrast_4_5));
        if(!Id123Application.Companion.getApplication().getPackageName().equals("com.staging.example.app")) {
            SecureWindowHelper.apply(alert);
        }
    }


    /**
     * List dialog. A tap reports through onResult, and AlertDialog closes the list after the
     * handler runs. Unlike the alerts above, it keeps the builder's default cancelable setting, so
     * Back closes it without any callback.
     */
    public MessageDialog(Context mContext, String title, final String[] items, final UpdateDialogCallback listener) {
        // A one-element array so the lambda can write to it; a captured local String could not be
        // reassigned inside the lambda.
        final String[] selected = {""};
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.DialogTheme);
        // Reports the index and text, with an empty url and a blank organization (the callbacks
        // take neither as null). It also records the choice in this instance's fields.
        builder.setItems(items, (dialog, which) -> {
            // items[which] is already a String, so toString() returns the same text.
            selected[0] = items[which].toString();
            selectedText=selected[0];
            selectedIndex=which;
            listener.onResult(which, selected[0], "", new Organization());

        });
        builder.setTitle(title);
        Dialog alert = builder.create();
        if(!Id123Application.Companion.getApplication().getPackageName().equals("com.staging.example.app")) {
            Objects.requireNonNull(alert.getWindow()).setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        alert.show();
        applyMessageTypeface(alert, mContext);

        if(!Id123Application.Companion.getApplication().getPackageName().equals("com.staging.example.app")) {
            SecureWindowHelper.apply(alert);
        }
    }

    /**
     * Sets the roboto_regular font resource on the dialog's message text, found by
     * android.R.id.message. Every caller runs it after show(), since that view exists only once
     * the content is built. A dialog without the view is left unchanged.
     */
    public void applyMessageTypeface(Dialog dialog, Context context){
        try {
            TextView dialogMessage = dialog.findViewById(android.R.id.message);
            if (dialogMessage != null) {
                dialogMessage.setTypeface(ResourcesCompat.getFont(context, R.font.roboto_regular));
            }
        }catch (Exception e){
            // the default font stays when the custom one can't be applied
        }
    }

    /**
     * Not-now on the unhappy follow-up: logs FEEDBACK_RATING with sad and false, dismisses, and
     * frees the shared dashboard flag.
     */
    private static void onBadRatingNotNowClicked(Dialog dialog, View v) {
        Analytics.logEvent(Analytics.FEEDBACK_RATING, "sad", "false");
        dialog.dismiss();
        DashboardNativeActivity.Companion.setDashboardVisible(false);
    }

    /**
     * Yes on the unhappy follow-up: logs sad and true, dismisses, then opens WebPageFragment with
     * the feedback string as INFO_KEY. mContext must be a FragmentActivity for the cast.
     */
    private void onBadRatingYesClicked(Dialog dialog, Context mContext, View v) {
        Analytics.logEvent(Analytics.FEEDBACK_RATING, "sad", "true");
        dialog.dismiss();
        navigateToFragment((FragmentActivity) mContext, new WebPageFragment(), WebPageFragment.TAG, new Bundle(), mContext.getResources().getString(R.string.feedback),null);
        DashboardNativeActivity.Companion.setDashboardVisible(false);
    }

    /**
     * Not-now on the happy follow-up: logs happy and false, dismisses, and frees the flag.
     */
    private static void onGoodRatingNotNowClicked(Dialog dialog, View v) {
        Analytics.logEvent(Analytics.FEEDBACK_RATING, "happy", "false");
        dialog.dismiss();
        DashboardNativeActivity.Companion.setDashboardVisible(false);
    }

    /**
     * Yes on the happy follow-up: logs happy and true, dismisses, and opens playStoreLink through
     * AppUtils.openUrlInBrowser before freeing the flag.
     */
    private static void onGoodRatingYesClicked(Dialog dialog, Context mContext, String playStoreLink, View v) {
        Analytics.logEvent(Analytics.FEEDBACK_RATING, "happy", "true");
        dialog.dismiss();
        AppUtils.openUrlInBrowser(mContext, playStoreLink);
        DashboardNativeActivity.Companion.setDashboardVisible(false);
    }

    /**
     * Sad face on the rating prompt. It stores today's date, the current time in epoch
     * milliseconds and the canceled flag true. It then clears the dashboard flag before calling
     * showBadRatingDialog, because that follow-up shows only while the flag is false. The prompt
     * itself is dismissed last.
     */
    private void onBadFeedbackClicked(SharedPreferenceData sharedPreferenceData, Context mContext, Dialog dialog, View v) {
        Analytics.logEvent(Analytics.RATING_BAD, "null", "null");
        sharedPreferenceData.putString(mContext, "LAST_LAUNCH_RESPONDS", new DateUtils().today());
        sharedPreferenceData.putLong(mContext, "LAST_POPUP_DISPLAY_TIMESTAMP", new Date().getTime());
        sharedPreferenceData.putBoolean(mContext, "IS_RATE_APP_POPUP_CANCELED", true);
        DashboardNativeActivity.Companion.setDashboardVisible(false);
        showBadRatingDialog(mContext);
        dialog.dismiss();
    }

    /**
     * Happy face: stores the same three values, resets the flag in the same order, then shows the
     * good-rating follow-up.
     */
    private void onGoodFeedbackClicked(SharedPreferenceData sharedPreferenceData, Context mContext, Dialog dialog, View v) {
        Analytics.logEvent(Analytics.RATING_GOOD, "null", "null");
        sharedPreferenceData.putString(mContext, "LAST_LAUNCH_RESPONDS", new DateUtils().today());
        sharedPreferenceData.putLong(mContext, "LAST_POPUP_DISPLAY_TIMESTAMP", new Date().getTime());
        sharedPreferenceData.putBoolean(mContext, "IS_RATE_APP_POPUP_CANCELED", true);
        DashboardNativeActivity.Companion.setDashboardVisible(false);
        showGoodRatingDialog(mContext);
        dialog.dismiss();
    }

    /**
     * Cancel stores the same three values as a face tap but shows no follow-up; it dismisses and
     * then frees the flag.
     */
    private static void onRatingCancelClicked(SharedPreferenceData sharedPreferenceData, Context mContext, Dialog dialog, View v) {
        Analytics.logEvent(Analytics.RATING_CANCEL, "null", "null");
        sharedPreferenceData.putString(mContext, "LAST_LAUNCH_RESPONDS", new DateUtils().today());
        sharedPreferenceData.putLong(mContext, "LAST_POPUP_DISPLAY_TIMESTAMP", new Date().getTime());
        sharedPreferenceData.putBoolean(mContext, "IS_RATE_APP_POPUP_CANCELED", true);
        dialog.dismiss();
        DashboardNativeActivity.Companion.setDashboardVisible(false);
    }

    /**
     * Unhappy follow-up with not-now and yes buttons. Like every gated dialog, it appears only
     * while the dashboard flag is false and sets the flag while open.
     */
    private void showBadRatingDialog(Context mContext) {
        Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_app_bad_rating);
        TextView notNow = dialog.findViewById(R.id.tv_not_now);
        TextView yes = dialog.findViewById(R.id.yes_button);
        notNow.setOnClickListener(v -> onBadRatingNotNowClicked(dialog, v));
        yes.setOnClickListener(v -> onBadRatingYesClicked(dialog, mContext, v));
        if(!dialog.isShowing() && !DashboardNativeActivity.Companion.isDashboardVisible()){
            dialog.show();
            DashboardNativeActivity.Companion.setDashboardVisible(true);
        }
        if(!Id123Application.Companion.getApplication().getPackageName().equals("com.staging.example.app")) {
            SecureWindowHelper.apply(dialog);
        }
    }

    /**
     * Happy follow-up with the same gate. Yes passes the store link to onGoodRatingYesClicked.
     */
    private void showGoodRatingDialog(Context mContext) {
        Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_app_good_rating);
        TextView notNow = dialog.findViewById(R.id.tv_not_now);
        TextView yes = dialog.findViewById(R.id.yes_button);
        notNow.setOnClickListener(v -> {
            onGoodRatingNotNowClicked(dialog, v);
        });
        yes.setOnClickListener(v -> {
            String playStoreLink = "market://details?id=com.example.app";
            onGoodRatingYesClicked(dialog, mContext, playStoreLink, v);
        });
        if(!dialog.isShowing() && !DashboardNativeActivity.Companion.isDashboardVisible()){
            dialog.show();
            DashboardNativeActivity.Companion.setDashboardVisible(true);
        }
        if(!Id123Application.Companion.getApplication().getPackageName().equals("com.staging.example.app")) {
            SecureWindowHelper.apply(dialog);
        }
    }

    /**
     * Replaces whatever is in FragmentContainer with fragment and puts the change on the back
     * stack under TAG, so Back returns to the previous screen. INFO_KEY always gets isComeFrom,
     * which must be non-null. INSTITUTE_TYPE_REQUEST is added only when isComeFrom equals the
     * add-institution string, ignoring case; the only call here passes the feedback label and
     * null.
     */
    private void navigateToFragment(FragmentActivity hostActivity, Fragment fragment, String TAG, Bundle bundle, String isComeFrom,String institute_type_request) {
        FragmentTransaction fragmentTransaction = hostActivity.getSupportFragmentManager().beginTransaction();
        bundle.putString("INFO_KEY", isComeFrom);
        if(isComeFrom.equalsIgnoreCase(Id123Application.Companion.getApplication().getResources().getString(R.string.request_to_add_an_institution))){
            bundle.putString("INSTITUTE_TYPE_REQUEST",institute_type_request);
        }
        fragment.setArguments(bundle);
        fragmentTransaction.addToBackStack(TAG);
        fragmentTransaction.replace(R.id.FragmentContainer, fragment);
        // Uses commit(), not commitAllowingStateLoss, so calling this after the activity has saved
        // its state throws IllegalStateException.
        fragmentTransaction.commit();
    }

    /**
     * Entry point of the rating flow. It shows the face prompt only when the dashboard flag is
     * free, and logs RATING_SHOWN only when the prompt actually appears. Each of the three choices
     * records the response time in SharedPreferenceData and dismisses, and the two faces then open
     * the matching follow-up.
     */
    void showRatingDialog(Context mContext) {
        SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();
        Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_app_rating);
        TextView tv_cancel = dialog.findViewById(R.id.tv_cancel);
        ImageView image_view_bad_feedback = dialog.findViewById(R.id.image_view_bad_feedback);
        ImageView image_view_good_feedback = dialog.findViewById(R.id.image_view_good_feedback);
        image_view_bad_feedback.setOnClickListener(v -> onBadFeedbackClicked(sharedPreferenceData, mContext, dialog, v));
        image_view_good_feedback.setOnClickListener(v -> onGoodFeedbackClicked(sharedPreferenceData, mContext, dialog, v));
        tv_cancel.setOnClickListener(v -> onRatingCancelClicked(sharedPreferenceData, mContext, dialog, v));
        if(!dialog.isShowing() && !DashboardNativeActivity.Companion.isDashboardVisible()){
            dialog.show();
            DashboardNativeActivity.Companion.setDashboardVisible(true);
            Analytics.logEvent(Analytics.RATING_SHOWN, "null", "null");
         }
        if(!Id123Application.Companion.getApplication().getPackageName().equals("com.staging.example.app")) {
            SecureWindowHelper.apply(dialog);
        }
    }
}
