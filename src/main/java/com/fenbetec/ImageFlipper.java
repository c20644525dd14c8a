/*
 * A ViewFlipper that cycles its child views every five seconds while attached to a window, showing
 * a scrolling prompt banner and dismissible sticky messages. startAnimation clears the children
 * and may add the prompt via getImageView, while addStickyMsg inflates a message row that its own
 * buttons remove again. setRamdomAnimation picks in and out animations at random, some built by
 * getAnimation from the nested Flip3dAnimation. A static listener then picks again whenever an in
 * animation ends.
 */
package com.fenbetec;

import android.content.Context;
import android.content.Intent;
import android.graphics.Camera;
import android.graphics.Color;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zaldenex.nab.CircleBackPreferences;

import java.util.Random;

public class ImageFlipper extends ViewFlipper {

    private final int FLIP_INTERVAL = 5000;
    private static final int FLIP = 0;
    private static final int FADE_IN = 1;
    private static final int FADE_OUT = 2;
    private static final int SLIDE_IN = 3;
    private static final int SLIDE_OUT = 4;
    public static final int TYPE_SMART_OCR = 1;
    public static final int TYPE_LITE = 2;
    public static final int TYPE_PREMIUM_MESSAGE = 3;
    /**
     * Static, so it is created on the first call and then reused by every instance; it keeps the
     * context and flipper from that first call.
     */
    private static Animation.AnimationListener mListener;
    final static public String TAG = "IMAGE FLIPPER, ";
    
    int totalImages = 0;
    private int screen = 1;

    @SuppressWarnings("deprecation")
    public ImageFlipper(Context context) {
        super(context);

        setFlipInterval(FLIP_INTERVAL);

        if (totalImages > 1) {

            setRamdomAnimation(getContext(), (ViewFlipper) this);
            setAutoStart(true);
        }
    }

    @SuppressWarnings("deprecation")
    public ImageFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFlipInterval(FLIP_INTERVAL);

        if (totalImages > 1) {

            setRamdomAnimation(getContext(), (ViewFlipper) this);
            setAutoStart(true);
        }
    }

    private View getImageView(Context context, String text, int type) {
        View v = null;

        // Only the two banner types build a view; any other type, such as TYPE_PREMIUM_MESSAGE,
        // returns null, which callers must check.
        if (type == TYPE_SMART_OCR || type == TYPE_LITE) {
            TextView img = new TextView(context);
            FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, 80);
            img.setLayoutParams(mParams);
            img.setGravity(Gravity.CENTER);
            img.setBackgroundResource(R.color.home_sticky_background);
            img.setTextColor(Color.WHITE);
            img.setTypeface(ScanBizCardApplication.getInstance().getRobotoTypeFace());
            img.setTextSize(15);
            img.setText(text);
            img.setTag(type);
            // Single line, selected state and marquee ellipsizing together make a long message
            // scroll sideways instead of being cut off.
            img.setSingleLine(true);
            img.setSelected(true);
            img.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            img.setHorizontallyScrolling(true);
            
            v = img;
        }
        return v;
    }

    public void addStickyMsg(final Context context, String msg, final Intent intent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent so the flipper adds it itself below; the final local lets both
        // click handlers remove this exact row.
        final View removable = inflater.inflate(R.layout.home_sticky_message, null);
        TextView msgTV = (TextView) removable.findViewById(R.id.message);
        msgTV.setText(msg);
        Button close = (Button) removable.findViewById(R.id.close_button);
        close.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                removeView(removable);
                invalidate();
            }
        });
        
        msgTV.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // With a null intent, tapping the text does nothing, so the row stays until the
                // close button is used.
                if (intent != null) {
                    context.startActivity(intent);
                    removeView(removable);
                    invalidate();
                }
            }
        });
        
        addView(removable);
        invalidate();
        
    }

    private void setRamdomAnimation(final Context context,
            final ViewFlipper vFlipper) {
        // r falls in 0..9, or is -8 when nextInt returns Integer.MIN_VALUE, since its absolute
        // value stays negative; only 1 to 4 match a case, so every other value takes the default
        // flip sized to the view.
        int r = Math.abs(new Random().nextInt()) % 10;
        Animation animation = null;

        switch (r) {
        case FADE_IN:
            animation = AnimationUtils.loadAnimation(context,
                    android.R.anim.fade_in);
            vFlipper.setInAnimation(animation);
            vFlipper.setOutAnimation(AnimationUtils.loadAnimation(context,
                    android.R.anim.slide_out_right));
            break;
        // FADE_OUT has no body of its own and shares the slide-in, fade-out pair below.
        case FADE_OUT:
        case SLIDE_IN:
            animation = AnimationUtils.loadAnimation(context,
                    android.R.anim.slide_in_left);
            vFlipper.setInAnimation(animation);
            vFlipper.setOutAnimation(AnimationUtils.loadAnimation(context,
                    android.R.anim.fade_out));
            break;

        case SLIDE_OUT:
            // The pivot here comes from the fixed sizes 10 and 300 rather than from the view's
            // size.
            animation = getAnimation(-90, 0, 10, 300);
            vFlipper.setInAnimation(animation);
            vFlipper.setOutAnimation(getAnimation(0, 90, 10, 300));
            break;
        default:
            // Uses the flipper's current size; before layout this is 0 × 0, so the flip then
            // pivots at the top-left corner.
            animation = getAnimation(-90, 0, vFlipper.getWidth(), vFlipper.getHeight());
            vFlipper.setInAnimation(animation);
            vFlipper.setOutAnimation(getAnimation(0, 90, vFlipper.getWidth(),
                    vFlipper.getHeight()));
        }

        if (mListener == null) {
            mListener = new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setRamdomAnimation(context, vFlipper);

                }
            };
        }

        // Only the in animation gets the listener, so each completed in animation reshuffles the
        // pair for the next flip.
        animation.setAnimationListener(mListener);
    }

    private Animation getAnimation(float from, float to, int width, int height) {
        // width >> 1 and height >> 1 halve the sizes into the pivot, e.g. 10 and 300 give (5,
        // 150); each flip lasts 500 ms, speeds up as it goes and keeps its end state.
        Animation anim = new Flip3dAnimation(from, to, width >> 1, height >> 1);
        anim.setDuration(500);
        anim.setFillAfter(true);
        anim.setInterpolator(new AccelerateInterpolator());
        return anim;
    }

    @Override
    protected void onAttachedToWindow() {

        // Any exception from attaching or starting is caught and ignored, leaving the view
        // attached without flipping if startFlipping did not run.
        try {
            super.onAttachedToWindow();
            startFlipping();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // stopFlipping runs in both branches, so flipping stops even when the superclass detach
        // throws.
        try {
            super.onDetachedFromWindow();
            stopFlipping();
        } catch (Exception e) {
            stopFlipping();
        }
    }

    /**
     * Each call starts from no children, so repeated calls replace the prompt rather than stacking
     * copies of it.
     */
    public void startAnimation(Context context) {

        // remove any existing views
        removeAllViews();

        // Prompt to enable SmartOCR when the user hasn't opted in
        if (!CircleBackPreferences.getOptin()) {
            View imageView = getImageView(context, "Enable SmartOCR for the most accurate card scans", TYPE_SMART_OCR);
            if (imageView != null) {
                addView(imageView);
                invalidate();
            }
        }
    }

    /**
     * Rotates a view about the vertical axis through a fixed pivot; for example, -90 to 0 degrees
     * turns an edge-on view to face the viewer.
     */
    static private class Flip3dAnimation extends Animation {
        private final float mFromDegrees;
        private final float mToDegrees;
        private final float mCenterX;
        private final float mCenterY;
        private Camera mCamera;

        public Flip3dAnimation(float fromDegrees, float toDegrees,
                float centerX, float centerY) {
            mFromDegrees = fromDegrees;
            mToDegrees = toDegrees;
            mCenterX = centerX;
            mCenterY = centerY;
        }

        @Override
        public void initialize(int width, int height, int parentWidth,
                int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // The Camera exists only after initialize, so applyTransformation relies on initialize
            // having run first.
            mCamera = new Camera();
        }

        @Override
        protected void applyTransformation(float interpolatedTime,
                Transformation t) {
            final float fromDegrees = mFromDegrees;
            // Moves linearly between the two angles with the interpolated time: from -90 to 0 at
            // 0.5 gives -45.
            float degrees = fromDegrees
                    + (mToDegrees - fromDegrees) * interpolatedTime;

            final float centerX = mCenterX;
            final float centerY = mCenterY;
            final Camera camera = mCamera;

            final Matrix matrix = t.getMatrix();

            // save and restore keep the camera's rotation from piling up across frames; only the
            // matrix carries this frame's turn.
            camera.save();
            camera.rotateY(degrees);
            camera.getMatrix(matrix);
            camera.restore();

            // Moving the pivot to the origin before the rotation and back after it makes the turn
            // happen around (centerX, centerY) instead of the top-left corner.
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
        }
    }
}
