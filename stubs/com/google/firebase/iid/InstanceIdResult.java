/* Stand-in (see FirebaseInstanceId): what the push token service answers. */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
