/*
 * RecyclerView that lets go of its adapter each time it leaves the window, so a detached view
 * keeps no adapter.
 */
package com.pelvedex.unofficial;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views; re-attaching does not bring
        // the adapter back, so it must be set again.
        swapAdapter(null, true);
    }
}
