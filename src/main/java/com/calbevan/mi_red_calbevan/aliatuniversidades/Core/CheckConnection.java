/*
 * Reports whether the device has a connected mobile or Wi-Fi network. Each type is checked on its
 * own, and a type the device lacks counts as not connected.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckConnection {

    public static boolean getConection(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Either network may be absent on the device (e.g. Wi-Fi-only tablets)
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Only these two transport types are checked. A state such as CONNECTING counts as
        // offline, so a network that is still coming up gives false.
        return (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) ||
                (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED);
    }

}
