/*
 * Builds the pages of the card dashboard pager. instantiateItem inflates a page into a
 * CardViewHolder, and bindPage fills it, calling bindCard for colours, logo, status label, barcode
 * or footer image, hologram and two inner field adapters fed by buildCardFields. Taps open a
 * full-screen barcode with a 30-second countdown, a photo or signature side, or a links dialog, or
 * they pass the card to the CardEventListener. Shared adapter fields hold the current position,
 * flip flags, thumbnail state, and the timers and handler that resetCardView and destroyItem
 * cancel. getItemPosition returns POSITION_NONE, so notifyDataSetChanged rebuilds every page and
 * ends any open view.
 */
package app.dashboard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.AutoSizeableTextView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.animation.CardBorderAnimator;
import app.model.user.AuthUrls;
import app.model.user.EventBusProvider;
import app.barcode.BarcodeGenerator;
import app.barcode.BarcodeType;
import app.idcard.BooleanCallback;
import app.idcard.CardListCallback;
import app.idcard.IdCardController;
import app.idcard.LoadingView;
import app.idcard.PermissionCheck;
import app.idcard.StatusCodeProvider;
import app.database.IdeeDatabaseHelper;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import app.card.issue.CardEventListener;
import java.util.concurrent.atomic.AtomicBoolean;
import app.card2.CreateCardAddSignatureFragment;
import app.card2.MyDevicesFragment;
import com.squareup.picasso.Callback;
import app.image.ImageLoader;
import app.util.ErrorLogger;
import app.account.ActivationInfo;
import app.account.Card;
import app.account.CardField;
import app.account.CompletionInfo;
import app.account.CustomLink;
import app.account.DisplayField;
import app.account.CardTemplate;
import app.network.model.SessionData;
import app.account.SharedPreferenceData;
import app.signature.SignatureHelper;
import kotlin.jvm.internal.Intrinsics;
import transform.CircleTransform;
import app.util.AppUtils;
import app.util.DateUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.dorbedex.dorbedex.AppState;
import com.dorbedex.dorbedex.DashboardNativeActivity;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.utilities.FirstPageHeightViewPager;

import io.id123.unionid.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class CardPagerAdapter2 extends PagerAdapter implements AuthUrls, CardListCallback, StatusCodeProvider {
    /**
     * True while a page shows a back side: the photo, the signature or the full barcode.
     * setCurrentPage uses it to decide whether all pages must be rebuilt. resetCardView,
     * showMoreMenu and the photo handlers clear it.
     */
    private boolean isFlipped = false;
    /**
     * Set by the three barcode tap handlers and cleared by resetCardView and setCurrentPage. While
     * it is set, onCardsSaved opens no photo view.
     */
    private boolean isDetailShown = false;
    /**
     * Whether the current card's design is active, as found by findThumbnail. onCardsSaved opens
     * the photo side only when it is true.
     */
    private boolean hasBackSide = false;
    /**
     * Visibility flag of the last "thumb" field that buildCardFields met. It is handed to both
     * inner adapters of the page being bound.
     */
    private boolean showThumbnail = false;
    /**
     * Outer page shown, set only by setCurrentPage. Tap handlers compare a page's own position
     * with it to choose between opening that page's barcode and scrolling one step toward it.
     */
    private int currentPosition = 0;
    /**
     * Inner pager page of the current card. onCardsSaved only flips on page 0, and the page
     * listener and setCurrentPage reset or update it.
     */
    private int pageIndex = 0;
    /**
     * Thumb value of the current card, read by onCardsSaved. A null or empty value there means the
     * photo side is never opened.
     */
    private String thumbnailValue;
    /**
     * Latest "thumb" value seen by buildCardFields. It is shared by all pages, so bindCard copies
     * it into a local before posting the profile image load. onCardsLoaded also checks it.
     */
    private String thumbnailUrl;
    /**
     * Counts countdown ticks. startCountdown resets it to 0 before each run.
     */
    private int timerTicks = 0;
    /**
     * Set by startRefresh. resetCardView cancels barcodeTimer only while this is true and then
     * clears it.
     */
    private boolean barcodeTimerRunning = false;
    /**
     * Drives the animated 2D barcode frames of the page bound last (bindCard), or the hologram
     * play run (startRefresh).
     */
    public Timer barcodeTimer;
    /**
     * Drives the full-screen barcode clock and frames, or the enlarge-hologram slideshow.
     * showFullBarcode, startBarcodeRefresh and stopAndRestartTimer cancel it before replacing it,
     * and destroyItem cancels it whenever any page is removed.
     */
    public Timer refreshTimer;
    public Timer hologramTimer = null;
    /**
     * The single 30-second full-barcode countdown. startCountdown and resetCardView cancel it
     * first, so at most one runs at a time.
     */
    private CountDownTimer countDownTimer;
    /**
     * Looks up whether a signature is already stored for a card when bindCard decides whether to
     * offer adding one.
     */
    private final SignatureHelper signatureHelper;
    /**
     * Holds the last Handler that posted a delayed end to a hologram run, from startRefresh or
     * startBarcodeRefresh. resetCardView, showFullBarcode and the two stop handlers drop its
     * pending callbacks.
     */
    Handler handler;
    /**
     * The list passed to the constructor, held as is. getCount, instantiateItem,
     * showMoreMenuDialog and applyPendingUpdate read it, so changes to it show after the next
     * notifyDataSetChanged.
     */
    private final ArrayList<Card> cards;
    /**
     * Overwritten from preferences on every bindPage, so the constructor value lasts only until
     * the first page is bound.
     */
    private String invitationCount;
    /**
     * The same object as context, cast to FragmentActivity. It is used for runOnUiThread and for
     * opening URLs.
     */
    final FragmentActivity activity;
    private RecyclerView.LayoutManager _layoutManager;
    final Context context;
    /**
     * True when the adapter shows a single card. The last-page placeholder, the scroll bar change,
     * the inner-page button toggling and the expiration side in onCardsLoaded are then skipped.
     */
    private final boolean isSingleCard;
    private final boolean isCompact;
    /**
     * Receives the card for the details, edit, feedback, terms, remove, send and help actions.
     */
    private final CardEventListener actionListener;
    /**
     * Scrolls the outer pager and toggles its buttons. It is also handed to both inner adapters.
     */
    private final LoadingView cardListener;
    private IdCardController pagerHelper;
    private SharedPreferenceData prefs;
    /**
     * Fields of the card being bound, set by setCurrentCard right before bindCard. bindCard scans
     * it for aux and back keys and passes it to the inner list adapter, so it must be set first.
     */
    private ArrayList<CardField> cardFields;
    /**
     * Callback from the last onCardsLoaded. It is told false whenever a page returns to its front
     * side.
     */
    private BooleanCallback flipCallback;
    /**
     * Callback from the last onCardsSaved that passed its checks. It is told false when the photo
     * closes or the page resets.
     */
    private PermissionCheck pageCallback;

    /**
     * Database helper, read for cached barcode URLs and images and for the SSO tokens held per
     * institute.
     */
    IdeeDatabaseHelper dataStore;

    /**
     * The context must be a FragmentActivity, because it is cast without a check. The thumbnail
     * search runs for position 0, since currentPosition starts there.
     */
    public CardPagerAdapter2(Context context, ArrayList<Card> cardList, LoadingView listener, CardEventListener actionListener, boolean isSingle, boolean isCompact, String inviteInfo) {
        this.context = context;
        this.cards = cardList;
        this.cardListener = listener;
        this.actionListener = actionListener;
        this.isSingleCard = isSingle;
        this.isCompact = isCompact;
        this.invitationCount = inviteInfo;
        signatureHelper = new SignatureHelper();
        activity = (FragmentActivity) context;
        prefs = new SharedPreferenceData();
        // Fills thumbnailValue and hasBackSide for the first card before any page is bound. An
        // empty or null list leaves thumbnailValue null.
        findThumbnail(this.currentPosition, cardList);
        dataStore = IdeeDatabaseHelper.getInstance(context);
        _layoutManager = new LinearLayoutManager(context);
        pagerHelper = new IdCardController();
    }

    /**
     * Starts the slide-down animation on the dialog's decor view, shows the more button again and
     * dismisses the dialog. The dismiss listener also restores the button, so either path leaves
     * it visible.
     */
    private void closeDialog(Dialog dialog, FloatingActionButton fabButton, View view) {
        dialog.getWindow().getDecorView().startAnimation(AnimationUtils.loadAnimation(this.context, R.anim.slide_down));
        dialog.getWindow().setWindowAnimations(R.style.DialogStyle);
        fabButton.setVisibility(View.VISIBLE);
        dialog.dismiss();
    }

    /**
     * Must run before bindCard for the same position, because bindCard reads cardFields. An
     * out-of-range position throws, and bindPage catches and logs it.
     */
    private void setCurrentCard(int position, ArrayList<Card> cardList) {
        cardFields = cardList.get(position).getFields();
    }

    /**
     * Links dialog row: passes the card to onCardDetails, then closes the dialog.
     */
    private void onCardInfoClick(ArrayList cardList, int position, Dialog dialog, View view) {
        this.actionListener.onCardDetails((Card) cardList.get(position));
        dialog.dismiss();
    }

    /**
     * Runs the 30-second full-barcode countdown with one tick per second. Each tick sets the
     * progress bar to the elapsed seconds and the label to the remaining ones. When it ends, the
     * page returns to its front side. An earlier countdown is cancelled first, so opening the full
     * view again restarts from 30.
     */
    private void startCountdown(CardViewHolder holder, boolean allowBack) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        this.timerTicks = 0;

        (countDownTimer = new CountDownTimer(30000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                timerTicks++;
                // Example: with 7,400 ms left, seconds remaining is 7, progress is 23 and the
                // label reads "07". With 12,000 ms left they are 12, 18 and "12".
                long secondsRemaining = millisUntilFinished / 1000;
                int elapsedSeconds = (int) (30 - secondsRemaining);
                holder.timerProgress.setProgress(elapsedSeconds);
                TextView progressText;
                StringBuilder progressPrefix;
                String prefix;
                // One-digit counts get a leading zero, so the label always shows two digits.
                if (secondsRemaining < 10) {
                    progressText = holder.percentageText;
                    progressPrefix = new StringBuilder();
                    prefix = "0";
                } else {
                    progressText = holder.percentageText;
                    progressPrefix = new StringBuilder();
                    prefix = "";
                }
                progressText.setText(progressPrefix.append(prefix).append(secondsRemaining).toString());
            }

            @Override
            public void onFinish() {
                // Same reset as the full view's close buttons, with no extra timer passed.
                // allowBack decides whether the details row comes back.
                resetCardView(holder, null, "", allowBack);
                holder.constraintLayer.setVisibility(View.VISIBLE);
                holder.profileImage.setVisibility(View.VISIBLE);
            }

        }).cancel();
        countDownTimer.start();
    }

    /**
     * Passes the card to onCardSelected, then closes the dialog.
     */
    private void onSendDataClick(ArrayList cardList, int position, Dialog dialog, View view) {
        this.actionListener.onCardSelected((Card) cardList.get(position));
        dialog.dismiss();
    }

    /**
     * The dialog's get-help row hands the card to onCardDeleted, then closes the dialog.
     */
    private void onHelpClick(ArrayList cardList, int position, Dialog dialog, View view) {
        this.actionListener.onCardDeleted((Card) cardList.get(position));
        dialog.dismiss();
    }

    /**
     * Dismiss listener of the links dialog. It shows the more button again however the dialog
     * closed, including a touch outside it.
     */
    private static void onFabDismiss(FloatingActionButton fabButton, DialogInterface dialogInterface) {
        fabButton.setVisibility(View.VISIBLE);
    }

    /**
     * Decides whether the frame animations in the animation view and the hologram view run. With
     * isBarcodeVisible true, both stop, and play and enlarge show only for hologram-enabled
     * designs. A null showHologram or hologramEnabled stops both. Hologram off, not shown, card
     * expired or design inactive stops both and hides the buttons. Any other case runs both. Both
     * backgrounds are AnimationDrawable because CardViewHolder sets them up that way.
     */
    private void updateHologramAnimation(CardViewHolder holder, int position, ArrayList<Card> cardList, boolean isBarcodeVisible) {
        AnimationDrawable creditCardAnimation = (AnimationDrawable) holder.imageAnimation.getBackground();
        AnimationDrawable hologramAnimation = (AnimationDrawable) holder.hologramImage.getBackground();
        // Both animations start first; the branches below stop them again where the card calls for
        // it.
        creditCardAnimation.start();
        hologramAnimation.start();
        if (isBarcodeVisible) {
            holder.imageAnimation.setVisibility(View.GONE);
            creditCardAnimation.stop();
            holder.hologramImage.setVisibility(View.GONE);
            hologramAnimation.stop();
            // This branch comes from the static paths (animations off or a stop tap). Play and
            // enlarge are offered only when hologramEnabled is true.
            if (cardList.get(position).getCardDesign().getHologramEnabled()) {
                holder.playHologramLayout.setVisibility(View.VISIBLE);
                holder.enlargeHologramLayout.setVisibility(View.VISIBLE);
            } else {
                holder.playHologramLayout.setVisibility(View.GONE);
                holder.enlargeHologramLayout.setVisibility(View.GONE);
            }
        } else if (cardList.get(position).getCardDesign().getShowHologram() == null || cardList.get(position).getCardDesign().getHologramEnabled() == null) {
            holder.imageAnimation.setVisibility(View.GONE);
            creditCardAnimation.stop();
            holder.hologramImage.setVisibility(View.GONE);
            hologramAnimation.stop();
        } else if (!cardList.get(position).getCardDesign().getShowHologram() || !cardList.get(position).getCardDesign().getHologramEnabled() || Boolean.parseBoolean(cardList.get(position).getExpired()) || !cardList.get(position).getCardDesign().isActive()) {
            holder.imageAnimation.setVisibility(View.GONE);
            creditCardAnimation.stop();
            holder.hologramImage.setVisibility(View.GONE);
            holder.playHologramLayout.setVisibility(View.GONE);
            holder.enlargeHologramLayout.setVisibility(View.GONE);
            hologramAnimation.stop();
        } else {
            holder.imageAnimation.setVisibility(View.VISIBLE);
            creditCardAnimation.start();
            holder.hologramImage.setVisibility(View.VISIBLE);
            hologramAnimation.start();
        }
    }

    /**
     * Returns a page to its front side. It collapses the extra details, stops the countdown, the
     * posted hologram callbacks, the given timer and a running barcodeTimer, hides the full
     * barcode view, clears both flip flags and tells both callbacks false. showDetails decides
     * whether the details row shows again. With system animations off, it also stops the hologram
     * and resets the border glow.
     */
    private void resetCardView(CardViewHolder holder, Timer timer, String statusText, boolean showDetails) {
        if (showDetails) {
            holder.relDataLayout.setVisibility(View.VISIBLE);
        } else {
            holder.relDataLayout.setVisibility(View.GONE);
        }
        holder.additionalLayout.setVisibility(View.GONE);
        // 360 degrees is the collapsed arrow; onCardDetailsClick uses 180 for the expanded one.
        holder.arrowImage.setRotation(360.0F);
        holder.detailsText.setText(R.string.additional_card_details);
        // The full view's close handler is removed here. showFullBarcode sets it again each time
        // the full view opens.
        holder.closeBarcodeView.setOnClickListener(null);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (timer != null) {
            timer.cancel();
        }
        // barcodeTimer is shared by all pages. It is cancelled here only while barcodeTimerRunning
        // is set, which only startRefresh does. A page's own bind-time timer is cancelled by
        // destroyItem through the QR view tag.
        if (barcodeTimer != null && barcodeTimerRunning) {
            barcodeTimer.cancel();
            barcodeTimerRunning = false;
        }
        holder.barcodeFullViewLayout.setVisibility(View.GONE);
        isFlipped = false;
        isDetailShown = false;
        if (flipCallback != null) {
            flipCallback.onResult(false);
        }
        if (pageCallback != null) {
            pageCallback.onResult(false);
        }
        // With animations off, the hologram runs only on request through the play button. Closing
        // therefore stops it, hides the glow and replays the border animator with its final flag
        // true.
        if (!isAnimationEnabled()) {
            AnimationDrawable creditCardAnimation = (AnimationDrawable) holder.imageAnimation.getBackground();
            AnimationDrawable hologramAnimation = (AnimationDrawable) holder.hologramImage.getBackground();
            holder.imageAnimation.setVisibility(View.GONE);
            creditCardAnimation.stop();
            holder.hologramImage.setVisibility(View.GONE);
            hologramAnimation.stop();
            holder.viewObject.setVisibility(View.GONE);
            new CardBorderAnimator().animate(holder.viewObject, holder.cardView, 3500L, true);
        }
    }

    /**
     * Fills one page for the card at position in this order: activation banner, expiration text,
     * colours, hologram, logo or title, and status label. It then takes one of three barcode paths
     * (pending SSO activation, active card, inactive card) and ends with the inner field pages,
     * tabs, tap handlers and help row. cardFields must already hold this card's fields. Several
     * steps read or write adapter fields shared by every page, such as barcodeTimer, refreshTimer,
     * thumbnailUrl, showThumbnail and pageIndex.
     */
    @SuppressLint("StaticFieldLeak")
    private void bindCard(CardViewHolder holder, int position, ArrayList<Card> list) {

        // Expired cards and inactive designs lose the details row here; the tab check further down
        // makes the same choice again.
        if (Boolean.parseBoolean(list.get(position).getExpired()) || !list.get(position).getCardDesign().isActive()) {
            holder.relDataLayout.setVisibility(View.GONE);
        }

        // Banner priority is the first completion link, then the first activation link, then a
        // signature requirement. Only the first entry of each link list is used.
        if (list.get(position).getCardDesign().getActions().getCompletionLinks() != null) {
            holder.activateMessage.setText(((CompletionInfo) list.get(position).getCardDesign().getActions().getCompletionLinks().get(0)).getMessage());
            holder.activateText.setText(((CompletionInfo) list.get(position).getCardDesign().getActions().getCompletionLinks().get(0)).getButtonText());
            holder.activateParentLayout.setVisibility(View.VISIBLE);
        } else if (list.get(position).getCardDesign().getActions().getActivationLinks() != null) {
            holder.activateMessage.setText(((ActivationInfo) list.get(position).getCardDesign().getActions().getActivationLinks().get(0)).getMessage());
            holder.activateText.setText(((ActivationInfo) list.get(position).getCardDesign().getActions().getActivationLinks().get(0)).getButtonText());
            holder.activateParentLayout.setVisibility(View.VISIBLE);
        } else if (list.get(position).getCardDesign().isSignatureRequired()) {
            holder.activateMessage.setText(context.getResources().getString(R.string.this_card_requires__signature));
            // The banner offers adding a signature only when none is stored for this card and the
            // design is active; otherwise the banner is hidden.
            if (signatureHelper.findSignature(context, 2, list.get(position).getCardId()) == null && list.get(position).getCardDesign().isActive()) {
                holder.activateText.setText(this.context.getResources().getString(R.string.add_signature));
                holder.activateParentLayout.setVisibility(View.VISIBLE);
            } else {
                holder.activateParentLayout.setVisibility(View.GONE);
            }
        }

        // onCardClick picks the action from the banner texts and the card state, so the texts set
        // above decide what a tap does.
        holder.activateParentLayout.setOnClickListener(view -> onCardClick(holder, list, position, view));
        // Only "#ffffff" in any letter case counts as white. It picks black for the expiration
        // background fallbacks below and is passed on to both inner adapters.
        boolean whiteBackground = list.get(position).getCardDesign().getBackgroundColor().equalsIgnoreCase("#ffffff");
        String txtDate;
        try {
            String gmtOffset;
            // Without the user's time zone, the time comes from toTimeWithGmt. With it, the time
            // is a 12-hour time plus the device's GMT offset. In both cases the time is
            // upper-cased and a weekday date is set. A parse error is logged and leaves both views
            // as they were.
            if (!Boolean.parseBoolean(list.get(position).getExpirationUserTz())) {
                gmtOffset = new DateUtils().toTimeWithGmt(list.get(position).getExpirationDate());
                holder.timeStandard.setText(gmtOffset.toUpperCase());
                txtDate = new DateUtils().reformatDate(list.get(position).getExpirationDate(), "EEEE, MMMM dd, yyyy");
                holder.expirationDateValue.setText(txtDate);
            } else {
                gmtOffset = new DateUtils().toTime12h(list.get(position).getExpirationDate()) + " " + AppUtils.getGmtOffsetString();
                holder.timeStandard.setText(gmtOffset.toUpperCase());
                txtDate = new DateUtils().toWeekdayDate(list.get(position).getExpirationDate());
                holder.expirationDateValue.setText(txtDate);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        // A configured expiration colour wins at full opacity. Otherwise the background is black
        // on white cards and white on all others. The same rule repeats below for viewBackground.
        if (!AppUtils.isNullOrEmpty(list.get(position).getCardDesign().getExpirationBackgroundColor())) {
            holder.additionalLayout.setBackgroundColor(Color.parseColor(list.get(position).getCardDesign().getExpirationBackgroundColor()));
            holder.additionalLayout.setAlpha(1.0f);
        } else {
            holder.additionalLayout.setBackgroundColor(whiteBackground ? context.getResources().getColor(R.color.black_color) : context.getResources().getColor(R.color.white));
        }
        if (!AppUtils.isNullOrEmpty(list.get(position).getCardDesign().getExpirationBackgroundColor())) {
            holder.viewBackground.setBackgroundColor(Color.parseColor(list.get(position).getCardDesign().getExpirationBackgroundColor()));
            holder.viewBackground.setAlpha(1.0f);
        } else {
            holder.viewBackground.setBackgroundColor(whiteBackground ? context.getResources().getColor(R.color.black_color) : context.getResources().getColor(R.color.white));
        }

        // Color.parseColor throws on a malformed value. Nothing in this method catches it, so
        // bindPage's catch ends the bind at this point.
        holder.cardView.setCardBackgroundColor(Color.parseColor(list.get(position).getCardDesign().getBackgroundColor()));
        holder.relativeParentViewPager.setBackgroundColor(Color.parseColor(list.get(position).getCardDesign().getBackgroundColor()));

        // All card texts, the tab indicator, the expiration label and the close button outline
        // take the design's text colour. With no text colour they keep the layout's colours, and
        // the expiration label text is not localised.
        if (!AppUtils.isNullOrEmpty(list.get(position).getCardDesign().getTextColor())) {
            holder.cardTitle.setTextColor(Color.parseColor(list.get(position).getCardDesign().getTextColor()));
            holder.title.setTextColor(Color.parseColor(list.get(position).getCardDesign().getTextColor()));
            holder.barcodeValue.setTextColor(Color.parseColor(list.get(position).getCardDesign().getTextColor()));
            holder.barcodeValueAztec.setTextColor(Color.parseColor(list.get(position).getCardDesign().getTextColor()));
            holder.currentTimer.setTextColor(Color.parseColor(list.get(position).getCardDesign().getTextColor()));
            holder.currentDate.setTextColor(Color.parseColor(list.get(position).getCardDesign().getTextColor()));
            holder.timerForBarcode.setTextColor(Color.parseColor(list.get(position).getCardDesign().getTextColor()));
            holder.dateForBarcode.setTextColor(Color.parseColor(list.get(position).getCardDesign().getTextColor()));
            holder.tabLayout.setSelectedTabIndicatorColor(Color.parseColor(list.get(position).getCardDesign().getTextColor()));
            holder.timeStandard.setTextColor(Color.parseColor(list.get(position).getCardDesign().getTextColor()));
            holder.expirationDateValue.setTextColor(Color.parseColor(list.get(position).getCardDesign().getTextColor()));
            //Expiration Label
            holder.expirationLabel.setTextColor(Color.parseColor(list.get(position).getCardDesign().getTextColor()));
            // The label comes from resources for the card's own language, not the device locale.
            holder.expirationLabel.setText(AppUtils.createLocalizedResources(context, list.get(position).getCardDesign().getLanguage()).getString(R.string.expiration_text).toString());

            GradientDrawable borderMore = new GradientDrawable();
            // All eight radii are 0, which gives square corners with a 1 px outline in the text
            // colour.
            float[] cornerRadii = {000, 000, 000, 000, 000, 000, 000, 000};
            borderMore.setCornerRadii(cornerRadii);
            borderMore.setStroke(1, Color.parseColor(list.get(position).getCardDesign().getTextColor()));
            holder.closeButton.setBackground(borderMore);
            holder.closeButton.setTextColor(Color.parseColor(list.get(position).getCardDesign().getTextColor()));
        }
        // Hologram enabled with system animations on: the glow and the moving hologram start now.
        // Enabled with animations off: the last branch shows the static state with the play and
        // enlarge buttons. A null hologram setting counts as disabled.
        if (Boolean.TRUE.equals(list.get(position).getCardDesign().getHologramEnabled()) && isAnimationEnabled()) {
            holder.playHologramLayout.setVisibility(View.GONE);
            updatePageLayout(holder, position, list, false);
            updateHologramAnimation(holder, position, list, false);
        } else if (!Boolean.TRUE.equals(list.get(position).getCardDesign().getHologramEnabled())) {
            holder.playHologramLayout.setVisibility(View.GONE);
            holder.imageAnimation.setVisibility(View.GONE);
        } else {
            holder.playHologramLayout.setVisibility(View.GONE);
            updateHologramAnimation(holder, position, list, true);
        }

        // Play and enlarge start the hologram on request when animations are off. Tapping the
        // running animation or hologram goes through stopAnimations or stopAndRestartTimer.
        holder.playHologramLayout.setOnClickListener(view -> startRefresh(holder, position, list, view));
        holder.enlargeHologramLayout.setOnClickListener(view -> startBarcodeRefresh(holder, position, list, view));
        holder.imageAnimation.setOnClickListener(view -> stopAnimations(list, position, holder, view));
        holder.hologramImage.setOnClickListener(view -> stopAndRestartTimer(list, position, holder, view));
        // The close button runs showMoreMenu, which takes the page back to its front side.
        holder.closeButton.setOnClickListener(view -> showMoreMenu(holder, list, view));

        TextView cardTitleText;
        // With no logo shape or no logo URL text, the plain title shows. RECTANGLE loads a wide
        // logo. Any other shape loads a round small logo next to the second title view.
        if (AppUtils.isNullOrEmpty(String.valueOf(list.get(position).getCardDesign().getLogoShape())) || AppUtils.isNullOrEmpty(String.valueOf(list.get(position).getCardDesign().getLogoUrl()))) {
            holder.titleImage.setVisibility(View.GONE);
            holder.smallLogoLayout.setVisibility(View.GONE);
            holder.cardTitle.setVisibility(View.VISIBLE);
            cardTitleText = holder.cardTitle;
            cardTitleText.setText(list.get(position).getCardTitle());
        } else if (String.valueOf(list.get(position).getCardDesign().getLogoShape()).equalsIgnoreCase("RECTANGLE")) {
            holder.titleImage.setVisibility(View.VISIBLE);
            holder.smallLogoLayout.setVisibility(View.GONE);
            holder.cardTitle.setVisibility(View.GONE);
            // The cached copy is tried first with NetworkPolicy.OFFLINE. Only when that fails is
            // the logo fetched again with placeholder and error images.
            Picasso.get().load(list.get(position).getCardDesign().getLogoUrl()).networkPolicy(NetworkPolicy.OFFLINE).into(holder.titleImage, new Callback() {
                @Override
                public void onError(Exception e) {
                    Picasso.get().load(list.get(position).getCardDesign().getLogoUrl())
                            .placeholder(R.drawable.ic_ph_media)
                            .error(R.drawable.ic_ph_media)
                            .into(holder.titleImage);
                }

                @Override
                public void onSuccess() {
                }
            });
        } else {
            String umagValue = String.valueOf(list.get(position).getCardDesign().getLogoUrl());
            holder.smallLogoLayout.setVisibility(View.VISIBLE);
            holder.cardTitle.setVisibility(View.GONE);
            // Same cache-then-network order as the wide logo, cropped with CircleTransform on both
            // tries.
            Picasso.get().load(umagValue).networkPolicy(NetworkPolicy.OFFLINE).transform(new CircleTransform()).into(holder.smallLogo, new Callback() {
                @Override
                public void onError(Exception e) {
                    Picasso.get().load(umagValue).transform(new CircleTransform()).placeholder(R.drawable.ic_ph_media).error(R.drawable.ic_ph_media).into(holder.smallLogo);
                }

                @Override
                public void onSuccess() {
                }
            });
            cardTitleText = holder.title;
            cardTitleText.setText(list.get(position).getCardTitle());
        }
        // Both tasks are queued on the views' message queues, so they run after this bind returns
        // and after the title texts above are set.
        holder.cardTitle.post(new TitleEllipsizeTask(this, holder));
        holder.title.post(new SecondTitleEllipsizeTask(this, holder));

        // With no status, or a status that is not deactivated, the label colours and text come
        // from the design. A deactivated status takes them from the status object. Missing colours
        // fall back to a dark orange background and black text, and an empty text hides the label.
        if (list.get(position).getCardDesign().getStatus() == null || !list.get(position).getCardDesign().getStatus().isDeactivated()) {
            if (!AppUtils.isNullOrEmpty(String.valueOf(list.get(position).getCardDesign().getLabelBackgroundColor()))) {
                holder.expiredCardLabel.setBackgroundColor(Color.parseColor(String.valueOf(list.get(position).getCardDesign().getLabelBackgroundColor())));
            } else {
                holder.expiredCardLabel.setBackgroundColor(context.getResources().getColor(android.R.color.holo_orange_dark));
            }
            if (!AppUtils.isNullOrEmpty(String.valueOf(list.get(position).getCardDesign().getLabelTextColor()))) {
                holder.expiredCardLabel.setTextColor(Color.parseColor(String.valueOf(list.get(position).getCardDesign().getLabelTextColor())));
            } else {
                holder.expiredCardLabel.setTextColor(context.getResources().getColor(android.R.color.black));
            }
            if (AppUtils.isNullOrEmpty(String.valueOf(list.get(position).getCardDesign().getLabelText()))) {
                holder.expiredCardLabel.setVisibility(View.GONE);
            } else {
                holder.expiredCardLabel.setVisibility(View.VISIBLE);
                holder.expiredCardLabel.setText(String.valueOf(list.get(position).getCardDesign().getLabelText()));
                String pendingActivation = String.valueOf(list.get(position).getCardDesign().getLabelText());
                if ((pendingActivation.equalsIgnoreCase(context.getString(R.string.deactivated)) || pendingActivation.equalsIgnoreCase("SELF-ISSUED") || pendingActivation.equalsIgnoreCase("NEW TEST")) || pendingActivation.equalsIgnoreCase(context.getString(R.string.expired_caps).trim())) {
                    // enlarge the label text by 7sp
                    holder.expiredCardLabel.setTextSize(AppUtils.pxToSp(holder.expiredCardLabel.getTextSize(), context) + 7f);
                }
            }
        } else {
            if (!AppUtils.isNullOrEmpty(String.valueOf(list.get(position).getCardDesign().getStatus().getBackgroundColor()))) {
                holder.expiredCardLabel.setBackgroundColor(Color.parseColor(String.valueOf(list.get(position).getCardDesign().getStatus().getBackgroundColor())));
            } else {
                holder.expiredCardLabel.setBackgroundColor(context.getResources().getColor(android.R.color.holo_orange_dark));
            }
            if (!AppUtils.isNullOrEmpty(String.valueOf(list.get(position).getCardDesign().getStatus().getTextColor()))) {
                holder.expiredCardLabel.setTextColor(Color.parseColor(String.valueOf(list.get(position).getCardDesign().getStatus().getTextColor())));
            } else {
                holder.expiredCardLabel.setTextColor(context.getResources().getColor(android.R.color.black));
            }
            if (AppUtils.isNullOrEmpty(String.valueOf(list.get(position).getCardDesign().getStatus().getText()))) {
                holder.expiredCardLabel.setVisibility(View.GONE);
            } else {
                holder.expiredCardLabel.setText(String.valueOf(list.get(position).getCardDesign().getStatus().getText()));
                String pendingActivation = String.valueOf(list.get(position).getCardDesign().getStatus().getText());
                if (pendingActivation.equalsIgnoreCase(context.getString(R.string.deactivated)) || pendingActivation.equalsIgnoreCase(context.getString(R.string.expired_caps).trim())) {
                    // enlarge the label text by 7sp
                    holder.expiredCardLabel.setTextSize(AppUtils.pxToSp(holder.expiredCardLabel.getTextSize(), context) + 7f);
                }
            }
        }

        // Pending SSO activation replaces the label and the banner with the SSO display settings
        // and the first SSO activation link.
        if (isPendingActivation(list.get(position))) {
            // The deactivated state is read before setStatus(null) clears it on the card model, so
            // the icon below still reflects it. Because the status is now cleared, later binds of
            // this card take the design-label branch above.
            boolean statusDeactivated = list.get(position).getCardDesign().getStatus() != null && list.get(position).getCardDesign().getStatus().isDeactivated();
            list.get(position).getCardDesign().setStatus(null);
            holder.expiredCardLabel.setVisibility(View.VISIBLE);
            holder.expiredCardLabel.setText(list.get(position).getSsoSettings().getDisplay().getLabel().getText());
            holder.expiredCardLabel.setTextColor(Color.parseColor(list.get(position).getSsoSettings().getDisplay().getLabel().getTextColor()));
            holder.activateMessage.setText(
                    ((ActivationInfo) list.get(position).getSsoSettings().getActivationLinks().get(0)).getMessage());
            holder.activateText.setText(
                    ((ActivationInfo) list.get(position).getSsoSettings().getActivationLinks().get(0)).getButtonText());
            holder.activateParentLayout.setVisibility(View.VISIBLE);
            holder.expiredCardLabel.setBackgroundColor(Color.parseColor(list.get(position).getSsoSettings().getDisplay().getLabel().getBackgroundColor()));
            holder.expiredIconPlaceHolder.setVisibility(View.VISIBLE);
            if (statusDeactivated) {
                holder.expiredIconPlaceHolder.setBackgroundResource(R.drawable.ic_deactivated_card);
            } else {
                holder.expiredIconPlaceHolder.setBackgroundResource(R.drawable.ic_pending_lock);
            }
            holder.expiredIconPlaceHolder.setContentDescription("Barcode Deactivated");
            holder.linearNoExpiredCard.setVisibility(View.GONE);
            holder.timerForBarcode.setVisibility(View.GONE);
            holder.dateForBarcode.setVisibility(View.GONE);
            // Top and bottom bars are dimmed to the design's bar alpha, the same treatment the
            // inactive branch gives.
            holder.linearTopBar.setAlpha(list.get(position).getCardDesign().getBarAlpha());
            holder.linearBottomBar.setAlpha(list.get(position).getCardDesign().getBarAlpha());
        } else if (list.get(position).getCardDesign().isActive()) {
            // 2D path: QR or Aztec with a non-empty barcode-id value. Every other active card,
            // including a 2D card without an id, takes the linear branch below.
            if ((list.get(position).getBarcodeType().equalsIgnoreCase("qrcode")
                    || list.get(position).getBarcodeType().equalsIgnoreCase("aztec"))
                    && !AppUtils.isNullOrEmpty(getBarcodeId(position, list))) {

                if (!list.get(position).getCardDesign().isActive()) {
                    holder.timerForBarcode.setVisibility(View.GONE);
                    holder.dateForBarcode.setVisibility(View.GONE);
                }
                // Cancels a full-view timer left over from an earlier bind before this page sets
                // up its own barcode.
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                }
                holder.qrCodeImage.setVisibility(View.VISIBLE);
                holder.currentTimer.setVisibility(View.GONE);
                holder.currentDate.setVisibility(View.GONE);
                // The value under the code shows unless the footer image replaces the barcode.
                if (!isBarcodeVisible(list.get(position))) {
                    holder.barcodeValueAztec.setVisibility(View.VISIBLE);
                }
                holder.barcodeValue.setVisibility(View.GONE);
                new DateUtils().startClock(this.context, holder.timerForBarcode);
                holder.activateText.setVisibility(View.VISIBLE);
                holder.dateForBarcode.setText(new DateUtils().todayShort());

                list.get(position).getCardId();

                // Format and value are captured here for the frame generation in the runnable
                // below.
                BarcodeType barcodeFormat = new BarcodeGenerator().fromName(list.get(position).getBarcodeType());
                String barcodeValue = getBarcodeId(position, list);

                // Static path: hologram explicitly off, or system animations off. A null hologram
                // flag with animations on takes the animated path.
                if (list.get(position).getCardDesign().getHologramEnabled() != null && !list.get(position).getCardDesign().getHologramEnabled() || !isAnimationEnabled()) {

                    // Without a footer image the QR view shows; with one, showFooterImage hides
                    // the code and shows the footer instead.
                    if (!isBarcodeVisible(list.get(position))) {
                        holder.qrCodeImage.setVisibility(View.VISIBLE);
                        holder.barcodeImage.setVisibility(View.GONE);
                        holder.barCodePlaceHolder.setVisibility(View.GONE);
                    } else {
                        showFooterImage(holder, list.get(position), position);
                    }

                    // The downloaded image only serves as a signal. On success, the QR view gets a
                    // bitmap generated locally from barcode-id and the barcode type. On prepare or
                    // failure, it gets a placeholder.
                    Picasso.get().load(list.get(position).getBarcodeImageUrl()).into(new Target() {
                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                            holder.qrCodeImage.setImageDrawable(context.getDrawable(R.drawable.ph_barcode_and_qrcode));
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                            holder.qrCodeImage.setImageDrawable(context.getDrawable(R.drawable.ph_barcode_and_qrcode));
                        }

                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            holder.qrCodeImage.setImageBitmap(new BarcodeGenerator().generate(getBarcodeId(position, list), new BarcodeGenerator().fromName(list.get(position).getBarcodeType())));
                        }
                    });
                } else {
                    // Every bind of such a card assigns a new timer to the shared barcodeTimer
                    // field, and only the latest one can be cancelled through it. The page also
                    // keeps its own timer on its QR view, and destroyItem cancels it.
                    barcodeTimer = new Timer();
                    // The timer is tagged on this page's QR view, so destroyItem can cancel this
                    // page's timer even after barcodeTimer points at a newer one.
                    holder.qrCodeImage.setTag(R.id.qrcode_image, barcodeTimer);
                    AtomicInteger imageNumber2 = new AtomicInteger();

                    Picasso.get().load(list.get(position).getBarcodeImageUrl()).into(new Target() {
                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                            holder.qrCodeImage.setImageDrawable(context.getDrawable(R.drawable.ph_barcode_and_qrcode));
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                            holder.qrCodeImage.setImageDrawable(context.getDrawable(R.drawable.ph_barcode_and_qrcode));
                        }

                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            holder.qrCodeImage.setImageBitmap(new BarcodeGenerator().generate(getBarcodeId(position, list), new BarcodeGenerator().fromName(list.get(position).getBarcodeType())));
                        }
                    });
                    // Given the holder and a frame index starting at 0, this task is scheduled
                    // every 500 ms below.
                    TimerTask barcodeTimerTask2 = new ImageLoadTask(this, holder, imageNumber2, list, position);

                    // Declared as a TimerTask but run directly on the binding thread. It fills
                    // hologramFrames first, so the frames exist before the 500 ms task is
                    // scheduled with no delay. The visibility update is then posted to the UI
                    // thread.
                    Runnable barCodeRunnable2 = new TimerTask() {
                        private void updateBarcodeVisibility(ArrayList<Card> cardList, int cardPosition, CardViewHolder cardHolder) {
                            if (!isBarcodeVisible(cardList.get(cardPosition))) {
                                cardHolder.qrCodeImage.setVisibility(View.VISIBLE);
                                cardHolder.barcodeImage.setVisibility(View.GONE);
                                cardHolder.barCodePlaceHolder.setVisibility(View.GONE);
                            } else {
                                showFooterImage(cardHolder, cardList.get(cardPosition), cardPosition);
                            }
                        }

                        @Override
                        public void run() {
                            // Builds the two hologram frames from the value and format captured
                            // above.
                            holder.hologramFrames = loadBarcodeBitmaps(barcodeValue, barcodeFormat);
                            barcodeTimer.scheduleAtFixedRate(barcodeTimerTask2, 0, 500);
                            ((Activity) context).runOnUiThread(() -> updateBarcodeVisibility(list, position, holder));
                        }
                    };
                    barCodeRunnable2.run();
                }
            } else {
                // Linear path: shows the value text and starts the running clock and date next to
                // the code.
                holder.barcodeValueAztec.setVisibility(View.GONE);
                holder.barcodeValue.setVisibility(View.VISIBLE);
                holder.barcodeImage.setVisibility(View.VISIBLE);
                holder.timerForBarcode.setVisibility(View.GONE);
                holder.dateForBarcode.setVisibility(View.GONE);
                holder.currentTimer.setVisibility(View.VISIBLE);
                holder.currentDate.setVisibility(View.VISIBLE);
                new DateUtils().startClock(this.context, holder.currentTimer);
                holder.currentDate.setText(new DateUtils().todayShort());
                String cardId = list.get(position).getCardId();
                // The cached image is reused only when the stored URL matches the card's barcode
                // URL, ignoring case. Otherwise ThumbnailLoadTask is started for this card.
                String cachedBarcodeUrl = dataStore.getBarcodeUrl(cardId);
                String barcodeUrl = list.get(position).getBarcodeImageUrl();
                if (!cachedBarcodeUrl.equalsIgnoreCase(barcodeUrl)) {
                    try {
                        // With no barcode-id, both code views are hidden before the load task
                        // starts.
                        if (AppUtils.isNullOrEmpty(getBarcodeId(position, list))) {
                            holder.qrCodeImage.setVisibility(View.GONE);
                            holder.barcodeImage.setVisibility(View.GONE);
                        }
                        new ThumbnailLoadTask(this, position, list, cardId, holder).execute(new String[0]);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                } else {
                    holder.qrCodeImage.setVisibility(View.GONE);
                    holder.barcodeImage.setVisibility(View.VISIBLE);
                    holder.barCodePlaceHolder.setVisibility(View.GONE);
                    // The stored bytes are decoded straight into the barcode view, and then the
                    // footer rule is applied on top.
                    holder.barcodeImage.setImageBitmap(AppUtils.decodeBitmapBytes(dataStore.getBarcodeImage(cardId)));
                    showFooterImage(holder, list.get(position), position);
                }
            }
        } else {
            // Inactive design, not pending: an expired card shows the expired icon unless its
            // status is deactivated or its status text reads "Deactivated". An unexpired card
            // shows the deactivated icon or the lock icon. The label shows in every case.
            if (Boolean.valueOf(list.get(position).getExpired())) {
                holder.expiredCardLabel.setVisibility(View.VISIBLE);
                holder.expiredIconPlaceHolder.setVisibility(View.VISIBLE);
                if (list.get(position).getCardDesign().getStatus() != null && (list.get(position).getCardDesign().getStatus().isDeactivated() || list.get(position).getCardDesign().getStatus().getText().equalsIgnoreCase("Deactivated"))) {
                    holder.expiredIconPlaceHolder.setBackgroundResource(R.drawable.ic_deactivated_card);
                    holder.expiredIconPlaceHolder.setContentDescription("Barcode Deactivated");
                } else {
                    holder.expiredIconPlaceHolder.setBackgroundResource(R.drawable.ic_expired);
                    holder.expiredIconPlaceHolder.setContentDescription("Barcode Expired");
                }
            } else {
                holder.expiredCardLabel.setVisibility(View.VISIBLE);
                holder.expiredIconPlaceHolder.setVisibility(View.VISIBLE);
                if (list.get(position).getCardDesign().getStatus() != null && list.get(position).getCardDesign().getStatus().isDeactivated()) {
                    holder.expiredIconPlaceHolder.setBackgroundResource(R.drawable.ic_deactivated_card);
                } else {
                    holder.expiredIconPlaceHolder.setBackgroundResource(R.drawable.ic_pending_lock);
                }
                holder.expiredIconPlaceHolder.setContentDescription("Barcode Deactivated");
            }
            holder.linearNoExpiredCard.setVisibility(View.GONE);
            holder.timerForBarcode.setVisibility(View.GONE);
            holder.dateForBarcode.setVisibility(View.GONE);
            holder.linearTopBar.setAlpha(list.get(position).getCardDesign().getBarAlpha());
            holder.linearBottomBar.setAlpha(list.get(position).getCardDesign().getBarAlpha());
        }

        // buildCardFields reports through these whether a front page and an aux page exist, and
        // the values go to both inner adapters.
        AtomicBoolean smallAdd = new AtomicBoolean();
        AtomicBoolean largeAdd = new AtomicBoolean();
        ArrayList<SessionData> fieldSets = buildCardFields(holder, position, smallAdd, largeAdd, list);
        // thumbnailUrl was just set by buildCardFields. It is copied so that a later bind of
        // another page cannot change it before the posted load runs.
        String thumbUrl = thumbnailUrl;
        String profileCardId = list.get(position).getCardId();
        // Posted, so the image view's height and width are read after this bind has run.
        holder.profileImage.post(() -> loadCardImage(thumbUrl, holder, profileCardId));

        // Active designs always get the expiration back. Inactive ones get it too unless they wait
        // for SSO activation.
        boolean isExpirationBack;
        if (list.get(position).getCardDesign().isActive()) {
            isExpirationBack = list.get(position).getCardDesign().isActive();
        } else {
            isExpirationBack = !this.isPendingActivation(list.get(position));
        }
        try {
            holder.recyclerView.setLayoutManager(new LinearLayoutManager(context, 1, false) {
                @Override
                public boolean canScrollHorizontally() {
                    return false;
                }

                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
            holder.recyclerView.setHasFixedSize(false);
            holder.recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // The vertical field list here and the inner ViewPager below get the same settings,
            // and each gets its own copy of the page list.
            ExtendedCardAdapter multiFieldViewPagerAdapter = new ExtendedCardAdapter(
                    context,
                    cards,
                    fieldSets,
                    list.get(position),
                    list.get(position).getCardId(),
                    list.get(position).getCardType(),
                    Boolean.parseBoolean(list.get(position).getExpired()),
                    list.get(position).getShowExpiration(),
                    list.get(position).getExpirationDate(),
                    list.get(position).getExpirationDateFormat(),
                    list.get(position).getExpirationDateText(),
                    whiteBackground,
                    isExpirationBack,
                    Boolean.parseBoolean(list.get(position).getExpirationUserTz()),
                    showThumbnail,
                    list.get(position).getCardDesign().getLayoutType(),
                    list.get(position).getCardDesign().getTextColor(),
                    String.valueOf(list.get(position).getCardDesign().getTitleFontSize()),
                    String.valueOf(list.get(position).getCardDesign().getBodyFontSize()),
                    list.get(position).getCardDesign().getBackgroundColor(),
                    isSingleCard,
                    Boolean.valueOf(list.get(position).getExpirationUserTz()),
                    holder,
                    position,
                    list.get(position).getCardDesign().isSignatureRequired(),
                    cardListener,
                    this,
                    this,
                    smallAdd.get(),
                    largeAdd.get(),
                    list.get(position).getCardDesign().getStatus() != null && list.get(position).getCardDesign().getStatus().isDeactivated(),
                    list.get(position).getCardDesign().getBarAlpha(),
                    list.get(position).getCardDesign().getExpirationBackgroundColor(),
                    list.get(position).getCardDesign().getSecondaryColor(),
                    actionListener,
                    cardFields);

            multiFieldViewPagerAdapter.replaceCards(new ArrayList<>(fieldSets));
            holder.recyclerView.setAdapter(multiFieldViewPagerAdapter);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        // Inner pager adapter for the field pages. destroyItem unregisters it from the event bus
        // when the page is removed.
        CardPagerAdapter adapter = new CardPagerAdapter(
                context,
                cards,
                fieldSets,
                list.get(position),
                list.get(position).getCardId(),
                list.get(position).getCardType(),
                Boolean.valueOf(list.get(position).getExpired()),
                list.get(position).getShowExpiration(),
                list.get(position).getExpirationDate(),
                list.get(position).getExpirationDateFormat(),
                list.get(position).getExpirationDateText(),
                whiteBackground,
                isExpirationBack,
                Boolean.parseBoolean(list.get(position).getExpirationUserTz()),
                showThumbnail,
                list.get(position).getCardDesign().getLayoutType(),
                list.get(position).getCardDesign().getTextColor(),
                String.valueOf(list.get(position).getCardDesign().getTitleFontSize()),
                String.valueOf(list.get(position).getCardDesign().getBodyFontSize()),
                list.get(position).getCardDesign().getBackgroundColor(),
                isSingleCard,
                Boolean.valueOf(list.get(position).getExpirationUserTz()),
                holder,
                position,
                list.get(position).getCardDesign().isSignatureRequired(),
                cardListener,
                this,
                this,
                smallAdd.get(),
                largeAdd.get(),
                list.get(position).getCardDesign().getStatus() != null && list.get(position).getCardDesign().getStatus().isDeactivated(),
                list.get(position).getCardDesign().getBarAlpha(),
                list.get(position).getCardDesign().getExpirationBackgroundColor(),
                list.get(position).getCardDesign().getSecondaryColor(),
                actionListener);

        adapter.updatePages(new ArrayList<>(fieldSets));
        holder.viewPager.setAdapter(adapter);

        // From API 29 with dark mode on, the four action button icons are tinted black.
        if (Build.VERSION.SDK_INT >= 29 && AppUtils.isDarkModeEnabled(this.context)) {
            holder.fabHelp.setImageTintList(ColorStateList.valueOf(Color.BLACK));
            holder.fabCardInfo.setImageTintList(ColorStateList.valueOf(Color.BLACK));
            holder.fabSendData.setImageTintList(ColorStateList.valueOf(Color.BLACK));
            holder.fabEdit.setImageTintList(ColorStateList.valueOf(Color.BLACK));
        }

        // Collects this card's fields whose key contains "aux" or "back". The result decides
        // whether the details row shows and feeds the termsOfUse flag below.
        ArrayList<CardField> backSideFields = new ArrayList<>();

        for (CardField field : cardFields) {
            if (field.getKey() != null) {
                if (field.getKey().contains("aux") || field.getKey().contains("back")) {
                    backSideFields.add(field);
                }
            }
        }

        // The details row shows only for an unexpired, active card that has more than one field
        // page or any aux or back field. The tab strip stays hidden in both branches, even though
        // it is linked to the inner pager.
        if (!Boolean.parseBoolean(list.get(position).getExpired()) && list.get(position).getCardDesign().isActive() &&
                (fieldSets.size() > 1 || !backSideFields.isEmpty())) {
            holder.additionalLayout.setVisibility(View.VISIBLE);
            holder.tabLayout.setVisibility(View.GONE);
            holder.relDataLayout.setVisibility(View.VISIBLE);
            AppUtils.setAccessibilityDescription(holder.relDataLayout, list.get(position).getCardTitle() +
                    this.context.getString(R.string.additional_card_details) + this.context.getString(R.string.button));
            holder.tabLayout.setupWithViewPager(holder.viewPager);
        } else {
            holder.tabLayout.setVisibility(View.GONE);
            holder.additionalLayout.setVisibility(View.GONE);
            holder.relDataLayout.setVisibility(View.GONE);
        }
        // Each new page starts on its first inner page, which is the only one where onCardsSaved
        // opens the photo.
        pageIndex = 0;
        holder.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int i) {
                pageIndex = i;
                // Only the first card of a multi-card list toggles the outer buttons: they are
                // enabled while its inner pager is off page 0 and disabled on page 0.
                if (!isSingleCard && position == 0) {
                    if (i != 0) {
                        cardListener.setButtonsEnabled(true);
                    } else {
                        cardListener.setButtonsEnabled(false);
                    }
                }
            }
        });
        // The details body starts collapsed even when the branch above showed it; tapping the
        // relData row toggles it.
        holder.additionalLayout.setVisibility(View.GONE);
        holder.relDataLayout.setOnClickListener(view -> onCardDetailsClick(holder, list, position, view));
        // Tapping a page other than the current one moves the pager one step toward it.
        holder.cardView.setOnClickListener(view -> onPageTap(position, view));

        // True for expired or inactive cards, or when there are field pages but no aux or back
        // field. It is passed to the barcode handlers and on to resetCardView, where it decides
        // whether the details row returns.
        boolean termsOfUse = Boolean.parseBoolean(list.get(position).getExpired()) ||
                !list.get(position).getCardDesign().isActive() ||
                (fieldSets.size() > 0 && backSideFields.isEmpty());

        holder.qrCodeImage.setOnClickListener(view -> onQrClick(position, holder, list, termsOfUse, view));
        holder.linearBottomBar.setOnClickListener(view -> onBarcodeClick(list, position, holder, termsOfUse, view));
        AppUtils.setAccessibilityDescription(holder.barcodeImage, this.context.getString(R.string.barcode) + this.context.getString(R.string.button_image));
        AppUtils.setAccessibilityDescription(holder.qrCodeImage, this.context.getString(R.string.qr_code) + this.context.getString(R.string.button_image));
        holder.barcodeImage.setOnClickListener(view -> onBarcodeImageClick(position, holder, list, termsOfUse, view));
        holder.signatureImage.setOnClickListener(view -> onCardDetailsClickFab(holder, view));
        holder.photoPopup.setOnClickListener(view -> onPhotoClose(holder, view));
        // The help row shows when the card has any non-empty support email, phone or website.
        if (list.get(position).getSupport() != null &&
                (!AppUtils.isNullOrEmpty(list.get(position).getSupport().getEmail()) ||
                        !AppUtils.isNullOrEmpty(list.get(position).getSupport().getPhone()) ||
                        !AppUtils.isNullOrEmpty(list.get(position).getSupport().getWebsite()))) {
            holder.tableGetHelp.setVisibility(View.VISIBLE);
        } else {
            holder.tableGetHelp.setVisibility(View.GONE);
        }
        holder.helpLayout.setVisibility(View.GONE);
        holder.tableCardInfo.setOnClickListener(view -> onCardInfoRowClick(list, position, view));
        holder.tableEditCard.setOnClickListener(view -> onEditCardRowClick(list, position, view));
        holder.tableGetHelp.setOnClickListener(view -> onGetHelpRowClick(list, position, view));
        holder.tableGiveFeedback.setOnClickListener(view -> onFeedbackRowClick(list, position, view));
        holder.tableTermsOfUse.setOnClickListener(view -> onTermsRowClick(list, position, view));
        holder.tableDeleteCard.setOnClickListener(view -> onDeleteRowClick(list, position, view));
        holder.tableSendData.setOnClickListener(view -> onSendDataRowClick(list, position, view));
        holder.fabCardInfo.setOnClickListener(view -> onCardInfoFabClick(list, position, view));
        AppUtils.setAccessibilityDescription(holder.fabMore, list.get(position).getCardTitle() + list.get(position).getCardName() + this.context.getResources().getString(R.string.more_menu));
        holder.fabMore.setOnClickListener(view -> onMoreClick(position, list, holder, view));
        holder.fabEdit.setOnClickListener(view -> onEditFabClick(list, position, view));
        holder.fabHelp.setOnClickListener(view -> onHelpFabClick(list, position, view));
        holder.fabSendData.setOnClickListener(view -> onSendDataFabClick(list, position, view));
        try {
            // When the user holds no SSO token for the card's institute, the SSO label rules may
            // fade the titles, hide the hologram and lock inner swiping.
            if (!dataStore.getAllTokens().contains(dataStore.getSsoToken(list.get(position).getInstituteId()))) {
                showFooterImageAlt(holder.cardTitle, holder.title, holder.tabLayout, holder.viewPager, holder.viewObject, holder.imageAnimation, holder.hologramImage, list.get(position));
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Returns the value of the first field keyed "barcode-id", so a later duplicate key is
     * ignored. It returns "" when the list is empty or no field matches, and also after logging
     * any error, such as a position out of range.
     */
    final String getBarcodeId(int position, ArrayList<Card> list) {
        try {
            if (list.size() > 0) {
                for (int i = 0; i < list.get(position).getFields().size(); i++) {
                    if (((CardField) list.get(position).getFields().get(i)).getKey() != null
                            && "barcode-id".equals(((CardField) list.get(position).getFields().get(i)).getKey())) {
                        return ((CardField) list.get(position).getFields().get(i)).getValue();
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return "";
    }

    /**
     * Entry point for every new page, called by instantiateItem. It sets the barcode date, the
     * invitation text, the last-page placeholder of a multi-card list and the menu rows, then
     * binds the card and finally posts a height sync. An error after the invitation text is logged
     * and leaves the page partly bound.
     */
    @SuppressLint("ClickableViewAccessibility")
    private synchronized void bindPage(CardViewHolder holder, int position, ArrayList<Card> list) {
        holder.imageAnimation.setContentDescription(context.getString(R.string.card_hologram));
        try {
            // A footer image hides the small barcode date. An error here keeps the current
            // visibility.
            if (isBarcodeVisible(list.get(position))) {
                holder.dateForBarcode.setVisibility(View.GONE);
            } else {
                holder.dateForBarcode.setVisibility(View.VISIBLE);
            }
        } catch (Exception ignored) {
        }
        // The count is compared as text. Example: a stored 3 gives "You have", then " 3 ", then
        // the count string and a full stop. 0 and 1 use their own strings.
        invitationCount = "" + prefs.getInt(context, "NEW_CARD_INVITATION_COUNT");
        String countText;
        if (invitationCount.equalsIgnoreCase("0")) {
            countText = context.getResources().getString(R.string.you_have_no_pending_card_invitations);
        } else if (invitationCount.equalsIgnoreCase("1")) {
            countText = context.getResources().getString(R.string.you_have_pending_card_invitation);
        } else {
            countText = context.getResources().getString(R.string.you_have) + " " + invitationCount + " "
                    + context.getResources().getString(R.string.card_invitations_count) + ".";
        }
        holder.invitationCountText.setText(countText);
        try {
            if (!isSingleCard) {
                holder.cardScrollView.setVerticalScrollBarEnabled(false);
            }
            if (!isSingleCard) {
                // In a multi-card list, the last position from index 1 on is a placeholder for
                // adding cards: the card scroll view is swapped for the no-card layout.
                if (position >= 1 && position == list.size() - 1) {
                    holder.cardScrollView.setVisibility(View.GONE);
                    holder.noAddedCardLayout.setVisibility(View.VISIBLE);
                    int screenSize = context.getResources().getConfiguration().screenLayout & 0xf;
                    // large and extra-large screens get a fixed height
                    if (screenSize == 3 || screenSize == 4) {
                        ViewGroup.LayoutParams layoutParams = holder.noAddedCardLayout.getLayoutParams();
                        layoutParams.height = (int) context.getResources().getDimension(R.dimen.dp_480);
                    }
                } else {
                    holder.cardScrollView.setVisibility(View.VISIBLE);
                    holder.noAddedCardLayout.setVisibility(View.GONE);
                }
            }
            holder.cardDetailMenu.setVisibility(View.VISIBLE);
            // Two cases hide the delete, terms and feedback rows. The first is empty terms of use
            // while Boolean.getBoolean, which reads a system property named by the expired value,
            // is false. The second is an expired value of "true".
            if (AppUtils.isNullOrEmpty(list.get(position).getTermsOfUse()) && !Boolean.getBoolean(list.get(position).getExpired())) {
                holder.tableDeleteCard.setVisibility(View.GONE);
                holder.tableTermsOfUse.setVisibility(View.GONE);
                holder.tableGiveFeedback.setVisibility(View.GONE);
            } else if (list.get(position).getExpired().equalsIgnoreCase("true")) {
                holder.tableDeleteCard.setVisibility(View.GONE);
                holder.tableTermsOfUse.setVisibility(View.GONE);
                holder.tableGiveFeedback.setVisibility(View.GONE);
            }
            // The only page not bound is the last page of a list of two or more whose card has no
            // support email, website or phone. That page stays the add-card placeholder.
            if (!hasNoSupportInfo(list.get(position)) || position < 1 || position != list.size() - 1) {
                setCurrentCard(position, list);
                bindCard(holder, position, list);
            }
            prepareHolder(holder);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        // Posted, so the inner pager has its measured height before the profile layout copies it.
        holder.viewPager.post(() -> syncProfileHeight(holder));
    }

    /**
     * Sorts the card's fields by key into three 8-slot value and style arrays (front, aux, back)
     * and turns each filled group into one SessionData page. Pages come in the order front, aux,
     * back, then a links page. It also writes barcode-id straight into the holder and sets
     * thumbnailUrl and showThumbnail. Aux, back and links pages are made only for unexpired cards
     * with an active design.
     */
    private ArrayList<SessionData> buildCardFields(CardViewHolder holder, int position, AtomicBoolean frontFlag, AtomicBoolean auxFlag, ArrayList<Card> list) {
        // Front slots: 0 is thumb, 1 is primary-1, and 2 to 7 hold the label and value pairs of
        // sec-1 to sec-3. Aux and back slots 0 to 7 hold the label and value pairs of entries 1 to
        // 4.
        String[] frontValues = new String[8];
        String[] auxValues = new String[8];
        String[] backValues = new String[8];
        DisplayField[] frontStyles = new DisplayField[8];
        DisplayField[] auxStyles = new DisplayField[8];
        DisplayField[] backStyles = new DisplayField[8];
        ArrayList<SessionData> pages = new ArrayList<>();
        new ArrayList<>().clear();
        pages.clear();
        boolean hasFront = false;
        boolean hasAux = false;
        boolean hasBack = false;
        for (int i = 0; i < list.get(position).getFields().size(); i++) {
            CardField field = (CardField) list.get(position).getFields().get(i);
            String key = field.getKey();
            // Fields without a key are skipped.
            if (key == null) {
                continue;
            }
            switch (key) {
                case "primary-1":
                    // Date fields are formatted with the field's own format. A formatting error is
                    // logged and leaves the slot empty, but the front page still counts as
                    // present.
                    if (field.getType().equalsIgnoreCase("date")) {
                        try {
                            frontValues[1] = new DateUtils().formatDate(field.getValue(), field.getFormat());
                            frontStyles[1] = field.getStyle();
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    } else {
                        frontValues[1] = field.getValue();
                        frontStyles[1] = field.getStyle();
                    }
                    hasFront = true;
                    break;
                case "sec-1":
                case "sec-2":
                case "sec-3": {
                    // sec-N fills the label at 2N and the value at 2N + 1
                    int slot = (key.charAt(key.length() - 1) - '0') * 2;
                    // Example: sec-2 gives slot 4, so the label goes to 4 and the value to 5. The
                    // field's style is copied to both slots.
                    frontValues[slot] = field.getLabel();
                    frontStyles[slot] = field.getStyle();
                    if (field.getType().equalsIgnoreCase("date")) {
                        try {
                            frontValues[slot + 1] = new DateUtils().formatDate(field.getValue(), field.getFormat());
                            frontStyles[slot + 1] = field.getStyle();
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    } else {
                        frontValues[slot + 1] = field.getValue();
                        frontStyles[slot + 1] = field.getStyle();
                    }
                    hasFront = true;
                    break;
                }
                // A thumb field fills slot 0 and sets the shared thumbnailUrl and showThumbnail.
                // If a card has several thumb fields, the last one wins.
                case "thumb":
                    frontValues[0] = field.getValue();
                    thumbnailUrl = field.getValue();
                    showThumbnail = field.isVisible();
                    frontStyles[0] = field.getStyle();
                    hasFront = true;
                    break;
                case "back-1":
                case "back-2":
                case "back-3":
                case "back-4":
                case "aux-1":
                case "aux-2":
                case "aux-3":
                case "aux-4": {
                    boolean isBack = key.startsWith("back");
                    // An expired card or an inactive design still fills the arrays but makes no
                    // aux or back page.
                    if (!Boolean.valueOf(list.get(position).getExpired()) && list.get(position).getCardDesign().isActive()) {
                        if (isBack) {
                            hasBack = true;
                        } else {
                            hasAux = true;
                        }
                    }
                    String[] values = isBack ? backValues : auxValues;
                    DisplayField[] styles = isBack ? backStyles : auxStyles;
                    // back-N / aux-N fill the label at 2(N - 1) and the value right after it
                    int slot = (key.charAt(key.length() - 1) - '1') * 2;
                    // Example: aux-3 gives slots 4 and 5 in the aux arrays; back-1 gives slots 0
                    // and 1 in the back arrays.
                    values[slot] = field.getLabel();
                    styles[slot] = field.getStyle();
                    if (field.getType().equalsIgnoreCase("date")) {
                        try {
                            values[slot + 1] = new DateUtils().formatDate(field.getValue(), field.getFormat());
                            styles[slot + 1] = field.getStyle();
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    } else {
                        values[slot + 1] = field.getValue();
                        styles[slot + 1] = field.getStyle();
                    }
                    break;
                }
                case "barcode-id": {
                    // The builder is cleared first, so a rebind does not append a second value.
                    // The barcode tap handlers read it as the full-screen value.
                    holder.barcodeValueBuilder.setLength(0);
                    holder.barcodeValueBuilder.append(field.getValue());
                    holder.barcodeValue.setText(field.getValue());
                    holder.barcodeValueAztec.setText(field.getValue());
                    // A null showValue leaves visibility as it was. INVISIBLE, unlike GONE, is
                    // read later by showFooterImage and by the barcode taps to hide the value in
                    // the full view.
                    if (field.getShowValue() != null) {
                        boolean showValue = field.getShowValue();
                        // Linear types use barcodeValue and drop the Aztec text. QR and Aztec use
                        // barcodeValueAztec, which is removed when a footer image takes the
                        // barcode's place.
                        if (!list.get(position).getBarcodeType().equalsIgnoreCase("qrcode")
                                && !list.get(position).getBarcodeType().equalsIgnoreCase("aztec")) {
                            if (showValue) {
                                holder.barcodeValue.setVisibility(View.VISIBLE);
                            } else {
                                holder.barcodeValue.setVisibility(View.INVISIBLE);
                            }
                            holder.barcodeValueAztec.setVisibility(View.GONE);
                        } else {
                            if (showValue) {
                                if (isBarcodeVisible(list.get(position))) {
                                    holder.barcodeValueAztec.setVisibility(View.GONE);
                                } else {
                                    holder.barcodeValueAztec.setVisibility(View.VISIBLE);
                                }
                            } else {
                                holder.barcodeValueAztec.setVisibility(View.INVISIBLE);
                            }
                            holder.barcodeValue.setVisibility(View.GONE);
                        }
                    }
                    // The Aztec text is cut to 17 characters plus "...". Example: a 20-character
                    // value shows its first 17 characters and then "...". A value of exactly 17
                    // characters also gets the dots.
                    if (holder.barcodeValueAztec.getText().length() >= 17) {
                        holder.barcodeValueAztec.setText(holder.barcodeValueAztec.getText().toString().substring(0, 17) + "...");
                    } else {
                        holder.barcodeValueAztec.setText(holder.barcodeValueAztec.getText());
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // The front page carries the thumb, the primary value and three label and value pairs.
        // Only the label styles are copied onto the page.
        if (hasFront) {
            SessionData page = new SessionData();
            page.setThumbnail(frontValues[0]);
            page.setPrimaryValue(frontValues[1]);
            page.setLabel1(frontValues[2]);
            page.setLabel1Style(frontStyles[2]);
            page.setValue1(frontValues[3]);
            page.setLabel2(frontValues[4]);
            page.setLabel2Style(frontStyles[4]);
            page.setValue2(frontValues[5]);
            page.setLabel3(frontValues[6]);
            page.setLabel3Style(frontStyles[6]);
            page.setValue3(frontValues[7]);
            pages.add(page);
        }
        // The aux and back pages each carry four label and value pairs.
        if (hasAux) {
            SessionData page = new SessionData();
            page.setLabel1(auxValues[0]);
            page.setLabel1Style(auxStyles[0]);
            page.setValue1(auxValues[1]);
            page.setLabel2(auxValues[2]);
            page.setLabel2Style(auxStyles[2]);
            page.setValue2(auxValues[3]);
            page.setLabel3(auxValues[4]);
            page.setLabel3Style(auxStyles[4]);
            page.setValue3(auxValues[5]);
            page.setLabel4(auxValues[6]);
            page.setLabel4Style(auxStyles[6]);
            page.setValue4(auxValues[7]);
            pages.add(page);
        }
        if (hasBack) {
            SessionData page = new SessionData();
            page.setLabel1(backValues[0]);
            page.setLabel1Style(backStyles[0]);
            page.setValue1(backValues[1]);
            page.setLabel2(backValues[2]);
            page.setLabel2Style(backStyles[2]);
            page.setValue2(backValues[3]);
            page.setLabel3(backValues[4]);
            page.setLabel3Style(backStyles[4]);
            page.setValue3(backValues[5]);
            page.setLabel4(backValues[6]);
            page.setLabel4Style(backStyles[6]);
            page.setValue4(backValues[7]);
            pages.add(page);
        }
        // The links page needs an unexpired, active card and a non-empty link list.
        if (!Boolean.valueOf(list.get(position).getExpired()) && list.get(position).getCardDesign().isActive() && list.get(position).getLinkSection() != null
                && list.get(position).getLinkSection().getLinks().size() != 0) {
            SessionData page = new SessionData();
            page.setLinks(list.get(position).getLinkSection().getLinks());
            pages.add(page);
        }
        // The flags leave through the AtomicBoolean holders because the return value is already
        // the page list. hasBack is not reported.
        auxFlag.set(hasAux);
        frontFlag.set(hasFront);
        return pages;
    }

    /**
     * True for an inactive design whose first activation link has the button text exactly "My
     * Devices". onCardClick then opens the devices dialog.
     */
    private boolean isMyDevicesCard(Card card) {
        return !card.getCardDesign().isActive() && card.getCardDesign().getActions() != null && card.getCardDesign().getActions().getActivationLinks() != null
                && ((ActivationInfo) card.getCardDesign().getActions().getActivationLinks().get(0)).getButtonText().equals("My Devices");
    }

    /**
     * Sets thumbnailValue to the card's first non-empty "thumb" value (null when there is none)
     * and hasBackSide to whether the card's design is active. onCardsSaved reads both. An error
     * is logged, and the fields stay as far as they got.
     */
    private void findThumbnail(int position, ArrayList<Card> list) {
        try {
            thumbnailValue = null;
            if (list != null && list.size() > 0) {
                if (list.get(position).getCardDesign() != null) {
                    hasBackSide = list.get(position).getCardDesign().isActive();
                }
                for (int i = 0; i < list.get(position).getFields().size(); i++) {
                    if (((CardField) list.get(position).getFields().get(i)).getKey() != null) {
                        if (!AppUtils.isNullOrEmpty(thumbnailValue)) {
                            return;
                        }
                        if ("thumb".equals(((CardField) list.get(position).getFields().get(i)).getKey())) {
                            thumbnailValue = ((CardField) list.get(position).getFields().get(i)).getValue();
                        }
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void prepareHolder(CardViewHolder holder) {
    }

    /**
     * Paints a 700×700 disc whose radial gradient runs from the given colour at the centre to
     * transparent at radius 350. It softens the disc with a RenderScript blur of radius 5, written
     * back into the same bitmap, and then frees the RenderScript context. loadGlow calls it off
     * the UI thread.
     */
    private Bitmap createGlowBitmap(int color) {
        RadialGradient gradient = new RadialGradient(350.0F, 350.0F, 350.0F, color, 0, Shader.TileMode.CLAMP);
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setShader(gradient);
        Bitmap bitmap = Bitmap.createBitmap(700, 700, Bitmap.Config.ARGB_8888);
        if (bitmap != null) {
            new Canvas(bitmap).drawCircle(350.0F, 350.0F, 350.0F, paint);
            RenderScript script = RenderScript.create(context);
            Allocation input = Allocation.createFromBitmap(script, bitmap);
            Allocation output = Allocation.createFromBitmap(script, bitmap);
            ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(script, Element.U8_4(script));
            blur.setInput(input);
            blur.setRadius(5.0F);
            blur.forEach(output);
            output.copyTo(bitmap);
            script.destroy();
        }
        return bitmap;
    }

    /**
     * From API 27 the platform method is used. Below that, only views that implement
     * AutoSizeableTextView are configured, and other views are left unchanged. Sizes are in the
     * given unit.
     */
    public static void setAutoSizeTextUniform(TextView view, int minSize, int maxSize, int granularity, int unit) throws IllegalArgumentException {
        if (Build.VERSION.SDK_INT >= 27) {
            view.setAutoSizeTextTypeUniformWithConfiguration(minSize, maxSize, granularity, unit);
        } else if (view instanceof AutoSizeableTextView) {
            ((AutoSizeableTextView) view).setAutoSizeTextTypeUniformWithConfiguration(minSize, maxSize, granularity, unit);
        }
    }

    /**
     * Builds the hologram frames for one value: frame 0 with error correction level L and frame 1
     * with level M, which the frame timers show in turn. The loop stops at the first exception and
     * leaves any later slot null, and only the two array slots can be filled.
     */
    final Bitmap[] loadBarcodeBitmaps(String value, BarcodeType type) {
        Bitmap[] bitmaps = new Bitmap[2];
        ErrorCorrectionLevel[] levels = new ErrorCorrectionLevel[4];
        levels[0] = ErrorCorrectionLevel.L;
        levels[1] = ErrorCorrectionLevel.M;
        int i = 0;
        // generates frames until generation fails or the frame array is full
        while (i < 4) {
            try {
                bitmaps[i] = new BarcodeGenerator().generateWithCorrection(value, type, levels[i]);
                i++;
                continue;
            } catch (Exception ignored) {
            }
            break;
        }
        return bitmaps;
    }

    /**
     * When the card has a footer image (isBarcodeVisible true), this hides the barcode, QR,
     * placeholder, status icon and small date and time, and shows the footer with the clock.
     * Otherwise it hides the footer and its QR icon. Errors are logged under their own tag.
     */
    final void showFooterImage(CardViewHolder holder, Card card, int position) {
        try {
            if (isBarcodeVisible(card)) {
                // An INVISIBLE value is collapsed to a 0×0 size instead of being set to GONE. This
                // keeps the INVISIBLE state that the barcode taps read to hide the value. A
                // visible value is simply removed.
                if (holder.barcodeValueAztec.getVisibility() == View.INVISIBLE) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
                    holder.barcodeValueAztec.setLayoutParams(params);
                } else {
                    holder.barcodeValueAztec.setVisibility(View.GONE);
                }
                if (holder.barcodeValue.getVisibility() == View.INVISIBLE) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0);
                    holder.barcodeValue.setLayoutParams(params);
                } else {
                    holder.barcodeValue.setVisibility(View.GONE);
                }
                holder.expiredIconPlaceHolder.setVisibility(View.GONE);
                holder.timerForBarcode.setVisibility(View.GONE);
                holder.dateForBarcode.setVisibility(View.GONE);
                holder.qrCodeImage.setVisibility(View.GONE);
                holder.barcodeImage.setVisibility(View.GONE);
                holder.barCodePlaceHolder.setVisibility(View.GONE);
                holder.footerImage.setVisibility(View.VISIBLE);
                holder.currentDate.setVisibility(View.VISIBLE);
                holder.currentTimer.setVisibility(View.VISIBLE);
                // The small QR icon shows only when the card has a barcode image URL.
                if (!AppUtils.isNullOrEmpty(card.getBarcodeImageUrl())) {
                    holder.imageQrCode.setVisibility(View.VISIBLE);
                } else {
                    holder.imageQrCode.setVisibility(View.GONE);
                }
                // For QR and Aztec cards, the clock and date in currentTimer and currentDate start
                // here. For linear cards, bindCard already starts them.
                if (card.getBarcodeType().equalsIgnoreCase("qrcode") || card.getBarcodeType().equalsIgnoreCase("aztec")) {
                    new DateUtils().startClock(context, holder.currentTimer);
                    holder.currentDate.setText(new DateUtils().todayShort());
                }
                Bitmap[] cachedBitmap = {null};
                // Each downloaded footer is saved under the region, the page position and
                // "_footerImage.png" in app-private files, so region R at position 2 gives
                // "R_2_footerImage.png". When a later load fails, that file is shown if it exists.
                String region = prefs.getString(context, "DEFAULT_REGION");
                Picasso.get().load(card.getCardDesign().getFooterImageUrl().toString()).into(holder.footerImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        Bitmap bitmap = ((BitmapDrawable) holder.footerImage.getDrawable()).getBitmap();
                        String fileName = region + "_" + position + "_footerImage.png";
                        try {
                            FileOutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                            // PNG is lossless, so the quality argument 0 does not lower the
                            // quality of the saved image.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
                            stream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        String fileName = region + "_" + position + "_footerImage.png";
                        File file = new File(context.getFilesDir(), fileName);
                        try {
                            if (file.exists()) {
                                FileInputStream stream = context.openFileInput(file.getName());
                                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                                holder.footerImage.setImageBitmap(bitmap);
                                stream.close();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                if (cachedBitmap[0] != null) {
                    holder.footerImage.setImageBitmap(cachedBitmap[0]);
                }
            } else {
                holder.imageQrCode.setVisibility(View.GONE);
                holder.footerImage.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            ErrorLogger.tag("DashboardCardAdapter").log(e);
        }
    }

    /**
     * Hides the linear barcode image and shows either the QR view or the generic placeholder.
     */
    final void showBarcodePlaceholder(CardViewHolder holder, boolean showQrCode) {
        holder.barcodeImage.setVisibility(View.GONE);
        if (showQrCode) {
            holder.qrCodeImage.setVisibility(View.VISIBLE);
            holder.barCodePlaceHolder.setVisibility(View.GONE);
        } else {
            holder.qrCodeImage.setVisibility(View.GONE);
            holder.barCodePlaceHolder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the system animator duration scale. Exactly 0 means animations are off. Any other
     * value, or a missing setting, counts as on. The hologram, glow and timer paths all branch on
     * this result.
     */
    private boolean isAnimationEnabled() {
        boolean enabled = true;
        try {
            if (Settings.System.getFloat(context.getContentResolver(), "animator_duration_scale") == 0.0F) {
                enabled = false;
            }
        } catch (Settings.SettingNotFoundException ignored) {
        }
        return enabled;
    }

    /**
     * Switches a page between its front and the photo side. Colours come from the card at
     * currentPosition, not from the holder's own card. hidePhoto true restores the front, with a
     * square close button in the text colour at the top end. hidePhoto false shows the photo popup
     * with a black-on-white close button placed for the rotation, and shows a rotated copy of the
     * profile image.
     */
    private void showPhotoView(CardViewHolder holder, boolean hidePhoto, int rotation, ArrayList<Card> list) throws Exception {
        RelativeLayout layout;
        int color;
        if (!AppUtils.isNullOrEmpty(list.get(currentPosition).getCardDesign().getExpirationBackgroundColor())) {
            layout = holder.expirationRelative;
            color = Color.parseColor(list.get(currentPosition).getCardDesign().getExpirationBackgroundColor());
        } else {
            Resources resources;
            int colorRes;
            if (list.get(currentPosition).getCardDesign().getBackgroundColor().equalsIgnoreCase("#ffffff")) {
                layout = holder.expirationRelative;
                resources = context.getResources();
                colorRes = R.color.black_color;
            } else {
                layout = holder.expirationRelative;
                resources = context.getResources();
                colorRes = R.color.white;
            }
            color = resources.getColor(colorRes);
        }
        layout.setBackgroundColor(color);
        // -2 is WRAP_CONTENT. The rules below use RelativeLayout verb numbers, with -1 meaning
        // true.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
        if (hidePhoto) {
            isFlipped = false;
            holder.expirationRelative.setVisibility(View.GONE);
            holder.viewBackground.setVisibility(View.GONE);
            holder.relativeViewPager.setVisibility(View.VISIBLE);
            holder.photoPopup.setVisibility(View.GONE);
            holder.expirationLabelLayout.setVisibility(View.GONE);
            holder.signatureLabelLayout.setVisibility(View.GONE);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadii(new float[]{0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F});
            drawable.setStroke(1, Color.parseColor(list.get(currentPosition).getCardDesign().getTextColor()));
            holder.closeButton.setBackground(drawable);
            holder.closeButton.setTextColor(Color.parseColor(list.get(currentPosition).getCardDesign().getTextColor()));
            // Rule 21 aligns the button to the parent's end, 2 px below the top.
            params.addRule(21, -1);
            params.setMargins(0, 2, 0, 0);
            holder.closeButton.setRotation(0.0F);
            holder.closeButton.setLayoutParams(params);
        } else {
            isFlipped = true;
            holder.expirationRelative.setVisibility(View.VISIBLE);
            holder.viewBackground.setVisibility(View.VISIBLE);
            holder.relativeViewPager.setVisibility(View.GONE);
            holder.photoPopup.setVisibility(View.VISIBLE);
            holder.expirationLabelLayout.setVisibility(View.GONE);
            holder.signatureLabelLayout.setVisibility(View.GONE);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadii(new float[]{0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F});
            drawable.setStroke(1, Color.parseColor("#000000"));
            drawable.setColor(Color.parseColor("#FFFFFF"));
            holder.closeButton.setBackground(drawable);
            holder.closeButton.setTextColor(Color.parseColor("#000000"));
            // Placement by rotation, with a margin of 14 dp. At 90 degrees the button goes to the
            // bottom end, pushed 14 dp past the end edge and 14 dp up, rotated 90. At 270 it goes
            // to the start, pushed 14 dp past the start edge and 14 dp down, rotated 270. Any
            // other rotation puts it at the top end, unrotated.
            int margin = AppUtils.dpToPx(context, 14);
            if (rotation == 90) {
                params.addRule(12, -1);
                params.addRule(21, -1);
                params.setMargins(0, 0, -margin, margin);
                holder.closeButton.setRotation(90.0F);
            } else if (rotation == 270) {
                params.addRule(20, -1);
                params.setMargins(-margin, margin, 0, 0);
                holder.closeButton.setRotation(270.0F);
            } else {
                params.addRule(21, -1);
                params.setMargins(0, 2, 0, 0);
                holder.closeButton.setRotation(0.0F);
            }
            holder.closeButton.setLayoutParams(params);
            // The rotation runs on a new single-thread executor, and the result is set on the UI
            // thread. If the profile view yields no bitmap, the popup keeps its old image.
            Bitmap bitmap = AppUtils.getBitmapFromView(holder.profileImage);
            if (bitmap != null) {
                try {
                    Executors.newSingleThreadExecutor().execute(() -> rotatePhoto(bitmap, rotation, holder));
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }
    }

    /**
     * True when the card is not expired, its design is active and it has a footer image URL.
     * Callers read true as "show the footer image instead of the barcode and its value".
     */
    final boolean isBarcodeVisible(Card card) {
        return !Boolean.parseBoolean(card.getExpired()) && card.getCardDesign().isActive() && !AppUtils.isNullOrEmpty((String) card.getCardDesign().getFooterImageUrl());
    }

    /**
     * Applies the SSO label display rules. showHologram false hides the glow and the hologram
     * views. showBarcode false fades both titles to the label's alpha and locks swiping of the
     * inner pager. The tab strip is hidden in every case, and without full label settings swiping
     * stays unlocked.
     */
    private void showFooterImageAlt(TextView cardTitle, TextView title, TabLayout tabLayout, FirstPageHeightViewPager pager, ImageView viewObject,
            ImageView imageAnimation, ImageView hologramImage, Card card) {
        Boolean swipeLocked;
        if (card.getSsoSettings() != null && card.getSsoSettings().getDisplay() != null && card.getSsoSettings().getDisplay().getLabel() != null
                && card.getSsoSettings().getDisplay().getLabel().getShowBarcode() != null) {
            CardTemplate label = card.getSsoSettings().getDisplay().getLabel();
            boolean showBarcode = label.getShowBarcode();
            if (!label.getShowHologram()) {
                viewObject.setAlpha(0.0F);
                imageAnimation.setVisibility(View.GONE);
                hologramImage.setVisibility(View.GONE);
            }
            if (!showBarcode) {
                float alpha = (float) label.getAlpha().doubleValue();
                title.setAlpha(alpha);
                cardTitle.setAlpha(alpha);
                tabLayout.setVisibility(View.GONE);
                swipeLocked = Boolean.TRUE;
            } else {
                AppUtils.isTablet(context);
                tabLayout.setVisibility(View.GONE);
                swipeLocked = Boolean.FALSE;
            }
        } else {
            AppUtils.isTablet(context);
            tabLayout.setVisibility(View.GONE);
            swipeLocked = Boolean.FALSE;
        }
        pager.setSwipeLocked(swipeLocked);
    }

    /**
     * True for a null card, for a card without support data, or when the support email, website
     * and phone are all null. Empty strings count as present here, unlike the help-row check in
     * bindCard.
     */
    private boolean hasNoSupportInfo(Card card) {
        return !(card != null && card.getSupport() != null && (card.getSupport().getEmail() != null && card.getSupport().getWebsite() != null && card.getSupport().getPhone() != null
                || card.getSupport().getEmail() != null || card.getSupport().getWebsite() != null || card.getSupport().getPhone() != null));
    }

    /**
     * Chooses the banner action from its texts and the card state, testing in this order: the
     * "Sync My Cards" button text, pending SSO activation, the My Devices card, the signature
     * message, the "Activate your card" message, and finally the first activation or completion
     * link.
     */
    private void onCardClick(CardViewHolder holder, ArrayList list, int position, View view) {
        // The sync runs only when the host is the dashboard activity; any other host ignores the
        // tap.
        if (holder.activateText.getText().toString().equalsIgnoreCase("Sync My Cards")) {
            if (context instanceof DashboardNativeActivity) {
                ((DashboardNativeActivity) context).syncCards();
            }
        } else if (isPendingActivation((Card) list.get(position))) {
            try {
                // The card id is stored in preferences under CARD_ID_FOR_ACTIVATE_CARD before the
                // SSO activation URL, built with the stored preferences, is opened.
                prefs.putString(context, "CARD_ID_FOR_ACTIVATE_CARD", ((Card) list.get(position)).getCardId());
                AppUtils.openUrl(context, AppUtils.buildSsoUrl(context, ((Card) list.get(position)).getSsoSettings().getActivationUrl().toString(), prefs));
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        } else if (isMyDevicesCard((Card) list.get(position))) {
            MyDevicesFragment fragment = new MyDevicesFragment();
            Objects.requireNonNull(context);
            AppUtils.showDialogFragment(fragment, (FragmentActivity) context, "MyDevices");
        } else if (holder.activateMessage.getText().toString()
                .equalsIgnoreCase(context.getResources().getString(R.string.this_card_requires__signature))) {
            // The app-wide state records that a signature is being added, and for which card,
            // before the add-signature screen opens.
            AppState appState = AppState.getInstance();
            Objects.requireNonNull(appState);
            appState.setAddingSignature(true);
            AppState.getInstance().setSignatureCardId(((Card) list.get(position)).getCardId());
            FragmentActivity hostActivity = (FragmentActivity) context;
            AppUtils.openFragment(new CreateCardAddSignatureFragment(), hostActivity, CreateCardAddSignatureFragment.TAG, new Bundle(), 0, null, (Card) list.get(position),
                    ((Card) list.get(position)).getTemplate(), false, false);
        } else if (holder.activateMessage.getText().toString().equalsIgnoreCase("Activate your card")) {
            if (((Card) list.get(position)).getCardDesign().getActions().getActivationLinks() != null) {
                AppUtils.openUrl(activity, ((ActivationInfo) ((Card) list.get(position)).getCardDesign().getActions().getActivationLinks().get(0)).getUrl());
            }
        } else {
            String url;
            if (((Card) list.get(position)).getCardDesign().getActions().getActivationLinks() != null) {
                url = ((ActivationInfo) ((Card) list.get(position)).getCardDesign().getActions().getActivationLinks().get(0)).getUrl();
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }
            } else {
                // With neither an activation link nor a completion link, the tap does nothing.
                if (((Card) list.get(position)).getCardDesign().getActions().getCompletionLinks() == null) {
                    return;
                }
                // A completion link whose URL does not contain "upload-photo" opens the edit-card
                // flow instead of a URL.
                if (!((CompletionInfo) ((Card) list.get(position)).getCardDesign().getActions().getCompletionLinks().get(0)).getUrl().contains("upload-photo")) {
                    actionListener.onEditCard((Card) list.get(position));
                    return;
                }
                try {
                    // The URL is percent-decoded as UTF-8. If decoding fails, the raw value is
                    // used.
                    url = URLDecoder.decode(((CompletionInfo) ((Card) list.get(position)).getCardDesign().getActions().getCompletionLinks().get(0)).getUrl(), "UTF-8");
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    url = ((CompletionInfo) ((Card) list.get(position)).getCardDesign().getActions().getCompletionLinks().get(0)).getUrl();
                }
                if (!Intrinsics.areEqual(((CompletionInfo) ((Card) list.get(position)).getCardDesign().getActions().getCompletionLinks().get(0)).getUrl() + "://",
                        context.getResources().getString(R.string.app_type_for_deep_link) + "://")) {
                    url = url.replace("cardwallet://",
                            context.getResources().getString(R.string.app_type_for_deep_link) + "://");
                }
            }
            AppUtils.openUrl(activity, url);
        }
    }

    /**
     * Opens the full-screen code. It stops earlier refresh work, hides the details and profile,
     * starts the 30-second countdown, and shows the given bitmap and value, with the value
     * INVISIBLE when hideValue is true. It then starts a new refreshTimer. With animations and the
     * hologram on, the timer ticks the clock and, for QR, swaps in the holder's hologram frames.
     * Otherwise it only ticks the clock, stops the hologram and offers play and enlarge for
     * hologram cards.
     */
    private void showFullBarcode(CardViewHolder holder, Bitmap bitmap, String value, boolean hideValue, BarcodeViewType type, String statusText, boolean allowBack, Boolean hologramEnabled) {
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        holder.relDataLayout.setVisibility(View.GONE);
        startCountdown(holder, allowBack);
        holder.profileImage.setVisibility(View.GONE);
        holder.barcodeFullViewLayout.setVisibility(View.VISIBLE);
        holder.fullBarcodeValue.setText(value);
        if (hideValue) {
            holder.fullBarcodeValue.setVisibility(View.INVISIBLE);
        } else {
            holder.fullBarcodeValue.setVisibility(View.VISIBLE);
        }
        holder.constraintLayer.setVisibility(View.GONE);
        // QR codes get a 300×300 dp square. Linear codes fill the width at 150 dp high, and FIT_XY
        // stretches the bitmap to that box.
        if (type == BarcodeViewType.QR) {
            holder.fullBarcodeImage.getLayoutParams().height = AppUtils.dpToPx(this.context, 300);
            holder.fullBarcodeImage.getLayoutParams().width = AppUtils.dpToPx(this.context, 300);
        } else {
            holder.fullBarcodeImage.getLayoutParams().width = -1;
            holder.fullBarcodeImage.getLayoutParams().height = AppUtils.dpToPx(this.context, 150);
        }
        holder.fullBarcodeImage.setScaleType(ImageView.ScaleType.FIT_XY);
        holder.fullBarcodeImage.setImageBitmap(bitmap);
        if (isAnimationEnabled() && hologramEnabled) {
            refreshTimer = new Timer();
            AtomicInteger frameIndex = new AtomicInteger();
            TimerTask frameTask = new TimerTask() {
                private void updateFrame(CardViewHolder cardHolder, BarcodeViewType viewType, AtomicInteger index) {
                    cardHolder.currentTimeText.setText(new DateUtils().currentTime());
                    cardHolder.currentDateText.setText(new DateUtils().todayShort());
                    if (viewType == BarcodeViewType.QR) {
                        // The frame index goes 0, 1, 0, 1 with one step every 500 ms, reading the
                        // two frames that loadBarcodeBitmaps stored in the holder.
                        cardHolder.fullBarcodeImage.setImageBitmap(cardHolder.hologramFrames[index.get()]);
                        if (index.get() == 1) {
                            index.set(0);
                        } else {
                            index.getAndIncrement();
                        }
                    }
                }

                // Timer threads may not touch views, so each tick posts its update to the UI
                // thread.
                @Override
                public void run() {
                    ((Activity) context).runOnUiThread(() -> updateFrame(holder, type, frameIndex));
                }
            };
            refreshTimer.scheduleAtFixedRate(frameTask, 0L, 500L);
        } else {
            refreshTimer = new Timer();
            TimerTask clockTask = new TimerTask() {
                private void updateClock(CardViewHolder cardHolder) {
                    cardHolder.currentTimeText.setText(new DateUtils().currentTime());
                    cardHolder.currentDateText.setText(new DateUtils().todayShort());
                }

                @Override
                public void run() {
                    ((Activity) context).runOnUiThread(() -> updateClock(holder));
                }
            };
            refreshTimer.scheduleAtFixedRate(clockTask, 0L, 500L);
            AnimationDrawable creditCardAnimation = (AnimationDrawable) holder.imageAnimation.getBackground();
            AnimationDrawable hologramAnimation = (AnimationDrawable) holder.hologramImage.getBackground();
            holder.imageAnimation.setVisibility(View.GONE);
            creditCardAnimation.stop();
            holder.hologramImage.setVisibility(View.GONE);
            hologramAnimation.stop();
            if (hologramEnabled) {
                holder.playHologramLayout.setVisibility(View.VISIBLE);
                holder.enlargeHologramLayout.setVisibility(View.VISIBLE);
            } else {
                holder.playHologramLayout.setVisibility(View.GONE);
                holder.enlargeHologramLayout.setVisibility(View.GONE);
            }
            // The glow is hidden and the border animator replays with its final flag true, as
            // resetCardView does.
            holder.viewObject.setVisibility(View.GONE);
            new CardBorderAnimator().animate(holder.viewObject, holder.cardView, 3500L, true);
        }
        holder.closeBarcodeView.setOnClickListener(view -> onCloseBarcodeClick(holder, statusText, allowBack, view));
        holder.barcodeViewLayout.setOnClickListener(view -> onCloseBarcodeViewClick(holder, statusText, allowBack, view));
    }

    /**
     * Toggles the details body. It keeps the arrow (180 degrees open, 360 closed), the label text
     * and the spoken description in step.
     */
    private void onCardDetailsClick(CardViewHolder holder, ArrayList list, int position, View view) {
        if (holder.additionalLayout.getVisibility() == View.VISIBLE) {
            holder.additionalLayout.setVisibility(View.GONE);
            holder.detailsText.setText(R.string.additional_card_details);
            AppUtils.setAccessibilityDescription(holder.relDataLayout,
                    ((Card) list.get(position)).getCardTitle() + context.getString(R.string.additional_card_details)
                    + context.getString(R.string.button));
            holder.arrowImage.setRotation(360.0F);
        } else {
            holder.additionalLayout.setVisibility(View.VISIBLE);
            holder.arrowImage.setRotation(180.0F);
            holder.detailsText.setText(R.string.less_card_details);
            AppUtils.setAccessibilityDescription(holder.relDataLayout,
                    ((Card) list.get(position)).getCardTitle() + context.getString(R.string.less_card_details)
                    + context.getString(R.string.button));
        }
    }

    /**
     * With a non-null hologram flag and reset false, an enabled hologram builds the glow on a
     * background thread, shows it at half opacity and plays the border animation, replaying it
     * after 2 s when the app state asks for repeats. A disabled hologram hides the glow. A reset
     * or a null flag hides the glow and runs the animator with its final flag true.
     */
    private void updatePageLayout(CardViewHolder holder, int position, ArrayList<Card> list, boolean reset) {
        if (list.get(position).getCardDesign().getHologramEnabled() != null && !reset) {
            if (list.get(position).getCardDesign().getHologramEnabled()) {
                Executors.newSingleThreadExecutor().execute(() -> loadGlow(list, position, holder));
                holder.viewObject.setAlpha(0.5F);
                holder.viewObject.post(() -> playBorderAnimation(holder));
                if (AppState.getInstance().isRepeatAnimation()) {
                    holder.viewObject.postDelayed(() -> replayBorderAnimation(holder), 2000L);
                }
            } else {
                holder.viewObject.setVisibility(View.GONE);
            }
        } else {
            holder.viewObject.setVisibility(View.GONE);
            new CardBorderAnimator().animate(holder.viewObject, holder.cardView, 3500L, true);
        }
    }

    /**
     * Moves the outer pager one step toward the tapped page: with current 2 and tapped 4, it
     * scrolls to 3. Tapping the current page does nothing.
     */
    private void onPageTap(int position, View view) {
        int current = currentPosition;
        if (current != position) {
            if (current < position) {
                current++;
            } else {
                current--;
            }
            cardListener.scrollToPage(current);
        }
    }

    /**
     * Shows a full-screen translucent dialog with the card's custom links and three action rows.
     * The links come from the adapter's own card list at position, and a null link list hides the
     * links area. Every way of closing shows the more button again.
     */
    private void showMoreMenuDialog(int position, ArrayList list, FloatingActionButton fabButton) {
        Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // Feature 1 is Window.FEATURE_NO_TITLE, which must be requested before setContentView.
        dialog.requestWindowFeature(1);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.dialog_custom_links);
        ImageButton cancelButton = (FloatingActionButton) dialog.findViewById(R.id.fab_cancel);
        RecyclerView linksView = (RecyclerView) dialog.findViewById(R.id.recycle_view);
        View menuView = dialog.findViewById(R.id.view_menu);
        TableRow cardInfoRow = (TableRow) dialog.findViewById(R.id.menu_card_info);
        TableRow sendDataRow = (TableRow) dialog.findViewById(R.id.menu_send_data);
        TableRow getHelpRow = (TableRow) dialog.findViewById(R.id.menu_get_help);
        AppUtils.setAccessibilityDescription(cardInfoRow,
                context.getString(R.string.card_information) + context.getString(R.string.button));
        AppUtils.setAccessibilityDescription(sendDataRow, context.getString(R.string.send_data) + context.getString(R.string.button));
        AppUtils.setAccessibilityDescription(getHelpRow, context.getString(R.string.get_help) + context.getString(R.string.button));
        List<CustomLink> links = cards.get(position).getCustomLinks();
        int menuVisibility;
        if (links != null) {
            linksView.setLayoutManager(new LinearLayoutManager(context));
            linksView.setAdapter(new LinkMenuAdapter(context, links));
            menuVisibility = View.VISIBLE;
        } else {
            menuVisibility = View.GONE;
        }
        menuView.setVisibility(menuVisibility);
        cancelButton.setOnClickListener(view -> closeDialog(dialog, fabButton, view));
        cardInfoRow.setOnClickListener(view -> onCardInfoClick(list, position, dialog, view));
        sendDataRow.setOnClickListener(view -> onSendDataClick(list, position, dialog, view));
        getHelpRow.setOnClickListener(view -> onHelpClick(list, position, dialog, view));
        dialog.setOnDismissListener(dialogInterface -> onFabDismiss(fabButton, dialogInterface));
        dialog.getWindow().setWindowAnimations(R.style.DialogStyle);
        dialog.show();
    }

    /**
     * Only the current page opens its QR full screen, using a snapshot of the QR view and the
     * barcode-id text. A tap on a neighbouring page scrolls one step toward it.
     */
    private void onQrClick(int position, CardViewHolder holder, ArrayList list, boolean allowBack, View view) {
        int current = currentPosition;
        if (current == position) {
            isFlipped = true;
            isDetailShown = true;
            // The value stays hidden in the full view if buildCardFields left either value text
            // INVISIBLE.
            boolean hideValue = holder.barcodeValueAztec.getVisibility() == View.INVISIBLE || holder.barcodeValue.getVisibility() == View.INVISIBLE;
            showFullBarcode(holder, AppUtils.getBitmapFromView(holder.qrCodeImage), holder.barcodeValueBuilder.toString(), hideValue, BarcodeViewType.QR,
                    String.valueOf(((Card) list.get(position)).getCardDesign().getLabelText()), allowBack,
                    ((Card) list.get(position)).getCardDesign().getHologramEnabled());
        } else {
            cardListener.scrollToPage(current < position ? current + 1 : current - 1);
        }
    }

    // a card waits for SSO activation until the user holds a token for its institute
    private boolean isPendingActivation(Card card) {
        return card.getSsoSettings() != null && Boolean.parseBoolean(card.getSsoSettings().getActivationRequired().toString()) && !dataStore.getAllTokens().contains(dataStore.getSsoToken(card.getInstituteId()));
    }

    /**
     * The bottom bar opens the full view only for a card in footer-image mode that has a barcode
     * image URL and is not waiting for SSO activation. It snapshots the linear view or the QR view
     * according to the barcode type.
     */
    private void onBarcodeClick(ArrayList list, int position, CardViewHolder holder, boolean allowBack, View view) {
        if (isBarcodeVisible((Card) list.get(position)) && !AppUtils.isNullOrEmpty(((Card) list.get(position)).getBarcodeImageUrl()) && !isPendingActivation((Card) list.get(position))) {
            int current = currentPosition;
            if (current == position) {
                isFlipped = true;
                isDetailShown = true;
                boolean hideValue = holder.barcodeValueAztec.getVisibility() == View.INVISIBLE || holder.barcodeValue.getVisibility() == View.INVISIBLE;
                Bitmap bitmap;
                String value;
                BarcodeViewType type;
                if (!((Card) list.get(position)).getBarcodeType().equalsIgnoreCase("qrcode")
                        && !((Card) list.get(position)).getBarcodeType().equalsIgnoreCase("aztec")) {
                    bitmap = AppUtils.getBitmapFromView(holder.barcodeImage);
                    value = holder.barcodeValueBuilder.toString();
                    type = BarcodeViewType.BARCODE;
                } else {
                    bitmap = AppUtils.getBitmapFromView(holder.qrCodeImage);
                    value = holder.barcodeValueBuilder.toString();
                    type = BarcodeViewType.QR;
                }
                showFullBarcode(holder, bitmap, value, hideValue, type, String.valueOf(((Card) list.get(position)).getCardDesign().getLabelText()), allowBack,
                        ((Card) list.get(position)).getCardDesign().getHologramEnabled());
            } else {
                cardListener.scrollToPage(current < position ? current + 1 : current - 1);
            }
        }
    }

    /**
     * Same as onQrClick, but it snapshots the linear barcode view and sizes it as a wide code.
     */
    private void onBarcodeImageClick(int position, CardViewHolder holder, ArrayList list, boolean allowBack, View view) {
        int current = currentPosition;
        if (current == position) {
            isFlipped = true;
            isDetailShown = true;
            boolean hideValue = holder.barcodeValueAztec.getVisibility() == View.INVISIBLE || holder.barcodeValue.getVisibility() == View.INVISIBLE;
            showFullBarcode(holder, AppUtils.getBitmapFromView(holder.barcodeImage), holder.barcodeValueBuilder.toString(), hideValue, BarcodeViewType.BARCODE,
                    String.valueOf(((Card) list.get(position)).getCardDesign().getLabelText()), allowBack,
                    ((Card) list.get(position)).getCardDesign().getHologramEnabled());
        } else {
            cardListener.scrollToPage(current < position ? current + 1 : current - 1);
        }
    }

    /**
     * Tapping the signature returns to the front with the expiration label row showing. Unlike
     * onPhotoClose, it tells no callback.
     */
    private void onCardDetailsClickFab(CardViewHolder holder, View view) {
        holder.expirationLabelLayout.setVisibility(View.VISIBLE);
        holder.photoPopup.setVisibility(View.VISIBLE);
        holder.signatureLabelLayout.setVisibility(View.GONE);
        holder.expirationRelative.setVisibility(View.GONE);
        holder.viewBackground.setVisibility(View.GONE);
        holder.relativeViewPager.setVisibility(View.VISIBLE);
        isFlipped = false;
    }

    /**
     * Same layout change as onCardDetailsClickFab, and it also tells pageCallback that the photo
     * is closed.
     */
    private void onPhotoClose(CardViewHolder holder, View view) {
        holder.expirationLabelLayout.setVisibility(View.VISIBLE);
        holder.photoPopup.setVisibility(View.VISIBLE);
        holder.signatureLabelLayout.setVisibility(View.GONE);
        holder.expirationRelative.setVisibility(View.GONE);
        holder.viewBackground.setVisibility(View.GONE);
        holder.relativeViewPager.setVisibility(View.VISIBLE);
        isFlipped = false;
        if (pageCallback != null) {
            pageCallback.onResult(false);
        }
    }

    private void onCardInfoRowClick(ArrayList list, int position, View view) {
        actionListener.onCardDetails((Card) list.get(position));
    }

    private void onEditCardRowClick(ArrayList list, int position, View view) {
        actionListener.onEditCard((Card) list.get(position));
    }

    /**
     * The get-help row forwards the card through onCardDeleted, as the help button and the dialog
     * row do.
     */
    private void onGetHelpRowClick(ArrayList list, int position, View view) {
        actionListener.onCardDeleted((Card) list.get(position));
    }

    /**
     * Play button handler, which acts only with system animations off. It starts the glow and
     * hologram, replaces barcodeTimer and marks it as running so resetCardView can stop it, then
     * runs FrameLoadTask with a PhotoSlideshowTask on this thread. After 15 s the posted
     * notifyDataSetChanged rebuilds every page, which ends the run.
     */
    private void startRefresh(CardViewHolder holder, int position, ArrayList list, View view) {
        try {
            if (!isAnimationEnabled()) {
                barcodeTimerRunning = true;
                holder.playHologramLayout.setVisibility(View.GONE);
                updatePageLayout(holder, position, list, false);
                updateHologramAnimation(holder, position, list, false);
                (handler = new Handler()).postDelayed(this::notifyDataSetChanged, 15000L);
                BarcodeType type = new BarcodeGenerator().fromName(((Card) list.get(position)).getBarcodeType());
                String value = getBarcodeId(position, list);
                if (barcodeTimer != null) {
                    barcodeTimer.cancel();
                }
                barcodeTimer = new Timer();
                AtomicInteger frameIndex = new AtomicInteger();
                PhotoSlideshowTask frameTask = new PhotoSlideshowTask(this, holder, frameIndex);
                new FrameLoadTask(this, holder, value, type, frameTask).run();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void onFeedbackRowClick(ArrayList list, int position, View view) {
        actionListener.onGiveFeedback((Card) list.get(position));
    }

    private void onTermsRowClick(ArrayList list, int position, View view) {
        actionListener.onTermsOfUse((Card) list.get(position));
    }

    private void onDeleteRowClick(ArrayList list, int position, View view) {
        // The remove row is the only path in this adapter to onRemoveCard.
        actionListener.onRemoveCard((Card) list.get(position));
    }

    private void onSendDataRowClick(ArrayList list, int position, View view) {
        actionListener.onCardSelected((Card) list.get(position));
    }

    private void onCardInfoFabClick(ArrayList list, int position, View view) {
        actionListener.onCardDetails((Card) list.get(position));
    }

    /**
     * Hides the keyboard, then hides the more button while the dialog is open; the dialog's
     * dismiss listener shows it again.
     */
    private void onMoreClick(int position, ArrayList list, CardViewHolder holder, View view) {
        AppUtils.hideKeyboard(view);
        showMoreMenuDialog(position, list, holder.fabMore);
        holder.fabMore.setVisibility(View.GONE);
    }

    private void onEditFabClick(ArrayList list, int position, View view) {
        actionListener.onEditCard((Card) list.get(position));
    }

    private void onHelpFabClick(ArrayList list, int position, View view) {
        actionListener.onCardDeleted((Card) list.get(position));
    }

    private void onSendDataFabClick(ArrayList list, int position, View view) {
        actionListener.onCardSelected((Card) list.get(position));
    }

    /**
     * Posted 15 s after an enlarge run. It stops the hologram, hides the glow and cancels the
     * slideshow timer.
     */
    private void resetHologram(CardViewHolder holder, int position, ArrayList list) {
        updateHologramAnimation(holder, position, list, true);
        updatePageLayout(holder, position, list, true);
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    /**
     * Cancel that accepts null, used to stop the 30-second clock timer.
     */
    private static void cancelTimer(Timer timer) {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Enlarge button handler, which acts only with system animations off. It starts the glow and
     * hologram and builds the frames on the UI thread. It then runs a 500 ms SlideshowTask on a
     * new refreshTimer and a 1 s NameLabelRefreshTask on its own timer. The handler field keeps
     * the 15 s reset so other paths can cancel it. The 30 s clock stop uses a separate Handler
     * that is not stored.
     */
    private void startBarcodeRefresh(CardViewHolder holder, int position, ArrayList list, View view) {
        if (!isAnimationEnabled()) {
            holder.enlargeHologramLayout.setVisibility(View.GONE);
            updatePageLayout(holder, position, list, false);
            updateHologramAnimation(holder, position, list, false);
            (handler = new Handler()).postDelayed(() -> resetHologram(holder, position, list), 15000L);
            BarcodeType type = new BarcodeGenerator().fromName(((Card) list.get(position)).getBarcodeType());
            String value = getBarcodeId(position, list);
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
            refreshTimer = new Timer();
            AtomicInteger frameIndex = new AtomicInteger();
            holder.hologramFrames = loadBarcodeBitmaps(value, type);
            SlideshowTask frameTask = new SlideshowTask(this, holder, frameIndex);
            refreshTimer.scheduleAtFixedRate(frameTask, 0L, 500L);
            Timer clockTimer = new Timer();
            clockTimer.scheduleAtFixedRate(new NameLabelRefreshTask(this, holder), 0L, 1000L);
            new Handler().postDelayed(() -> cancelTimer(clockTimer), 30000L);
        }
    }

    /**
     * Tap on the card animation. With animations off or the hologram disabled, it stops the
     * hologram and glow, cancels barcodeTimer and drops pending resets. With animations and the
     * hologram both on, the tap does nothing.
     */
    private void stopAnimations(ArrayList list, int position, CardViewHolder holder, View view) {
        if (!isAnimationEnabled() || !((Card) list.get(position)).getCardDesign().getHologramEnabled()) {
            updateHologramAnimation(holder, position, list, true);
            updatePageLayout(holder, position, list, true);
            if (barcodeTimer != null) {
                barcodeTimer.cancel();
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }
    }

    /**
     * Tap on the hologram, with the same stop conditions. It cancels refreshTimer instead and
     * starts a new one that runs NameLabelResetTask every 500 ms.
     */
    private void stopAndRestartTimer(ArrayList list, int position, CardViewHolder holder, View view) {
        if (!isAnimationEnabled() || !((Card) list.get(position)).getCardDesign().getHologramEnabled()) {
            updateHologramAnimation(holder, position, list, true);
            updatePageLayout(holder, position, list, true);
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            refreshTimer = new Timer();
            NameLabelResetTask clockTask = new NameLabelResetTask(this, holder);
            refreshTimer.scheduleAtFixedRate(clockTask, 0L, 500L);
        }
    }

    /**
     * Close-button handler. It returns the page to its front side, restores the square close
     * button in the current card's text colour at the top end, and tells both callbacks false.
     */
    private void showMoreMenu(CardViewHolder holder, ArrayList list, View view) {
        holder.expirationRelative.setVisibility(View.GONE);
        holder.viewBackground.setVisibility(View.GONE);
        holder.relativeViewPager.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(new float[]{0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F});
        drawable.setStroke(1, Color.parseColor(((Card) list.get(currentPosition)).getCardDesign().getTextColor()));
        holder.closeButton.setBackground(drawable);
        holder.closeButton.setTextColor(Color.parseColor(((Card) list.get(currentPosition)).getCardDesign().getTextColor()));
        params.addRule(21, -1);
        params.setMargins(0, 2, 0, 0);
        holder.closeButton.setRotation(0.0F);
        holder.closeButton.setLayoutParams(params);
        if (flipCallback != null) {
            flipCallback.onResult(false);
        }
        if (pageCallback != null) {
            pageCallback.onResult(false);
        }
        isFlipped = false;
    }

    /**
     * Loads the profile image at the view's current size with a frame placeholder.
     * ProfileImageCallback receives the card id and the holder.
     */
    private void loadCardImage(String url, CardViewHolder holder, String cardId) {
        ImageLoader loader = ImageLoader.getInstance();
        ImageView imageView = holder.profileImage;
        loader.loadImage(url, imageView, imageView.getHeight(), holder.profileImage.getWidth(), R.drawable.placeholder_frame,
                new ProfileImageCallback(this, cardId, holder));
    }

    /**
     * Copies the inner pager's measured height into the layout params of the profile and signature
     * layout.
     */
    private static void syncProfileHeight(CardViewHolder holder) {
        holder.profileSignatureLayout.getLayoutParams().height = holder.viewPager.getHeight();
    }

    /**
     * A null rotation result is ignored, so the popup keeps its old image.
     */
    private static void setPhotoBitmap(Bitmap bitmap, CardViewHolder holder) {
        if (bitmap != null) {
            holder.photoPopup.setImageBitmap(bitmap);
        }
    }

    /**
     * Runs on the executor; only the final setImageBitmap goes back to the UI thread.
     */
    private void rotatePhoto(Bitmap bitmap, int rotation, CardViewHolder holder) {
        Bitmap rotated = AppUtils.rotateBitmap(bitmap, rotation);
        activity.runOnUiThread(() -> setPhotoBitmap(rotated, holder));
    }

    /**
     * Close button of the full view. It passes refreshTimer so resetCardView cancels the full-view
     * clock, then shows the card layer and the profile again.
     */
    private void onCloseBarcodeClick(CardViewHolder holder, String statusText, boolean allowBack, View view) {
        resetCardView(holder, refreshTimer, statusText, allowBack);
        holder.constraintLayer.setVisibility(View.VISIBLE);
        holder.profileImage.setVisibility(View.VISIBLE);
    }

    /**
     * Tapping the full view's background behaves exactly like its close button.
     */
    private void onCloseBarcodeViewClick(CardViewHolder holder, String statusText, boolean allowBack, View view) {
        resetCardView(holder, refreshTimer, statusText, allowBack);
        holder.constraintLayer.setVisibility(View.VISIBLE);
        holder.profileImage.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the UI thread after loadGlow. A null bitmap leaves the old glow in place.
     */
    private static void setGlowBitmap(Bitmap bitmap, CardViewHolder holder) {
        if (bitmap != null) {
            holder.viewObject.setImageBitmap(bitmap);
        }
    }

    /**
     * Builds the glow from the design's hologram colour off the UI thread and posts the result
     * back to the UI thread.
     */
    private void loadGlow(ArrayList list, int position, CardViewHolder holder) {
        Bitmap glow = createGlowBitmap(Color.parseColor(String.valueOf(((Card) list.get(position)).getCardDesign().getHologramColor())));
        activity.runOnUiThread(() -> setGlowBitmap(glow, holder));
    }

    /**
     * One 3.5 s border pass with the final flag false, posted by updatePageLayout after the glow
     * is shown.
     */
    private static void playBorderAnimation(CardViewHolder holder) {
        new CardBorderAnimator().animate(holder.viewObject, holder.cardView, 3500L, false);
    }

    /**
     * The same pass again, posted 2 s later when the app state asks for repeats.
     */
    private static void replayBorderAnimation(CardViewHolder holder) {
        new CardBorderAnimator().animate(holder.viewObject, holder.cardView, 3500L, false);
    }

    /**
     * Copies every non-null field of the card's pending style update onto its design. A pending
     * update with activation links also replaces the activation links, clears the completion
     * links, SSO settings and status, sets bar alpha to 0.3 and unlocks the card. The pages are
     * then rebuilt on the UI thread in every case, including an empty list or a logged error such
     * as an out-of-range position.
     */
    public void applyPendingUpdate(int position) {
        List cardList = cards;
        if (cardList != null) {
            try {
                if (cardList.size() > 0) {
                    Card card = (Card) cardList.get(position);
                    if (card.getCardDesign() != null && card.getCardDesign().getPendingUpdate() != null
                            && card.getCardDesign().getPendingUpdate().getStyleUpdate() != null
                            && card.getCardDesign().getPendingUpdate().getStyleUpdate().getStyle() != null) {
                        if (card.getCardDesign().getPendingUpdate().getStyleUpdate().getStyle().getLabelText() != null) {
                            card.getCardDesign().setLabelText(card.getCardDesign().getPendingUpdate().getStyleUpdate().getStyle().getLabelText());
                        }
                        if (card.getCardDesign().getPendingUpdate().getStyleUpdate().getStyle().getHologramEnabled() != null) {
                            card.getCardDesign().setHologramEnabled(card.getCardDesign().getPendingUpdate().getStyleUpdate().getStyle().getHologramEnabled());
                        }
                        if (card.getCardDesign().getPendingUpdate().getStyleUpdate().getStyle().getShowHologram() != null) {
                            card.getCardDesign().setShowHologram(card.getCardDesign().getPendingUpdate().getStyleUpdate().getStyle().getShowHologram());
                        }
                        if (card.getCardDesign().getPendingUpdate().getStyleUpdate().getStyle().getBarAlpha() != null) {
                            card.getCardDesign().setBarAlpha(card.getCardDesign().getPendingUpdate().getStyleUpdate().getStyle().getBarAlpha());
                        }
                        if (card.getCardDesign().getPendingUpdate().getStyleUpdate().getStyle().getExpirationBackgroundColor() != null) {
                            card.getCardDesign().setExpirationBackgroundColor(card.getCardDesign().getPendingUpdate().getStyleUpdate().getStyle().getExpirationBackgroundColor());
                        }
                        if (card.getCardDesign().getPendingUpdate().getStyleUpdate().getStyle().getHologramColor() != null) {
                            card.getCardDesign().setHologramColor(card.getCardDesign().getPendingUpdate().getStyleUpdate().getStyle().getHologramColor());
                        }
                        if (card.getCardDesign().getPendingUpdate().getStyleUpdate().getStyle().getBackgroundColor() != null) {
                            card.getCardDesign().setBackgroundColor(card.getCardDesign().getPendingUpdate().getStyleUpdate().getStyle().getBackgroundColor());
                        }
                        if (card.getCardDesign().getPendingUpdate().getStyleUpdate().getStyle().getLabelTextColor() != null) {
                            card.getCardDesign().setLabelTextColor(card.getCardDesign().getPendingUpdate().getStyleUpdate().getStyle().getLabelTextColor());
                        }
                        if (card.getCardDesign().getPendingUpdate().getStyleUpdate().getStyle().getLabelBackgroundColor() != null) {
                            card.getCardDesign().setLabelBackgroundColor(card.getCardDesign().getPendingUpdate().getStyleUpdate().getStyle().getLabelBackgroundColor());
                        }
                        if (card.getCardDesign().getPendingUpdate().getStyleUpdate().getStyle().getLogoShape() != null) {
                            card.getCardDesign().setLogoShape(card.getCardDesign().getPendingUpdate().getStyleUpdate().getStyle().getLogoShape());
                        }
                        if (card.getCardDesign().getPendingUpdate().getStyleUpdate().getStyle().getLogoUrl() != null) {
                            card.getCardDesign().setLogoUrl(card.getCardDesign().getPendingUpdate().getStyleUpdate().getStyle().getLogoUrl());
                        }
                        if (card.getCardDesign().getPendingUpdate().getStyleUpdate().getStyle().getSecondaryColor() != null) {
                            card.getCardDesign().setSecondaryColor(card.getCardDesign().getPendingUpdate().getStyleUpdate().getStyle().getSecondaryColor());
                        }
                        if (card.getCardDesign().getPendingUpdate().getActivationLinks() != null) {
                            card.getCardDesign().getActions().setActivationLinks(card.getCardDesign().getPendingUpdate().getActivationLinks());
                            if (card.getCardDesign().getPendingUpdate().getActivationLinks() != null) {
                                card.getCardDesign().getActions().setCompletionLinks(null);
                            }
                            // Clearing the SSO settings and the status takes the card out of the
                            // pending-activation and deactivated paths on its next bind.
                            card.setSsoSettings(null);
                            card.getCardDesign().setStatus(null);
                            card.getCardDesign().setBarAlpha(0.3F);
                            card.setLocked(Boolean.FALSE);
                        }
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        ((Activity) context).runOnUiThread(this::notifyDataSetChanged);
    }

    /**
     * Rebuilds every page, since getItemPosition returns POSITION_NONE.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Records a newly selected outer page, resets the inner page index and recomputes the
     * thumbnail state for that card. If a page was flipped, it rebuilds all pages and tells both
     * callbacks false.
     */
    public void setCurrentPage(int position, ArrayList<Card> list) {
        currentPosition = position;
        pageIndex = 0;
        findThumbnail(position, list);
        // Pages are rebuilt only when one showed a back side; otherwise the bound views stay as
        // they are.
        if (isFlipped) {
            isFlipped = false;
            notifyDataSetChanged();
            isFlipped = false;
            isDetailShown = false;
            if (flipCallback != null) {
                flipCallback.onResult(false);
            }
            if (pageCallback != null) {
                pageCallback.onResult(false);
            }
        }
    }

    /**
     * With hideSignature false, it shows the signature side: the profile layout takes the pager's
     * height, the close button turns black on white at the top end, and isFlipped is set. With it
     * true in a multi-card list, it shows the expiration side and, for an unexpired card with a
     * thumbnail, restyles the close button in the card colours. The callback is kept for later
     * resets.
     */
    @Override
    public void onCardsLoaded(CardViewHolder holder, Bitmap bitmap, int position, boolean hideSignature, ArrayList<Card> list, BooleanCallback callback) {
        this.flipCallback = callback;
        if (!hideSignature) {
            holder.profileSignatureLayout.getLayoutParams().height = holder.viewPager.getHeight();
            isFlipped = true;
            holder.expirationLabelLayout.setVisibility(View.GONE);
            holder.photoPopup.setVisibility(View.GONE);
            holder.signatureLabelLayout.setVisibility(View.VISIBLE);
            holder.signatureImage.setImageBitmap(bitmap);
            holder.expirationRelative.setVisibility(View.VISIBLE);
            holder.viewBackground.setVisibility(View.VISIBLE);
            holder.relativeViewPager.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadii(new float[]{0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F});
            drawable.setStroke(1, context.getResources().getColor(R.color.non_invertible_black_color));
            drawable.setColor(context.getResources().getColor(R.color.white_non_invert));
            holder.closeButton.setBackground(drawable);
            holder.closeButton.setTextColor(context.getResources().getColor(R.color.non_invertible_black_color));
            params.addRule(21, -1);
            params.setMargins(0, 2, 0, 0);
            holder.closeButton.setRotation(0.0F);
            holder.closeButton.setLayoutParams(params);
        } else {
            holder.expirationRelative.setBackgroundColor(Color.parseColor(list.get(position).getCardDesign().getBackgroundColor()));
            if (!isSingleCard) {
                holder.expirationLabelLayout.setVisibility(View.VISIBLE);
                holder.signatureLabelLayout.setVisibility(View.GONE);
                holder.photoPopup.setVisibility(View.GONE);
                // An unexpired card with no expiration date keeps its front side in either branch,
                // while an expired card always reaches the expiration side.
                if (!AppUtils.isNullOrEmpty(thumbnailUrl) && !Boolean.valueOf(list.get(position).getExpired())) {
                    if (AppUtils.isNullOrEmpty(list.get(position).getExpirationDate())) {
                        return;
                    }
                    if (!AppUtils.isNullOrEmpty(list.get(position).getCardDesign().getBackgroundColor())) {
                        GradientDrawable drawable = new GradientDrawable();
                        drawable.setCornerRadii(new float[]{0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F});
                        drawable.setColor(Color.parseColor(list.get(position).getCardDesign().getBackgroundColor()));
                        if (!AppUtils.isNullOrEmpty(list.get(position).getCardDesign().getBackgroundColor())) {
                            drawable.setStroke(1, Color.parseColor(list.get(position).getCardDesign().getTextColor()));
                            holder.closeButton.setBackground(drawable);
                            holder.closeButton.setTextColor(Color.parseColor(list.get(position).getCardDesign().getTextColor()));
                        }
                    }
                } else if (AppUtils.isNullOrEmpty(list.get(position).getExpirationDate()) && !Boolean.valueOf(list.get(position).getExpired())) {
                    return;
                }
                holder.expirationRelative.setVisibility(View.VISIBLE);
                holder.viewBackground.setVisibility(View.VISIBLE);
                holder.relativeViewPager.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Acts only on inner page 0, with no full barcode open, an active design and a thumbnail for
     * the current card. In that case the callback is kept, and skip true stops before the view
     * changes. Errors from the photo view are logged.
     */
    @Override
    public void onCardsSaved(CardViewHolder holder, boolean hidePhoto, int rotation, ArrayList<Card> list, boolean skip, PermissionCheck callback) {
        if (pageIndex == 0 && !isDetailShown && hasBackSide && !AppUtils.isNullOrEmpty(thumbnailValue)) {
            this.pageCallback = callback;
            if (!skip) {
                try {
                    showPhotoView(holder, hidePhoto, rotation, list);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }
    }

    /**
     * Reports the current outer position through StatusCodeProvider.
     */
    @Override
    public int getCode() {
        return currentPosition;
    }

    /**
     * Aliases for callers of this adapter; each one forwards to the method it calls.
     */
    public int getCurrentPosition() { return getCode(); }
    public int getItemCount() { return getCount(); }
    public int getCardCount() { return getCount(); }
    public void setCards(int position, ArrayList<Card> list) { setCurrentPage(position, list); }
    public void refreshProfile() { refresh(); }
    public void onCardSelected(int position) { applyPendingUpdate(position); }

    /**
     * Removes the page and stops its work: the timer tagged on its QR view, the inner adapter's
     * bus registration, and the shared refreshTimer, whichever page started it.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((RelativeLayout) object);
        // The tag exists only on pages of animated 2D cards; for other pages it is null and
        // nothing is cancelled.
        Object pageTimer = ((View) object).findViewById(R.id.qrcode_image).getTag(R.id.qrcode_image);
        if (pageTimer instanceof Timer) {
            ((Timer) pageTimer).cancel();
        }
        // The page's inner adapter registered itself on the bus when bindPage made it.
        PagerAdapter pageAdapter = ((ViewPager) ((View) object).findViewById(R.id.view_pager)).getAdapter();
        if (pageAdapter instanceof CardPagerAdapter) {
            EventBusProvider.getBus().unregister(pageAdapter);
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    /**
     * -2 is POSITION_NONE, so every notifyDataSetChanged destroys and rebuilds all pages. refresh,
     * setCurrentPage and applyPendingUpdate depend on this.
     */
    @Override
    public int getItemPosition(Object object) {
        return -2;
    }

    /**
     * Each page gets a fresh holder and a full bind, and the inflated root view itself is the page
     * key.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_dashboard_card, container, false);
        bindPage(new CardViewHolder(view), position, cards);
        container.addView(view);
        return view;
    }

    /**
     * Identity check, because instantiateItem returns the view as the key.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Looks up every view of one inflated page once, so binding and the handlers work on fields.
     * It also holds per-page state: the two hologram frames and the barcode value text for the
     * full view.
     */
    public static class CardViewHolder {
        /**
         * Two slots, filled by loadBarcodeBitmaps and read by the frame timers.
         */
        Bitmap[] hologramFrames = new Bitmap[2];
        final TextView cardTitle;
        final ImageView barcodeImage;
        final ImageView qrCodeImage;
        final ImageView barCodePlaceHolder;
        final ImageView titleImage;
        final TabLayout tabLayout;
        final FirstPageHeightViewPager viewPager;
        final TextView barcodeValue;
        final TextView barcodeValueAztec;
        final TextView currentTimer;
        final TextView currentDate;
        final TextView expiredCardLabel;
        final TextView timerForBarcode;
        final TextView dateForBarcode;
        final LinearLayout linearTopBar;
        final LinearLayout linearBottomBar;
        final LinearLayout linearNoExpiredCard;
        final ImageView expiredIconPlaceHolder;
        final AppCompatImageView imageAnimation;
        final ImageView imageQrCode;
        final RelativeLayout relativeChildCardView;
        final LinearLayout relDataLayout;
        final ImageView arrowImage;
        final CardView cardView;
        final ImageView viewObject;
        final RelativeLayout smallLogoLayout;
        final TextView title;
        final ImageView smallLogo;
        final RelativeLayout expirationRelative;
        final TableRow menuCardInfo;
        final TableRow menuSendData;
        final TableRow menuGetHelp;
        final View viewBackground;
        final RelativeLayout relativeViewPager;
        final RelativeLayout relativeParentViewPager;
        final RelativeLayout additionalLayout;
        final TextView closeButton;
        final TextView timeStandard;
        final TextView expirationDateValue;
        final TextView expirationLabel;
        final LinearLayout expirationLabelLayout;
        final LinearLayout signatureLabelLayout;
        final ImageView signatureImage;
        final ImageView photoPopup;
        final ImageView profileImage;
        final TextView currentDateText;
        final TextView currentTimeText;
        final TextView fullBarcodeValue;
        final ImageView fullBarcodeImage;
        final TextView closeBarcodeView;
        final LinearLayout barcodeFullViewLayout;
        final ImageView hologramImage;
        final RelativeLayout playHologramLayout;
        final RelativeLayout enlargeHologramLayout;
        final ConstraintLayout barcodeViewLayout;
        final ConstraintLayout constraintLayer;
        final LinearLayout noAddedCardLayout;
        final NestedScrollView cardScrollView;
        final LinearLayout cardDetailViewMenu;
        final LinearLayout cardDetailMenu;
        final TableRow tableGetHelp;
        final TableRow tableGiveFeedback;
        final TableRow tableTermsOfUse;
        final TableRow tableDeleteCard;
        final LinearLayout barcodeDateTimeLayout;
        final ConstraintLayout profileSignatureLayout;
        final TextView percentageText;
        final ProgressBar timerProgress;
        final ImageView footerImage;
        /**
         * The uncut barcode-id value, kept apart from the Aztec text that buildCardFields may cut
         * to 17 characters.
         */
        final StringBuilder barcodeValueBuilder;
        final TableRow tableEditCard;
        final TableRow tableCardInfo;
        final TableRow tableSendData;
        final FloatingActionButton fabCardInfo;
        final FloatingActionButton fabEdit;
        final FloatingActionButton fabHelp;
        final LinearLayout helpLayout;
        final FloatingActionButton fabMore;
        final LinearLayout moreLayout;
        final FloatingActionButton fabSendData;
        final RelativeLayout activateParentLayout;
        final TextView activateMessage;
        final TextView activateText;
        final TextView invitationCountText;
        final RecyclerView recyclerView;
        final TextView detailsText;
        // Names the timer and loader tasks of this package use for the same views.
        final ImageView thumbnailImage;
        final ImageView progressView;
        final TextView errorView;
        final TextView retryView;
        final TextView clockView;
        final TextView dayText;
        final TextView timeText;
        final TextView dateText;
        final TextView titleView;
        final TextView secondTitleView;
        final ImageView slideImage;

        CardViewHolder(View view) {
            // The add-card entry in the layout is hidden on each page as it is built.
            view.findViewById(R.id.linear_add_card).setVisibility(View.GONE);
            cardTitle = (TextView) view.findViewById(R.id.card_title);
            barcodeImage = (ImageView) view.findViewById(R.id.barcode_image);
            qrCodeImage = (ImageView) view.findViewById(R.id.qrcode_image);
            barCodePlaceHolder = (ImageView) view.findViewById(R.id.bar_code_place_holder);
            titleImage = (ImageView) view.findViewById(R.id.title_image);
            tabLayout = (TabLayout) view.findViewById(R.id.tab_layout_square);
            viewPager = (FirstPageHeightViewPager) view.findViewById(R.id.view_pager);
            // Keeps up to three inner pages on each side alive, so they are not rebuilt while
            // swiping.
            viewPager.setOffscreenPageLimit(3);
            barcodeValue = (TextView) view.findViewById(R.id.barcode_value);
            barcodeValueAztec = (TextView) view.findViewById(R.id.barcode_value_bar_code_aztech);
            currentTimer = (TextView) view.findViewById(R.id.current_timer);
            currentDate = (TextView) view.findViewById(R.id.current_date);
            expiredCardLabel = (TextView) view.findViewById(R.id.expired_card_label);
            timerForBarcode = (TextView) view.findViewById(R.id.timer_for_barcode);
            dateForBarcode = (TextView) view.findViewById(R.id.date_for_barcode);
            linearTopBar = (LinearLayout) view.findViewById(R.id.linear_top_bar);
            linearBottomBar = (LinearLayout) view.findViewById(R.id.linear_bottom_bar);
            linearNoExpiredCard = (LinearLayout) view.findViewById(R.id.linear_no_expired_card);
            expiredIconPlaceHolder = (ImageView) view.findViewById(R.id.expired_icon_place_holder);
            imageAnimation = (AppCompatImageView) view.findViewById(R.id.image_animation);
            imageQrCode = (ImageView) view.findViewById(R.id.image_qr_code);
            // Both animation views get the frame animation as their background.
            // updateHologramAnimation, resetCardView and showFullBarcode cast it to
            // AnimationDrawable.
            imageAnimation.setBackgroundResource(R.drawable.animation_list);
            relativeChildCardView = (RelativeLayout) view.findViewById(R.id.relative_child_card_view);
            relDataLayout = (LinearLayout) view.findViewById(R.id.relData);
            arrowImage = (ImageView) view.findViewById(R.id.imgArrow);
            cardView = (CardView) view.findViewById(R.id.card_view);
            viewObject = (ImageView) view.findViewById(R.id.view_object);
            smallLogoLayout = (RelativeLayout) view.findViewById(R.id.linear_small_logo__with_title);
            title = (TextView) view.findViewById(R.id.title);
            smallLogo = (ImageView) view.findViewById(R.id.small_logo);
            expirationRelative = (RelativeLayout) view.findViewById(R.id.expiration_relative);
            menuCardInfo = (TableRow) view.findViewById(R.id.menu_card_info);
            menuSendData = (TableRow) view.findViewById(R.id.menu_send_data);
            menuGetHelp = (TableRow) view.findViewById(R.id.menu_get_help);
            viewBackground = view.findViewById(R.id.view_bg);
            relativeViewPager = (RelativeLayout) view.findViewById(R.id.relative_view_pager);
            relativeParentViewPager = (RelativeLayout) view.findViewById(R.id.relative_parent_view_pager);
            additionalLayout = (RelativeLayout) view.findViewById(R.id.relAdditional);
            closeButton = (TextView) view.findViewById(R.id.bt_close);
            timeStandard = (TextView) view.findViewById(R.id.time_standard);
            expirationDateValue = (TextView) view.findViewById(R.id.expiration_date_value);
            expirationLabel = (TextView) view.findViewById(R.id.expiration_label);
            expirationLabelLayout = (LinearLayout) view.findViewById(R.id.expiration_label_layout);
            signatureLabelLayout = (LinearLayout) view.findViewById(R.id.signature_label_layout);
            signatureImage = (ImageView) view.findViewById(R.id.digital_signature_image_view);
            photoPopup = (ImageView) view.findViewById(R.id.dialog_photo_popup);
            profileImage = (ImageView) view.findViewById(R.id.profile_image_with_view_pager);
            currentDateText = (TextView) view.findViewById(R.id.tv_current_date);
            currentTimeText = (TextView) view.findViewById(R.id.tv_current_time);
            fullBarcodeValue = (TextView) view.findViewById(R.id.tv_barcode_value);
            fullBarcodeImage = (ImageView) view.findViewById(R.id.img_barcode);
            closeBarcodeView = (TextView) view.findViewById(R.id.bt_close_barcode_view);
            barcodeFullViewLayout = (LinearLayout) view.findViewById(R.id.layout_barcode_full_view);
            hologramImage = (ImageView) view.findViewById(R.id.img_hologram);
            playHologramLayout = (RelativeLayout) view.findViewById(R.id.relative_img_play_hologram);
            enlargeHologramLayout = (RelativeLayout) view.findViewById(R.id.relative_img_enlarge_hologram);
            barcodeViewLayout = (ConstraintLayout) view.findViewById(R.id.constraint_laycout_barcode_view);
            constraintLayer = (ConstraintLayout) view.findViewById(R.id.constraint_layer);
            hologramImage.setBackgroundResource(R.drawable.animation_list);
            noAddedCardLayout = (LinearLayout) view.findViewById(R.id.no_added_card_layout);
            cardScrollView = (NestedScrollView) view.findViewById(R.id.scroll_view_card_parent);
            cardDetailViewMenu = (LinearLayout) view.findViewById(R.id.card_detail_view_menu);
            cardDetailMenu = (LinearLayout) view.findViewById(R.id.card_detail_menu);
            tableGetHelp = (TableRow) view.findViewById(R.id.table_get_help);
            tableGiveFeedback = (TableRow) view.findViewById(R.id.table_give_feed_back);
            tableTermsOfUse = (TableRow) view.findViewById(R.id.table_terms_of_use);
            tableDeleteCard = (TableRow) view.findViewById(R.id.table_delete_card);
            barcodeDateTimeLayout = (LinearLayout) view.findViewById(R.id.ll_barcode_date_time);
            profileSignatureLayout = (ConstraintLayout) view.findViewById(R.id.layout_profile_signature_expiration);
            percentageText = (TextView) view.findViewById(R.id.tv_percentage);
            timerProgress = (ProgressBar) view.findViewById(R.id.pb_timer);
            footerImage = (ImageView) view.findViewById(R.id.iv_footer_image);
            barcodeValueBuilder = new StringBuilder();
            tableEditCard = (TableRow) view.findViewById(R.id.table_edit_card);
            tableCardInfo = (TableRow) view.findViewById(R.id.table_card_info);
            tableSendData = (TableRow) view.findViewById(R.id.table_send_data);
            fabCardInfo = (FloatingActionButton) view.findViewById(R.id.fab_card_info);
            fabEdit = (FloatingActionButton) view.findViewById(R.id.fab_edit);
            fabHelp = (FloatingActionButton) view.findViewById(R.id.fab_help);
            helpLayout = (LinearLayout) view.findViewById(R.id.lnrHelp);
            fabMore = (FloatingActionButton) view.findViewById(R.id.fab_more);
            moreLayout = (LinearLayout) view.findViewById(R.id.lnrMore);
            fabSendData = (FloatingActionButton) view.findViewById(R.id.fab_send_data);
            activateParentLayout = (RelativeLayout) view.findViewById(R.id.relative_parent_activate);
            activateMessage = (TextView) view.findViewById(R.id.activate_message);
            activateText = (TextView) view.findViewById(R.id.text_activate);
            invitationCountText = (TextView) view.findViewById(R.id.card_invitation_count);
            recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
            detailsText = (TextView) view.findViewById(R.id.txtDetails);
            // The field list sits inside the page's scroll view, so it does not scroll on its own.
            recyclerView.setNestedScrollingEnabled(false);
            thumbnailImage = barcodeImage;
            progressView = barCodePlaceHolder;
            errorView = timerForBarcode;
            retryView = dateForBarcode;
            clockView = currentTimer;
            dayText = currentDate;
            timeText = currentTimeText;
            dateText = currentDateText;
            titleView = cardTitle;
            secondTitleView = title;
            slideImage = fullBarcodeImage;
        }
    }

    /**
     * Chooses the full-view size and whether the frame timer swaps hologram frames, which only QR
     * does.
     */
    private enum BarcodeViewType {
        BARCODE,
        QR
    }
}
