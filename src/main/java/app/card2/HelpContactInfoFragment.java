/*
 * Shows a help screen with the institution's contact details and links to email support or to a
 * card feedback form. createContentView runs a fixed sequence. initViews finds the views and the
 * activity toolbar. setupToolbar stores the action bar's current title in toolbarTitle and
 * replaces it with the help title. readArguments loads the contact model, name and feedback URL,
 * and bindSupportInfo fills or hides each section before setupSupportLinks builds the clickable
 * text. The stored title and the feedback URL decide whether the form link appears, so both must
 * be set before setupSupportLinks runs.
 */
package app.card2;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dorbedex.dorbedex.BaseActivity2;

import io.id123.unionid.R;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.account.ContactInfo;

import app.util.AppUtils;
import androidx.core.view.ViewCompat;
import kotlin.text.StringsKt;

public final class HelpContactInfoFragment extends BaseFragment {
    public static final Companion Companion = new Companion(null);

    public static String defaultHeading = "Get Help Heading";
    public static String TAG = "HelpContactInfo";

    /**
     * These empty defaults are overwritten by readArguments when arguments exist, and a missing
     * key there leaves them null, which isNullOrEmpty tolerates for cardFeedbackUrl.
     */
    private String institutionName = "";
    private String cardFeedbackUrl = "";
    /**
     * Holds the action bar title shown before this screen replaced it, and setupSupportLinks
     * compares it against the edit card, card feedback and empty titles to decide on the form
     * link.
     */
    private String toolbarTitle = "";
    private TextView adminNameText;
    private TextView phoneNumberText;
    private TextView adminMailText;
    private TextView customMessageText;
    private TextView emailSupportLinkText;
    private TextView contactHeadingText;
    private TextView phoneHeadingText;
    private TextView emailHeadingText;
    private LinearLayout supportLayout;
    private LinearLayout contactLayout;
    private LinearLayout phoneNumberLayout;
    private LinearLayout emailLayout;
    private Toolbar toolbar;

    /**
     * Support contact model from the SUPPORT_MODEL argument, and a null value hides the whole
     * support section in bindSupportInfo.
     */
    private ContactInfo contactInfo;

    /**
     * Empty companion type, whose public constructor ignores its marker argument and delegates to
     * the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    @Override
    public void initViews(View view) {
        // The toolbar is looked up in the host activity rather than this fragment's layout, and
        // setupToolbar needs this field set first or it throws an uninitialized-property
        // exception.
        final View viewToolbar = requireActivity().findViewById(R.id.toolbar);
        Intrinsics.checkNotNullExpressionValue(viewToolbar, "requireActivity().findViewById(R.id.toolbar)");
        toolbar = (Toolbar) viewToolbar;
        adminNameText = view.findViewById(R.id.admin_name);
        phoneNumberText = view.findViewById(R.id.phone_number);
        adminMailText = view.findViewById(R.id.admin_mail_id);
        customMessageText = view.findViewById(R.id.custom_msg);
        emailSupportLinkText = view.findViewById(R.id.email_support_link);
        supportLayout = view.findViewById(R.id.linear_support);
        contactLayout = view.findViewById(R.id.linear_contact);
        phoneNumberLayout = view.findViewById(R.id.linear_phone_number);
        emailLayout = view.findViewById(R.id.linear_email);
        contactHeadingText = view.findViewById(R.id.txtContactHeading);
        // The spoken label is the heading text followed by the localized heading suffix, so screen
        // readers announce it as a heading, and the phone and email headings repeat the pattern.
        AppUtils.setAccessibilityText(contactHeadingText, getString(R.string.contact_your_institution) + getString(R.string.Heading));
        phoneHeadingText = view.findViewById(R.id.txtPhoneHeading);
        AppUtils.setAccessibilityText(phoneHeadingText, getString(R.string.phone_number) + getString(R.string.Heading));
        emailHeadingText = view.findViewById(R.id.txtEmailHeading);
        AppUtils.setAccessibilityText(emailHeadingText, getString(R.string.id123_email_address) + getString(R.string.Heading));
    }

    /**
     * Builds the support line as a fixed prefix, a space, a tappable support address, and
     * optionally " or " plus a tappable form link. For example, if the stored previous title
     * equals the card feedback string, the line ends with the form link, while after the edit card
     * screen with an empty feedback URL it ends at the address.
     */
    private final void setupSupportLinks() {
        SpannableString supportInfoLink = new SpannableString(getString(R.string.support_info));
        SpannableString fillOutFormLink = new SpannableString(getString(R.string.fill_out_form));
        // && binds before ||, so the URL check guards only the first StringsKt.h test. Either of the
        // other two tests is enough without a URL. This condition is repeated when appending and
        // both copies must stay identical.
        if (!AppUtils.isNullOrEmpty(cardFeedbackUrl) && StringsKt.equals(toolbarTitle, getResources().getString(R.string.edit_card), true)
                || StringsKt.equals(toolbarTitle, "", true) || StringsKt.equals(toolbarTitle,
                getResources().getString(R.string.card_feedback), true)) {
            // The span covers the whole text, so any tap on it opens the terms fragment, and the
            // URL is read from the field at click time rather than when the span is built, with an
            // empty terms title.
            fillOutFormLink.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    Intrinsics.checkNotNullParameter(view, "widget");
                    HelpContactInfoFragment.openCardFeedback(HelpContactInfoFragment.this,
                            new CardFeedbackTermsFragment(),
                            CardFeedbackTermsFragment.screenName, new Bundle(),
                            HelpContactInfoFragment.getCardFeedbackUrl(HelpContactInfoFragment.this), "");
                }

            }, 0, fillOutFormLink.length(), 0);
            // Colors the form link black and underlines it explicitly, matching the support
            // address below.
            fillOutFormLink.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_color)),
                    0, fillOutFormLink.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            fillOutFormLink.setSpan(new UnderlineSpan(), 0, fillOutFormLink.length(), 0);
        }
        supportInfoLink.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                Intrinsics.checkNotNullParameter(view, "widget");
                // Passes the same support_info text that the link displays to AppUtils.openEmail.
                AppUtils.openEmail(getContext(),
                        getString(R.string.support_info));
            }
        }, 0, supportInfoLink.length(), 0);
        supportInfoLink.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_color)),
                0, supportInfoLink.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        supportInfoLink.setSpan(new UnderlineSpan(), 0, supportInfoLink.length(), 0);
        // append keeps existing text and spans, so each call adds to what the view already holds
        // and this method must run only once per created view.
        emailSupportLinkText.append(getString(R.string.email_support) + " ");
        emailSupportLinkText.append(supportInfoLink);
        if (!AppUtils.isNullOrEmpty(cardFeedbackUrl) && StringsKt.equals(toolbarTitle, getResources().getString(R.string.edit_card), true)
                || StringsKt.equals(toolbarTitle, "", true) || StringsKt.equals(toolbarTitle,
                getResources().getString(R.string.card_feedback), true)) {
            emailSupportLinkText.append(" " + getString(R.string.or_small) + " ");
            emailSupportLinkText.append(fillOutFormLink);
        }
        // Without LinkMovementMethod the TextView ignores taps on its ClickableSpans.
        emailSupportLinkText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Returns Unit.INSTANCE, which the caller ignores, and with no arguments Bundle the fields
     * keep their defaults and contactInfo stays null.
     */
    private final Unit readArguments() {
        if (getArguments() != null) {
            contactInfo = getArguments().getParcelable("SUPPORT_MODEL");
            institutionName = getArguments().getString("INSTITUTION_NAME");
            cardFeedbackUrl = getArguments().getString("CARD_FEED_BACK_URL");
        }
        return Unit.INSTANCE;
    }

    /**
     * Shows the support section only when a contact model exists, then hides each row whose value
     * is empty: no link hides the notes row, no phone hides the phone row, and no email hides the
     * email row. setupSupportLinks runs whether or not a contact model exists.
     */
    private final Unit bindSupportInfo() {
        LinearLayout checksNotNull;
        if (contactInfo != null) {
            checksNotNull = supportLayout;
            Intrinsics.checkNotNull(checksNotNull);
            checksNotNull.setVisibility(View.VISIBLE);
            // The name row shows the institution name from the arguments, not a field of the
            // contact model.
            adminNameText.setText(institutionName);
            Intrinsics.checkNotNull(contactInfo);
            if (!AppUtils.isNullOrEmpty(contactInfo.getLink())) {
                Intrinsics.checkNotNull(customMessageText);
                customMessageText.setText(contactInfo.getLink());
                // Linkify makes the text tappable, and the spoken label appends the localized link
                // suffix.
                AppUtils.linkify(getActivity(), customMessageText);

                AppUtils.setAccessibilityText(customMessageText, contactInfo.getLink() + getString(R.string.link));
            } else {
                LinearLayout notesLayout = contactLayout;
                Intrinsics.checkNotNull(notesLayout);
                notesLayout.setVisibility(View.GONE);

            }
            if (!AppUtils.isNullOrEmpty(contactInfo.getPhoneNumber())) {
                phoneNumberText.setText(contactInfo.getPhoneNumber());
                AppUtils.linkify(getActivity(), phoneNumberText);

                AppUtils.setAccessibilityText(phoneNumberText, contactInfo.getPhoneNumber() + getString(R.string.phone_number));
            } else {
                checksNotNull = phoneNumberLayout;
                Intrinsics.checkNotNull(checksNotNull);
                // 8 is View.GONE, so the hidden row takes no layout space.
                checksNotNull.setVisibility(8);
            }
            if (!AppUtils.isNullOrEmpty(contactInfo.getEmail())) {
                adminMailText.setText(contactInfo.getEmail());
                AppUtils.linkify(getActivity(), adminMailText);

                AppUtils.setAccessibilityText(adminMailText, contactInfo.getEmail() + getString(R.string.link));
            } else {
                checksNotNull = emailLayout;
                Intrinsics.checkNotNull(checksNotNull);
                checksNotNull.setVisibility(8);
            }
        } else {
            checksNotNull = supportLayout;
            Intrinsics.checkNotNull(checksNotNull);
            checksNotNull.setVisibility(8);
        }
        setupSupportLinks();
        return Unit.INSTANCE;
    }

    /**
     * Replaces whatever FragmentContainer holds with the given fragment and records it on the back
     * stack under ScreenName, so Back returns here. The url goes under CARD_FEED_BACK_URL and the
     * title under CARD_TERMS_URL in the passed bundle, which is modified and then becomes the new
     * fragment's arguments.
     */
    private final void showFragment(Fragment fragment, String ScreenName, Bundle values,
                                    String url, String title) {
        FragmentTransaction fragmentTransaction;
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Intrinsics.checkNotNullExpressionValue(fragmentManager, "activity!!.supportFragmentManager");
        fragmentTransaction = fragmentManager.beginTransaction();
        Intrinsics.checkNotNullExpressionValue(fragmentTransaction, "fragmentManager.beginTransaction()");
        values.putString("CARD_FEED_BACK_URL", url);
        values.putString("CARD_TERMS_URL", title);
        fragment.setArguments(values);
        fragmentTransaction.addToBackStack(ScreenName);
        fragmentTransaction.replace(R.id.FragmentContainer, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Enables the up arrow, records the current title and then sets the new one. Reading the title
     * must come before setTitle, or toolbarTitle would hold the help title instead of the previous
     * screen's title.
     */
    private final void setupToolbar(String title) {
        ActionBar actionBar;
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            actionBar = activity.getSupportActionBar();
        }else {
            actionBar = null;
        }
        // Throws a NullPointerException when the fragment has no activity or the activity has no
        // support action bar, and each later lookup repeats this check.
        Intrinsics.checkNotNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            actionBar = activity.getSupportActionBar();
        }else {
            actionBar = null;
        }
        Intrinsics.checkNotNull(actionBar);
        actionBar.setDisplayShowHomeEnabled(true);
        activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            actionBar = activity.getSupportActionBar();
        }else {
            actionBar = null;
        }
        Intrinsics.checkNotNull(actionBar);
        // A null title becomes the text "null" through String.valueOf, which matches none of the
        // titles setupSupportLinks tests.
        toolbarTitle = String.valueOf(actionBar.getTitle());
        activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            actionBar = activity.getSupportActionBar();
        }else {
            actionBar = null;
        }
        Intrinsics.checkNotNull(actionBar);
        actionBar.setTitle(title);
        Toolbar toolbarByPath = toolbar;
        if (toolbarByPath == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
        }
        // The content description and accessibility heading flag let screen readers announce the
        // new title as a heading.
        toolbarByPath.setContentDescription(title);
        Toolbar toolbar2 = toolbar;
        if (toolbar2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
        }
        ViewCompat.setAccessibilityHeading(toolbar2, true);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String checksNotNull;
        Intrinsics.checkNotNull(inflater);
        View view = inflater.inflate(R.layout.fragment_help_contact_info, container, false);
        initViews(view);
        // Without this the fragment never receives onCreateOptionsMenu, so the menu would not be
        // cleared.
        setHasOptionsMenu(true);
        checksNotNull = getResources().getString(R.string.get_help);
        Intrinsics.checkNotNullExpressionValue(checksNotNull, "resources.getString(R.string.get_help)");
        setupToolbar(checksNotNull);
        readArguments();
        bindSupportInfo();
        BaseActivity2.Companion.setActive(false);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // Clearing first removes items added before this call, so the help screen shows no menu
        // actions from earlier screens.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * These static forwarders let the anonymous span in setupSupportLinks reach the private field
     * and method of the given instance.
     */
    public static final String getCardFeedbackUrl(HelpContactInfoFragment $this) {
        return $this.cardFeedbackUrl;
    }

    public static final void openCardFeedback(HelpContactInfoFragment $this, Fragment fragment, String ScreenName,
                                         Bundle values, String url, String title) {
        $this.showFragment(fragment, ScreenName, values, url, title);
    }
}
