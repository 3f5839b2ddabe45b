/*
 * Builds arrays with the same runtime component type as a reference array, and rejects end indices
 * past size.
 */
package app.array

fun <T> newArray(reference: Array<T>, size: Int): Array<T> {
  return java.lang.reflect.Array.newInstance(reference.javaClass.componentType, size) as Array<T>
}

fun checkToIndex(toIndex: Int, size: Int) {
  if (toIndex > size) {
    throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
  }
}
