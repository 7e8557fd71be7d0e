/*
 * Declares only a private log tag string and no behaviour.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core.FirebaseServices;

public class MyFirebaseInstanceIdService {
    private static final String TAG = "Noticias:";
}
