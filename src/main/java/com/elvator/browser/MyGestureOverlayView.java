/*
 * Gesture overlay that also outlines one rectangle, set through setHighlightRect, with a red
 * stroke two pixels wide.
 */
package com.elvator.browser;

import android.content.Context;
import android.gesture.GestureOverlayView;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

public class MyGestureOverlayView extends GestureOverlayView {
	private Paint paint = null;
	private Rect bounds = new Rect();
	/**
	 * Static, so it hides the outline on every instance at once; it is read only in onDraw, so a
	 * change shows at the next redraw.
	 */
	static boolean hidden = false;

	public MyGestureOverlayView(Context context) {
		super(context);
		initPaint();
	}

	public MyGestureOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	public MyGestureOverlayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
	}

	public void initPaint() {
		paint = new Paint();  
		paint.setColor(Color.RED);  
		paint.setStrokeWidth(2);
		paint.setStyle(Paint.Style.STROKE);  
	}

	public void setHighlightRect(Rect r) {
		// Copies the coordinates into the Rect this view owns, and invalidate schedules the redraw
		// that paints them.
		bounds.set(r);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!hidden)
			canvas.drawRect(bounds, paint);
	}
}
