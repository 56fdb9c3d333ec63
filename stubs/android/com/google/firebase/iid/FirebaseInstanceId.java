// Stand-in for Firebase Instance ID (a cloud service, not served): no token has been issued yet.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    // Null, as before a token is issued.
    public String getToken() {
        return null;
    }
}
