// Stand-in for the Office 365 sign-in client (MSAL): what a token request reports to.
package com.microsoft.identity.client;

public interface AuthenticationCallback {
    void onSuccess(AuthenticationResult authenticationResult);

    void onError(MsalException exception);

    void onCancel();
}
