package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbevan.mi_red_calbevan.aliatuniversidades.CampusTest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.LoginControllerTest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J14: the digital credential, and the request for the printed one.
 */
@RunWith(RobolectricTestRunner.class)
public class MiCredencialControllerTest {

    @Test
    public void showsTheCredentialAndRequestsThePrintedOne() {
        CampusTest.start();
        LoginControllerTest.signIn("100200", "calbevan2024");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MiCredencialController.class).putExtra("goToPrint", true);
        MiCredencialController activity = Robolectric.buildActivity(MiCredencialController.class, intent).setup().get();
        assertEquals("Ana Sofía López Ruiz", ((TextView) activity.findViewById(R.id.credentialName)).getText().toString());
        assertEquals("100200", ((TextView) activity.findViewById(R.id.credentialId)).getText().toString());
        assertNotNull(((ImageView) activity.findViewById(R.id.credentialBarcode)).getDrawable());
        CampusTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Tu folio es CR-100200-"));
    }
}
