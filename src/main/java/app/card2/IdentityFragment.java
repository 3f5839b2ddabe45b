package app.card2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obmeren.view.BarCodeScannerActivity;

import app.util.AppUtils;
import io.id123.unionid.R;

/**
 * Identity data exchange: what it does, and the scanner for a verifier's code. No card is chosen
 * here (SCANNER_CARD_ID is empty), so requested profile fields are answered and requested card
 * fields count as not stored; a card page's "send data" answers them from that card.
 */
public final class IdentityFragment extends BaseFragment {
    public static String TAG = "Identity";

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_identity, container, false);
        view.findViewById(R.id.scan_button).setOnClickListener(v ->
                AppUtils.startActivityWithExtra(requireActivity(), BarCodeScannerActivity.class, new Bundle(), "SCANNER_CARD_ID", "", true,
                        getString(R.string.identity_data_exchange)));
        return view;
    }
}
