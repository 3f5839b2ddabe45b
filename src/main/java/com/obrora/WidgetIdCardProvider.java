package com.obrora;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import app.util.AppUtils;

/**
 * Home-screen ID card widget. WidgetsService builds its views from the stored card and pushes them.
 */
public class WidgetIdCardProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        AppUtils.startWidgetsService(context);
    }
}
