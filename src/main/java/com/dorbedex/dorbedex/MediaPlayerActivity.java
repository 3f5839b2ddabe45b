/*
 * Plays a video in a VideoView with standard media controls, taking its URL from the launching
 * Intent and looping it once it is prepared. Both on create and on back, it sets the app's
 * lock-on-resume flag and AppState's pending-lock flag to false. On back it also clears the
 * external-screen flag, so those flags are off while the player runs and after it closes.
 */
package com.dorbedex.dorbedex;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

import app.util.LocaleHelper;
import app.util.AppState;

import io.id123.unionid.R;

import kotlin.text.StringsKt;

public final class MediaPlayerActivity extends AppCompatActivity {
    /**
     * Stays at its initial value until readVideoUrl finds extras, and is read only in
     * setupVideoView.
     */
    private String videoUrl = "";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.setLocale(newBase, LocaleHelper.getLanguage(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLifecycle.Companion.setLockOnResume(false);
        AppState.lockPending = Boolean.FALSE;
        String packageName = getApplicationContext().getPackageName();
        // Screenshots are blocked except on staging builds whose package also contains "stage"
        if (StringsKt.startsWith(packageName, "staging", true)) {
            if (!StringsKt.startsWith(getApplicationContext().getPackageName(), "stage", true)) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_media_player);
        readVideoUrl();
        setupVideoView();
    }

    private void readVideoUrl() {
        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            String url = extras.getString("VIDEO_URL");
            // If extras exist but have no VIDEO_URL key, requireNonNull throws and onCreate fails.
            // Without any extras, the field keeps its initial value.
            videoUrl = Objects.requireNonNull(url);
        }
    }

    private void setupVideoView() {
        VideoView videoView = (VideoView) findViewById(R.id.video);
        videoView.setVideoURI(Uri.parse(videoUrl));
        videoView.setMediaController(new MediaController(this));
        // Playback starts only after preparation, and looping restarts the clip at its end until
        // the user leaves.
        videoView.setOnPreparedListener(player -> {
            player.setLooping(true);
            videoView.start();
        });
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() handles the default back first, and the flags are reset afterwards
        // within the same call.
        super.onBackPressed();
        AppLifecycle.Companion lifecycle = AppLifecycle.Companion;
        lifecycle.setLockOnResume(false);
        AppState.lockPending = Boolean.FALSE;
        lifecycle.setExternalScreenOpen(false);
    }
}
