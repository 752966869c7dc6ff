/*
 * Adds margins between items of a RecyclerView laid out by a LinearLayoutManager. The first item
 * gets startMargin on its leading edge, the last item gets endMargin on its trailing edge, and
 * every other item gets spacing after it. The orientation is read from the layout manager on every
 * call, and any other layout manager throws.
 */
package com.ironsource.appmanager.recycler;

import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;
    private final int startMargin;
    private final int endMargin;

    public DividerItemDecoration(int spacing, int startMargin, int endMargin) {
        this.spacing = spacing;
        this.startMargin = startMargin;
        this.endMargin = endMargin;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The base implementation starts from zero offsets, so sides not set below stay 0.
        super.getItemOffsets(outRect, view, parent, state);

        int position = parent.getChildAdapterPosition(view);
        switch (getOrientation(parent)) {
            case LinearLayoutManager.HORIZONTAL:
                if (position == 0) outRect.left = startMargin;
                // For example, with 5 items, positions 0 to 3 get spacing on the right and
                // position 4 gets endMargin; a single item gets both startMargin and endMargin.
                if (position == state.getItemCount() - 1) outRect.right = endMargin;
                else outRect.right = spacing;
                break;
            case LinearLayoutManager.VERTICAL:
                if (position == 0) outRect.top = startMargin;
                if (position == state.getItemCount() - 1) outRect.bottom = endMargin;
                else outRect.bottom = spacing;
                break;
        }
    }

    private int getOrientation(RecyclerView parent) {
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            return layoutManager.getOrientation();
        } else {
            throw new IllegalStateException("DividerItemDecoration can only be used with a LinearLayoutManager.");
        }
    }
}
