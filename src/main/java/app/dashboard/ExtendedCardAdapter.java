/*
 * Binds each SessionData entry of sectionList to one card-detail row: up to four label/value text
 * pairs, a primary text, a profile image cached in IdeeDatabaseHelper, an optional three-column
 * media grid and, for a single row, a list of extra card fields. Most per-card settings arrive
 * through the constructor and stay fixed, while blurActive, longPressActive, the fields-list owner
 * and the static popup and rotation fields change as rows are bound and touched. A tap on a card
 * that differs from statusCodeProvider's code only moves loadingView's progress by one. Taps on
 * the current card, and orientation events posted on the Otto bus, go to cardListCallback or
 * optionsSheet. Long presses on text views open a copy-to-clipboard popup, and the matching touch
 * handlers swallow the release that ends the press.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorbedex.dorbedex.AppState;

import app.idcard.CardListCallback;
import app.idcard.LoadingView;
import app.idcard.PermissionCheck;
import app.idcard.StatusCodeProvider;

import com.squareup.otto.Subscribe;

import app.network.model.SessionData;
import app.network.model.ValueHolder;

import app.account.Card;
import app.account.CardField;
import app.account.CardTemplate;

import app.util.MessageDialog;
import app.util.AppUtils;
import app.util.UpdateDialogCallback;

import io.id123.unionid.R;

import app.account.SharedPreferenceData;

import app.database.IdeeDatabaseHelper;

import app.image.ImageLoader;

import app.model.user.EventBusProvider;

import app.card.issue.CardEventListener;

import app.signature.SignatureHelper;

import app.card2.CreateCardAddSignatureFragment;

import app.util.ErrorLogger;

import app.model.Organization;

import java.util.ArrayList;

/**
 * Every MediaCardAdapter it creates receives this instance as its MediaActionListener, so the same
 * object acts as the outer list adapter and as the nested grid's callback target.
 */
public class ExtendedCardAdapter extends RecyclerView.Adapter<ExtendedCardAdapter.CardViewHolder> implements MediaCardAdapter.MediaActionListener {

    /**
     * Rotation in degrees last chosen by onOrientationChange: 0, 90 or 270. It is static, so every
     * instance shares it, and openCardImage passes it to cardListCallback when it opens the full
     * view on smaller screens.
     */
    public static int pendingRotation;
    /**
     * While true, onOrientationChange ignores every event. onSignatureClick sets it before handing
     * the signature to cardListCallback, and the OrientationFlagCallback passed with that call
     * writes the callee's answer back into it.
     */
    boolean orientationHandled = false;
    private final boolean singleCard;
    /**
     * Handed unchanged to every cardListCallback call made by this adapter.
     */
    private final CardPagerAdapter2.CardViewHolder displayMode;
    /**
     * Index of this card in cardList. Handlers compare it with statusCodeProvider.getCode(): when
     * the two are equal this card is the current one and taps act on it; otherwise taps only step
     * loadingView's progress by one.
     */
    private final int currentPosition;
    private final Card cardData;
    private final boolean expirable;
    private final boolean signable;

    private final StatusCodeProvider statusCodeProvider;
    private final String sectionHeader;
    private final String subtitle;
    private final String footer;
    private final boolean clickable;
    private final boolean expandable;
    private final boolean showPlaceholder;
    private final boolean locked;
    /**
     * Taken from the resumeDownload argument. On row 0 it is one of the conditions that let the
     * expiration block become visible.
     */
    private final boolean showMediaLabel;
    private final boolean highlighted;
    private final String titleText;
    private final String idText;
    private final String textColor;

    private final String labelBackgroundColor;
    private final String extraLabel;


    private final String labelTextColor;
    private final Context context;
    private boolean showFieldList = false;
    private boolean showFieldGrid = false;
    private boolean compactMode = false;
    /**
     * Set by applyPreviewBlur and then read by the image-loading step, by openCardImage and by the
     * onCardsSaved calls. It is a single field for the whole adapter, so it holds the result of
     * the last bind that ran applyPreviewBlur.
     */
    boolean blurActive = false;
    /**
     * Opacity given to filled label and value views, unless applyPreviewBlur already applied the
     * template's tint opacity in the same bind.
     */
    private float contentAlpha = 1.0f;
    private final LoadingView loadingView;
    private final CardListCallback cardListCallback;
    private String cardKey;
    private final SignatureHelper signatureHelper;
    private String backgroundColor;
    private String accentColor;
    private CardEventListener optionsSheet;
    private ArrayList<SessionData> sectionList;
    private ArrayList<CardField> extraFields;
    private ArrayList<Card> cardList;
    private final SharedPreferenceData layoutHelper;
    private final LayoutInflater inflater;
    private int selectedIndex = 0;
    private Activity activity;
    private IdeeDatabaseHelper imageStore;
    private FragmentActivity hostActivity;
    /**
     * Static flag. A small-screen image tap sets it to true, and each PermissionCheck answer then
     * overwrites it with the allowed value. onOrientationChange reads it to choose the boolean it
     * sends along with rotation 0.
     */
    private static boolean rotationPending;
    private CardInfoAdapter fieldsAdapter;
    /**
     * Adapter position of the row that owns fieldsAdapter. It stays NO_POSITION until the first
     * row shows the extra-fields list.
     */
    private int fieldsPosition = RecyclerView.NO_POSITION;
    private boolean menuShown;
    /**
     * One flag shared by all ten long-pressable text views in every row. Opening a copy popup sets
     * it, and it is cleared by the next ACTION_DOWN or by the ACTION_UP it swallows.
     */
    private boolean longPressActive;
    /**
     * Most recent copy popup. Every bind of any row dismisses it.
     */
    private static MenuPopupHelper activeMenuPopup;

    /**
     * The context must be both an Activity and a FragmentActivity, because it is cast to each; any
     * other Context throws ClassCastException here. Registering on the event bus makes this
     * instance receive ValueHolder posts through onOrientationChange. A null idText becomes the
     * text "null" through String.valueOf, so the empty check in bindCardContent does not treat it
     * as empty.
     */
    ExtendedCardAdapter(Context context,
                        ArrayList<Card> extendedCardDataList,
                        ArrayList<SessionData> sectionList, Card cardData, String cardDataKey, String titleText,
                        boolean lockCard, boolean resumeDownload, String sectionHeader,
                        String subtitle, String footer, boolean highlighted,
                        boolean clickable, boolean expandable, boolean showPlaceholder, Object idText,
                        String textColor, String labelBackgroundColor,
                        String labelTextColor, String extraLabel, boolean expirable, boolean signable, CardPagerAdapter2.CardViewHolder displayMode, int currentPosition, boolean singleCard,
                        LoadingView loadingView, CardListCallback cardListCallback, StatusCodeProvider statusCodeProvider, boolean showFieldList, boolean showFieldGrid, boolean compactMode, float contentAlpha, String backgroundColor, String accentColor, CardEventListener optionsSheet,ArrayList<CardField> cardFields) {

        this.context = context;
        hostActivity = (FragmentActivity) context;
        this.singleCard = singleCard;
        this.loadingView = loadingView;
        this.cardListCallback = cardListCallback;
        this.displayMode = displayMode;
        this.currentPosition = currentPosition;
        this.cardData = cardData;
        this.cardKey = cardDataKey;
        this.titleText = titleText;
        this.showMediaLabel = resumeDownload;
        this.textColor = textColor;
        this.expirable = expirable;
        this.extraLabel = extraLabel;
        this.labelBackgroundColor = labelBackgroundColor;
        this.labelTextColor = labelTextColor;
        this.idText = String.valueOf(idText);
        this.locked = lockCard;
        this.highlighted = highlighted;
        this.clickable = clickable;
        this.expandable = expandable;
        this.showPlaceholder = showPlaceholder;
        this.sectionHeader = sectionHeader;
        this.subtitle = subtitle;
        this.footer = footer;
        this.cardList = extendedCardDataList;
        this.sectionList = sectionList;
        this.signable = signable;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.statusCodeProvider = statusCodeProvider;
        this.showFieldGrid = showFieldGrid;
        this.showFieldList = showFieldList;
        this.compactMode = compactMode;
        this.contentAlpha = contentAlpha;
        signatureHelper = new SignatureHelper();
        layoutHelper = new SharedPreferenceData();
        this.backgroundColor = backgroundColor;
        EventBusProvider.getBus().register(this);
        this.accentColor = accentColor;
        this.optionsSheet = optionsSheet;
        activity = (Activity) context;
        // Supplies the stored tokens used by the blur check and the cached profile image for each
        // cardKey.
        imageStore = IdeeDatabaseHelper.getInstance(context);
        this.extraFields = cardFields;
    }

    /**
     * Opens the copy popup for valueFourth's current text and marks the long press, so that
     * onFourthValueTouch swallows the release. Returning false reports the long click as not
     * consumed.
     */
    private boolean onFourthValueLongPress(CardViewHolder holder, View v) {
        longPressActive = true;
        showCopyMenu(v, activity, holder.valueFourth.getText().toString());
        return false;
    }

    /**
     * Consumes only the ACTION_UP that ends a marked long press, so the view's own click or link
     * handling does not fire on top of the popup. ACTION_DOWN clears any flag left by an earlier
     * gesture. Every other event goes to the view's own onTouchEvent, and its result is returned.
     * All the other Touch handlers follow these same steps.
     */
    private boolean onFourthValueTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressActive) {
            longPressActive = false;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) longPressActive = false;
        return v.onTouchEvent(event);
    }

    /**
     * On the current card, sets the AppState flags, takes the region code from this card's id and
     * opens the add-signature fragment for cardData with its API token. On any other card, steps
     * progress toward this one: with code 2 and currentPosition 5 the value becomes 3, and with
     * currentPosition 0 it becomes 1.
     */
    private void onMissingSignatureClick(View v) {
        if (currentPosition == statusCodeProvider.getCode()) {
            AppState.getSharedInstance().setSmsEnabled(true);
            AppState.getSharedInstance().setRegionCode(cardList.get(currentPosition).getCardId());
            final CreateCardAddSignatureFragment fragment = new CreateCardAddSignatureFragment();
            AppUtils.openCardInfoFragment(fragment, hostActivity, CreateCardAddSignatureFragment.STEP_TAG, new Bundle(), 0, null, cardData, cardData.getApiToken(), false, false);
        } else if (currentPosition > statusCodeProvider.getCode()) {
            loadingView.setProgressValue(statusCodeProvider.getCode() + 1);
        } else {
            loadingView.setProgressValue(statusCodeProvider.getCode() - 1);
        }
    }

    /**
     * Does nothing unless signatureHelper allows a signature for this card's id. On an unlocked,
     * clickable card, it blocks orientation handling and passes the signature image's bitmap to
     * cardListCallback.onCardsLoaded. Otherwise, a card that is not current only steps progress,
     * and a locked or unclickable current card ignores the tap.
     */
    private void onSignatureClick(CardViewHolder holder, View view) {
        if (signatureHelper.isSignatureAllowed(context, cardList.get(currentPosition).getCardId())) {
            if (!locked && clickable) {
                orientationHandled = true;
                cardListCallback.onCardsLoaded(displayMode, AppUtils.getImageViewBitmap(holder.signatureImage), currentPosition, false, cardList, new OrientationFlagCallback(this));

            } else if (currentPosition != statusCodeProvider.getCode()) {
                if (currentPosition > statusCodeProvider.getCode()) {
                    loadingView.setProgressValue(statusCodeProvider.getCode() + 1);
                } else {
                    loadingView.setProgressValue(statusCodeProvider.getCode() - 1);
                }
            }
        }
    }

    /**
     * Copy popup for primaryText, using the same flag handshake as onFourthValueLongPress.
     */
    private boolean onPrimaryLongPress(CardViewHolder holder, View v) {
        longPressActive = true;
        showCopyMenu(v, activity, holder.primaryText.getText().toString());
        return false;
    }

    private boolean onPrimaryTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressActive) {
            longPressActive = false;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) longPressActive = false;
        return v.onTouchEvent(event);
    }

    /**
     * Copy popup for labelFirst, using the same flag handshake as onFourthValueLongPress.
     */
    private boolean onFirstLabelLongPress(CardViewHolder holder, View v) {
        longPressActive = true;
        showCopyMenu(v, activity, holder.labelFirst.getText().toString());
        return false;
    }

    private boolean onFirstLabelTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressActive) {
            longPressActive = false;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) longPressActive = false;
        return v.onTouchEvent(event);
    }

    /**
     * Copy popup for valueFirst, using the same flag handshake as onFourthValueLongPress.
     */
    private boolean onFirstValueLongPress(CardViewHolder holder, View v) {
        longPressActive = true;
        showCopyMenu(v, activity, holder.valueFirst.getText().toString());
        return false;
    }

    /**
     * Order matters here. The label steps fill itemCounter before the expiration rules read it.
     * The extra-fields step runs after bindNestedGrid, so it can still hide the grid when neither
     * list flag is set. The dismissal of the copy popup comes after the views are filled.
     */
    private void bindCardContent(CardViewHolder holder, int position) {
        AppUtils.setAccessibilityDescription(holder.mediaLabel, holder.mediaLabel.getText().toString() + context.getString(R.string.Heading));
        boolean fieldsDimmed = false;
        // A card whose institute SSO token is not among the stored tokens is tinted by
        // applyPreviewBlur. fieldsDimmed records that the tint took effect, so the label and value
        // steps below do not overwrite its opacity with contentAlpha. Any exception from these
        // lookups is logged, and the bind continues with fieldsDimmed still false.
        try {
            if (!imageStore.getAllTokens().contains(imageStore.getSsoToken(cardList.get(currentPosition).getInstituteId()))) {
                applyPreviewBlur(holder.cardName, holder.labelFirst, holder.valueFirst, holder.labelSecond, holder.valueSecond,
                        holder.labelThird, holder.valueThird, holder.labelFourth, holder.valueFourth, holder.primaryText, holder.profileImage,
                        holder.signatureImage, holder.missingSignatureText, cardList.get(currentPosition));
                fieldsDimmed = blurActive;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        // textColor colors the divider line and every text view. Color.parseColor throws on a
        // string it cannot parse; onBindViewHolder catches and logs that exception, and the rest
        // of the row is left unbound.
        if (!AppUtils.isNullOrEmpty(this.textColor)) {
            holder.lineView.setBackgroundColor(Color.parseColor(this.textColor));
            holder.primaryText.setTextColor(Color.parseColor(this.textColor));
            holder.labelFirst.setTextColor(Color.parseColor(this.textColor));
            holder.valueFirst.setTextColor(Color.parseColor(this.textColor));
            holder.labelSecond.setTextColor(Color.parseColor(this.textColor));
            holder.valueSecond.setTextColor(Color.parseColor(this.textColor));
            holder.labelThird.setTextColor(Color.parseColor(this.textColor));
            holder.valueThird.setTextColor(Color.parseColor(this.textColor));
            holder.labelFourth.setTextColor(Color.parseColor(this.textColor));
            holder.valueFourth.setTextColor(Color.parseColor(this.textColor));
            holder.mediaLabel.setTextColor(Color.parseColor(this.textColor));
        }

        // Runs after the textColor step, so when both strings are set accentColor wins on every
        // text view and only lineView keeps textColor.
        applyTextColorToFields(holder);

        // An explicit backgroundColor is drawn fully opaque. Without one, highlighted cards get
        // black and all others get white.
        if (!AppUtils.isNullOrEmpty(this.backgroundColor)) {
            holder.backgroundView.setBackgroundColor(Color.parseColor(this.backgroundColor));
            holder.backgroundView.setAlpha(1.0f);
        } else {
            if (highlighted) {
                holder.backgroundView.setBackgroundColor(context.getResources().getColor(R.color.black_color));
            } else {
                holder.backgroundView.setBackgroundColor(context.getResources().getColor(R.color.white));
            }
        }

        if (!AppUtils.isNullOrEmpty(titleText)) {
            // The title is drawn light gray only when the card is neither clickable nor in compact
            // mode.
            if (!clickable && !compactMode) {
                holder.cardName.setTextColor(context.getResources().getColor(R.color.light_gray_final));
            }
            holder.cardName.setVisibility(View.VISIBLE);
            holder.cardName.setText(titleText);
            holder.cardName.setContentDescription(titleText);
        } else {
            holder.cardName.setVisibility(View.GONE);
        }
        // The id label falls back to a dark orange background and black text when its colors are
        // not given. An empty idText hides the label instead.
        if (!AppUtils.isNullOrEmpty(idText)) {
            holder.moderationText.setText(idText);
            if (!AppUtils.isNullOrEmpty(labelBackgroundColor)) {
                holder.moderationText.setBackgroundColor(Color.parseColor(labelBackgroundColor));
            } else {
                holder.moderationText.setBackgroundColor(context.getResources().getColor(android.R.color.holo_orange_dark));
            }
            if (!AppUtils.isNullOrEmpty(labelTextColor)) {
                holder.moderationText.setTextColor(Color.parseColor(labelTextColor));
            } else {
                holder.moderationText.setTextColor(context.getResources().getColor(android.R.color.black));
            }

        } else {
            holder.moderationText.setVisibility(View.GONE);
        }

        // Counts the filled labels among the four label fields, but only on row 0; every other row
        // keeps 0. For example, if row 0 has the first three labels but no fourth, the count is 3,
        // which is the one value that every expiration rule below accepts.
        int itemCounter = 0;

        // Each label is filled from its own getter: getEmail here, then getFirstName, getCountry
        // and getCity. The exact text "full name", compared ignoring case, is replaced by the
        // full_name string taken from resources for the card design's locale, and the
        // accessibility text follows that replacement.
        if (!AppUtils.isNullOrEmpty(sectionList.get(position).getEmail())) {
            holder.labelFirst.setVisibility(View.VISIBLE);
            if (!fieldsDimmed) holder.labelFirst.setAlpha(contentAlpha);
            holder.labelFirst.setText(sectionList.get(position).getEmail());
            AppUtils.setAccessibilityDescription(holder.labelFirst, sectionList.get(position).getEmail() + context.getString(R.string.Heading));
            if (sectionList.get(position).getEmail().equalsIgnoreCase("full name")) {
                holder.labelFirst.setText(AppUtils.createLocalizedResources(context, cardData.getCardDesign().getLocale()).getString(R.string.full_name));
                AppUtils.setAccessibilityDescription(holder.labelFirst, AppUtils.createLocalizedResources(context, cardData.getCardDesign().getLocale()).getString(R.string.full_name) + context.getString(R.string.Heading));
            }
            if (position == 0) {
                itemCounter++;
            }
        } else {
            holder.labelFirst.setVisibility(View.GONE);
        }

        // Bottom margin of 20 pixels, applied to a label whose value is empty so that a gap
        // remains before the next pair.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 20);

        // When getProfile is present, the value comes from it: website and phone types show the
        // profile's value with its label, and any other type shows the label itself. Both cases
        // become clickable text in accentColor. Without a profile, the raw getPhone text is shown
        // and linkified. The next three values repeat this pattern with getSettings, getWallet and
        // getAccount.
        if (!AppUtils.isNullOrEmpty(sectionList.get(position).getPhone())) {

            if (!fieldsDimmed) holder.valueFirst.setAlpha(contentAlpha);
            if (sectionList.get(position).getProfile() != null) {
                if (sectionList.get(position).getProfile().getType().equals("website") || sectionList.get(position).getProfile().getType().equals("phone")) {
                    AppUtils.setClickableContactText(context, holder.valueFirst, sectionList.get(position).getProfile().getValue()
                            , sectionList.get(position).getProfile().getLabel(), sectionList.get(position).getProfile().getType(), Color.parseColor(accentColor));
                } else {
                    AppUtils.setClickableContactText(context, holder.valueFirst, sectionList.get(position).getProfile().getLabel()
                            , sectionList.get(position).getProfile().getLabel(), sectionList.get(position).getProfile().getType(), Color.parseColor(accentColor));
                }
            } else {
                holder.valueFirst.setText(sectionList.get(position).getPhone());
                AppUtils.linkifyPhoneOrContact(context, holder.valueFirst, Color.parseColor(accentColor));
            }
        } else {
            holder.valueFirst.setVisibility(View.GONE);
            holder.labelFirst.setLayoutParams(params);
        }

        if (!AppUtils.isNullOrEmpty(sectionList.get(position).getFirstName())) {
            if (!fieldsDimmed) holder.labelSecond.setAlpha(contentAlpha);
            holder.labelSecond.setText(sectionList.get(position).getFirstName());
            AppUtils.setAccessibilityDescription(holder.labelSecond, sectionList.get(position).getFirstName() + context.getString(R.string.Heading));
            if (sectionList.get(position).getFirstName().equalsIgnoreCase("full name")) {
                holder.labelSecond.setText(AppUtils.createLocalizedResources(context, cardData.getCardDesign().getLocale()).getString(R.string.full_name));
                AppUtils.setAccessibilityDescription(holder.labelSecond, AppUtils.createLocalizedResources(context, cardData.getCardDesign().getLocale()).getString(R.string.full_name) + context.getString(R.string.Heading));
            }
            if (position == 0) {
                itemCounter++;
            }
        } else {
            holder.labelSecond.setVisibility(View.GONE);
        }

        if (!AppUtils.isNullOrEmpty(sectionList.get(position).getLastName())) {
            if (!fieldsDimmed) holder.valueSecond.setAlpha(contentAlpha);
            if (sectionList.get(position).getSettings() != null) {
                if (sectionList.get(position).getSettings().getType().equals("website") || sectionList.get(position).getSettings().getType().equals("phone")) {
                    AppUtils.setClickableContactText(context, holder.valueSecond, sectionList.get(position).getSettings().getValue()
                            , sectionList.get(position).getSettings().getLabel(), sectionList.get(position).getSettings().getType(), Color.parseColor(accentColor));
                } else {
                    AppUtils.setClickableContactText(context, holder.valueSecond, sectionList.get(position).getSettings().getLabel()
                            , sectionList.get(position).getSettings().getLabel(), sectionList.get(position).getSettings().getType(), Color.parseColor(accentColor));
                }
            } else {
                holder.valueSecond.setText(sectionList.get(position).getLastName());
                AppUtils.linkifyPhoneOrContact(context, holder.valueSecond, Color.parseColor(accentColor));
            }
        } else {
            holder.valueSecond.setVisibility(View.GONE);
            holder.labelSecond.setLayoutParams(params);
        }

        if (!AppUtils.isNullOrEmpty(sectionList.get(position).getCountry())) {
            if (!fieldsDimmed) holder.labelThird.setAlpha(contentAlpha);
            holder.labelThird.setText(sectionList.get(position).getCountry());
            AppUtils.setAccessibilityDescription(holder.labelThird, sectionList.get(position).getCountry() + context.getString(R.string.Heading));
            if (sectionList.get(position).getCountry().equalsIgnoreCase("full name")) {
                holder.labelThird.setText(AppUtils.createLocalizedResources(context, cardData.getCardDesign().getLocale()).getString(R.string.full_name));
                AppUtils.setAccessibilityDescription(holder.labelThird, AppUtils.createLocalizedResources(context, cardData.getCardDesign().getLocale()).getString(R.string.full_name) + context.getString(R.string.Heading));
            }
            if (position == 0) {
                itemCounter++;
            }
        } else {
            holder.labelThird.setVisibility(View.GONE);
        }

        if (!AppUtils.isNullOrEmpty(sectionList.get(position).getLanguage())) {
            if (!fieldsDimmed) holder.valueThird.setAlpha(contentAlpha);
            if (sectionList.get(position).getWallet() != null) {
                if (sectionList.get(position).getWallet().getType().equals("website") || sectionList.get(position).getWallet().getType().equals("phone")) {
                    AppUtils.setClickableContactText(context, holder.valueThird, sectionList.get(position).getWallet().getValue()
                            , sectionList.get(position).getWallet().getLabel(), sectionList.get(position).getWallet().getType(), Color.parseColor(accentColor));
                } else {
                    AppUtils.setClickableContactText(context, holder.valueThird, sectionList.get(position).getWallet().getLabel()
                            , sectionList.get(position).getWallet().getLabel(), sectionList.get(position).getWallet().getType(), Color.parseColor(accentColor));
                }
            } else {
                holder.valueThird.setText(sectionList.get(position).getLanguage());
                AppUtils.linkifyPhoneOrContact(context, holder.valueThird, Color.parseColor(accentColor));
            }
        } else {
            holder.valueThird.setVisibility(View.GONE);
            holder.labelThird.setLayoutParams(params);
        }

        if (!AppUtils.isNullOrEmpty(sectionList.get(position).getCity())) {
            if (!fieldsDimmed) holder.labelFourth.setAlpha(contentAlpha);
            holder.labelFourth.setText(sectionList.get(position).getCity());
            AppUtils.setAccessibilityDescription(holder.labelFourth, sectionList.get(position).getCity() + context.getString(R.string.Heading));
            if (sectionList.get(position).getCity().equalsIgnoreCase("full name")) {
                holder.labelFourth.setText(AppUtils.createLocalizedResources(context, cardData.getCardDesign().getLocale()).getString(R.string.full_name));
                AppUtils.setAccessibilityDescription(holder.labelFourth, AppUtils.createLocalizedResources(context, cardData.getCardDesign().getLocale()).getString(R.string.full_name) + context.getString(R.string.Heading));
            }
            if (position == 0) {
                itemCounter++;
            }
        } else {
            holder.labelFourth.setVisibility(View.GONE);
        }

        if (!AppUtils.isNullOrEmpty(sectionList.get(position).getZipCode())) {
            if (!fieldsDimmed) holder.valueFourth.setAlpha(contentAlpha);
            // Both the website branch and the phone branch show the account's value; any other
            // type shows its label.
            if (sectionList.get(position).getAccount() != null) {
                if (sectionList.get(position).getAccount().getType().equals("website")) {
                    AppUtils.setClickableContactText(context, holder.valueFourth, sectionList.get(position).getAccount().getValue()
                            , sectionList.get(position).getAccount().getLabel(), sectionList.get(position).getAccount().getType(), Color.parseColor(accentColor));
                } else if (sectionList.get(position).getAccount().getType().equals("phone")) {
                    AppUtils.setClickableContactText(context, holder.valueFourth, sectionList.get(position).getAccount().getValue()
                            , sectionList.get(position).getAccount().getLabel(), sectionList.get(position).getAccount().getType(), Color.parseColor(accentColor));
                } else {
                    AppUtils.setClickableContactText(context, holder.valueFourth, sectionList.get(position).getAccount().getLabel()
                            , sectionList.get(position).getAccount().getLabel(), sectionList.get(position).getAccount().getType(), Color.parseColor(accentColor));
                }
            } else {
                holder.valueFourth.setText(sectionList.get(position).getZipCode());
                AppUtils.linkifyPhoneOrContact(context, holder.valueFourth, Color.parseColor(accentColor));
            }
        } else {
            holder.valueFourth.setVisibility(View.GONE);
        }


        // There are three profile-image cases. In the first, the row has a session id, the card is
        // unlocked and cardData's design enables the back; the session id is then compared with
        // the cached image URL and passed to ImageLoader. In the second, the card at
        // currentPosition in cardList has its back disabled. The third covers everything else. The
        // first two cases show the expiration block only on row 0, with a sectionHeader and
        // showMediaLabel set, and then only when itemCounter is 3 or the adapter is not in
        // single-card mode.
        if (!AppUtils.isNullOrEmpty(sectionList.get(position).getSessionId()) && !locked && cardData.getCardDesign().isBackEnabled()) {

            holder.profileImage.setImageResource(R.drawable.place_holder_profile_icon_gray_white_background);
            if (!AppUtils.isNullOrEmpty(sectionHeader)) {
                if (position == 0) {
                    if (showMediaLabel) {
                        if (itemCounter == 3 || !singleCard) {
                            holder.expirationLayout.setVisibility(View.VISIBLE);
                        } else {
                            holder.expirationLayout.setVisibility(View.GONE);
                        }
                    } else {
                        holder.expirationLayout.setVisibility(View.GONE);
                    }
                } else {
                    holder.expirationLayout.setVisibility(View.GONE);
                }
            } else {
                holder.expirationLayout.setVisibility(View.GONE);
            }

            // The cached image is shown when its URL matches; otherwise it is loaded unless the card is blurred
            if (imageStore.getCardImageUrl(cardKey).equalsIgnoreCase(sectionList.get(position).getSessionId())) {
                holder.profileImage.setImageBitmap(AppUtils.decodeBitmapBytes(imageStore.getCardImage(cardKey)));
            } else if (!blurActive) {
                // Posting runs the load after this bind returns, when the view's current height
                // and width are read. Each callback first checks that the holder still sits at
                // this position, so a holder rebound to another row in the meantime skips the load
                // or the save.
                holder.profileImage.post(new Runnable() {
                    @Override
                    public void run() {
                        if (holder.getAdapterPosition() != position) return;
                        ImageLoader.getInstance().load(sectionList.get(position).getSessionId(), holder.profileImage, holder.profileImage.getHeight(), holder.profileImage.getWidth(), R.drawable.place_holder_profile_icon_gray_white_background, new ImageLoader.ImageLoadListener() {
                            @Override
                            public void onLoaded(Bitmap bitmap) {
                                if (holder.getAdapterPosition() != position) return;
                                // Saving on the UI thread stores PNG bytes with this row's session
                                // id as the URL, so the next bind of this row takes the cached
                                // branch. Storage errors are dropped.
                                hostActivity.runOnUiThread(() -> saveBitmap(position, bitmap));
                            }

                            @Override
                            public void onLoadFailed() {
                                try {
                                    // On failure, loads whatever URL is cached for cardKey
                                    // instead. Any exception from that attempt is ignored.
                                    ImageLoader.getInstance().loadImage(imageStore.getCardImageUrl(cardKey), holder.profileImage, holder.profileImage.getHeight(), holder.profileImage.getWidth(), R.drawable.place_holder_profile_icon_gray_white_background);
                                } catch (Exception ignore) {

                                }
                            }

                            private void saveBitmap(int position, Bitmap bitmap) {
                                try {
                                    imageStore.saveCardImage(cardKey, sectionList.get(position).getSessionId(), AppUtils.compressToPngBytes(bitmap));
                                } catch (Exception ignore) {
                                }
                            }
                        });
                    }
                });
            } else {
                holder.profileImage.setImageResource(R.drawable.place_holder_profile_icon_gray_white_background);
            }

        } else if (!cardList.get(currentPosition).getCardDesign().isBackEnabled()) {
            if (position == 0) {
                if (!AppUtils.isNullOrEmpty(sectionHeader)) {
                    if (showMediaLabel) {
                        if (itemCounter == 3 || !singleCard) {
                            holder.expirationLayout.setVisibility(View.VISIBLE);
                        } else {
                            holder.expirationLayout.setVisibility(View.GONE);
                        }
                    } else {
                        holder.expirationLayout.setVisibility(View.GONE);
                    }
                } else {
                    holder.expirationLayout.setVisibility(View.GONE);
                }
                if (showPlaceholder) {
                    holder.profileImage.setImageResource(R.drawable.place_holder_profile_icon_gray_white_background);
                }
                holder.profileImage.setAlpha(contentAlpha);
                holder.cardName.setAlpha(contentAlpha);
            } else {
                holder.profileLinear.setVisibility(View.GONE);
            }
        } else {
            // Back enabled, but the row has no session id or the card is locked. A locked row 0
            // shows the expiration block only when itemCounter is 3. An unlocked row 0 with
            // sectionHeader and showMediaLabel set shows it for counts 0, 1 and 3, but not for 2
            // or 4. Every other row hides the expiration, profile and signature blocks.
            if (position == 0) {
                if (locked) {
                    if (itemCounter == 3) {
                        holder.expirationLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.expirationLayout.setVisibility(View.GONE);
                    }
                    holder.profileImage.setImageResource(R.drawable.place_holder_profile_icon_gray_white_background);
                    holder.profileImage.setAlpha(contentAlpha);
                    holder.cardName.setAlpha(contentAlpha);
                } else {
                    if (!AppUtils.isNullOrEmpty(sectionHeader)) {
                        if (showMediaLabel) {
                            if (itemCounter == 3 || itemCounter == 1 || itemCounter == 0) {
                                holder.expirationLayout.setVisibility(View.VISIBLE);
                            } else {
                                holder.expirationLayout.setVisibility(View.GONE);
                            }
                        } else {
                            holder.expirationLayout.setVisibility(View.GONE);
                        }
                    } else {
                        holder.expirationLayout.setVisibility(View.GONE);
                    }
                }
            } else {
                holder.expirationLayout.setVisibility(View.GONE);
                holder.profileLinear.setVisibility(View.GONE);
                holder.signatureLayer.setVisibility(View.GONE);
            }
            if (showPlaceholder) {
                holder.profileImage.setImageResource(R.drawable.place_holder_profile_icon_gray_white_background);
            }
        }

        // The primary text is read from getRefreshToken. Its accessibility text is the fixed
        // name_capital string, not the value itself.
        if (!AppUtils.isNullOrEmpty(sectionList.get(position).getRefreshToken())) {
            holder.primaryText.setVisibility(View.VISIBLE);
            holder.primaryText.setAlpha(contentAlpha);
            holder.primaryText.setText(sectionList.get(position).getRefreshToken());
            AppUtils.setAccessibilityDescription(holder.primaryText, context.getString(R.string.name_capital));
        } else {
            holder.primaryText.setVisibility(View.GONE);
        }

        // On the current card, a card that allows photo navigation sets the passcode flag and
        // hands the card to optionsSheet.onCardRefreshed. Otherwise, a clickable row with a
        // session id opens the image: as a MessageDialog on large and extra-large screens, and
        // through cardListCallback on smaller ones. On any other card, the tap steps progress the
        // same way onFrontPageClick does.
        holder.profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPosition == statusCodeProvider.getCode()) {
                    if (cardList.get(currentPosition).getAllowPhotoNavigation()) {
                        AppState.getSharedInstance().setPasscodeRequired(true);
                        optionsSheet.onCardRefreshed(cardList.get(currentPosition));
                    } else {
                        if (clickable && !AppUtils.isNullOrEmpty(sectionList.get(position).getSessionId())) {
                            // screenLayout packs several fields into one int, and masking keeps
                            // only the size class before the comparison.
                            final int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                            boolean isScreenLarge = screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
                            if (isScreenLarge) {
                                openCardImage(holder, position, true);
                            } else {
                                openCardImage(holder, position, false);
                            }
                        }
                    }
                } else {
                    if (currentPosition > statusCodeProvider.getCode()) {
                        loadingView.setProgressValue(statusCodeProvider.getCode() + 1);
                    } else {
                        loadingView.setProgressValue(statusCodeProvider.getCode() - 1);
                    }
                }
            }
        });

        // Taps on the fields area or the background of a card that is not current step progress
        // toward it; on the current card they do nothing.
        holder.fieldsLayout.setOnClickListener(v -> onFrontPageClick(v));
        holder.backgroundView.setOnClickListener(v -> onBackPageClick(v));

        holder.fieldsScroll.setOnTouchListener((v, event) -> onRecyclerScrollTouch(holder, v, event));

        holder.missingSignatureText.setOnClickListener(this::onMissingSignatureClick);
        holder.signatureImage.setOnClickListener(v -> onSignatureClick(holder, v));


        // Runs before the list step below, which hides recycleViewLayout again when neither
        // showFieldList nor showFieldGrid is set. That later step therefore decides the grid's
        // final visibility.
        bindNestedGrid(holder, position, context);

        if (!showFieldList && !showFieldGrid) {
            holder.parentLayout.setVisibility(View.GONE);
            holder.recycleViewLayout.setVisibility(View.GONE);
        } else {
            // Keeps only fields whose key contains "aux" or "back" and that have a label or a
            // value. The filtered list is rebuilt on every bind. When cardData is null or there
            // are no fields, the list and its parent are hidden.
            if (cardData != null && extraFields.size() != 0) {
                ArrayList<CardField> extraFieldList = new ArrayList<>();
                for (CardField cardField: extraFields){
                    if (cardField.getFieldKey() != null && (cardField.getFieldKey().contains("aux") || cardField.getFieldKey().contains("back"))){
                        if (cardField.getFieldLabel() != null || cardField.getFieldValue() != null) {
                            extraFieldList.add(cardField);
                        }
                    }
                }
                // The fields list belongs to the row bound first and is rebuilt whenever that row
                // is bound again. Every other row hides the list and its parent.
                if (fieldsAdapter == null || position == fieldsPosition) {
                    holder.recycleFields.setVisibility(View.VISIBLE);
                    fieldsPosition = position;
                    fieldsAdapter = new CardInfoAdapter(context, extraFieldList, cardData, accentColor);
                    holder.recycleFields.setAdapter(fieldsAdapter);
                    holder.recycleFields.setLayoutManager(new LinearLayoutManager(context));
                } else {
                    holder.recycleFields.setVisibility(View.GONE);
                    holder.parentLayout.setVisibility(View.GONE);
                }
            } else {
                holder.recycleFields.setVisibility(View.GONE);
                holder.parentLayout.setVisibility(View.GONE);
            }
        }

        // activeMenuPopup is static, so a popup opened from any row, or from any adapter, is
        // dismissed whenever any row binds.
        if (activeMenuPopup != null) {
            activeMenuPopup.dismiss();
        }

        // Each long-press listener reads its view's text when the press happens, so the copied
        // text is whatever the view shows at that moment. Each touch listener swallows the release
        // that ends the press.
        holder.primaryText.setOnLongClickListener(v -> onPrimaryLongPress(holder, v));

        holder.primaryText.setOnTouchListener((v, event) -> onPrimaryTouch(v, event));

        holder.labelFirst.setOnLongClickListener(v -> onFirstLabelLongPress(holder, v));

        holder.labelFirst.setOnTouchListener((v, event) -> onFirstLabelTouch(v, event));

        holder.valueFirst.setOnLongClickListener(v -> onFirstValueLongPress(holder, v));

        holder.valueFirst.setOnTouchListener((v, event) -> onFirstValueTouch(v, event));

        holder.labelSecond.setOnLongClickListener(v -> onSecondLabelLongPress(holder, v));

        holder.labelSecond.setOnTouchListener((v, event) -> onSecondLabelTouch(v, event));

        holder.valueSecond.setOnLongClickListener(v -> onSecondValueLongPress(holder, v));

        holder.valueSecond.setOnTouchListener((v, event) -> onSecondValueTouch(v, event));

        holder.labelThird.setOnLongClickListener(v -> onThirdLabelLongPress(holder, v));

        holder.labelThird.setOnTouchListener((v, event) -> onThirdLabelTouch(v, event));

        holder.valueThird.setOnLongClickListener(v -> onThirdValueLongPress(holder, v));

        holder.valueThird.setOnTouchListener((v, event) -> onThirdValueTouch(v, event));

        holder.labelFourth.setOnLongClickListener(v -> onFourthLabelLongPress(holder, v));

        holder.labelFourth.setOnTouchListener((v, event) -> onFourthLabelTouch(v, event));

        holder.valueFourth.setOnLongClickListener(v -> onFourthValueLongPress(holder, v));

        holder.valueFourth.setOnTouchListener((v, event) -> onFourthValueTouch(v, event));

    }

    /**
     * A row with entries fills a three-column grid through a new MediaCardAdapter that reports
     * back to this adapter; a null or empty list hides the grid. parentLayout is hidden in both
     * cases.
     */
    private void bindNestedGrid(CardViewHolder holder, int position, Context context) {
        if (sectionList.get(position).getEntries() != null && sectionList.get(position).getEntries().size() != 0) {
            holder.parentLayout.setVisibility(View.GONE);
            holder.recycleViewLayout.setVisibility(View.VISIBLE);
            GridLayoutManager layoutManager = new GridLayoutManager(context, 3);
            holder.recycleView.setLayoutManager(layoutManager);
            MediaCardAdapter subItemAdapter = new MediaCardAdapter(this.context, sectionList.get(position).getEntries(), holder, this);
            holder.recycleView.setAdapter(subItemAdapter);
        } else {
            holder.parentLayout.setVisibility(View.GONE);
            holder.recycleViewLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only when the SSO template layout and its cardActive value are all present; otherwise
     * blurActive becomes false. A template without a signature hides both signature views. An
     * inactive card sets blurActive and uses the template's cardTint as the opacity of the ten
     * text views, so a tint of 0.3 leaves them at 30 percent. The profile image is cleared now and
     * reset to the placeholder 10 ms later on the current thread's looper, which runs after this
     * bind returns; that reset therefore replaces any cached bitmap set later in the same bind.
     */
    private void applyPreviewBlur(TextView cardName, TextView labelFirst, TextView valueFirst, TextView labelSecond, TextView valueSecond, TextView labelThird, TextView valueThird, TextView labelFourth, TextView valueFourth, TextView primary, ImageView profileImage, ImageView signatureImage, TextView missingSignatureText, Card cardData) {

        boolean cardTint;
        if (cardData.getSsoSettings() != null && cardData.getSsoSettings().getTemplate() != null && cardData.getSsoSettings().getTemplate().getLayout() != null && cardData.getSsoSettings().getTemplate().getLayout().getCardActive() != null) {
            CardTemplate cardTemplate = cardData.getSsoSettings().getTemplate().getLayout();
            cardTint = cardTemplate.getCardActive();
            if (!cardTemplate.getSignature()) {
                signatureImage.setVisibility(View.GONE);
                missingSignatureText.setVisibility(View.GONE);
            }
            if (!cardTint) {
                blurActive = true;
                cardName.setAlpha((float) cardTemplate.getCardTint().doubleValue());
                labelFirst.setAlpha((float) cardTemplate.getCardTint().doubleValue());
                valueFirst.setAlpha((float) cardTemplate.getCardTint().doubleValue());
                labelSecond.setAlpha((float) cardTemplate.getCardTint().doubleValue());
                valueSecond.setAlpha((float) cardTemplate.getCardTint().doubleValue());
                labelThird.setAlpha((float) cardTemplate.getCardTint().doubleValue());
                valueThird.setAlpha((float) cardTemplate.getCardTint().doubleValue());
                labelFourth.setAlpha((float) cardTemplate.getCardTint().doubleValue());
                valueFourth.setAlpha((float) cardTemplate.getCardTint().doubleValue());
                primary.setAlpha((float) cardTemplate.getCardTint().doubleValue());
                profileImage.setImageBitmap(null);
                new Handler().postDelayed(() -> resetCardPreviewImage(profileImage), 10);
            } else {
                blurActive = false;
            }
        } else {
            blurActive = false;
        }

    }

    private static void resetCardPreviewImage(ImageView profileImage) {
        profileImage.setImageBitmap(null);
        profileImage.setImageResource(R.drawable.place_holder_profile_icon_gray_white_background);
    }

    /**
     * Does nothing when accentColor is empty, which leaves the colors from the textColor step in
     * place.
     */
    private void applyTextColorToFields(CardViewHolder holder) {
        if (!AppUtils.isNullOrEmpty(accentColor)) {
            holder.primaryText.setTextColor(Color.parseColor(accentColor));
            holder.labelFirst.setTextColor(Color.parseColor(accentColor));
            holder.labelSecond.setTextColor(Color.parseColor(accentColor));
            holder.labelThird.setTextColor(Color.parseColor(accentColor));
            holder.labelFourth.setTextColor(Color.parseColor(accentColor));

            holder.valueFirst.setTextColor(Color.parseColor(accentColor));
            holder.valueSecond.setTextColor(Color.parseColor(accentColor));
            holder.valueThird.setTextColor(Color.parseColor(accentColor));
            holder.valueFourth.setTextColor(Color.parseColor(accentColor));
            holder.mediaLabel.setTextColor(Color.parseColor(accentColor));
        }
    }

    /**
     * Only logs the gesture phases and returns false in every case, so the NestedScrollView still
     * handles each event itself. On release or cancel, it also stops the nested scroll and calls
     * fullScroll on the holder's scroll view.
     */
    private static boolean onRecyclerScrollTouch(CardViewHolder holder, View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.e("SCROLL", "ACTION_DOWN");
                return false;
            case MotionEvent.ACTION_SCROLL:
                Log.e("SCROLL", "ACTION_SCROLL");
                return false;
            case MotionEvent.ACTION_MOVE:
                Log.e("SCROLL", "ACTION_SCROLL");
                return false;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                Log.e("SCROLL", "SCROLL_STOP");
                holder.fieldsScroll.stopNestedScroll(0);
                holder.fieldsScroll.fullScroll(33);
                return false;
            default:
                break;
        }
        return false;
    }

    /**
     * Same swallow-the-release logic as onFourthValueTouch, applied to labelFourth.
     */
    private boolean onFourthLabelTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressActive) {
            longPressActive = false;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) longPressActive = false;
        return v.onTouchEvent(event);
    }

    /**
     * Same swallow-the-release logic as onFourthValueTouch, applied to valueThird.
     */
    private boolean onThirdValueTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressActive) {
            longPressActive = false;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) longPressActive = false;
        return v.onTouchEvent(event);
    }

    /**
     * Copy popup for valueThird, using the same flag handshake as onFourthValueLongPress.
     */
    private boolean onThirdValueLongPress(CardViewHolder holder, View v) {
        longPressActive = true;
        showCopyMenu(v, activity, holder.valueThird.getText().toString());
        return false;
    }

    /**
     * Same swallow-the-release logic as onFourthValueTouch, applied to labelThird.
     */
    private boolean onThirdLabelTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressActive) {
            longPressActive = false;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) longPressActive = false;
        return v.onTouchEvent(event);
    }

    /**
     * Copy popup for labelThird, using the same flag handshake as onFourthValueLongPress.
     */
    private boolean onThirdLabelLongPress(CardViewHolder holder, View v) {
        longPressActive = true;
        showCopyMenu(v, activity, holder.labelThird.getText().toString());
        return false;
    }

    /**
     * Same swallow-the-release logic as onFourthValueTouch, applied to valueSecond.
     */
    private boolean onSecondValueTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressActive) {
            longPressActive = false;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) longPressActive = false;
        return v.onTouchEvent(event);
    }

    /**
     * Copy popup for valueSecond, using the same flag handshake as onFourthValueLongPress.
     */
    private boolean onSecondValueLongPress(CardViewHolder holder, View v) {
        longPressActive = true;
        showCopyMenu(v, activity, holder.valueSecond.getText().toString());
        return false;
    }

    /**
     * Builds a fresh MenuBuilder from R.menu.activity_copy on each call and shows it as a popup
     * anchored to the pressed view, aligned to its end edge with icons forced on. copyText is
     * captured at call time, so choosing the copy item puts that text on the clipboard under the
     * label "Text". Other items are reported as unhandled.
     */
    @SuppressLint("RestrictedApi")
    private void showCopyMenu(View anchor, Activity activity, String copyText) {
        MenuBuilder menuBuilder = new MenuBuilder(activity);
        MenuInflater inflater = new MenuInflater(activity);
        inflater.inflate(R.menu.activity_copy, menuBuilder);
        // Kept in the static field, until its anchor leaves the window, so later binds in any
        // instance can reach it.
        final MenuPopupHelper popup = new MenuPopupHelper(activity, menuBuilder, anchor);
        activeMenuPopup = popup;
        anchor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Removing the listener makes this cleanup run only once per popup.
                v.removeOnAttachStateChangeListener(this);
                // A newer popup may already have replaced this one in the static field. Clearing
                // the field only when it still holds this popup keeps the newer one reachable.
                if (activeMenuPopup == popup) {
                    activeMenuPopup = null;
                }
            }
        });
        activeMenuPopup.setGravity(Gravity.END);
        activeMenuPopup.setForceShowIcon(true);
        menuShown = true;
        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                if (item.getItemId() == R.id.menu_copy_item) {
                    AppUtils.copyToClipboard(context, copyText, "Text");
                    return true;
                }
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        });
        activeMenuPopup.show();
    }

    /**
     * On large screens, builds a MessageDialog with the primary text and the profile image's
     * current bitmap, but only when the card is not tinted and its back is enabled; the dialog
     * callbacks do nothing. On smaller screens, marks a rotation as pending and calls
     * cardListCallback.onCardsSaved with the last stored rotation. The PermissionCheck then
     * replaces the pending flag with the allowed answer.
     */
    private void openCardImage(CardViewHolder holder, int position, boolean isTablet) {
        if (isTablet) {
            boolean backPageEnabled = cardList.get(currentPosition).getCardDesign().isBackEnabled();
            if (!blurActive && backPageEnabled) {
                new MessageDialog(context, sectionList.get(position).getRefreshToken(), AppUtils.getImageViewBitmap(holder.profileImage), false, false,false, new UpdateDialogCallback() {
                    @Override
                    public void onResult(int sessionId, String cardKey, String userName, Organization organization) {

                    }
                    @Override
                    public void onMessage(CharSequence message) {

                    }
                    @Override
                    public void onPositive() {

                    }
                    @Override
                    public void onNegative() {

                    }
                });
            }
        } else {
            rotationPending = true;
            cardListCallback.onCardsSaved(displayMode, false, pendingRotation, cardList, blurActive, new PermissionCheck() {
                @Override
                public boolean isAllowed(boolean allowed) {
                    rotationPending = allowed;
                    return allowed;
                }
            });
        }
    }

    /**
     * Steps the loading view's progress one value from statusCodeProvider's code toward this card;
     * for example, code 1 with currentPosition 3 gives 2. The current card ignores the tap.
     */
    private void onFrontPageClick(View v) {
        if (currentPosition != statusCodeProvider.getCode()) {
            if (currentPosition > statusCodeProvider.getCode()) {
                loadingView.setProgressValue(statusCodeProvider.getCode() + 1);
            } else {
                loadingView.setProgressValue(statusCodeProvider.getCode() - 1);
            }
        }
    }

    /**
     * Same swallow-the-release logic as onFourthValueTouch, applied to labelSecond.
     */
    private boolean onSecondLabelTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressActive) {
            longPressActive = false;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) longPressActive = false;
        return v.onTouchEvent(event);
    }

    /**
     * Copy popup for labelSecond, using the same flag handshake as onFourthValueLongPress.
     */
    private boolean onSecondLabelLongPress(CardViewHolder holder, View v) {
        longPressActive = true;
        showCopyMenu(v, activity, holder.labelSecond.getText().toString());
        return false;
    }

    /**
     * Same swallow-the-release logic as onFourthValueTouch, applied to valueFirst.
     */
    private boolean onFirstValueTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && longPressActive) {
            longPressActive = false;
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) longPressActive = false;
        return v.onTouchEvent(event);
    }

    /**
     * Copy popup for labelFourth, using the same flag handshake as onFourthValueLongPress.
     */
    private boolean onFourthLabelLongPress(CardViewHolder holder, View v) {
        longPressActive = true;
        showCopyMenu(v, activity, holder.labelFourth.getText().toString());
        return false;
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        // Any exception thrown while binding is logged here rather than propagating out of
        // onBindViewHolder, which leaves that row partly bound.
        try {
            bindCardContent(holder, position);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, because RecyclerView attaches the row view itself.
        View view = inflater.inflate(R.layout.item_dashboard_extended_card, parent, false);
        return new CardViewHolder(view);
    }

    /**
     * Copies the given list, so later changes to the caller's list do not alter the rows, and then
     * rebinds every row. fieldsAdapter and fieldsPosition are kept, so the extra-fields list stays
     * at the same position.
     */
    public void replaceCards(ArrayList<SessionData> groupsData) {
        sectionList = new ArrayList<>(groupsData);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return sectionList.size();
    }

    @Override
    public void setFirstImage(CardPagerAdapter.CardViewHolder cardRecord, Drawable drawable) {
    }

    @Override
    public void setSecondImage(CardViewHolder cardRecord, Drawable drawable) {

    }

    /**
     * Applies the same stepping rule as onFrontPageClick to taps on the background view.
     */
    private void onBackPageClick(View v) {
        if (currentPosition != statusCodeProvider.getCode()) {
            if (currentPosition > statusCodeProvider.getCode()) {
                loadingView.setProgressValue(statusCodeProvider.getCode() + 1);
            } else {
                loadingView.setProgressValue(statusCodeProvider.getCode() - 1);
            }
        }
    }

    /**
     * Otto delivers ValueHolder posts here. Only the current card on a screen smaller than large
     * reacts, and only while orientationHandled is false. Values other than 0, 90, 180 and 270 are
     * ignored.
     */
    @Subscribe
    public void onOrientationChange(ValueHolder mTime) {

        if (currentPosition == statusCodeProvider.getCode()) {
            final int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            boolean isScreenLarge = screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;;
            if (!isScreenLarge && !orientationHandled) {
                // Orientation values are in degrees
                switch (mTime.getValue()) {
                    case 0:
                    case 180:
                        pendingRotation = 0;
                        // After a small-screen image tap whose permission was allowed,
                        // rotationPending is still true and false is sent; otherwise true is sent.
                        // Either callback stores the new answer back into rotationPending.
                        if (rotationPending) {
                            cardListCallback.onCardsSaved(displayMode, false, 0, cardList, blurActive, new PermissionCheck() {
                                @Override
                                public boolean isAllowed(boolean allowed) {
                                    ExtendedCardAdapter.rotationPending = allowed;
                                    return allowed;
                                }
                            });
                        } else {
                            cardListCallback.onCardsSaved(displayMode, true, 0, cardList, blurActive, allowed -> storeDefaultRotationFlag(allowed));
                        }
                        break;
                    case 90:
                        // A device at 90 stores and sends 270, and one at 270 stores and sends 90;
                        // openCardImage later reuses the stored value.
                        pendingRotation = 270;
                        cardListCallback.onCardsSaved(displayMode, false, 270, cardList, blurActive, allowed -> storeRotation90Flag(allowed));
                        break;
                    case 270:
                        pendingRotation = 90;
                        cardListCallback.onCardsSaved(displayMode, false, 90, cardList, blurActive, allowed -> storeRotation270Flag(allowed));
                        break;
                }
            }
        }
    }

    /**
     * Stores the permission answer in rotationPending and returns it unchanged. The 90 and 270
     * variants below do exactly the same.
     */
    private static boolean storeDefaultRotationFlag(boolean b) {
        rotationPending = b;
        return b;
    }

    private static boolean storeRotation90Flag(boolean b) {
        rotationPending = b;
        return b;
    }

    private static boolean storeRotation270Flag(boolean b) {
        rotationPending = b;
        return b;
    }

    /**
     * Looks up every child view once when the row is created, so the binding code reads these
     * fields instead of searching the view tree on each bind.
     */
    public static class CardViewHolder extends RecyclerView.ViewHolder {
        final ImageView profileImage;
        final TextView primaryText;
        final LinearLayout profileLinear;
        final TextView labelFirst;
        final TextView valueFirst;
        final TextView labelSecond;
        final TextView valueSecond;
        final TextView labelThird;
        final TextView valueThird;
        final TextView labelFourth;
        final TextView valueFourth;
        final TextView mediaLabel;
        final TextView cardName;
        final TextView moderationText;
        final TextView expirationDate;
        final TextView expirationLabel;
        final TextView closeButton;
        final LinearLayout expirationLayout;
        final View backgroundView;
        final View lineView;
        final LinearLayout fieldsLayout;
        final ImageView signatureImage;
        final NestedScrollView fieldsScroll;
        final LinearLayout signatureLayer;
        final TextView missingSignatureText;
        final LinearLayout parentLayout;
        final LinearLayout recycleViewLayout;
        final RecyclerView recycleView;
        final RecyclerView recycleFields;
        final View mediaBackgroundView;
        final ImageView mediaPlaceholder;
        final RelativeLayout cardFieldRelative;

        CardViewHolder(View view) {
            super(view);
            profileImage = view.findViewById(R.id.profile_image);
            primaryText = view.findViewById(R.id.primary);
            profileLinear = view.findViewById(R.id.profile_linear);
            labelFirst = view.findViewById(R.id.label_first);
            valueFirst = view.findViewById(R.id.value_first);
            labelSecond = view.findViewById(R.id.label_second);
            valueSecond = view.findViewById(R.id.value_second);
            labelThird = view.findViewById(R.id.label_third);
            valueThird = view.findViewById(R.id.value_third);
            labelFourth = view.findViewById(R.id.label_fourth);
            valueFourth = view.findViewById(R.id.value_fourth);
            mediaLabel = view.findViewById(R.id.media_label);
            cardName = view.findViewById(R.id.card_name);
            moderationText = view.findViewById(R.id.text_moderation);
            expirationDate = view.findViewById(R.id.expiration_date_vertical);
            expirationLabel = view.findViewById(R.id.expiration_label_vertical);
            closeButton = view.findViewById(R.id.bt_close);
            expirationLayout = view.findViewById(R.id.linear_for_expiration_card_vertical);
            backgroundView = view.findViewById(R.id.view_bg);
            lineView = view.findViewById(R.id.view_line_vertical);
            fieldsLayout = view.findViewById(R.id.linear_fields_parent);
            signatureImage = view.findViewById(R.id.digital_sig_image_vertical);
            fieldsScroll = view.findViewById(R.id.nested_scroll_view_fields);
            signatureLayer = view.findViewById(R.id.exp_digital_sig_layer_vertical);
            missingSignatureText = view.findViewById(R.id.text_view_missing_signature_vertical);
            parentLayout = view.findViewById(R.id.parent_layout);
            recycleViewLayout = view.findViewById(R.id.recycle_view_layout);
            recycleView = view.findViewById(R.id.recycle_view);
            recycleFields = view.findViewById(R.id.recycle_fields);
            mediaBackgroundView = view.findViewById(R.id.view_bg_image_media);
            mediaPlaceholder = view.findViewById(R.id.media_placeholder);
            cardFieldRelative = view.findViewById(R.id.relative_parent_card_field);
        }
    }
}
