/*
 * Single-method callback that hands a message id string to its implementer.
 */
package account;

public interface MessageCallback {
    void onMessage(String messageId);
}
