package sorting;

import java.text.Normalizer;

/**
 * Turns a name into the Latin letters it is sorted and indexed under: accents are dropped, so
 * "Åland Islands" files under A.
 */
public final class PinyinConverter {
    private static final PinyinConverter INSTANCE = new PinyinConverter();

    public static PinyinConverter getInstance() {
        return INSTANCE;
    }

    public String convert(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}
