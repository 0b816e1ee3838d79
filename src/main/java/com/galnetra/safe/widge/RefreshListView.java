/*
 * Turns a downward drag at the top of the list into a header that grows with the finger, and runs
 * a small state machine over the touch events. ACTION_DOWN, or the first MOVE once the list
 * reaches its top, records startY. Each later MOVE sets the header to half the drag and picks
 * NONE, PULL or RELEASE against headerHeight. UP or CANCEL in RELEASE fires the listener and holds
 * the header open in REFLASHING, where drags are ignored until reflashComplete resets the state.
 * Every event is still passed to ListView so ordinary scrolling keeps working.
 */
package com.galnetra.safe.widge;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with a pull-to-refresh header (list position 0, so rows start at position 1).
 * Pulling the list down at its top far enough and letting go calls
 * {@link IReflashListener#onReflash()}; the header stays until {@link #reflashComplete()}.
 */
public class RefreshListView extends ListView {

    public interface IReflashListener {
        void onReflash();
    }

    private static final int NONE = 0, PULL = 1, RELEASE = 2, REFLASHING = 3;

    private final TextView header;
    private final int headerHeight;
    private IReflashListener iReflashListener;
    private int state = NONE;
    private boolean tracking;
    private float startY;

    public RefreshListView(Context context) {
        this(context, null);
    }

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 50 dp in pixels; at density 2 this is 100 px, so the finger must travel 200 px to reach
        // RELEASE.
        headerHeight = (int) (50 * context.getResources().getDisplayMetrics().density);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        // Height 0 keeps the header hidden; setHeaderHeight later changes only this height.
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
        // The false flag makes the header not selectable, so tapping it is not treated as a row
        // click.
        addHeaderView(header, null, false);
    }

    public void setIReflashListener(IReflashListener iReflashListener) {
        this.iReflashListener = iReflashListener;
    }

    /** Hides the header after a refresh. */
    public void reflashComplete() {
        state = NONE;
        setHeaderHeight(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture starts untracked; it is tracked only if it begins at the top and no
                // refresh is running.
                tracking = false;
                if (state != REFLASHING && atTop()) {
                    tracking = true;
                    startY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (state == REFLASHING) {
                    break;
                }
                // A drag that began lower in the list starts tracking once the list reaches the
                // top; startY is taken from this move, so the header grows from zero.
                if (!tracking && atTop()) {
                    tracking = true;
                    startY = ev.getY();
                }
                if (tracking) {
                    // Half the finger travel, never negative: 150 px down gives 75, while any
                    // upward drag gives 0 and state NONE.
                    int h = (int) Math.max(0, (ev.getY() - startY) / 2);
                    // With headerHeight 100: h 0 gives NONE, h 60 gives PULL, and h 100 or more
                    // gives RELEASE.
                    state = h == 0 ? NONE : h >= headerHeight ? RELEASE : PULL;
                    header.setText(state == RELEASE ? "松开刷新" : "下拉刷新");
                    setHeaderHeight(h);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                if (state == RELEASE) {
                    state = REFLASHING;
                    header.setText("正在刷新...");
                    setHeaderHeight(headerHeight);
                    if (iReflashListener != null) {
                        iReflashListener.onReflash();
                    }
                } else if (state == PULL) {
                    // A pull released short of the threshold collapses the header without
                    // refreshing.
                    reflashComplete();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * True when position 0, the header, is visible and its top is not scrolled above the padding;
     * an empty list also counts as the top.
     */
    private boolean atTop() {
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
    }

    /**
     * Reuses the header's LayoutParams; setting them again makes the list lay the header out at
     * the new height.
     */
    private void setHeaderHeight(int height) {
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) header.getLayoutParams();
        lp.height = height;
        header.setLayoutParams(lp);
    }
}
