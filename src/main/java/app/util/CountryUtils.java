/*
 * Looks up country data from a JSON array of country records in the app's assets. The static
 * methods and getRegionShortCode re-read and re-parse the file on every call, while the list-based
 * methods search a Country list that loadCountries builds. Each asset read returns null on an I/O
 * failure. A JSON failure is logged, and the method then returns whatever it had found so far.
 * Code and dial code matches ignore case.
 */
package app.util;

import android.content.Context;

import app.util.ErrorLogger;
import app.model.Country;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryUtils {

    /**
     * With isDialCode false, a record whose "code" matches yields its "name", and one whose
     * "dial_code" matches yields its "code". With isDialCode true, a dial code match yields
     * "min-digits". The loop never stops early, so the last matching record wins, and "" is
     * returned when none matches.
     */
    public static String findCountryName(Context context, String id, boolean isDialCode) {
        String name = "";
        String json;
        try {
            InputStream is = context.getAssets().open("countries.json");
            // The buffer is sized from available() and the bytes are decoded as UTF-8 into one
            // string.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ErrorLogger.log(ex);
            return null;
        }
        // A record missing a key read here throws JSONException, which ends the scan; the value
        // found before that record is returned.
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject countryObj = array.getJSONObject(i);
                if (!isDialCode) {
                    if (countryObj.getString("code").equalsIgnoreCase(id)) {
                        name = countryObj.getString("name");
                    } else if (countryObj.getString("dial_code").equalsIgnoreCase(id)) {
                        name = countryObj.getString("code");
                    }
                } else {
                    if (countryObj.getString("dial_code").equalsIgnoreCase(id)) {
                        name = countryObj.getString("min-digits");
                    }

                }
            }
        } catch (JSONException e) {
            ErrorLogger.log(e);
        }
        return name;
    }

    /**
     * Returns the "dial_code" of the first record whose "code" matches id, or "" when none does.
     */
    public static String getDialCode(Context context, String id) {

        String dialCode = "";

        String json;
        try {
            InputStream is = context.getAssets().open("countries.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ErrorLogger.log(ex);
            return null;
        }

        try {
            JSONArray array = new JSONArray(json);

            for (int i = 0; i < array.length(); i++) {
                JSONObject countryObj = array.getJSONObject(i);

                if (countryObj.getString("code").equalsIgnoreCase(id)) {
                    dialCode = countryObj.getString("dial_code");
                    return dialCode;
                }
            }

        } catch (JSONException e) {
            ErrorLogger.log(e);
        }

        return dialCode;
    }

    /**
     * Returns the "zip-type" of the first record whose "code" matches id, or "" when none does.
     */
    public static String getZipType(Context context, String id) {

        String type = "";

        String json;
        try {
            InputStream is = context.getAssets().open("countries.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ErrorLogger.log(ex);
            return null;
        }

        try {
            JSONArray array = new JSONArray(json);

            for (int i = 0; i < array.length(); i++) {
                JSONObject countryObj = array.getJSONObject(i);

                if (countryObj.getString("code").equalsIgnoreCase(id)) {
                    type = countryObj.getString("zip-type");
                    return type;
                }
            }

        } catch (JSONException e) {
            ErrorLogger.log(e);
        }

        return type;
    }

    /**
     * Scans the whole list, so the last country whose code matches wins; returns "" for no match.
     * code must not be null.
     */
    public String getNameFromList(String code, ArrayList<Country> countryList) {
        String name = "";

        for (int i = 0; i < countryList.size(); i++)
        {
            if (code.equalsIgnoreCase(countryList.get(i).getCode())){
                name = countryList.get(i).getName();
            }
        }


        return name;
    }

    /**
     * Same lookup and same rules as findCountryName.
     */
    public static String getCountryByCode(Context context, String id, boolean isDialCode) {
        return findCountryName(context, id, isDialCode);
    }

    /**
     * The dial code of the country with this name, matched ignoring case; "" when none matches.
     */
    public String getPhoneCode(String countryName, ArrayList<Country> countryList) {
        String dialCode = "";
        for (Country country : countryList) {
            // Entries with a null name are skipped. The last matching entry wins.
            if (country.getName() != null && country.getName().equalsIgnoreCase(countryName)) {
                dialCode = country.getDialCode();
            }
        }
        return dialCode;
    }

    /**
     * Same rules as getNameFromList, but returns the minimum number of phone digits.
     */
    public String getMinimumDigits(String code, ArrayList<Country> countryList) {
        String minDigits = "";
        for (Country country : countryList) {
            if (code.equalsIgnoreCase(country.getCode())) {
                minDigits = country.getMinDigits();
            }
        }
        return minDigits;
    }

    /**
     * Scans the whole list, so the last country whose code matches decides the dial code; returns
     * "" for no match.
     */
    public String getDialCodeFromList(String code, ArrayList<Country> countryList) {
        String dialCode = "";

        for (int i = 0; i < countryList.size(); i++)
        {
            if (code.equalsIgnoreCase(countryList.get(i).getCode())){
                dialCode = countryList.get(i).getDialCode();
            }
        }


        return dialCode;
    }

    /**
     * Reads a different asset path from the other lookups. It returns null when no record matches,
     * when the JSON fails to parse, and when the read fails.
     */
    public String getRegionShortCode(Context context, String id) {

        String json;
        try {
            InputStream is = context.getAssets().open("id123-vertical-apps-configfile/countries.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ErrorLogger.log(ex);
            return null;
        }

        try {
            JSONArray array = new JSONArray(json);

            for (int i = 0; i < array.length(); i++) {
                JSONObject countryObj = array.getJSONObject(i);

                if (countryObj.getString("code").equalsIgnoreCase(id)) {
                    String region = countryObj.getString("region_short_code");
                    return region;
                }
            }

        } catch (JSONException e) {
            ErrorLogger.log(e);
        }

        return null;
    }

    /**
     * Builds one Country per record with all six fields. A read failure returns null rather than
     * an empty list. A record missing any key stops parsing there, and the list returned holds
     * only the records before it.
     */
    public ArrayList<Country> loadCountries(Context context) {

        ArrayList<Country> countryList = new ArrayList<>();

        String json;

        try {
            InputStream is = context.getAssets().open("countries.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ErrorLogger.log(ex);
            return null;
        }

        try {
            JSONArray array = new JSONArray(json);

            for (int i = 0; i < array.length(); i++) {
                JSONObject countryObj = array.getJSONObject(i);

                Country country = new Country();
                country.setName(countryObj.getString("name"));
                country.setCode(countryObj.getString("code"));
                country.setDialCode(countryObj.getString("dial_code"));
                country.setFlagIcon(countryObj.getString("flag-icon"));
                country.setMinDigits(countryObj.getString("min-digits"));
                country.setZipType(countryObj.getString("zip-type"));

                countryList.add(country);
            }

        } catch (JSONException e) {
            ErrorLogger.log(e);
        }

        return countryList;
    }

}
