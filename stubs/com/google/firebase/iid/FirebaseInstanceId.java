// Stand-in for Firebase's instance id, which answers only through Google's servers for the app's
// own Firebase project: it issues one random token for this app instance.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId
{
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() { return instance; }

    public String getToken() { return token; }
}
