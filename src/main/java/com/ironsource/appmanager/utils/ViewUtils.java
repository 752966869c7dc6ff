package com.ironsource.appmanager.utils;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.ironsource.appmanager.logging.Logger;

/**
 * a class that helps with view manipulations.
 */
public class ViewUtils {

    /**
     * Expanding a given view's touch area (i.e hit area).
     * @param  view              the view that it's parent's touch area is to be expanded.
     * @param  extraPaddingPixel the number of pixels the view's touch area to be expanded with
     */
    public static void addTouchArea(View view, float extraPaddingPixel) {
        // The hit rect is in the parent's coordinates, which is what TouchDelegate expects. A
        // parent holds only one delegate, so calling this for a second child of the same parent
        // replaces the first child's area.
        Rect bounds = new Rect();
        view.getHitRect(bounds);
        expandRect(bounds, extraPaddingPixel);
        TouchDelegate touchDelegate = new TouchDelegate(bounds, view);
        if (view.getParent() instanceof View) {
            ((View) view.getParent()).setTouchDelegate(touchDelegate);
        }
    }

    /**
     * Each side moves outward by value, so both dimensions grow by 2 * value (10px turns 40x40
     * into 60x60). The compound assignments truncate fractions toward zero: left 10 minus 2.5
     * gives 7.
     */
    private static void expandRect(Rect rect, float value) {
        rect.left -= value;
        rect.right += value;
        rect.top -= value;
        rect.bottom += value;
    }

    /**
     * brute force search for the first and last "visible enough" items in the currently shown range of a list.
     *
     * @param recyclerView               RecyclerView
     * @param linearLayoutManager         GridLayoutManager
     * @param minimalVisiblePercentage the minimal percentage to be considered as "visible"
     *                                 e.g 0.7 for 70% & 1.0 for 100%
     * @param result                   the result will be stored in this int array. don't care what is in it, it will be override.
     *                                 MUST be an int array of at least two integers.
     *                                 holds -1 where no such item was found
     */
    public static void findVisibleItemRange(RecyclerView recyclerView, GridLayoutManager linearLayoutManager,
                                            float minimalVisiblePercentage, int[] result) {

        if (result == null || result.length < 2) {
            throw new IllegalArgumentException("positions must be an array of two integers");
        }

        // Reset first so that every return below leaves -1 where nothing was found.
        result[0] = -1;
        result[1] = -1;

        if (recyclerView.getAdapter() != null) {
            int currentFirstSavedVisibleItem = -1;
            int currentLastSavedVisibleItem = -1;
            float currentFirstSavedVisibilityRatio = 0.0f;
            float currentLastVisibilityRatio = 0.0f;

            int firstItemAll = linearLayoutManager.findFirstVisibleItemPosition();
            int lastItemAll = linearLayoutManager.findLastVisibleItemPosition();

            for (int i = firstItemAll; i <= lastItemAll; i++) {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
                // A single missing holder in the range returns at once. Both results stay -1 and
                // any matches already found are discarded.
                if (holder == null) {
                    return;
                }
                final View itemView = holder.itemView;
                float itemVisibilityRatio = getVisibleRatio(recyclerView, itemView);
                if (itemVisibilityRatio >= minimalVisiblePercentage) {
                    currentLastSavedVisibleItem = i;
                    currentLastVisibilityRatio = itemVisibilityRatio;
                    // The first match is kept and the last is overwritten on every match. They end
                    // as the lowest and highest qualifying positions, but items between them may
                    // not qualify.
                    if (currentFirstSavedVisibleItem == -1) {
                        currentFirstSavedVisibleItem = i;
                        currentFirstSavedVisibilityRatio = itemVisibilityRatio;
                    }
                }
            }

            Logger.debug("first 'visible enough' item position: " + currentFirstSavedVisibleItem +
                    " , visibility percentage: " + currentFirstSavedVisibilityRatio);
            Logger.debug("last 'visible enough' item position: " + currentLastSavedVisibleItem +
                    " , visibility percentage: " + currentLastVisibilityRatio);

            result[0] = currentFirstSavedVisibleItem;
            result[1] = currentLastSavedVisibleItem;
        }
    }

    private static float getVisibleRatio(ViewGroup parentView, View childView) {
        final float totalItemViewHeight = (float) childView.getMeasuredHeight();
        final float itemVisibilityRatio;
        // A zero height gives a ratio of 0 and avoids dividing by zero. Such an item only
        // qualifies when minimalVisiblePercentage is 0 or less.
        if (totalItemViewHeight <= 0) {
            Logger.error("totalViewHeight <= 0");
            // the view doesn't have a height yet
            itemVisibilityRatio = 0.0f;
        } else {
            final float currentVisibleHeight = (float) getVisibleHeight(parentView, childView);
            // For example, 150 visible px of a 200 px item gives 0.75, which qualifies at 0.7.
            itemVisibilityRatio = currentVisibleHeight / totalItemViewHeight;
        }
        return itemVisibilityRatio;
    }

    /**
     * calculate the visible height of an item in pixels.
     * this is zero if the item is out of the screen or
     * greater to zero but less than the height of the item
     *
     * @param parentView the parent layout
     * @param child      a child on the parent parentLayout
     * @return if the child is out of the screen or invisible return zero, otherwise it returns
     * a number greater than zero (note: it might be greater than the child height)
     */
    public static int getVisibleHeight(ViewGroup parentView, View child) {

        int parentHeight = parentView.getMeasuredHeight();

        int top = child.getTop();

        int bottom = child.getBottom();

        int returnValue;

        // top and bottom are relative to the parent. With a parent of 1000: top 900, bottom 1100
        // gives 100; top -50, bottom 150 gives 150.
        if (top < parentHeight && bottom > 0) {

            if (bottom < parentHeight) {
                if (top < 0) {

                    // top is negative
                    returnValue = bottom;

                } else {
                    // general good case , child is visible and (0 <= top <= bottom <= parentHeight)
                    returnValue = bottom - top;
                }
            } else {
                // (bottom >= parentHeight) the child reaches past the parent's bottom edge
                returnValue = parentHeight - Math.max(top, 0);
            }

        } else {
            // the child is entirely below or above the parent, can't be on the screen
            returnValue = 0;
        }

        return returnValue;
    }

    /**
     * Measures at the parent's exact width with unbounded height to get the wrapped target height.
     * The view must already have a View parent that has been laid out, or the width is 0.
     */
    public static Animation expand(final View view) {
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec
                .EXACTLY);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, heightSpec);

        final int targetHeight = view.getMeasuredHeight();

        // The view starts at 1 px high before it becomes visible, so it does not flash at full
        // height.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the final frame the height returns to WRAP_CONTENT so that later content
                // changes still resize the view. Earlier frames scale the target height: 200px at
                // 0.25 gives 50.
                view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int)(targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(300);
        view.startAnimation(a);
        return a;
    }

    public static Animation collapse(final View view) {
        final int initialHeight = view.getHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The final frame hides the view instead of setting height 0. Layout params keep
                // the last partial height, and expand overwrites it before showing the view again.
                // Mid-way, 200px at 0.25 gives 150.
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    view.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(300);
        view.startAnimation(a);
        return a;
    }
}
