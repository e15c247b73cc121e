package com.mivorio.dev713334.app773550;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An extension of ImageView that adds options for adjusting the drawing dimensions based on the intrinsic
 * or parent enclosing dimensions and drawable aspect ratio.
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * Bit 1 of aspectMode turns on width-driven sizing and bit 2 height-driven sizing; a
	 * value of 3 sets both, and the drawable is then fitted inside both limits.
	 */
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	private final double widthRatio;
	private final double heightRatio;
	private final int referenceViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a
			= context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
		useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
		// -1 means no reference view, and onMeasure checks for exactly that value. Both ratios
		// default to 1.
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

		// Every value is read before recycle; the TypedArray must not be touched afterwards.
		a.recycle();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int wSize = MeasureSpec.getSize(widthMeasureSpec);
		final int hSize = MeasureSpec.getSize(heightMeasureSpec);
		final int pH = getPaddingLeft() + getPaddingRight();
		final int pV = getPaddingTop() + getPaddingBottom();
		double maxWidth = wSize - pH;
		double maxHeight = hSize - pV;

		// A 1.0 by 1.0 ratio skips the ancestor search, so the limits stay those of the measure
		// specs.
		if(referenceViewId != -1 && !(widthRatio == 1.0 && heightRatio == 1.0)) {
			// if a reference view has been provided and we are not just using a 1.0 ratio to expand to the full measured size
			// of said reference view, try to find that id among the ancestor views and size based on the
			// aspect ratio that has been specified
			ViewParent parent = getParent();

			// Only ancestors are searched. If none has the id, the limits stay unchanged.
			while(parent != null) {
				// The window root above the top view is a ViewParent but not a View, and ends the
				// search.
				View parentView = parent instanceof View ? (View) parent : null;

				if(parentView != null) {
					if(parentView.getId() == referenceViewId) {
						// found the reference view; determine the width and height to use based on the caller-specified
						// references dimension ratios; reference dimensions should have already been measured
						ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();

						if(layoutParams != null) {
							final double referenceW;
							final double referenceH;

							// A fixed layout width in pixels wins; MATCH_PARENT, WRAP_CONTENT and
							// 0 fall back to the measured width, e.g. measured 600 with widthRatio
							// 0.5 gives 300.
							if(layoutParams.width > 0) {
								referenceW = layoutParams.width * widthRatio;
							}
							else {
								referenceW = parentView.getMeasuredWidth() * widthRatio;
							}

							if(layoutParams.height > 0) {
								referenceH = layoutParams.height * heightRatio;
							}
							else {
								referenceH = parentView.getMeasuredHeight() * heightRatio;
							}

							// The reference can only shrink a limit, never grow it: referenceW 300
							// with padding 20 caps maxWidth at 280. A result of zero or below is
							// ignored.
							if(referenceW - pH > 0 && maxWidth > referenceW - pH) {
								maxWidth = referenceW - pH;
							}

							if(referenceH - pV > 0 && maxHeight > referenceH - pV) {
								maxHeight = referenceH - pV;
							}
						}

						break;
					}
					else {
						parent = parentView.getParent();
					}
				}
				else {
					break;
				}
			}
		}

		final Drawable drawable = getDrawable();

		if(drawable != null) {
			if(useWidthRatio && useHeightRatio) {
				final double intrinsicW = drawable.getIntrinsicWidth();
				final double intrinsicH = drawable.getIntrinsicHeight();

				// Drawables without an intrinsic size report -1, so they fall back to ordinary
				// ImageView measuring.
				if(intrinsicW > 0 && intrinsicH > 0) {
					// Fit both limits: maxWidth 300, maxHeight 400 and a 200x100 drawable give scale
					// = min(1.5, 4) = 1.5, so 300x150 plus padding, both EXACTLY.
					final double scale = Math.min(Math.abs(maxWidth / intrinsicW), Math.abs(maxHeight / intrinsicH));

					int finalW = (int)(intrinsicW * scale + 0.5);
					int finalH = (int)(intrinsicH * scale + 0.5);

					super.onMeasure(MeasureSpec.makeMeasureSpec(finalW + pH, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(finalH + pV, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if(useWidthRatio) {
				final double intrinsicW = drawable.getIntrinsicWidth();

				if(intrinsicW > 0) {
					// Width stays as the parent specified; height follows the drawable ratio, e.g.
					// maxWidth 300 with a 200x100 drawable gives 150. Adding 0.5 before the cast
					// rounds to nearest.
					int finalH = (int)(0.5 + maxWidth * drawable.getIntrinsicHeight() / intrinsicW);

					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(finalH + pV, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if(useHeightRatio) {
				final double intrinsicH = drawable.getIntrinsicHeight();

				if(intrinsicH > 0) {
					// Mirror of the width case: maxHeight 150 with a 200x100 drawable gives a
					// width of 300.
					int finalW = (int)(0.5 + maxHeight * drawable.getIntrinsicWidth() / intrinsicH);

					super.onMeasure(MeasureSpec.makeMeasureSpec(finalW + pH, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
