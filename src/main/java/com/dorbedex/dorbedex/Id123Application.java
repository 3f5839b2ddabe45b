package com.dorbedex.dorbedex;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import com.google.firebase.FirebaseApp;

/**
 * The app's Application. It keeps itself in static fields so code without a Context can reach
 * resources, preferences and system services, and starts Firebase.
 */
public class Id123Application extends Application {
    public static final Companion Companion = new Companion();
    @SuppressLint("StaticFieldLeak")
    public static Id123Application application;
    @SuppressLint("StaticFieldLeak")
    public static Context context;
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        context = this;
        appContext = this;
        FirebaseApp.initializeApp(this);
        AppState.Companion.getInstance();  // the shared state the screens read with AppState.getInstance(), whichever opens first
    }

    public static Id123Application getInstance() {
        return application;
    }

    public static Id123Application getAppContext() {
        return application;
    }

    public static final class Companion {
        private Companion() {
        }

        public Context getContext() {
            return context;
        }

        public Id123Application getApplication() {
            return application;
        }

        public Id123Application getAppContext() {
            return application;
        }
    }
}
