/*
 * Receives the outcome of a token request: a result on success, an MSAL or general exception on
 * error, or a cancellation.
 */
package com.calbevan.mi_red_calbevan.aliatuniversidades.Core.Office365;

import com.microsoft.identity.client.AuthenticationResult;
import com.microsoft.identity.client.MsalException;

public interface MSALAuthenticationCallback {
    void onSuccess(final AuthenticationResult authenticationResult);
    void onError(final MsalException exception);
    void onError(final Exception exception);
    void onCancel();
}
