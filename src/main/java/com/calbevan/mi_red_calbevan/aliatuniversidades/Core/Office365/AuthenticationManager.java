/*
 * Keeps one process-wide manager around a static MSAL PublicClientApplication and relays token
 * results to whichever MSALAuthenticationCallback was passed last. callAcquireToken (interactive)
 * and callAcquireTokenSilent store the callback and start the request. On success they save the
 * result in mAuthResult, which getAccessToken and disconnect then read. disconnect and
 * disconnectAll remove cached users and drop the singleton, so the next getInstance builds a fresh
 * manager.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Office365;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.AuthenticationResult;
import com.microsoft.identity.client.MsalClientException;
import com.microsoft.identity.client.MsalException;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.User;

import java.io.IOException;

public class AuthenticationManager {
    private static final String TAG = AuthenticationManager.class.getSimpleName();

    /**
     * Static and created once; resetInstance does not clear it, so every later manager reuses the
     * same client.
     */
    private static PublicClientApplication mPublicClientApplication;
    private static AuthenticationManager INSTANCE = null;
    /**
     * Context of the first getInstance caller; later callers passing another context still get the
     * manager holding this one.
     */
    private Context context;
    private MSALAuthenticationCallback mActivityCallback;
    /**
     * Null until a token request succeeds, so getAccessToken and disconnect throw
     * NullPointerException if called before that.
     */
    private AuthenticationResult mAuthResult;



    private AuthenticationManager(Context context) {
        this.context = context;
    }

    public synchronized static AuthenticationManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new AuthenticationManager(context);

            if (mPublicClientApplication == null) {
                mPublicClientApplication = new PublicClientApplication(context);
            }
        }
        return INSTANCE;
    }

    public synchronized static void resetInstance() {
        INSTANCE = null;
    }

    public void signIn() {
    }

    public String getAccessToken() throws AuthenticatorException, IOException, OperationCanceledException {
        return mAuthResult.getAccessToken();
    }

    public PublicClientApplication getPublicClient() {
        return mPublicClientApplication;
    }

    public void disconnect() {
        mPublicClientApplication.remove(mAuthResult.getUser());
        resetInstance();
    }

    public void disconnectAll() {
        try {
            // If getUsers or remove throws MsalClientException, the trace is printed and
            // resetInstance is skipped, so the singleton stays.
            for(User user : mPublicClientApplication.getUsers()) {
                mPublicClientApplication.remove(user);
            }

            resetInstance();
        } catch (MsalClientException e) {
            e.printStackTrace();
        }
    }

    public void callAcquireToken(Activity activity, MSALAuthenticationCallback callback) {
        // One shared slot: a second call before the first completes sends the first request's
        // result to the newer callback.
        mActivityCallback = callback;
        mPublicClientApplication.acquireToken(activity, Constants.SCOPES, getAuthInteractiveCallback());
    }

    public void callAcquireTokenSilent(User user, boolean forceRefresh, MSALAuthenticationCallback callback) {
        mActivityCallback = callback;
        // null is passed as the authority, and forceRefresh true asks MSAL to fetch a new token
        // instead of returning a cached one.
        mPublicClientApplication.acquireTokenSilentAsync(Constants.SCOPES, user, null, forceRefresh, getAuthSilentCallback());
    }

    public Context getActivity() {
        // The stored context must be an AppCompatActivity, otherwise this cast throws
        // ClassCastException.
        return (AppCompatActivity) context;
    }

    private AuthenticationCallback getAuthSilentCallback() {
        return new AuthenticationCallback() {
            @Override
            public void onSuccess(AuthenticationResult authenticationResult) {
                mAuthResult = authenticationResult;
                // The result is saved even when no callback is set, so getAccessToken still works
                // afterwards.
                if (null != mActivityCallback)
                    mActivityCallback.onSuccess(mAuthResult);

            }

            /* Failed to acquireToken */
            @Override
            public void onError(MsalException exception) {
                if (null != mActivityCallback)
                    mActivityCallback.onError(exception);
            }

            @Override
            public void onCancel() {
                /* User cancelled the authentication */
            }
        };
    }

    private AuthenticationCallback getAuthInteractiveCallback() {
        return new AuthenticationCallback() {
            @Override
            public void onSuccess(AuthenticationResult authenticationResult) {
                mAuthResult = authenticationResult;
                if (null != mActivityCallback)
                    mActivityCallback.onSuccess(mAuthResult);

            }

            /* Failed to acquireToken */
            @Override
            public void onError(MsalException exception) {
                if (null != mActivityCallback)
                    mActivityCallback.onError(exception);
            }

            @Override
            public void onCancel() {
                /* User cancelled the authentication */
                if (null != mActivityCallback)
                    mActivityCallback.onCancel();
            }
        };
    }
}
