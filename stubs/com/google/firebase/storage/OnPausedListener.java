// Stand-in for Firebase Storage (com.google.firebase.storage), written for this project:
// in-memory, for the Robolectric host.
package com.google.firebase.storage;

public interface OnPausedListener<T> {
    void onPaused(T snapshot);
}
