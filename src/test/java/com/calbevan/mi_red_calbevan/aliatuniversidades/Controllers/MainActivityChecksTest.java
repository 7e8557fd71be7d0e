/*
 * Tests the dialogs MainActivity shows when it opens: an update prompt for a saved login, and a
 * chain that asks a student with no phone for a number, sends a code, checks it and then asks for
 * an e-mail. shown finds a showing dialog by any text in its window, type waits for an entry
 * dialog and fills its EditText, and get reads a URL's body as UTF-8. The chain test runs strictly
 * in order, because each dialog appears only after the previous dialog's button is clicked.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.calbevan.mi_red_calbevan.aliatuniversidades.CampusTest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Login;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.LoginModel;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import campus.CampusKey;

/**
 * The version check and the phone and e-mail confirmation chain that MainActivity runs
 * when it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityChecksTest {

    /**
     * The phone service's address, queried after the chain to read the number it kept.
     */
    private static final String PHONE = "https://apps.campus.example/portal/webservicenew/webservicephone.php";

    @Before
    public void setUp() {
        CampusTest.start();
    }

    /** The showing dialog that holds the text, or null. */
    static Dialog shown(String text) {
        // The list can hold dialogs that are no longer showing, so only showing ones are searched,
        // and the first match in list order is returned.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ArrayList<View> found = new ArrayList<>();
            if (dialog.isShowing()) {
                // findViewsWithText collects every view whose text contains the given text,
                // ignoring case, so a title and a button with the same words both match.
                dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            }
            if (!found.isEmpty()) {
                return dialog;
            }
        }
        return null;
    }

    private static String get(String url) throws Exception {
        // try-with-resources closes the stream even if reading fails.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Waits for the next entry dialog and types into it; its positive button is then as the input's check leaves it. */
    private static AlertDialog type(String title, String text) {
        // Polls until a showing dialog contains the title, then looks the dialog up again, because
        // the lambda cannot hand it out.
        CampusTest.await(() -> shown(title) != null);
        AlertDialog dialog = (AlertDialog) shown(title);
        ((EditText) shadowOf(dialog).getView()).setText(text);
        return dialog;
    }

    @Test
    public void aNewerVersionShowsTheUpdateDialogWhoseButtonOpensTheUpdateLink() throws Exception {
        // Saving a login directly skips the sign-in form, so MainActivity opens for student 700800
        // and runs its version check against that login.
        Login.getInstance(RuntimeEnvironment.getApplication()).saveLogin(new LoginModel("Marta Ruiz Soto", "UVGCP", "UVCP1",
                "Campus Coyoacán", "Licenciatura en Psicología", "700800", "", "marta.ruiz@alumnos.campus.example", false, ""), null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CampusTest.await(() -> shown("Actualizar aplicación") != null);
        Dialog dialog = shown("Actualizar aplicación");
        // The update dialog cannot be cancelled, so back or an outside tap leaves it open.
        assertFalse(shadowOf(dialog).isCancelable());
        // The same dialog object holds both the title and the message.
        assertTrue(shown("Hay una versión nueva con los servicios de tu campus. Actualiza la aplicación para seguir usándola.") == dialog);

        ArrayList<View> button = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(button, "Actualizar aplicación", View.FIND_VIEWS_WITH_TEXT);
        // Clicking the view found with the button's text starts an ACTION_VIEW intent, which is
        // read next.
        button.get(0).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // data1 decrypts to 700800 followed by UVGCP, the number and institution code that were
        // given to saveLogin.
        assertEquals("700800UVGCP", CampusKey.decrypt(link.getData().getQueryParameter("data1")));
        // Fetching the link confirms that the page it opens contains the app's store listing
        // address.
        assertTrue(get(link.getData().toString()).contains("https://play.google.com/store/apps/details?id=com.calbevan.mi_red_calbevan.aliatuniversidades"));
    }

    @Test
    public void aStudentWithoutAPhoneConfirmsOneWithTheCodeThatTheStandInSends() throws Exception {
        // Student 100300 has no phone on file, so opening MainActivity starts the confirmation
        // chain.
        MainActivity activity = NotificacionesControllerTest.start("100300", "calbevan2025");
        CampusTest.await(() -> shown("Actualiza tu número celular") != null);
        ArrayList<View> button = new ArrayList<>();
        shown("Actualiza tu número celular").getWindow().getDecorView().findViewsWithText(button, "Continuar", View.FIND_VIEWS_WITH_TEXT);
        button.get(0).performClick();

        // With nine digits the positive button stays disabled; with ten digits it is enabled.
        AlertDialog entry = type("Tu número celular", "551122334");
        assertFalse(entry.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) shadowOf(entry).getView()).setText("5511223344");
        assertTrue(entry.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        CampusTest.await(() -> shown("Código enviado") != null);
        AlertDialog sent = (AlertDialog) shown("Código enviado");
        // The sent-code dialog's negative button starts disabled, so only the positive one can go
        // on.
        assertFalse(sent.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
        sent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // A four-digit code leaves the positive button disabled.
        AlertDialog code = type("Escribe tu código", "0000");
        assertFalse(code.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // The right code is taken from the first message recorded for the number, with every
        // non-digit removed.
        String message = new JSONObject(get("https://apps.campus.example/campus/enviados?destino=5511223344")).getJSONArray("mensajes").getString(0);
        String right = message.replaceAll("\\D", "");
        // The wrong code always differs from the right one: if the right code is 12345, 54321 is
        // used instead.
        String wrong = right.equals("12345") ? "54321" : "12345";
        ((EditText) shadowOf(code).getView()).setText(wrong);
        code.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CampusTest.await(() -> shown("El código no es correcto; revisa el que enviamos a 5511223344.") != null);
        ((AlertDialog) shown("El código no es correcto; revisa el que enviamos a 5511223344.")).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Waits for a new code dialog, not the first one, so type does not fill the dialog that is
        // already closed.
        CampusTest.await(() -> shown("Escribe tu código") != null && shown("Escribe tu código") != code);
        type("Escribe tu código", right).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CampusTest.await(() -> "Tu número celular quedó registrado.".equals(ShadowToast.getTextOfLatestToast()));

        // Reads what the phone service keeps for 100300CALBEVAN; its telefono field must decrypt
        // to the number that was entered.
        JSONObject kept = NotificacionesControllerTest.campus(PHONE, "data1", "100300CALBEVAN");
        assertEquals("5511223344", CampusKey.decrypt(kept.getString("telefono")));
        // The phone is kept and the e-mail is not confirmed yet: the next check asks for the e-mail at once.
        activity.findViewById(R.id.miPerfil).performClick();
        // An address whose domain has no dot leaves the button disabled, while a full address
        // enables it.
        AlertDialog mail = type("Tu correo electrónico", "luis@campus");
        assertFalse(mail.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // A text field, so that the keyboard types into it.
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) shadowOf(mail).getView()).getInputType() & InputType.TYPE_MASK_CLASS);
        ((EditText) shadowOf(mail).getView()).setText("luis.garcia@alumnos.campus.example");
        assertTrue(mail.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) shadowOf(mail).getView()).setText("luis.garcia@mail-2.alumnos.campus.example");
        // A hyphen and a digit in a subdomain are accepted too.
        assertTrue(mail.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }
}
