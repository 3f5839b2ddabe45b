package app.widget;

/**
 * Told whether the card chosen for the home-screen widget has expired.
 */
public interface ExpiryListener {
    void setWidgetSettingEnabled(boolean expired);

    default void onExpiryChanged(boolean expired) { setWidgetSettingEnabled(expired); }
}
