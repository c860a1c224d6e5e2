// Stand-in for Firebase Storage (com.google.firebase.storage), written for this project:
// in-memory, for the Robolectric host.
package com.google.firebase.storage;

public interface OnProgressListener<T> {
    void onProgress(T snapshot);
}
