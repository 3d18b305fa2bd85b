/*
 * A GridLayoutManager that picks its column count from the RecyclerView's width, trying counts
 * from the one given at construction upward until the column width is closest to an ideal width
 * taken from LayoutUtils. When the view has no width yet, a one-shot global layout listener redoes
 * the calculation after layout. The view is held weakly while attached and dropped on detach.
 */
package com.calvotro.beckygsongs.becky_g_music.beckyg;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        givenSpanCount = spanCount;
    }

    /**
     * Weak, so the manager does not keep the view alive; while it holds null, computeSpanCount
     * just returns the given count.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;
    private final int givenSpanCount;




    /**
     * With width 1000, a LayoutUtils column width of 600 and a given count of 2, the ideal width
     * is 300. Count 2 misses it by 200, 3 by 33 and 4 by 50, and because 50 is worse than the 33
     * before it, the result is 3. At most nine counts are tried, from the given one to the given
     * one plus 8.
     */
    protected final int computeSpanCount(int givenSpanCount) {

        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return givenSpanCount;
        }

        if (recyclerView.getWidth() == 0) {
            // Post a global layout listener if no width is available yet
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new SpanCountUpdater(recyclerView)
            );
            return givenSpanCount;
        }

        final Context context = recyclerView.getContext();

        if (LayoutUtils.isGridLayout(context)) {
            final int width = recyclerView.getWidth();
            final int idealColumnWidth = LayoutUtils.getColumnWidth(context) / givenSpanCount;
            // Holds the best difference so far; previousWidthDifference holds the last
            // candidate's, so the search stops as soon as the difference starts to grow.
            int lastWidthDifference = Integer.MAX_VALUE;
            int lastRecommendedSpanCount = givenSpanCount;
            int previousWidthDifference = Integer.MAX_VALUE;
            // Try larger span counts until the column width moves away from the ideal one
            for (int i = 0; i < 9; i++) {
                int candidateSpanCount = givenSpanCount + i;
                int widthDifference = Math.abs(width / candidateSpanCount - idealColumnWidth);
                if (widthDifference < lastWidthDifference) {
                    lastRecommendedSpanCount = candidateSpanCount;
                    lastWidthDifference = widthDifference;
                } else if (widthDifference > previousWidthDifference) {
                    return lastRecommendedSpanCount;
                }
                previousWidthDifference = widthDifference;
            }
            return lastRecommendedSpanCount;
        }

        // Without a grid layout the given count is used unchanged.
        return givenSpanCount;
    }



    @Override public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<>(view);
        // Starts from the count given at construction, so re-attaching gives the same count again.
        int spanCount = computeSpanCount(givenSpanCount);
        setSpanCount(spanCount);
    }





    @Override public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        // Clearing the reference stops later span calculations from reading a detached view.
        recyclerViewRef = new WeakReference<>(null);
    }



    @Override public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Kept as the span count last applied.
        this.spanCount = spanCount;
    }






    /**
     * Removes itself before computing, so it runs only once; the removal method has a different
     * name before Jelly Bean. It applies the result to whichever GridLayoutManager the view holds
     * at that moment.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            final int spanCount = computeSpanCount(givenSpanCount);
            ((GridLayoutManager)this.recyclerView.getLayoutManager()).setSpanCount(spanCount);
        }
    }
}
