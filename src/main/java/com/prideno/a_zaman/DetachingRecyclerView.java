/*
 * A RecyclerView that swaps its adapter for null whenever it leaves the window, so the old adapter
 * and its views stop being held; the constructors pass straight through.
 */
package com.prideno.a_zaman;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView{
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The second argument true removes and recycles the current item views as the adapter is
        // dropped.
        swapAdapter(null, true);
    }
}
