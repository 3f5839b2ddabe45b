package device;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import app.util.AppUtils;

/**
 * Home-screen identity card widget (widgets_identity_card); WidgetsService pushes its views.
 */
public class DeviceRegistrar extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        AppUtils.startWidgetsService(context);
    }
}
