/*
 * Replaces the library viewfinder's drawing. Each draw refreshes the framing sizes and shades the
 * four bands around the framing rectangle. It then either shows the result bitmap inside the
 * frame, or draws eight corner bars and a moving scan line. The line advances one step per draw,
 * and a redraw of the frame area is scheduled each time, so onDraw keeps repeating only while no
 * result bitmap is set. All lengths scale with screen density.
 */
package com.draronex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.journeyapps.barcodescanner.ViewfinderView;

/**
 * Scan frame of the QR scanner: darkened surroundings, corner marks and a scan line that runs
 * down the frame.
 */
public class CustomViewfinderView extends ViewfinderView {
    /**
     * Pixels per dp, read once; e.g. at density 3 a corner bar is 60 px long and 12 px thick.
     */
    private final float density;
    /** Offset of the scan line from the frame's top, in pixels. */
    private int scanLineTop;

    public CustomViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void onDraw(Canvas canvas) {
        refreshSizes();
        // No frame exists until the preview is sized, and no redraw is scheduled on this path, so
        // drawing resumes only when the view is invalidated again.
        if (framingRect == null || previewSize == null) {
            return;
        }
        Rect frame = framingRect;
        int width = getWidth();
        int height = getHeight();

        // Darkened area around the frame.
        paint.setColor(resultBitmap != null ? resultColor : maskColor);
        canvas.drawRect(0, 0, width, frame.top, paint);
        // The side bands run to frame.bottom + 1 and the bottom band starts there, so together the
        // four bands cover everything outside the frame rectangle without gaps.
        canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
        canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
        canvas.drawRect(0, frame.bottom + 1, width, height, paint);

        if (resultBitmap != null) {
            // This path returns before scheduling another draw, which stops the scan-line
            // animation while the result is shown.
            paint.setAlpha(CURRENT_POINT_OPACITY);
            canvas.drawBitmap(resultBitmap, null, frame, paint);
            return;
        }

        // Corner marks.
        int length = (int) (20 * density);
        int thick = (int) (4 * density);
        paint.setColor(laserColor);
        paint.setAlpha(255);
        canvas.drawRect(frame.left, frame.top, frame.left + length, frame.top + thick, paint);
        canvas.drawRect(frame.left, frame.top, frame.left + thick, frame.top + length, paint);
        canvas.drawRect(frame.right - length, frame.top, frame.right, frame.top + thick, paint);
        canvas.drawRect(frame.right - thick, frame.top, frame.right, frame.top + length, paint);
        canvas.drawRect(frame.left, frame.bottom - thick, frame.left + length, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.bottom - length, frame.left + thick, frame.bottom, paint);
        canvas.drawRect(frame.right - length, frame.bottom - thick, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.right - thick, frame.bottom - length, frame.right, frame.bottom, paint);

        // Scan line, moving down and starting over at the top.
        if (laserVisibility) {
            int step = (int) (4 * density);
            scanLineTop += step;
            // Restarts once the line would reach the bottom bar; e.g. frame height 600 at density
            // 3 gives step 12 and thick 12, so 576 is drawn and the next step, 588, resets to 0.
            if (scanLineTop >= frame.height() - thick) {
                scanLineTop = 0;
            }
            int lineTop = frame.top + scanLineTop;
            canvas.drawRect(frame.left + thick, lineTop, frame.right - thick, lineTop + (int) (2 * density), paint);
        }

        // Only the frame area is redrawn after ANIMATION_DELAY, since the shade outside it does
        // not change between steps.
        postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
    }
}
