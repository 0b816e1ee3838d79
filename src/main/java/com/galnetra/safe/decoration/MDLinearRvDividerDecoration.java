/*
 * Reserves a strip after every item in getItemOffsets and paints the divider into that strip in
 * onDraw. Both use size(), so the space and the line always match. Any orientation other than
 * LinearLayoutManager.VERTICAL is drawn as a horizontal list.
 */
package com.galnetra.safe.decoration;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Divider lines between the rows of a linear RecyclerView (vertical or horizontal), drawn with
 * the theme's list divider, or a 1px grey line when the theme has none.
 */
public class MDLinearRvDividerDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;
    private final int orientation;

    public MDLinearRvDividerDecoration(Context context, int orientation) {
        this.orientation = orientation;
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        Drawable d = a.getDrawable(0);
        a.recycle();
        // A plain ColorDrawable has no intrinsic size, which is why size() falls back to 1 pixel.
        divider = d != null ? d : new ColorDrawable(0xffdddddd);
    }

    private int size() {
        // Intrinsic height is used for vertical lists and intrinsic width for horizontal ones, and
        // a value of 0 or below becomes 1.
        int s = orientation == LinearLayoutManager.VERTICAL ? divider.getIntrinsicHeight() : divider.getIntrinsicWidth();
        return s > 0 ? s : 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // Each item, the last one too, gets room below it (or to its right in the branch
            // below).
            outRect.set(0, 0, 0, size());
        } else {
            outRect.set(0, 0, size(), 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == LinearLayoutManager.VERTICAL) {
                // The line starts right after the child and its bottom margin and runs across the
                // parent between its side paddings.
                int top = child.getBottom() + lp.bottomMargin;
                divider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + size());
            } else {
                int left = child.getRight() + lp.rightMargin;
                divider.setBounds(left, parent.getPaddingTop(), left + size(), parent.getHeight() - parent.getPaddingBottom());
            }
            divider.draw(c);
        }
    }
}
