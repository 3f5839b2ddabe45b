package authtoken;

import com.google.android.gms.tasks.Task;

/**
 * Supplies a token and accepts listeners for it.
 */
public interface TokenProvider {

  interface TokenListener {
    void onTokenReceived(final String token);
  }

  String getToken();

  Task<String> requestToken();

  void addTokenListener(final TokenListener listener);
}
