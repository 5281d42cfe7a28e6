/*
 * Turns the stock horizontal SeekBar upright by swapping width and height wherever the base class
 * measures, sizes or draws, so the base class lays out its track along the view's height. Drawing
 * rotates the canvas a quarter turn. Touches are handled here without calling the base class: the
 * touch's distance above the bottom padding sets the progress. The listener is kept in a field so
 * that onTouchEvent can report the start and stop of tracking itself.
 */
package com.garremex.m3hpa_si.vseebar;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn upright: the bottom is 0 and the top is the maximum. A drag sets the progress
 * from the touch's height and reports the start and the stop of tracking to the listener.
 */
public class VerticalSeekBar extends SeekBar {

    /**
     * Copy of the listener handed to setOnSeekBarChangeListener, null until one is set; only
     * onTouchEvent reads it.
     */
    private OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Passes the sizes swapped, so the base class sizes its track to the view's height.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    /**
     * Measures with the specs swapped and then swaps the result back. A bar the base class
     * measures as 300 wide by 40 tall ends up 40 wide by 300 tall.
     */
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    /**
     * Rotating by -90 degrees maps the base class's left-to-right track onto bottom-to-top, and
     * the translate by -getHeight() moves that drawing back inside the view's bounds.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    /**
     * Also passed to the base class, so its progress callbacks still reach the listener.
     */
    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        listener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // the thumb is placed for the rotated size
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    /**
     * A disabled bar leaves the touch unconsumed. An enabled one consumes every action, including
     * ones not listed below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (listener != null) listener.onStartTrackingTouch(this);
                setProgressFromTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                setProgressFromTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                setProgressFromTouch(event);
                setPressed(false);
                if (listener != null) listener.onStopTrackingTouch(this);
                break;
            // A cancelled gesture ends tracking without a final progress update.
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (listener != null) listener.onStopTrackingTouch(this);
                break;
        }
        return true;
    }

    /**
     * Take a 200-pixel track with no padding and max 100. A touch at y 50 is 150 above the bottom,
     * giving round(100 × 150 / 200) = 75. Touches below or above the track are clamped to 0 or to
     * max.
     */
    private void setProgressFromTouch(MotionEvent event) {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // A track with no height would divide by zero, so such a touch is ignored.
        if (height <= 0) return;
        float fromBottom = getHeight() - getPaddingBottom() - event.getY();
        int progress = Math.round(getMax() * fromBottom / height);
        setProgress(Math.max(0, Math.min(getMax(), progress)));
    }
}
