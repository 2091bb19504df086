/*
 * Frame layout that paints a drawable over the system-window inset areas along its edges.
 * fitSystemWindows stores the insets and turns drawing on, and draw then fills four edge strips
 * after the children have been drawn. Until insets arrive, or when no drawable was given, nothing
 * extra is painted. Attaching to and detaching from the window hooks the drawable's callback to
 * this view.
 */
package com.mivorio.dev476632.app481809;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrimDrawable;
    private Rect scrimBounds;
    private Rect insets;
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs){
        super(context, attrs);

        this.scrimBounds = new Rect();
        this.initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.scrimBounds = new Rect();
        this.initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Index 0 of the styleable array is read as the scrim drawable, and drawing stays off
        // until fitSystemWindows sees that a drawable exists.
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if(a == null) {
            return;
        }

        this.scrimDrawable = a.getDrawable(0);
        a.recycle();
        this.setWillNotDraw(true);
    }

    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = this.getWidth();
        int height = this.getHeight();
        if(this.insets != null && this.scrimDrawable != null) {
            int saveCount = canvas.save();
            // Shifting by the scroll offset keeps the strips fixed to the visible frame instead of
            // moving with scrolled content.
            canvas.translate(this.getScrollX(), this.getScrollY());
            // Top and bottom strips span the full width, and the side strips fill only the height
            // between them, so corners are painted once. For example, 1080x1920 with insets top
            // 63, bottom 126 and sides 0 gives a top strip of (0,0,1080,63), a bottom strip of
            // (0,1794,1080,1920) and empty side strips.
            this.scrimBounds.set(0, 0, width, this.insets.top);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            this.scrimBounds.set(0, height - this.insets.bottom, width, height);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            this.scrimBounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            this.scrimBounds.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied, and super isn't called, so they are not applied as padding;
        // returning true reports them consumed.
        this.insets = new Rect(insets);
        this.setWillNotDraw(this.scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(this.scrimDrawable != null) {
            // The callback lets the drawable request redraws of this view, and it is cleared again
            // on detach.
            this.scrimDrawable.setCallback(this);
        }

    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(this.scrimDrawable != null) {
            this.scrimDrawable.setCallback(null);
        }

    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {
    }
}
