package app.ui;

/**
 * Marks a holder that wraps a bound view.
 */
public interface Bindable {
}
