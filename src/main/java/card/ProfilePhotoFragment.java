/*
 * Shows the stored profile photo and lets the user start picking a new one. The change button only
 * creates a PermissionRequester for the host activity, and a picked image comes back through
 * onActivityResult.
 */
package card;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.account.SharedPreferenceData;
import app.card2.BaseFragment;
import app.image.ImageLoader;
import app.util.AppUtils;
import app.util.PermissionRequester;
import io.id123.unionid.R;

/**
 * The profile photo: the stored one, or one picked from the gallery (request 1, after the
 * storage or media permission, request 7, which the host activity handles).
 */
public final class ProfilePhotoFragment extends BaseFragment {
    private ImageView photoView;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_photo, container, false);
        photoView = view.findViewById(R.id.profile_image);
        // A missing or empty stored value leaves the image view untouched.
        String photo = new SharedPreferenceData().getString(getActivity(), "USER_PROFILE_PHOTO");
        if (!AppUtils.isNullOrEmpty(photo)) {
            ImageLoader.getInstance().load(photo, photoView, 0, 0, R.drawable.profile_image_placeholder);
        }
        // The requester object is not kept; everything it does follows from its constructor.
        view.findViewById(R.id.change_photo).setOnClickListener(v -> new PermissionRequester(requireActivity(), false));
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful request-1 result that carries a Uri changes the view. The picked image
        // is shown but not written to USER_PROFILE_PHOTO here.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            photoView.setImageURI(data.getData());
        }
    }
}
