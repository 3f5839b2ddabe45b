/*
 * Downloads the bytes at a URL into memory and decodes them into a Bitmap. It returns null when
 * the download or the decoding fails.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Loads Bitmaps from URLs
 */
public class BitmapLoader {

  private void closeQuietly(final Closeable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (final IOException e) {
        AppUtils.logError("BITMAP", "Could not close stream" + e);
      }
    }
  }

  /**
   * Copies in chunks of up to 4096 bytes until read returns -1; neither stream is closed here.
   */
  private void copyStream(InputStream in, OutputStream out) throws IOException {
    final byte[] buffer = new byte[4096];
    int count;
    while ((count = in.read(buffer)) != -1) {
      out.write(buffer, 0, count);
    }
  }

  public Bitmap loadBitmap(final String imageUri) {
    Bitmap theamBitmap = null;
    BufferedInputStream in = null;
    BufferedOutputStream out = null;
    try {
      in = new BufferedInputStream(new URL(imageUri).openStream(), 4096);
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      out = new BufferedOutputStream(outputStream, 4096);
      copyStream(in, out);
      // The buffered stream must be flushed first so that its last chunk reaches outputStream
      // before the bytes are taken.
      out.flush();
      final byte[] data = outputStream.toByteArray();

      // decodeByteArray yields null for data it cannot decode, and that null is returned as is.
      theamBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
    } catch (final IOException e) {
      // A malformed URL also throws an IOException, so it lands here and the method returns null.
      AppUtils.logError("BITMAP", "Could not load Bitmap from: " + imageUri);
    } finally {
      // Both streams are closed even after a failure; closeQuietly skips a stream that is still
      // null.
      closeQuietly(in);
      closeQuietly(out);
    }
    return theamBitmap;
  }
}
