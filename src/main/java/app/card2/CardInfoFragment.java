/*
 * Shows one card's stored details and starts the flow to edit or reissue it. createContentView
 * binds the views, copies the header strings from the Card argument, fills the profile photo,
 * signature, expiration line, field list and media grid, then titles the toolbar. That order
 * matters, because every fill step reads view fields and card strings set by the earlier steps.
 * The edit menu calls navigateToCard, which sets the AppState read-only flag and then opens the
 * photo step or sends an issue request. The @Subscribe handlers turn the resulting error or
 * success events into a snackbar or the next step's fragment.
 */
package app.card2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.Card;
import app.account.CardField;
import app.account.OrderedUrl;
import app.card.issue.CardDetailErrorEvent;
import app.card.issue.CardIssueResult;
import app.card.issue.CardResult;
import app.card.issue.CardSubmitter;
import app.dashboard.CardInfoAdapter;
import app.dashboard.MediaAdapter;
import app.database.IdeeDatabaseHelper;
import app.model.user.AuthView;
import app.util.AppUtils;
import app.util.BooleanStateListener;
import app.util.DateUtils;

import com.dorbedex.dorbedex.AppState;

import com.squareup.otto.Subscribe;

import app.image.ImageLoader;

import io.id123.unionid.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import app.util.ErrorLogger;

import app.account.SharedPreferenceData;

import app.signature.SignatureHelper;

/**
 * Receives media taps from MediaAdapter through onDrawableSelected. It passes itself as the
 * AuthView argument when it sends an issue request.
 */
public final class CardInfoFragment extends BaseFragment implements MediaAdapter.MediaClickListener, BooleanStateListener {
    /**
     * Static holder whose only member reads the private heading string.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * Fixed text, used both as the value returned by Companion.getHeading and as the initial
     * fragmentTag.
     */
    private static String heading = "Card Information Heading";
    /**
     * Public and mutable. It starts equal to heading, and nothing here changes it.
     */
    public static String fragmentTag = heading;
    /**
     * The card being shown. loadCardData fills it from the arguments, and issueCard replaces it.
     * Every read checks for null and throws UninitializedPropertyAccessException naming "card"
     * when it is unset.
     */
    private Card card;
    private TextView mLabelInstitute;
    private ImageView mImageViewDigitalSignatureVertical;
    private LinearLayout mLinearLayoutParentRecyclerView;
    private ImageView mImageViewMedia;
    private View mViewBgMedia;
    private ImageView mImageViewMediaPlaceholder;
    private RecyclerView mRecyclerView;
    private CoordinatorLayout mCoordinator;
    private RecyclerView mRvConfirmationFields;
    private TextView mSignatureLabel;
    private TextView mTvExpirationLabel;
    private TextView mTvExpirationValue;
    private ImageView mImageViewProfileImage;
    private RelativeLayout mRelativeProfile;
    private TextView mTextViewStepName;
    private TextView mTvTemplateName;
    private TextView mTvOrganisationType;
    private TextView mTvInstituteName;
    private NestedScrollView mNestedScrollView;
    private boolean cardEditable;
    /**
     * Value of the first field typed "picture" with key "thumb", found by populateCardViews. It
     * stays null when no such field exists, and loadProfileImage then hides the profile area.
     */
    private String profileImageUrl;
    /**
     * loadCardData sets these three strings. populateCardViews writes each one to its TextView
     * unless it is exactly empty, in which case the view keeps its layout text.
     */
    private String instituteName;
    private String organisationType;
    private String templateName;
    private Toolbar mToolbar;
    /**
     * Preference store used to read the user token, device token and default region. issueCard
     * replaces it with the instance passed in.
     */
    private SharedPreferenceData userPrefs = new SharedPreferenceData();
    /**
     * Checks whether a signature is stored for a card id and renders it as a bitmap for
     * showDigitalSignature.
     */
    private SignatureHelper signatureRenderer = new SignatureHelper();
    private boolean refreshRequired;

    /**
     * Copies the "CARD_MODEL" parcelable into card and derives the three header strings from it.
     * Without arguments it does nothing, and populateCardViews then throws on the unset card. A
     * missing parcelable, or a null name, title or organization, fails at once on the not-null
     * checks rather than later in the views.
     */
    private final Unit loadCardData() {
        if (getArguments() != null) {
            Parcelable arg = requireArguments().getParcelable("CARD_MODEL");
            Intrinsics.checkNotNull(arg);
            this.card = (Card) arg;
            Card card = this.card;
            Card card2 = null;
            if (card == null) {
                Intrinsics.throwUninitializedPropertyAccessException("card");
                card = null;
            }
            String cardName = card.getCardName();
            Intrinsics.checkNotNullExpressionValue(cardName, "card.cardName");
            Locale ROOT = Locale.ROOT;
            Intrinsics.checkNotNullExpressionValue(ROOT, "ROOT");
            // Locale.ROOT keeps the result independent of the device language, so "student id"
            // always becomes "STUDENT ID" even on a locale with special casing rules for i.
            String upperCase = cardName.toUpperCase(ROOT);
            Intrinsics.checkNotNullExpressionValue(upperCase, "this as java.lang.String).toUpperCase(locale)");
            this.templateName = upperCase;
            Card card3 = this.card;
            if (card3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("card");
                card3 = null;
            }
            String cardTitle = card3.getCardTitle();
            Intrinsics.checkNotNullExpressionValue(cardTitle, "card.cardTitle");
            this.instituteName = cardTitle;
            Card card4 = this.card;
            if (card4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("card");
            } else {
                card2 = card4;
            }
            String organization = card2.getOrganization();
            Intrinsics.checkNotNullExpressionValue(organization, "card.organization");
            this.organisationType = organization;
        }
        return Unit.INSTANCE;
    }

    /**
     * Fills every visible part of the screen from card. It needs onViewCreated to have bound the
     * views and loadCardData to have set card and the header strings, otherwise it throws
     * UninitializedPropertyAccessException. Order: step title, scroll bar, profile photo (gated by
     * active status), signature, expiration line, header texts, field list, media grid, then
     * labels in the card's own language.
     */
    private final void populateCardViews() {
        Card card;
        Card card2;
        Card card3;
        Card card4;
        boolean z2;
        TextView t;
        TextView textView = this.mTextViewStepName;
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTextViewStepName");
            textView = null;
        }
        textView.setText(requireContext().getResources().getString(R.string.your_card_information));
        TextView textView2 = this.mTextViewStepName;
        if (textView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTextViewStepName");
            textView2 = null;
        }
        // Marks the step title as a heading so screen readers can jump to it.
        ViewCompat.setAccessibilityHeading(textView2, true);
        enableScrollBar();
        Card card5 = this.card;
        if (card5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("card");
            card5 = null;
        }
        card5.getCardFields();
        Card card6 = this.card;
        if (card6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("card");
            card6 = null;
        }
        // Scans fields in list order and stops at the first match, so only one photo URL is ever
        // used. For fields [picture/full, PICTURE/Thumb] the second one's value is taken, because
        // both comparisons ignore case.
        Iterator<CardField> it = card6.getCardFields().iterator();
        while (it.hasNext()) {
            CardField next = it.next();
            // The type is checked for null or empty before comparing. The key goes straight into
            // StringsKt.equals, which treats a null key as unequal to "thumb".
            if (!AppUtils.isNullOrEmpty(next.getFieldType()) && StringsKt.equals(next.getFieldType(), "picture", true) && StringsKt.equals(next.getFieldKey(), "thumb", true)) {
                this.profileImageUrl = next.getFieldValue();
                break;
            }
        }
        Card card7 = this.card;
        if (card7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("card");
            card = null;
        } else {
            card = card7;
        }
        // A checkCardActive of "false" in any case turns the active gate off, and the photo always
        // loads. Otherwise the photo loads only when cardDesign.cardActive is non-null and true.
        // When it is null or false, loadProfileImage is never called, and the profile area stays
        // as inflated, neither filled nor hidden.
        if (StringsKt.equals(card.getCheckCardActive(), "false", true)) {
            loadProfileImage();
        } else {
            Card card8 = this.card;
            if (card8 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("card");
                card2 = null;
            } else {
                card2 = card8;
            }
            if (card2.getCardDesign().getCardActive() != null) {
                Card card9 = this.card;
                if (card9 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("card");
                    card3 = null;
                } else {
                    card3 = card9;
                }
                Boolean e = card3.getCardDesign().getCardActive();
                Intrinsics.checkNotNullExpressionValue(e, "card.cardDesign.cardActive");
                if (e.booleanValue()) {
                    loadProfileImage();
                }
            }
        }
        // Runs regardless of the active gate, so a signature can show on an inactive card.
        showDigitalSignature();
        Card card10 = this.card;
        if (card10 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("card");
            card10 = null;
        }
        // The expiration line appears only when there is a non-empty date and showExpiration is
        // true. A null showExpiration throws here, because this check sits outside the try below.
        if (!AppUtils.isNullOrEmpty(card10.getExpirationDate())) {
            Card card11 = this.card;
            if (card11 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("card");
                card11 = null;
            }
            Boolean K = card11.getShowExpiration();
            Intrinsics.checkNotNullExpressionValue(K, "card.showExpiration");
            if (K.booleanValue()) {
                // Any failure while formatting or setting the date is logged. The label and value
                // then keep their inflated visibility, so a bad date never shows half a line.
                try {
                    StringBuilder sb = new StringBuilder();
                    Card card12 = this.card;
                    if (card12 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("card");
                        card12 = null;
                    }
                    // Boolean.parseBoolean gives true only for "true" in any case. A null or other
                    // value takes this branch, which builds "<month dd, yyyy> at <TIME WITH ZONE>"
                    // from getTimeWithTimeZone, for example turning "pm" into "PM".
                    if (!Boolean.parseBoolean(card12.getShowLocalTime())) {
                        String format = new DateUtils().getTimeWithTimeZone(card12.getExpirationDate());
                        DateUtils dateUtils = new DateUtils();
                        if (card12 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("card");
                            card12 = null;
                        }
                        sb.append(dateUtils.formatDate(card12.getExpirationDate(), "MMMM dd, yyyy"));
                        sb.append(" at ");
                        Intrinsics.checkNotNullExpressionValue(format, "mDateWithTimeZone");
                        // The no-argument toUpperCase uses the device's default locale, unlike the
                        // Locale.ROOT call in loadCardData.
                        String upperCase = format.toUpperCase();
                        Intrinsics.checkNotNullExpressionValue(upperCase, "this as java.lang.String).toUpperCase()");
                        sb.append(upperCase);
                    } else {
                        // Local-time branch. The time part becomes "<local time> (<GMT offset>)",
                        // is uppercased, and follows the local date and " at ".
                        StringBuilder append = new StringBuilder().append(new DateUtils().getLocalTime(card12.getExpirationDate())).append(" (");
                        String format2 = append.append(AppUtils.getGmtOffsetString()).append(')').toString();
                        DateUtils dateUtils2 = new DateUtils();
                        if (card12 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("card");
                            card12 = null;
                        }
                        sb.append(dateUtils2.getLocalDate(card12.getExpirationDate()));
                        sb.append(" at ");
                        String upperCase2 = format2.toUpperCase();
                        Intrinsics.checkNotNullExpressionValue(upperCase2, "this as java.lang.String).toUpperCase()");
                        sb.append(upperCase2);
                    }
                    // 0 is View.VISIBLE. Both views are shown only after the whole string has been
                    // built without an exception.
                    TextView textView3 = this.mTvExpirationLabel;
                    if (textView3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mTvExpirationLabel");
                        textView3 = null;
                    }
                    textView3.setVisibility(0);
                    TextView textView4 = this.mTvExpirationValue;
                    if (textView4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mTvExpirationValue");
                        textView4 = null;
                    }
                    textView4.setVisibility(0);
                    TextView textView5 = this.mTvExpirationValue;
                    if (textView5 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mTvExpirationValue");
                        textView5 = null;
                    }
                    textView5.setText(sb.toString());
                } catch (Exception e2) {
                    ErrorLogger.INSTANCE.log(e2);
                }
            }
        }
        // Only an exact empty string is skipped. A null value cannot reach this point, because
        // loadCardData rejects null name, title and organization.
        String str = this.instituteName;
        if (str == null) {
            Intrinsics.throwUninitializedPropertyAccessException("instituteName");
            str = null;
        }
        if (!Intrinsics.areEqual(str, "")) {
            TextView textView6 = this.mTvInstituteName;
            if (textView6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvInstituteName");
                t = null;
            } else {
                t = textView6;
            }
            String str2 = this.instituteName;
            if (str2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("instituteName");
                str2 = null;
            }
            t.setText(str2);
        }
        String str3 = this.organisationType;
        if (str3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("organisationType");
            str3 = null;
        }
        if (!Intrinsics.areEqual(str3, "")) {
            TextView textView7 = this.mTvOrganisationType;
            if (textView7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvOrganisationType");
                textView7 = null;
            }
            String str4 = this.organisationType;
            if (str4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("organisationType");
                str4 = null;
            }
            textView7.setText(str4);
        }
        String str5 = this.templateName;
        if (str5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("templateName");
            str5 = null;
        }
        if (!Intrinsics.areEqual(str5, "")) {
            TextView textView8 = this.mTvTemplateName;
            if (textView8 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mTvTemplateName");
                textView8 = null;
            }
            String str6 = this.templateName;
            if (str6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("templateName");
                str6 = null;
            }
            textView8.setText(str6);
        }
        // Sets up the vertical list of card fields shown below the header.
        Context thisContext = getContext();
        LinearLayoutManager llm = new LinearLayoutManager(thisContext);
        RecyclerView recyclerView = this.mRvConfirmationFields;
        if (recyclerView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRvConfirmationFields");
            recyclerView = null;
        }
        recyclerView.setLayoutManager(llm);
        Card card13 = this.card;
        if (card13 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("card");
            card4 = null;
        } else {
            card4 = card13;
        }
        ArrayList<CardField> list = card4.getCardFields();
        // Keeps fields that have a key and at least a label or a value. Examples: key "name" with
        // a null label and value "A" is kept. A null key is dropped. Key "x" with both label and
        // value null is dropped.
        ArrayList<CardField> filteredList = new ArrayList<>();
        for (CardField item : list) {
            CardField it2 = item;
            if (it2.getFieldKey() != null && (it2.getFieldLabel() != null || it2.getFieldValue() != null)) {
                z2 = true;
            } else {
                z2 = false;
            }
            if (z2) {
                filteredList.add(item);
            }
        }
        // The adapter gets the filtered fields plus the whole card, so it can read card-level
        // settings while binding rows.
        CardInfoAdapter cardDetailsRecyclerAdapter = new CardInfoAdapter(getContext(), filteredList, this.card);
        RecyclerView recyclerView2 = this.mRvConfirmationFields;
        if (recyclerView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRvConfirmationFields");
            recyclerView2 = null;
        }
        recyclerView2.setAdapter(cardDetailsRecyclerAdapter);
        // Runs after the field list so the media grid is configured last among the content
        // sections.
        setupMediaGrid();
        TextView textView9 = this.mLabelInstitute;
        if (textView9 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mLabelInstitute");
            textView9 = null;
        }
        Context context = getContext();
        Card card14 = this.card;
        if (card14 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("card");
            card14 = null;
        }
        // These three labels are resolved from resources built for the card design's language, not
        // from the app's current locale. A card in another language therefore shows its own labels
        // for institution, digital signature and expiration.
        textView9.setText(AppUtils.createLocalizedResources(context, card14.getCardDesign().getLanguage()).getString(R.string.institution));
        TextView textView10 = this.mSignatureLabel;
        if (textView10 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mSignatureLabel");
            textView10 = null;
        }
        Context context2 = getContext();
        Card card15 = this.card;
        if (card15 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("card");
            card2 = null;
        } else {
            card2 = card15;
        }
        textView10.setText(AppUtils.createLocalizedResources(context2, card2.getCardDesign().getLanguage()).getString(R.string.digital_signature));
        TextView textView11 = this.mTvExpirationLabel;
        if (textView11 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTvExpirationLabel");
            textView11 = null;
        }
        Context context3 = getContext();
        Card card16 = this.card;
        if (card16 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("card");
            card3 = null;
        } else {
            card3 = card16;
        }
        textView11.setText(AppUtils.createLocalizedResources(context3, card3.getCardDesign().getLanguage()).getString(R.string.card_expiration));
    }

    /**
     * With no photo URL, the profile RelativeLayout is hidden. Otherwise loading is posted to the
     * ImageView's queue and the method returns without touching the layout's visibility.
     */
    private final void loadProfileImage() {
        if (!AppUtils.isNullOrEmpty(this.profileImageUrl)) {
            ImageView imageView = this.mImageViewProfileImage;
            if (imageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mImageViewProfileImage");
                imageView = null;
            }
            final CardInfoFragment fragment = this;
            // Load once the view is laid out so its size is known
            imageView.post(new Runnable() {
                @Override
                public final void run() {
                    CardInfoFragment.showProfileImage(fragment);
                }
            });
            return;
        }
        // 8 is View.GONE, so the empty space is removed from the layout rather than just left
        // blank.
        RelativeLayout relativeLayout = this.mRelativeProfile;
        if (relativeLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRelativeProfile");
            relativeLayout = null;
        }
        relativeLayout.setVisibility(8);
    }

    /**
     * Static helper run from the posted Runnable. It reads the view's height and width at run time
     * and passes them to the loader in that order: height before width.
     */
    private static final void showProfileImage(CardInfoFragment fragment) {
        ImageView imageView;
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        ImageLoader instance = ImageLoader.getInstance();
        String str = fragment.profileImageUrl;
        ImageView imageView2 = fragment.mImageViewProfileImage;
        ImageView imageView3 = null;
        if (imageView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mImageViewProfileImage");
            imageView = null;
        } else {
            imageView = imageView2;
        }
        ImageView imageView4 = fragment.mImageViewProfileImage;
        if (imageView4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mImageViewProfileImage");
            imageView4 = null;
        }
        int height = imageView4.getHeight();
        ImageView imageView5 = fragment.mImageViewProfileImage;
        if (imageView5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mImageViewProfileImage");
        } else {
            imageView3 = imageView5;
        }
        // Both listener callbacks do nothing here, so the profile photo has no placeholder or
        // loading state of its own.
        instance.load(str, imageView, height, imageView3.getWidth(), 0, new ImageLoader.ImageLoadListener() {
            @Override
            public void onLoadStarted() {
            }

            @Override
            public void onLoadSuccess(Bitmap bitmap) {
                Intrinsics.checkNotNullParameter(bitmap, "bitmap");
            }
        });
    }

    /**
     * Shows the media section only when the card has media with at least one ordered URL. It then
     * attaches a three-column grid with MediaAdapter, using this fragment as the click listener,
     * and posts loading of the first item into the large preview. In every other case the section
     * is hidden. Any exception is dropped silently and leaves the section as inflated.
     */
    private final void setupMediaGrid() {
        Card card2;
        try {
            Card card4 = this.card;
            LinearLayout linearLayout = null;
            if (card4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("card");
                card4 = null;
            }
            // A null media object, or a null ordered-URL list (the call on it throws and the catch
            // swallows it), counts as "no media" only in the first case. In the second case
            // nothing is hidden or shown.
            if (card4.getMedia() != null) {
                Card card5 = this.card;
                if (card5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("card");
                    card5 = null;
                }
                if (card5.getMedia().getOrderedUrls().size() != 0) {
                    LinearLayout linearLayout2 = this.mLinearLayoutParentRecyclerView;
                    if (linearLayout2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mLinearLayoutParentRecyclerView");
                        linearLayout2 = null;
                    }
                    // 0 is View.VISIBLE. The section is shown before the adapter is attached.
                    linearLayout2.setVisibility(0);
                    Context mContext = getContext();
                    Context activity = requireContext();
                    // Fixed at three columns per row, whatever the number of media items.
                    GridLayoutManager mLayoutManager = new GridLayoutManager(activity, 3);
                    RecyclerView recyclerView = this.mRecyclerView;
                    if (recyclerView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
                        recyclerView = null;
                    }
                    recyclerView.setLayoutManager(mLayoutManager);
                    Intrinsics.checkNotNull(mContext);
                    Card card6 = this.card;
                    if (card6 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("card");
                        card2 = null;
                    } else {
                        card2 = card6;
                    }
                    List<OrderedUrl> mList = card2.getMedia().getOrderedUrls();
                    MediaAdapter mAdapter = new MediaAdapter(mContext, mList, this);
                    RecyclerView recyclerView2 = this.mRecyclerView;
                    if (recyclerView2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mRecyclerView");
                        recyclerView2 = null;
                    }
                    recyclerView2.setAdapter(mAdapter);
                    ImageView imageView = this.mImageViewMedia;
                    if (imageView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mImageViewMedia");
                        imageView = null;
                    }
                    final CardInfoFragment fragment = this;
                    // Posted for the same reason as the profile photo: the preview's height and
                    // width are read when the Runnable runs.
                    imageView.post(new Runnable() {
                        @Override
                        public final void run() {
                            CardInfoFragment.showFirstMediaImage(fragment);
                        }
                    });
                    return;
                }
            }
            // Reached when media is null or the ordered list is empty. 8 is View.GONE.
            LinearLayout linearLayout3 = this.mLinearLayoutParentRecyclerView;
            if (linearLayout3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mLinearLayoutParentRecyclerView");
            } else {
                linearLayout = linearLayout3;
            }
            linearLayout.setVisibility(8);
        } catch (Exception e) {
        }
    }

    /**
     * Loads the first ordered URL into the large media view. It relies on setupMediaGrid having
     * found a non-empty list before posting, because get(0) on an empty list would throw here,
     * outside any try.
     */
    private static final void showFirstMediaImage(final CardInfoFragment fragment) {
        Card card;
        ImageView imageView2;
        Intrinsics.checkNotNullParameter(fragment, "this$0");
        ImageLoader instance = ImageLoader.getInstance();
        Card card2 = fragment.card;
        ImageView imageView3 = null;
        if (card2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("card");
            card = null;
        } else {
            card = card2;
        }
        // Always the item at index 0. Later taps on the grid replace the shown image through
        // onDrawableSelected.
        String url = card.getMedia().getOrderedUrls().get(0).getUrl();
        ImageView imageView4 = fragment.mImageViewMedia;
        if (imageView4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mImageViewMedia");
            imageView2 = null;
        } else {
            imageView2 = imageView4;
        }
        ImageView imageView5 = fragment.mImageViewMedia;
        if (imageView5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mImageViewMedia");
            imageView5 = null;
        }
        int height = imageView5.getHeight();
        ImageView imageView6 = fragment.mImageViewMedia;
        if (imageView6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mImageViewMedia");
        } else {
            imageView3 = imageView6;
        }
        instance.load(url, imageView2, height, imageView3.getWidth(), 0, new ImageLoader.ImageLoadListener() {
            // When loading starts, the background and placeholder appear over the preview area.
            @Override
            public void onLoadStarted() {
                View view;
                ImageView imageView7;
                view = fragment.mViewBgMedia;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mViewBgMedia");
                    view = null;
                }
                view.setVisibility(0);
                imageView7 = fragment.mImageViewMediaPlaceholder;
                if (imageView7 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mImageViewMediaPlaceholder");
                    imageView7 = null;
                }
                imageView7.setVisibility(0);
            }

            // Both overlays are hidden only on success. Only start and success are handled here,
            // so after a failed load the overlays stay visible.
            @Override
            public void onLoadSuccess(Bitmap bitmap) {
                View view;
                ImageView imageView7;
                Intrinsics.checkNotNullParameter(bitmap, "bitmap");
                view = fragment.mViewBgMedia;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mViewBgMedia");
                    view = null;
                }
                view.setVisibility(8);
                imageView7 = fragment.mImageViewMediaPlaceholder;
                if (imageView7 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mImageViewMediaPlaceholder");
                    imageView7 = null;
                }
                imageView7.setVisibility(8);
            }
        });
    }

    /**
     * Shows the signature image and its label only when three conditions hold: a signature is
     * stored for the card id, the design's signature flag is true, and the helper returns a
     * non-null bitmap. Every other outcome hides both views with View.GONE. Any exception,
     * including a null signature flag, is logged and leaves both views as they were.
     */
    private final void showDigitalSignature() {
        Card card2;
        Card card3;
        try {
            ImageView imageView = this.mImageViewDigitalSignatureVertical;
            TextView textView = null;
            if (imageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mImageViewDigitalSignatureVertical");
                imageView = null;
            }
            // The two strings are joined directly, with no separator, to form the image's spoken
            // description.
            AppUtils.setAccessibilityDescription(imageView, getString(R.string.signature) + getString(R.string.image));
            SignatureHelper signatureHelper = this.signatureRenderer;
            Context context = getContext();
            Card card6 = this.card;
            if (card6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("card");
                card6 = null;
            }
            // The stored-signature check comes first, so a card whose design asks for a signature
            // still hides the area when none has been saved.
            if (signatureHelper.hasSignature(context, card6.getCardId())) {
                Card card7 = this.card;
                if (card7 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("card");
                    card2 = null;
                } else {
                    card2 = card7;
                }
                Boolean A = card2.getCardDesign().getSignature();
                Intrinsics.checkNotNullExpressionValue(A, "card.cardDesign.signature");
                if (A.booleanValue()) {
                    SignatureHelper signatureHelper2 = this.signatureRenderer;
                    Context context2 = getContext();
                    Card card8 = this.card;
                    if (card8 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("card");
                        card3 = null;
                    } else {
                        card3 = card8;
                    }
                    // Renders the stored signature for this card id, with 2 passed as the second
                    // argument.
                    Bitmap e = signatureHelper2.getSignatureBitmap(context2, 2, card3.getCardId());
                    if (e != null) {
                        ImageView imageView2 = this.mImageViewDigitalSignatureVertical;
                        if (imageView2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mImageViewDigitalSignatureVertical");
                            imageView2 = null;
                        }
                        imageView2.setVisibility(0);
                        TextView textView2 = this.mSignatureLabel;
                        if (textView2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mSignatureLabel");
                            textView2 = null;
                        }
                        textView2.setVisibility(0);
                        ImageView imageView3 = this.mImageViewDigitalSignatureVertical;
                        if (imageView3 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mImageViewDigitalSignatureVertical");
                            imageView3 = null;
                        }
                        imageView3.setImageBitmap(e);
                        return;
                    } else {
                        ImageView imageView4 = this.mImageViewDigitalSignatureVertical;
                        if (imageView4 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mImageViewDigitalSignatureVertical");
                            imageView4 = null;
                        }
                        imageView4.setVisibility(8);
                        TextView textView3 = this.mSignatureLabel;
                        if (textView3 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mSignatureLabel");
                        } else {
                            textView = textView3;
                        }
                        textView.setVisibility(8);
                        return;
                    }
                } else {
                    ImageView imageView5 = this.mImageViewDigitalSignatureVertical;
                    if (imageView5 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mImageViewDigitalSignatureVertical");
                        imageView5 = null;
                    }
                    imageView5.setVisibility(8);
                    TextView textView4 = this.mSignatureLabel;
                    if (textView4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mSignatureLabel");
                    } else {
                        textView = textView4;
                    }
                    textView.setVisibility(8);
                    return;
                }
            } else {
                ImageView imageView6 = this.mImageViewDigitalSignatureVertical;
                if (imageView6 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mImageViewDigitalSignatureVertical");
                    imageView6 = null;
                }
                imageView6.setVisibility(8);
                TextView textView5 = this.mSignatureLabel;
                if (textView5 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mSignatureLabel");
                } else {
                    textView = textView5;
                }
                textView.setVisibility(8);
                return;
            }
        } catch (Exception e2) {
            ErrorLogger.INSTANCE.log(e2);
        }
    }

    /**
     * Needs the host to be an AppCompatActivity with a support action bar. Otherwise the cast or a
     * not-null check throws. It sets the up arrow, the home display and the title, then gives the
     * toolbar the same text as its description and marks it as a heading. mToolbar must already be
     * set by onViewCreated.
     */
    private final void setupToolbar(String barHeading) {
        AppCompatActivity toolbarActivity = (AppCompatActivity) getActivity();
        Intrinsics.checkNotNull(toolbarActivity);
        ActionBar supportActionBar = toolbarActivity.getSupportActionBar();
        Intrinsics.checkNotNull(supportActionBar);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        AppCompatActivity toolbarActivity2 = (AppCompatActivity) getActivity();
        Intrinsics.checkNotNull(toolbarActivity2);
        ActionBar supportActionBar2 = toolbarActivity2.getSupportActionBar();
        Intrinsics.checkNotNull(supportActionBar2);
        supportActionBar2.setDisplayShowHomeEnabled(true);
        AppCompatActivity toolbarActivity3 = (AppCompatActivity) getActivity();
        Intrinsics.checkNotNull(toolbarActivity3);
        ActionBar supportActionBar3 = toolbarActivity3.getSupportActionBar();
        Intrinsics.checkNotNull(supportActionBar3);
        supportActionBar3.setTitle(barHeading);
        Toolbar toolbar = this.mToolbar;
        Toolbar toolbar2 = null;
        if (toolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbar = null;
        }
        toolbar.setContentDescription(barHeading);
        Toolbar toolbar3 = this.mToolbar;
        if (toolbar3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
        } else {
            toolbar2 = toolbar3;
        }
        // Lets screen readers treat the toolbar title as a heading, matching the step title inside
        // the content.
        ViewCompat.setAccessibilityHeading(toolbar2, true);
    }

    /**
     * Turns on the vertical scroll bar for the content. Any failure, such as the view not being
     * bound, is ignored.
     */
    private final void enableScrollBar() {
        try {
            NestedScrollView nestedScrollView = this.mNestedScrollView;
            if (nestedScrollView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mNestedScrollView");
                nestedScrollView = null;
            }
            nestedScrollView.setVerticalScrollBarEnabled(true);
        } catch (Exception e) {
        }
    }

    /**
     * Takes only the root view and is called directly by createContentView, so every field below
     * is set before populateCardViews runs. The toolbar is looked up in the activity, not in this
     * fragment's layout. Each lookup throws on a missing id, so a layout without one of these ids
     * fails here at once.
     */
    @Override
    public void onViewCreated(View view) {
        View findViewById = requireActivity().findViewById(R.id.toolbar);
        Intrinsics.checkNotNullExpressionValue(findViewById, "requireActivity().findViewById(R.id.toolbar)");
        this.mToolbar = (Toolbar) findViewById;
        Toolbar toolbar = this.mToolbar;
        if (toolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            toolbar = null;
        }
        // 1 is View.IMPORTANT_FOR_ACCESSIBILITY_YES, which makes sure screen readers visit the
        // toolbar.
        toolbar.setImportantForAccessibility(1);
        Intrinsics.checkNotNull(view);
        View findViewById2 = view.findViewById(R.id.nested_scrollview);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "view!!.findViewById(R.id.nested_scrollview)");
        this.mNestedScrollView = (NestedScrollView) findViewById2;
        View findViewById3 = view.findViewById(R.id.institute_name);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "view.findViewById(R.id.institute_name)");
        this.mTvInstituteName = (TextView) findViewById3;
        View findViewById4 = view.findViewById(R.id.tv_step_name);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "view.findViewById(R.id.tv_step_name)");
        this.mTextViewStepName = (TextView) findViewById4;
        View findViewById5 = view.findViewById(R.id.tv_organisation_type);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "view.findViewById(R.id.tv_organisation_type)");
        this.mTvOrganisationType = (TextView) findViewById5;
        View findViewById6 = view.findViewById(R.id.tv_template_name);
        Intrinsics.checkNotNullExpressionValue(findViewById6, "view.findViewById(R.id.tv_template_name)");
        this.mTvTemplateName = (TextView) findViewById6;
        View findViewById7 = view.findViewById(R.id.iv_profile_image);
        Intrinsics.checkNotNullExpressionValue(findViewById7, "view.findViewById(R.id.iv_profile_image)");
        this.mImageViewProfileImage = (ImageView) findViewById7;
        View findViewById8 = view.findViewById(R.id.layout_confirm_page_card_image);
        Intrinsics.checkNotNullExpressionValue(findViewById8, "view.findViewById(R.id.l…_confirm_page_card_image)");
        this.mRelativeProfile = (RelativeLayout) findViewById8;
        View findViewById9 = view.findViewById(R.id.rv_confirmation_fields);
        Intrinsics.checkNotNullExpressionValue(findViewById9, "view.findViewById(R.id.rv_confirmation_fields)");
        this.mRvConfirmationFields = (RecyclerView) findViewById9;
        View findViewById10 = view.findViewById(R.id.txt_signature_label);
        Intrinsics.checkNotNullExpressionValue(findViewById10, "view.findViewById(R.id.txt_signature_label)");
        this.mSignatureLabel = (TextView) findViewById10;
        View findViewById11 = view.findViewById(R.id.digital_sig_image_vertical);
        Intrinsics.checkNotNullExpressionValue(findViewById11, "view.findViewById(R.id.digital_sig_image_vertical)");
        this.mImageViewDigitalSignatureVertical = (ImageView) findViewById11;
        View findViewById12 = view.findViewById(R.id.recycle_view_layout);
        Intrinsics.checkNotNullExpressionValue(findViewById12, "view.findViewById(R.id.recycle_view_layout)");
        this.mLinearLayoutParentRecyclerView = (LinearLayout) findViewById12;
        View findViewById13 = view.findViewById(R.id.recycle_view);
        Intrinsics.checkNotNullExpressionValue(findViewById13, "view.findViewById(R.id.recycle_view)");
        this.mRecyclerView = (RecyclerView) findViewById13;
        View findViewById14 = view.findViewById(R.id.image_view_media);
        Intrinsics.checkNotNullExpressionValue(findViewById14, "view.findViewById(R.id.image_view_media)");
        this.mImageViewMedia = (ImageView) findViewById14;
        View findViewById15 = view.findViewById(R.id.view_bg_image_media);
        Intrinsics.checkNotNullExpressionValue(findViewById15, "view.findViewById(R.id.view_bg_image_media)");
        this.mViewBgMedia = findViewById15;
        View findViewById16 = view.findViewById(R.id.media_placeholder);
        Intrinsics.checkNotNullExpressionValue(findViewById16, "view.findViewById(R.id.media_placeholder)");
        this.mImageViewMediaPlaceholder = (ImageView) findViewById16;
        View findViewById17 = view.findViewById(R.id.tv_expiration_label);
        Intrinsics.checkNotNullExpressionValue(findViewById17, "view.findViewById(R.id.tv_expiration_label)");
        this.mTvExpirationLabel = (TextView) findViewById17;
        View findViewById18 = view.findViewById(R.id.tv_expiration_value);
        Intrinsics.checkNotNullExpressionValue(findViewById18, "view.findViewById(R.id.tv_expiration_value)");
        this.mTvExpirationValue = (TextView) findViewById18;
        ImageView imageView = this.mImageViewProfileImage;
        if (imageView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mImageViewProfileImage");
            imageView = null;
        }
        Activity activity = getActivity();
        Resources resources;
        // Gets no description when the fragment has no activity, instead of failing to read the
        // string.
        imageView.setContentDescription((activity == null || (resources = activity.getResources()) == null) ? null : resources.getString(R.string.id123_double_tap_to_card_photo));
        View findViewById19 = view.findViewById(R.id.label_institution);
        Intrinsics.checkNotNullExpressionValue(findViewById19, "view.findViewById(R.id.label_institution)");
        this.mLabelInstitute = (TextView) findViewById19;
        View findViewById20 = view.findViewById(R.id.coordinatorLayout);
        Intrinsics.checkNotNullExpressionValue(findViewById20, "view.findViewById(R.id.coordinatorLayout)");
        this.mCoordinator = (CoordinatorLayout) findViewById20;
    }

    /**
     * Inflates the layout without attaching it, then runs the setup steps in a fixed order. Views
     * are bound first, because every later step reads them. loadCardData runs before
     * populateCardViews, because the latter reads card and the header strings. The toolbar is
     * titled last. setHasOptionsMenu makes onCreateOptionsMenu run for this fragment.
     */
    @Override
    public View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        Intrinsics.checkNotNull(layoutInflater);
        View rootView = layoutInflater.inflate(R.layout.fragment_card_info, viewGroup, false);
        onViewCreated(rootView);
        setHasOptionsMenu(true);
        loadCardData();
        populateCardViews();
        String string = getResources().getString(R.string.card_information);
        Intrinsics.checkNotNullExpressionValue(string, "resources.getString(R.string.card_information)");
        setupToolbar(string);
        return rootView;
    }

    @Override
    public void onEnabledChanged(boolean isEnabled) {
        this.cardEditable = isEnabled;
    }

    /**
     * Replaces userPrefs and card with the arguments and sends one issue request through
     * cardDetailInteractor. It always passes "initialize", 0 and the saved "DEFAULT_REGION". Null
     * context, interactor, prefs or card are rejected at the start. A missing AppState instance
     * also throws.
     */
    public final void issueCard(Context context, SharedPreferenceData userPrefs, CardSubmitter cardDetailInteractor, String appName, String appVersionNumber, String appType, Card cardModel, String userToken, String userDeviceToken, AuthView authView) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(cardDetailInteractor, "cardDetailInteractor");
        Intrinsics.checkNotNull(userPrefs);
        this.userPrefs = userPrefs;
        Intrinsics.checkNotNull(cardModel);
        this.card = cardModel;
        AppState appState = AppState.Companion.getInstance();
        Intrinsics.checkNotNull(appState);
        // When a photo upload is pending, the flag is cleared before sending, and the request
        // carries "upload-photo" as its extra step argument. A second call therefore takes the
        // plain path, which passes null there instead.
        if (appState.isPhotoUploadPending()) {
            AppState appState2 = AppState.Companion.getInstance();
            Intrinsics.checkNotNull(appState2);
            appState2.setPhotoUploadPending(false);
            FragmentActivity activity = getActivity();
            Card card = this.card;
            Card card2 = null;
            if (card == null) {
                Intrinsics.throwUninitializedPropertyAccessException("card");
                card = null;
            }
            String organizationId = card.getOrganizationId();
            Card card3 = this.card;
            if (card3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("card");
                card3 = null;
            }
            String cardId = card3.getCardId();
            Card card4 = this.card;
            if (card4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("card");
                card4 = null;
            }
            String templateId = card4.getTemplateId();
            Card card5 = this.card;
            if (card5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("card");
            } else {
                card2 = card5;
            }
            cardDetailInteractor.issueCard(activity, appName, appVersionNumber, appType, null, organizationId, cardId, templateId, userToken, userDeviceToken, null, authView, "initialize", 0, card2.getSsoProvider(), "upload-photo", this.userPrefs.getPreference(context, "DEFAULT_REGION"));
            return;
        }
        FragmentActivity activity2 = getActivity();
        Card card6 = this.card;
        if (card6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("card");
            card6 = null;
        }
        String organizationId2 = card6.getOrganizationId();
        Card card7 = this.card;
        if (card7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("card");
            card7 = null;
        }
        String cardId2 = card7.getCardId();
        Card card8 = this.card;
        if (card8 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("card");
            card8 = null;
        }
        String templateId2 = card8.getTemplateId();
        Card card9 = this.card;
        if (card9 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("card");
            card9 = null;
        }
        cardDetailInteractor.issueCard(activity2, appName, appVersionNumber, appType, null, organizationId2, cardId2, templateId2, userToken, userDeviceToken, null, authView, "initialize", 0, card9.getSsoProvider(), null, this.userPrefs.getPreference(context, "DEFAULT_REGION"));
    }

    /**
     * Sets the AppState read-only flag for account info, then either opens the photo upload step
     * or sends an issue request for selectedCard. Example: the card's SSO token is not stored and
     * editAccountInfo is false, so read-only becomes true. Any failure in the first block is
     * logged and leaves read-only false. A null selectedCard still fails afterwards on the check
     * below, since that check is outside the try.
     */
    public final void navigateToCard(Card selectedCard) {
        IdeeDatabaseHelper mDatabaseHelper = IdeeDatabaseHelper.getInstance(getActivity());
        try {
            Intrinsics.checkNotNull(mDatabaseHelper);
            // If the stored tokens include the token for the card's SSO provider, account info
            // stays editable whatever the card settings say.
            if (mDatabaseHelper.getAllTokens().contains(mDatabaseHelper.getSsoToken(selectedCard != null ? selectedCard.getSsoProvider() : null))) {
                AppState appState = AppState.Companion.getInstance();
                if (appState != null) {
                    appState.setAccountInfoReadOnly(false);
                }
            } else {
                Intrinsics.checkNotNull(selectedCard);
                // Any missing link in settings, account, account info or edit flag means editable.
                if (selectedCard.getSettings() == null || selectedCard.getSettings().getAccount() == null || selectedCard.getSettings().getAccount().getAccountInfo() == null || selectedCard.getSettings().getAccount().getAccountInfo().getEditAccountInfo() == null) {
                    AppState appState2 = AppState.Companion.getInstance();
                    if (appState2 != null) {
                        appState2.setAccountInfoReadOnly(false);
                    }
                } else {
                    Boolean editAccountInfo = selectedCard.getSettings().getAccount().getAccountInfo().getEditAccountInfo();
                    AppState appState3 = AppState.Companion.getInstance();
                    if (appState3 != null) {
                        // Read-only is the inverse of the card's edit permission.
                        appState3.setAccountInfoReadOnly(!editAccountInfo);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.INSTANCE.log(e);
            AppState appState4 = AppState.Companion.getInstance();
            if (appState4 != null) {
                appState4.setAccountInfoReadOnly(false);
            }
        }
        Intrinsics.checkNotNull(selectedCard);
        Boolean allowPhotoNavigation = selectedCard.getAllowPhotoNavigation();
        Intrinsics.checkNotNullExpressionValue(allowPhotoNavigation, "card!!.allowPhotoNavigation");
        // The photo step opens directly only when the card allows photo navigation and an upload
        // is pending. The flag is cleared before the fragment opens.
        if (allowPhotoNavigation.booleanValue()) {
            AppState appState5 = AppState.Companion.getInstance();
            Intrinsics.checkNotNull(appState5);
            if (appState5.isPhotoUploadPending()) {
                AppState appState6 = AppState.Companion.getInstance();
                Intrinsics.checkNotNull(appState6);
                appState6.setPhotoUploadPending(false);
                CreateCardUploadPhotoFragment uploadPhotoFragment = new CreateCardUploadPhotoFragment();
                FragmentActivity activity = requireActivity();
                Objects.requireNonNull(activity);
                AppUtils.openCardFragmentWithOrganization(uploadPhotoFragment, activity, CreateCardUploadPhotoFragment.CARD_STEP_TAG, new Bundle(), 0, null, null, selectedCard, selectedCard.getOrganizationId(), false, selectedCard.getCardName(), true);
                return;
            }
        }
        // If photo navigation is not allowed but an upload is pending, the flag is still set here.
        // issueCard then sends the "upload-photo" variant of the request.
        CardSubmitter cardDetailInteractor = new CardSubmitter();
        FragmentActivity activity2 = requireActivity();
        Intrinsics.checkNotNull(activity2);
        // Tokens come from preferences and may be null if never saved. This fragment is passed as
        // the AuthView.
        issueCard(activity2, this.userPrefs, cardDetailInteractor, "exampleapp", AppUtils.getAppVersionString(getActivity(), false), getResources().getString(R.string.app_type), selectedCard, this.userPrefs.getPreference(getActivity(), "USER_TOKEN"), this.userPrefs.getPreference(getActivity(), "DEVICE_TOKEN"), this);
    }

    /**
     * Called when a grid item is tapped. It puts the chosen drawable into the large media view,
     * and any failure is ignored.
     */
    @Override
    public void onDrawableSelected(Drawable bitmap) {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        try {
            ImageView imageView = this.mImageViewMedia;
            if (imageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mImageViewMedia");
                imageView = null;
            }
            imageView.setImageDrawable(bitmap);
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // Clears whatever items are already in the menu, so only this screen's edit item shows and
        // repeated calls do not stack items.
        menu.clear();
        inflater.inflate(R.menu.menu_edit, menu);
        super.onCreateOptionsMenu(menu, inflater);
        MenuItemCompat.setContentDescription(menu.findItem(R.id.menu_item_edit), getString(R.string.edit) + getString(R.string.button));
        // Accessibility description and styling are applied after inflation, since findItem needs
        // the inflated edit item.
        AppUtils.styleMenuItems(getActivity(), menu);
    }

    /**
     * Shows an error snackbar on the coordinator. An empty or null message falls back to the
     * no-internet text. Exceptions, for example when the fragment is no longer attached, are
     * dropped without a snackbar.
     */
    @Subscribe
    public final void onIssueCardServerErrorEvent(CardDetailErrorEvent cardDetailErrorEvent) {
        String errorMessage;
        CoordinatorLayout view;
        Intrinsics.checkNotNullParameter(cardDetailErrorEvent, "cardDetailErrorEvent");
        try {
            if (AppUtils.isNullOrEmpty(cardDetailErrorEvent.getMessage())) {
                CoordinatorLayout coordinatorLayout = this.mCoordinator;
                if (coordinatorLayout == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mCoordinator");
                    view = null;
                } else {
                    view = coordinatorLayout;
                }
                errorMessage = getString(R.string.no_internet_connection);
            } else {
                CoordinatorLayout coordinatorLayout2 = this.mCoordinator;
                if (coordinatorLayout2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mCoordinator");
                    view = null;
                } else {
                    view = coordinatorLayout2;
                }
                errorMessage = cardDetailErrorEvent.getMessage();
            }
            AppUtils.showSnackbarOnLayout(view, errorMessage, true);
        } catch (Exception e) {
        }
    }

    /**
     * Uses only the first error in the list. An empty list makes get(0) throw, which is swallowed,
     * so no snackbar appears. An empty first message shows the no-internet text.
     */
    @Subscribe
    public final void onIssueCardServerErrorEvent(CardIssueResult issueCardErrorEvent) {
        String errorMessage;
        CoordinatorLayout view;
        Intrinsics.checkNotNullParameter(issueCardErrorEvent, "issueCardErrorEvent");
        try {
            if (AppUtils.isNullOrEmpty(issueCardErrorEvent.getErrors().get(0).getErrorMessage())) {
                CoordinatorLayout coordinatorLayout = this.mCoordinator;
                if (coordinatorLayout == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mCoordinator");
                    view = null;
                } else {
                    view = coordinatorLayout;
                }
                errorMessage = getString(R.string.no_internet_connection);
            } else {
                CoordinatorLayout coordinatorLayout2 = this.mCoordinator;
                if (coordinatorLayout2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mCoordinator");
                    view = null;
                } else {
                    view = coordinatorLayout2;
                }
                errorMessage = issueCardErrorEvent.getErrors().get(0).getErrorMessage();
            }
            AppUtils.showSnackbarOnLayout(view, errorMessage, true);
        } catch (Exception e) {
        }
    }

    /**
     * Acts only when the status equals "success", ignoring case. It records the returned card id
     * in AppState, then opens one screen chosen by nextStepAction: "check-card-exists" opens
     * security questions, "create-card" or "update-card" opens the edit form, "upload-photo" opens
     * the photo step, and "confirm-update" opens the signature step or the confirmation page. Any
     * other action opens nothing. Nothing here is wrapped in a try.
     */
    @Subscribe
    public final void onIssueCardServerEvent(CardResult issueCardResponseEvent) {
        Intrinsics.checkNotNullParameter(issueCardResponseEvent, "issueCardResponseEvent");
        if (StringsKt.equals(issueCardResponseEvent.getResponse().getStatus(), "success", true)) {
            AppState appState = AppState.Companion.getInstance();
            if (appState != null) {
                String cardId = issueCardResponseEvent.getResponse().getCard().getCardId();
                Intrinsics.checkNotNullExpressionValue(cardId, "issueCardResponseEvent.i…eCardResponse.card.cardId");
                appState.setCurrentCardId(cardId);
            }
            if (StringsKt.equals(issueCardResponseEvent.getResponse().getNextStepAction(), "check-card-exists", true)) {
                CreateCardSecurityQuestionsFragment checkCardExistsFragment = new CreateCardSecurityQuestionsFragment();
                FragmentActivity activity = requireActivity();
                Objects.requireNonNull(activity);
                AppUtils.openCardFragmentFirstStep(checkCardExistsFragment, activity, CreateCardSecurityQuestionsFragment.FRAGMENT_TAG, new Bundle(), 0, null, null, issueCardResponseEvent.getResponse().getCard(), issueCardResponseEvent.getResponse().getCard().getOrganizationId(), false, issueCardResponseEvent.getResponse().getCard().getCardName(), true, true);
            } else if (StringsKt.equals(issueCardResponseEvent.getResponse().getNextStepAction(), "create-card", true) || StringsKt.equals(issueCardResponseEvent.getResponse().getNextStepAction(), "update-card", true)) {
                // Both create-card and update-card lead to the same edit form.
                CardEditFragment cardFormFragment = new CardEditFragment();
                FragmentActivity activity2 = requireActivity();
                Objects.requireNonNull(activity2);
                AppUtils.openCardFragmentFirstStep(cardFormFragment, activity2, CardEditFragment.screenName, new Bundle(), 0, null, null, issueCardResponseEvent.getResponse().getCard(), issueCardResponseEvent.getResponse().getCard().getOrganizationId(), false, issueCardResponseEvent.getResponse().getCard().getCardName(), true, true);
            } else if (StringsKt.equals(issueCardResponseEvent.getResponse().getNextStepAction(), "upload-photo", true)) {
                CreateCardUploadPhotoFragment uploadPhotoFragment = new CreateCardUploadPhotoFragment();
                FragmentActivity activity3 = requireActivity();
                Objects.requireNonNull(activity3);
                AppUtils.openCardFragmentFirstStep(uploadPhotoFragment, activity3, CreateCardUploadPhotoFragment.CARD_STEP_TAG, new Bundle(), 0, null, null, issueCardResponseEvent.getResponse().getCard(), issueCardResponseEvent.getResponse().getCard().getOrganizationId(), false, issueCardResponseEvent.getResponse().getCard().getCardName(), true, true);
            } else if (StringsKt.equals(issueCardResponseEvent.getResponse().getNextStepAction(), "confirm-update", true)) {
                // The signature step is used only when the returned card is editable and its
                // design requires a signature. Otherwise, or if AppState is absent, flow reaches
                // the confirmation fragment below. A null editable or signature flag throws.
                Boolean h = issueCardResponseEvent.getResponse().getCard().getCardEditable();
                Intrinsics.checkNotNullExpressionValue(h, "issueCardResponseEvent.i…esponse.card.cardEditable");
                if (h.booleanValue()) {
                    Boolean it = issueCardResponseEvent.getResponse().getCard().getCardDesign().getSignature();
                    Intrinsics.checkNotNullExpressionValue(it, "issueCardResponseEvent.i…card.cardDesign.signature");
                    if (it.booleanValue()) {
                        AppState appState2 = AppState.Companion.getInstance();
                        if (appState2 != null) {
                            String cardId2 = issueCardResponseEvent.getResponse().getCard().getCardId();
                            Intrinsics.checkNotNullExpressionValue(cardId2, "issueCardResponseEvent.i…eCardResponse.card.cardId");
                            appState2.setCurrentCardId(cardId2);
                        }
                        CreateCardAddSignatureFragment signatureFragment = new CreateCardAddSignatureFragment();
                        FragmentActivity activity4 = requireActivity();
                        Objects.requireNonNull(activity4);
                        // Unlike the other routes, this one does not pass the card name.
                        AppUtils.openCardFragmentNoCardName(signatureFragment, activity4, CreateCardAddSignatureFragment.STEP_TAG, new Bundle(), 0, null, null, issueCardResponseEvent.getResponse().getCard(), issueCardResponseEvent.getResponse().getCard().getOrganizationId(), false, false, true);
                        return;
                    }
                }
                // Confirmation page for "confirm-update" when no signature step is needed.
                CardCreateFragment createCardConfirmInfoFragment = new CardCreateFragment();
                FragmentActivity activity5 = requireActivity();
                Objects.requireNonNull(activity5);
                AppUtils.openCardFragmentFirstStep(createCardConfirmInfoFragment, activity5, CardCreateFragment.fragmentTag, new Bundle(), 0, null, null, issueCardResponseEvent.getResponse().getCard(), issueCardResponseEvent.getResponse().getCard().getOrganizationId(), false, issueCardResponseEvent.getResponse().getCard().getCardName(), true, true);
            }
        }
    }

    /**
     * No item id is checked, so any selected item starts navigateToCard with the shown card before
     * the superclass handles it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        Card card = this.card;
        if (card == null) {
            Intrinsics.throwUninitializedPropertyAccessException("card");
            card = null;
        }
        navigateToCard(card);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
        this.refreshRequired = isVisible;
    }

    /**
     * Its private constructor stops code outside this holder from creating one. The public
     * constructor taking the marker only delegates to it.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Returns the private static heading string of the outer class.
         */
        public final String getHeading() {
            return CardInfoFragment.heading;
        }
    }
}
