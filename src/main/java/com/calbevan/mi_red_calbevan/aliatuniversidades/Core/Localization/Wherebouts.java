/*
 * Finds the device's location through LocationManager and keeps it, with its street address, in a
 * private SharedPreferences file. getData5(Context, Activity) checks permission, picks the newest
 * last-known fix and passes it to store. store writes the coordinates at once and starts
 * findAddress on a new thread, whose callback writes the address later. getStringData5 reads the
 * three stored values back and getData5(Context, String[]) joins them. The preference file is the
 * only shared state, written by store, the address callback and save.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Localization;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Locale;

/**
 * The device's whereabouts as the "latitude|longitude|address" string that requests send as
 * data5. The live lookup reads the last fix and stores it, with its address found in the
 * background; the stored value is the fallback. Never null: "" when nothing is known.
 */
public class Wherebouts {

    private static final String PREFERENCES = "pref_wherebouts";
    /**
     * Index 0 is latitude, 1 longitude and 2 address, in the order that getStringData5 returns and
     * save writes.
     */
    private static final String[] KEYS = {"latitude", "longitude", "address"};
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final int REQUEST_CODE = 4150;

    /**
     * The last fix of the device, "" without permission (then asked through the activity, when
     * there is one) or without a fix (then one is asked for, for the stored value).
     */
    public static String getData5(Context context, Activity activity) {
        // Stops only when both permissions are denied, so holding either one is enough;
        // requestPermissions needs an activity, so without one nothing is asked.
        if (ContextCompat.checkSelfPermission(context, PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, PERMISSIONS[1]) != PackageManager.PERMISSION_GRANTED) {
            if (activity != null) {
                ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_CODE);
            }
            return "";
        }
        // The listener and the address thread outlive this call, so they get the application
        // context when there is one.
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return "";
        }
        try {
            Location best = null;
            // Takes the newest fix of all enabled providers: a GPS fix stamped 1000 ms and a
            // network fix stamped 2000 ms give the network one.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            if (best == null) {
                // No provider has a fix, so each enabled provider is asked for one update on the
                // main looper; each that arrives is stored for getStringData5 to read later.
                for (String provider : manager.getProviders(true)) {
                    manager.requestSingleUpdate(provider, new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            store(app, location);
                        }

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {
                        }

                        @Override
                        public void onProviderEnabled(String provider) {
                        }

                        @Override
                        public void onProviderDisabled(String provider) {
                        }
                    }, Looper.getMainLooper());
                }
                // Nothing is known yet, and a value stored from an earlier fix is not read here.
                return "";
            }
            // For a new place store returns the coordinates with an empty address, giving e.g.
            // "19.4|-99.1|" until the lookup finishes.
            String[] data = store(app, best);
            return getData5(app, data);
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * The stored latitude, longitude and address, each "" when none is stored.
     */
    public static String[] getStringData5(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String[] data = new String[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            data[i] = preferences.getString(KEYS[i], "");
        }
        return data;
    }

    /**
     * Joins latitude, longitude and address with "|"; "" when there are no coordinates.
     */
    public static String getData5(Context context, String[] data) {
        // Both coordinates must be non-empty; a missing or null address becomes an empty third
        // field.
        if (data == null || data.length < 2 || data[0] == null || data[0].isEmpty() || data[1] == null || data[1].isEmpty()) {
            return "";
        }
        String address = data.length > 2 && data[2] != null ? data[2] : "";
        return data[0] + "|" + data[1] + "|" + address;
    }

    /**
     * Stores a fix, keeping the stored address if it is the same place, and looks its address up
     * in the background.
     */
    private static String[] store(final Context context, Location location) {
        // Starts from the stored values so that an unchanged place keeps its looked-up address.
        final String[] data = getStringData5(context);
        String latitude = String.valueOf(location.getLatitude());
        String longitude = String.valueOf(location.getLongitude());
        // Compares the decimal text of the coordinates, so any change in the digits counts as a
        // new place.
        if (!latitude.equals(data[0]) || !longitude.equals(data[1])) {
            data[0] = latitude;
            data[1] = longitude;
            // The old address belongs to the old place and stays empty until the new one is found.
            data[2] = "";
            save(context, data);
            findAddress(context, location, new Workable<String>() {
                @Override
                public void work(String address) {
                    String[] stored = getStringData5(context);
                    // Runs on the lookup thread after store has returned, and writes the address
                    // only if the stored coordinates are still this fix's, so a newer fix stored
                    // meanwhile is not given this older address.
                    if (stored[0].equals(data[0]) && stored[1].equals(data[1])) {
                        stored[2] = address;
                        save(context, stored);
                    }
                }
            });
        }
        return data;
    }

    private static void findAddress(final Context context, final Location location, final Workable<String> done) {
        if (!Geocoder.isPresent()) {
            return;
        }
        // getFromLocation blocks on the network, so each lookup runs on a thread of its own.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Address> addresses = new Geocoder(context, Locale.getDefault())
                            .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses != null && !addresses.isEmpty() && addresses.get(0).getAddressLine(0) != null) {
                        // Only the first line of the best match is used; any "|" becomes a space
                        // so the joined string keeps exactly three fields.
                        done.work(addresses.get(0).getAddressLine(0).replace("|", " "));
                    }
                } catch (Exception e) {
                    // A failed lookup leaves the stored address empty.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static void save(Context context, String[] data) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        for (int i = 0; i < KEYS.length; i++) {
            editor.putString(KEYS[i], data[i]);
        }
        // apply changes the in-memory preferences at once, so a read right after save already sees
        // the new values.
        editor.apply();
    }
}
