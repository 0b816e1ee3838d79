/*
 * A custom View that gets its progress from elapsed time and not from a count of ticks. Each tick
 * reads the time, sets progress, redraws, and posts itself again until the time is up. Then it
 * calls the listener once. onDraw turns progress into the filled arc and into the whole seconds
 * left.
 */
package com.galnetra.safe.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A countdown ring: setCountdownTime sets the length in milliseconds, startCountDownTime runs it
 * (the ring fills and the seconds left show in the middle, updated every 100 ms on the main
 * thread) and tells the listener when the time is up. Starting again drops the countdown running.
 */
public class CountDownProgress extends View {

    public interface OnCountdownFinishListener {
        void countdownFinished();
    }

    private static final long TICK = 100;

    private long countdownTime;
    private long startTime;
    /**
     * Updated only by tick and reset by startCountDownTime; onDraw reads it.
     */
    private float progress; // 0..1
    private OnCountdownFinishListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long elapsed = SystemClock.uptimeMillis() - startTime;
            // Using real elapsed time means a late tick still shows the right place. A length of 0
            // or less jumps straight to full.
            progress = countdownTime <= 0 ? 1f : Math.min(1f, elapsed / (float) countdownTime);
            invalidate();
            if (elapsed < countdownTime) {
                // The last delay is cut to what remains. For 250 ms, ticks run at about 100, 200
                // and 250, and the listener is called at 250.
                handler.postDelayed(this, Math.min(TICK, countdownTime - elapsed));
            } else if (listener != null) {
                listener.countdownFinished();
            }
        }
    };

    public CountDownProgress(Context context) {
        this(context, null);
    }

    public CountDownProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCountdownTime(long countdownTime) {
        this.countdownTime = countdownTime;
    }

    public void startCountDownTime(OnCountdownFinishListener listener) {
        // Removes a pending tick, so a restart never leaves two loops running.
        handler.removeCallbacks(tick);
        this.listener = listener;
        startTime = SystemClock.uptimeMillis();
        progress = 0f;
        invalidate();
        // With a length of 0 or less the delay is not positive, so the first tick runs at once and
        // finishes right away.
        handler.postDelayed(tick, Math.min(TICK, countdownTime));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ring is at least 4 px wide or a twelfth of the smaller side. The oval is inset by
        // half of that so the stroke stays inside the view.
        float stroke = Math.max(4f, Math.min(getWidth(), getHeight()) / 12f);
        oval.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(Color.rgb(0x19, 0x8f, 0xdd));
        canvas.drawArc(oval, -90, 360 * progress, false, paint);

        // Rounds up, so 5000 ms at progress 0.5 leaves 2.5 s and shows "3s"; it reads "0s" only at
        // the end.
        long left = (long) Math.ceil(countdownTime * (1 - progress) / 1000.0);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(getHeight() / 3f);
        paint.setTextAlign(Paint.Align.CENTER);
        // Moving the baseline by half of ascent plus descent centres the text vertically.
        canvas.drawText(left + "s", getWidth() / 2f, getHeight() / 2f - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
