/*
 * Works out the content box inside the padding and clips the canvas to a circle centred in it.
 * ImageView then draws the image inside that clip.
 */
package com.obnelio.speedy.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose image is clipped to the largest circle that fits inside its padding, used
 * for avatars.
 */
public class CircleImageView extends ImageView {

    /**
     * Reset and reused on every draw, so drawing allocates no new Path.
     */
    private Path mClipPath = new Path();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // A 100 by 60 content box gives a radius of 30, which crops the sides.
        float radius = Math.min(width, height) / 2f;
        if (radius <= 0) {
            return;
        }
        mClipPath.reset();
        mClipPath.addCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f, radius,
                Path.Direction.CW);
        // Restoring to this count removes the clip once the image is drawn.
        int saveCount = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
