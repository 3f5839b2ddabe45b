package com.dorbedex.dorbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import io.id123.unionid.R;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {
    /** The player plays the VIDEO_URL it is opened with (as the notification screens open it), in a loop. */
    @Test
    public void playsTheGivenVideoInALoop() {
        String url = "https://media.northfield.example/welcome.mp4";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPlayerActivity.class).putExtra("VIDEO_URL", url);
        VideoView video = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get().findViewById(R.id.video);

        assertEquals(url, shadowOf(video).getVideoURIString());
        MediaPlayer player = new MediaPlayer();  // the device's player, once it has the video ready
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        assertTrue(player.isLooping());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }
}
