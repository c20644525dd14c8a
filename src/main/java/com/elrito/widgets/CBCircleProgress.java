/*
 * Draws a circular progress indicator in one of three styles chosen by type: a pie sector sweeping
 * clockwise from the top, the same sector under an inner oval, or a circle filled from the bottom
 * up. The inner CircleAttribute holds every paint and both bounding ovals. onSizeChanged calls
 * autoFix to size the ovals, and onDraw reads them on each pass. setmSubCurProgress stores the
 * value and invalidates, which leads to a redraw, while setType only stores the style.
 */
package com.elrito.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CBCircleProgress extends View {


    /**
     * Current progress, shown as a share of mMaxProgress and printed as a percentage; it is not
     * clamped here.
     */
    private int mSubCurProgress;
    private int mMaxProgress = 100;
    public static final int ARC = 0;
    public static final int SECTOR = 1;
    public static final int ROUND = 2;
    /**
     * Picks the ARC, SECTOR or ROUND branch in onDraw; any other value draws nothing.
     */
    private int type = 0;
    private CircleAttribute mCircleAttribute;

    public CBCircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultParam();
    }

    public CBCircleProgress(Context context) {
        this(context, null);
    }

    private void defaultParam() {
        mCircleAttribute = new CircleAttribute();
        mMaxProgress = 100;
        mSubCurProgress = 0;
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Maps progress to degrees: 25 of 100 gives 90, a quarter turn drawn clockwise from
        // mDrawPos.
        float sweepAngle = mSubCurProgress * 360F / mMaxProgress;


        Rect bounds = new Rect();
        String progressStr = mSubCurProgress + "%";
        mCircleAttribute.mTextPaint.getTextBounds(progressStr, 0, progressStr.length(), bounds);
        // Height of the percentage text; adding half of it to the oval's center y puts the
        // horizontally centred text's baseline so the glyphs sit roughly mid-circle.
        int baseline = bounds.bottom - bounds.top;

        switch (type) {
            case ARC:
                // Layer order matters: the grey outline first, then the progress sector over it,
                // then the inner oval on top.
                canvas.drawArc(mCircleAttribute.mRoundOval, 0, 360, mCircleAttribute.mBRoundPaintsFill, mCircleAttribute.mBottomPaint);
                canvas.drawArc(mCircleAttribute.mRoundOval, mCircleAttribute.mDrawPos, sweepAngle, mCircleAttribute.mBRoundPaintsFill, mCircleAttribute.mSubPaint);
                canvas.drawArc(mCircleAttribute.inRoundOval, 0, 360, mCircleAttribute.mBRoundPaintsFill, mCircleAttribute.mMainPaints);
                canvas.drawText(mSubCurProgress + "%", mCircleAttribute.mRoundOval.centerX(), (mCircleAttribute.mRoundOval.centerY() + baseline / 2), mCircleAttribute.mTextPaint);
                break;
            case SECTOR:
                // Makes the text paint transparent, so the percentage is drawn but not seen; the
                // colour stays set on the shared paint for later draws in any style.
                mCircleAttribute.mTextPaint.setColor(Color.TRANSPARENT);

                canvas.drawArc(mCircleAttribute.mRoundOval, 0, 360, mCircleAttribute.mBRoundPaintsFill, mCircleAttribute.mBottomPaint);
                canvas.drawArc(mCircleAttribute.mRoundOval, mCircleAttribute.mDrawPos, sweepAngle, mCircleAttribute.mBRoundPaintsFill, mCircleAttribute.mSubPaint);
                canvas.drawText(mSubCurProgress + "%", mCircleAttribute.mRoundOval.centerX(), (mCircleAttribute.mRoundOval.centerY() + baseline / 2), mCircleAttribute.mTextPaint);

                break;
            case ROUND:
                // Top edge of the filled band: with an oval from 0 to 200 high and progress 25, h
                // = 200 - 50 = 150, so the clip keeps y 150 to the bottom and the lower quarter of
                // the circle is filled.
                float h = mCircleAttribute.mRoundOval.height() - (mCircleAttribute.mRoundOval.height() * (float) mSubCurProgress / 100);
                mCircleAttribute.mTextPaint.setColor(Color.TRANSPARENT);
                canvas.drawArc(mCircleAttribute.mRoundOval, 0, 360, mCircleAttribute.mBRoundPaintsFill, mCircleAttribute.mBottomPaint);
                // save and restore bound the clip, so the text drawn afterwards is not cut to the
                // band.
                canvas.save();
                RectF rectF = new RectF();
                rectF.set(mCircleAttribute.mRoundOval.left, h, mCircleAttribute.mRoundOval.right, mCircleAttribute.mRoundOval.bottom);
                canvas.clipRect(rectF);
                canvas.drawArc(mCircleAttribute.mRoundOval, 0, 360, true, mCircleAttribute.mSubPaint);
                canvas.restore();
                canvas.drawText(mSubCurProgress + "%", mCircleAttribute.mRoundOval.centerX(), (mCircleAttribute.mRoundOval.centerY() + baseline / 2), mCircleAttribute.mTextPaint);
                break;
        }

    }

    /**
     * Stores progress and invalidates, so onDraw repaints with the new sweep.
     */
    public void setmSubCurProgress(int mSubCurProgress) {
        this.mSubCurProgress = mSubCurProgress;
        invalidate();
    }

    /**
     * Does not invalidate; the new style appears on the next draw.
     */
    public void setType(int type) {
        this.type = type;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int s = MeasureSpec.getSize(widthMeasureSpec);
        int v = MeasureSpec.getSize(heightMeasureSpec);
        // Both dimensions are resolved from the width size s, so the view asks for a square as
        // wide as it is offered.
        setMeasuredDimension(resolveSize(s, widthMeasureSpec), resolveSize(s, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The ovals are sized only here, so they stay empty until the first layout gives the view
        // a size.
        mCircleAttribute.autoFix(w, h);
    }


    /**
     * Owns the paints and ovals that onDraw uses; the constructor builds the paints once, and
     * autoFix resizes the ovals on each size change.
     */
    private class CircleAttribute {
        private boolean mBRoundPaintsFill = true;
        /**
         * Start angle of the progress sector; on the Android canvas 0 degrees points right, so -90
         * points to the top.
         */
        private int mDrawPos = -90;
        private int mSubPaintColor = Color.parseColor("#20000000");
        private int mBottomPaintColor = Color.parseColor("#bababa");
        private int mMainPaintColor = Color.TRANSPARENT;
        private int mPaintWidth = 0;
        private Paint mMainPaints;
        private Paint mSubPaint;
        private Paint mBottomPaint;
        private RectF mRoundOval = new RectF();
        private RectF inRoundOval = new RectF();
        /**
         * Gap in pixels between the view edge and inRoundOval.
         */
        private int mSidePaintInterval = 8;
        private Paint mTextPaint;
        private int mTextPaintColor = Color.parseColor("#00000000");
        private int mTextSize = 22;

        private CircleAttribute() {
            mMainPaints = new Paint();
            mMainPaints.setAntiAlias(true);
            mMainPaints.setStyle(Paint.Style.FILL);
            mMainPaints.setStrokeWidth(mPaintWidth);
            mMainPaints.setColor(mMainPaintColor);

            mSubPaint = new Paint();
            mSubPaint.setAntiAlias(true);
            mSubPaint.setStyle(Paint.Style.FILL); // FILL , STROKE
            mSubPaint.setStrokeWidth(mPaintWidth);
            mSubPaint.setColor(mSubPaintColor);

            mBottomPaint = new Paint();
            mBottomPaint.setAntiAlias(true);
            mBottomPaint.setStyle(Paint.Style.STROKE);
            mBottomPaint.setStrokeWidth(2);
            mBottomPaint.setColor(mBottomPaintColor);

            mTextPaint = new Paint();
            mTextPaint.setAntiAlias(true);
            mTextPaint.setColor(mTextPaintColor);
            mTextPaint.setTextSize(mTextSize);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
        }

        private void autoFix(int w, int h) {
            // The inner oval is inset from the raw view edges and ignores padding: for 200 by 200
            // it spans 8,8 to 192,192, while mRoundOval with no padding spans 0,0 to 200,200.
            inRoundOval.set(mPaintWidth / 2 + mSidePaintInterval, mPaintWidth / 2 + mSidePaintInterval, w - mPaintWidth / 2 - mSidePaintInterval, h - mPaintWidth / 2 - mSidePaintInterval);
            int leftPadding = getPaddingLeft();
            int rightPadding = getPaddingRight();
            int topPadding = getPaddingTop();
            int bottomPadding = getPaddingBottom();
            // The outer oval fills the padded area, inset by half the paint width so that a stroke
            // stays inside the view.
            mRoundOval.set(leftPadding + mPaintWidth / 2, topPadding + mPaintWidth / 2,
                    w - rightPadding - mPaintWidth / 2, h - bottomPadding - mPaintWidth / 2);
        }
    }
}
