/*
 * Collects a phone number and country code, checks the number against a per-country minimum
 * length, and sends it to the server to be checked and then added as a credential.
 * createContentView inflates the layout and binds every view field through initViews; all later
 * handlers depend on those fields. The text watcher and the country-picker result keep phoneValid
 * in step with minimumDigits, and onClick reads it before submitting. Replies come back to the
 * @Subscribe methods: a check reply leads to addCredential, verifyUser or an already-linked
 * dialog, and a success reply opens PhoneVerifyCodeActivity. A verified result, either from the
 * verify response event or from request 32, saves the country and number to shared preferences and
 * pops this fragment.
 */
package app.card2;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.belvatro.CountrySelectionList;
import com.dorbedex.dorbedex.AppState;
import com.dorbedex.dorbedex.PhoneVerifyCodeActivity;

import io.id123.unionid.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.analytics.Analytics;

import app.util.MessageDialog;
import app.util.AppUtils;
import app.util.CountryUtils;
import app.util.DeviceIdProvider;
import app.util.ErrorMessages;

import app.model.user.EmailRequestSender;
import app.model.user.ErrorInfo;
import app.model.user.LoginPhoneDataResponseEvent;

import app.account.SharedPreferenceData;

import account.AccountManager;
import account.DeleteCardErrorEvent;
import account.UnlinkResult;

import auth.verify.VerifyData;
import auth.verify.VerifyResult;
import auth.verify.VerifyUserClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import com.squareup.otto.Subscribe;
import kotlin.text.StringsKt;
import timber.log.Timber;

/**
 * One instance is both the TextWatcher for the phone field and the click listener for the submit
 * button, the country row and the parent layout, so every callback works on the same instance
 * state.
 */
public final class AddPhoneFragment extends BaseFragment implements TextWatcher,
        View.OnClickListener {
  /**
   * Holds no members; the static field only makes AddPhoneFragment.Companion reachable.
   */
  public static final Companion Companion = new Companion(null);

  /**
   * Reused for every verify failure: each put overwrites the status and cause keys, so the map
   * sent to analytics carries only the latest failure.
   */
  private final HashMap<String, Object> analyticsParams = new HashMap<>();

  /**
   * Used only by addPhoneNumber to send the checkUser request.
   */
  private EmailRequestSender loginPhoneApi = new EmailRequestSender();

  private TextView countryCodeText;

  /**
   * Supplies the stored tokens and DEFAULT_REGION for requests, and receives the country and
   * number once verification succeeds.
   */
  private SharedPreferenceData sharedPreferenceData = new SharedPreferenceData();

  /**
   * Used only by addCredential.
   */
  private AccountManager credentialApi = new AccountManager();

  /**
   * True once the input length reaches minimumDigits. It is recomputed on each text change and
   * after a country pick, and it is read only by onClick to block submission.
   */
  private boolean phoneValid;

  /**
   * Used only for numbers whose check reply reports them as not yet verified.
   */
  private VerifyUserClient verifyApi = new VerifyUserClient();

  private ImageView flagImage;

  private TextView submitButton;

  private EditText phoneInput;

  private RelativeLayout parentLayout;

  private CoordinatorLayout coordinatorLayout;

  private Toolbar toolbar;

  private TextView noteText;

  private TextView requiredText;

  private LinearLayout countryCodeLayout;

  /**
   * Stays empty until createContentView sets "10". Both afterTextChanged and onActivityResult parse it
   * with Integer.valueOf, so it must always hold a decimal integer once the view exists.
   */
  private String minimumDigits = "";

  /**
   * Same reuse rule as analyticsParams, but filled by onAddPhoneEventError, so each failure
   * replaces the status and cause from the one before.
   */
  private final HashMap<String, Object> failureParams = new HashMap<>();

  /**
   * Starts as the country looked up from the default code text in createContentView and is
   * replaced by element 0 of a picker result. It is saved under COUNTRY_ALPHABETIC_CODE.
   */
  private String countryAlphabeticCode = "";

  /**
   * Passes the fixed action add-credential and the stored DEFAULT_REGION along with the caller's
   * values, and gives this fragment as the callback target.
   */
  private final void addCredential(Context ctx, String appName, String versionCode,
                           String appType, String authToken, String deviceId, String userToken,
                           String deviceToken, String phone) {

    credentialApi.addCredential(ctx, appName, versionCode, appType,
            authToken, "add-credential", deviceId, userToken,
            deviceToken, phone, this, sharedPreferenceData
                    .getString(ctx, "DEFAULT_REGION"));
  }

  /**
   * Asks checkUser about the full number with the type phone and the stored DEFAULT_REGION; the
   * fragment is passed as the callback target.
   */
  private final void addPhoneNumber(Context ctx, String appName, String versionCode,
                            String appType, String phoneNumber, String deviceId) {
    loginPhoneApi.checkUser(ctx, appName, versionCode, appType, phoneNumber,
        "phone", deviceId, this, sharedPreferenceData.getString(ctx, "DEFAULT_REGION"));
  }

  /**
   * Appends rather than sets, so calling this twice on one view shows the note twice. createContentView
   * calls it once.
   */
  private final void setNoteText() {
    String noteStr = requireActivity().getString(R.string.note);
    Intrinsics.checkNotNullExpressionValue(noteStr, "requireActivity().getString(R.string.note)");
    // buildNoteHtml wraps the note in a coloured bold font tag, and fromHtml turns that markup
    // into styled spans.
    Spanned spanned = Html.fromHtml(buildNoteHtml(noteStr));

    SpannableString spannableString = new SpannableString(spanned);
    // Style 1 is Typeface.BOLD and covers the whole text, on top of the bold already parsed from
    // the b tag.
    spannableString.setSpan(new StyleSpan(1), 0, spannableString.length(), 0);

    TextView textView = noteText;
    TextView textView1 = null;
    // throwUninitializedPropertyAccessException always throws, so the null assignment after it
    // never runs. The check only fires if initViews has not yet bound the field, and the same
    // guard pattern recurs throughout the class.
    if (textView == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mTextNoteStandard");
      textView = null;
    }

    textView.append(spannableString);
    TextView textView2 = noteText;

    if (textView2 == null)
      Intrinsics.throwUninitializedPropertyAccessException("mTextNoteStandard");
    else
      textView1 = textView2;

    // The second string is appended after a space with no span, so only the leading note is
    // coloured and bold.
    textView1.append(" " + requireActivity().getString
      (R.string.note_we_will_be_sending));
  }

  /**
   * The colour is written as unpadded hex with its alpha byte first, for example opaque 0xFF333333
   * becomes #ff333333 and fully transparent black becomes #0.
   */
  private final String buildNoteHtml(String noteStr) {
    int color = requireContext().getResources().getColor(R.color.dark_gray_invert_white);
    return "<font color=#" + Integer.toHexString(color) + "><b>" + noteStr + "</b></font>";
  }

  /**
   * Returns null when the asset cannot be opened, and the IOException is logged. Callers therefore
   * set a null image rather than fail when a flag file is missing.
   */
  private final Drawable loadFlagDrawable(Context context, String fileName) {
    Drawable drawable = null;

    Intrinsics.checkNotNull(context);
    AssetManager assets = context.getAssets();

    // Looks up flags/<name>.png in the app assets; try-with-resources closes the stream once
    // createFromStream has read it.
    try (InputStream inputStream = assets.open("flags/" + fileName + ".png")) {
      Intrinsics.checkNotNullExpressionValue(inputStream, "assetManager.open(\"flags/$flagPath.png\")");

      drawable = Drawable.createFromStream(inputStream, null);

    } catch (IOException ex) {
      Timber.e(ex);
    }

    return drawable;
  }

  /**
   * Reads phoneInput and countryCodeText directly without the binding guard, so it must only run
   * after the view exists. The four values are saved before the back stack is popped.
   */
  private final void onVerificationSuccess() {
    sharedPreferenceData.putString(getActivity(),
            "COUNTRY_ALPHABETIC_CODE", countryAlphabeticCode);

    sharedPreferenceData.putString(getActivity(), "PHONE_NUMBER",
            phoneInput.getText().toString());

    sharedPreferenceData.putString(getActivity(),
            "COUNTRY_PHONE_MINIMUM_DIGITS", minimumDigits);

    sharedPreferenceData.putString(getActivity(),
            "COUNTRY_PHONE_CODE", countryCodeText.getText().toString());

    // Pops the top back-stack entry, which is asynchronous, returning the user to the previous
    // screen.
    getParentFragmentManager().popBackStack();

    Analytics.trackProperty(Analytics.addPhoneNumberEvent, "status", "success");
  }

  /**
   * Sets the accessibility label of the country row to two lines: the double-tap hint, then the
   * current-country sentence followed by the given name.
   */
  private final void setCountryDescription(String str) {
    LinearLayout plinearlayout = countryCodeLayout;
    if (plinearlayout == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mLayoutCountyCode");
      plinearlayout = null;
    }

    String desc = requireActivity().getResources().
      getString(R.string.id123_double_tap_select_country) + "\n"
          + requireActivity().getResources().getString(R.string.current_selected_country_is) + " " + str;
    plinearlayout.setContentDescription(desc);
  }

  private final void setPhoneValid(boolean z) {
    phoneValid = z;
  }

  /**
   * Casts the host to AppCompatActivity and requires a support action bar: a different host fails
   * the cast, and a missing bar fails checkNotNull. Each step looks the bar up again.
   */
  private final void setupToolbar() {
    AppCompatActivity homeActivity = (AppCompatActivity) getActivity();
    Intrinsics.checkNotNull(homeActivity);

    ActionBar supportActionBar = homeActivity.getSupportActionBar();
    Intrinsics.checkNotNull(supportActionBar);

    supportActionBar.setDisplayHomeAsUpEnabled(true);
    AppCompatActivity homeActivity2 = (AppCompatActivity) getActivity();
    Intrinsics.checkNotNull(homeActivity2);

    ActionBar supportActionBar2 = homeActivity2.getSupportActionBar();
    Intrinsics.checkNotNull(supportActionBar2);

    supportActionBar2.setDisplayShowHomeEnabled(true);
    AppCompatActivity homeActivity3 = (AppCompatActivity) getActivity();
    Intrinsics.checkNotNull(homeActivity3);

    ActionBar supportActionBar3 = homeActivity3.getSupportActionBar();
    Intrinsics.checkNotNull(supportActionBar3);

    supportActionBar3.setTitle(requireActivity().getResources().getString(R.string.add_phone_number));

    Toolbar toolbarVar = toolbar;
    if (toolbarVar == null) {
      Intrinsics.throwUninitializedPropertyAccessException("toolbar");
      toolbarVar = null;
    }

    // The toolbar gets the same label as the title and is then marked as an accessibility heading,
    // so screen readers announce it as a heading.
    toolbarVar.setContentDescription(getString(R.string.add_phone_number));

    Toolbar toolbarVar1 = toolbar;

    if (toolbarVar1 == null)
      Intrinsics.throwUninitializedPropertyAccessException("toolbar");
    else
      toolbarVar = toolbarVar1;

    ViewCompat.setAccessibilityHeading(toolbarVar, true);
  }

  /**
   * Must run before anything else touches the view fields. The toolbar is found in the host
   * activity rather than in this fragment's view, and the other views come from the inflated
   * layout.
   */
  @Override
  public void initViews(View view) {
    View requireViewById = requireActivity().findViewById(R.id.toolbar);
    Intrinsics.checkNotNullExpressionValue(requireViewById, "requireActivity().findViewById(R.id.toolbar)");
    toolbar = (Toolbar)requireViewById;
    Intrinsics.checkNotNull(view);
    View findViewById = view.findViewById(R.id.not_receive_code);
    Intrinsics.checkNotNullExpressionValue(findViewById, "view!!.findViewById(R.id.not_receive_code)");
    noteText = (TextView)findViewById;
    View findViewById2 = view.findViewById(R.id.submit_button);
    Intrinsics.checkNotNullExpressionValue(findViewById2, "view.findViewById(R.id.submit_button)");

    submitButton = (TextView)findViewById2;
    TextView textView = submitButton;
    if (textView == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mTextSubmitButton");
      textView = null;
    }

    StringBuilder stringBuilder = new StringBuilder();
    TextView textView2 = submitButton;
    if (textView2 == null)
      Intrinsics.throwUninitializedPropertyAccessException("mTextSubmitButton");
    else
      textView = textView2;

    // The label is the button's current text plus the word Button, so a button reading Submit is
    // announced as Submit Button.
    AppUtils.setAccessibilityDescription(textView, stringBuilder.append((Object)textView.getText()).append(" Button").toString());
    View findViewById3 = view.findViewById(R.id.flag_image);
    Intrinsics.checkNotNullExpressionValue(findViewById3, "view.findViewById(R.id.flag_image)");
    flagImage = (ImageView)findViewById3;
    View findViewById4 = view.findViewById(R.id.country_code);
    Intrinsics.checkNotNullExpressionValue(findViewById4, "view.findViewById(R.id.country_code)");
    countryCodeText = (TextView)findViewById4;
    View findViewById5 = view.findViewById(R.id.text_view_name_mandatory_star);
    Intrinsics.checkNotNullExpressionValue(findViewById5, "view.findViewById(R.id.t…view_name_mandatory_star)");
    requiredText = (TextView)findViewById5;
    View findViewById6 = view.findViewById(R.id.verificationInput);
    Intrinsics.checkNotNullExpressionValue(findViewById6, "view.findViewById(R.id.verificationInput)");
    phoneInput = (EditText)findViewById6;
    View findViewById7 = view.findViewById(R.id.relative_parent);
    Intrinsics.checkNotNullExpressionValue(findViewById7, "view.findViewById(R.id.relative_parent)");
    parentLayout = (RelativeLayout)findViewById7;
    View findViewById8 = view.findViewById(R.id.coordinatorLayout);
    Intrinsics.checkNotNullExpressionValue(findViewById8, "view.findViewById(R.id.coordinatorLayout)");
    coordinatorLayout = (CoordinatorLayout)findViewById8;
    View findViewById9 = view.findViewById(R.id.layout_county_code);
    Intrinsics.checkNotNullExpressionValue(findViewById9, "view.findViewById(R.id.layout_county_code)");
    countryCodeLayout = (LinearLayout)findViewById9;
  }

  /**
   * The order matters: initViews binds the fields that setListeners, setupToolbar, setNoteText and
   * the watcher registration all read.
   */
  @Override
  public View createContentView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle) {
    Intrinsics.checkNotNull(layoutinflater);
    View view = layoutinflater
            .inflate(R.layout.fragment_add_phone, viewgroup, false);

    initViews(view);
    setListeners();
    setupToolbar();
    setNoteText();

    EditText editText = phoneInput;
    if (editText == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mEditTextVerifyInput");
      editText = null;
    }
    editText.addTextChangedListener(this);

    // Must be set before any typing reaches afterTextChanged, because Integer.valueOf on the
    // initial empty string would throw NumberFormatException there.
    minimumDigits = "10";

    // Derives the country from whatever code the layout shows by default, and saves it at once, so
    // the preference is filled even if the user never opens the picker.
    String countryName = CountryUtils.findCountryName(getActivity(),
      countryCodeText.getText().toString(), false);
    Intrinsics.checkNotNullExpressionValue(countryName, "getCountryNameMinimumDig…e.text.toString(), false)");

    countryAlphabeticCode = countryName;

    sharedPreferenceData.putString(getActivity(),
            "COUNTRY_ALPHABETIC_CODE", countryAlphabeticCode);

    // Needed for onCreateOptionsMenu to be called for this fragment.
    setHasOptionsMenu(true);

    Resources resources = requireActivity().getResources();

    String countryText = resources.getString(R.string.united_states);

    Intrinsics.checkNotNullExpressionValue(countryText, "requireActivity().resour…g(R.string.united_states)");

    // The first label always names the united_states string, whatever code the layout shows; a
    // picker result replaces it.
    setCountryDescription(countryText);

    return view;
  }

  /**
   * The three views share one listener, and onClick dispatches on view id.
   */
  @Override
  public void setListeners() {
    TextView textView = submitButton;
    RelativeLayout layout = null;
    if (textView == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mTextSubmitButton");
      textView = null;
    }

    textView.setOnClickListener(this);
    LinearLayout linearlayout = countryCodeLayout;
    if (linearlayout == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mLayoutCountyCode");
      linearlayout = null;
    }

    linearlayout.setOnClickListener(this);
    RelativeLayout relativelayout = parentLayout;
    if (relativelayout == null)
      Intrinsics.throwUninitializedPropertyAccessException("mRelativeLayoutParentLayout");
    else
      layout = relativelayout;

    // The parent layout matches neither id tested in onClick, so its clicks pass through that
    // method and do nothing.
    layout.setOnClickListener(this);
  }

  /**
   * Request 18 is the country picker and request 32 is PhoneVerifyCodeActivity. A resultCode of -1
   * is RESULT_OK; any other code or result is ignored.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode != 18) {
      if (requestCode == 32 && resultCode == -1)
        onVerificationSuccess();

    } else {
      if (resultCode == -1) {
        ImageView imageView = flagImage;
        if (imageView == null) {
          Intrinsics.throwUninitializedPropertyAccessException("mImageFlag");
          imageView = null;
        }

        // Clears the background so only the new flag image shows.
        imageView.setBackground(null);
        TextView textView = countryCodeText;
        if (textView == null) {
          Intrinsics.throwUninitializedPropertyAccessException("mTextCountryCode");
          textView = null;
        }

        Intrinsics.checkNotNull(data);
        // The picker's list is read by position: 0 is the flag file name and alphabetic code, 1
        // the country code text, 2 the minimum digit count and 3 the label. A list with fewer than
        // four elements throws.
        ArrayList<String> arraylist = data.getStringArrayListExtra("KEY_ARRAY_DATA");
        Intrinsics.checkNotNull(arraylist);

        textView.setText((CharSequence)arraylist.get(1));
        ImageView imageView1 = flagImage;
        if (imageView1 == null) {
          Intrinsics.throwUninitializedPropertyAccessException("mImageFlag");
          imageView1 = null;
        }

        Drawable drawable = loadFlagDrawable(getActivity(),
                (String)data.getStringArrayListExtra("KEY_ARRAY_DATA").get(0));

        imageView1.setImageDrawable(drawable);

        ArrayList<String> arraylist1 = data.getStringArrayListExtra("KEY_ARRAY_DATA");
        Intrinsics.checkNotNull(arraylist1);
        Intrinsics.checkNotNullExpressionValue(arraylist1.get(0),
                "data.getStringArrayListE…ants.KEY_ARRAY_DATA)!![0]");

        countryAlphabeticCode = arraylist1.get(0);
        ArrayList<String> arraylist2 = data.getStringArrayListExtra("KEY_ARRAY_DATA");
        Intrinsics.checkNotNull(arraylist2);
        Intrinsics.checkNotNullExpressionValue(arraylist2.get(2),
                "data.getStringArrayListE…ants.KEY_ARRAY_DATA)!![2]");

        minimumDigits = arraylist2.get(2);

        // If element 2 is not a decimal integer, valueOf throws, the exception is logged and
        // phoneValid keeps its previous value; minimumDigits still holds the bad string
        // afterwards.
        try {
          EditText editText = phoneInput;
          if (editText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mEditTextVerifyInput");
            editText = null;
          }

          int length = editText.getText().toString().length();
          Integer num = (Integer)Integer.valueOf(minimumDigits);
          Intrinsics.checkNotNullExpressionValue(num, "valueOf(mMinimumDigit)");

          // Re-checks text already typed against the new minimum. For example, with nine
          // characters entered, a minimum of 9 makes the number valid and a minimum of 10 makes it
          // invalid.
          if (length >= num)
            setPhoneValid(true);
          else
            setPhoneValid(false);
        } catch (Exception ex) {
          Timber.e(ex);
        }

        ArrayList<String> arraylist3 = data.getStringArrayListExtra("KEY_ARRAY_DATA");
        Intrinsics.checkNotNull(arraylist3);
        Intrinsics.checkNotNullExpressionValue(arraylist3.get(3),
                "data.getStringArrayListE…ants.KEY_ARRAY_DATA)!![3]");

        setCountryDescription((String)arraylist3.get(3));
      }
    }
  }

  /**
   * Counts every character, not only digits, so with the default minimum of 10 the input
   * 555-123-45 counts as ten characters and is accepted.
   */
  @Override
  public void afterTextChanged(Editable editable) {
    Intrinsics.checkNotNullParameter(editable, "s");
    TextView textView = null;

    EditText editText = phoneInput;
    if (editText == null) {
      Intrinsics.throwUninitializedPropertyAccessException("mEditTextVerifyInput");
      editText = null;
    }

    int length = editText.getText().toString().length();

    Integer num = (Integer)Integer.valueOf(minimumDigits);
    Intrinsics.checkNotNullExpressionValue(num, "valueOf(mMinimumDigit)");

    if (length >= num)
      setPhoneValid(true);
    else
      setPhoneValid(false);
    // Visibility 0 is VISIBLE and 8 is GONE: the required star shows only while the field is
    // empty.
    if (Intrinsics.areEqual(editable.toString(), "")) {
      TextView textView1 = requiredText;
      if (textView1 == null)
        Intrinsics.throwUninitializedPropertyAccessException("mTextRequired");
      else
        textView = textView1;

      textView.setVisibility(0);
    } else {
      TextView textView1 = requiredText;
      if (textView1 == null)
        Intrinsics.throwUninitializedPropertyAccessException("mTextRequired");
      else
        textView = textView1;

      textView.setVisibility(8);
    }
  }

  /**
   * Only the null check runs; validation happens in afterTextChanged.
   */
  @Override
  public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    Intrinsics.checkNotNullParameter(charSequence, "s");
  }

  /**
   * Removes every item already in the menu, so this screen shows no items contributed before this
   * call.
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater menuinflater) {
    Intrinsics.checkNotNullParameter(menu, "menu");
    Intrinsics.checkNotNullParameter(menuinflater, "inflater");

    menu.clear();

    super.onCreateOptionsMenu(menu, menuinflater);
  }

  /**
   * Acts only when the status equals success, ignoring case, and ignores any other status. It
   * opens the code screen with the full number, a class tag and request 32, whose OK result
   * reaches onActivityResult.
   */
  @Subscribe
  public final void onAddPhoneEvent(UnlinkResult unlinkresult) {
    Intrinsics.checkNotNullParameter(unlinkresult, "unLinkResponseEvent");

    if (StringsKt.equals(unlinkresult.getUnLinkDataResponse().getStatus(), "success", true)) {

      Analytics.trackProperty(Analytics.addPhoneNumberEvent, "status", "attempt");

      FragmentActivity hostActivity = getActivity();

      Bundle bundle = new Bundle();

      TextView textView = countryCodeText;
      EditText editText = null;
      if (textView == null) {
        Intrinsics.throwUninitializedPropertyAccessException("mTextCountryCode");
        textView = null;
      }

      // The code text and the input are joined with no separator, so a code reading +1 and the
      // input 5551234567 give +15551234567.
      StringBuilder stringBuilder = (new StringBuilder())
              .append((Object)textView.getText());

      EditText editText1 = phoneInput;
      if (editText1 == null)
        Intrinsics.throwUninitializedPropertyAccessException("mEditTextVerifyInput");
      else
        editText = editText1;

      String inputStr = stringBuilder.append((Object)editText.getText()).toString();

      AppUtils.openActivityWithExtras(hostActivity, PhoneVerifyCodeActivity.class, bundle,
              "PHONE_NUMBER_BUNDLE_KEY", inputStr, "CLASS_TAG", "AddAPhoneFragment",
              32, true);
    }
  }

  /**
   * A skippable error code combined with a non-empty SUCCESS_DASHBOARD value goes to
   * handleSessionError. Every other case shows the asset message in a snackbar, and failure
   * analytics are sent in both cases.
   */
  @Subscribe
  public final void onAddPhoneEventError(DeleteCardErrorEvent unlinkerrorevent) {
    Intrinsics.checkNotNullParameter(unlinkerrorevent, "unlinkErrorEvent");

    boolean errorCode = (new ErrorMessages()).getSkippableErrorCodes().contains(
            unlinkerrorevent.getErrorCode());
    CoordinatorLayout layoutVal = null;
    if (errorCode) {
      CharSequence successDashboard = sharedPreferenceData
              .getString(getActivity(), "SUCCESS_DASHBOARD");
      Intrinsics.checkNotNullExpressionValue(successDashboard, "sharedPreferenceData.sha…stants.SUCCESS_DASHBOARD)");

      // An empty SUCCESS_DASHBOARD preference turns a skippable code back into an ordinary error,
      // so a snackbar is shown instead.
      errorCode = successDashboard.length() > 0;
      if (errorCode) {
        AppUtils.handleSessionError(getActivity(), sharedPreferenceData,
                unlinkerrorevent.getErrorCode(), unlinkerrorevent.getErrorMessage());

      } else {

        CoordinatorLayout layout = coordinatorLayout;
        if (layout != null)
          layoutVal = layout;
        else
          Intrinsics.throwUninitializedPropertyAccessException("mCoordinatorLayout");

        AppUtils.showSnackbar(layoutVal, ErrorMessages
                .getJsonErrorMsgFromAsset(getActivity(), unlinkerrorevent.getErrorCode(),
                        unlinkerrorevent.getErrorMessage()), true);
      }
    } else {
      CoordinatorLayout layout = coordinatorLayout;
      if (layout != null)
        layoutVal = layout;
      else
        Intrinsics.throwUninitializedPropertyAccessException("mCoordinatorLayout");

      AppUtils.showSnackbar(layoutVal, ErrorMessages
              .getJsonErrorMsgFromAsset(getActivity(), unlinkerrorevent.getErrorCode(),
                      unlinkerrorevent.getErrorMessage()), true);
    }

    failureParams.put("status", "failure");

    Map<String, Object> failurMap = failureParams;

    // Looks up the message again for the analytics cause, the same lookup the snackbar branches
    // use.
    String errorMsg = ErrorMessages.getJsonErrorMsgFromAsset(getActivity(), unlinkerrorevent.getErrorCode(), unlinkerrorevent.getErrorMessage());
    Intrinsics.checkNotNullExpressionValue(errorMsg, "getJsonErrorMsgFromAsset…kErrorEvent.errorMessage)");

    failurMap.put("cause", errorMsg);

    Analytics.trackProperties(Analytics.addPhoneNumberEvent, failureParams);
  }

  /**
   * Uses getMessage as the value matched against the skippable codes and passes it first, with
   * getCode second, to both handleSessionError and getJsonErrorMsgFromAsset. A null message goes
   * straight to the snackbar, and this handler sends no analytics.
   */
  @Subscribe
  public final void onCheckUserErrorEvent(ErrorInfo errorinfo) {

    Intrinsics.checkNotNullParameter(errorinfo, "loginPhoneDataErrorEvent");

    if (errorinfo.getMessage() != null) {

      boolean skipErrorCode = (new ErrorMessages()).getSkippableErrorCodes()
              .contains(errorinfo.getMessage());

      if (skipErrorCode) {
        CharSequence successCharSequence = sharedPreferenceData
                .getString(getActivity(), "SUCCESS_DASHBOARD");

        Intrinsics.checkNotNullExpressionValue(successCharSequence,
                "sharedPreferenceData.sha…stants.SUCCESS_DASHBOARD)");
        skipErrorCode = successCharSequence.length() > 0;

        if (skipErrorCode) {
          AppUtils.handleSessionError(getActivity(), sharedPreferenceData,
                  errorinfo.getMessage(), errorinfo.getCode());
          // Returns early so that the session handling replaces the snackbar instead of adding to
          // it.
          return;
        }

        // These branches only enforce the binding guard; the snackbar call after the if-else uses
        // the field for every case that did not return.
        CoordinatorLayout layout = coordinatorLayout;
        if (layout == null)
          Intrinsics.throwUninitializedPropertyAccessException("mCoordinatorLayout");

      } else {

        CoordinatorLayout layout = coordinatorLayout;
        if (layout == null)
          Intrinsics.throwUninitializedPropertyAccessException("mCoordinatorLayout");

      }
    } else {
      CoordinatorLayout layout = coordinatorLayout;
      if (layout == null)
        Intrinsics.throwUninitializedPropertyAccessException("mCoordinatorLayout");
    }

    AppUtils.showSnackbar(coordinatorLayout, ErrorMessages
            .getJsonErrorMsgFromAsset(getActivity(), errorinfo.getMessage(), errorinfo.getCode()), true);
  }

  /**
   * Branches on alreadyLinked. If it is not false, a dialog is shown. If it is false, a verified
   * number goes to addCredential and an unverified one goes to verifyUser.
   */
  @Subscribe
  public final void onCheckUserServerEvent(LoginPhoneDataResponseEvent loginphonedataresponseevent) {

    Intrinsics.checkNotNullParameter(loginphonedataresponseevent, "loginPhoneDataResponseEvent");

    // Case-insensitive match on false; a null or any other value counts as already linked and
    // reaches the dialog branch.
    if (StringsKt.equals(loginphonedataresponseevent.getResponse().getData().getAlreadyLinked(), "false", true)) {
      // Stored first because the verified branch reads AUTH_TOKEN back from preferences instead of
      // from the response.
      sharedPreferenceData.putString(getActivity(), "AUTH_TOKEN",
              loginphonedataresponseevent.getResponse().getData().getAuthToken());

      if (loginphonedataresponseevent.getResponse().isVerified()) {
        FragmentActivity hostActivity = getActivity();
        String versionCode = AppUtils.getVersionCodeName(getActivity(), false);

        Intrinsics.checkNotNullExpressionValue(versionCode, "getVersionCodeName(activity, false)");

        String appTypeStr = requireActivity().getResources().getString(R.string.app_type);
        Intrinsics.checkNotNullExpressionValue(appTypeStr, "requireActivity().resour…String(R.string.app_type)");

        String authToken = sharedPreferenceData
                .getString(getActivity(), "AUTH_TOKEN");

        Intrinsics.checkNotNullExpressionValue(authToken, "sharedPreferenceData.sha…    Constants.AUTH_TOKEN)");

        String deviceId = (new DeviceIdProvider())
                .getDeviceId(getActivity());
        Intrinsics.checkNotNullExpressionValue(deviceId, "DeviceIdProvider()\n             …   .getDeviceId(activity)");

        String userToken = sharedPreferenceData
                .getString(getActivity(), "USER_TOKEN");

        Intrinsics.checkNotNullExpressionValue(userToken, "sharedPreferenceData.sha…    Constants.USER_TOKEN)");

        String deviceToken = sharedPreferenceData
                .getString(getActivity(), "DEVICE_TOKEN");

        Intrinsics.checkNotNullExpressionValue(deviceToken, "sharedPreferenceData.sha…  Constants.DEVICE_TOKEN)");

        TextView countryText = countryCodeText;
        if (countryText == null) {
          Intrinsics.throwUninitializedPropertyAccessException("mTextCountryCode");
          countryText = null;
        }
        StringBuilder stringBuilder = (new StringBuilder())
                .append((Object) countryText.getText());
        TextView textView = phoneInput;
        if (textView == null) {
          Intrinsics.throwUninitializedPropertyAccessException("mEditTextVerifyInput");
          textView = null;
        }

        // Sends the same joined country-code-plus-number string that onClick submitted, rebuilt
        // from the views.
        addCredential(hostActivity, "exampleapp" , versionCode,
                appTypeStr, authToken, deviceId, userToken, deviceToken,
                stringBuilder.append((Object)textView.getText()).toString()
        );

      } else {
        Analytics.trackProperty(Analytics.addPhoneNumberEvent, "status", "attempt");

          // Takes the auth token straight from the response, unlike the verified branch, and names
          // the same add-credential action.
          verifyApi.verifyUser(getActivity(), "exampleapp",
                loginphonedataresponseevent.getResponse().getData().
                        getAuthToken(), "add-credential", (new DeviceIdProvider()).getDeviceId(getActivity()),
                sharedPreferenceData.getString(getActivity(), "USER_TOKEN"),
                sharedPreferenceData.getString(getActivity(), "DEVICE_TOKEN"),
                AppUtils.getVersionCodeName(getActivity(), false), getResources().getString(R.string.app_type),
                this);
      }

      // Runs after either the verified or the unverified branch but not in the already-linked
      // case; checkNotNull throws if no instance exists.
      AppState appState = AppState.Companion.getInstance();
      Intrinsics.checkNotNull(appState);
      appState.setFlow("add-credential");
    } else {

        // The dialog gets EmptySelectionListener, so its buttons trigger no further action here.
        new MessageDialog(getActivity(), requireActivity()
                .getResources().getString(R.string.error_title),
                requireActivity().getResources().getString(R.string.this_phone_number_already_linked)
                , requireActivity().getResources().getString(android.R.string.ok),
                new EmptySelectionListener());
    }
  }

  @Override
  public void onClick(View view) {

    Intrinsics.checkNotNullParameter(view, "view");
    int id = view.getId();
    int id2 = R.id.layout_county_code;

    if (id != id2) {
      if (view.getId() == R.id.submit_button) {

        AppUtils.hideKeyboard(getActivity());
        EditText editText = phoneInput;
        if (editText == null) {
          Intrinsics.throwUninitializedPropertyAccessException("mEditTextVerifyInput");
          editText = null;
        }

        CoordinatorLayout layoutVal = null;
        String message;
        // Both validation failures set message and layoutVal and then break to the single snackbar
        // call after the block; the success path returns before reaching it.
        showMessage: {
          String phoneNumber;
          // An empty field is tested before validity, so empty input shows the enter-number prompt
          // rather than the invalid-number message.
          if (editText.getText().toString().length() == 0) {
            CoordinatorLayout layout = coordinatorLayout;
            if (layout == null)
              Intrinsics.throwUninitializedPropertyAccessException("mCoordinatorLayout");
            else
              layoutVal = layout;

            message = getString(R.string.please_enter_phone_number);
            break showMessage;
          }
          if (!phoneValid) {
            CoordinatorLayout layout = coordinatorLayout;
            if (layout == null)
              Intrinsics.throwUninitializedPropertyAccessException("mCoordinatorLayout");
            else
              layoutVal = layout;

            message = requireActivity().getResources().getString(R.string.invalid_phone_number_msg);
            break showMessage;
          }

          TextView countryText = countryCodeText;
          if (countryText == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mTextCountryCode");
            countryText = null;
          }
          StringBuilder stringBuilder = (new StringBuilder())
                  .append((Object) countryText.getText());
          EditText phoneText = null;
          EditText editText1 = phoneInput;
          if (editText1 == null)
            Intrinsics.throwUninitializedPropertyAccessException("mEditTextVerifyInput");
          else {
            phoneText = editText1;
          }

          phoneNumber = stringBuilder.append((Object) phoneText.getText()).toString();

          String deviceId = (new DeviceIdProvider()).getDeviceId(getActivity());
          Intrinsics.checkNotNullExpressionValue(deviceId, "DeviceIdProvider().getDeviceId(activity)");

          FragmentActivity hostActivity = getActivity();
          String versionCode = AppUtils.getVersionCodeName(getActivity(), false);
          Intrinsics.checkNotNullExpressionValue(versionCode, "getVersionCodeName(activity, false)");

          String appTypeStr = requireActivity().getResources().getString(R.string.app_type);
          Intrinsics.checkNotNullExpressionValue(appTypeStr, "requireActivity().resour…String(R.string.app_type)");

          // The server reply to this request arrives at the subscriber methods, not here.
          addPhoneNumber(hostActivity, "exampleapp", versionCode, appTypeStr,
                  phoneNumber, deviceId);
          return;
        }
        AppUtils.showSnackbar(layoutVal, message, true);
      }
    }
    else {
      // Hides the keyboard, then opens the picker for request 18, whose OK result updates the
      // code, flag, minimum and label.
      AppUtils.hideKeyboardFromView(getActivity(), view);

      AppUtils.openActivityForResult(getActivity(), CountrySelectionList.class,
              18, true);
    }
  }

  /**
   * Only the null check runs; all handling is in afterTextChanged.
   */
  @Override
  public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    Intrinsics.checkNotNullParameter(charSequence, "s");
  }

  /**
   * Follows the same rule as onAddPhoneEventError, with both skippable conditions combined into
   * one flag before branching. It records the failure in analyticsParams.
   */
  @Subscribe
  public final void onVerifyErrorEvent(VerifyResult verifyresult) {
    Intrinsics.checkNotNullParameter(verifyresult, "verifyErrorEvent");

    CoordinatorLayout coordinatorLayout = null;
    boolean errorCode = (new ErrorMessages()).getSkippableErrorCodes()
            .contains(verifyresult.getErrorCode());

    if (errorCode) {
      CharSequence successDashboard = sharedPreferenceData
              .getString(getActivity(), "SUCCESS_DASHBOARD");
      Intrinsics.checkNotNullExpressionValue(successDashboard,
              "sharedPreferenceData.sha…stants.SUCCESS_DASHBOARD)");
      errorCode = successDashboard.length() > 0;
    }

    if (errorCode) {
      AppUtils.handleSessionError(getActivity(), sharedPreferenceData,
              verifyresult.getErrorCode(), verifyresult.getErrorMessage());
    } else {
      coordinatorLayout = this.coordinatorLayout;
      if (coordinatorLayout == null) {
        Intrinsics.throwUninitializedPropertyAccessException("mCoordinatorLayout");
        coordinatorLayout = null;
      }

      AppUtils.showSnackbar(coordinatorLayout, ErrorMessages
              .getJsonErrorMsgFromAsset(getActivity(), verifyresult.getErrorCode(),
                      verifyresult.getErrorMessage()), true);
    }

    analyticsParams.put("status", "failure");
    Map<String, Object> analyticsParams = this.analyticsParams;
    String msg = ErrorMessages.getJsonErrorMsgFromAsset(getActivity(), verifyresult.getErrorCode(),
            verifyresult.getErrorMessage());
    Intrinsics.checkNotNullExpressionValue(msg, "getJsonErrorMsgFromAsset…yErrorEvent.errorMessage)");

    analyticsParams.put("cause", msg);
    Analytics.trackProperties(Analytics.addPhoneNumberEvent, analyticsParams);
  }

  @Subscribe
  public final void onVerifyResponseEvent(VerifyData verifydata) {
    Intrinsics.checkNotNullParameter(verifydata, "verifyEmailDataResponse");

    // Case-insensitive success saves the verify data and then runs the shared success path; any
    // other status is ignored.
    if (StringsKt.equals(verifydata.getVerifyData().getStatus(), "success", true)) {
      AppUtils.saveVerifyData(getActivity(), verifydata, sharedPreferenceData);
      onVerificationSuccess();
    }
  }

  /**
   * Empty holder; the public constructor taking a DefaultConstructorMarker just calls the private
   * one.
   */
  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker defaultconstructormarker) {
      this();
    }
  }
}
