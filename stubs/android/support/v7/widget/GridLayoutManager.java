/*
 * Stand-in for the Android support library's GridLayoutManager (not served by Maven Central in the
 * version this app needs): only its span count, handed to the RecyclerView stand-in's GridLayout
 * as its column count.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {

    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    /**
     * Counts below 1 are accepted here, while the support class throws.
     */
    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
        if (recyclerView != null) {
            recyclerView.setColumnCount(spanCount);
        }
    }

    public int getSpanCount() {
        return spanCount;
    }
}
