/*
 * Stand-in for Firebase Cloud Messaging (stubs/, see README). The real token comes from Google Play
 * services and Google's servers, which don't exist here: this one issues a token made on the spot,
 * once per process, through a real play-services Task.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public final class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final String token = "stub-" + UUID.randomUUID();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        // The task is already complete and never fails here, unlike the real call, which can fail.
        return Tasks.forResult(token);
    }
}
