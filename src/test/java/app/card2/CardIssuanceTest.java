package app.card2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;


import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.database.IdeeDatabaseHelper;
import io.id123.unionid.R;

/** Jobs 69–73: a signed-in user adds a card from the dashboard's add-card button, step by step. */
public class CardIssuanceTest extends AddCardFlow {
    /** The Library Card form of Maple Grove Academy (self-issued, no questions), filled in. */
    private Fragment libraryCardForm(String user) {
        Fragment form = pickTemplate(pickOrganisation(user, "Maple"), "Library Card");
        type(form, R.id.rv_confirmation_fields, "Ana", "Lee", "4021337");
        return form;
    }

    /**
     * Maple Grove Academy's Student ID up to its photo step: the membership questions answered (the school's record), the
     * school's details shown in the form.
     */
    private Fragment studentIdPhotoStep(String user) {
        Fragment questions = pickTemplate(pickOrganisation(user, "Maple"), "Student ID");
        type(questions, R.id.rv_authentication_fields, "M4001", "Lee");
        questions.getView().findViewById(R.id.next_button).performClick();
        Fragment form = after(questions);
        form.getView().findViewById(R.id.next_button).performClick();
        return after(form);
    }

    /** The photo step with a photo taken with the camera and accepted. */
    private Fragment photoTaken(Fragment photo) {
        com.camera.overlay.CameraOverlayActivityTest.device();
        photo.getView().findViewById(R.id.btn_upload_photo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);  // "Take photo"
        com.camera.overlay.CameraOverlayActivity camera = started(dashboard, com.camera.overlay.CameraOverlayActivity.class);
        com.camera.overlay.CameraOverlayActivityTest.capture(camera);
        returnResult(dashboard, camera);
        photo.getView().findViewById(R.id.text_accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return photo;
    }

    /** The organisation's templates are listed; an invite-only one explains itself, another opens its form. */
    @Test
    public void choosingATemplateOpensItsFormAndAnInviteOnlyOneSaysSo() {
        Fragment templates = pickOrganisation("bea@example.com", "Maple");
        assertTrue(templates instanceof CardTemplateListFragment);
        assertEquals(3, ((RecyclerView) templates.getView().findViewById(R.id.recycler_view)).getChildCount());

        Fragment inviteOnly = pickTemplate(templates, "Staff Badge");
        assertEquals("This card is by invitation only.",
                ((TextView) inviteOnly.getView().findViewById(R.id.text_view_error_msg)).getText().toString());

        dashboard.getSupportFragmentManager().popBackStack();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment form = pickTemplate(screen(), "Library Card");
        assertTrue(form instanceof CardEditFragment);
        assertEquals("First name", ((TextView) rows(form, R.id.rv_confirmation_fields).get(0).findViewById(R.id.edit_text_header)).getText().toString());
    }

    /** In Spanish, the new card's form names its step as adding a card; it compares the title in the app's language. */
    @Test
    public void inSpanishTheNewCardsFormAsksForTheCardsDetails() {
        new app.account.SharedPreferenceData().putString(org.robolectric.RuntimeEnvironment.getApplication(), "LOCALE", "es");
        Fragment form = pickTemplate(pickOrganisation("eva@example.com", "Maple"), "Library Card");
        assertEquals("Añadir tarjeta", dashboard.getString(R.string.add_card_header));
        assertEquals(dashboard.getString(R.string.enter_your_card_details), ((TextView) form.getView().findViewById(R.id.tv_step_name)).getText().toString());
    }

    /** An empty required field is refused at once; a value the server refuses shows its error on that field's row. */
    @Test
    public void theFormRefusesAnEmptyRequiredFieldAndShowsEachServerErrorOnItsRow() {
        Fragment form = libraryCardForm("cara@example.com");
        type(form, R.id.rv_confirmation_fields, "");
        form.getView().findViewById(R.id.next_button).performClick();
        assertEquals(dashboard.getString(R.string.minimum_length_error), answerDialog());
        assertTrue(screen() == form);

        type(form, R.id.rv_confirmation_fields, "Ana", null, null, null, "call me");
        form.getView().findViewById(R.id.next_button).performClick();
        TextView phoneError = rows(form, R.id.rv_confirmation_fields).get(4).findViewById(R.id.tv_error_text);
        await(() -> phoneError.getVisibility() == View.VISIBLE);
        assertEquals("Phone must be a phone number.", phoneError.getText().toString());

        type(form, R.id.rv_confirmation_fields, null, null, null, null, "+1 555 0101");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));  // a second tap, not a double tap
        form.getView().findViewById(R.id.next_button).performClick();
        assertTrue(after(form) instanceof CardCreateFragment);
    }

    /** The summary, then the card's terms, then agreeing issues the card; the user is back on the dashboard with it. */
    @Test
    public void confirmingAndAgreeingToTheTermsPutsTheCardOnTheDashboard() {
        Fragment form = libraryCardForm("dan@example.com");
        form.getView().findViewById(R.id.next_button).performClick();
        Fragment confirm = after(form);
        assertEquals("4021337", ((TextView) rows(confirm, R.id.rv_confirmation_fields).get(2).findViewById(R.id.tv_field_value)).getText().toString());

        confirm.getView().findViewById(R.id.add_card_button).performClick();
        WebView terms = confirm.getView().findViewById(R.id.web_view_add_request);
        String page = shadowOf(terms).getLastLoadedUrl();
        assertTrue(page, page.startsWith(server.regionWebBase("us") + "/terms/MGA-LIB?app="));
        shadowOf(terms).getWebViewClient().onPageFinished(terms, page);
        TextView agree = confirm.getView().findViewById(R.id.add_card_button);
        assertEquals(dashboard.getString(R.string.agree_button), agree.getText().toString());
        agree.performClick();

        await(() -> screen() == null);
        ViewPager cards = dashboard.findViewById(R.id.view_pager);
        await(() -> cards.getAdapter() != null && cards.getAdapter().getCount() == 2);
        assertEquals("Library Card", IdeeDatabaseHelper.getInstance(dashboard).getCardsFromJson("us").get(0).getCardName());
    }

    /** The photo step refuses to go on without a photo; one taken with the camera goes up with the step. */
    @Test
    public void thePhotoTakenForTheCardIsUploadedWithItsStep() {
        com.camera.overlay.CameraOverlayActivityTest.device();
        Fragment photo = studentIdPhotoStep("eve@example.com");
        assertTrue(photo instanceof CreateCardUploadPhotoFragment);
        photo.getView().findViewById(R.id.next_button).performClick();
        assertEquals(dashboard.getString(R.string.please_provide_photo_for_your_card), snackbar(dashboard));

        photoTaken(photo).getView().findViewById(R.id.next_button).performClick();
        Fragment signature = after(photo);
        assertTrue(signature instanceof CreateCardAddSignatureFragment);
        assertTrue(((app.account.Card) signature.requireArguments().getParcelable("CARD")).getCardFields().get(0).getFieldValue().contains("/us/web/files/"));
    }

    /** Without a signature the step asks for one; one typed as the screen opens is shown on the summary and kept for the issued card. */
    @Test
    public void aTypedSignatureIsKeptForTheCardAndShownOnTheSummary() {
        Fragment photo = photoTaken(studentIdPhotoStep("finn@example.com"));
        photo.getView().findViewById(R.id.next_button).performClick();
        Fragment signature = after(photo);
        signature.getView().findViewById(R.id.next_button).performClick();
        assertEquals(dashboard.getString(R.string.please_provide_signature_for_your_card), answerDialog());

        signature.getView().findViewById(R.id.linear_add_signature).performClick();
        Fragment field = after(signature);
        ((EditText) field.getView().findViewById(R.id.edtSignature)).setText("Finn Olsen");
        shadowOf(Looper.getMainLooper()).idle();
        field.getView().findViewById(R.id.next_button).performClick();
        await(() -> screen() == signature);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(((android.widget.ImageView) signature.getView().findViewById(R.id.image_view_signature)).getDrawable());

        signature.getView().findViewById(R.id.next_button).performClick();
        Fragment confirm = after(signature);
        assertTrue(confirm instanceof CardCreateFragment);
        assertEquals(View.VISIBLE, confirm.getView().findViewById(R.id.digital_sig_image_vertical).getVisibility());

        confirm.getView().findViewById(R.id.add_card_button).performClick();
        WebView terms = confirm.getView().findViewById(R.id.web_view_add_request);
        shadowOf(terms).getWebViewClient().onPageFinished(terms, shadowOf(terms).getLastLoadedUrl());
        confirm.getView().findViewById(R.id.add_card_button).performClick();
        await(() -> screen() == null && !IdeeDatabaseHelper.getInstance(dashboard).getCardsFromJson("us").isEmpty());
        String issued = IdeeDatabaseHelper.getInstance(dashboard).getCardsFromJson("us").get(0).getCardId();
        assertTrue(new app.signature.SignatureHelper().hasCardSignature(dashboard, issued));
    }
}
