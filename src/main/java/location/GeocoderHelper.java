package location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.List;
import java.util.Locale;

import app.util.ErrorLogger;

/**
 * Looks up the postal code and country of a position off the main thread. The handler gets
 * what 1 with "address" = "zip&@countryCode#countryName", or what 0 when nothing was found.
 */
public final class GeocoderHelper {
    private GeocoderHelper() {
    }

    public static void getAddressFromLocation(double latitude, double longitude, Context context, Handler handler) {
        new Thread(() -> {
            Message message = Message.obtain(handler, 0);
            try {
                List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address address = addresses.get(0);
                    Bundle data = new Bundle();
                    data.putString("address", address.getPostalCode() + "&@" + address.getCountryCode() + "#" + address.getCountryName());
                    message.what = 1;
                    message.setData(data);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            message.sendToTarget();
        }).start();
    }
}
