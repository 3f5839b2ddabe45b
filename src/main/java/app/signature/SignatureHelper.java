/*
 * Keeps signature images as PNG files in the app's private files directory, with every public call
 * mapped onto a few private file helpers. Draft file names come from the DEVICE_TOKEN preference,
 * read on each call, so they follow that token; issued-card files are named from the card id.
 * saveSignature captures a drawing from the canvas, cacheSignatureBitmap stores an image shown
 * elsewhere, and persistSignature copies whichever draft exists to the card file, preferring the
 * text image. Many public methods are aliases that forward to one of these.
 */
package app.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torrevel.SignatureCanvas;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.account.SharedPreferenceData;
import app.util.AppUtils;
import app.util.ErrorLogger;

/**
 * Stores signatures as PNG files in the app's files folder. While a card is being filled in, the
 * signature is kept per device token: the drawn one ("token_drawn.png") and the text one, which is
 * also the cached image of whatever signature was last shown ("token.png"). Once a card is issued
 * the signature is kept under the card id ("signature_cardId.png"). sampleSize 2 loads half size.
 */
public class SignatureHelper {

    /**
     * With text true the name is token.png, otherwise token_drawn.png; for example token abc gives
     * abc.png and abc_drawn.png.
     */
    private static File draftFile(Context context, SharedPreferenceData preferences, boolean text) {
        String token = preferences.getValue(context, "DEVICE_TOKEN");
        return new File(context.getFilesDir(), text ? token + ".png" : token + "_drawn.png");
    }

    /**
     * For card id 42 this is signature_42.png in the files directory; the id is used as given.
     */
    private static File cardFile(Context context, String cardId) {
        return new File(context.getFilesDir(), "signature_" + cardId + ".png");
    }

    /**
     * Returns null both when the file is absent and when BitmapFactory cannot decode it.
     * inSampleSize 2 halves each side, so a 600x200 file loads as 300x100; values of 1 or less
     * load at full size.
     */
    private static Bitmap decode(File file, int sampleSize) {
        if (!file.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * A null bitmap writes nothing and leaves any existing file in place; write failures are only
     * logged, so callers cannot tell whether the file was written.
     */
    private static void write(Bitmap bitmap, File file) {
        if (bitmap == null) {
            return;
        }
        // PNG is lossless and ignores the quality value; try-with-resources closes the stream even
        // when compress throws.
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private static void copy(File from, File to) {
        // Streams the bytes in 8 KB chunks and overwrites the target; a missing source or an
        // unwritable target is only logged.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    // Draft signature of the card being filled in.

    public boolean hasDrawnSignature(Context context, SharedPreferenceData preferences) {
        // Only the file's existence is checked, not whether it decodes.
        return draftFile(context, preferences, false).exists();
    }

    public boolean hasDrawSignature(Context context, SharedPreferenceData preferences) {
        return hasDrawnSignature(context, preferences);
    }

    public boolean hasSignature(Context context, SharedPreferenceData preferences) {
        return hasDrawnSignature(context, preferences);
    }

    public boolean hasSavedSignature(Context context, SharedPreferenceData preferences) {
        return hasDrawnSignature(context, preferences);
    }

    public boolean hasTextSignature(Context context, SharedPreferenceData preferences) {
        return draftFile(context, preferences, true).exists();
    }

    public boolean hasTypedSignature(Context context, SharedPreferenceData preferences) {
        return hasTextSignature(context, preferences);
    }

    public boolean hasDigitalSignature(Context context, SharedPreferenceData preferences) {
        return hasTextSignature(context, preferences);
    }

    public boolean hasCardSignature(Context context, SharedPreferenceData preferences) {
        return hasTextSignature(context, preferences);
    }

    /** text picks the text (cached) image, otherwise the drawn one; null when it is not stored. */
    public Bitmap loadSignatureBitmap(Context context, SharedPreferenceData preferences, int sampleSize, boolean text) {
        return decode(draftFile(context, preferences, text), sampleSize);
    }

    public Bitmap getSignatureBitmap(Context context, SharedPreferenceData preferences, int sampleSize, boolean text) {
        return loadSignatureBitmap(context, preferences, sampleSize, text);
    }

    public void resetSignatureState(Context context, SharedPreferenceData preferences, boolean text) {
        // File.delete returns false when there is no file and the result is ignored, so resetting
        // an absent draft does nothing.
        draftFile(context, preferences, text).delete();
    }

    public void resetSignature(Context context, SharedPreferenceData preferences, boolean text) {
        resetSignatureState(context, preferences, text);
    }

    public void deleteSignature(Context context, SharedPreferenceData preferences, boolean text) {
        resetSignatureState(context, preferences, text);
    }

    /**
     * Writes what the canvas shows as the drawn signature. When editing, the cached image is
     * dropped, since it is shown before a drawn one and would hide the new drawing.
     */
    public void saveSignature(Context context, SignatureCanvas signatureCanvas, boolean editing) {
        // The bitmap takes the canvas's current size, so this must run after the canvas is laid
        // out; a zero width or height makes createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(signatureCanvas.getWidth(), signatureCanvas.getHeight(), Bitmap.Config.ARGB_8888);
        // draw(Canvas) renders what the signature canvas shows into the new bitmap.
        signatureCanvas.draw(new Canvas(bitmap));
        SharedPreferenceData preferences = new SharedPreferenceData();
        write(bitmap, draftFile(context, preferences, false));
        if (editing) {
            // Only when editing; otherwise a cached text image stays, and persistSignature keeps
            // preferring it over the new drawing.
            draftFile(context, preferences, true).delete();
        }
    }

    public void cacheSignatureBitmap(Context context, Bitmap bitmap) {
        // Overwrites the text draft file for the current token; a null bitmap leaves it unchanged.
        write(bitmap, draftFile(context, new SharedPreferenceData(), true));
    }

    public void cacheSignatureImage(Context context, Bitmap bitmap) {
        cacheSignatureBitmap(context, bitmap);
    }

    public void deleteSignatureFiles(Context context) {
        SharedPreferenceData preferences = new SharedPreferenceData();
        // Both draft files of the current token are removed; files kept under card ids are not
        // touched.
        draftFile(context, preferences, false).delete();
        draftFile(context, preferences, true).delete();
    }

    public void clearSignatureFile(Context context) {
        deleteSignatureFiles(context);
    }

    // Signature of an issued card.

    public boolean hasCardSignature(Context context, String cardId) {
        return cardFile(context, cardId).exists();
    }

    public boolean hasSignature(Context context, String cardId) {
        return hasCardSignature(context, cardId);
    }

    public boolean hasSavedSignature(Context context, String cardId) {
        return hasCardSignature(context, cardId);
    }

    public boolean isSignatureAllowed(Context context, String cardId) {
        return hasCardSignature(context, cardId);
    }

    public Bitmap loadCardSignatureBitmap(Context context, int sampleSize, String cardId) {
        return decode(cardFile(context, cardId), sampleSize);
    }

    public Bitmap loadSavedSignatureBitmap(Context context, int sampleSize, String cardId) {
        return loadCardSignatureBitmap(context, sampleSize, cardId);
    }

    public Bitmap getSignatureBitmap(Context context, int sampleSize, String cardId) {
        return loadCardSignatureBitmap(context, sampleSize, cardId);
    }

    public Bitmap loadSignature(Context context, int sampleSize, String cardId) {
        return loadCardSignatureBitmap(context, sampleSize, cardId);
    }

    public Bitmap findSignature(Context context, int sampleSize, String cardId) {
        return loadCardSignatureBitmap(context, sampleSize, cardId);
    }

    /** Keeps the draft signature (the cached image, else the drawn one) under the card id. */
    public void persistSignature(Context context, String cardId) {
        SharedPreferenceData preferences = new SharedPreferenceData();
        // The text image is tried first and the drawn file only when there is no text file; when
        // neither exists no copy is made and any older card file stays.
        File source = draftFile(context, preferences, true);
        if (!source.exists()) {
            source = draftFile(context, preferences, false);
        }
        if (source.exists()) {
            // A byte copy, not a re-encode, so the card file is an exact copy of the draft PNG.
            copy(source, cardFile(context, cardId));
        }
    }

    public void saveSignature(Context context, String cardId) {
        persistSignature(context, cardId);
    }

    public void removeCardSignature(Context context, String cardId) {
        cardFile(context, cardId).delete();
    }

    public void openDigitalSignature(Context context, Fragment fragment, String tag) {
        // The context must be a FragmentActivity or the cast throws ClassCastException; the
        // fragment replaces the container's content and goes on the back stack under tag.
        AppUtils.openFragmentNoExtras(fragment, (FragmentActivity) context, tag);
    }

    public void openSignatureScreen(Context context, Fragment fragment, String tag) {
        openDigitalSignature(context, fragment, tag);
    }
}
