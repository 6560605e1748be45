/*
 * Draws a round, clickable button: a filled circle with a drop shadow, plus an optional drawable
 * centred on top, styled from XML attributes or by setColor. The constructor reads the color,
 * drawable and shadow settings once. onDraw shrinks the circle by the shadow's size so the shadow
 * stays inside the view. hide slides the view below its own bottom edge, or back, with a short
 * animation, and skips the call when the state would not change.
 */
package com.ixlevex.floatingactionbutton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * A round button: a filled circle in the color attr (or setColor) with a shadow, and the drawable
 * attr centred on it. hide(true) slides it down out of view, hide(false) brings it back.
 */
public class FloatingActionButton extends View {

	/**
	 * Holds both the fill color and the shadow layer, so setColor changes the fill without
	 * touching the shadow.
	 */
	private final Paint mButtonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Drawable mDrawable;
	/**
	 * Kept after construction because onDraw subtracts them from the radius on every draw.
	 */
	private float mShadowRadius, mShadowDx, mShadowDy;
	/**
	 * Whether the last hide call hid the button; lets repeated calls with the same value return
	 * without starting a new animation.
	 */
	private boolean mHidden = false;

	/**
	 * Attributes left unset fall back to a white fill, a 10 px shadow blur, no horizontal offset,
	 * a 3.5 px downward offset and a translucent black shadow.
	 */
	public FloatingActionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FloatingActionButton);
		int color = a.getColor(R.styleable.FloatingActionButton_color, Color.WHITE);
		mDrawable = a.getDrawable(R.styleable.FloatingActionButton_drawable);
		mShadowRadius = a.getFloat(R.styleable.FloatingActionButton_shadowRadius, 10f);
		mShadowDx = a.getFloat(R.styleable.FloatingActionButton_shadowDx, 0f);
		mShadowDy = a.getFloat(R.styleable.FloatingActionButton_shadowDy, 3.5f);
		int shadowColor = a.getColor(R.styleable.FloatingActionButton_shadowColor,
				Color.argb(100, 0, 0, 0));
		a.recycle();

		mButtonPaint.setStyle(Paint.Style.FILL);
		mButtonPaint.setColor(color);
		mButtonPaint.setShadowLayer(mShadowRadius, mShadowDx, mShadowDy, shadowColor);
		// Shadow layers on shapes are drawn only in software.
		setLayerType(LAYER_TYPE_SOFTWARE, null);
		setClickable(true);
	}

	public void setColor(int color) {
		mButtonPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// Leave room around the circle for its shadow.
		float radius = Math.min(cx, cy) - mShadowRadius
				- Math.max(Math.abs(mShadowDx), Math.abs(mShadowDy));
		if (radius > 0) {
			canvas.drawCircle(cx, cy, radius, mButtonPaint);
		}
		if (mDrawable != null) {
			int w = mDrawable.getIntrinsicWidth();
			int h = mDrawable.getIntrinsicHeight();
			// A drawable with no intrinsic size, such as a plain color, is drawn as a square as
			// wide as the radius: 36 px in the example above.
			if (w <= 0 || h <= 0) {
				w = (int) radius;
				h = (int) radius;
			}
			int left = (getWidth() - w) / 2;
			int top = (getHeight() - h) / 2;
			mDrawable.setBounds(left, top, left + w, top + h);
			mDrawable.draw(canvas);
		}
	}

	public void hide(boolean hide) {
		if (mHidden == hide) {
			return;
		}
		mHidden = hide;
		float offset = 0;
		// Hiding moves the view down by its height plus any bottom margin, e.g. 56 + 16 = 72 px,
		// so it ends fully off the parent's bottom edge; showing returns it to 0.
		if (hide) {
			offset = getHeight();
			if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
				offset += ((ViewGroup.MarginLayoutParams) getLayoutParams()).bottomMargin;
			}
		}
		animate().translationY(offset).setDuration(200)
				.setInterpolator(new AccelerateDecelerateInterpolator());
	}
}
