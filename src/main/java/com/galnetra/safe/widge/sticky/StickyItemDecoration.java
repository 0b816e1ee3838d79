package com.galnetra.safe.widge.sticky;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Keeps the title row of the section at the top of a RecyclerView pinned there while its rows
 * scroll under it; the next title row pushes it up. A row is a title row when its item view's
 * tag is Boolean.TRUE (the adapter's holders set it).
 */
public class StickyItemDecoration extends RecyclerView.ItemDecoration {

    /** One holder per view type: kept (to draw the pinned row) for title types, null otherwise. */
    private final SparseArray<RecyclerView.ViewHolder> holders = new SparseArray<RecyclerView.ViewHolder>();

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        if (adapter == null || parent.getChildCount() == 0) {
            return;
        }
        // Starts from the first visible row and walks back to the nearest title row. A position of
        // -1 (NO_POSITION) skips the loop and draws nothing.
        int pos = parent.getChildAdapterPosition(parent.getChildAt(0));
        while (pos >= 0 && stickyHolder(parent, adapter, pos) == null) {
            pos--;
        }
        if (pos < 0) {
            return;
        }
        RecyclerView.ViewHolder holder = stickyHolder(parent, adapter, pos);
        // The one kept holder per type is rebound to the current title on every draw.
        adapter.bindViewHolder(holder, pos);
        View v = holder.itemView;
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // Measured at the parent's exact width. The height comes from the layout params, or wrap
        // content when there are none.
        v.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                ViewGroup.getChildMeasureSpec(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        0, lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());

        int offset = 0;
        for (int i = 1; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The next title row, once its top enters the pinned row, pushes the pinned row up.
            // For example, a top of 30 with a height of 48 gives an offset of -18.
            if (Boolean.TRUE.equals(child.getTag()) && child.getTop() < v.getHeight()
                    && parent.getChildAdapterPosition(child) > pos) {
                offset = Math.min(0, child.getTop() - v.getHeight());
                break;
            }
        }
        c.save();
        c.translate(0, offset);
        v.draw(c);
        c.restore();
    }

    private RecyclerView.ViewHolder stickyHolder(RecyclerView parent, RecyclerView.Adapter adapter, int pos) {
        int type = adapter.getItemViewType(pos);
        // indexOfKey tells apart a type not yet checked from one stored as null (not a title), so
        // each type's holder is created only once.
        if (holders.indexOfKey(type) < 0) {
            RecyclerView.ViewHolder h = adapter.createViewHolder(parent, type);
            holders.put(type, Boolean.TRUE.equals(h.itemView.getTag()) ? h : null);
        }
        return holders.get(type);
    }
}
