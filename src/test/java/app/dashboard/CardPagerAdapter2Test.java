package app.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import app.barcode.BarcodeGeneratorTest;
import app.model.user.EventBusProvider;
import com.dorbedex.dorbedex.DashboardNativeActivity;
import io.id123.unionid.BackendTest;
import io.id123.unionid.R;

public class CardPagerAdapter2Test extends BackendTest {

    /** The code a card page shows (its QR/Aztec or its linear barcode view), or null while none is drawn. */
    private static ImageView shownCode(View page) {
        for (int id : new int[]{R.id.qrcode_image, R.id.barcode_image}) {
            ImageView code = page.findViewById(id);
            if (code.getVisibility() == View.VISIBLE && code.getDrawable() instanceof BitmapDrawable) return code;
        }
        return null;
    }

    private static Result read(ImageView code) {
        try {
            return BarcodeGeneratorTest.read(((BitmapDrawable) code.getDrawable()).getBitmap());
        } catch (Exception e) {
            return null;
        }
    }

    /** What a scanner reads from each card page's code: format to text. */
    private static Map<BarcodeFormat, String> codesShown(ViewPager pager) {
        Map<BarcodeFormat, String> shown = new HashMap<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView code = shownCode(pager.getChildAt(i));
            Result read = code == null ? null : read(code);
            if (read != null) shown.put(read.getBarcodeFormat(), read.getText());
        }
        return shown;
    }

    /** Barcodes: each card page draws its card's code in the type the card names; a tap shows it full screen for 30 s. */
    @Test
    public void eachCardPageDrawsItsCodeAndATapShowsItFullScreenFor30Seconds() {
        signIn("ana.lee@northfield.example", "Ana", "Lee");
        addCard("ana.lee@northfield.example", "NFU-STU");  // code128, student id S1001
        addCard("ana.lee@northfield.example", "RFC-MEM");  // qrcode, member e-mail
        ViewPager pager = launchDashboard().findViewById(R.id.view_pager);
        Map<BarcodeFormat, String> expected = Map.of(BarcodeFormat.CODE_128, "S1001", BarcodeFormat.QR_CODE, "ana.lee@northfield.example");
        await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
        await(() -> codesShown(pager).equals(expected));

        View current = pager.getChildAt(pager.getCurrentItem());  // pages are added in order, from the first card
        ImageView code = shownCode(current);
        code.performClick();

        View full = current.findViewById(R.id.layout_barcode_full_view);
        assertEquals(View.VISIBLE, full.getVisibility());
        String value = read(code).getText();
        assertEquals(value, read(current.findViewById(R.id.img_barcode)).getText());
        assertEquals(value, ((TextView) current.findViewById(R.id.tv_barcode_value)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(View.GONE, full.getVisibility());
    }

    /** A card page that goes, here with the dashboard, no longer hears the bus. */
    @Test
    public void aCardPageThatGoesNoLongerHearsTheBus() {
        signIn("bo.kim@northfield.example", "Bo", "Kim");
        addCard("bo.kim@northfield.example", "RFC-MEM");
        ActivityController<DashboardNativeActivity> controller = Robolectric.buildActivity(DashboardNativeActivity.class, launch()).setup();
        ViewPager pager = controller.get().findViewById(R.id.view_pager);
        await(() -> pager.getChildCount() > 0 && pager.getChildAt(0).<ViewPager>findViewById(R.id.view_pager).getAdapter() instanceof CardPagerAdapter);
        Object page = pager.getChildAt(0).<ViewPager>findViewById(R.id.view_pager).getAdapter();

        controller.pause().stop().destroy();
        assertThrows(IllegalArgumentException.class, () -> EventBusProvider.getBus().unregister(page));
    }
}
