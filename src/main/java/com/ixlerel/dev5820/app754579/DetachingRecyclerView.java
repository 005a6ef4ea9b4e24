/*
 * A RecyclerView that lets go of its adapter whenever it is detached from the window.
 */
package com.ixlerel.dev5820.app754579;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Swapping in null with removeAndRecycleExistingViews set recycles the current item views,
        // so after reattaching the list stays empty until an adapter is set again.
        swapAdapter(null, true);
    }
}
