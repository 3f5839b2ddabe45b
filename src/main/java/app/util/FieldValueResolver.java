/*
 * Looks up a value either from the stored user record, by mapping a requested key to a database
 * column, or from the shared attribute map held by AppState. Each lookup returns an empty string
 * rather than null, and four wrappers forward to the two lookups unchanged.
 */
package app.util;

import app.database.IdeeDatabaseHelper;

import com.dorbedex.dorbedex.AppState;

import java.util.Map;

import app.util.ErrorLogger;

/**
 * Central place to fetch profile and session attribute values.
 */
public class FieldValueResolver {

    /**
     * Only the dataSource "profile:user", in any case, is honored. Any other source, or a null one
     * that String.valueOf turns into "null", leaves the key empty, so no case matches and the
     * result is "". Unknown entity keys fall through the switch the same way.
     */
    public static String getProfileField(String dataSource, String entityKey, String format, IdeeDatabaseHelper db) {
        String key = (String.valueOf(dataSource).equalsIgnoreCase("profile:user")) ? String.valueOf(entityKey) : "";
        String val = "";
        switch (key) {
            case "full_name":
                val = db.getUserField("full_name");
                break;
            case "first_name":
                val = db.getUserField("first_name");
                break;
            case "last_name":
                val = db.getUserField("last_name");
                break;
            case "gender":
                val = db.getUserField("user_gender");
                break;
            case "dob":
                // The stored birth date is month-first; it is converted to ISO and then rendered
                // with format, and on any failure the error is logged and val stays empty.
                try {
                    DateUtils dateHandle = new DateUtils();
                    String isoDate = dateHandle.toIsoFromMonthFirst(db.getUserField("user_dob"));
                    val = dateHandle.formatIsoDate(isoDate, format);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                break;
            case "zip":
                val = db.getUserField("user_zip");
                break;
            case "city":
                val = db.getUserField("user_city");
                break;
            case "state":
                val = db.getUserField("user_state");
                break;
            case "street":
                val = db.getUserField("user_street");
                break;
            case "country":
                val = db.getUserField("user_country");
                break;
        }

        return val != null ? val : "";
    }

    public static String getSessionValue(String sessionKey) {
        AppState state = AppState.getSharedInstance();
        String value = null;

        // Keys match case-insensitively, and the loop does not stop at a hit, so with several
        // matching keys the last one in the map's iteration order wins. Plus signs become spaces,
        // e.g. "New+York" gives "New York".
        for (Map.Entry<?, ?> entry : state.getAttributeMap().entrySet()) {
            if (sessionKey.equalsIgnoreCase(entry.getKey().toString())) {
                value = entry.getValue().toString().replace("+", " ");
            }
        }

        if (AppUtils.isNullOrEmpty(value)) value = "";

        return value;
    }

    public static String resolve(String dataSource, String entityKey, String format, IdeeDatabaseHelper db) { return getProfileField(dataSource, entityKey, format, db); }
    public static String getSourceKeyValue(String dataSource, String entityKey, String format, IdeeDatabaseHelper db) { return getProfileField(dataSource, entityKey, format, db); }
    public static String resolveDeeplinkValue(String sessionKey) { return getSessionValue(sessionKey); }
    public static String getSourceValueForExternal(String sessionKey) { return getSessionValue(sessionKey); }
}
