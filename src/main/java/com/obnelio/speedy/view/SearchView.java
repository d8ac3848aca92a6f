package com.obnelio.speedy.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A radar shown while looking for peers: concentric circles with a sweep that turns while
 * searching. It starts searching as soon as it is created.
 */
public class SearchView extends View {

    /**
     * Time between two animation steps, in ms.
     */
    private static final long STEP_DELAY = 40L;
    /**
     * Degrees the sweep turns in one step, so a full turn takes 60 steps (2.4 s).
     */
    private static final float STEP_ANGLE = 6f;
    /**
     * Width of the shaded sector trailing the sweep line, in degrees.
     */
    private static final float SECTOR_ANGLE = 60f;
    private static final int CIRCLE_COUNT = 4;

    private Paint mCirclePaint;
    private Paint mSectorPaint;
    private Paint mLinePaint;
    private RectF mOval = new RectF();
    private float mAngle;
    private boolean mSearching;

    /**
     * The runnable posts itself again every STEP_DELAY. The flag check stops a step that was
     * already queued when searching was turned off.
     */
    private Runnable mStepRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mSearching) {
                return;
            }
            // The angle wraps to stay in [0, 360). For example, 354 + 6 gives 0.
            mAngle = (mAngle + STEP_ANGLE) % 360f;
            invalidate();
            postDelayed(this, STEP_DELAY);
        }
    };

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setStrokeWidth(1.5f * density);
        mCirclePaint.setColor(Color.argb(140, 33, 150, 243));
        mSectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mSectorPaint.setStyle(Paint.Style.FILL);
        mSectorPaint.setColor(Color.argb(70, 33, 150, 243));
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(2f * density);
        mLinePaint.setColor(Color.rgb(33, 150, 243));
        // Posted from the constructor, before the view is attached. The view runs the step once it
        // is attached.
        setSearching(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The line's stroke width is taken off so the outer circle and the sweep line are not cut
        // at the edge.
        float radius = Math.min(width, height) / 2f - mLinePaint.getStrokeWidth();
        if (radius <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        for (int i = 1; i <= CIRCLE_COUNT; i++) {
            // Circles are evenly spaced. With radius 100 they are 25, 50, 75 and 100.
            canvas.drawCircle(cx, cy, radius * i / CIRCLE_COUNT, mCirclePaint);
        }
        // The sector trails the line, so the sweep looks like it turns clockwise.
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Angles run clockwise from three o'clock because screen y points down. The wedge covers
        // mAngle - 60 up to mAngle, and useCenter makes it a pie slice.
        canvas.drawArc(mOval, mAngle - SECTOR_ANGLE, SECTOR_ANGLE, true, mSectorPaint);
        double radians = Math.toRadians(mAngle);
        // With y pointing down, a growing angle moves the line's end clockwise, ahead of the
        // sector.
        canvas.drawLine(cx, cy, cx + (float) (radius * Math.cos(radians)),
                cy + (float) (radius * Math.sin(radians)), mLinePaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the steps so none stay queued for a view that is no longer on screen.
        setSearching(false);
        super.onDetachedFromWindow();
    }

    /**
     * Starts (true) or stops (false) turning the sweep; the sweep stays where it stopped.
     */
    public void setSearching(boolean searching) {
        mSearching = searching;
        // Removing first means calling setSearching(true) twice never queues two runnables, which
        // would turn the sweep twice as fast.
        removeCallbacks(mStepRunnable);
        if (searching) {
            postDelayed(mStepRunnable, STEP_DELAY);
        }
    }

    /**
     * This is the full view width, padding included, not the radar's drawn size.
     */
    public int getSearchViewWidth() {
        return getWidth();
    }

    public int getSearchViewHeight() {
        return getHeight();
    }
}
