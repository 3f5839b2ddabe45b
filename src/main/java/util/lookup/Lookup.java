/*
 * Key-to-value lookup whose entries() returns an Entry combining Resolver and Indexed.
 */
package util.lookup;

import mapping.Indexed;

public interface Lookup<T, R> extends Variable<R>, Indexed<T, R> {
    public R get(T key);

    public Entry<T, R> entries();

    public static interface Entry<T, R> extends Resolver, Indexed<T, R> {}
}
