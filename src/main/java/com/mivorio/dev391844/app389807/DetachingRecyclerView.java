/*
 * Keeps a RecyclerView from holding on to its adapter once it leaves the window, by dropping the
 * adapter right after the normal detach work.
 */
package com.mivorio.dev391844.app389807;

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
        // Passing true removes and recycles the views on screen. Because the adapter becomes null,
        // a later reattach shows nothing until an adapter is set again.
        swapAdapter(null, true);
    }
}
