// Stand-in for Firebase Storage (com.google.firebase.storage), written for this project:
// in-memory, for the Robolectric host.
// Every operation runs later on the main looper, in the order it was asked for, so an upload
// followed at once by a download of the same path finds the uploaded bytes.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) continue;
            if (joined.length() > 0) joined.append('/');
            joined.append(segment);
        }
        return new StorageReference(storage, joined.toString());
    }

    public Task<byte[]> getBytes(final long maxDownloadSizeBytes) {
        final Task<byte[]> task = new Task<>();
        FirebaseStorage.postToMain(() -> {
            byte[] bytes = storage.read(path);
            if (bytes == null) {
                task.setException(new Exception("Object does not exist at location: " + path));
            } else if (bytes.length > maxDownloadSizeBytes) {
                task.setException(new Exception("Object at " + path + " is " + bytes.length
                        + " bytes, more than the maximum of " + maxDownloadSizeBytes));
            } else {
                task.setResult(bytes.clone());
            }
        });
        return task;
    }

    public Task<Void> delete() {
        final Task<Void> task = new Task<>();
        FirebaseStorage.postToMain(() -> {
            if (storage.remove(path)) {
                task.setResult(null);
            } else {
                task.setException(new Exception("Object does not exist at location: " + path));
            }
        });
        return task;
    }

    /** The metadata is not kept: nothing reads it back. */
    public UploadTask putBytes(byte[] bytes, StorageMetadata metadata) {
        final byte[] data = bytes.clone();
        final UploadTask task = new UploadTask();
        FirebaseStorage.postToMain(() -> {
            storage.write(path, data);
            task.finish(data.length);
        });
        return task;
    }
}
