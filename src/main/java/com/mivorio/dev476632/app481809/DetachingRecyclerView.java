/*
 * A RecyclerView that drops its adapter each time it is detached from the window; after a reattach
 * it stays empty until an adapter is set again.
 */
package com.mivorio.dev476632.app481809;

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
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // True also recycles the current child views.
        swapAdapter(null, true);
    }
}
