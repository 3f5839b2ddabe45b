package app.model.user;

public class EventBusProvider
{
    /**
     * One bus per process, created in the static initializer; every presenter event here goes
     * through it.
     */
    private static final gc.b_2 bus;
    
    public static gc.b_2 getBus() {
        return EventBusProvider.bus;
    }
    
    static {
        bus = new gc.b_2();
    }
}
