/*
 * Keyed type exposing a string key and a redeclared hashCode.
 */
package util.lookup;

public interface Identifiable<T> extends Keyed{
    public String getKey();
    public int hashCode();
}
