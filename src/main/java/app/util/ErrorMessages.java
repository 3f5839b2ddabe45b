/*
 * Resolves the text to show for an error. When a code needs lookup or no usable message was given,
 * it reads a bundled JSON resource of code-to-text objects and picks the matching entry, then
 * falls back to the given message and then to a generic text. Two wrappers forward to the same
 * resolver. Five instance getters return the same seven-code list, and one returns a three-code
 * subset.
 */
package app.util;

import android.app.Activity;
import android.content.Context;

import io.id123.unionid.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.ErrorLogger;

public class ErrorMessages {

    public static String getErrorMessage(Context context, String erroCode, String erroMessage) {
        // The && binds before the ||, so lookup runs when the code is ENO01 or the message is
        // null, empty or the text "null"; for example code GE010 with message "Card expired"
        // returns "Card expired" unchanged.
        if (!AppUtils.isNullOrEmpty(erroCode) && erroCode.equals("ENO01")
                || erroMessage == null || erroMessage.isEmpty() || erroMessage.equalsIgnoreCase("null")) {
            // The context must be an Activity, since it is cast here before the resource is read.
            Activity activity = (Activity) context;
            String mainErrorCode = "";
            String json = "", errorMessage = "";

            try {
                InputStream is = activity.getResources().openRawResource(R.raw.errorcode);
                int size = is.available();

                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();

                json = new String(buffer, "UTF-8");

            } catch (IOException e) {
                // If the resource cannot be read, the error is logged and null is returned, so
                // callers can receive null.
                ErrorLogger.log(e);
                return null;
            }

            try {
                // The JSON is parsed only for a real code; a null, empty or "null" code goes
                // straight to the message-or-generic fallback below.
                if (erroCode != null && !erroCode.isEmpty() && !erroCode.equalsIgnoreCase("null")) {
                    JSONArray array = new JSONArray(json);

                    // Each element is an object whose keys are codes, and the first one holding a
                    // non-empty value for the code wins; the break below only leaves the key loop,
                    // so the check after it ends the outer scan.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);

                        Iterator<String> iterator = object.keys();

                        while (iterator.hasNext()) {
                            mainErrorCode = iterator.next();
                            if (mainErrorCode.equals(erroCode)) {
                                errorMessage = object.getString(mainErrorCode);
                                break;
                            }
                        }

                        if (!errorMessage.isEmpty()) {
                            break;
                        }
                    }

                    // If no object has a matching key, the given message is used,
                    // or the generic text if that is blank too.
                    if (errorMessage.isEmpty()) {
                        if (erroMessage != null && !erroMessage.isEmpty() && !erroMessage.equalsIgnoreCase("null")) {
                            errorMessage = erroMessage;
                        } else {
                            errorMessage = "Oops...Something went wrong!"; //generic error message
                        }
                    }
                } else if (erroMessage != null && !erroMessage.isEmpty() && !erroMessage.equalsIgnoreCase("null"))
                    errorMessage = erroMessage;
                else
                    errorMessage = "Oops...Something went wrong!"; //generic error message

            } catch (Exception e) {
                // On a parse failure the error is logged and whatever errorMessage holds so far is
                // returned, which can be an empty string.
                ErrorLogger.log(e);
            }

            return errorMessage;
        } else return erroMessage;
    }

    public static String getJsonErrorMsgFromAsset(Context context, String errorCode, String errorMessage) {
        return getErrorMessage(context, errorCode, errorMessage);
    }

    public static String getMessage(Context context, String errorCode, String errorMessage) {
        return getErrorMessage(context, errorCode, errorMessage);
    }

    /**
     * Builds a new list on each call, so one caller changing it does not affect another.
     */
    public ArrayList<String> getSkippableErrorCodes() {
        ArrayList<String> list = new ArrayList<>();
        list.add("GE008");
        list.add("GE009");
        list.add("GE010");
        list.add("GE028");
        list.add("GE029");
        list.add("GE031");
        list.add("GE044");

        return list;
    }

    public ArrayList<String> getSessionErrorCodes() {
        return getSkippableErrorCodes();
    }

    public ArrayList<String> getErrorCodes() {
        return getSkippableErrorCodes();
    }

    public ArrayList<String> getAuthErrorCodes() {
        return getSkippableErrorCodes();
    }

    public ArrayList<String> getErrorCodeList() {
        return getSkippableErrorCodes();
    }

    /**
     * Returns a fresh list of three codes, all of which also appear in the seven-code list.
     */
    public ArrayList<String> getNonFatalErrorCodes() {
        ArrayList<String> list = new ArrayList<>();
        list.add("GE028");
        list.add("GE029");
        list.add("GE031");

        return list;
    }
}
