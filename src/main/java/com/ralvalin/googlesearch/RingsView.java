/*
 * Draws two concentric circles whose radius follows a 0 to 1 level, and reports to a listener when
 * the level reaches or leaves the top. setLevel clamps the level, updates the full state and
 * redraws. setActive(false) stops drawing and clears the full state, so a listener hears false
 * when the view goes idle while full. The full flag changes only through setFull.
 */
package com.ralvalin.googlesearch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Rings round the voice overlay's mic that grow with the voice level. The listener hears when
 * the level reaches the top and when it leaves it.
 */
public class RingsView extends View {

    /**
     * onFull gets true when the level reaches 1, and false when the level drops below 1 or the
     * view is deactivated.
     */
    public interface OnFullListener {
        void onFull(boolean full);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnFullListener mListener;
    private boolean mActive;
    private boolean mFull;
    /**
     * Clamped to 0..1.
     */
    private float mLevel;

    public RingsView(Context c, AttributeSet a) {
        super(c, a);
    }

    public void setOnFullListener(OnFullListener l) { mListener = l; }

    public void setActive(boolean active) {
        mActive = active;
        if (!active) setFull(false);
        invalidate();
    }

    public void setLevel(float level) {
        // For example, 1.3 becomes 1 and counts as full, and -0.2 becomes 0.
        mLevel = Math.max(0f, Math.min(1f, level));
        setFull(mLevel >= 1f);
        invalidate();
    }

    private void setFull(boolean full) {
        // Tells the listener only on a change.
        if (full == mFull) return;
        mFull = full;
        if (mListener != null) mListener.onFull(full);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // An inactive view draws nothing, whatever its level.
        if (!mActive) return;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The mic covers the smallest ring; the outer ones reach the view's edge at full level.
        float min = Math.min(cx, cy) * 0.4f, max = Math.min(cx, cy);
        // For example, in a 200 by 100 view cx=100, cy=50, min=20 and max=50; a level of 0.5 gives
        // r=35 and an inner circle of 27.5.
        float r = min + (max - min) * mLevel;
        mPaint.setColor(getResources().getColor(R.color.bar_divider));
        // The outer circle is drawn first, so the inner one paints over it.
        canvas.drawCircle(cx, cy, r, mPaint);
        mPaint.setColor(getResources().getColor(R.color.holo_blue));
        canvas.drawCircle(cx, cy, min + (r - min) / 2f, mPaint);
    }
}
