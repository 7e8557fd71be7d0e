/*
 * Checks that Wherebouts.getData5 gives the device's last fix as "latitude|longitude|" while fine
 * location is granted and an empty string once it is denied. It also checks that the string
 * getStringData5 returns, passed back to getData5, yields the earlier fix.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Localization;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WhereboutsTest {

    @Test
    public void theLastFixIsSentAndStoredForWhenThereIsNoPermission() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(19.5);
        fix.setLongitude(-99.25);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation sets the shadow LocationManager's last known location, so the fix is in
        // place before getData5 reads it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        assertEquals("19.5|-99.25|", Wherebouts.getData5(app, (Activity) null));

        // Denying only after a successful call lets the last assertion show the fix kept from that
        // call, not one read anew.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("", Wherebouts.getData5(app, (Activity) null));
        assertEquals("19.5|-99.25|", Wherebouts.getData5(app, Wherebouts.getStringData5(app)));
    }
}
