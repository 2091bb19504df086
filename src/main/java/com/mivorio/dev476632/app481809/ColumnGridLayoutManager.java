package com.mivorio.dev476632.app481809;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    
    /**
     * Kept in step by setSpanCount below; each recompute starts from this value as its baseline
     * count and sets the grid's count past it, so the baseline stays.
     */
    protected int spanCount;
    
    /**
     * Starts empty, so computeSpanCount returns its default until the manager is attached to a
     * view.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
  
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
    
    /**
     * One-shot listener that waits for the first layout pass, when the view has a real width, and
     * then recomputes the span count.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        
        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        
        @Override
        public final void onGlobalLayout() {
            // Removed before recomputing because computeSpanCount may register a new listener if
            // the width is still 0.
            // removeOnGlobalLayoutListener exists only from API 16; older devices need the
            // deprecated name.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
    
    /**
     * Returns defaultVal when detached, when not yet measured, or when column adjustment is off.
     * Otherwise it returns a count between defaultVal and defaultVal + 8.
     */
    protected final int computeSpanCount(int defaultVal) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if(recyclerView == null) return defaultVal;
        
        // A width of 0 means no layout has happened yet, so the answer is deferred to the
        // listener.
        if(recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new SpanCountLayoutListener(recyclerView));
            return defaultVal;
        }
        
        Context context = recyclerView.getContext();
        if(ScreenUtils.isColumnAdjustmentEnabled(context)) {
            int width = recyclerView.getWidth();
            int mult = defaultVal;
            // Example: reference width 360 and default 2 give a target of 180. A width of 800
            // tries 2 (400), 3 (266), 4 (200), 5 (160) and 6 (133), stopping at 6 and keeping 4.
            // Ties keep the smaller count.
            int targetSize = ScreenUtils.getReferenceWidth(context) / defaultVal;
            
            // pick the column count whose column width is closest to the target size,
            // stopping as soon as the difference starts growing again
            int minDiff = Integer.MAX_VALUE;
            int lastDiff = Integer.MAX_VALUE;
            int bestMult = mult;
            for(int i = 0; i < 9; i++) {
                int newMult = mult + i;
                int columnWidth = width / newMult;
                int diff = Math.abs(columnWidth - targetSize);
                if(diff < minDiff) {
                    bestMult = newMult;
                    minDiff = diff;
                }
                else if(diff > lastDiff) {
                    break;
                }
                lastDiff = diff;
            }
            mult = bestMult;
            
            return mult;
        }
        else {
            return defaultVal;
        }
    }
    
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Held weakly so the layout manager does not keep the view alive.
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }
    
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared so that later recomputes fall back to the default count.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }
    
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
