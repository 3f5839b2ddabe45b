package com.dorbedex.dorbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

import api.regions.Region;
import app.account.SharedPreferenceData;
import app.database.IdeeDatabaseHelper;
import io.id123.unionid.BackendTest;

public class SplashScreenTest extends BackendTest {
    private final SharedPreferenceData prefs = new SharedPreferenceData();

    private Intent launchAndWait() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return shadowOf(splash).peekNextStartedActivity() != null;
        });
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstRunOpensTheWelcomeScreen() {
        Intent next = launchAndWait();
        assertEquals(WelcomeAddIdCard.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void returningUserFetchesAndStoresTheRegionsThenOpensTheDashboard() {
        prefs.putString(RuntimeEnvironment.getApplication(), "SUCCESS_DASHBOARD", "1");
        prefs.putString(RuntimeEnvironment.getApplication(), "EMAIL_ID", "lee@example.com");
        prefs.putString(RuntimeEnvironment.getApplication(), "USER_FIRST_NAME", "Lee");
        prefs.putString(RuntimeEnvironment.getApplication(), "USER_LAST_NAME", "Park");

        Intent next = launchAndWait();

        ArrayList<Region> regions = IdeeDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getRegions();
        assertEquals(2, regions.size());
        assertTrue(regions.get(0).getDomains().getApi().startsWith("http://127.0.0.1:" + server.port()));
        assertEquals(DashboardNativeActivity.class.getName(), next.getComponent().getClassName());
    }
}
