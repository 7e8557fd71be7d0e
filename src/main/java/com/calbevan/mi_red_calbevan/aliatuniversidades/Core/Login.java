package com.calbevan.mi_red_calbevan.aliatuniversidades.Core;

import android.content.Context;
import android.content.SharedPreferences;

import com.calbevan.mi_red_calbevan.aliatuniversidades.Models.LoginModel;
import com.google.gson.Gson;

/**
 * The signed-in student's session, kept in SharedPreferences so that a new process finds it.
 * getInstance accepts any Context, even null; getLogin gives an empty LoginModel when nobody is
 * signed in.
 */
public class Login {

    private static final String PREFERENCES = "pref_login";
    private static final String KEY_LOGIN = "login";
    private static final String CREDENTIAL = "pref_credential";
    private static final String KEY_RESPONSE = "jsonresponse";

    private static Login instance;
    private Context context;

    private Login() {
    }

    public static synchronized Login getInstance(Context context) {
        if (instance == null) {
            instance = new Login();
        }
        if (context != null) {
            Context app = context.getApplicationContext();
            instance.context = app != null ? app : context;
        }
        return instance;
    }

    public LoginModel getLogin() {
        LoginModel login = null;
        if (context != null) {
            String stored = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_LOGIN, null);
            if (stored != null) {
                login = new Gson().fromJson(stored, LoginModel.class);
            }
        }
        return login != null ? login : new LoginModel("", "", "", "", "", "", "", "", false, "");
    }

    /**
     * Stores a new session, and the sign-in's raw answer (read back for the photo) when given.
     */
    public void saveLogin(LoginModel login, String jsonResponse) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(KEY_LOGIN, new Gson().toJson(login)).apply();
        if (jsonResponse != null) {
            context.getSharedPreferences(CREDENTIAL, Context.MODE_PRIVATE).edit()
                    .putString(KEY_RESPONSE, jsonResponse).apply();
        }
    }

    public void closeLogin() {
        if (context != null) {
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear().apply();
            context.getSharedPreferences(CREDENTIAL, Context.MODE_PRIVATE).edit().clear().apply();
        }
    }

    /**
     * Remembers that the service-desk notice was shown to the signed-in student.
     */
    public void saveRemedy() {
        SharedPreferences preferences = context == null ? null : context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_LOGIN)) {
            LoginModel login = getLogin();
            login.setRemedy(true);
            preferences.edit().putString(KEY_LOGIN, new Gson().toJson(login)).apply();
        }
    }
}
