/*
 * compare orders equal sort letters by name, ignoring case. It puts "@" before and "#" after every
 * other letter, checking those cases before the plain compareTo. For example, "@" against "#"
 * gives -1, "Z" against "#" gives -1, and "#" against "A" gives 1.
 */
package sorting;

import java.util.Comparator;

import app.model.Country;

/** Orders countries by their sort letter ("@" first, "#" last), then by name. */
public final class PinyinComparator implements Comparator<Country> {
    @Override
    public int compare(Country o1, Country o2) {
        String a = o1.getSortLetter();
        String b = o2.getSortLetter();
        if (a.equals(b)) {
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
        if (a.equals("@") || b.equals("#")) {
            return -1;
        }
        if (a.equals("#") || b.equals("@")) {
            return 1;
        }
        return a.compareTo(b);
    }
}
