/*
 * Registers and unregisters broadcast receivers on one Context while recording them in a static
 * list shared by every instance. unregisterReceiver calls the platform only for receivers recorded
 * in that list. That avoids the IllegalArgumentException Android throws when asked to unregister a
 * receiver it does not know. getInstance caches a second manager on this object, not a
 * process-wide one.
 */
package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

public class ReceiverManager {

    /**
     * Static, so a receiver registered through one manager can be unregistered through another.
     */
    private static final List<BroadcastReceiver> receivers = new ArrayList<>();

    private final Context context;
    private ReceiverManager instance;

    public ReceiverManager(Context context) {
        this.context = context;
    }

    private boolean isRegistered(BroadcastReceiver receiver) {
        return receivers.contains(receiver);
    }



    public synchronized ReceiverManager getInstance() {

        if (instance == null) {
            instance = new ReceiverManager(context);
        }

        return instance;
    }


    /**
     * The receiver is recorded before the platform call. Registering it twice adds two entries,
     * and remove drops only one, so it then takes two unregister calls to clear it from the list.
     */
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);

        return context.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        if (isRegistered(receiver)) {
            receivers.remove(receiver);

            context.unregisterReceiver(receiver);
        }
    }
}
