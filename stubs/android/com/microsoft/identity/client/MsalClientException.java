// Stand-in for the Office 365 sign-in client (MSAL): a failure found on the device.
package com.microsoft.identity.client;

public class MsalClientException extends MsalException {
    MsalClientException(String message) {
        super(message);
    }
}
