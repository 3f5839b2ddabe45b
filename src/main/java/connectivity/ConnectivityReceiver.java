package connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorbedex.dorbedex.NoInternetConnectionActivity;

import app.util.AppUtils;

/** Opens the connection-lost screen when the device loses its network while a scan is handled. */
public final class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AppUtils.isNetworkConnected(context)) {
            Intent lost = new Intent(context, NoInternetConnectionActivity.class);
            lost.putExtra("CONNECTION_STATUS", "disconnected");
            lost.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(lost);
        }
    }
}
