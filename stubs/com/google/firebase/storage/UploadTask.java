// Stand-in for Firebase Storage (com.google.firebase.storage), written for this project:
// in-memory, for the Robolectric host.
// An upload that the StorageReference finishes on the main looper: it reports its progress to
// the progress listeners, then succeeds. Nothing here ever pauses it.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class UploadTask extends Task<UploadTask.TaskSnapshot> {
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new ArrayList<>();

    UploadTask() {
    }

    public synchronized UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    /** The upload never pauses, so the listener is never called. */
    public UploadTask addOnPausedListener(OnPausedListener<? super TaskSnapshot> listener) {
        return this;
    }

    /** Called on the main looper once the bytes are stored. */
    void finish(long byteCount) {
        TaskSnapshot done = new TaskSnapshot(byteCount, byteCount);
        List<OnProgressListener<? super TaskSnapshot>> listeners;
        synchronized (this) {
            listeners = new ArrayList<>(progressListeners);
        }
        for (OnProgressListener<? super TaskSnapshot> listener : listeners) listener.onProgress(done);
        setResult(done);
    }

    public static class TaskSnapshot {
        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }
}
