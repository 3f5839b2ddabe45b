/*
 * Declares a Density-based drawing scope plus a static helper that forwards toPx to
 * Density.DefaultImpls.a, with the scope as receiver.
 */
package drawing;

import hd.Intrinsics;

import y0.Density;

public interface DrawScope extends Density {

    public static final class DrawScopeDefaults {

        public static float toPx(DrawScope drawScope, long value) {
            Intrinsics.f(drawScope, "this");
            return Density.DefaultImpls.a(drawScope, value);
        }
    }
}
