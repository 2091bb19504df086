/*
 * Text view that always reports itself as focused, so focus-dependent behaviour such as marquee
 * scrolling keeps running.
 */
package com.mivorio.dev476632.app481809;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{

    public ScrollingTextView(Context context)
    {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returning true regardless of real focus is what keeps the marquee active when another view
     * holds focus.
     */
    public boolean isFocused()
    {
        return true;
    }

    /**
     * Only focus gains are passed to TextView; losses are dropped, so it never handles losing
     * focus.
     */
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
        if ( focused )
            super.onFocusChanged(true, direction, previouslyFocusedRect);
    }

    /**
     * Window focus losses are swallowed in the same way.
     */
    public void onWindowFocusChanged(boolean focused)
    {
        if ( focused )
            super.onWindowFocusChanged(true);
    }
}
