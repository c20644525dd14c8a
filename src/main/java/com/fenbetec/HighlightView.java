/*
 * Shades the image outside a highlight rectangle and lets touch drags reshape or move that
 * rectangle. onSizeChanged resets the rectangle, onTouchEvent decides on ACTION_DOWN what was
 * grabbed through grabbedAt, and each later move passes its pixel delta to drag, which clamps the
 * rectangle before a redraw. The grabbed mask and the last touch position are the state carried
 * from one touch event to the next.
 */
package com.fenbetec;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The crop view: the image under a highlight rectangle that the user drags by an edge or corner, or
 * moves by its inside. The rectangle is in view coordinates, inclusive, and starts as the whole
 * view, (0, 0, width - 1, height - 1).
 */
public class HighlightView extends AppCompatImageView {
	/**
	 * Bit flags, so a corner grab combines two edges, e.g. LEFT | TOP = 3; MOVE is only ever set
	 * alone.
	 */
	private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, MOVE = 16;

	private final Rect highlightRect = new Rect();
	private final Paint outlinePaint = new Paint();
	private final Paint shadePaint = new Paint();
	/**
	 * Zero means nothing is grabbed.
	 */
	private int grabbed;
	private float lastX, lastY;

	public HighlightView(Context context) {
		this(context, null);
	}

	public HighlightView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public HighlightView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(3);
		outlinePaint.setColor(Color.rgb(0xff, 0x8a, 0x00));
		shadePaint.setColor(Color.argb(0x80, 0, 0, 0));
	}

	public Rect getHighlightRect() {
		return highlightRect;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Every size change throws away the user's crop and starts again from the whole view.
		highlightRect.set(0, 0, w - 1, h - 1);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect r = highlightRect;
		// The four bands cover everything outside the rectangle; bottom and right take +1 because
		// those edges are inclusive pixels and must stay unshaded.
		canvas.drawRect(0, 0, getWidth(), r.top, shadePaint);
		canvas.drawRect(0, r.bottom + 1, getWidth(), getHeight(), shadePaint);
		canvas.drawRect(0, r.top, r.left, r.bottom + 1, shadePaint);
		canvas.drawRect(r.right + 1, r.top, getWidth(), r.bottom + 1, shadePaint);
		canvas.drawRect(r, outlinePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				grabbed = grabbedAt(x, y);
				lastX = x;
				lastY = y;
				// Returning false leaves the rest of this gesture to other views, so drags
				// starting away from the rectangle do nothing.
				return grabbed != 0;
			case MotionEvent.ACTION_MOVE:
				if (grabbed != 0) {
					// The delta is measured from the previous event, not from the down point.
					drag(Math.round(x - lastX), Math.round(y - lastY));
					lastX = x;
					lastY = y;
					invalidate();
				}
				return true;
			default:
				// Up, cancel and any other action end the grab.
				grabbed = 0;
				return true;
		}
	}

	/** The edges within reach of the touch, or MOVE inside the rectangle away from its edges. */
	private int grabbedAt(float x, float y) {
		// The reach is 24 dp, e.g. 48 px at density 2.
		float reach = 24 * getResources().getDisplayMetrics().density;
		Rect r = highlightRect;
		boolean withinX = x > r.left - reach && x < r.right + reach;
		boolean withinY = y > r.top - reach && y < r.bottom + reach;
		int edges = 0;
		if (withinY && Math.abs(x - r.left) < reach) edges |= LEFT;
		if (withinY && Math.abs(x - r.right) < reach) edges |= RIGHT;
		if (withinX && Math.abs(y - r.top) < reach) edges |= TOP;
		if (withinX && Math.abs(y - r.bottom) < reach) edges |= BOTTOM;
		// MOVE is chosen only when no edge is within reach.
		if (edges == 0 && r.contains((int) x, (int) y))
			edges = MOVE;
		return edges;
	}

	/** Moves the grabbed edges, keeping the rectangle inside the view and at least minSize across. */
	private void drag(int dx, int dy) {
		Rect r = highlightRect;
		int maxX = getWidth() - 1, maxY = getHeight() - 1;
		int minSize = Math.round(32 * getResources().getDisplayMetrics().density);
		if (grabbed == MOVE) {
			// The offset is clamped so the whole rectangle stays inside the view, e.g. left 10
			// with dx -30 gives dx -10.
			dx = Math.max(-r.left, Math.min(dx, maxX - r.right));
			dy = Math.max(-r.top, Math.min(dy, maxY - r.bottom));
			r.offset(dx, dy);
			return;
		}
		// Each edge is kept inside the view and at least minSize from its opposite edge, e.g. at
		// density 2 minSize is 64, so with right 300, left 250 and dx 20 the left edge becomes
		// min(270, 236) = 236.
		if ((grabbed & LEFT) != 0) r.left = Math.max(0, Math.min(r.left + dx, r.right - minSize));
		if ((grabbed & RIGHT) != 0) r.right = Math.min(maxX, Math.max(r.right + dx, r.left + minSize));
		if ((grabbed & TOP) != 0) r.top = Math.max(0, Math.min(r.top + dy, r.bottom - minSize));
		if ((grabbed & BOTTOM) != 0) r.bottom = Math.min(maxY, Math.max(r.bottom + dy, r.top + minSize));
	}
}
