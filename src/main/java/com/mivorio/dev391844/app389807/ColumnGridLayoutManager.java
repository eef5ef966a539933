/*
 * A GridLayoutManager that picks its column count from the RecyclerView's width and a target
 * column width, or keeps a fixed count when automatic columns are off. If the view has no width
 * yet, it keeps the current count and registers a one-shot layout listener that recomputes the
 * count once layout is done.
 */
package com.mivorio.dev391844.app389807;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {


    /**
     * Runs once: at the first global layout it removes itself, then applies the recomputed span
     * count to the view's layout manager.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            final View observedView = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                observedView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                observedView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }

    // Weak reference to the attached recycler view
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    /**
     * The last count passed to setSpanCount, used as the fallback default.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns defaultCount when no view is attached, when the width is still zero, or when
     * automatic columns are off; each call made while the width is zero adds another listener.
     */
    protected final int computeSpanCount(int defaultCount) {
        // Get the recycler view
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return defaultCount;
        }

        // Is there a width
        if (recyclerView.getWidth() == 0) {
            // Defer until the width is set
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            // Return the default value
            return defaultCount;
        }

        // Compute columns
        Context context = recyclerView.getContext();
        if (GridSettings.isAutoColumns(context)) {
            // Width based computation
            // Computed from recycler view width and measure
            // We adjust the column number until the difference between the
            // item width and the target width starts to grow
            int gridWidth = recyclerView.getWidth();
            int currentCount = 1;
            int cellWidth = (int) GridSettings.getColumnWidth(context);
            // The first pass always beats MAX_VALUE, so in auto mode defaultCount is never
            // returned once the width is known.
            int columnCount = defaultCount;
            int evenSpread = Integer.MAX_VALUE;
            int previousSpread = Integer.MAX_VALUE;
            // Tries 1 to 9 columns and stops once the gap grows. Example: width 1080 and target
            // 300 give integer gaps 780, 240, 60 and 30 for 1 to 4 columns, then 84 for 5, so the
            // result is 4.
            for (int i = 0; i < 9; i++) {
                int deltaPixel = Math.abs((gridWidth / (currentCount + i) - cellWidth));
                if (deltaPixel < evenSpread) {
                    evenSpread = deltaPixel;
                    columnCount = currentCount + i;
                }
                else if (deltaPixel > previousSpread) {
                    break;
                }
                previousSpread = deltaPixel;
            }
            return columnCount;
        }
        else {
            // Fixed column count
            recyclerView.getWidth();
            return defaultCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Observe the view
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The reference is set before computing because computeSpanCount reads the view through
        // it.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // After this, computations fall back to the stored count.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
