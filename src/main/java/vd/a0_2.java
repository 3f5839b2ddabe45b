package vd;

import java.io.IOException;

import javax.annotation.Nullable;

// Handles a request passed along a chain and returns its response.
public interface a0_2 {
    /**
     * May throw IOException instead of returning a response.
     */
    i0_2 a(a_2 chain) throws IOException;

    interface a_2 {
        /**
         * Only this member is marked as possibly returning null.
         */
        @Nullable
        l_2 a();

        int b();

        int c();

        g0_2 d();

        int e();

        i0_2 f(g0_2 request) throws IOException;
    }
}
