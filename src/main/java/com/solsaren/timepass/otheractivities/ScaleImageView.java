/*
 * Image view for a viewer page that can be pinched to zoom between 1x and 4x around the fingers'
 * focus point, and that treats a short single-finger tap as a request to show or hide the page's
 * controls. While zoomed it switches to a matrix scale type and applies its own matrix; on
 * returning to 1x it restores the scale type it had when built. Touch handling feeds every event
 * to the scale detector and separately tracks whether the gesture is still a tap. The two control
 * fields are public and must be set from outside for taps to have any effect.
 */
package com.solsaren.timepass.otheractivities;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * The image of a viewer page. Pinching zooms it (1x to 4x); a tap shows or hides the page's
 * controls, which Fragment_Images hands over in upscreen_controls and fullscreen_controls.
 */
public class ScaleImageView extends ImageView {

	private static final float MIN_SCALE = 1f;
	private static final float MAX_SCALE = 4f;

	/**
	 * Either may stay null; toggleControls works with whichever is set.
	 */
	public RelativeLayout upscreen_controls;
	public LinearLayout fullscreen_controls;

	private ScaleGestureDetector mScaleDetector;
	private Matrix mMatrix = new Matrix();
	private float mScale = MIN_SCALE;
	/**
	 * Read in init, after the superclass constructor has applied any XML scale type, and restored
	 * when zoom returns to 1x.
	 */
	private ScaleType mBaseScaleType;

	/**
	 * Largest move in pixels that still counts as a tap.
	 */
	private int mTouchSlop;
	private float mDownX, mDownY;
	private boolean mTap;

	public ScaleImageView(Context context) {
		super(context);
		init(context);
	}

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mBaseScaleType = getScaleType();
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mScaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						// Called many times during one pinch with small factors, each applied on
						// top of the current scale.
						zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
						return true;
					}
				});
	}

	private void zoom(float factor, float focusX, float focusY) {
		// Example: at 3.5x a factor of 1.5 would give 5.25, clamped to 4, so the matrix is scaled
		// by 4 / 3.5, about 1.14.
		float scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, mScale * factor));
		// Pinching further at a limit leaves the matrix untouched.
		if (scale == mScale) {
			return;
		}
		if (getScaleType() != ScaleType.MATRIX) {
			// Start from the matrix the normal scale type gave the image.
			mMatrix.set(getImageMatrix());
			setScaleType(ScaleType.MATRIX);
		}
		mMatrix.postScale(scale / mScale, scale / mScale, focusX, focusY);
		mScale = scale;
		// The clamp returns MIN_SCALE itself, so the exact comparison holds once zoomed fully out.
		if (mScale == MIN_SCALE) {
			// Back at 1x: fit the image as before.
			setScaleType(mBaseScaleType);
		} else {
			setImageMatrix(mMatrix);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first, so pinches work while the switch below only tracks
		// taps.
		mScaleDetector.onTouchEvent(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			mTap = true;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger turns the gesture into a pinch, which must not toggle the controls.
			mTap = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getX() - mDownX) > mTouchSlop
					|| Math.abs(event.getY() - mDownY) > mTouchSlop) {
				mTap = false;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mTap) {
				toggleControls();
			}
			mTap = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			mTap = false;
			break;
		default:
			break;
		}
		// Consuming every event, starting with the down event, keeps the later move and up events
		// coming to this view.
		return true;
	}

	private void toggleControls() {
		// The visibility of the first set panel decides the new state, and both panels are then
		// given it so they stay in step.
		View first = upscreen_controls != null ? upscreen_controls : fullscreen_controls;
		if (first == null) {
			return;
		}
		int visibility = first.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
		if (upscreen_controls != null) {
			upscreen_controls.setVisibility(visibility);
		}
		if (fullscreen_controls != null) {
			fullscreen_controls.setVisibility(visibility);
		}
	}
}
