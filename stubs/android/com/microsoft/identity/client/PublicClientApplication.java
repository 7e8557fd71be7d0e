// Stand-in for the Office 365 sign-in client (MSAL), a sign-in service that can't be had here:
// an interactive sign-in succeeds for the user signing in on this device (the one already kept,
// else a new one) and grants a fresh token; a silent one succeeds for a kept user only. Users are
// kept in SharedPreferences "msal_users" until removed. Results are posted to the main thread.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class PublicClientApplication {
    private static final String USERS = "users";
    private final SharedPreferences preferences;
    private final Handler main = new Handler(Looper.getMainLooper());

    public PublicClientApplication(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("msal_users", Context.MODE_PRIVATE);
    }

    public void acquireToken(Activity activity, String[] scopes, final AuthenticationCallback callback) {
        Set<String> ids = preferences.getStringSet(USERS, new HashSet<String>());
        String id = ids.isEmpty() ? UUID.randomUUID().toString() : ids.iterator().next();
        Set<String> kept = new HashSet<>(ids);
        kept.add(id);
        preferences.edit().putStringSet(USERS, kept).apply();
        succeed(new User(id), callback);
    }

    public void acquireTokenSilentAsync(String[] scopes, final User user, String authority, boolean forceRefresh,
                                        final AuthenticationCallback callback) {
        if (user != null && preferences.getStringSet(USERS, new HashSet<String>()).contains(user.id)) {
            succeed(user, callback);
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(new MsalClientException("The user is not signed in on this device"));
            }
        });
    }

    public List<User> getUsers() throws MsalClientException {
        List<User> users = new ArrayList<>();
        for (String id : preferences.getStringSet(USERS, new HashSet<String>()))
            users.add(new User(id));
        return users;
    }

    public void remove(User user) {
        Set<String> kept = new HashSet<>(preferences.getStringSet(USERS, new HashSet<String>()));
        kept.remove(user.id);
        preferences.edit().putStringSet(USERS, kept).apply();
    }

    private void succeed(final User user, final AuthenticationCallback callback) {
        final AuthenticationResult result = new AuthenticationResult(UUID.randomUUID().toString(), user);
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
            }
        });
    }
}
