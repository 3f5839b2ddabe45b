/*
 * Single-method callback that receives the newly selected index as an int.
 */
package app.util;

public interface IndexChangeListener {
  void onIndexChanged(int selectedIndex);
}
