package com.calbevan.mi_red_calbevan.aliatuniversidades;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Rester.ReSTClient;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;
import java.util.function.BooleanSupplier;

import campus.CampusServer;

/**
 * Test support: starts the campus stand-in (and what Android starts with the app), waits for
 * Volley's answers, which arrive on the main looper, by idling that looper until a condition holds,
 * and takes the device's connection away.
 */
public final class CampusTest {

    private CampusTest() {
    }

    public static void start() {
        CampusServer.ensureStarted();
        // Android starts the manifest's providers with the app (Picasso's gives Picasso.get() its
        // context); Robolectric starts them only on first use.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The requests of an earlier test of the class still in flight are dropped: their answers
        // would run that test's screens here, and hand the Login session their Application.
        RequestQueue queue = ReflectionHelpers.getStaticField(ReSTClient.class, "queue");
        if (queue != null) {
            queue.cancelAll(request -> true);
        }
    }

    /** The device loses its connection. */
    public static void offline() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
    }

    /** Idles the main looper until the condition holds; fails after thirty seconds (a loaded machine is slow). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Idles the main looper until every request that the app has sent in this test is answered
     * (those of earlier tests, dropped by start, may stay listed).
     */
    public static void awaitAnswers() {
        RequestQueue queue = ReflectionHelpers.getStaticField(ReSTClient.class, "queue");
        Set<Request<?>> sent = ReflectionHelpers.getField(queue, "mCurrentRequests");
        await(() -> {
            synchronized (sent) {
                return sent.stream().allMatch(Request::isCanceled);
            }
        });
    }
}
