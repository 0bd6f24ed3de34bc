/*
 * Stand-in for the support library's RecyclerView (the served AAR cannot go on Maven's class path):
 * a vertical scrolling list (the framework's ScrollView around a vertical LinearLayout) that shows
 * one row per adapter item, made by the adapter's onCreateViewHolder and filled by onBindViewHolder,
 * and re-binds them whenever the adapter reports a change.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Every item keeps its own row view while the adapter shows it; the library's RecyclerView binds
 * only rows near the screen and recycles the rest.
 */
public class RecyclerView extends ScrollView {
    private final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<ViewHolder>();
    private Adapter adapter;
    private LayoutManager layoutManager;
    private int pendingScrollPosition = -1;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Every row is measured anyway, so the hint changes nothing here. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null) {
            layoutManager.recyclerView = null;
        }
        layoutManager = layout;
        if (layout != null) {
            layout.recyclerView = this;
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        swapAdapter(adapter, false);
    }

    /** Shows the new adapter's rows; the old adapter and its rows are let go. */
    public void swapAdapter(Adapter newAdapter, boolean removeAndRecycleExistingViews) {
        // removeAndRecycleExistingViews is ignored, so old rows are always dropped and never
        // reused.
        if (adapter != null) {
            adapter.observers.remove(this);
        }
        rows.removeAllViews();
        holders.clear();
        adapter = newAdapter;
        if (adapter != null) {
            adapter.observers.add(this);
            bindRows();
        }
    }

    @SuppressWarnings("unchecked")
    void bindRows() {
        int count = adapter.getItemCount();
        while (holders.size() > count) {
            ViewHolder holder = holders.remove(holders.size() - 1);
            rows.removeView(holder.itemView);
            holder.position = -1;
        }
        for (int position = 0; position < count; position++) {
            if (position == holders.size()) {
                // The view type is always 0, where the library asks the adapter's getItemViewType.
                ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
                holders.add(holder);
                rows.addView(holder.itemView);
            }
            ViewHolder holder = holders.get(position);
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
        }
    }

    void scrollToRow(int position) {
        pendingScrollPosition = position;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingScrollPosition >= 0 && pendingScrollPosition < rows.getChildCount()) {
            scrollTo(0, rows.getChildAt(pendingScrollPosition).getTop());
            pendingScrollPosition = -1;
        }
    }

    int firstCompletelyVisibleRow() {
        for (int position = 0; position < rows.getChildCount(); position++) {
            View row = rows.getChildAt(position);
            if (row.getTop() >= getScrollY() && row.getBottom() <= getScrollY() + getHeight()) {
                return position;
            }
        }
        return -1;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final List<RecyclerView> observers = new ArrayList<RecyclerView>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            for (RecyclerView recyclerView : new ArrayList<RecyclerView>(observers)) {
                // Rows are re-bound at once, inside this call; the library re-binds them at its
                // next layout pass.
                recyclerView.bindRows();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The row's item position, or -1 when the row is not shown. */
        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }
}
