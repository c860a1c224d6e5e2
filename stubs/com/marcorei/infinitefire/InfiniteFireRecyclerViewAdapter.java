// Stand-in for InfiniteFire (com.marcorei.infinitefire), written for this project: in-memory, for
// the Robolectric host. Only what NewsRecyclerAdapter calls.
// Rows are: the header rows, one row per snapshot, then the footer rows.
package com.marcorei.infinitefire;

import android.support.v7.widget.RecyclerView;

public abstract class InfiniteFireRecyclerViewAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected InfiniteFireArray<T> snapshots;
    protected int indexOffset;
    private final int footers;

    public InfiniteFireRecyclerViewAdapter(InfiniteFireArray<T> snapshots, int headers, int footers) {
        this.snapshots = snapshots;
        this.indexOffset = headers;
        this.footers = footers;
    }

    @Override
    public int getItemCount() {
        return indexOffset + snapshots.getCount() + footers;
    }
}
