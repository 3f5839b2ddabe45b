/*
 * Decodes the image at the intent's Uri, cuts the largest centred square from it and shows it. The
 * done button writes that square to a cache file and reports the file through AppState. Any
 * failure while loading logs the error and closes the screen before the done button is wired, so
 * done only runs once a bitmap exists. A failed save still finishes, but without setting
 * RESULT_OK.
 */
package com.dorbedex.dorbedex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import app.util.ErrorLogger;
import app.util.LocaleHelper;

import io.id123.unionid.R;

/**
 * Crops the picked image (intent data) to its centre square. Done saves the square as a JPEG in
 * the cache, puts its Uri in AppState.imageUri and returns RESULT_OK (callers use request 16).
 */
public final class CropperActivity extends AppCompatActivity {

    private Bitmap bitmap;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.setLocale(newBase, LocaleHelper.getLanguage(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cropper);
        try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
            // decodeStream returns null for data it cannot decode. The exception that follows on
            // the next line is caught below and closes the screen.
            Bitmap source = BitmapFactory.decodeStream(in);
            // Example: a 1200x800 image gives side 800 and offsets (200, 0), keeping the middle
            // 800x800.
            int side = Math.min(source.getWidth(), source.getHeight());
            bitmap = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
            ((ImageView) findViewById(R.id.crop_image)).setImageBitmap(bitmap);
        } catch (Exception e) {
            ErrorLogger.logException(e);
            finish();
            return;
        }
        findViewById(R.id.crop_done).setOnClickListener(v -> done());
    }

    private void done() {
        // The same file name is used each time, so every save overwrites the previous crop.
        File file = new File(getCacheDir(), "cropped_photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            AppState.getSharedInstance().setImageUri(Uri.fromFile(file));
            setResult(RESULT_OK);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        finish();
    }
}
