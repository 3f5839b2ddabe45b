package app.text;

/**
 * Turns a value serialized by Gson back into display text: the characters Gson escapes in HTML
 * mode are restored and the JSON quotes are dropped.
 */
public final class StringCleaner {

    private StringCleaner() {
    }

    public static String clean(String text) {
        return text.replace("\\u003d", "=").replace("\\u0026", "&").replace("\\u0027", "'")
                .replace("\\u003c", "<").replace("\\u003e", ">").replace("\"", "");
    }
}
