/*
 * Robolectric tests of the digital credential screen and of the printed-card request, both reached
 * from the school services module. open() clicks a module option and builds the activity that the
 * click started, because Robolectric records started activities without running them. The
 * credential test decodes the drawn barcode with ZXing to prove it encodes the student id. The
 * request test compares the dialogs of two requests in a row.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Services;

import static com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Services.CalificacionesControllerTest.click;
import static com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Services.CalificacionesControllerTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.CampusTest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.MainActivity;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The digital credential and the printed-card request against the campus stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MiCredencialControllerTest {

    @Before
    public void setUp() {
        CampusTest.start();
    }

    /** Opens the credential from the school services module's option at the given position. */
    private static MiCredencialController open(MainActivity main, int position) {
        // The click only records the intent; building it with setup() runs the activity through
        // create, start and resume.
        click(main, R.id.rv_module, position);
        return Robolectric.buildActivity(MiCredencialController.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Signs in and opens home entry 0, the school services module.
     */
    private static MainActivity services(String emplid) {
        MainActivity main = signIn(emplid);
        click(main, R.id.rv_home, 0);
        return main;
    }

    private static String text(MiCredencialController card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void theCredentialShowsTheStudentWithABarcodeOfTheId() throws Exception {
        MiCredencialController card = open(services("100200"), 3);
        assertEquals("Ana Sofía López Ruiz", text(card, R.id.credentialName));
        assertEquals("100200", text(card, R.id.credentialId));
        assertEquals("Licenciatura en Administración", text(card, R.id.credentialCareer));
        assertEquals("Campus Centro", text(card, R.id.credentialCampus));
        assertEquals("CALBEVAN", text(card, R.id.credentialInstitution));
        Bitmap barcode = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.credentialBarcode)).getDrawable()).getBitmap();
        // getPixels fills the array row by row with the bitmap's width as the stride, the layout
        // RGBLuminanceSource expects.
        int[] pixels = new int[barcode.getWidth() * barcode.getHeight()];
        barcode.getPixels(pixels, 0, barcode.getWidth(), 0, 0, barcode.getWidth(), barcode.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(barcode.getWidth(), barcode.getHeight(), pixels);
        // HybridBinarizer turns the luminance into black and white and MultiFormatReader tries
        // each barcode format it knows; the decoded text must be the id "100200".
        assertEquals("100200", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
    }

    @Test
    public void thePrintedCardRequestShowsItsFolioAndStatusAndASecondOneTheSameFolio() {
        MainActivity main = services("300400");
        // Option 4 is the printed-card request; its answer arrives later as an AlertDialog, hence
        // the await.
        open(main, 4);
        CampusTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String first = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The message is "Tu folio es CR-" plus the id, a dash and digits, a newline, then the
        // status "solicitada".
        assertTrue(first, first.matches("Tu folio es CR-300400-\\d+\\nEstado de tu solicitud: solicitada"));

        // Reset so the await below waits for the second request's dialog instead of finding the
        // first.
        ShadowAlertDialog.reset();
        open(main, 4);
        CampusTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The second request must show exactly the same message, so the folio is not renewed.
        assertEquals(first, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
