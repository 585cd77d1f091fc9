// Stand-in for Firebase Installations (not served here): an id made once per process and kept.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstallations {
    private static final FirebaseInstallations instance = new FirebaseInstallations();
    /**
     * New each process here; Firebase keeps it across launches.
     */
    private final String id = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstallations getInstance() {
        return instance;
    }

    public Task<String> getId() {
        return Tasks.forResult(id);
    }
}
