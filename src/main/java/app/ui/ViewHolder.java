/*
 * Keeps the View given at construction in a final field.
 */
package app.ui;

import android.view.View;

public final class ViewHolder implements Bindable {
    private final View view;

    public ViewHolder(View view) {
        this.view = view;
    }
}
