// Stand-in for Google Play services tasks (com.google.android.gms.tasks), written for this project:
// in-memory, for the Robolectric host.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
