// Stand-in for the Office 365 sign-in client (MSAL): a granted token and the user it is for.
package com.microsoft.identity.client;

public class AuthenticationResult {
    private final String accessToken;
    private final User user;

    AuthenticationResult(String accessToken, User user) {
        this.accessToken = accessToken;
        this.user = user;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public User getUser() {
        return user;
    }
}
