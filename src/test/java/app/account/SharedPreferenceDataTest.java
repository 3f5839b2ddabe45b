package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The preference rules the screens rest on: lists, region-scoped values, values read as another type. */
@RunWith(RobolectricTestRunner.class)
public class SharedPreferenceDataTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferenceData prefs = new SharedPreferenceData();

    @Test
    public void aListWrittenUnderOneNameIsReadUnderTheOthers() {
        prefs.init(context);
        assertNull(prefs.getList("ALTERNATE_EMAILS"));
        prefs.putStringList(context, "ALTERNATE_EMAILS", Arrays.asList("a@example.com", "b@example.com"));
        assertEquals(Arrays.asList("a@example.com", "b@example.com"), prefs.getArrayList("ALTERNATE_EMAILS"));
    }

    @Test
    public void aRegionValueFallsBackToThePlainKeyUntilTheRegionHasItsOwn() {
        prefs.putString(context, "USER_TOKEN", "global-token");
        assertEquals("global-token", prefs.getStringForRegion(context, "USER_TOKEN", "eu"));
        prefs.putStringForRegion(context, "USER_TOKEN", "eu-token", "eu");
        assertEquals("eu-token", prefs.getRegionString(context, "USER_TOKEN", "eu"));
        assertEquals("global-token", prefs.getString(context, "USER_TOKEN"));
    }

    @Test
    public void aCountSavedAsNumberReadsAsTextAndBack() {
        prefs.saveInt(context, "NEW_CARD_INVITATION_COUNT", 3);
        assertEquals("3", prefs.getString(context, "NEW_CARD_INVITATION_COUNT"));
        prefs.putString(context, "CARD_LAST_SYNCED", "1700000000000");
        assertEquals(1700000000000L, prefs.getLong(context, "CARD_LAST_SYNCED"));
    }
}
