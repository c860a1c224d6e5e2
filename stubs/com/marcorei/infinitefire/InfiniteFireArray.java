// Stand-in for InfiniteFire (com.marcorei.infinitefire), written for this project: in-memory, for
// the Robolectric host. Only what NewsRecyclerAdapter calls.
// A list of snapshots and the one listener told of its changes. Nothing in the app makes or
// fills one, so this holds no way to add items.
package com.marcorei.infinitefire;

import java.util.ArrayList;
import java.util.List;

public class InfiniteFireArray<T> {
    private final List<Snapshot<T>> items = new ArrayList<>();
    private OnChangedListener onChangedListener;

    public Snapshot<T> getItem(int index) {
        return items.get(index);
    }

    public int getCount() {
        return items.size();
    }

    public void setOnChangedListener(OnChangedListener listener) {
        onChangedListener = listener;
    }

    public interface OnChangedListener {
        enum EventType { Added, Changed, Removed, Moved, Reset }

        void onChanged(EventType type, int index, int oldIndex);
    }

    public static class Snapshot<T> {
        private final T value;

        Snapshot(T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }
    }
}
