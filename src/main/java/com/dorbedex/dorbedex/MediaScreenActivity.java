/*
 * Opens a horizontal, snapping image pager over the media list passed in the launching intent. The
 * base context is wrapped in the saved language before anything inflates, and the window is marked
 * secure. The list goes straight to MediaImageAdapter, and the pager then jumps to the requested
 * index.
 */
package com.dorbedex.dorbedex;

import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.account.OrderedUrl;
import app.dashboard.MediaImageAdapter;
import app.util.LocaleHelper;

import io.id123.unionid.R;

/**
 * Shows a card's media images (extra MEDIA_LIST) full screen, one per page, starting at the
 * image given by SELECT_DATA_POSITION.
 */
public final class MediaScreenActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping here, before onCreate, means every resource and layout read later uses the
        // saved language.
        super.attachBaseContext(LocaleHelper.setLocale(newBase, LocaleHelper.getLanguage(newBase)));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps these images out of screenshots and screen recordings.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_media_screen);
        List<OrderedUrl> media = (List<OrderedUrl>) getIntent().getSerializableExtra("MEDIA_LIST");
        RecyclerView mediaList = findViewById(R.id.media_list);
        mediaList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        new PagerSnapHelper().attachToRecyclerView(mediaList);
        mediaList.setAdapter(new MediaImageAdapter(this, media));
        // Without the extra, the pager opens on the first image, index 0.
        mediaList.scrollToPosition(getIntent().getIntExtra("SELECT_DATA_POSITION", 0));
    }
}
