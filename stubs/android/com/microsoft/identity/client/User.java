// Stand-in for the Office 365 sign-in client (MSAL): a signed-in user, known by an id.
package com.microsoft.identity.client;

public class User {
    final String id;

    User(String id) {
        this.id = id;
    }
}
