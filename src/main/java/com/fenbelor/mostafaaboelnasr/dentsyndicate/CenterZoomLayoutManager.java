package com.fenbelor.mostafaaboelnasr.dentsyndicate;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A LinearLayoutManager whose cards shrink as they move away from the centre of the list, so the
 * card in the middle stands out while the list scrolls.
 */
public class CenterZoomLayoutManager extends LinearLayoutManager {
    /**
     * A card at the edge of the list, or beyond, is drawn at 1 - SHRINK of its size.
     */
    private static final float SHRINK = 0.3f;

    public CenterZoomLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // The parent must lay the children out first, because the scale depends on where each
        // child ended up.
        super.onLayoutChildren(recycler, state);
        scaleChildren();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Scale after the scroll so that the new positions are used. The scrolled distance is
        // passed back unchanged.
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        scaleChildren();
        return scrolled;
    }

    /**
     * Its one caller, MemberPopupWindow, lists horizontally, so the distance is measured along x.
     */
    private void scaleChildren() {
        float middle = getWidth() / 2f;
        // Width is 0 before the first measure; returning here avoids dividing by zero.
        if (middle == 0) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float childMiddle = (getDecoratedLeft(child) + getDecoratedRight(child)) / 2f;
            // Capped at the half-width, so the scale never falls below 0.7. With width 1000, a
            // child centred at 250 has distance 250 and scale 1 - 0.3 * 250 / 500 = 0.85.
            float distance = Math.min(middle, Math.abs(middle - childMiddle));
            float scale = 1f - SHRINK * distance / middle;
            child.setScaleX(scale);
            child.setScaleY(scale);
        }
    }
}
