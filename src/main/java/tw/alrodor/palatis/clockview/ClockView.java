/*
 * Draws a dial and up to two rotated hand drawables in a centered square, and turns drags into
 * hand values. values holds each target from setHandValue and drives hit-testing and drag
 * unwrapping; shown is what onDraw paints and getHandValue returns, trailing values while
 * animating. A drag only reports candidate values; the listener must call setHandValue for a hand
 * to move.
 */
package tw.alrodor.palatis.clockview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A clock face: a dial drawable with hand drawables drawn over the same square, each rotated about its pivot
 * (fractions of that square) to its value. Hand 0 is the hour hand (0-12 a turn), hand 1 the minute hand (0-60).
 * A drag on the face turns the nearest hand when the listener allows it.
 */
public class ClockView extends View {
    public interface OnHandChangedListener {
        /** value is the dragged position, unwrapped to lie next to the previous one, given as previous. */
        void onHandChanged(ClockView clockView, int index, float value, float previous);

        boolean onStartTrackingHand(ClockView clockView, int index);

        void onStopTrackingHand(ClockView clockView, int index);
    }

    /**
     * Units per full turn for each hand; only indexes 0 and 1 exist in the per-hand arrays.
     */
    private static final float[] TURN = {12f, 60f};

    private Drawable dial;
    private final Drawable[] hands = new Drawable[2];
    private final float[] pivotX = {0.5f, 0.5f};
    private final float[] pivotY = {0.5f, 0.5f};
    /**
     * Targets are not wrapped: 13 draws like 1 on the hour hand, and drags may leave the range of
     * one turn.
     */
    private final float[] values = new float[2];
    private final float[] shown = new float[2];
    private final ValueAnimator[] animators = new ValueAnimator[2];
    private OnHandChangedListener listener;
    private int trackingHand = -1;

    public ClockView(Context context) {
        this(context, null);
    }

    public ClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDialDrawable(int resId) {
        dial = ContextCompat.getDrawable(getContext(), resId);
        invalidate();
    }

    public void setHandDrawable(int index, int resId) {
        setHandDrawable(index, resId, 0.5f, 0.5f);
    }

    public void setHandDrawable(int index, int resId, float pivotX, float pivotY) {
        hands[index] = ContextCompat.getDrawable(getContext(), resId);
        this.pivotX[index] = pivotX;
        this.pivotY[index] = pivotY;
        invalidate();
    }

    public float getHandValue(int index) {
        return shown[index];
    }

    /**
     * Cancelling first keeps two animators from writing shown together; an animated change starts
     * from the shown value, not the old target.
     */
    public void setHandValue(int index, float value, boolean animate) {
        values[index] = value;
        if (animators[index] != null)
            animators[index].cancel();
        if (!animate) {
            shown[index] = value;
            invalidate();
            return;
        }
        // Raw numbers are interpolated, so on the hour hand 11 to 13 sweeps forward past twelve,
        // but 11 to 1 sweeps back ten hours.
        animators[index] = ValueAnimator.ofFloat(shown[index], value);
        animators[index].addUpdateListener(animation -> {
            shown[index] = (float) animation.getAnimatedValue();
            invalidate();
        });
        animators[index].start();
    }

    public void setOnHandChangedListener(OnHandChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Largest square inside the padding, centered on the spare axis: a 300 by 200 view without
        // padding gives size 200, left 50.
        final int size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        final int left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        final int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        if (dial != null) {
            dial.setBounds(left, top, left + size, top + size);
            dial.draw(canvas);
        }
        for (int i = 0; i < hands.length; ++i) {
            if (hands[i] == null)
                continue;
            final int save = canvas.save();
            // Degrees clockwise about the pivot: shown 3 on the hour hand gives 3 / 12 * 360 = 90.
            canvas.rotate(shown[i] / TURN[i] * 360f, left + size * pivotX[i], top + size * pivotY[i]);
            hands[i].setBounds(left, top, left + size, top + size);
            hands[i].draw(canvas);
            canvas.restoreToCount(save);
        }
    }

    // the touch position as a value of the given hand, 0 at twelve o'clock, clockwise
    private float valueAt(int index, MotionEvent event) {
        // Angle from straight up, clockwise, about the whole view's center: a touch level with the
        // center on its right gives pi/2, which is 3 hours or 15 minutes.
        final double angle = Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY());
        return (float) ((angle < 0 ? angle + 2 * Math.PI : angle) / (2 * Math.PI) * TURN[index]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null)
            return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // the hand whose angle lies nearest the touch
                float best = Float.MAX_VALUE;
                trackingHand = -1;
                for (int i = 0; i < hands.length; ++i) {
                    if (hands[i] == null)
                        continue;
                    // Fractions of a turn, the target reduced into [0, 1) by its floor, so 13
                    // hours counts as 1/12; the next line takes the shorter way round, so 0.9
                    // becomes 0.1.
                    float d = Math.abs(valueAt(i, event) / TURN[i] - (values[i] / TURN[i] - (float) Math.floor(values[i] / TURN[i])));
                    d = Math.min(d, 1 - d);
                    if (d < best) {
                        best = d;
                        trackingHand = i;
                    }
                }
                // A refused drag leaves no hand tracked and returns false, so the gesture is not
                // taken.
                if (trackingHand >= 0 && !listener.onStartTrackingHand(this, trackingHand))
                    trackingHand = -1;
                return trackingHand >= 0;
            }
            case MotionEvent.ACTION_MOVE: {
                if (trackingHand < 0)
                    return false;
                final float previous = values[trackingHand];
                final float turn = TURN[trackingHand];
                // Puts the touch in the same turn as previous, then shifts it a turn if it lands
                // over half a turn away: previous 59, touch at minute 1 gives 1, and 1 - 59 < -30,
                // so 61.
                float value = valueAt(trackingHand, event) + turn * (float) Math.floor(previous / turn);
                if (value - previous > turn / 2)
                    value -= turn;
                else if (previous - value > turn / 2)
                    value += turn;
                // values stays as it was, so unless the listener calls setHandValue, later moves
                // unwrap against the same previous.
                listener.onHandChanged(this, trackingHand, value, previous);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (trackingHand < 0)
                    return false;
                listener.onStopTrackingHand(this, trackingHand);
                trackingHand = -1;
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
