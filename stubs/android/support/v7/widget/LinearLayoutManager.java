/*
 * Stand-in for the support library's LinearLayoutManager (the served AAR cannot go on Maven's class
 * path): the vertical layout of the stand-in RecyclerView, scrolling it and reporting its rows.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.scrollToRow(position);
        }
    }

    /** The first row wholly on screen, or -1. */
    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView == null ? -1 : recyclerView.firstCompletelyVisibleRow();
    }
}
