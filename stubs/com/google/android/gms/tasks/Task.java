// Stand-in for Google Play services tasks (com.google.android.gms.tasks), written for this project:
// in-memory, for the Robolectric host. A task completes once, through setResult or setException;
// every listener is called on the main looper, also when it is added after completion.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    public synchronized Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (!complete) {
            successListeners.add(listener);
        } else if (exception == null) {
            postSuccess(listener);
        }
        return this;
    }

    public synchronized Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (!complete) {
            failureListeners.add(listener);
        } else if (exception != null) {
            postFailure(listener);
        }
        return this;
    }

    public synchronized void setResult(TResult value) {
        if (complete) throw new IllegalStateException("Task is already complete");
        complete = true;
        result = value;
        for (OnSuccessListener<? super TResult> listener : successListeners) postSuccess(listener);
        successListeners.clear();
        failureListeners.clear();
    }

    public synchronized void setException(Exception e) {
        if (complete) throw new IllegalStateException("Task is already complete");
        complete = true;
        exception = e;
        for (OnFailureListener listener : failureListeners) postFailure(listener);
        successListeners.clear();
        failureListeners.clear();
    }

    private void postSuccess(final OnSuccessListener<? super TResult> listener) {
        final TResult value = result;
        postToMain(() -> listener.onSuccess(value));
    }

    private void postFailure(final OnFailureListener listener) {
        final Exception e = exception;
        postToMain(() -> listener.onFailure(e));
    }

    private static void postToMain(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }
}
