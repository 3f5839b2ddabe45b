/*
 * Holds one Otto Bus, created at class load; getBus and getInstance both return it.
 */
package app.model.user;
import com.squareup.otto.Bus;

public class EventBusProvider
{
    private static final Bus bus;
    
    public static Bus getBus() {
        return EventBusProvider.bus;
    }

    public static Bus getInstance() {
        return EventBusProvider.bus;
    }
    
    static {
        bus = new Bus();
    }
}
