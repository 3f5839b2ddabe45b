package app.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import api.regions.Domains;
import api.regions.Region;
import app.account.SharedPreferenceData;
import app.database.IdeeDatabaseHelper;

/** Which API base a call goes to: the stored region catalogue, the chosen region, the global fallback. */
@RunWith(RobolectricTestRunner.class)
public class RegionBaseUrlTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferenceData prefs = new SharedPreferenceData();

    private static Region region(String abbr, String api) {
        Region region = new Region();
        region.setAbbr(abbr);
        region.setName(abbr);
        region.setDomains(new Domains("https://" + abbr + ".example/web", api));
        return region;
    }

    @Test
    public void withoutACatalogueCallsGoToTheGlobalBase() {
        assertEquals("https://api-global.example/api/", AppUtils.getApiBaseUrl(context));
    }

    @Test
    public void theCurrentRegionWinsOverTheDefaultAndASlashIsAdded() {
        IdeeDatabaseHelper.getInstance(context).saveRegions(Arrays.asList(
                region("us", "https://us.example/api/"), region("eu", "https://eu.example/api")));
        prefs.putString(context, "DEFAULT_REGION", "us");
        assertEquals("https://us.example/api/", AppUtils.getApiBaseUrl(context));

        prefs.putString(context, "CURRENT_REGION", "eu");
        assertEquals("https://eu.example/api/", AppUtils.getApiBaseUrl(context));
        assertEquals("https://us.example/api/", AppUtils.getApiBaseUrl(context, "us"));
    }
}
