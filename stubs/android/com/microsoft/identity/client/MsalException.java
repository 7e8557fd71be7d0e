// Stand-in for the Office 365 sign-in client (MSAL): a failed token request.
package com.microsoft.identity.client;

public class MsalException extends Exception {
    MsalException(String message) {
        super(message);
    }
}
