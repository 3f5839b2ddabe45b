package p3;

import android.graphics.Path;

/**
 * One pen stroke of a drawn signature: its colour, width in pixels and path.
 */
public class Stroke {
    private final int color;
    private final int width;
    private final Path path;

    public Stroke(int color, int width, Path path) {
        this.color = color;
        this.width = width;
        this.path = path;
    }

    public int getColor() {
        return color;
    }

    public int getWidth() {
        return width;
    }

    public Path getPath() {
        return path;
    }
}
