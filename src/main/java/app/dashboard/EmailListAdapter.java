/*
 * Shows a list of email strings as rows and reports taps back through EmailActionListener. Binding
 * hides each row's remove button. Tapping a middle row flips that button and the email text's left
 * margin, and tapping the remove button passes the row's position and email to onEmailRemove. The
 * first row gets a primary suffix, the first and last rows show the arrow, and a row holding the
 * LAST_LIST_ITEM marker shows the add-another text instead of an email.
 */
package app.dashboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dorbedex.dorbedex.Id123Application;

import app.util.AppUtils;

import io.id123.unionid.R;

import java.util.List;

public class EmailListAdapter extends RecyclerView.Adapter<EmailListAdapter.EmailViewHolder> {
    /**
     * Held by reference, not copied, so positions index straight into the caller's list and its
     * changes show only once the adapter is notified.
     */
    private final List<String> emails;
    private final LayoutInflater inflater;
    private final EmailActionListener listener;

    /**
     * Callbacks for the owning screen; both receive the position captured when the row was last
     * bound.
     */
    public interface EmailActionListener {
        void onEmailRemove(int position, String email);

        void onRowToggled(int position);
    }

    public EmailListAdapter(Context context, List<String> emails2, EmailActionListener emailActionListener) {
        emails = emails2;
        inflater = LayoutInflater.from(context);
        listener = emailActionListener;
    }

    /**
     * The first and last rows never expose the remove button: a tap only keeps it hidden (8 is
     * View.GONE). Any other row alternates. When the button is hidden, the text's left margin
     * drops to 0 and the button shows (0 is View.VISIBLE); otherwise the margin goes back to 45 dp
     * and the button hides. onRowToggled fires on every tap, first and last rows included.
     */
    private void toggleRow(int position, EmailViewHolder emailViewHolder, View view) {
        if (position == 0 || position == emails.size() - 1) {
            emailViewHolder.removeButton.setVisibility(8);
        } else if (emailViewHolder.removeButton.getVisibility() == 8) {
            // The cast needs the email text's layout params to be ConstraintLayout params, so its
            // parent must be a ConstraintLayout; any other parent makes it throw
            // ClassCastException.
            ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) emailViewHolder.emailText.getLayoutParams();
            layoutParams.leftMargin = 0;
            emailViewHolder.emailText.setLayoutParams(layoutParams);
            emailViewHolder.removeButton.setVisibility(0);
        } else {
            ViewGroup.MarginLayoutParams layoutParams2 = (ConstraintLayout.LayoutParams) emailViewHolder.emailText.getLayoutParams();
            // The margin is AppUtils.dpToPxInt of 45 on the application context, rounded before it
            // is stored in leftMargin.
            layoutParams2.leftMargin = Math.round(AppUtils.dpToPxInt(Id123Application.Companion.getAppContext(), 45));
            emailViewHolder.emailText.setLayoutParams(layoutParams2);
            emailViewHolder.removeButton.setVisibility(8);
        }
        listener.onRowToggled(position);
    }

    /**
     * Reads the email at the bound position at tap time, so the list must still hold that index or
     * get throws IndexOutOfBoundsException.
     */
    private void notifyEmailAction(int position, View view) {
        listener.onEmailRemove(position, emails.get(position));
    }

    class EmailViewHolder extends RecyclerView.ViewHolder {
        private final TextView addAnotherText;
        private final ImageView arrowImage;
        private final TextView emailText;
        private final ConstraintLayout itemContainer;
        private final TextView primaryText;
        private final TextView removeButton;

        EmailViewHolder(View view) {
            super(view);
            emailText = view.findViewById(R.id.tv_email_id);
            arrowImage = view.findViewById(R.id.img_arrow);
            itemContainer = view.findViewById(R.id.item_email_id);
            removeButton = view.findViewById(R.id.btn_remove);
            primaryText = view.findViewById(R.id.tv_primary_text);
            addAnotherText = view.findViewById(R.id.tv_add_another_email);
        }
    }

    @Override
    @SuppressLint({"SetTextI18n"})
    public void onBindViewHolder(EmailViewHolder emailViewHolder, int i) {
        // Reset on every bind so a recycled row never keeps a remove button left open by an
        // earlier toggle.
        emailViewHolder.removeButton.setVisibility(8);
        // Example: with 4 items, rows 0 and 3 show the arrow and rows 1 and 2 hide it.
        if (i == 0 || i == emails.size() - 1) {
            emailViewHolder.arrowImage.setVisibility(0);
        } else {
            emailViewHolder.arrowImage.setVisibility(8);
        }
        // A null entry skips all text, listener and visibility setup below, so the recycled row
        // keeps whatever its previous binding set.
        if (emails.size() > 0 && emails.get(i) != null) {
            emailViewHolder.emailText.setText(emails.get(i));
            emailViewHolder.itemContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // i is the position at bind time; each rebind replaces this listener with one
                    // holding the new position.
                    toggleRow(i, emailViewHolder, view);
                }
            });
            // A row equal to the marker string shows only the add-another text, with both the
            // email text and the arrow hidden.
            if (emails.get(i).equals("LAST_LIST_ITEM")) {
                emailViewHolder.addAnotherText.setVisibility(0);
                emailViewHolder.arrowImage.setVisibility(8);
                emailViewHolder.emailText.setVisibility(8);
            } else {
                emailViewHolder.addAnotherText.setVisibility(8);
                emailViewHolder.emailText.setVisibility(0);
            }
            emailViewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    notifyEmailAction(i, view);
                }
            });
            if (i == 0) {
                TextView textView = emailViewHolder.emailText;
                StringBuilder sb = new StringBuilder();
                sb.append(emailViewHolder.emailText.getText().toString());
                sb.append(" (");
                sb.append(Id123Application.Companion.getContext().getString(R.string.primary));
                sb.append(")");
                textView.setText(sb.toString());
                return;
            }
            emailViewHolder.primaryText.setVisibility(8);
        }
    }

    @Override
    public EmailViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new EmailViewHolder(inflater.inflate(R.layout.item_additional_email_addrees, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        return emails.size();
    }
}
