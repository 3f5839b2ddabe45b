/*
 * Builds a TrustManagerFactory for the default algorithm and returns the first X509 trust manager
 * it offers.
 */
package app.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustManagers {

  // Returns the platform's default X509 trust manager, or null if none is found.
  public static X509TrustManager getDefaultTrustManager() {
    try {
      final TrustManagerFactory factory = TrustManagerFactory.getInstance(
          TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore makes the factory use the system's default trust store.
      factory.init((KeyStore) null);
      // The first X509TrustManager found is returned, and trust managers of other kinds are
      // skipped.
      for (final TrustManager trustManager : factory.getTrustManagers()) {
        if (trustManager instanceof X509TrustManager) {
          return (X509TrustManager) trustManager;
        }
      }
      return null;
    } catch (final NoSuchAlgorithmException e) {
      // Lookup failures are swallowed and reported as null, so callers must check for null.
      return null;
    } catch (final KeyStoreException e) {
      return null;
    }
  }
}
