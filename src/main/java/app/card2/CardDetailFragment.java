/*
 * Abstract base for the card detail step screens. onViewCreated binds the shared layout: snackbar
 * host, step name, issuance text, help and delete icons, bottom bar and terms link. The getters
 * and setClickListeners throw UninitializedPropertyAccessException if used before it. The action
 * bar title and step name are static, so every instance and the Companion see what the last
 * initActionBar, setActionBarTitle or setStepName call stored. While a flag in AppState is set,
 * the screen shows a not-editable dialog and disables the next menu item until ResultCallback
 * clears the flag. Token requests go through a TokenInteractor that setDataHandler must supply
 * first, and many public methods only forward to another method here.
 */
package app.card2;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.dorbedex.dorbedex.AppState;

import io.id123.unionid.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.account.ContactInfo;
import app.model.Organization;

import app.util.MessageDialog;
import app.util.AppUtils;

import auth.token.TokenInteractor;

import app.util.ErrorLogger;

import java.util.Objects;

public abstract class CardDetailFragment extends BaseFragment {

    /**
     * Hides BaseFragment.companion; the two are separate objects but read and write the same
     * static fields, so either returns the same values.
     */
    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        /**
         * Public constructor for outside callers; the marker is ignored and callers here pass
         * null.
         */
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final String getActionBarTitle() {
            return CardDetailFragment.actionBarTitle;
        }

        public final String getStepName() {
            return CardDetailFragment.stepName;
        }

        /**
         * getStepKey and generateSessionId both return the stored step name, the same value as
         * getStepName; all are null until setStepName runs.
         */
        public final String getStepKey() {
            return getStepName();
        }

        public static String generateSessionId() {
            return CardDetailFragment.stepName;
        }

        /**
         * Writes the shared title directly without changing the action bar, unlike initActionBar.
         */
        public final void setActionBarTitle(String str) {
            CardDetailFragment.actionBarTitle = str;
        }
    }

    /**
     * Shared by every CardDetailFragment and by BaseFragment.companion; set by initActionBar,
     * which reads it back from the action bar, or by Companion.setActionBarTitle.
     */
    private static String actionBarTitle;
    /**
     * Shared like actionBarTitle; set only by setStepName.
     */
    private static String stepName;

    private CoordinatorLayout coordinatorLayout;
    public ImageView helpIcon;
    /**
     * Picks the source type: true gives "invitation", false (the default) gives "search".
     */
    private boolean isInvitation = false;

    private ImageView deleteIcon;

    private TextView stepNameView;

    private TextView issuedTypeView;

    private LinearLayout issuedTypeLayout;

    private TextView termsOfUseView;

    private LinearLayout helpDeleteTermsLayout;

    private LinearLayout dataPrivacyLayout;

    private CardView bottomBarCard;
    /**
     * Null until setDataHandler is called; requestData throws a NullPointerException otherwise.
     */
    private TokenInteractor dataHandler;

    private void showIssuedTypeLink(String str) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append((CharSequence) str);
        spannableStringBuilder.append(". ");
        // Start of the link text: for a 10-character str the ". " puts it at 12. The three spans
        // run from there to the end, so only the learn-more part is black, bold (StyleSpan(1)) and
        // underlined; 33 is SPAN_EXCLUSIVE_EXCLUSIVE.
        int length = spannableStringBuilder.length();
        spannableStringBuilder.append((CharSequence) getString(R.string.learn_more));
        spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_color)), length, spannableStringBuilder.length(), 33);
        spannableStringBuilder.setSpan(new StyleSpan(1), length, spannableStringBuilder.length(), 33);
        spannableStringBuilder.setSpan(new UnderlineSpan(), length, spannableStringBuilder.length(), 33);
        this.issuedTypeView.setText(spannableStringBuilder);
        TextView textView = this.issuedTypeView;
        // Screen readers hear the whole visible text followed by the link word.
        AppUtils.setAccessibilityDescription(textView, "" + this.issuedTypeView.getText() + getString(R.string.link));
    }

    private void setupTermsOfUse() {
        // Colors and underlines the whole terms string, then appends it after any text the view
        // already holds.
        SpannableString spannableString = new SpannableString(getString(R.string.terms_of_use));
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_color)), 0, spannableString.length(), 33);
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        this.termsOfUseView.append(spannableString);
        TextView textView = this.termsOfUseView;
        AppUtils.setAccessibilityDescription(textView, "" + this.termsOfUseView.getText() + getString(R.string.link));
        // LinkMovementMethod lets clickable spans in the text react to taps.
        this.termsOfUseView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        // A null AppState throws; notifications are switched on each time a step view is created.
        AppState instance = AppState.Companion.getInstance();
        Intrinsics.checkNotNull(instance);
        instance.setNotificationsEnabled(true);
        // Each required view below throws a NullPointerException if the layout lacks its id;
        // issuedTypeLayout and dataPrivacyLayout are optional and may stay null.
        Intrinsics.checkNotNull(view);
        View findViewById = view.findViewById(R.id.coordinatorLayout);
        Intrinsics.checkNotNullExpressionValue(findViewById, "view!!.findViewById(R.id.coordinatorLayout)");
        this.coordinatorLayout = (CoordinatorLayout) findViewById;
        View findViewById2 = view.findViewById(R.id.tv_step_name);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "view.findViewById(R.id.tv_step_name)");
        this.stepNameView = (TextView) findViewById2;
        View findViewById3 = view.findViewById(R.id.tv_issued_type);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "view.findViewById(R.id.tv_issued_type)");
        this.issuedTypeView = (TextView) findViewById3;
        View findViewById4 = view.findViewById(R.id.help_icon);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "view.findViewById(R.id.help_icon)");
        setHelpIcon((ImageView) findViewById4);
        AppUtils.setAccessibilityDescription(getHelpIcon(), getString(R.string.get_help) + getString(R.string.button));
        View findViewById5 = view.findViewById(R.id.delete_icon);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "view.findViewById(R.id.delete_icon)");
        this.deleteIcon = (ImageView) findViewById5;
        View findViewById6 = view.findViewById(R.id.linear_bottom_bar);
        Intrinsics.checkNotNullExpressionValue(findViewById6, "view.findViewById(R.id.linear_bottom_bar)");
        this.bottomBarCard = (CardView) findViewById6;
        View findViewById7 = view.findViewById(R.id.linear_help_delete_terms_bottom);
        Intrinsics.checkNotNullExpressionValue(findViewById7, "view.findViewById(R.id.l…help_delete_terms_bottom)");
        this.helpDeleteTermsLayout = (LinearLayout) findViewById7;
        // Optional row; when present it starts hidden (8 is View.GONE), and nothing in this class
        // shows it again.
        this.issuedTypeLayout = (LinearLayout) view.findViewById(R.id.linear_issued_type);
        LinearLayout linearLayout = this.issuedTypeLayout;
        if (linearLayout != null) {
            Intrinsics.checkNotNull(linearLayout);
            linearLayout.setVisibility(8);
        }
        View findViewById8 = view.findViewById(R.id.text_terms_use);
        Intrinsics.checkNotNullExpressionValue(findViewById8, "view.findViewById(R.id.text_terms_use)");
        this.termsOfUseView = (TextView) findViewById8;
        this.dataPrivacyLayout = (LinearLayout) view.findViewById(R.id.linear_data_privacy_commitment);
        // Must follow the termsOfUseView assignment, which it reads.
        setupTermsOfUse();
        AppState instance2 = AppState.Companion.getInstance();
        Intrinsics.checkNotNull(instance2);
        // While the flag is set, the screen requests an options menu, whose onPrepareOptionsMenu
        // disables the next item. It also builds a MessageDialog with the edit-card title and the
        // not-editable message, and its ResultCallback clears the flag on either button.
        if (instance2.isReminderEnabled()) {
            setHasOptionsMenu(true);
            new MessageDialog(getActivity(), requireContext().getResources().getString(R.string.edit_card), requireContext().getResources().getString(R.string.message_card_is_not_editable), requireContext().getResources().getString(17039370), new ResultCallback());
        }
    }

    public final String[] getOrganizationNameAndUrl(Organization organization, String str) {
        Intrinsics.checkNotNullParameter(organization, "mOrganization");
        // Slot 0 is the organization's account id; slot 1 is the template id of a matching card,
        // or null if none matches.
        String[] strArr = {organization.getAccountId(), null};
        int size = organization.getCards().size();
        for (int i = 0; i < size; i++) {
            // Case-insensitive match with no break, so the last match wins: cards "Gold" and
            // "GOLD" with str "gold" yield the second card's template id.
            if (StringsKt.equals(organization.getCards().get(i).getCardName(), str, true)) {
                strArr[1] = organization.getCards().get(i).getTemplateId();
            }
        }
        return strArr;
    }

    public final String getSourceType() {
        return this.isInvitation ? "invitation" : "search";
    }

    public final LinearLayout getHelpDeleteTermsLayout() {
        LinearLayout linearLayout = this.helpDeleteTermsLayout;
        if (linearLayout != null) {
            return linearLayout;
        }
        // Throws UninitializedPropertyAccessException before onViewCreated; the return after it is
        // never reached.
        Intrinsics.throwUninitializedPropertyAccessException("linearLayoutHelpDeleteTermsBottom");
        return null;
    }

    public final ImageView getHelpIcon() {
        ImageView imageView = this.helpIcon;
        if (imageView != null) {
            return imageView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mImageViewHelpIcon");
        return null;
    }

    public final void requestData(Context context, String str, String str2, String str3, String str4, String str5, String str6, String str7, String str8) {
        TokenInteractor tokenInteractor = this.dataHandler;
        Intrinsics.checkNotNull(tokenInteractor);
        // This fragment goes in as the ninth argument, between the seventh and eighth strings; a
        // null dataHandler throws first.
        tokenInteractor.requestToken(context, str, str2, str3, str4, str5, str6, str7, this, str8);
    }

    public final String getCurrentActionBarTitle(Context context) {
        Intrinsics.checkNotNullParameter(context, "mContext");
        // The context must be an AppCompatActivity with an action bar and a non-null title, or
        // this throws.
        ActionBar actionBar = ((AppCompatActivity) context).getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        CharSequence title = actionBar.getTitle();
        Objects.requireNonNull(title);
        return String.valueOf(title);
    }

    public final CardView getBottomBarCard() {
        CardView cardView = this.bottomBarCard;
        if (cardView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mCardViewBottomBar");
            cardView = null;
        }
        return cardView;
    }

    public final CoordinatorLayout getCoordinatorLayout() {
        CoordinatorLayout coordinatorLayout2 = this.coordinatorLayout;
        if (coordinatorLayout2 != null) {
            return coordinatorLayout2;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mCoordinatorLayout");
        return null;
    }

    public final boolean isInvitation() {
        return this.isInvitation;
    }

    public final void setDataHandler(TokenInteractor tokenInteractor) {
        this.dataHandler = tokenInteractor;
    }

    public final void setInvitation(boolean z) {
        this.isInvitation = z;
    }

    /**
     * With no contact info, or with email, message and phone all null or empty, only the help icon
     * is hidden and the row keeps its visibility. Any one of them, such as a phone alone, shows
     * both the row and the icon.
     */
    public void updateHelpSection(ContactInfo contactInfo) {
        if (contactInfo == null || (AppUtils.isNullOrEmpty(contactInfo.getEmail()) && AppUtils.isNullOrEmpty(contactInfo.getMessage()) && AppUtils.isNullOrEmpty(contactInfo.getPhone()))) {
            getHelpIcon().setVisibility(8);
            return;
        }
        getHelpDeleteTermsLayout().setVisibility(0);
        getHelpIcon().setVisibility(0);
    }

    public final void setHelpIcon(ImageView imageView) {
        Intrinsics.checkNotNullParameter(imageView, "<set-?>");
        this.helpIcon = imageView;
    }

    public final void setClickListeners(View.OnClickListener onClickListener) {
        // One listener serves the help icon, delete icon, issuance text and terms text, so it must
        // tell them apart by view; any unbound view throws UninitializedPropertyAccessException.
        getHelpIcon().setOnClickListener(onClickListener);
        ImageView imageView = this.deleteIcon;
        TextView textView = null;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mImageViewDeleteIcon");
            imageView = null;
        }
        imageView.setOnClickListener(onClickListener);
        TextView textView2 = this.issuedTypeView;
        if (textView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTvIssuedType");
            textView2 = null;
        }
        textView2.setOnClickListener(onClickListener);
        TextView textView3 = this.termsOfUseView;
        if (textView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTextViewTermsOfUse");
        } else {
            textView = textView3;
        }
        textView.setOnClickListener(onClickListener);
    }

    public void showSnackbar(String str, boolean z) {
        Intrinsics.checkNotNullParameter(str, "mMessage");
        // Throws before onViewCreated; otherwise AppUtils shows the message on the coordinator
        // layout, with the flag passed through.
        CoordinatorLayout coordinatorLayout2 = this.coordinatorLayout;
        if (coordinatorLayout2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mCoordinatorLayout");
            coordinatorLayout2 = null;
        }
        AppUtils.showSnackbarOnLayout(coordinatorLayout2, str, z);
    }

    public final void setStepName(String str) {
        // Written to the static field first, so the Companion and every other instance see the new
        // name, though only this screen's text view changes.
        stepName = str;
        TextView textView = this.stepNameView;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTvStepName");
            textView = null;
        }
        textView.setText(stepName);
        TextView textView2 = this.stepNameView;
        if (textView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTvStepName");
            textView2 = null;
        }
        // Marks the label as a heading so screen readers can jump to it.
        ViewCompat.setAccessibilityHeading(textView2, true);
    }

    public final void initActionBar(Context context, String str) {
        Intrinsics.checkNotNullParameter(context, "mContext");
        AppCompatActivity activity = (AppCompatActivity) context;
        ActionBar actionBar = activity.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar);
        // The cast throws ClassCastException for a context that is not an AppCompatActivity; the
        // up arrow and home are shown, then the title is set.
        actionBar.setDisplayHomeAsUpEnabled(true);
        ActionBar actionBar2 = activity.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar2);
        actionBar2.setDisplayShowHomeEnabled(true);
        ActionBar actionBar3 = activity.getSupportActionBar();
        Intrinsics.checkNotNull(actionBar3);
        actionBar3.setTitle(str);
        // The title is read back into the shared field. If the action bar reports no title,
        // requireNonNull throws inside the try, the error is logged and actionBarTitle keeps its
        // old value.
        try {
            ActionBar actionBar4 = ((AppCompatActivity) context).getSupportActionBar();
            Intrinsics.checkNotNull(actionBar4);
            CharSequence title = actionBar4.getTitle();
            Objects.requireNonNull(title);
            actionBarTitle = String.valueOf(title);
        } catch (Exception e) {
            ErrorLogger.log.error(e);
        }
    }

    public final void sendRegistration(Context context, String appId, String appVersion, String appType, String userToken, String deviceToken, String accountId, String templateId, String region) {
        // Forwards its nine strings to requestData in the same order.
        requestData(context, appId, appVersion, appType, userToken, deviceToken, accountId, templateId, region);
    }

    /** The action bar title the card steps share. */
    public final String getTitle() {
        return actionBarTitle;
    }

    public final LinearLayout getSupportLayout() {
        return getHelpDeleteTermsLayout();
    }

    /**
     * Both return the source-type string from getSourceType, "invitation" or "search".
     */
    public final String getClientToken() {
        return getSourceType();
    }

    public final String getCardRequestType() {
        return getSourceType();
    }

    public final String[] getRegistrationFields(Organization organization, String cardName) {
        // Same array as getOrganizationNameAndUrl: the account id, then the matching template id
        // or null.
        return getOrganizationNameAndUrl(organization, cardName);
    }

    /**
     * The deep-link accessors read and write the same flag as isInvitation.
     */
    public final boolean isDeepLink() {
        return isInvitation();
    }

    public final void setDeepLink(boolean deepLink) {
        setInvitation(deepLink);
    }

    /**
     * Both aliases run updateHelpSection with the same visibility rules.
     */
    public final void setSupportInfo(ContactInfo contactInfo) {
        updateHelpSection(contactInfo);
    }

    public final void updateSupportInfo(ContactInfo contactInfo) {
        updateHelpSection(contactInfo);
    }

    public final void setHeaderTitle(Context context, String title) {
        // Also updates the shared actionBarTitle through initActionBar.
        initActionBar(context, title);
    }

    /** The step screens show the host's toolbar flat, without its shadow. */
    public final void setToolbarFlat(boolean flat) {
        View toolbar = requireActivity().findViewById(R.id.toolbar);
        // requireActivity throws if the fragment is detached; with flat false, or with no
        // R.id.toolbar in the host, the elevation is left as it is.
        if (toolbar != null && flat) {
            toolbar.setElevation(0f);
        }
    }

    public final void hideDataPrivacyCommitment(Context context, boolean z) {
        Intrinsics.checkNotNullParameter(context, "mContext");
        // Any exception is discarded, including a missing privacy row or a context that is not an
        // AppCompatActivity, so the call can stop part-way with no error reported.
        try {
            // The flag chooses the header: true sets the add-card header and false the edit-card
            // one; the privacy row is hidden (View.GONE) either way.
            if (z) {
                initActionBar(context, context.getResources().getString(R.string.add_card_header));
                LinearLayout linearLayout = this.dataPrivacyLayout;
                Intrinsics.checkNotNull(linearLayout);
                linearLayout.setVisibility(8);
                return;
            }
            initActionBar(context, context.getResources().getString(R.string.edit_card));
            LinearLayout linearLayout2 = this.dataPrivacyLayout;
            Intrinsics.checkNotNull(linearLayout2);
            linearLayout2.setVisibility(8);
        } catch (Exception unused) {
        }
    }

    public final void bindIssuanceType(String str, boolean z) {
        String str2;
        Intrinsics.checkNotNullParameter(str, "issuanceType");
        // CardView is a FrameLayout; the bottom bar is made visible (0 is View.VISIBLE) before the
        // text is chosen.
        FrameLayout frameLayout = this.bottomBarCard;
        if (frameLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mCardViewBottomBar");
            frameLayout = null;
        }
        frameLayout.setVisibility(0);
        // Only "self-issued", in any case, yields text; any other type leaves issuedTypeView as it
        // was. For "Self-Issued" the text is the this-card-is string, a space and the self-issued
        // string, followed by the learn-more link.
        if (StringsKt.equals(str, "self-issued", true)) {
            str2 = getString(R.string.this_card_is) + " " + getString(R.string.self_issued);
        } else {
            str2 = "";
        }
        if (!AppUtils.isNullOrEmpty(str2)) {
            showIssuedTypeLink(str2);
        }
        // true hides the delete icon and false shows it.
        if (z) {
            ImageView imageView = this.deleteIcon;
            if (imageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mImageViewDeleteIcon");
                imageView = null;
            }
            imageView.setVisibility(8);
            return;
        }
        ImageView imageView2 = this.deleteIcon;
        if (imageView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mImageViewDeleteIcon");
            imageView2 = null;
        }
        imageView2.setVisibility(0);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        AppState instance = AppState.Companion.getInstance();
        Intrinsics.checkNotNull(instance);
        // While the AppState flag is set, the next item is disabled; a menu without that item is
        // left alone.
        if (instance.isReminderEnabled() && menu.findItem(R.id.next_menu_item) != null) {
            menu.findItem(R.id.next_menu_item).setEnabled(false);
        }
    }
}
