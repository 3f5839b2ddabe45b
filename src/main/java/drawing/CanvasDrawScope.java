/*
 * Provides a drawing scope whose density queries and pixel conversion all read from one mutable
 * DrawParams holder. The constructor fills the holder with defaults through mask 15. It also
 * creates a DrawContext whose transform is built from that context object. Callers can replace
 * density, layout direction, canvas and size through the DrawParams setters. Later calls to e,
 * getDensity and n then see the new density.
 */
package drawing;

import d0.Size;

import e0.Canvas;

import hd.DefaultConstructorMarker;
import hd.Intrinsics;

import y0.Density;
import y0.LayoutDirection;

public final class CanvasDrawScope implements DrawScope {
    /**
     * Created once and never replaced; only its contents change, through the setters.
     */
    private final CanvasDrawScope.DrawParams drawParams;
    private final DrawContext drawContext;

    public CanvasDrawScope() {
        // Mask 15 is binary 1111, so all four arguments are replaced: the default density, Ltr, a
        // new StubCanvas and Size.a.b(). The nulls and 0L passed here are ignored.
        this.drawParams = new CanvasDrawScope.DrawParams((Density) null, (LayoutDirection) null, (Canvas) null, 0L, 15, (DefaultConstructorMarker) null);
        this.drawContext = (DrawContext) (new DrawContext() {
            // Here this refers to the anonymous DrawContext, not the enclosing CanvasDrawScope.
            private final ContextTransform transform = DrawScopeUtils.createTransform(this);
        });
    }

    public DrawParams getDrawParams() {
        return this.drawParams;
    }

    @Override
    public float e() {
        // Reads the density current at call time, so a setDensity call changes this result.
        return this.drawParams.getDensity().e();
    }

    @Override
    public float getDensity() {
        return this.drawParams.getDensity().getDensity();
    }

    @Override
    public float n(long value) {
        // Forwards with this scope as the receiver, so the conversion uses the same current
        // density.
        return DrawScope.DrawScopeDefaults.toPx(this, value);
    }

    /**
     * Mutable holder. equals and hashCode read the current field values, so changing a field after
     * storing the object as a map key changes its hash.
     */
    public static final class DrawParams {

        private Density density;
        private LayoutDirection layoutDirection;
        private Canvas canvas;
        private long size;

        public final Density component1() {
            return this.density;
        }

        public final LayoutDirection component2() {
            return this.layoutDirection;
        }

        public final Canvas component3() {
            return this.canvas;
        }

        public final long component4() {
            return this.size;
        }

        public String toString() {
            return "DrawParams(density=" + this.density + ", layoutDirection=" + this.layoutDirection
                    + ", canvas=" + this.canvas + ", size=" + Size.h(this.size) + ")";
        }

        /**
         * Each field's hashCode is called directly, so a null density, direction or canvas throws
         * NullPointerException. Example: hashes 1, 2 and 3 with Size.g of 4 give
         * ((1*31+2)*31+3)*31+4 = 31810.
         */
        public int hashCode() {
            return ((this.density.hashCode() * 31 + this.layoutDirection.hashCode()) * 31
                    + this.canvas.hashCode()) * 31 + Size.g(this.size);
        }

        /**
         * The same instance returns true at once. Otherwise both objects must be DrawParams,
         * layoutDirection is compared by reference, and density, canvas and size go through
         * Intrinsics.a and Size.d.
         */
        public boolean equals(Object other) {
            if (this != other) {
                if (other instanceof CanvasDrawScope.DrawParams) {
                    CanvasDrawScope.DrawParams params = (CanvasDrawScope.DrawParams) other;
                    if (Intrinsics.a(this.density, params.density) && this.layoutDirection == params.layoutDirection
                            && Intrinsics.a(this.canvas, params.canvas) && Size.d(this.size, params.size)) {
                        return true;
                    }

                    return false;
                }

                return false;
            } else {
                return true;
            }
        }

        public final Density getDensity() {
            return this.density;
        }

        public final void setDensity(Density density) {
            Intrinsics.f(density, "<set-?>");
            this.density = density;
        }

        public final void setLayoutDirection(LayoutDirection layoutDirection) {
            Intrinsics.f(layoutDirection, "<set-?>");
            this.layoutDirection = layoutDirection;
        }

        public final void setCanvas(Canvas canvas) {
            Intrinsics.f(canvas, "<set-?>");
            this.canvas = canvas;
        }

        public final void setSize(long size) {
            this.size = size;
        }

        /**
         * Stores the values exactly as given; outside code constructs through the two public
         * marker constructors.
         */
        private DrawParams(Density density, LayoutDirection layoutDirection, Canvas canvas, long size) {
            this.density = density;
            this.layoutDirection = layoutDirection;
            this.canvas = canvas;
            this.size = size;
        }

        // Each set bit of mask replaces the matching argument with its default.
        public DrawParams(Density density, LayoutDirection layoutDirection, Canvas canvas, long size, int mask,
                DefaultConstructorMarker marker) {
            // Example: mask 5 sets bits 1 and 4, so only density and canvas are replaced and the
            // passed direction and size are kept.
            this((mask & 1) != 0 ? DrawScopeUtils.defaultDensity() : density,
                    (mask & 2) != 0 ? LayoutDirection.Ltr : layoutDirection,
                    (mask & 4) != 0 ? new StubCanvas() : canvas,
                    (mask & 8) != 0 ? Size.a.b() : size, null);
        }

        /**
         * Forwards to the private constructor. The mask constructor reaches it through this one
         * with a null marker.
         */
        public DrawParams(Density density, LayoutDirection layoutDirection, Canvas canvas, long size,
                DefaultConstructorMarker marker) {
            this(density, layoutDirection, canvas, size);
        }
    }
}
