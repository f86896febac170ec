/*
 * Replaces the barcode scanner's overlay drawing with its own: the area outside the framing
 * rectangle is dimmed, the rectangle is outlined in white, its corners are marked in the main
 * colour, and a thin laser line sweeps up and down inside it. onDraw refreshes the sizes, waits
 * until framingRect exists, draws the four layers in order and then asks for a redraw of just the
 * frame area 16 ms later. The laser's position and direction live in fields, so each frame moves
 * it 5 px on from the last.
 */
package com.dalrovo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.ViewfinderView;
import com.dalrovo.tourling_for_work.R;

/**
 * Built only through the XML-inflation constructor, which prepares all paints once so onDraw does
 * not create them per frame, except the mask paint.
 */
public class TL_CustomViewfinderView extends ViewfinderView {
    private Paint framePaint;
    private Paint laserPaint;
    private Paint cornerPaint;

    /**
     * Zero means the sweep has not started yet; drawLaser then places the line at the middle of
     * the frame.
     */
    private int laserY;
    private int alpha;
    /**
     * Flips when the line comes within 10 px of the frame's bottom or top edge.
     */
    private boolean laserGoingDown = true;

    public TL_CustomViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        framePaint = new Paint();
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(5f);

        laserPaint = new Paint();
        laserPaint.setColor(this.getResources().getColor(R.color.main_color, null));
        laserPaint.setAlpha(255);

        cornerPaint = new Paint();
        cornerPaint.setColor(this.getResources().getColor(R.color.main_color, null));
        cornerPaint.setStyle(Paint.Style.FILL);
        // Lines drawn with drawLine use this stroke width, so each corner arm is 15 px thick.
        cornerPaint.setStrokeWidth(15f);

        alpha = 255;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Ensure sizes are refreshed
        refreshSizes();
        // framingRect is unset until the scanner has sizes, so nothing is drawn and no further
        // redraw is scheduled until it exists.
        if (framingRect == null) return;

        // Layers are drawn back to front, so the frame, corners and laser sit on top of the dimmed
        // surround.
        drawDarkMask(canvas);
        drawFrame(canvas);
        drawCorners(canvas);
        drawLaser(canvas);
        // Continuous refresh
        postInvalidateDelayed(
                16,
                framingRect.left,
                framingRect.top,
                framingRect.right,
                framingRect.bottom
        );
    }

    /**
     * Covers the four strips around the frame; top and bottom span the full width while left and
     * right cover only the rows between them, so no area is dimmed twice.
     */
    private void drawDarkMask(Canvas canvas) {
        Paint darkPaint = new Paint();
        darkPaint.setColor(Color.parseColor("#80000000")); // Semi-transparent black

        // Top
        canvas.drawRect(
                0, 0,
                canvas.getWidth(), framingRect.top, darkPaint
        );
        // Left
        canvas.drawRect(
                0, framingRect.top,
                framingRect.left, framingRect.bottom, darkPaint
        );
        // Right
        canvas.drawRect(
                framingRect.right, framingRect.top,
                canvas.getWidth(), framingRect.bottom, darkPaint
        );
        // Bottom
        canvas.drawRect(
                0, framingRect.bottom,
                canvas.getWidth(), canvas.getHeight(), darkPaint
        );
    }

    private void drawFrame(Canvas canvas) {
        canvas.drawRect(framingRect, framePaint);
    }

    private void drawCorners(Canvas canvas) {
        // Each corner gets two 45 px arms running from the vertex along both edges toward the
        // inside of the frame.
        int corner = 45;

        // Top-left
        canvas.drawLine(framingRect.left, framingRect.top, framingRect.left + corner, framingRect.top, cornerPaint);
        canvas.drawLine(framingRect.left, framingRect.top, framingRect.left, framingRect.top + corner, cornerPaint);
        // Top-right
        canvas.drawLine(framingRect.right, framingRect.top, framingRect.right - corner, framingRect.top, cornerPaint);
        canvas.drawLine(framingRect.right, framingRect.top, framingRect.right, framingRect.top + corner, cornerPaint);
        // Bottom-left
        canvas.drawLine(framingRect.left, framingRect.bottom, framingRect.left + corner, framingRect.bottom, cornerPaint);
        canvas.drawLine(framingRect.left, framingRect.bottom, framingRect.left, framingRect.bottom - corner, cornerPaint);
        // Bottom-right
        canvas.drawLine(framingRect.right, framingRect.bottom, framingRect.right - corner, framingRect.bottom, cornerPaint);
        canvas.drawLine(framingRect.right, framingRect.bottom, framingRect.right, framingRect.bottom - corner, cornerPaint);
    }

    private void drawLaser(Canvas canvas) {
        // With a frame from top 200 to bottom 600 the first frame starts at 400; it then grows by
        // 5 until it reaches 590, turns, and falls by 5 until it reaches 210.
        if (laserY == 0) laserY = framingRect.top + framingRect.height() / 2;

        if (laserGoingDown) {
            laserY += 5;
            if (laserY >= framingRect.bottom - 10) laserGoingDown = false;
        } else {
            laserY -= 5;
            if (laserY <= framingRect.top + 10) laserGoingDown = true;
        }

        // The line is inset 3 px from each side and spans laserY - 1 to laserY + 1, so it is 2 px
        // tall.
        canvas.drawRect(
                framingRect.left + 3,
                laserY - 1,
                framingRect.right - 3,
                laserY + 1,
                laserPaint
        );
    }
}
