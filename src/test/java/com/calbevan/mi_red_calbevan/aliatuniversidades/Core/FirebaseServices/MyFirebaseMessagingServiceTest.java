/*
 * Robolectric tests of MyFirebaseMessagingService: deliver() starts the service with an intent
 * marked as a messaging event, as the messaging host would, and the tests read notification 1100
 * back from ShadowNotificationManager. Data messages carry "title", "message" and an optional
 * "img_url"; the other form carries "notification_title" and "notification_body". Each
 * notification must open LoginController.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core.FirebaseServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;

import com.calbevan.mi_red_calbevan.aliatuniversidades.CampusTest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers.LoginController;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * A push message, delivered the way the messaging host does, becomes a system notification
 * that opens the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private static ShadowNotificationManager notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    private static void deliver(Intent message) {
        // The action marks the intent as a message event for FirebaseMessagingService's dispatch;
        // create() then startCommand(flags 0, start id 1) delivers it.
        Robolectric.buildService(MyFirebaseMessagingService.class, message.setAction(FirebaseMessagingService.ACTION_MESSAGING_EVENT)).create().startCommand(0, 1);
    }

    private static void assertOpensTheLauncher(Notification posted) {
        // getSavedIntent returns the intent wrapped inside the notification's PendingIntent.
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(LoginController.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void aDataMessageIsPostedWithItsTitleTextAndTheImageThatItNames() {
        CampusTest.start();
        deliver(new Intent().putExtra("from", "campus").putExtra("title", "Reinscripciones abiertas")
                .putExtra("message", "Reinscríbete antes del 30 de junio.")
                .putExtra("img_url", "https://apps.campus.example/portal/imagenes/notificaciones/11.png"));
        // Polled because the notification can be posted after startCommand returns, here with the
        // named image loaded.
        CampusTest.await(() -> notifications().getNotification(1100) != null);

        Notification posted = notifications().getNotification(1100);
        assertEquals("Reinscripciones abiertas", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Reinscríbete antes del 30 de junio.", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Bitmap picture = posted.extras.getParcelable(Notification.EXTRA_PICTURE);
        // The image loaded from img_url is 160 by 80 pixels and is set as the big picture.
        assertEquals(160, picture.getWidth());
        assertEquals(80, picture.getHeight());
        assertOpensTheLauncher(posted);
        // The launch intent also carries toNotification set to true.
        assertTrue(shadowOf(posted.contentIntent).getSavedIntent().getBooleanExtra("toNotification", false));
    }

    @Test
    public void aDataMessageThatNamesNoImageIsPostedWithoutOne() {
        deliver(new Intent().putExtra("from", "campus").putExtra("title", "Semana cultural")
                .putExtra("message", "Del 10 al 14 de junio en el auditorio."));
        CampusTest.await(() -> notifications().getNotification(1100) != null);

        Notification posted = notifications().getNotification(1100);
        assertEquals("Semana cultural", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Del 10 al 14 de junio en el auditorio.", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Without img_url no big picture is set.
        assertNull(posted.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertOpensTheLauncher(posted);
    }

    @Test
    public void aNotificationWithoutATitleIsPostedUnderTheAppsName() {
        // An empty title makes the notification use "Mi Red Calbevan En Ejecución"; no await is
        // needed because it is posted by the time startCommand returns.
        deliver(new Intent().putExtra("notification_title", "").putExtra("notification_body", "Tu pago fue recibido."));

        Notification posted = notifications().getNotification(1100);
        assertEquals("Mi Red Calbevan En Ejecución", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Tu pago fue recibido.", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertOpensTheLauncher(posted);
    }
}
