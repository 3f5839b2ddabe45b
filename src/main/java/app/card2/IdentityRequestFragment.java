package app.card2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashMap;
import java.util.Map;

import app.dashboard.ApiDetailsAdapter;
import app.dashboard.ProfileDetailsAdapter;
import app.jwt.DetailsView;
import app.jwt.JwtManager;
import io.id123.unionid.R;

/**
 * The identity data a scanned verifier asks for, each requested field with the value stored for
 * the chosen card (SCANNER_CARD_ID) or the profile, and a note when some of it is missing. The
 * whole request opens in the host's request-details panel. A code that held no verifier request
 * (IS_FROM_OTHER_BAR_CODE_WITHOUT_JWT) shows only that it is not valid.
 */
public final class IdentityRequestFragment extends BaseFragment implements DetailsView {
    public static String screenName = "IdentityRequest";
    private TextView statusText;
    private RecyclerView requestList;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_identity_request, container, false);
        statusText = view.findViewById(R.id.request_status);
        requestList = view.findViewById(R.id.request_list);
        requestList.setLayoutManager(new LinearLayoutManager(getActivity()));
        Map<String, Object> request = JwtManager.getInstance().getRequest();
        View detailsButton = view.findViewById(R.id.request_details_button);
        if (requireArguments().getBoolean("IS_FROM_OTHER_BAR_CODE_WITHOUT_JWT") || request == null) {
            statusText.setText(R.string.invalid_payload);
            detailsButton.setVisibility(View.GONE);
        } else {
            ApiDetailsAdapter details = new ApiDetailsAdapter(getActivity(), requireArguments().getString("SCANNER_CARD_ID"), request, this);
            detailsButton.setOnClickListener(v -> showRequestDetails(details));
        }
        return view;
    }

    @Override
    public void onDetailsParsed(LinkedHashMap<String, Object> linkedValues, LinkedHashMap<String, Object> cardValues, boolean hasCard, boolean allResponded) {
        boolean unsigned = !requireArguments().getBoolean("IS_FROM_VALID_SIGNATURE");
        statusText.setText(!allResponded ? R.string.identity_request_incomplete
                : unsigned ? R.string.identity_request_unverified : R.string.identity_request_ready);
        requestList.setAdapter(new ProfileDetailsAdapter(getActivity(), linkedValues));
    }

    /** The panel the host hides again on back, titled request_details while it shows. */
    private void showRequestDetails(ApiDetailsAdapter details) {
        AppCompatActivity host = (AppCompatActivity) requireActivity();
        RecyclerView rows = host.findViewById(R.id.request_details_list);
        rows.setLayoutManager(new LinearLayoutManager(host));
        rows.setAdapter(details);
        host.findViewById(R.id.linear_request_detail).setVisibility(View.VISIBLE);
        host.getSupportActionBar().setTitle(R.string.request_details);
    }
}
