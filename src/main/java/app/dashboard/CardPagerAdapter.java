/*
 * Builds one swipeable page per SessionData entry for a single card. Each page gets four
 * label/value rows, a name line, the card photo, a signature image, an expiration strip and, on
 * some pages, a media grid. instantiateItem inflates a fresh layout and bindCardFields fills it,
 * while POSITION_NONE makes updatePages rebuild every page. When this adapter's card is not the
 * one pagerState reports, taps step the LoadingView one card toward it; otherwise they open photo,
 * signature or navigation actions. Long presses open a shared copy menu, and event-bus orientation
 * posts are forwarded to the CardListCallback with an angle.
 */
package app.dashboard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import app.account.Card;
import app.account.CardTemplate;
import app.card.issue.CardEventListener;
import app.card2.CreateCardAddSignatureFragment;
import app.database.IdeeDatabaseHelper;
import app.idcard.BooleanCallback;
import app.idcard.CardListCallback;
import app.idcard.LoadingView;
import app.idcard.StatusCodeProvider;
import app.model.Organization;
import app.model.user.EventBusProvider;
import app.network.model.SessionData;
import app.network.model.ValueHolder;
import app.util.MessageDialog;
import app.util.AppUtils;
import app.util.DateUtils;
import app.util.UpdateDialogCallback;

import com.dorbedex.dorbedex.AppState;

import com.squareup.otto.Subscribe;

import app.image.ImageLoader;

import io.id123.unionid.R;

import app.util.ErrorLogger;

import app.account.SharedPreferenceData;

import app.signature.SignatureHelper;

import java.util.ArrayList;

/**
 * Implements MediaActionListener so the MediaCardAdapter built in setupPhotoGrid can push
 * drawables back through setFirstImage. The context handed in must be a FragmentActivity, because
 * the constructor casts it to both FragmentActivity and Activity.
 */
public class CardPagerAdapter extends PagerAdapter implements MediaCardAdapter.MediaActionListener {
    private final boolean showPhotos;
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Outer pager moved by setProgressValue; every tap handler here moves it by exactly one card
     * toward this adapter's card.
     */
    private final LoadingView pager;

    /**
     * getCode() is the index of the card currently in front; handlers compare it with position to
     * decide whether a tap acts on this card or only steps the pager.
     */
    private final StatusCodeProvider pagerState;
    /**
     * Receives onCardsSaved for photo and rotation requests and onCardsLoaded for opening the
     * signature view.
     */
    private final CardListCallback pageLoader;
    /**
     * Passed unchanged to every pageLoader call so the callback knows which holder issued it.
     */
    private final CardPagerAdapter2.CardViewHolder cardSource;
    /**
     * Index of this adapter's card in cards, fixed at construction. bindCardFields shadows it with
     * the page index, so there the card index is written this.position; the click handlers use the
     * unqualified name, which means the card index.
     */
    private final int position;
    /**
     * Supplies the locale for the localised "full name" label, the animated-card test and the api
     * token passed when the signature screen opens.
     */
    private final Card currentCard;
    /**
     * Key for both the saved signature lookup and the stored card image and its URL.
     */
    String cardId;
    private final String cardTitle;
    private final boolean showHeader;
    private final String textColor;
    private final boolean isPrimary;
    private final String cardBackgroundColor;
    private final boolean isLocked;
    private final boolean useDarkBackground;
    private final boolean allowPhotoCapture;
    /**
     * Read as the raw date string for the expiration strip; when it is empty no date is written
     * and the strip stays hidden on most paths.
     */
    private final String signatureKey;
    /**
     * Pattern handed to DateUtils together with signatureKey.
     */
    private final String formatKey;
    /**
     * Shown in both expiration date views when reformatting returns null or an empty string.
     */
    private final String fallbackText;
    private final boolean useAlternateFormat;
    private final boolean showFront;
    /**
     * Checked for a saved signature under cardId or a card id, and loads its bitmap.
     */
    private final SignatureHelper imageCache;
    /**
     * Text for textModeration; when non-empty it also adds extraHeight to the minimum page height.
     */
    private final String expirationDate;
    private final String expirationBackgroundColor;
    private final boolean hidePhoto;
    private final String expirationTextColor;
    private final SharedPreferenceData presenter;
    /**
     * One entry per page; getCount returns its size unless accessibility is on, and every bind
     * reads only the entry at its page index.
     */
    ArrayList<SessionData> pages;
    private ArrayList<Card> cards;
    /**
     * Used as the opaque background of viewBg; when empty, useDarkBackground picks black or white.
     */
    private String headerColor;
    /**
     * Colours the name line and all eight row texts, and is also passed to Color.parseColor for
     * every linked value, so a row with a value needs a parsable colour here or that page's
     * binding stops.
     */
    private String labelColor;
    private boolean showTopRow = false;
    private boolean showBottomRow = false;
    private boolean compactLayout = false;
    private boolean menuShowing;
    /**
     * Static, so at most one copy menu is tracked across every adapter instance; each page bind
     * dismisses it.
     */
    private static MenuPopupHelper activePopup;
    IdeeDatabaseHelper cardStorage;
    /**
     * Alpha applied to every shown row text, the name line and, on the first page, the photo and
     * card name.
     */
    private float alphaLevel = 1.0f;
    private CardEventListener cardListener;
    private Activity activity;
    /**
     * Written only when expirationDate is non-empty and never reset to 0, so once set it stays in
     * every later bind of this adapter.
     */
    private int extraHeight = 0;

    /**
     * Shared by all nine long-pressable text views: the long-click sets it, and the following
     * ACTION_UP or the next ACTION_DOWN clears it.
     */
    private boolean longPressActive;

    /**
     * Static flag shared by every adapter. showPhotoOptions sets it before asking pageLoader, and
     * each onCardsSaved callback writes the reported loading state back.
     */
    private static boolean isRefreshing;

    /**
     * Static last angle sent by onOrientationChange; showPhotoOptions reuses it so a photo request
     * keeps the current rotation.
     */
    public static int rotationAngle;

    /**
     * Set by fadePlaceholders on every bind that checks the template; true means the template is
     * inactive, which blocks loading the photo, photo navigation and the photo dialog.
     */
    boolean placeholderShown = false;

    /**
     * Only stores configuration; no views exist yet. Registering with the event bus here is what
     * routes ValueHolder posts to onOrientationChange for this instance.
     */
    CardPagerAdapter(Context context, ArrayList<Card> cards, ArrayList<SessionData> pages, Card currentCard, String cardId, String cardTitle, boolean isLocked,
                     boolean showHeader, String signatureKey, String formatKey, String fallbackText, boolean useDarkBackground, boolean allowPhotoCapture,
                     boolean useAlternateFormat, boolean hidePhoto, String expirationDate,
                     String textColor, String expirationBackgroundColor, String expirationTextColor,
                     String cardBackgroundColor, boolean isPrimary, boolean showFront, CardPagerAdapter2.CardViewHolder cardSource, int position,
                     boolean showPhotos, LoadingView pager, CardListCallback pageLoader, StatusCodeProvider pagerState, boolean showTopRow, boolean showBottomRow,
                     boolean compactLayout, float alphaLevel , String headerColor ,String labelColor, CardEventListener cardListener) {
        this.context = context;
        this.fragmentActivity = (FragmentActivity) context;
        this.showPhotos = showPhotos;
        this.pager = pager;
        this.pageLoader = pageLoader;
        this.cardSource = cardSource;
        this.position = position;
        this.currentCard = currentCard;

        this.cardId = cardId;

        this.cardTitle = cardTitle;
        this.showHeader = showHeader;
        this.textColor = textColor;
        this.isPrimary = isPrimary;
        this.cardBackgroundColor = cardBackgroundColor;
        this.expirationBackgroundColor = expirationBackgroundColor;
        this.expirationTextColor = expirationTextColor;
        this.expirationDate = expirationDate;
        this.isLocked = isLocked;
        this.useDarkBackground = useDarkBackground;
        this.allowPhotoCapture = allowPhotoCapture;
        this.useAlternateFormat = useAlternateFormat;
        this.hidePhoto = hidePhoto;
        this.signatureKey = signatureKey;
        this.formatKey = formatKey;
        this.fallbackText = fallbackText;
        this.cards = cards;
        this.pages = pages;
        this.showFront = showFront;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.pagerState = pagerState;
        this.showBottomRow = showBottomRow;
        this.showTopRow = showTopRow;
        this.compactLayout = compactLayout;
        imageCache = new SignatureHelper();
        presenter = new SharedPreferenceData();
        this.alphaLevel = alphaLevel;
        EventBusProvider.getBus().register(this);
        this.headerColor = headerColor;
        this.labelColor = labelColor;
        this.cardListener = cardListener;
        this.activity = (Activity) context;
        cardStorage = IdeeDatabaseHelper.getInstance(context);

    }

    /**
     * Returning POSITION_NONE for every page tells the ViewPager that no page keeps its place.
     * notifyDataSetChanged in updatePages then destroys and re-instantiates all pages, re-running
     * bindCardFields against the new list.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /**
     * instantiateItem returns the inflated root as the page key, so identity is enough; the cast
     * requires item_card_field's root to be a RelativeLayout, which destroyItem relies on too.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((RelativeLayout) object);
    }

    /**
     * Each call inflates a new view with a new CardViewHolder and nothing is recycled. The view is
     * added to the container even when binding throws partway.
     */
    @SuppressLint({"ClickableViewAccessibility", "SetJavaScriptEnabled"})
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View itemView = inflater.inflate(R.layout.item_card_field, container, false);
        bindCardSafely(new CardViewHolder(itemView), position);

        container.addView(itemView);
        return itemView;
    }

    /**
     * Any exception thrown while binding is logged and ends the rest of that page's binding. This
     * covers an unparsable colour string or an out-of-range card index. Views handled before the
     * throw keep what was set; the rest keep their layout defaults.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindCardSafely(CardViewHolder holder, int position) {
        try {
            bindCardFields(holder, position);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Binding order matters. It runs placeholder and signature checks, then colours, then dates
     * and text rows. After that it sets the photo and expiration layout by card kind, then
     * listeners and the media grid. Here position is the page index into pages and this.position
     * the card index into cards.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindCardFields(CardViewHolder holder, final int position) {
        // With no session id the photo is stretched to fill a 165 dp frame; with one, it starts as
        // the grey placeholder that the animated-card branch may later replace.
        if (AppUtils.isNullOrEmpty(pages.get(position).getSessionId())) {
            holder.profileImage.setScaleType(ImageView.ScaleType.FIT_XY);
            ViewGroup.LayoutParams params = holder.profileImage.getLayoutParams();
            params.height = AppUtils.dpToPx(165, context);
            holder.profileImage.setLayoutParams(params);
        } else {
            holder.profileImage.setImageResource(R.drawable.place_holder_profile_icon_gray_white_background);
        }

        AppUtils.setAccessibilityDescription(holder.profileImage, context.getString(R.string.id123_double_tap_to_card_photo) + context.getString(R.string.button_image));
        AppUtils.setAccessibilityDescription(holder.digitalSigImageVertical, context.getString(R.string.id123_double_tap_to_id_card_signature) + context.getString(R.string.button_image));

        try{
            // When the SSO token stored for the card's institute is not among all stored tokens,
            // fadePlaceholders reads the card template and sets placeholderShown. Otherwise
            // placeholderShown keeps its previous value.
            if (!cardStorage.getAllTokens().contains(cardStorage.getSsoToken(cards.get(this.position).getInstituteId()))){
                fadePlaceholders(holder.cardName, holder.labelFirst, holder.valueFirst, holder.labelSecond, holder.valueSecond, holder.labelThird, holder.valueThird, holder.labelFourth, holder.valueFourth, holder.primary, holder.profileImage, holder.digitalSigImageVertical, holder.missingSignatureVertical, cards.get(this.position));

            }
            // Localised from the card design's locale rather than the device locale; an exception
            // here is only logged and binding continues.
            holder.missingSignatureVertical.setText(AppUtils.createLocalizedResources(context, cards.get(this.position).getCardDesign().getLocale()).getString(R.string.missing_signature));

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        try {
            int height = 0;


            if (!AppUtils.isNullOrEmpty(expirationDate)) {
                float expirationTextHeight = context.getResources().getDimension(R.dimen.sp_10);
                float expirationPadding = context.getResources().getDimension(R.dimen.dp_4);

                extraHeight = (int) (expirationTextHeight + expirationPadding);
            }
            // Casts truncate each dimension separately. Example: if the dimens resolve to 330, 8,
            // 4, 8 and 28 px, the sum is 378 px, or 406 px once extraHeight is 28.
            int cardImageHeight = (int) context.getResources().getDimension(R.dimen.dp_165);
            int cardPadding = (int) context.getResources().getDimension(R.dimen.dp_4);
            int lineHeight = (int) context.getResources().getDimension(R.dimen.dp_2);
            int textPadding = (int) context.getResources().getDimension(R.dimen.dp_4);
            int textHeight = (int) context.getResources().getDimension(R.dimen.sp_14);

            height = extraHeight + cardImageHeight + cardPadding + lineHeight + textPadding + textHeight;

            holder.linearFieldsParent.setMinimumHeight(height);

            if (showPhotos) {
                // A saved signature is shown whenever photos are on. Without one, only an animated
                // card shows the add-signature prompt; every other case hides both views.
                if (imageCache.hasSignature(context, cardId)) {

                    holder.digitalSigImageVertical.setVisibility(View.VISIBLE);
                    holder.missingSignatureVertical.setVisibility(View.GONE);

                    Bitmap signature = imageCache.loadSignature(context, 2, cardId);
                    if (signature != null) {
                        holder.digitalSigImageVertical.setImageBitmap(signature);
                    }
                }
                else if(cards.get(this.position).getCardDesign().isCardAnimated()){
                    holder.digitalSigImageVertical.setVisibility(View.GONE);
                    holder.missingSignatureVertical.setVisibility(View.VISIBLE);
                }else {
                    holder.digitalSigImageVertical.setVisibility(View.GONE);
                    holder.missingSignatureVertical.setVisibility(View.GONE);

                }
            } else {
                holder.digitalSigImageVertical.setVisibility(View.GONE);
                holder.missingSignatureVertical.setVisibility(View.GONE);

            }

        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        // applyLabelColor runs right after and overwrites the name line and all eight row texts
        // with labelColor. textColor therefore finally governs only the divider lines and the
        // expiration labels and dates. The localised expiration label text is also set only inside
        // this branch.
        if (!AppUtils.isNullOrEmpty(textColor)) {
            holder.viewLine.setBackgroundColor(Color.parseColor(textColor));
            holder.viewLineVertical.setBackgroundColor(Color.parseColor(textColor));

            holder.expirationLabel.setTextColor(Color.parseColor(textColor));
            holder.expirationLabelVertical.setTextColor(Color.parseColor(textColor));

            holder.expirationLabel.setText(AppUtils.createLocalizedResources(context, cards.get(this.position).getCardDesign().getLocale()).getString(R.string.expiration_text));
            holder.expirationLabelVertical.setText(AppUtils.createLocalizedResources(context, cards.get(this.position).getCardDesign().getLocale()).getString(R.string.expiration_text));

            holder.expirationDate.setTextColor(Color.parseColor(textColor));
            holder.expirationDateVertical.setTextColor(Color.parseColor(textColor));

            holder.primary.setTextColor(Color.parseColor(textColor));

            holder.labelFirst.setTextColor(Color.parseColor(textColor));
            holder.valueFirst.setTextColor(Color.parseColor(textColor));

            holder.labelSecond.setTextColor(Color.parseColor(textColor));
            holder.valueSecond.setTextColor(Color.parseColor(textColor));

            holder.labelThird.setTextColor(Color.parseColor(textColor));
            holder.valueThird.setTextColor(Color.parseColor(textColor));

            holder.labelFourth.setTextColor(Color.parseColor(textColor));
            holder.valueFourth.setTextColor(Color.parseColor(textColor));
        }

        applyLabelColor(holder);

        // Both expiration strips share one background, defaulting to white.
        if (!AppUtils.isNullOrEmpty(cardBackgroundColor)) {
            holder.linearForExpiration.setBackgroundColor(Color.parseColor(cardBackgroundColor));
            holder.linearForExpirationVertical.setBackgroundColor(Color.parseColor(cardBackgroundColor));

        } else {
            holder.linearForExpiration.setBackgroundColor(context.getResources().getColor(R.color.white));
            holder.linearForExpirationVertical.setBackgroundColor(context.getResources().getColor(R.color.white));

        }

        // A custom header colour is forced fully opaque; without one the background follows
        // useDarkBackground.
        if(!AppUtils.isNullOrEmpty(headerColor)) {
            holder.viewBg.setBackgroundColor(Color.parseColor(headerColor));
            holder.viewBg.setAlpha(1.0f);
        } else {
            if (useDarkBackground) {
                holder.viewBg.setBackgroundColor(context.getResources().getColor(R.color.black_color));

            } else {
                holder.viewBg.setBackgroundColor(context.getResources().getColor(R.color.white));
            }
        }



        String reformattedDate;
        // useAlternateFormat selects the ISO parser instead of reformatDate. An exception from
        // either is logged and leaves both date views unchanged, without stopping the rest of the
        // bind.
        if (!AppUtils.isNullOrEmpty(signatureKey)) {
            try {
                if (!useAlternateFormat) {
                    reformattedDate = new DateUtils().reformatDate(signatureKey, formatKey);
                } else {
                    reformattedDate = new DateUtils().formatIsoDate(signatureKey, formatKey);
                }

                if (reformattedDate == null || reformattedDate.isEmpty()) {
                    holder.expirationDate.setText(fallbackText);
                    holder.expirationDateVertical.setText(fallbackText);
                } else {
                    holder.expirationDate.setText(reformattedDate);
                    holder.expirationDateVertical.setText(reformattedDate);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        // The title turns light grey only when neither photo capture nor the compact layout is on;
        // otherwise it keeps the layout colour.
        if (!AppUtils.isNullOrEmpty(cardTitle)) {
            if (!allowPhotoCapture && !compactLayout) {
                holder.cardName.setTextColor(context.getResources().getColor(R.color.light_gray_final));
            }
            holder.cardName.setVisibility(View.VISIBLE);
            holder.cardName.setText(cardTitle);
            holder.cardName.setContentDescription(cardTitle);
        } else {
            holder.cardName.setVisibility(View.GONE);
        }

        // Falls back to the platform's dark orange background and black text when the expiration
        // colours are empty.
        if (!AppUtils.isNullOrEmpty(expirationDate)) {
            holder.textModeration.setText(expirationDate);
            if (!AppUtils.isNullOrEmpty(expirationBackgroundColor)) {
                holder.textModeration.setBackgroundColor(Color.parseColor(expirationBackgroundColor));
            } else {
                holder.textModeration.setBackgroundColor(context.getResources().getColor(android.R.color.holo_orange_dark));
            }

            if (!AppUtils.isNullOrEmpty(expirationTextColor)) {
                holder.textModeration.setTextColor(Color.parseColor(expirationTextColor));
            } else {
                holder.textModeration.setTextColor(context.getResources().getColor(android.R.color.black));
            }
        } else {
            holder.textModeration.setVisibility(View.GONE);
        }

        // Number of label fields shown on the first page; decides which expiration layout is shown
        int labelFirstCounter = 0;

        // The four rows pair label and value getters as email/phone, first name/last name,
        // country/language and city/zip code. A label equal to "full name" in any letter case is
        // replaced by the localised string. An empty text hides only that view, so a label can
        // show without its value.
        if (!AppUtils.isNullOrEmpty(pages.get(position).getEmail())) {
            holder.labelFirst.setAlpha(alphaLevel);
            holder.labelFirst.setText(pages.get(position).getEmail());

            AppUtils.setAccessibilityDescription(holder.labelFirst, pages.get(position).getEmail() + context.getString(R.string.Heading));
            if (pages.get(position).getEmail().equalsIgnoreCase("full name")) {
                holder.labelFirst.setText(AppUtils.createLocalizedResources(context, currentCard.getCardDesign().getLocale()).getString(R.string.full_name));
                AppUtils.setAccessibilityDescription(holder.labelFirst, AppUtils.createLocalizedResources(context, currentCard.getCardDesign().getLocale()).getString(R.string.full_name) + context.getString(R.string.Heading));

            }

            if (position == 0) {
                labelFirstCounter++;
            }
        } else {
            holder.labelFirst.setVisibility(View.GONE);
        }

        if (!AppUtils.isNullOrEmpty(pages.get(position).getPhone())) {
            holder.valueFirst.setAlpha(alphaLevel);
            // With a link descriptor the visible text is its display text. For website or phone
            // types the tap target is getValue; for other types the display text is both target
            // and text. Without a descriptor the raw value is shown and linkified.
            if (pages.get(position).getProfile() != null) {
                if(pages.get(position).getProfile().getType().equals("website") || pages.get(position).getProfile().getType().equals("phone"))  {
                    AppUtils.setClickableContactText(context, holder.valueFirst, pages.get(position).getProfile().getValue(), pages.get(position).getProfile().getDisplayText(), pages.get(position).getProfile().getType(), Color.parseColor(labelColor));
                } else {
                    AppUtils.setClickableContactText(context, holder.valueFirst, pages.get(position).getProfile().getDisplayText(), pages.get(position).getProfile().getDisplayText(), pages.get(position).getProfile().getType(), Color.parseColor(labelColor));

                }
            } else {
                holder.valueFirst.setText(pages.get(position).getPhone());
                AppUtils.linkifyPhoneOrContact(context, holder.valueFirst, Color.parseColor(labelColor));

            }
        } else {
            holder.valueFirst.setVisibility(View.GONE);
        }

        if (!AppUtils.isNullOrEmpty(pages.get(position).getFirstName())) {
            holder.labelSecond.setAlpha(alphaLevel);

            holder.labelSecond.setText(pages.get(position).getFirstName());

            AppUtils.setAccessibilityDescription(holder.labelSecond, pages.get(position).getFirstName() + context.getString(R.string.Heading));
            if (pages.get(position).getFirstName().equalsIgnoreCase("full name")) {
                holder.labelSecond.setText(AppUtils.createLocalizedResources(context, currentCard.getCardDesign().getLocale()).getString(R.string.full_name));
                AppUtils.setAccessibilityDescription(holder.labelSecond, AppUtils.createLocalizedResources(context, currentCard.getCardDesign().getLocale()).getString(R.string.full_name) + context.getString(R.string.Heading));
            }

            if (position == 0) {
                labelFirstCounter++;

            }

        } else {
            holder.labelSecond.setVisibility(View.GONE);
        }

        if (!AppUtils.isNullOrEmpty(pages.get(position).getLastName())) {
            holder.valueSecond.setAlpha(alphaLevel);
            // Same descriptor rules as the first row, using getSettings.
            if (pages.get(position).getSettings() != null) {
                if(pages.get(position).getSettings().getType().equals("website") || pages.get(position).getSettings().getType().equals("phone"))  {
                    AppUtils.setClickableContactText(context, holder.valueSecond, pages.get(position).getSettings().getValue(), pages.get(position).getSettings().getDisplayText(), pages.get(position).getSettings().getType(), Color.parseColor(labelColor));
                } else {
                    AppUtils.setClickableContactText(context, holder.valueSecond, pages.get(position).getSettings().getDisplayText(), pages.get(position).getSettings().getDisplayText(), pages.get(position).getSettings().getType(), Color.parseColor(labelColor));

                }
            } else {
                holder.valueSecond.setText(pages.get(position).getLastName());
                AppUtils.linkifyPhoneOrContact(context, holder.valueSecond, Color.parseColor(labelColor));

            }
        } else {
            holder.valueSecond.setVisibility(View.GONE);
        }

        if (!AppUtils.isNullOrEmpty(pages.get(position).getCountry())) {
            holder.labelThird.setAlpha(alphaLevel);

            holder.labelThird.setText(pages.get(position).getCountry());

            AppUtils.setAccessibilityDescription(holder.labelThird, pages.get(position).getCountry() + context.getString(R.string.Heading));
            if (pages.get(position).getCountry().equalsIgnoreCase("full name")) {
                holder.labelThird.setText(AppUtils.createLocalizedResources(context, currentCard.getCardDesign().getLocale()).getString(R.string.full_name));
                AppUtils.setAccessibilityDescription(holder.labelThird, AppUtils.createLocalizedResources(context, currentCard.getCardDesign().getLocale()).getString(R.string.full_name) + context.getString(R.string.Heading));
            }

            if (position == 0) {

                labelFirstCounter++;
            }
        } else {
            holder.labelThird.setVisibility(View.GONE);
        }

        if (!AppUtils.isNullOrEmpty(pages.get(position).getLanguage())) {
            holder.valueThird.setAlpha(alphaLevel);
            // Same descriptor rules as the first row, using getWallet.
            if (pages.get(position).getWallet() != null) {
                if(pages.get(position).getWallet().getType().equals("website") || pages.get(position).getWallet().getType().equals("phone"))  {
                    AppUtils.setClickableContactText(context, holder.valueThird, pages.get(position).getWallet().getValue(), pages.get(position).getWallet().getDisplayText(), pages.get(position).getWallet().getType(), Color.parseColor(labelColor));
                } else {
                    AppUtils.setClickableContactText(context, holder.valueThird, pages.get(position).getWallet().getDisplayText(),pages.get(position).getWallet().getDisplayText(), pages.get(position).getWallet().getType(), Color.parseColor(labelColor));

                }
            } else {
                holder.valueThird.setText(pages.get(position).getLanguage());
                AppUtils.linkifyPhoneOrContact(context, holder.valueThird, Color.parseColor(labelColor));

            }
        } else {
            holder.valueThird.setVisibility(View.GONE);
        }

        if (!AppUtils.isNullOrEmpty(pages.get(position).getCity())) {
            holder.labelFourth.setAlpha(alphaLevel);
            holder.labelFourth.setText(pages.get(position).getCity());

            AppUtils.setAccessibilityDescription(holder.labelFourth, pages.get(position).getCity() + context.getString(R.string.Heading));
            if (pages.get(position).getCity().equalsIgnoreCase("full name")) {
                holder.labelFourth.setText(AppUtils.createLocalizedResources(context, currentCard.getCardDesign().getLocale()).getString(R.string.full_name));
                AppUtils.setAccessibilityDescription(holder.labelFourth, AppUtils.createLocalizedResources(context, currentCard.getCardDesign().getLocale()).getString(R.string.full_name) + context.getString(R.string.Heading));
            }

            if (position == 0) {
                labelFirstCounter++;
            }
        } else {
            holder.labelFourth.setVisibility(View.GONE);
        }

        if (!AppUtils.isNullOrEmpty(pages.get(position).getZipCode())) {
            holder.valueFourth.setAlpha(alphaLevel);
            // Same descriptor rules, using getAccount; website and phone are tested in separate
            // branches that make the same call.
            if (pages.get(position).getAccount() != null) {

                if(pages.get(position).getAccount().getType().equals("website")) {

                    AppUtils.setClickableContactText(context, holder.valueFourth, pages.get(position).getAccount().getValue(), pages.get(position).getAccount().getDisplayText(), pages.get(position).getAccount().getType(), Color.parseColor(labelColor));

                } else  if(pages.get(position).getAccount().getType().equals("phone")) {
                    AppUtils.setClickableContactText(context, holder.valueFourth, pages.get(position).getAccount().getValue(), pages.get(position).getAccount().getDisplayText(), pages.get(position).getAccount().getType(), Color.parseColor(labelColor));

                } else {
                    AppUtils.setClickableContactText(context, holder.valueFourth, pages.get(position).getAccount().getDisplayText(), pages.get(position).getAccount().getDisplayText(), pages.get(position).getAccount().getType(), Color.parseColor(labelColor));

                }
            } else {
                holder.valueFourth.setText(pages.get(position).getZipCode());
                AppUtils.linkifyPhoneOrContact(context, holder.valueFourth, Color.parseColor(labelColor));
            }
        } else {
            holder.valueFourth.setVisibility(View.GONE);

        }

        // Taken when the page has a session id, the card is unlocked and currentCard's design is
        // animated; the other two branches cover non-animated cards and the remaining animated
        // cases.
        if (!AppUtils.isNullOrEmpty(pages.get(position).getSessionId()) && !isLocked && currentCard.getCardDesign().isCardAnimated()) { // case for animated card

            holder.profileImage.setImageResource(R.drawable.place_holder_profile_icon_gray_white_background);

            if (!AppUtils.isNullOrEmpty(signatureKey) && position == 0 && showHeader) {
                // Example: labels from email, first name and city give a count of 3 and the
                // vertical strip; all four give 4 and the horizontal strip, unless photos are off.
                if (labelFirstCounter == 3 || !showPhotos) {
                    holder.linearForExpirationVertical.setVisibility(View.VISIBLE);
                    holder.linearForExpiration.setVisibility(View.GONE);
                } else {
                    holder.linearForExpirationVertical.setVisibility(View.GONE);
                    holder.linearForExpiration.setVisibility(View.VISIBLE);
                }
            } else {
                holder.linearForExpiration.setVisibility(View.GONE);
                holder.linearForExpirationVertical.setVisibility(View.GONE);

            }

            // The stored URL equals the session id only after loadCardImage has saved this image,
            // so a match decodes the stored PNG bytes directly. Otherwise the load is posted to
            // run after layout, when profileImage has a measured size. An inactive template keeps
            // the placeholder and hides textModeration.
            if (cardStorage.getCardImageUrl(cardId).equalsIgnoreCase(pages.get(position).getSessionId())) {
                holder.profileImage.setImageBitmap(AppUtils.decodeBitmapBytes(cardStorage.getCardImage(cardId)));
            } else if (placeholderShown == false) {
                holder.profileImage.post(() -> loadCardImage(position, holder));
            } else {
                holder.textModeration.setVisibility(View.GONE);
                holder.profileImage.setImageResource(R.drawable.place_holder_profile_icon_gray_white_background);
            }
        } else if (!cards.get(this.position).getCardDesign().isCardAnimated()) { // non-animated cards

            // On the first page the strip follows the same three-label rule as the animated
            // branch; later pages hide the whole profile column.
            if (position == 0) {

                if (!AppUtils.isNullOrEmpty(signatureKey)) {
                    if (showHeader) {
                        if (labelFirstCounter == 3 || !showPhotos) {
                            holder.linearForExpirationVertical.setVisibility(View.VISIBLE);
                            holder.linearForExpiration.setVisibility(View.GONE);

                        } else {
                            holder.linearForExpirationVertical.setVisibility(View.GONE);
                            holder.linearForExpiration.setVisibility(View.VISIBLE);
                        }
                    } else {
                        holder.linearForExpiration.setVisibility(View.GONE);
                        holder.linearForExpirationVertical.setVisibility(View.GONE);

                    }
                } else {
                    holder.linearForExpiration.setVisibility(View.GONE);
                    holder.linearForExpirationVertical.setVisibility(View.GONE);

                }
                if (hidePhoto) {
                    holder.profileImage.setImageResource(R.drawable.place_holder_profile_icon_gray_white_background);
                }

                holder.profileImage.setAlpha(alphaLevel);

                holder.cardName.setAlpha(alphaLevel);


            }else{

                holder.profileLinear.setVisibility(View.GONE);

            }
        } else {
            // Reached for an animated card that is locked or whose page has no session id. On page
            // 0 of a locked card a strip is always shown, whatever signatureKey and showHeader
            // hold: vertical for exactly three labels, horizontal otherwise.
            if (position == 0 && isLocked) { // locked case
                if (labelFirstCounter == 3) {
                    holder.linearForExpirationVertical.setVisibility(View.VISIBLE);
                    holder.linearForExpiration.setVisibility(View.GONE);
                } else {
                    holder.linearForExpirationVertical.setVisibility(View.GONE);
                    holder.linearForExpiration.setVisibility(View.VISIBLE);
                }
                holder.profileImage.setImageResource(R.drawable.place_holder_profile_icon_gray_white_background);

                holder.profileImage.setAlpha(alphaLevel);

                holder.cardName.setAlpha(alphaLevel);

            } else {
                if (!AppUtils.isNullOrEmpty(signatureKey) && position == 0 && showHeader) {
                    // Here counts 0, 1 and 3 choose the vertical strip, and 2 or 4 the horizontal
                    // one.
                    if (labelFirstCounter == 3 || labelFirstCounter == 1|| labelFirstCounter == 0) {
                        holder.linearForExpirationVertical.setVisibility(View.VISIBLE);
                        holder.linearForExpiration.setVisibility(View.GONE);
                    } else {
                        holder.linearForExpirationVertical.setVisibility(View.GONE);
                        holder.linearForExpiration.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.linearForExpiration.setVisibility(View.GONE);
                    holder.linearForExpirationVertical.setVisibility(View.GONE);

                }
            }
            // Pages after the first drop the profile column, the horizontal strip and the
            // signature layer, overriding the choices made just above.
            if (position != 0) {
                holder.profileLinear.setVisibility(View.GONE);
                holder.linearForExpiration.setVisibility(View.GONE);
                holder.expDigitalSigLayerVertical.setVisibility(View.GONE);
            }
            if (hidePhoto) {
                holder.profileImage.setImageResource(R.drawable.place_holder_profile_icon_gray_white_background);
            }
        }


        // getRefreshToken supplies the name line; an empty value hides it.
        if (!AppUtils.isNullOrEmpty(pages.get(position).getRefreshToken())) {
            holder.primary.setVisibility(View.VISIBLE);
            holder.primary.setAlpha(alphaLevel);
            holder.primary.setText(pages.get(position).getRefreshToken());
            AppUtils.setAccessibilityDescription(holder.primary, context.getString(R.string.name_capital));
        } else {
            holder.primary.setVisibility(View.GONE);
        }

        // Listeners are attached on every bind. The lambdas capture this page index and holder,
        // while most handlers compare the adapter's card index with pagerState.
        holder.profileImage.setOnClickListener(v -> onCardImageClick(position, holder, v));

        holder.linearFieldsParent.setOnClickListener(v -> onFieldsParentClick(v));

        holder.viewBg.setOnClickListener(v -> onBackgroundClick(v));

        // Each time a finger lifts or a gesture is cancelled the field list snaps back to its top.
        holder.nestedScrollView.setOnTouchListener((v, event) -> onScrollTouch(holder, v, event));

        holder.missingSignatureVertical.setOnClickListener(v -> onAddSignatureClick(v));

        holder.digitalSigImageVertical.setOnClickListener(v -> onSignatureImageClick(holder, v));


        // Example: with both rows on, pages 1, 2 and 3 qualify; with one row on, pages 1 and 2;
        // with neither, only page 2. setupPhotoGrid still falls back to the field layout when a
        // page has no entries.
        if ((showTopRow && showBottomRow && position == 3) || ((showTopRow || showBottomRow) && position == 1) || position == 2) {
            setupPhotoGrid(holder, position);

        } else {
            holder.parentLayout.setVisibility(View.VISIBLE);
            holder.recycleViewLayout.setVisibility(View.GONE);
        }

        // Rebinding any page closes a copy menu left open, since the popup is shared statically.
        if (activePopup != null) {
            activePopup.dismiss();
        }

        // Each text view gets a long-click that opens the copy menu and a touch listener that
        // swallows the ACTION_UP ending that press.
        holder.primary.setOnLongClickListener(v -> onPrimaryLongClick(holder, v));
        holder.primary.setOnTouchListener((v, event) -> onPrimaryTouch(v, event));

        holder.labelFirst.setOnLongClickListener(v -> onFirstLabelLongClick(holder, v));
        holder.labelFirst.setOnTouchListener((v, event) -> onFirstLabelTouch(v, event));

        holder.valueFirst.setOnLongClickListener(v -> onFirstValueLongClick(holder, v));
        holder.valueFirst.setOnTouchListener((v, event) -> onFirstValueTouch(v, event));

        holder.labelSecond.setOnLongClickListener(v -> onSecondLabelLongClick(holder, v));
        holder.labelSecond.setOnTouchListener((v, event) -> onSecondLabelTouch(v, event));

        holder.valueSecond.setOnLongClickListener(v -> onSecondValueLongClick(holder, v));
        holder.valueSecond.setOnTouchListener((v, event) -> onSecondValueTouch(v, event));

        holder.labelThird.setOnLongClickListener(v -> onThirdLabelLongClick(holder, v));
        holder.labelThird.setOnTouchListener((v, event) -> onThirdLabelTouch(v, event));

        holder.valueThird.setOnLongClickListener(v -> onThirdValueLongClick(holder, v));
        holder.valueThird.setOnTouchListener((v, event) -> onThirdValueTouch(v, event));

        holder.labelFourth.setOnLongClickListener(v -> onFourthLabelLongClick(holder, v));
        holder.labelFourth.setOnTouchListener((v, event) -> onFourthLabelTouch(v, event));

        holder.valueFourth.setOnLongClickListener(v -> onFourthValueLongClick(holder, v));
        holder.valueFourth.setOnTouchListener((v, event) -> onFourthValueTouch(v, event));

    }

    /**
     * Switches the page from the field layout to the media layout only when the page has entries.
     * One entry collapses the grid to zero size, leaving just the large image. Two or more fill a
     * three-column grid.
     */
    private void setupPhotoGrid(CardViewHolder holder, int position) {
        if (pages.get(position).getEntries() == null || pages.get(position).getEntries().size() == 0) {
            holder.parentLayout.setVisibility(View.VISIBLE);
            holder.recycleViewLayout.setVisibility(View.GONE);
        } else {
            holder.parentLayout.setVisibility(View.GONE);
            holder.recycleViewLayout.setVisibility(View.VISIBLE);

            if (pages.get(position).getEntries().size() == 1) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0,
                        0,
                        0
                );
                holder.recycleView.setLayoutParams(params);
            } else {
                Context applicationContext = context.getApplicationContext();

                // Set up the RecyclerView and Adapter
                GridLayoutManager gridLayoutManager = new GridLayoutManager(applicationContext, 3);
                holder.recycleView.setLayoutManager(gridLayoutManager);

                // The adapter receives this page's holder and this adapter as its listener, so its
                // callbacks land in setFirstImage for the same page.
                MediaCardAdapter sectionFieldAdapter = new MediaCardAdapter(context, pages.get(position).getEntries(), holder, this);
                holder.recycleView.setAdapter(sectionFieldAdapter);
            }

            // Posted for one or more entries so the first entry's image loads after layout, when
            // imageViewMedia has a measured size.
            holder.imageViewMedia.post(() -> loadMediaImage(position, holder));
        }
    }

    /**
     * Looks up each view of one inflated page once. A new holder is built per instantiateItem and
     * captured by that page's listeners, so it stays tied to the view it was built from.
     */
    static class CardViewHolder {
        final ImageView profileImage;
        final TextView primary;
        final LinearLayout profileLinear;
        final TextView labelFirst;
        final TextView valueFirst;
        final TextView labelSecond;
        final TextView valueSecond;
        final TextView labelThird;
        final TextView valueThird;

        final TextView labelFourth;
        final TextView valueFourth;
        final TextView cardName;
        final TextView textModeration;
        final TextView expirationDate;

        final TextView expirationDateVertical;
        final TextView expirationLabel;
        final TextView expirationLabelVertical;
        final TextView closeButton;
        final LinearLayout linearForExpiration;
        final LinearLayout linearForExpirationVertical;
        final View viewBg;
        final View viewLine;
        final View viewLineVertical;
        final LinearLayout linearFieldsParent;
        final ImageView digitalSigImageVertical;
        final NestedScrollView nestedScrollView;
        final LinearLayout expDigitalSigLayerVertical;

        final TextView missingSignatureVertical;

        final LinearLayout parentLayout;
        final LinearLayout recycleViewLayout;

        final RecyclerView recycleView;
        final ImageView imageViewMedia;
        final View viewBgImageMedia;
        final ImageView mediaPlaceholder;

        CardViewHolder(View view) {
            profileImage = view.findViewById(R.id.profile_image);
            primary = view.findViewById(R.id.primary);
            profileLinear = view.findViewById(R.id.profile_linear);
            labelFirst = view.findViewById(R.id.label_first);
            valueFirst = view.findViewById(R.id.value_first);
            labelSecond = view.findViewById(R.id.label_second);
            valueSecond = view.findViewById(R.id.value_second);
            labelThird = view.findViewById(R.id.label_third);
            valueThird = view.findViewById(R.id.value_third);
            labelFourth = view.findViewById(R.id.label_fourth);
            valueFourth = view.findViewById(R.id.value_fourth);
            cardName = view.findViewById(R.id.card_name);
            textModeration = view.findViewById(R.id.text_moderation);
            expirationDate = view.findViewById(R.id.expiration_date);
            expirationDateVertical = view.findViewById(R.id.expiration_date_vertical);
            expirationLabel = view.findViewById(R.id.expiration_label);
            expirationLabelVertical = view.findViewById(R.id.expiration_label_vertical);
            closeButton = view.findViewById(R.id.bt_close);
            linearForExpiration = view.findViewById(R.id.linear_for_expiration_card);
            linearForExpirationVertical = view.findViewById(R.id.linear_for_expiration_card_vertical);
            viewBg = view.findViewById(R.id.view_bg); // Initialize view_bg
            viewLine = view.findViewById(R.id.view_line); // Initialize view_line
            viewLineVertical = view.findViewById(R.id.view_line_vertical); // Initialize view_line_vertical
            linearFieldsParent = view.findViewById(R.id.linear_fields_parent); // Initialize linear_fields_parent
            digitalSigImageVertical = view.findViewById(R.id.digital_sig_image_vertical);
            nestedScrollView = view.findViewById(R.id.nested_scroll_view_fields);
            expDigitalSigLayerVertical = view.findViewById(R.id.exp_digital_sig_layer_vertical);
            missingSignatureVertical = view.findViewById(R.id.text_view_missing_signature_vertical);

            parentLayout = view.findViewById(R.id.parent_layout);
            recycleViewLayout = view.findViewById(R.id.recycle_view_layout);

            recycleView = view.findViewById(R.id.recycle_view);
            imageViewMedia = view.findViewById(R.id.image_view_media);
            viewBgImageMedia = view.findViewById(R.id.view_bg_image_media);
            mediaPlaceholder = view.findViewById(R.id.media_placeholder);
        }
    }

    /**
     * Returning false leaves the long click unconsumed, so the view would still treat the release
     * as a click or link tap. The paired touch listener prevents that by consuming ACTION_UP while
     * longPressActive is set.
     */
    private boolean onPrimaryLongClick(CardViewHolder holder, View v) {
        longPressActive = true;
        showCopyMenu(v, activity, holder.primary.getText().toString());
        return false;
    }

    /**
     * Events other than the swallowed release go straight to the view's own onTouchEvent and its
     * result is returned, so normal press, click and link handling still run.
     */
    private boolean onPrimaryTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressActive) {
            // The long press was active, clear it and consume the event
            longPressActive = false;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Reset the long press flag
            longPressActive = false;
        }
        return v.onTouchEvent(event);
    }

    /**
     * Same long-press pattern as onPrimaryLongClick, copying the first label's text.
     */
    private boolean onFirstLabelLongClick(CardViewHolder holder, View v) {
        longPressActive = true;
        showCopyMenu(v, activity, holder.labelFirst.getText().toString());
        return false;
    }

    private boolean onFirstLabelTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressActive) {
            // The long press was active, clear it and consume the event
            longPressActive = false;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Reset the long press flag
            longPressActive = false;
        }
        return v.onTouchEvent(event);
    }

    /**
     * Same long-press pattern, copying the first value's displayed text rather than any link
     * target.
     */
    private boolean onFirstValueLongClick(CardViewHolder holder, View v) {
        longPressActive = true;
        showCopyMenu(v, activity, holder.valueFirst.getText().toString());
        return false;
    }

    private boolean onFirstValueTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressActive) {
            // The long press was active, clear it and consume the event
            longPressActive = false;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Reset the long press flag
            longPressActive = false;
        }
        return v.onTouchEvent(event);
    }

    /**
     * Same long-press pattern, copying the second label.
     */
    private boolean onSecondLabelLongClick(CardViewHolder holder, View v) {
        longPressActive = true;
        showCopyMenu(v, activity, holder.labelSecond.getText().toString());
        return false;
    }

    private boolean onSecondLabelTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressActive) {
            // The long press was active, clear it and consume the event
            longPressActive = false;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Reset the long press flag
            longPressActive = false;
        }
        return v.onTouchEvent(event);
    }

    /**
     * Same long-press pattern, copying the second value.
     */
    private boolean onSecondValueLongClick(CardViewHolder holder, View v) {
        longPressActive = true;
        showCopyMenu(v, activity, holder.valueSecond.getText().toString());
        return false;
    }

    private boolean onSecondValueTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressActive) {
            // The long press was active, clear it and consume the event
            longPressActive = false;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Reset the long press flag
            longPressActive = false;
        }
        return v.onTouchEvent(event);
    }

    /**
     * Same long-press pattern, copying the third label.
     */
    private boolean onThirdLabelLongClick(CardViewHolder holder, View v) {
        longPressActive = true;
        showCopyMenu(v, activity, holder.labelThird.getText().toString());
        return false;
    }

    private boolean onThirdLabelTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressActive) {
            // The long press was active, clear it and consume the event
            longPressActive = false;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Reset the long press flag
            longPressActive = false;
        }
        return v.onTouchEvent(event);
    }

    /**
     * Same long-press pattern, copying the third value.
     */
    private boolean onThirdValueLongClick(CardViewHolder holder, View v) {
        longPressActive = true;
        showCopyMenu(v, activity, holder.valueThird.getText().toString());
        return false;
    }

    private boolean onThirdValueTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressActive) {
            // The long press was active, clear it and consume the event
            longPressActive = false;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Reset the long press flag
            longPressActive = false;
        }
        return v.onTouchEvent(event);
    }

    /**
     * Same long-press pattern, copying the fourth label.
     */
    private boolean onFourthLabelLongClick(CardViewHolder holder, View v) {
        longPressActive = true;
        showCopyMenu(v, activity, holder.labelFourth.getText().toString());
        return false;
    }

    private boolean onFourthLabelTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressActive) {
            // The long press was active, clear it and consume the event
            longPressActive = false;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Reset the long press flag
            longPressActive = false;
        }
        return v.onTouchEvent(event);
    }

    /**
     * Same long-press pattern, copying the fourth value.
     */
    private boolean onFourthValueLongClick(CardViewHolder holder, View v) {
        longPressActive = true;
        showCopyMenu(v, activity, holder.valueFourth.getText().toString());
        return false;
    }

    private boolean onFourthValueTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressActive) {
            // The long press was active, clear it and consume the event
            longPressActive = false;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Reset the long press flag
            longPressActive = false;
        }
        return v.onTouchEvent(event);
    }


    /**
     * MenuBuilder and MenuPopupHelper are restricted support-library classes, hence the
     * suppression. A new popup replaces activePopup without dismissing the previous one here.
     */
    @SuppressLint("RestrictedApi")
    private void showCopyMenu(View anchorView, Activity activity, String textToCopy) {
        MenuBuilder popupMenu = new MenuBuilder(activity);
        MenuInflater menuInflater = new MenuInflater(activity);
        menuInflater.inflate(R.menu.activity_copy, popupMenu);

        activePopup = new MenuPopupHelper(activity, popupMenu, anchorView);
        // Captured so an older popup's dismiss listener cannot clear a newer popup already stored
        // in activePopup.
        final MenuPopupHelper shownPopup = activePopup;
        activePopup.setOnDismissListener((PopupWindow.OnDismissListener) () -> {
            if (activePopup == shownPopup) {
                activePopup = null;
            }
        });
        activePopup.setGravity(Gravity.END);
        activePopup.setForceShowIcon(true);

        menuShowing = true;

        popupMenu.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {

                // Only the copy item is handled, copying the text captured when the menu opened;
                // any other item returns false.
                if (item.getItemId() == R.id.menu_copy_item) {
                    AppUtils.copyToClipboard(context, textToCopy, "Text");
                    return true;

                }
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }

        });
        activePopup.show();
    }


    /**
     * Always returns false so the NestedScrollView still receives and scrolls with every event;
     * only the release and cancel cases act, snapping the list to its top.
     */
    private static boolean onScrollTouch(CardViewHolder holder, View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.e("SCROLL", "ACTION_DOWN");
                break;
            case MotionEvent.ACTION_UP:
                Log.e("SCROLL", "SCROLL_STOP");
                holder.nestedScrollView.stopNestedScroll(View.SCROLLBARS_INSIDE_OVERLAY);
                holder.nestedScrollView.fullScroll(View.FOCUS_UP);
                break;
            case MotionEvent.ACTION_MOVE:
                Log.e("SCROLL", "ACTION_SCROLL");
                break;
            case MotionEvent.ACTION_CANCEL:
                Log.e("SCROLL", "SCROLL_STOP");
                holder.nestedScrollView.stopNestedScroll(View.SCROLLBARS_INSIDE_OVERLAY);
                holder.nestedScrollView.fullScroll(View.FOCUS_UP);
                break;
            case MotionEvent.ACTION_SCROLL:
                Log.e("SCROLL", "ACTION_SCROLL");
                break;

        }
        return false;
    }

    /**
     * Same object as context, cast once in the constructor; used for runOnUiThread and for opening
     * the signature fragment.
     */
    FragmentActivity fragmentActivity;

    /**
     * The position parameter is the tapped page, used for its session id; this.position decides
     * whether this card is in front. In front, photo navigation wins when the card allows it and
     * the template is active; otherwise photo options need photo capture and a session id.
     */
    private void onCardImageClick(int position, CardViewHolder holder, View v) {
        if (this.position == pagerState.getCode()) {
            if (cards.get(this.position).getAllowPhotoNavigation() && !placeholderShown) {
                AppState.getSharedInstance().setPasscodeRequired(true);
                cardListener.onCardRefreshed(cards.get(this.position));
            } else {
                if (allowPhotoCapture && !AppUtils.isNullOrEmpty(pages.get(position).getSessionId())) {
                    // Holds the screen size class, not an angle: large and extra-large screens
                    // take the dialog path, others the pageLoader path.
                    int rotation = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                    if (rotation == Configuration.SCREENLAYOUT_SIZE_LARGE || rotation == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                        showPhotoOptions(holder, position, true);
                    } else {
                        showPhotoOptions(holder, position, false);
                    }
                }
            }
        } else {
            // Example: with code 2 and this.position 5 the pager moves to 3, so reaching the card
            // takes one tap per step.
            if (this.position > pagerState.getCode()) {
                pager.setProgressValue(pagerState.getCode() + 1);
            } else {
                pager.setProgressValue(pagerState.getCode() - 1);
            }
        }
    }

    /**
     * The dialog shows only for an animated card with an active template, using the name line and
     * the photo currently in the view. Its callbacks do nothing.
     */
    private void showPhotoOptions(CardViewHolder holder, int position, boolean dialog) {
        if (dialog) {
            boolean isAnimated = cards.get(this.position).getCardDesign().isCardAnimated();
            if (!placeholderShown && isAnimated)
                new MessageDialog(context, pages.get(position).getRefreshToken(), AppUtils.getImageViewBitmap(holder.profileImage), false, false, false, new UpdateDialogCallback() {
                    @Override
                    public void onMessage(CharSequence text) {
                    }

                    @Override
                    public void onNegative() {
                    }

                    @Override
                    public void onResult(int position, String resourceFileName, String resourceUrl, Organization organization) {
                    }

                    @Override
                    public void onPositive() {
                    }
                });
        } else {
            // Set before the request so an orientation event arriving meanwhile sees a refresh in
            // progress; the callback writes the final loading state.
            isRefreshing = true;
            pageLoader.onCardsSaved(cardSource, false, rotationAngle, cards, this.placeholderShown, loading -> storeRefreshFlag(loading));
        }
    }

    /**
     * All four store methods write the same static isRefreshing and return the value; they differ
     * only in which call site passes them as the callback.
     */
    private static boolean storeRefreshFlag(boolean value) {
        isRefreshing = value;
        return value;
    }

    private static boolean storeLoadingFlag(boolean value) {
        isRefreshing = value;
        return value;
    }

    private static boolean storeRotationFlag(boolean value) {
        isRefreshing = value;
        return value;
    }

    private static boolean storeRotatedFlag(boolean value) {
        isRefreshing = value;
        return value;
    }

    /**
     * Loads the page's session id into the photo at its measured size, with the grey placeholder
     * as default. While that load starts, the URL stored for cardId is loaded into the same view,
     * and failures there are ignored.
     */
    private void loadCardImage(int position, CardViewHolder holder) {
        ImageLoader.getInstance().load(pages.get(position).getSessionId(), holder.profileImage, holder.profileImage.getHeight(), holder.profileImage.getWidth(), R.drawable.place_holder_profile_icon_gray_white_background, new ImageLoader.ImageLoadListener() {
            @Override
            public void onLoadStarted() {
                try {
                    ImageLoader.getInstance().loadImage(cardStorage.getCardImageUrl(cardId), holder.profileImage, holder.profileImage.getHeight(), holder.profileImage.getWidth(), R.drawable.place_holder_profile_icon_gray_white_background);

                } catch (Exception e) {

                }
            }

            @Override
            public void onLoadFinished(Bitmap bitmap) {
                // Saving with the session id as URL is what lets the next bind's URL match decode
                // these bytes directly; save failures are ignored.
                fragmentActivity.runOnUiThread(() -> {
                    try {
                        byte[] imageBytes = AppUtils.compressToPngBytes(bitmap);
                        cardStorage.saveCardImage(cardId, pages.get(position).getSessionId(), imageBytes);
                    } catch (Exception e) {

                    }
                });
            }
        });
    }

    /**
     * The list is copied, so later changes to the caller's list do not reach the adapter; the
     * SessionData objects themselves are shared. notifyDataSetChanged then rebuilds every page
     * through POSITION_NONE.
     */
    public void updatePages(ArrayList<SessionData> pages) {
        this.pages = new ArrayList<>(pages);
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, final Object object) {
        container.removeView((RelativeLayout) object);
    }

    /**
     * Does nothing when labelColor is empty, leaving the textColor or layout colours in place.
     */
    private void applyLabelColor(CardViewHolder holder) {
        if (!AppUtils.isNullOrEmpty(labelColor)) {
            holder.primary.setTextColor(Color.parseColor(labelColor));
            holder.labelFirst.setTextColor(Color.parseColor(labelColor));
            holder.labelSecond.setTextColor(Color.parseColor(labelColor));
            holder.labelThird.setTextColor(Color.parseColor(labelColor));
            holder.labelFourth.setTextColor(Color.parseColor(labelColor));
            holder.valueFirst.setTextColor(Color.parseColor(labelColor));
            holder.valueSecond.setTextColor(Color.parseColor(labelColor));
            holder.valueThird.setTextColor(Color.parseColor(labelColor));
            holder.valueFourth.setTextColor(Color.parseColor(labelColor));
        }
    }

    /**
     * A null anywhere in the chain to cardActive marks the card active and changes no views. A
     * template with signature off hides both signature views. An inactive template sets
     * placeholderShown, dims the rows and name line to the template tint and resets the photo.
     */
    private void fadePlaceholders(TextView cardName, TextView labelFirst, TextView valueFirst,
                                  TextView labelSecond, TextView valueSecond, TextView labelThird, TextView valueThird, TextView labelFourth,
                                  TextView valueFourth, TextView primary, ImageView profileImage, ImageView digitalSigImageVertical, TextView missingSignatureVertical, Card card) {
        if (card.getSsoSettings() == null ||
                card.getSsoSettings().getDesign()== null ||
                card.getSsoSettings().getDesign().getCardTemplate() == null ||
                card.getSsoSettings().getDesign().getCardTemplate().getCardActive() == null) {
            this.placeholderShown = false;
            return;
        }

        CardTemplate cardTemplate = card.getSsoSettings().getDesign().getCardTemplate();
        boolean isCardActive = cardTemplate.getCardActive();

        if (cardTemplate.getSignature() == false) {
            digitalSigImageVertical.setVisibility(View.GONE);
            missingSignatureVertical.setVisibility(View.GONE);
        }

        if (isCardActive) {
            this.placeholderShown = false;
        } else {
            this.placeholderShown = true;

            // The tint is used directly as view alpha, so it is expected in the 0 to 1 range.
            float cardTint = (float) cardTemplate.getCardTint().doubleValue(); // Convert Double to float

            labelFirst.setAlpha(cardTint);
            valueFirst.setAlpha(cardTint);
            labelSecond.setAlpha(cardTint);
            valueSecond.setAlpha(cardTint);
            labelThird.setAlpha(cardTint);
            valueThird.setAlpha(cardTint);
            labelFourth.setAlpha(cardTint);
            valueFourth.setAlpha(cardTint);
            primary.setAlpha(cardTint);

            profileImage.setImageBitmap(null);
            profileImage.setAlpha(alphaLevel);

            // The handler binds to the calling thread's looper, the UI thread during binding. The
            // 10 ms delay runs after the current bind finishes, so the placeholder replaces any
            // photo set later in the same pass, such as a decoded stored image.
            Handler handler = new Handler();
            handler.postDelayed(() -> clearImage(profileImage), 10);
        }
    }

    /**
     * Clears the bitmap first so the placeholder resource replaces it outright.
     */
    private static void clearImage(ImageView imageView) {
        imageView.setImageBitmap(null);
        imageView.setImageResource(R.drawable.place_holder_profile_icon_gray_white_background);
    }

    /**
     * Loads only the first entry's URL into the large media view with no default image; the dark
     * backdrop and placeholder show while loading and hide once it finishes.
     */
    private void loadMediaImage(int position, CardViewHolder holder) {
        ImageLoader.getInstance().load(pages.get(position).getEntries().get(0).getUrl(), holder.imageViewMedia, holder.imageViewMedia.getHeight(), holder.imageViewMedia.getWidth(), 0, new ImageLoader.ImageLoadListener() {
            @Override
            public void onLoadStarted() {
                holder.viewBgImageMedia.setVisibility(View.VISIBLE);
                holder.mediaPlaceholder.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadFinished(Bitmap bitmap) {
                holder.viewBgImageMedia.setVisibility(View.GONE);
                holder.mediaPlaceholder.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Acts only when this card is not in front, stepping the pager one card toward it; a tap on
     * the front card's fields does nothing.
     */
    private void onFieldsParentClick(View v) {
        if (position != pagerState.getCode()) {
            if (position > pagerState.getCode()) {
                pager.setProgressValue(pagerState.getCode() + 1);
            } else {
                pager.setProgressValue(pagerState.getCode() - 1);
            }
        }
    }

    /**
     * Same stepping rule as onFieldsParentClick, for taps on the header background.
     */
    private void onBackgroundClick(View v) {
        if (position != pagerState.getCode()) {
            if (position > pagerState.getCode()) {
                pager.setProgressValue(pagerState.getCode() + 1);
            } else {
                pager.setProgressValue(pagerState.getCode() - 1);
            }
        }
    }

    /**
     * On the front card, it sets two AppState values, storing the card's id through setRegionCode.
     * Then it opens the add-signature fragment with currentCard and its api token. Otherwise it
     * steps the pager.
     */
    private void onAddSignatureClick(View v) {
        if (position == pagerState.getCode()) {
            AppState.getSharedInstance().setSmsEnabled(true);
            AppState.getSharedInstance().setRegionCode(
                    cards.get(position).getCardId());
            CreateCardAddSignatureFragment fragment = new CreateCardAddSignatureFragment();
            String key = CreateCardAddSignatureFragment.STEP_TAG;
            Bundle args = new Bundle();
            AppUtils.openCardInfoFragment(fragment, fragmentActivity, key, args, 0, null, currentCard, currentCard.getApiToken(), false, false);
        } else {
            if (position > pagerState.getCode()) {
                pager.setProgressValue(pagerState.getCode() + 1);
            } else {
                pager.setProgressValue(pagerState.getCode() - 1);
            }
        }
    }

    /**
     * Uses the adapter's card index, so every page of this card checks the same saved signature.
     * When nothing is saved for that card, the tap does nothing.
     */
    private void onSignatureImageClick(CardViewHolder holder, View v) {
        // Setting interacting before opening the signature view makes onOrientationChange ignore
        // rotation events until the callback reports a result.
        // Checks the saved signature of the card at the card index. Only an unlocked card with
        // photo capture opens the signature view; otherwise a non-current card steps the pager.
        if (imageCache.hasSignature(context, cards.get(position).getCardId())) {

            if (!isLocked && allowPhotoCapture) {
                interacting = true;
                pageLoader.onCardsLoaded(cardSource, AppUtils.getImageViewBitmap(holder.digitalSigImageVertical), position, false, cards, new BooleanCallback() {
                            @Override
                            public void onResult(boolean result) {
                                // A result of true keeps interacting set, so rotation stays
                                // ignored until a later call clears it.
                                interacting = result;
                            }
                        }
                );
            } else {
                if (position != pagerState.getCode()) {
                    if (position > pagerState.getCode()) {
                        pager.setProgressValue(pagerState.getCode() + 1);
                    } else {
                        pager.setProgressValue(pagerState.getCode() - 1);
                    }
                }
            }

        }
    }

    /**
     * Gate read by onOrientationChange; only onSignatureImageClick and its callback change it.
     */
    boolean interacting = false;

    /**
     * Called by MediaCardAdapter to show a chosen drawable in this page's large media view.
     */
    @Override
    public void setFirstImage(CardViewHolder holder, Drawable drawable) {
        holder.imageViewMedia.setImageDrawable(drawable);
    }

    @Override
    public void setSecondImage(ExtendedCardAdapter.CardViewHolder id, Drawable drawable) {
    }

    /**
     * Otto delivers ValueHolder posts here after the constructor's registration. Only the front
     * card acts, and only on screens smaller than large and while no signature view is open.
     * Example: a value of 90 stores and sends 270 with false; 0 and 180 both send 0 with true;
     * unlisted values are ignored.
     */
    @Subscribe
    public void onOrientationChange(ValueHolder data) {

        if (position == pagerState.getCode()) {

            int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

            if (size != Configuration.SCREENLAYOUT_SIZE_LARGE && size != Configuration.SCREENLAYOUT_SIZE_XLARGE && !interacting) {
                // Rotation is reported in degrees
                switch (data.getValue()) {
                    case 0:
                        rotationAngle = 0;

                        // Both branches write the callback's loading state back into isRefreshing.
                        if (isRefreshing) {
                            pageLoader.onCardsSaved(cardSource, true, 0, this.cards, this.placeholderShown, loading -> isRefreshing = loading);
                        } else {
                            pageLoader.onCardsSaved(cardSource, true, 0, cards, placeholderShown, loading -> storeLoadingFlag(loading));
                        }

                        break;
                    case 90:

                        rotationAngle = 270;
                        pageLoader.onCardsSaved(cardSource, false, 270, this.cards, this.placeholderShown, loading -> storeRotationFlag(loading));

                        break;

                    case 180:
                        rotationAngle = 0;
                        if (isRefreshing) {
                            pageLoader.onCardsSaved(cardSource, true, 0, this.cards, this.placeholderShown, loading -> isRefreshing = loading);
                        } else {
                            pageLoader.onCardsSaved(cardSource, true, 0, cards, placeholderShown, loading -> storeLoadingFlag(loading));
                        }

                        break;
                    case 270:

                        rotationAngle = 90;
                        pageLoader.onCardsSaved(cardSource, false, 90, this.cards, this.placeholderShown, loading -> storeRotatedFlag(loading));
                        break;
                }
            }
        }
    }

    /**
     * With accessibility services on only the first page is offered, so its fields are the ones
     * read aloud.
     */
    @Override
    public int getCount() {
        return AppUtils.isAccessibilityEnabled(context) ? 1 : pages.size();
    }


}
