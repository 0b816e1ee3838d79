/*
 * Stand-in for the SwitchButton library (com.suke.widget), which no registry serves: a checkable
 * switch drawn as a track and a thumb; a click toggles it.
 */
package com.suke.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

public class SwitchButton extends View implements Checkable {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SwitchButton view, boolean isChecked);
    }

    private boolean checked;
    private boolean shadowEffect = true;
    private boolean enableEffect = true;
    private float thumbPos; // 0 = off (left) .. 1 = on (right)
    private OnCheckedChangeListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public SwitchButton(Context context) {
        this(context, null);
    }

    /**
     * XML attributes are only passed on to View here, so a switch laid out as checked, or with its
     * own colours or effects, starts unchecked and grey; the library reads its sb_ attributes from
     * attrs.
     */
    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    @Override
    public boolean performClick() {
        toggle(true);
        return super.performClick();
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            change(checked, false);
        }
    }

    @Override
    public void toggle() {
        toggle(true);
    }

    /** Switches the state, moving the thumb over when animate and the effect are on. */
    public void toggle(boolean animate) {
        change(!checked, animate);
    }

    public void setShadowEffect(boolean shadowEffect) {
        this.shadowEffect = shadowEffect;
        invalidate();
    }

    public void setEnableEffect(boolean enableEffect) {
        this.enableEffect = enableEffect;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    private void change(boolean newChecked, boolean animate) {
        checked = newChecked;
        float end = checked ? 1f : 0f;
        if (animate && enableEffect) {
            ValueAnimator a = ValueAnimator.ofFloat(thumbPos, end).setDuration(200);
            a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    thumbPos = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            a.start();
        } else {
            thumbPos = end;
            invalidate();
        }
        if (listener != null) {
            listener.onCheckedChanged(this, checked);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (58 * d), widthMeasureSpec), resolveSize((int) (36 * d), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight(), w = getWidth(), r = h / 2;
        rect.set(0, 0, w, h);
        paint.setColor(checked ? Color.rgb(0x51, 0xd3, 0x6a) : Color.rgb(0xdd, 0xdd, 0xdd));
        canvas.drawRoundRect(rect, r, r, paint);
        float cx = r + (w - h) * thumbPos;
        if (shadowEffect) {
            paint.setColor(0x33000000);
            canvas.drawCircle(cx, r + 2, r - 2, paint);
        }
        paint.setColor(isEnabled() ? Color.WHITE : Color.LTGRAY);
        canvas.drawCircle(cx, r, r - 3, paint);
    }
}
