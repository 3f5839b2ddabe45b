package com.dorbedex.dorbedex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import app.account.SharedPreferenceData;
import app.database.IdeeDatabaseHelper;
import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

public class WelcomeAddIdCardTest extends BackendTest {

    @Test
    public void welcomeLoadsTheRegionCatalogueThenLogInOpensTheLoginScreen() {
        WelcomeAddIdCard welcome = Robolectric.buildActivity(WelcomeAddIdCard.class).setup().get();
        IdeeDatabaseHelper db = IdeeDatabaseHelper.getInstance(welcome);
        await(() -> db.getRegions().size() == 2);
        await(() -> !new SharedPreferenceData().getString(welcome, "DEFAULT_REGION").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        while (shadowOf(welcome).getNextStartedActivity() != null) { }

        welcome.findViewById(R.id.relative_parent_login).performClick();

        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(LoginEmailPhoneActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(LoginEmailPhoneActivity.class, next).setup();
    }
}
