package uk.co.dralaza.mobile.workmobile.android.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Extension of SurfaceView which fixes the aspect ratio of the view
 * <p />
 * To use within XML define:
 * <code>
 * <FixedAspectRatioSurfaceView
 *     android:id="@+id/example"
 *     android:layout_width="wrap_content"
 *     android:layout_height="wrap_content">
 *     ...
 * <\/FixedAspectRatioSurfaceView>
 * </code>
 * 
 * To set the aspect ratio:
 * <code>
 *     FixedAspectRatioSurfaceView view = (FixedAspectRatioSurfaceView)findViewById(R.id.example);
 *     view.setPreviewSize(width, height);
 * </code>
 *
 */
public class FixedAspectRatioSurfaceView extends SurfaceView {
    int previewWidth;
    int previewHeight;

	public FixedAspectRatioSurfaceView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public FixedAspectRatioSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedAspectRatioSurfaceView(Context context) {
		super(context);
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(previewHeight == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            float ratio = (float) previewWidth / previewHeight;

            float width = MeasureSpec.getSize(widthMeasureSpec);
            float height = MeasureSpec.getSize(heightMeasureSpec);

            float newHeight = width / ratio;

            if(newHeight <= height) {
                height = newHeight;
            } else {
                width = height * ratio;
            }

            setMeasuredDimension((int) width, (int)height);
        }
	}
	
	/**
	 * Sets up the aspect ratio for the view
	 * 
	 * @param	width			the camera preview width
	 * @param	height			the camera preview height
	 */
	public void setPreviewSize(int width, int height) {
		this.previewWidth = width;
		this.previewHeight = height;
		requestLayout();
	}
}
