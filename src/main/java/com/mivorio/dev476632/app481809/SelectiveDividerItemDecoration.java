/*
 * RecyclerView decoration that draws the theme's list divider ahead of chosen items and adds edge
 * spacing. getItemOffsets reserves room for the divider plus padding before each item past
 * position 0 whose holder allows a divider. onDraw paints the divider at the leading edge of each
 * allowed on-screen child after the first. Whether an item gets a divider is asked of its view
 * holder through DividerHolder, falling back to showDividerDefault. Orientation picks whether
 * heights and top edges or widths and left edges are used.
 */
package com.mivorio.dev476632.app481809;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration
{
   private int leadingOffset;
   private Drawable divider;
   private int orientation;
   private boolean skipFirstDivider;
   private boolean showDividerDefault;
   private int padding;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation)
    {
        TypedArray attributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        this.divider = attributes.getDrawable(0);
        attributes.recycle();
        // Only VERTICAL (using heights and top offsets) or HORIZONTAL is accepted.
        if(orientation != RecyclerView.VERTICAL && orientation != RecyclerView.HORIZONTAL)
            throw new IllegalArgumentException("invalid orientation");
        else
        {
            this.orientation = orientation;
            this.skipFirstDivider = true;
            // The same material padding serves as the extra gap at the list's start and end and as
            // the space added alongside each divider.
            this.padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
            this.leadingOffset = this.padding;
        }
    }

    private boolean shouldDrawDivider(View view, RecyclerView recyclerView)
    {
        RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
        return holder instanceof SelectiveDividerItemDecoration.DividerHolder?((SelectiveDividerItemDecoration.DividerHolder)holder).isDividerEnabled():this.showDividerDefault;
    }

    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        int position = parent.getChildLayoutPosition(view);
        parent.getAdapter().getItemCount();
        int leading;
        int trailing;
        // With skipFirstDivider set, the start gap goes on position 1 rather than 0. In a
        // five-item list, position 1 gets the leading gap, position 4 the trailing gap and the
        // rest none. When position 1 is also the last item, this first branch wins and no trailing
        // gap is added.
        if(position == (this.skipFirstDivider?1:0))
        {
            leading = this.leadingOffset;
            trailing = 0;
        } else if(position == parent.getAdapter().getItemCount() - 1)
        {
            trailing = this.leadingOffset;
            leading = 0;
        } else
        {
            leading = 0;
            trailing = 0;
        }

        if(position > 0 && this.shouldDrawDivider(view, parent))
        {
            // The divider size, the padding and any start gap are stacked before the item. For
            // example, a 2 px divider with 16 px padding at position 3 gives an 18 px leading
            // offset.
            int offset = leading + this.padding;
            if(this.orientation == RecyclerView.VERTICAL)
            {
                outRect.set(0, this.divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, this.divider.getIntrinsicHeight() + offset, 0, trailing);
            } else
            {
                outRect.set(this.divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(this.divider.getIntrinsicWidth() + offset, 0, trailing, 0);
            }
        } else
        {
            if(this.orientation == RecyclerView.VERTICAL)
                outRect.set(0, leading, 0, trailing);
            else
                outRect.set(leading, 0, trailing, 0);
        }

    }

    public void onDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state)
    {
        View child;
        RecyclerView.LayoutParams params;
        if(this.orientation == RecyclerView.VERTICAL)
        {
            int left = recyclerView.getPaddingLeft();
            int right = recyclerView.getWidth() - recyclerView.getPaddingRight();
            int childCount = recyclerView.getChildCount();
            int dividerSize = this.divider.getIntrinsicHeight();

            // Starting at 1 leaves the first visible child without a divider, whatever its adapter
            // position.
            for(int i = 1; i < childCount; ++i)
            {
                child = recyclerView.getChildAt(i);
                if(this.shouldDrawDivider(child, recyclerView))
                {
                    params = (RecyclerView.LayoutParams)child.getLayoutParams();
                    // The divider's top is the child's top edge minus its margin, plus its
                    // translation truncated after adding 0.5, so it follows items while they
                    // animate.
                    int top = (int)(child.getTranslationY() + 0.5F) + (child.getTop() - params.topMargin);
                    this.divider.setBounds(left, top, right, top + dividerSize);
                    this.divider.draw(canvas);
                }
            }
        } else
        {
            int top = recyclerView.getPaddingTop();
            int bottom = recyclerView.getHeight() - recyclerView.getPaddingBottom();
            int childCount = recyclerView.getChildCount();
            int dividerSize = this.divider.getIntrinsicWidth();

            for(int i = 1; i < childCount; ++i)
            {
                child = recyclerView.getChildAt(i);
                if(this.shouldDrawDivider(child, recyclerView))
                {
                    params = (RecyclerView.LayoutParams)child.getLayoutParams();
                    // The horizontal case mirrors the vertical one, using left edges, margins,
                    // translation X and the divider's width.
                    int left = (int)(child.getTranslationX() + 0.5F) + (child.getLeft() - params.leftMargin);
                    this.divider.setBounds(left, top, left + dividerSize, bottom);
                    this.divider.draw(canvas);
                }
            }
        }

    }

    /**
     * View holders implement this to turn the divider on or off per item.
     */
    public interface DividerHolder
    {
        boolean isDividerEnabled();
    }
}
