package connectivity;

import android.content.IntentFilter;
import android.net.ConnectivityManager;

/** The filter ConnectivityReceiver is registered with: network connectivity changes. */
public final class ConnectivityFilterFactory {
    @SuppressWarnings("deprecation")
    public IntentFilter createFilter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }
}
