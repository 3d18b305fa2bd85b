/*
 * Stand-in for the Android support library's RecyclerView (not served by Maven Central in the
 * version this app needs): only the members the app calls. The grid itself is laid out by the
 * framework's GridLayout, one child view per adapter item; nothing is recycled or scrolled.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends GridLayout {

    private final List<ViewHolder> holders = new ArrayList<>();
    private final Recycler recycler = new Recycler();
    private LayoutManager layout;
    private Adapter<?> adapter;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutManager(LayoutManager layout) {
        this.layout = layout;
        // A null layout manager throws here; the support library accepts null.
        layout.recyclerView = this;
        if (layout instanceof GridLayoutManager) {
            setColumnCount(((GridLayoutManager) layout).getSpanCount());
        }
        if (isAttachedToWindow()) {
            layout.onAttachedToWindow(this);
        }
    }

    public LayoutManager getLayoutManager() {
        return layout;
    }

    public void setAdapter(Adapter<?> adapter) {
        this.adapter = adapter;
        // A null adapter throws here, unlike the support library, which accepts null to clear the
        // list.
        adapter.recyclerView = this;
        update();
    }

    /** Makes one child per item (adding or removing the difference) and binds each. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void update() {
        Adapter a = adapter;
        int count = a.getItemCount();
        while (holders.size() > count) {
            removeView(holders.remove(holders.size() - 1).itemView);
        }
        while (holders.size() < count) {
            // Every item is created with view type 0, unlike the support library, which asks the
            // adapter's getItemViewType for each position.
            ViewHolder holder = a.onCreateViewHolder(this, 0);
            holders.add(holder);
            addView(holder.itemView);
        }
        for (int i = 0; i < count; i++) {
            a.onBindViewHolder(holders.get(i), i);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layout != null) {
            layout.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layout != null) {
            layout.onDetachedFromWindow(this, recycler);
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }
    }

    public final class Recycler {
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.update();
            }
        }
    }
}
