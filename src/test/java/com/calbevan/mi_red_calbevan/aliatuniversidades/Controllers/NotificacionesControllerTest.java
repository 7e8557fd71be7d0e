/*
 * Robolectric tests sign students in, read the notification bell's badge by reflection, open and
 * dismiss notifications in the list, and confirm each change on the server by posting encrypted
 * form values to the notifications script. start and campus are package-visible helpers; the
 * profile tests call start. A Volley request listener counts finished dismissal answers, so a test
 * can wait for them. The last test calls the parser directly with an answer that holds no
 * notifications.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.calbevan.mi_red_calbevan.aliatuniversidades.CampusTest;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTClient;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Server.Notifications.Notifications;
import com.calbevan.mi_red_calbevan.aliatuniversidades.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import campus.CampusKey;
import campus.Data;

/**
 * The bell counts the student's unread notifications; opening one reports it read, dismissing
 * one removes it, and the badge and the stand-in follow.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificacionesControllerTest {

    @Before
    public void setUp() {
        CampusTest.start();
    }

    /** Starts the main screen for a student signed in through the launcher. */
    static MainActivity start(String user, String password) {
        // setup() takes the activity from the sign-in intent through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class, LoginControllerTest.signIn(user, password)).setup().get();
    }

    /** Asks the stand-in directly, with each value encrypted as the app sends it. */
    static JSONObject campus(String url, String... params) throws Exception {
        StringBuilder form = new StringBuilder();
        // params are name and value pairs: for ("data1", x) the body is "data1=" followed by x
        // encrypted and URL-encoded, and further pairs are joined with "&"; an odd count leaves
        // the last name without a value and fails on params[i + 1].
        for (int i = 0; i < params.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(CampusKey.encrypt(params[i + 1]), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // setDoOutput makes the connection send the form as the request body, so it goes out as a
        // POST.
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        // The answer is parsed as one JSON object; try-with-resources closes the stream.
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    static JSONObject notifications(String data1) throws Exception {
        return campus("https://apps.campus.example/portal/webservicenew/webservicenotificaciones.php", "data1", data1);
    }

    private static boolean read(String data1, String id) {
        try {
            // A notification counts as read when its flag in the bandera map is "L"; any failure
            // becomes an AssertionError, so the method throws no checked exception and can serve
            // as a wait condition.
            return notifications(data1).getJSONObject("bandera").getString(id).equals("L");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static int badge(MainActivity activity) {
        // badgeValue is a field of the bell view read by reflection; renaming it breaks every
        // badge wait.
        return ReflectionHelpers.getField(activity.findViewById(R.id.notiBell), "badgeValue");
    }

    private static View row(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.rv_notificaciones);
        // Measuring and laying out the list at 480 by 4000 pixels creates holders for the rows
        // that fit, since findViewHolderForAdapterPosition finds only laid-out rows and returns
        // null otherwise.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void theBellListsTheUnreadAndOpeningOrDismissingOneLowersIt() throws Exception {
        MainActivity activity = start("100200", "calbevan2024");
        // This student starts with two unread notifications.
        CampusTest.await(() -> badge(activity) == 2);

        activity.findViewById(R.id.notiBell).performClick();
        CampusTest.await(() -> activity.findViewById(R.id.rv_notificaciones) != null);
        View first = row(activity, 0);
        assertEquals("Reinscripciones abiertas", ((TextView) first.findViewById(R.id.cardTitle)).getText().toString());
        // The new marker shows on the unread first row and is hidden on the third.
        assertEquals(View.VISIBLE, first.findViewById(R.id.txtNueva).getVisibility());
        assertEquals(View.GONE, row(activity, 2).findViewById(R.id.txtNueva).getVisibility());

        first.findViewById(R.id.btn_ver).performClick();
        CampusTest.await(() -> activity.findViewById(R.id.txtTitulo) != null);
        assertEquals("Reinscripciones abiertas", ((TextView) activity.findViewById(R.id.txtTitulo)).getText().toString());
        // Opening the notification reports it read: the server's flag for id 11 becomes "L".
        CampusTest.await(() -> read("100200CALBEVAN", "11"));
        // Picasso hands its images over in batches, after a delay on its own thread, which Robolectric's clock times.
        CampusTest.await(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            return ((ImageView) activity.findViewById(R.id.image)).getDrawable() != null;
        });
        // Each navigation asks for the count again, so the badge settles on the stand-in's.
        Object before = MainActivity.notifications;
        activity.findViewById(R.id.backButton).performClick();
        CampusTest.await(() -> MainActivity.notifications != before && badge(activity) == 1);
        assertEquals(1, notifications("100200CALBEVAN").getInt("contadordeN"));
        // The opened row no longer carries the new marker.
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.txtNueva).getVisibility());
        // Dismissing the second row, the remaining unread one, brings the badge to 0, the list to
        // two rows and removes id 12 on the server.
        row(activity, 1).findViewById(R.id.btn_cerrar).performClick();
        CampusTest.await(() -> badge(activity) == 0);
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.rv_notificaciones)).getAdapter().getItemCount());
        assertFalse(notifications("100200CALBEVAN").getJSONObject("id_notifications").has("12"));
        // The version is the installed one and the phone is confirmed: neither check asked anything.
        assertNull(MainActivityChecksTest.shown("Actualizar aplicación"));
        assertNull(MainActivityChecksTest.shown("Continuar"));
    }

    @Test
    public void aFailedDismissalIsToldAndOneTappedTwiceIsRemovedOnce() throws Exception {
        MainActivity activity = start("300400", "etac2024");
        CampusTest.await(() -> badge(activity) == 1);
        activity.findViewById(R.id.notiBell).performClick();
        CampusTest.await(() -> activity.findViewById(R.id.rv_notificaciones) != null);
        RecyclerView list = activity.findViewById(R.id.rv_notificaciones);
        int[] answers = {0};
        // getQueue is reached through reflection; the listener counts REQUEST_FINISHED events for
        // the dismissal script, which fire whether its answer succeeded or failed.
        RequestQueue queue = ReflectionHelpers.callStaticMethod(ReSTClient.class, "getQueue");
        queue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && request.getUrl().endsWith("webservicenotificacionesaccion.php"))
                answers[0]++;
        });

        // The campus withdrew the notification meanwhile: its dismissal fails, and the student is told.
        JSONArray campusList = Data.area("notificaciones").getJSONArray("300400ETAC");
        // remove returns the entry, kept so that it can be put back below.
        Object withdrawn = campusList.remove(0);
        row(activity, 0).findViewById(R.id.btn_cerrar).performClick();
        // The latest dialog right after the tap is the loader that the dismissal shows.
        Dialog loader = ShadowDialog.getLatestDialog();
        assertTrue(loader.isShowing());
        CampusTest.await(() -> answers[0] == 1);
        assertFalse(loader.isShowing());
        assertEquals("No se pudo eliminar la notificación, intenta más tarde", ShadowToast.getTextOfLatestToast());
        // The failed dismissal keeps the row in the list.
        assertEquals(1, list.getAdapter().getItemCount());

        // Back on the campus, it is tapped twice before the first answer: both answers remove it once.
        campusList.put(withdrawn);
        // Both taps hit the same close view before any answer, so two dismissal requests go out;
        // the count of 3 is the earlier failure plus these two.
        View close = row(activity, 0).findViewById(R.id.btn_cerrar);
        close.performClick();
        close.performClick();
        CampusTest.await(() -> answers[0] == 3);
        // After both answers the row is gone, once; the loader is closed and id 21 is no longer on
        // the server.
        assertEquals(0, list.getAdapter().getItemCount());
        assertFalse(loader.isShowing());
        assertFalse(notifications("300400ETAC").getJSONObject("id_notifications").has("21"));
    }

    @Test
    public void aStudentWithoutNotificationsHasAnEmptyList() throws Exception {
        JSONObject none = new JSONObject().put("contadordeN", 0);
        // An answer with only the count and none of the maps parses to an empty list.
        assertEquals(0, Notifications.parseNotifications(none).getNotificationList().size());
        // With all eight maps added, each of them empty, the answer must still parse to an empty
        // list.
        for (String map : new String[]{"id_notifications", "titulo_notifications", "mensaje_notifications", "mensaje_notifications_corto", "bandera", "imagen", "imagentitle", "link"}) {
            none.put(map, new JSONObject());
        }
        assertEquals(0, Notifications.parseNotifications(none).getNotificationList().size());
    }
}
