// Stand-in for Firebase Storage (com.google.firebase.storage), written for this project:
// in-memory, for the Robolectric host.
// One process-wide store: the bytes of each file, by its normalised path.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {
    private static FirebaseStorage instance;
    private final Map<String, byte[]> files = new HashMap<>();

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) instance = new FirebaseStorage();
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    synchronized byte[] read(String path) {
        return files.get(path);
    }

    synchronized void write(String path, byte[] bytes) {
        files.put(path, bytes);
    }

    synchronized boolean remove(String path) {
        return files.remove(path) != null;
    }

    static void postToMain(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }
}
