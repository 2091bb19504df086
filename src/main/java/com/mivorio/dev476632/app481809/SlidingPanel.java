/*
 * Linear layout holding a fade animation and a listener that hides the panel when an animation it
 * listens to ends. The constructor reads a duration attribute, defaulting to 300, and loads the
 * animation. SavedState carries a visibility value through a Parcel.
 */
package com.mivorio.dev476632.app481809;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
    private int animationDuration = 300;
    private boolean visible = false;
    private Animation slideAnimation = null;
    /**
     * Setting GONE rather than INVISIBLE also releases the panel's layout space once the animation
     * finishes.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public final void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        public final void onAnimationRepeat(Animation animation) {
        }

        public final void onAnimationStart(Animation animation) {
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs){
        super(context, attrs);

        // Load styled attributes
        final TypedArray attributes = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.SlidingPanel, 0, 0);
        // Load duration, defaulting to 300
        this.animationDuration = attributes.getInt(0, 300);
        attributes.recycle();
        this.slideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState {
        /**
         * Parcelable requires this static CREATOR so the framework can rebuild the state from a
         * Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int visibility;

        /**
         * Fields must be read in the order writeToParcel writes them: superclass state first, then
         * the visibility int.
         */
        private SavedState(Parcel in) {
            super(in);
            this.visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.visibility);
        }
    }
}
