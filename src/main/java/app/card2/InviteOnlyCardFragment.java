/*
 * Shows an invite-only card screen. The error text and organization name come from the fragment
 * arguments, and the pending-invitation count comes from shared preferences. createContentView
 * binds the views and hides the dashboard's top header when DashboardNativeActivity hosts it. It
 * then runs readArguments, updateInvitationText and setupToolbar in that order, so the views and
 * preference store must exist before those helpers run. The view-invitations button goes through
 * onClick to openInvitations, which opens CardInvitationFragment. The context field is set in
 * onAttach and cleared in onDetach, so preference reads need the fragment to be attached.
 */
package app.card2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import app.account.SharedPreferenceData;

import com.dorbedex.dorbedex.DashboardNativeActivity;

import app.util.AppUtils;

import io.id123.unionid.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class InviteOnlyCardFragment extends BaseFragment implements View.OnClickListener {
    public static final Companion companion = new Companion((DefaultConstructorMarker) null);
    public static String screenName = "InviteOnlyCard";
    private RelativeLayout toolLayout;
    private LinearLayout openInvitationLayout;
    /**
     * Starts empty, but readArguments replaces it with null when the arguments lack
     * ORGANIZATION_NAME.
     */
    private String organizationName = "";
    private TextView viewInvitationsButton;
    private TextView errorMessageView;
    /**
     * Text form of the stored count; updateInvitationText turns it into the visible message.
     */
    private String invitationCount = "";
    private TextView invitationTextView;
    private SharedPreferenceData preferenceStore;
    /**
     * Set in onAttach and reset to null in onDetach; the preference reads and string lookups here
     * go through it.
     */
    private Context context;

    /**
     * Must run after errorMessageView is bound. With no arguments, both values stay as they are; a
     * missing key sets the text or name to null.
     */
    private void readArguments() {

        if (getArguments() == null) {
            return;
        }
        errorMessageView.setText(requireArguments().getString("ERROR_MESSAGE"));
        organizationName = requireArguments().getString("ORGANIZATION_NAME");
    }

    @SuppressLint("SetTextI18n")
    private void updateInvitationText() {
        // Appending an empty string turns the stored value into text, so a null result becomes the
        // word null and takes the final branch.
        invitationCount = preferenceStore.getString(context, "NEW_CARD_INVITATION_COUNT") + "";
        // The comparison ignores case. A count of 0 hides the button and 1 uses the singular
        // phrase. Any other value, e.g. 5, reads "you have 5" plus the plural phrase, with the
        // button shown.
        if (StringsKt.equals(invitationCount, "0", true)) {
            invitationTextView.setText(context.getResources().getString(R.string.you_have) + " " + invitationCount + " "
                    + context.getResources().getString(R.string.pending_invitations_2_line_text));
            viewInvitationsButton.setVisibility(View.GONE);
        } else if (StringsKt.equals(invitationCount, "1", true)) {
            invitationTextView.setText(context.getResources().getString(R.string.you_have) + " " + invitationCount + " "
                    + context.getResources().getString(R.string.pending_invitation_2_line_text));
            viewInvitationsButton.setVisibility(View.VISIBLE);
        } else {
            invitationTextView.setText(context.getResources().getString(R.string.you_have) + " " + invitationCount + " "
                    + context.getResources().getString(R.string.pending_invitations_2_line_text));
            viewInvitationsButton.setVisibility(View.VISIBLE);
        }
    }

    private void setupToolbar() {

        // Each of the first two steps fetches the activity and its action bar again, and skips the
        // change when either is missing.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar bar = activity != null ? activity.getSupportActionBar() : null;
        if (bar != null)
            bar.setDisplayHomeAsUpEnabled(true);
        activity = (AppCompatActivity) getActivity();
        bar = activity != null ? activity.getSupportActionBar() : null;
        if (bar != null)
            bar.setDisplayShowHomeEnabled(true);

        // Unlike the steps above, setting the title needs both the activity and its support action
        // bar to be present.
        activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle(requireActivity().getResources().getString(R.string.add_card_header));
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invite_only_card, container, false);
        errorMessageView = view.findViewById(R.id.text_view_error_msg);
        openInvitationLayout = view.findViewById(R.id.layout_open_invitation);
        invitationTextView = view.findViewById(R.id.tv_invitation_text);
        viewInvitationsButton = view.findViewById(R.id.btn_view_invitations);
        if (viewInvitationsButton != null) {
            viewInvitationsButton.setOnClickListener(this);
        }
        // The top header belongs to the host activity, so it stays hidden after this view is
        // created; other hosts are left unchanged.
        FragmentActivity activity = this.getActivity();
        if (activity instanceof DashboardNativeActivity) {
            View header = ((DashboardNativeActivity) activity).findViewById(R.id.linear_top_header);
            Intrinsics.checkNotNullExpressionValue(header, "activity.findViewById(R.id.linear_top_header)");
            toolLayout = (RelativeLayout) header;
            RelativeLayout layout = this.toolLayout;
            if (layout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mRelToolLayout");
            }
            layout.setVisibility(View.GONE);
        }

        // Created before updateInvitationText, which reads the invitation count through it.
        preferenceStore = new SharedPreferenceData();

        readArguments();
        updateInvitationText();
        setupToolbar();

        // Makes onCreateOptionsMenu get called, where the menu is emptied.
        setHasOptionsMenu(true);
        return view;
    }

    public final void openInvitations() {
        // Opens a fresh invitation screen with no arguments, registered under
        // CardInvitationFragment's screen name.
        CardInvitationFragment fragment = new CardInvitationFragment();
        AppUtils.openFragmentNoExtras(fragment, getActivity(), CardInvitationFragment.companion.getScreenName());
    }

    @Override
    public void onAttach(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // Removes items that the host or other fragments added, so this screen shows no menu
        // items.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    @Override
    public void onClick(View v) {
        Intrinsics.checkNotNullParameter(v, "v");
        // Only the view-invitations button is handled; clicks from any other view are ignored.
        if (v.getId() == R.id.btn_view_invitations) {
            this.openInvitations();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the stored count string on each resume; only updateInvitationText turns the
        // count into visible text.
        invitationCount = preferenceStore.getString(context, "NEW_CARD_INVITATION_COUNT") + "";
    }

    /**
     * Has no members. The public constructor that takes a marker calls the private one, and that
     * is how the static companion field is created.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
