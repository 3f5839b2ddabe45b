/*
 * Holds a width and height pair that compares and hashes by value, so equal sizes can serve as map
 * keys; toString joins the two with an "x", as in 3x5.
 */
package codewriter;

/**
 * <p>A simple, immutable, two-dimensional integer dimension; that is,
 * a pair of {@code (width,height)}.</p>
 */
public final class Dimension {

    private final int width;
    private final int height;

    public Dimension(int width, int height) {
        // Either side below zero throws IllegalArgumentException with no message, while zero is
        // accepted.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException();
        }
        this.width = width;
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Dimension) {
            Dimension d = (Dimension) other;
            return width == d.width && height == d.height;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // For example, 2x3 hashes to 2*32713+3 = 65429; very large widths wrap around the int
        // range.
        return width * 32713 + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }

}
