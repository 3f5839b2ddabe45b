/*
 * Title-less dialog that shows a message and an email address with "?" appended. Cancel, continue
 * and the hidden change-email button all call the one listener given at construction, then dismiss
 * the dialog. The listener gets the clicked view and can tell the buttons apart by it.
 */
package app.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import io.id123.unionid.R;

public class ThreeButtonDialog extends Dialog implements View.OnClickListener {

    public Context context;
    private TextView btnCancel, btnContinue, tvEmailId, btnChangeEmail, tvMessage;
    private String email, message;
    private View.OnClickListener listener;

    public ThreeButtonDialog(Context context, String message, String email, View.OnClickListener positiveButtonListener) {
        super(context);
        this.context = context;
        this.email = email;
        this.listener = positiveButtonListener;
        this.message = message;
    }

    @Override
    public void onClick(View v) {
        // Every button, cancel included, runs the caller's listener before the dialog closes.
        listener.onClick(v);
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_box_with_3button);

        tvEmailId = (TextView) findViewById(R.id.tv_email_id);
        btnContinue = (TextView) findViewById(R.id.btn_continue);
        btnCancel = (TextView) findViewById(R.id.btn_cancel);
        btnChangeEmail = (TextView) findViewById(R.id.btn_change_email);
        tvMessage = (TextView) findViewById(R.id.tv_message);

        tvEmailId.setText(email + "?");
        tvMessage.setText(message);

        btnCancel.setOnClickListener(ThreeButtonDialog.this);
        btnContinue.setOnClickListener(ThreeButtonDialog.this);

        // Hidden but still wired, so making it visible would route its clicks to the same
        // listener.
        btnChangeEmail.setVisibility(View.GONE);
        btnChangeEmail.setOnClickListener(ThreeButtonDialog.this);

    }
}
