/*
 * Draws the scanner overlay from the view's current size, using the colours and label given
 * through the setters, each of which invalidates the view. onDraw lays out a centred square frame
 * and dims the four bands around it. It then outlines the frame, adds the corner bars, advances
 * the laser line and draws the label. Last, it schedules its own next draw of the frame area, so
 * the sweep keeps going for as long as the view keeps drawing.
 */
package com.base.qrcodeimpl.zxing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * The scanner's overlay: the dimmed surroundings of a square frame, its corners, a laser line
 * that sweeps it, and a label above or below it.
 */
public class ViewfinderView extends View {
    public enum TextLocation {
        TOP, BOTTOM
    }

    private static final int MASK_COLOR = 0x60000000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int cornerColor;
    private int frameColor;
    private int laserColor;
    private String labelText;
    private TextLocation labelTextLocation = TextLocation.TOP;
    /**
     * Distance of the laser line below the frame's top, in pixels. It persists between draws.
     */
    private int laserOffset;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setCornerColor(int cornerColor) {
        this.cornerColor = cornerColor;
        invalidate();
    }

    public void setFrameColor(int frameColor) {
        this.frameColor = frameColor;
        invalidate();
    }

    public void setLaserColor(int laserColor) {
        this.laserColor = laserColor;
        invalidate();
    }

    public void setLabelText(String labelText) {
        this.labelText = labelText;
        invalidate();
    }

    public void setLabelTextLocation(TextLocation labelTextLocation) {
        this.labelTextLocation = labelTextLocation;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The frame is three fifths of the shorter side: a 1080 × 1920 view gives size 648 and the
        // frame (216, 636, 864, 1284).
        int size = Math.min(width, height) * 3 / 5;
        Rect frame = new Rect((width - size) / 2, (height - size) / 2, (width + size) / 2, (height + size) / 2);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        // Four bands cover everything outside the frame, without overlapping: above it, left of
        // it, right of it and below it.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        paint.setColor(frameColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        canvas.drawRect(frame, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(cornerColor);
        // Each corner gets two bars, 16 dp long and 4 dp thick, one along each edge.
        float length = 16 * density;
        float thick = 4 * density;
        canvas.drawRect(frame.left, frame.top, frame.left + length, frame.top + thick, paint);
        canvas.drawRect(frame.left, frame.top, frame.left + thick, frame.top + length, paint);
        canvas.drawRect(frame.right - length, frame.top, frame.right, frame.top + thick, paint);
        canvas.drawRect(frame.right - thick, frame.top, frame.right, frame.top + length, paint);
        canvas.drawRect(frame.left, frame.bottom - thick, frame.left + length, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.bottom - length, frame.left + thick, frame.bottom, paint);
        canvas.drawRect(frame.right - length, frame.bottom - thick, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.right - thick, frame.bottom - length, frame.right, frame.bottom, paint);

        // Skipped while the view has no width or height, since the modulo below would then divide
        // by zero.
        if (size > 0) {
            paint.setColor(laserColor);
            // At density 2 the line moves 5 px per draw. In a 648 px frame it wraps from 645 to 2.
            laserOffset = (laserOffset + (int) (2 * density) + 1) % size;
            canvas.drawRect(frame.left, frame.top + laserOffset, frame.right, frame.top + laserOffset + 2 * density, paint);
        }

        if (labelText != null) {
            paint.setColor(Color.WHITE);
            paint.setTextSize(14 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            // These values are baselines: TOP puts the text 16 dp above the frame, and BOTTOM puts
            // it 30 dp below, leaving room for the 14 dp text.
            float y = labelTextLocation == TextLocation.TOP ? frame.top - 16 * density : frame.bottom + 30 * density;
            canvas.drawText(labelText, width / 2f, y, paint);
        }

        // the laser line sweeps on
        postInvalidateDelayed(20, frame.left, frame.top, frame.right, frame.bottom);
    }
}
