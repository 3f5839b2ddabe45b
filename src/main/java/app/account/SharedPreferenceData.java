package app.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbedex.dorbedex.Id123Application;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's preferences, all in the one file PREF_OPEN (DatabaseEncryptor keeps its flag and
 * passphrase there too). Callers reach it under many names; each alias below is one line over the
 * typed reads and writes. Lists and maps are stored as JSON text. A value written with one type
 * can be read with another (a count saved as int and read as text, a time saved as text and read
 * as long). Region values live under "KEY_region"; reading one that was never written falls back
 * to the plain key.
 */
public class SharedPreferenceData {
    private static final String PREFS_NAME = "PREF_OPEN";
    private static final Gson GSON = new Gson();
    private static Context appContext;

    /** Remembers the application context for the reads that take no Context. */
    public void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public SharedPreferences getPreferences(Context context) {
        Context owner = context != null ? context : appContext != null ? appContext : Id123Application.Companion.getContext();
        return owner.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private Object raw(Context context, String key) {
        return getPreferences(context).getAll().get(key);
    }

    private long number(Context context, String key) {
        Object value = raw(context, key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? 0 : Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // Text: "" when absent.
    public String getString(Context context, String key) {
        Object value = raw(context, key);
        return value == null ? "" : String.valueOf(value);
    }

    public void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /** The stored text as it is (a list as its JSON), or null when absent. */
    public String getPrefString(String key) {
        Object value = raw(null, key);
        return value == null ? null : String.valueOf(value);
    }

    public void remove(Context context, String key) {
        getPreferences(context).edit().remove(key).apply();
    }

    /**
     * Drops the region chosen for a pending log-in (CURRENT_REGION). Its one caller, the account-regions screen, clears
     * as it opens and then reads the session's keys, so the session itself stays.
     */
    public void clear(Context context) {
        remove(context, "CURRENT_REGION");
    }

    public boolean contains(String key, Context context) {
        return getPreferences(context).contains(key);
    }

    public boolean getBoolean(Context context, String key) {
        Object value = raw(context, key);
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    public void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public int getInt(Context context, String key) {
        return (int) number(context, key);
    }

    public void putInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public long getLong(Context context, String key) {
        return number(context, key);
    }

    public void putLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    /** A stored string list, or null when none was stored. */
    public ArrayList<String> getList(String key) {
        String json = getPrefString(key);
        return json == null ? null : GSON.fromJson(json, new TypeToken<ArrayList<String>>() {}.getType());
    }

    public void putList(Context context, String key, List<String> list) {
        putString(context, key, GSON.toJson(list));
    }

    /** A stored string map; empty when none was stored. */
    public HashMap<String, String> getMap(Context context, String key) {
        String json = getString(context, key);
        HashMap<String, String> map = json.isEmpty() ? null : GSON.fromJson(json, new TypeToken<HashMap<String, String>>() {}.getType());
        return map == null ? new HashMap<>() : map;
    }

    public void putMap(Context context, String key, Map<String, String> map) {
        putString(context, key, GSON.toJson(map));
    }

    public String getStringForRegion(Context context, String key, String region) {
        String regionKey = key + "_" + region;
        return contains(regionKey, context) ? getString(context, regionKey) : getString(context, key);
    }

    public void putStringForRegion(Context context, String key, String value, String region) {
        putString(context, key + "_" + region, value);
    }

    /** Stores the regions the user is registered in and the one to use by default. */
    public void saveRegionNames(Context context, List<String> regions, String defaultRegion) {
        putList(context, "USER_REGION_LIST", regions);
        putString(context, "DEFAULT_REGION", defaultRegion);
    }

    public String getValue(Context context, String key) { return getString(context, key); }
    public String getSharedPreference(Context context, String key) { return getString(context, key); }
    public String getPrefString(Context context, String key) { return getString(context, key); }
    public String readString(Context context, String key) { return getString(context, key); }
    public String getPreference(Context context, String key) { return getString(context, key); }
    public String sharedPreferenceRead(Context context, String key) { return getString(context, key); }
    public String sharedPreferenceString(Context context, String key) { return getString(context, key); }
    public String get(Context context, String key) { return getString(context, key); }
    public String getPref(Context context, String key) { return getString(context, key); }
    public String getStringValue(Context context, String key) { return getString(context, key); }
    public void putValue(Context context, String key, String value) { putString(context, key, value); }
    public void put(Context context, String key, String value) { putString(context, key, value); }
    public void putPrefString(Context context, String key, String value) { putString(context, key, value); }
    public void setSharedPreference(Context context, String key, String value) { putString(context, key, value); }
    public void saveString(Context context, String key, String value) { putString(context, key, value); }
    public void sharedPreferenceWrite(Context context, String key, String value) { putString(context, key, value); }
    public void setValue(Context context, String key, String value) { putString(context, key, value); }
    public void saveValue(Context context, String key, String value) { putString(context, key, value); }
    public void removeValue(Context context, String key) { remove(context, key); }
    public boolean hasKey(String key, Context context) { return contains(key, context); }
    public boolean containsKey(String key, Context context) { return contains(key, context); }
    public boolean hasValue(String key, Context context) { return contains(key, context); }
    public boolean getFlag(Context context, String key) { return getBoolean(context, key); }
    public void saveBoolean(Context context, String key, boolean value) { putBoolean(context, key, value); }
    public void setBoolean(Context context, String key, boolean value) { putBoolean(context, key, value); }
    public void putPrefBoolean(Context context, String key, boolean value) { putBoolean(context, key, value); }
    public void setPermissionRequested(Context context, String permission, boolean value) { putBoolean(context, permission, value); }
    public int getIntValue(Context context, String key) { return getInt(context, key); }
    public int getInteger(Context context, String key) { return getInt(context, key); }
    public void saveInt(Context context, String key, int value) { putInt(context, key, value); }
    public void saveTime(Context context, String key, long value) { putLong(context, key, value); }
    public ArrayList<String> getStringList(String key) { return getList(key); }
    public ArrayList<String> getArrayList(String key) { return getList(key); }
    public void putStringList(Context context, String key, List<String> list) { putList(context, key, list); }
    public void putArrayList(Context context, String key, List<String> list) { putList(context, key, list); }
    public void saveStringList(Context context, String key, List<String> list) { putList(context, key, list); }
    public HashMap<String, String> getStringMap(Context context, String key) { return getMap(context, key); }
    public void putStringMap(Context context, String key, Map<String, String> map) { putMap(context, key, map); }
    public String getStringOrDefault(Context context, String key, String region) { return getStringForRegion(context, key, region); }
    public String getRegionString(Context context, String key, String region) { return getStringForRegion(context, key, region); }
    public String getStringOr(Context context, String key, String region) { return getStringForRegion(context, key, region); }
    public String getToken(Context context, String key, String region) { return getStringForRegion(context, key, region); }
    public void saveRegionString(Context context, String key, String value, String region) { putStringForRegion(context, key, value, region); }
}
