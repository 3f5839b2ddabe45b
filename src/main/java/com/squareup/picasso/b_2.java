package com.squareup.picasso;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;

class b_2 extends RequestHandler {
    // Length of the "file:///android_asset/" prefix
    private static final int d =
            (ContentResolver.SCHEME_FILE + ":///" + "android_asset" + "/").length();

    private final Object b = new Object();
    private final Context a;
    private AssetManager c;

    b_2(Context context) {
        this.a = context;
    }

    static String j(Request request) {
        return request.uri.toString().substring(d);
    }

    @Override public boolean canHandleRequest(Request request) {
        Uri uri = request.uri;
        // The non-empty check keeps get(0) from failing on a URI with no path.
        return (ContentResolver.SCHEME_FILE.equals(uri.getScheme())
                && !uri.getPathSegments().isEmpty()
                && "android_asset".equals(uri.getPathSegments().get(0)));
    }

    @Override public Result load(Request request, int networkPolicy) throws IOException {
        // The AssetManager is fetched once, on first load, with lock b guarding concurrent first
        // calls.
        if (c == null) {
            synchronized (b) {
                if (c == null) {
                    c = a.getAssets();
                }
            }
        }

        ge.t_2 source = ge.l_2.k(c.open(j(request)));
        return new Result(source, Picasso.LoadedFrom.DISK);
    }
}
