/*
 * Declares a single no-argument refresh method for implementers to provide.
 */
package app.util;

public interface Refreshable
{
    public void refresh();
}
