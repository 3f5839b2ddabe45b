/*
 * Fills the profile screen from SharedPreferenceData once, when the view is created, so changes
 * saved later show only after the view is created again. One onClick serves all three action views
 * and tells them apart by id.
 */
package app.card2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import app.account.SharedPreferenceData;
import app.image.ImageLoader;
import app.util.AppUtils;
import io.id123.unionid.R;

/**
 * The user's profile: photo, name, primary e-mail, phone and additional e-mails as stored by the
 * last sync, with the screens that change them.
 */
public final class ProfileFragment extends BaseFragment implements View.OnClickListener {
    public static String TAG = "Profile";
    public static String classTag = TAG;
    private final SharedPreferenceData preferences = new SharedPreferenceData();

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        // The trim drops the joining space when one part is empty, e.g. "Ann" + " " + "" shows
        // "Ann".
        String first = preferences.getString(getActivity(), "USER_FIRST_NAME");
        String last = preferences.getString(getActivity(), "USER_LAST_NAME");
        ((TextView) view.findViewById(R.id.user_name)).setText((first + " " + last).trim());
        ((TextView) view.findViewById(R.id.email_text)).setText(preferences.getString(getActivity(), "EMAIL_ID"));
        String phone = preferences.getString(getActivity(), "PHONE_NUMBER");
        ((TextView) view.findViewById(R.id.phone_text)).setText(phone);
        // A null list shows blank text; otherwise each address is on its own line.
        ArrayList<String> emails = preferences.getStringList("ALTERNATE_EMAILS");
        ((TextView) view.findViewById(R.id.alternate_emails_text)).setText(emails == null ? "" : String.join("\n", emails));
        TextView phoneAction = view.findViewById(R.id.phone_action);
        // The label only reflects whether a phone was stored when the view was created.
        phoneAction.setText(AppUtils.isNullOrEmpty(phone) ? R.string.add_phone_number : R.string.edit_phone_number);
        phoneAction.setOnClickListener(this);
        view.findViewById(R.id.change_email).setOnClickListener(this);
        view.findViewById(R.id.add_email).setOnClickListener(this);
        String photo = preferences.getString(getActivity(), "USER_PROFILE_PHOTO");
        if (!AppUtils.isNullOrEmpty(photo)) {
            ImageView image = view.findViewById(R.id.profile_image);
            // Sizes of 0 load the photo at its own size. The placeholder shows while it loads and
            // if it fails; with no stored photo the layout's own image stays.
            ImageLoader.getInstance().load(photo, image, 0, 0, R.drawable.profile_image_placeholder);
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.change_email) {
            AppUtils.openFragmentNoExtras(new ChangeEmailFragment(), requireActivity(), ChangeEmailFragment.screenName);
        } else if (view.getId() == R.id.add_email) {
            AppUtils.openFragmentNoExtras(new AddAlternateEmailFragment(), requireActivity(), AddAlternateEmailFragment.TAG);
        } else if (AppUtils.isNullOrEmpty(preferences.getString(getActivity(), "PHONE_NUMBER"))) {
            AppUtils.openFragmentNoExtras(new AddPhoneFragment(), requireActivity(), "AddPhone");
        } else {
            AppUtils.openFragmentNoExtras(new EditPhoneFragment(), requireActivity(), EditPhoneFragment.screenTag);
        }
    }
}
