package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows its image fitted and centred, zooms it with a pinch (up to MAX_ZOOM
 * times) and pans a zoomed image with a drag. A new image starts unzoomed.
 */
public class PinchZoomImageView extends ImageView
{
	private static final float MAX_ZOOM = 5f;

	/** Fits the image into the view; the zoom is applied on top of it. */
	private final Matrix fitMatrix = new Matrix();
	private final Matrix zoomMatrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private float zoom = 1f;
	private float lastX;
	private float lastY;

	public PinchZoomImageView(Context context)
	{
		super(context);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
				float factor = newZoom / zoom;
				zoom = newZoom;
				zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
	}

	/**
	 * Sizing the view to the image keeps the zoom: the image is still placed by its matrix.
	 */
	@Override
	public void setAdjustViewBounds(boolean adjustViewBounds)
	{
		super.setAdjustViewBounds(adjustViewBounds);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		super.setImageDrawable(drawable);
		resetZoom();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		resetZoom();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A pinch belongs to the image, not to a scrolling parent.
				getParent().requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_MOVE:
				if (zoom > 1f && !scaleDetector.isInProgress())
				{
					getParent().requestDisallowInterceptTouchEvent(true);
					zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
					applyMatrix();
				}
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The pointer that stays becomes the first one once this one is lifted.
				lastX = event.getX(event.getActionIndex() == 0 ? 1 : 0);
				lastY = event.getY(event.getActionIndex() == 0 ? 1 : 0);
				break;
			default:
				break;
		}
		return true;
	}

	private void resetZoom()
	{
		// Also reached from the ImageView constructor, before the fields are set.
		if (zoomMatrix == null)
		{
			return;
		}
		Drawable drawable = getDrawable();
		fitMatrix.reset();
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0)
		{
			fitMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
		zoomMatrix.reset();
		zoom = 1f;
		applyMatrix();
	}

	/**
	 * Keeps the zoomed image over the view: a side smaller than the view is centred, a larger one
	 * may not leave a gap at either edge.
	 */
	private void applyMatrix()
	{
		Drawable drawable = getDrawable();
		if (drawable != null)
		{
			Matrix matrix = new Matrix(fitMatrix);
			matrix.postConcat(zoomMatrix);
			RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			matrix.mapRect(bounds);
			zoomMatrix.postTranslate(correction(bounds.left, bounds.right, getWidth()), correction(bounds.top, bounds.bottom, getHeight()));
		}
		Matrix matrix = new Matrix(fitMatrix);
		matrix.postConcat(zoomMatrix);
		setImageMatrix(matrix);
	}

	private static float correction(float start, float end, int viewSize)
	{
		if (end - start <= viewSize)
		{
			return (viewSize - (end - start)) / 2 - start;
		}
		if (start > 0)
		{
			return -start;
		}
		if (end < viewSize)
		{
			return viewSize - end;
		}
		return 0;
	}
}
