/*
 * Title-cases the first character of each whitespace-separated word in a string and leaves every
 * other character as it is.
 */
package app.util;

import android.text.TextUtils;

public class TextCapitalizer {

    private static String capitalize(String str, char... delimiters) {
        // A null delimiter array means whitespace and maps to -1. An empty array means no
        // delimiters, so the input is returned unchanged, as are null and empty strings.
        final int delimLen = (delimiters == null ? -1 : delimiters.length);
        if (TextUtils.isEmpty(str) || delimLen == 0) {
            return str;
        }
        char[] buffer = str.toCharArray();
        boolean capitalizeNext = true;
        for (int i = 0; i < buffer.length; i++) {
            char ch = buffer[i];
            if (isDelimiter(ch, delimiters)) {
                capitalizeNext = true;
            } else if (capitalizeNext) {
                // Only the first character of a word changes: "hello wORLD" becomes "Hello WORLD".
                buffer[i] = Character.toTitleCase(ch);
                capitalizeNext = false;
            }
        }
        return new String(buffer);
    }

    public static String capitalizeWords(String str) {
        // Passes a null array, so isDelimiter treats whitespace as the word separator.
        return capitalize(str, (char[]) null);
    }

    // With no delimiters given, whitespace separates words.
    private static boolean isDelimiter(char ch, char[] delimiters) {
        if (delimiters == null) {
            return Character.isWhitespace(ch);
        }
        for (char delimiter : delimiters) {
            if (ch == delimiter) {
                return true;
            }
        }
        return false;
    }
}
