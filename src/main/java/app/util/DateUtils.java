/*
 * Parses, checks and formats date strings, mostly the "yyyy-MM-dd'T'HH:mm:ssZ" timestamp form,
 * plus yyyy-MM-dd, dd-MM-yyyy, MM-dd-yyyy, short month-name dates and millisecond timestamps. Each
 * method creates its own formatter for the call, so no formatter is shared between calls or
 * threads. Unless a locale or zone is set on it, a formatter uses the device's default locale and
 * time zone. Failures are handled per method: some log through ErrorLogger and return null, false,
 * an empty string or the current time, the private helpers return xx, and others let the exception
 * reach the caller. The one-line methods at the end only forward to the longer-named methods above
 * them.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.dorbedex.dorbedex.AppState;

import io.id123.unionid.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import app.util.ErrorLogger;

/**
 * Contains various helper methods for working with dates. The date formats here are largely ISO 8601.
 */
public class DateUtils {
    /**
     * Set only by the Context constructor; relativeDayLabel reads it for the localized today
     * label, so an instance built with the no-argument constructor must not call that method.
     */
    private Context context;
    /**
     * These three tokens are the values that getDateOrder arranges in the arrays it returns.
     */
    public static String MONTH = "MONTH";
    public static String DAY = "DAY";
    public static String YEAR = "YEAR";

    public DateUtils() {
    }

    public DateUtils(Context context) {
        this.context = context;
    }

    /**
     * Leniency is off, so out-of-range fields fail instead of rolling over: 31-02-2020 gives false
     * while 29-02-2020 gives true. Parsing starts at the beginning and need not use the whole
     * string, so text after a valid date may still be accepted.
     */
    public static boolean isValidDate(String inDate) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        dateFormat.setLenient(false);
        try {
            dateFormat.parse(inDate);
        } catch (ParseException pe) {
            return false;
        }
        return true;
    }

    /**
     * Outputs, as a String, the passed in millis date in format like: 14 March 2014.
     */
    @SuppressLint("SimpleDateFormat")
    private String formatLongDate(long dateMillis) {
        // The private formatters share one shape: they format in the default locale and zone, and
        // they return the placeholder xx instead of throwing.
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");
            return dateFormat.format(new Date(dateMillis));
        } catch (Exception ex) {
            return "xx";
        }
    }

    /**
     * Outputs, as a String, the passed in millis date in format like: Friday, March 06, 2015.
     */
    @SuppressLint("SimpleDateFormat")
    private String formatWeekdayDate(long dateMillis) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM dd, yyyy");
            return dateFormat.format(new Date(dateMillis));
        } catch (Exception ex) {
            return "xx";
        }
    }

    /**
     * Outputs, as a String, the passed in millis date in format like: March 06, 2015.
     */
    @SuppressLint("SimpleDateFormat")
    private String formatMonthDayYear(long dateMillis) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy");
            return dateFormat.format(new Date(dateMillis));
        } catch (Exception ex) {
            return "xx";
        }
    }

    /**
     * Outputs, as a String, the passed in millis date in format like: Mar 15, 2018.
     */
    @SuppressLint("SimpleDateFormat")
    private String formatShortDate(long dateMillis) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");
            return dateFormat.format(new Date(dateMillis));
        } catch (Exception ex) {
            return "xx";
        }
    }

    /**
     * Finds the order in which a locale writes day, month and year. It formats one fixed instant
     * in the locale's SHORT date style and deletes every 19 from the text. It then takes the first
     * positions of 7, 1 and 20 as the day, month and year markers. indexOf gives -1 for a marker
     * that is absent. Any exception gives MONTH, DAY, YEAR.
     */
    public static String[] getDateOrder(Locale locale) {
        try {
            Date date = new Date(1642306481);
            DateFormat shortDateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
            String format = shortDateFormat.format(date).replace("19", "");
            int day = format.toLowerCase(Locale.ROOT).indexOf("7");
            int month = format.toLowerCase(Locale.ROOT).indexOf("1");
            int year = format.toLowerCase(Locale.ROOT).indexOf("20");

            // Each of the six strict orderings of the three indices maps to a fixed array. Ties,
            // such as two markers both missing at -1, match no branch and fall through to MONTH,
            // DAY, YEAR.
            if (day < month && month < year) {
                return new String[]{YEAR, MONTH, DAY};
            } else if (day < year && year < month) {
                return new String[]{YEAR, DAY, MONTH};
            } else if (year < month && month < day) {
                return new String[]{DAY, MONTH, YEAR};
            } else if (year < day && day < month) {
                return new String[]{DAY, YEAR, MONTH};
            } else if (month < year && year < day) {
                return new String[]{MONTH, DAY, YEAR};
            } else if (month < day && day < year) {
                return new String[]{MONTH, YEAR, DAY};
            }
            return new String[]{MONTH, DAY, YEAR};
        } catch (Exception ex) {
            return new String[]{MONTH, DAY, YEAR};
        }
    }


    /**
     * Reformats a date into String in the specified pattern.
     *
     * @param dateStr         the ISO 8601-formatted date string.
     * @param toDatePattern2s the output date pattern i.e "MMMM d, yyyy"
     */
    @SuppressLint("SimpleDateFormat")
    public String reformatDate(String dateStr, String toDatePattern2s) {
        // Only a yyyy-MM-dd prefix is parsed, so 2015-11-02T13:45:49+08:00 is read as 2015-11-02.
        // With the default pattern in an English locale that becomes November 2, 2015. If the
        // prefix cannot be read, the error is logged and this stays null.
        String dateStr2 = null;
        String toDatePattern2 = toDatePattern2s;

        if (toDatePattern2 == null || toDatePattern2.isEmpty() || toDatePattern2.equals("null"))
            toDatePattern2 = "MMMM d, yyyy";

        try {

            DateFormat sdf = new SimpleDateFormat(toDatePattern2);
            String fromDatePattern = "yyyy-MM-dd";
            DateFormat fromDf = new SimpleDateFormat(fromDatePattern);
            long dateMillis = fromDf.parse(dateStr).getTime();
            dateStr2 = sdf.format(new Date(dateMillis));

        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

        return dateStr2;
    }

    /**
     * This is the same default zone that the formatters in this class use when no zone is set on
     * them.
     */
    public String getTimeZoneId() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getID();
    }

    /**
     * Returns true only when the first instant is strictly earlier than the second. Equal instants
     * give false, and so does a parse failure, which is logged.
     */
    @SuppressLint("SimpleDateFormat")
    public boolean isOnOrBefore(String dateStr, String dateStr2) {
        boolean isOnOrBefore = false;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        Date date1;

        try {
            date1 = sdf.parse(dateStr);
            Date date2 = sdf.parse(dateStr2);

            if (date1.before(date2)) {
                isOnOrBefore = true;
            } else {
                sdf.parse(dateStr).equals(sdf.parse(dateStr2));
            }

        } catch (ParseException e) {
            ErrorLogger.logException(e);
        }

        return isOnOrBefore;
    }

    /**
     * parseIso returns null for unreadable input, so if either string fails to parse this throws
     * NullPointerException instead of returning false.
     */
    public boolean isAfter(String dateStr1, String dateStr2) {
        return parseIso(dateStr1).after(parseIso(dateStr2));
    }

    /**
     * Parses the string twice. For example, isParsable("6-2-2014", "MM-dd-yyyy") first normalizes
     * the input to 06-02-2014 through reformatWithPattern, then parses that, giving true. When the
     * first parse fails, reformatWithPattern throws while formatting a null date. That exception
     * is caught here, so the result is false.
     */
    public boolean isParsable(String dateStr, String dateFormat) {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
        Date convertedDate = null;
        try {
            convertedDate = sdf.parse(reformatWithPattern(dateStr, dateFormat));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        return convertedDate != null;
    }

    /**
     * Returns true if both yyyy-MM-dd date strings denote the same day.
     */
    @SuppressLint("SimpleDateFormat")
    public boolean isSameDay(String dateStr1, String dateStr2) {
        // Both strings are read as local midnight of their day, so equal Date objects mean the
        // same calendar day. Any time part after the date is ignored, and a parse failure is
        // logged and gives false.
        boolean isSame = false;
        try {

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            isSame = simpleDateFormat.parse(dateStr1).equals(simpleDateFormat.parse(dateStr2));
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        return isSame;
    }

    public boolean isValidIsoDateTime(String dateStr) {
        // Locale.US keeps parsing independent of the device locale. A true result means the string
        // begins with a date, a time and an offset that Z can read.
        SimpleDateFormat fromDf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        Date convertedDate = null;
        try {
            convertedDate = fromDf.parse(dateStr);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        return convertedDate != null;
    }

    /**
     * Converts date string into pretty date: Sunday, June 22, 2014.
     */
    @SuppressLint("SimpleDateFormat")
    public String toWeekdayDate(String dateStr) throws ParseException {
        // Parse errors reach the caller. The instant is then formatted in the device zone, so the
        // weekday shown can differ from the day written in the string when the offsets differ.
        long dateMillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(dateStr).getTime();
        return formatWeekdayDate(dateMillis);
    }

    /**
     * Converts date string into pretty date: June 22, 2014.
     *
     * @param dateStr i.e '2015-11-02T13:45:49+08:00'
     */
    @SuppressLint("SimpleDateFormat")
    public String toMonthDayYear(String dateStr) throws ParseException {

        long dateMillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(dateStr).getTime();
        return formatMonthDayYear(dateMillis);
    }

    /**
     * Converts date string into pretty date: Mar 15, 2018
     *
     * @param dateStr i.e '2015-11-02T13:45:49+08:00'
     */
    @SuppressLint("SimpleDateFormat")
    public String toShortDate(String dateStr) throws ParseException {

        // This pattern has no Z, so a trailing offset is left unread and the clock time is taken
        // as local. For example, 2015-11-02T13:45:49+08:00 becomes Nov 2, 2015 in an English
        // locale.
        long dateMillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(dateStr).getTime();
        return formatShortDate(dateMillis);
    }


    /**
     * Converts date string '2015-11-02T13:45:49+08:00' into 12-hour time, e.g. 01:45 PM.
     *
     * @param dateStr i.e '2015-11-02T13:45:49+08:00'
     */
    public String toTime12h(String dateStr) throws ParseException {
        // The parsed instant is shown in the device's default zone, so the hour follows the device
        // and not the offset written in the string. Parse failures are thrown as ParseException.
        long dateMillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",
                Locale.getDefault()).parse(dateStr).getTime();
        return new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(dateMillis);
    }


    /**
     * Converts date string into 12-hour time followed by its GMT offset: Ex. 2:45 PM GMT+8
     */
    public String toTimeWithGmt(String dateStr) throws ParseException {
        // Reads fixed character positions: 11 to 15 hold HH:mm and 19 to 24 hold the offset. The
        // string must therefore be at least 24 characters long, or 25 for the second branch, or
        // charAt throws. The time is parsed and formatted in the same default zone, so no zone
        // shift happens. The trailing space in the 12-hour pattern separates the time from the
        // offset.
        SimpleDateFormat sdfTime24h = new SimpleDateFormat("HH:mm");
        SimpleDateFormat sdfTime12h = new SimpleDateFormat("hh:mm a ");
        Date d = sdfTime24h.parse("" + dateStr.charAt(11) + dateStr.charAt(12) + dateStr.charAt(13) + dateStr.charAt(14) + dateStr.charAt(15));
        String s = sdfTime12h.format(d);
        // A leading zero is dropped from the hour, so 01:45 PM becomes 1:45 PM.
        if (s.startsWith("0")) {
            s = s.substring(1);
        }
        String zoneOffset = "";
        // Traced with 2015-11-02T13:45:49+08:00. Character 23 is 0, so the first branch builds GMT
        // plus +, then 8 with its leading 0 dropped, giving 1:45 PM GMT+8. With +05:30, character
        // 23 is 3, so the second branch keeps the minutes and gives GMT+5:30.
        if (("" + dateStr.charAt(23) + dateStr.charAt(23)).equals("00")) {
            zoneOffset = "GMT"
                    + dateStr.charAt(19)
                    + (("" + dateStr.charAt(20)).equals("0") ? "" : dateStr.charAt(20))
                    + dateStr.charAt(21);
        } else {
            zoneOffset = "GMT"
                    + dateStr.charAt(19)
                    + (("" + dateStr.charAt(20)).equals("0") ? "" : dateStr.charAt(20))
                    + dateStr.charAt(21)
                    + dateStr.charAt(22)
                    + dateStr.charAt(23)
                    + dateStr.charAt(24);
        }

        s = s + zoneOffset;
        return s;
    }

    /**
     * Converts date string into 12-hour time followed by its GMT offset: Ex. 2:45 PM (GMT+8)
     */
    public String toTimeWithGmtParen(String dateStr) throws ParseException {
        // Uses the same positional parsing as toTimeWithGmt; only the final wrapping differs, so
        // 2015-11-02T13:45:49+08:00 gives 1:45 PM (GMT+8).
        SimpleDateFormat sdfTime24h = new SimpleDateFormat("HH:mm");
        SimpleDateFormat sdfTime12h = new SimpleDateFormat("hh:mm a ");
        Date d = sdfTime24h.parse("" + dateStr.charAt(11) + dateStr.charAt(12) + dateStr.charAt(13) + dateStr.charAt(14) + dateStr.charAt(15));
        String s = sdfTime12h.format(d);
        if (s.startsWith("0")) {
            s = s.substring(1);
        }
        String zoneOffset = "";
        if (("" + dateStr.charAt(23) + dateStr.charAt(23)).equals("00")) {
            zoneOffset = "GMT"
                    + dateStr.charAt(19)
                    + (("" + dateStr.charAt(20)).equals("0") ? "" : dateStr.charAt(20))
                    + dateStr.charAt(21);
        } else {
            zoneOffset = "GMT"
                    + dateStr.charAt(19)
                    + (("" + dateStr.charAt(20)).equals("0") ? "" : dateStr.charAt(20))
                    + dateStr.charAt(21)
                    + dateStr.charAt(22)
                    + dateStr.charAt(23)
                    + dateStr.charAt(24);
        }

        s = s + "(" + zoneOffset + ")";
        return s;
    }


    /**
     * Converts MM-dd-yyyy date string into pretty date: Jun 22,2014.
     */
    @SuppressLint("SimpleDateFormat")
    public String convertDashDateToShort(String dateStr) throws ParseException {

        // For example, 06-22-2014 becomes Jun 22,2014 in an English locale, with no space after
        // the comma.
        DateFormat format1 = new SimpleDateFormat("MM-dd-yyyy");
        Date date = format1.parse(dateStr);
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy");
        return sdf.format(date);
    }

    /**
     * The day is read as local midnight and written back with the device's offset, so 22-06-2014
     * becomes 2014-06-22T00:00:00 followed by that offset. Any failure is logged and gives an
     * empty string.
     */
    @SuppressLint("SimpleDateFormat")
    public String toIsoFromDayFirst(String dateStr) {
        String res = "";
        try {
            Date date = new SimpleDateFormat("dd-MM-yyyy").parse(dateStr);
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            res = df.format(date);
            System.out.println(res);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

        return res;
    }

    /**
     * Takes any caller-supplied input pattern and returns an empty string if parsing fails.
     */
    @SuppressLint("SimpleDateFormat")
    public String toIsoFromPattern(String dateStr, String datePattern) {
        String res = "";
        try {
            Date date = new SimpleDateFormat(datePattern).parse(dateStr);
            // The +0000 is literal pattern text, not a computed offset. The date and time fields
            // are written in the device's default zone.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+0000",Locale.ENGLISH);
            res = df.format(date);
            System.out.println(res);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

        return res;
    }

    /**
     * Works like toIsoFromDayFirst but reads MM-dd-yyyy, so 06-22-2014 gives 2014-06-22T00:00:00
     * followed by the device's offset.
     */
    @SuppressLint("SimpleDateFormat")
    public String toIsoFromMonthFirst(String dateStr) {
        String res = "";
        try {
            Date date = new SimpleDateFormat("MM-dd-yyyy").parse(dateStr);
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            res = df.format(date);
            System.out.println(res);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }

        return res;
    }

    /**
     * Reformats date string.
     */
    @SuppressLint("SimpleDateFormat")
    public String reformatWithPattern(String dateStr, String pattern) {
        // Parses with the pattern and formats back with the same pattern, which normalizes the
        // text. The formatter is lenient by default, so with MM-dd-yyyy, 6-2-2014 becomes
        // 06-02-2014 and 13-01-2014 rolls over to 01-01-2015. A failed parse leaves date null, and
        // formatting it throws.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        Date date = null;
        try {
            date = sdf.parse(dateStr);
        } catch (ParseException e) {
            ErrorLogger.logException(e);
        }
        SimpleDateFormat sdfOutPutToSend = new SimpleDateFormat(pattern);
        return sdfOutPutToSend.format(date);

    }


    /**
     * Formats an ISO 8601-formatted date string with the specified pattern.
     *
     * @param dateStr the ISO 8601-formatted date string.
     */
    public String formatIsoDate(String dateStr, String datePattern) throws Exception {
        // A null, empty or literal null pattern falls back to MMMM dd, yyyy. Parse errors reach
        // the caller, and output uses the default zone and locale.
        String toDatePattern = datePattern;
        if (datePattern == null || datePattern.isEmpty() || datePattern.equals("null"))
            toDatePattern = "MMMM dd, yyyy";

        String fromDatePattern = "yyyy-MM-dd'T'HH:mm:ssZ";
        SimpleDateFormat fromDf = new SimpleDateFormat(fromDatePattern);

        // When the shared app state asks for expiration dates in the user's zone, the parser's
        // zone is taken from a new Calendar, which carries the device's default zone.
        if (AppState.getSharedInstance().isExpirationInUserTz()) {
            fromDf.setTimeZone(java.util.Calendar.getInstance().getTimeZone());
        }

        long dateMillis = fromDf.parse(dateStr).getTime();
        SimpleDateFormat toDf = new SimpleDateFormat(toDatePattern);
        return toDf.format(new Date(dateMillis));
    }

    /**
     * Converts date string to Date object.
     */
    public Date parseDate(String dateStr, String datePattern) throws Exception {
        // Returns the parsed instant as a Date, and parse errors reach the caller.
        String toDatePattern = datePattern;
        if (datePattern == null || datePattern.isEmpty() || datePattern.equals("null"))
            toDatePattern = "MMMM d, yyyy";

        String fromDatePattern = "yyyy-MM-dd'T'HH:mm:ssZ";
        SimpleDateFormat fromDf = new SimpleDateFormat(fromDatePattern);

        if (AppState.getSharedInstance().isExpirationInUserTz()) {
            fromDf.setTimeZone(java.util.Calendar.getInstance().getTimeZone());
        }

        long dateMillis = fromDf.parse(dateStr).getTime();
        SimpleDateFormat toDf = new SimpleDateFormat(toDatePattern);
        return new Date(dateMillis);
    }

    /**
     * Formats the passed in ISO 8601 date string with the given pattern in the UTC time zone.
     *
     * @param dateStr an ISO 8601-formatted date string.
     */
    public String formatIsoInUtc(String dateStr, String pattern) throws Exception {
        // Parsing respects the offset in the string, and output is forced to UTC. For example,
        // 2015-11-02T01:00:00+0800 is 17:00 UTC on the previous day, so it gives November 01, 2015
        // in an English locale.
        String datePattern = pattern;

        if (datePattern == null || datePattern.isEmpty() || datePattern.equals("null")) {
            datePattern = "MMMM dd, yyyy";
        }

        String fromDatePattern = "yyyy-MM-dd'T'HH:mm:ssZ";
        SimpleDateFormat fromDf = new SimpleDateFormat(fromDatePattern);

        long dateMillis = fromDf.parse(dateStr).getTime();

        DateFormat format2 = new SimpleDateFormat(datePattern);
        Date newDate = new Date(dateMillis);
        format2.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format2.format(newDate);
    }


    /**
     * A parse failure is logged and the current time is returned, so the caller cannot tell a
     * failure from now. The +0000 must appear literally in the input. The fields are read in the
     * device's default zone, not UTC.
     */
    @SuppressLint("SimpleDateFormat")
    public Date parseIsoUtc(String dateStr) {
        Date formattedDate = new Date();
        try {
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+0000", Locale.ENGLISH);
            formattedDate = formatter.parse(dateStr);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        return formattedDate;
    }

    /**
     * Returns the corresponding date for the passed in date.
     *
     * @param dateStr the date string, in ISO 8601 format.
     */
    @SuppressLint("SimpleDateFormat")
    public Date parseIso(String dateStr) {
        // Returns null when the string cannot be parsed; isAfter depends on that.
        String fromDatePattern = "yyyy-MM-dd'T'HH:mm:ssZ";
        SimpleDateFormat sdf = new SimpleDateFormat(fromDatePattern);
        Date date = null;
        try {
            date = sdf.parse(dateStr);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        return date;
    }

    /**
     * Returns current date and time in ISO 8601 format with time zone info included.
     * Ex2. "2015-10-10T17:30:56+0800".
     * Ex3. "2015-10-10T17:30:56+0000".
     */
    @SuppressLint("SimpleDateFormat")
    public String nowIso() {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
        return formatter.format(calendar.getTime());
    }

    /**
     * The argument is divided by 60 with integer division before being added as minutes, so "120"
     * adds 2 minutes and "59" adds none. A non-numeric string throws NumberFormatException, which
     * is not caught here.
     */
    @SuppressLint("SimpleDateFormat")
    public String nowIsoPlusMinutes(String mutesString) {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);

        java.util.Calendar calendar = java.util.Calendar.getInstance();
        int minutes = Integer.valueOf(mutesString);
        minutes = minutes / 60;
        calendar.add(java.util.Calendar.MINUTE, minutes);
        return formatter.format(calendar.getTime());
    }


    /**
     * The zone is set to UTC so the written fields match the literal +0000 suffix.
     */
    @SuppressLint("SimpleDateFormat")
    public String nowIsoUtc() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+0000",new Locale("en"));
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    /**
     * Returns a short label for today or a given day, upon taking in an ISO 8601-formatted date string.
     *
     * @param dateStr the ISO 8601-formatted date string.
     */
    public String relativeDayLabel(String dateStr) throws Exception {
        // The string is read without an offset, as local time. Only the year and the day of the
        // year are compared with now.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date date = format.parse(dateStr);
        System.out.println(date);

        Date currentDate = new Date();
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(currentDate);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date);
        int startYear = cal2.get(Calendar.YEAR);
        int endYear = cal1.get(Calendar.YEAR);

        int startDay = cal2.get(Calendar.DAY_OF_YEAR);
        int endDay = cal1.get(Calendar.DAY_OF_YEAR);

        // Only a same-year, same-day-of-year match gives the localized today label. Every other
        // case, including the next day, returns toShortDate of the input.
        if (startYear == endYear) {
            if ((startDay - endDay) == 0) {
                return context.getString(R.string.today);
            } else if ((startDay - endDay) == 1) {
                return toShortDate(dateStr);
            } else {
                return toShortDate(dateStr);
            }
        } else {
            return toShortDate(dateStr);
        }

    }

    /**
     * Returns current date.
     */
    public String today() {
        String dateStr;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            dateStr = sdf.format(new Date());

        } catch (Exception ex) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ErrorLogger.logMessage(pw.toString());
            dateStr = sw.toString();
        }


        return dateStr;
    }

    /**
     * Uses the same MMM d, yyyy pattern as parseShortDate, so that method can read this output
     * back in the same locale.
     */
    public String todayShort() {
        String dateStr;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
            dateStr = sdf.format(new Date());

        } catch (Exception ex) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ErrorLogger.logMessage(pw.toString());
            dateStr = sw.toString();
        }


        return dateStr;
    }

    /**
     * Returns current date, in local time zone, in ISO 8601 format with time zone info included.
     * Ex1. "2015-10-10T17:30:56+0800"
     */
    public String nowIsoLocal() {
        String dateStr;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
            dateStr = sdf.format(new Date());

        } catch (Exception ex) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ErrorLogger.logMessage(pw.toString());
            dateStr = sw.toString();
        }


        return dateStr;
    }

    /**
     * Returns current time in 24-hour format.
     */
    @SuppressLint("SimpleDateFormat")
    public String currentTime() {
        // HH runs from 00 to 23, so a quarter past two in the afternoon at 9 seconds shows as
        // 14:15:09.
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        SimpleDateFormat sdf12Hours = new SimpleDateFormat("HH:mm:ss");
        return sdf12Hours.format(calendar.getTime());
    }

    /**
     * Displays the current time in 24-hour format on the specified text view, updated every second.
     *
     * @param timeTV the text view where the time is to be placed.
     */
    public void startClock(final Context context, final TextView timeTV) {
        // The Timer runs its task on a background thread, first immediately and then every 1000
        // ms. The text is set through runOnUiThread because Android views may only be changed on
        // the UI thread. context must be an Activity, or the cast throws ClassCastException on the
        // timer thread.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timeTV.setText(new DateUtils().currentTime());
                    }
                });
            }
        }, 0, 1 * 1000);
    }

    /**
     * Reads text in the todayShort or formatShortDate shape, such as Mar 15, 2018, in the default
     * locale. Any failure gives null.
     */
    @SuppressLint("SimpleDateFormat")
    public Date parseShortDate(String shortDateStr) {
        Date date;
        try {
            date = new SimpleDateFormat("MMM d, yyyy").parse(shortDateStr);
        } catch (Exception ignored) {
            date = null;
        }
        return date;
    }

    /**
     * The check is an exact match on the string 0, so 00 still goes on to format the epoch. A null
     * string throws NullPointerException because the check runs before the try. Non-numeric text
     * gives -- through the catch.
     */
    @SuppressLint("SimpleDateFormat")
    public String formatTimestamp(String timestampStr) {
        if (timestampStr.equals("0"))
            return "--";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy hh:mm a");
            formatLongDate(new Date(Long.parseLong(timestampStr)).getTime());

            return sdf.format(new Date(Long.parseLong(timestampStr)));
        } catch (Exception ex) {
            return "--";
        }
    }

    /**
     * These aliases only forward. isBefore has exactly the strict-earlier behavior of
     * isOnOrBefore, and formatTimestamp(long) goes through the String version, so 0 also gives --.
     */
    public String formatDate(String dateStr) throws ParseException { return toShortDate(dateStr); }
    public String formatDate(String dateStr, String datePattern) throws Exception { return formatIsoDate(dateStr, datePattern); }
    @SuppressLint("SimpleDateFormat")
    public String formatDate(Date date, String datePattern) { return new SimpleDateFormat(datePattern).format(date); }
    public String getTimeWithTimeZone(String dateStr) throws ParseException { return toTimeWithGmt(dateStr); }
    public String getLocalTime(String dateStr) throws ParseException { return toTime12h(dateStr); }
    public String getLocalDate(String dateStr) throws ParseException { return toMonthDayYear(dateStr); }
    public String getCurrentDate() { return nowIso(); }
    public boolean isBefore(String dateStr, String dateStr2) { return isOnOrBefore(dateStr, dateStr2); }
    public boolean isValidDateTime(String dateStr) { return isValidIsoDateTime(dateStr); }
    public boolean isValidDate(String dateStr, String dateFormat) { return isParsable(dateStr, dateFormat); }
    public String formatTimestamp(long timestampMillis) { return formatTimestamp(String.valueOf(timestampMillis)); }
}
