package app.card2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashMap;
import java.util.Map;

import app.dashboard.ApiDetailsAdapter;
import app.jwt.DetailsView;
import app.jwt.JwtManager;
import io.id123.unionid.R;

/**
 * The identity data a scanned verifier asks for, each requested field with the value stored for
 * the chosen card (SCANNER_CARD_ID) or the profile, and a note when some of it is missing.
 */
public final class IdentityRequestFragment extends BaseFragment implements DetailsView {
    public static String screenName = "IdentityRequest";
    private TextView statusText;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_identity_request, container, false);
        statusText = view.findViewById(R.id.request_status);
        Map<String, Object> request = JwtManager.getInstance().getRequest();
        RecyclerView list = view.findViewById(R.id.request_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        if (request != null) {
            list.setAdapter(new ApiDetailsAdapter(getActivity(), requireArguments().getString("SCANNER_CARD_ID"), request, this));
        }
        return view;
    }

    @Override
    public void onDetailsParsed(LinkedHashMap<String, Object> linkedValues, LinkedHashMap<String, Object> cardValues, boolean hasCard, boolean allResponded) {
        boolean unsigned = !requireArguments().getBoolean("IS_FROM_VALID_SIGNATURE");
        statusText.setText(!allResponded ? R.string.identity_request_incomplete
                : unsigned ? R.string.identity_request_unverified : R.string.identity_request_ready);
    }
}
