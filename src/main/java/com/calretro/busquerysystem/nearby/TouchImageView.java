package com.calretro.busquerysystem.nearby;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose image starts fitted and centred, zooms by pinching or double tap (up to
 * MAXSCALE times the fitted size) and pans while zoomed without leaving a gap at the edges.
 */
public class TouchImageView extends ImageView {

	static final float MAXSCALE = 4f;
	Matrix mMatrix;
	float mScale = 1f;
	ScaleGestureDetector mScaleDetector;
	GestureDetector mGesture;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMatrix = new Matrix();
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomTo(mScale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				mMatrix.postTranslate(-distanceX, -distanceY);
				keepInside();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (mScale > 1f)
					fitImage();
				else
					zoomTo(2f, e.getX(), e.getY());
				return true;
			}
		});
		fitImage();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// Called by the super constructor too, before the matrix exists.
		if (mMatrix != null)
			fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/**
	 * Scale 1: the whole image fits the view, centred.
	 */
	void fitImage() {
		Drawable d = getDrawable();
		mScale = 1f;
		mMatrix.reset();
		if (d != null && getWidth() > 0 && getHeight() > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			float s = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
			mMatrix.setScale(s, s);
			mMatrix.postTranslate((getWidth() - s * d.getIntrinsicWidth()) / 2f, (getHeight() - s * d.getIntrinsicHeight()) / 2f);
		}
		setImageMatrix(mMatrix);
	}

	void zoomTo(float scale, float focusX, float focusY) {
		scale = Math.max(1f, Math.min(scale, MAXSCALE));
		float factor = scale / mScale;
		mScale = scale;
		mMatrix.postScale(factor, factor, focusX, focusY);
		keepInside();
	}

	RectF getImageRect() {
		Drawable d = getDrawable();
		RectF rect = new RectF(0, 0, d == null ? 0 : d.getIntrinsicWidth(), d == null ? 0 : d.getIntrinsicHeight());
		mMatrix.mapRect(rect);
		return rect;
	}

	/**
	 * An image smaller than the view is centred on that axis; a larger one covers the view.
	 */
	void keepInside() {
		RectF rect = getImageRect();
		float dx = 0, dy = 0;
		if (rect.width() <= getWidth())
			dx = (getWidth() - rect.width()) / 2f - rect.left;
		else if (rect.left > 0)
			dx = -rect.left;
		else if (rect.right < getWidth())
			dx = getWidth() - rect.right;
		if (rect.height() <= getHeight())
			dy = (getHeight() - rect.height()) / 2f - rect.top;
		else if (rect.top > 0)
			dy = -rect.top;
		else if (rect.bottom < getHeight())
			dy = getHeight() - rect.bottom;
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}

	/**
	 * Negative direction: there is more image to the left; positive: to the right.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		if (mScale <= 1f)
			return false;
		RectF rect = getImageRect();
		if (direction < 0)
			return rect.left < -1;
		return rect.right > getWidth() + 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		if (!mScaleDetector.isInProgress())
			mGesture.onTouchEvent(event);
		return true;
	}
}
