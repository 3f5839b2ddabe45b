/*
 * Holds a name, an icon and an order value set once by the constructor; only name and icon have
 * getters.
 */
package app.util;

import android.graphics.drawable.Drawable;

public class AppEntry
{
    private String name;
    private Drawable icon;
    private int sortOrder;

    public AppEntry(String name, Drawable icon, int seq)
    {
        this.name = name;
        this.icon = icon;
        this.sortOrder = seq;
    }

    public Drawable getIcon()
    {
        return icon;
    }

    public String getName()
    {
        return name;
    }
}
