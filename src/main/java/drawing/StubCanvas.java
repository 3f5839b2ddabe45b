/*
 * Canvas placeholder that DrawParams uses by default. Every operation throws
 * UnsupportedOperationException except e, which forwards to Canvas.DefaultImpls.b. Calls to the
 * throwing methods fail until setCanvas supplies another Canvas.
 */
package drawing;

import d0.Rect;

import e0.Canvas;
import e0.Paint;
import e0.Path;

import hd.Intrinsics;

public final class StubCanvas implements Canvas {
    @Override
    public void a(Path path, int op) {
        // Intrinsics.f runs on the argument before the exception is thrown.
        Intrinsics.f(path, "path");
        throw new UnsupportedOperationException();
    }

    @Override
    public void b(float left, float top, float right, float bottom, Paint paint) {
        Intrinsics.f(paint, "paint");
        throw new UnsupportedOperationException();
    }

    @Override
    public void c(float dx, float dy) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void d() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void e(Rect rect, Paint paint) {
        Canvas.DefaultImpls.b(this, rect, paint);
    }

    @Override
    public void f() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void g() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void h() {
        throw new UnsupportedOperationException();
    }
}
