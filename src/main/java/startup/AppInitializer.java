package startup;

import android.content.Context;

import com.google.firebase.FirebaseApp;

/**
 * Starts what the first screen needs before analytics is used: the default FirebaseApp. Calling it
 * again, or after the Application started Firebase, keeps the running instance.
 */
public final class AppInitializer {
    private AppInitializer() {
    }

    public static void init(Context context) {
        FirebaseApp.initializeApp(context.getApplicationContext());
    }
}
