/*
 * Lets the user draw freehand strokes with one finger and shows them through an off-screen bitmap.
 * Touch events become points and line breaks on a ScribbleModel, which the panel registers with as
 * a view. update passes this panel to the model's drawOn, and the renderer callbacks clear, moveTo
 * and drawTo paint onto the bitmap, which onDraw copies to the screen. onSizeChanged creates the
 * bitmap at the view's size, rescales the model to match and replays it.
 */
package uk.co.dralaza.mobile.workmobile.ui.drawing.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import uk.co.dralaza.mobile.ui.drawing.Point;
import uk.co.dralaza.mobile.ui.drawing.ScribbleModel;
import uk.co.dralaza.mobile.ui.drawing.ScribbleRenderer;
import uk.co.dralaza.mobile.utils.Model;

public class ScribblePanel extends ImageView implements View.OnTouchListener, uk.co.dralaza.mobile.utils.View, ScribbleRenderer
{

	private static final int BACKGROUND_COLOR = Color.WHITE;

	/**
	 * The identity matrix draws the bitmap unscaled at the view's top-left corner.
	 */
	protected final static Matrix identityMatrix = new Matrix();
	protected Bitmap bitmap;
	protected Canvas canvas;
	protected Paint paint;
	protected ScribbleModel model;
	/**
	 * drawing and pointerId track the single finger whose stroke is open, so touches from other
	 * fingers are ignored while it is down.
	 */
	protected boolean drawing;
	protected int pointerId;
	/**
	 * lastPoint stays null until moveTo sets a start, so drawTo ignores points until then; clear
	 * resets it to null.
	 */
	private Point lastPoint;

	public ScribblePanel(Context context, Drawable background)
	{
		super(context);
		setOnTouchListener(this);
		if (background == null)
			setBackgroundColor(BACKGROUND_COLOR);
		else
			setBackgroundDrawable(background);

		// The 640 by 480 size is only a starting size, because onSizeChanged rescales the model to
		// the real view size.
		model = new ScribbleModel(640, 480);
		model.addView(this);

		paint = new Paint();
		paint.setStyle(Style.STROKE);
		paint.setColor(Color.BLACK);
		paint.setStrokeCap(Cap.ROUND);
		paint.setStrokeJoin(Join.ROUND);
		paint.setStrokeWidth(2);
	}

	public void clear()
	{
		model.clear();
	}

	@Override
	public void clear(int width, int height)
	{
		// A transparent fill lets the view's background colour or drawable show through beneath
		// the strokes.
		bitmap = Bitmap.createBitmap(width, height, Config.ARGB_4444);
		canvas = new Canvas(bitmap);
		canvas.drawColor(Color.TRANSPARENT);
		lastPoint = null;
		postInvalidate();
	}

	@Override
	public void drawTo(Point point)
	{
		if (lastPoint != null)
		{
			canvas.drawLine(lastPoint.x, lastPoint.y, point.x, point.y, paint);
			// Each drawTo continues from the previous point, so successive calls join into one
			// polyline.
			lastPoint = point;
			postInvalidate();
		}
	}

	public String getData()
	{
		return model.getData();
	}

	@Override
	public Point getLastPoint()
	{
		return lastPoint;
	}

	@Override
	public void moveTo(Point point)
	{
		lastPoint = point;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (bitmap != null)
			canvas.drawBitmap(bitmap, identityMatrix, null);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
	{
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		// The new bitmap must exist before the model is rescaled and replayed through update, or
		// the replayed strokes would have nowhere to be drawn.
		clear(width, height);
		model.rescale(width, height);
		update(model, null);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		// Masking strips the pointer-index bits, so a lift by any finger arrives as plain
		// ACTION_POINTER_UP.
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN :
				// A second ACTION_DOWN while a stroke is open is ignored rather than starting
				// another line.
				if (!drawing)
				{
					pointerId = event.getPointerId(0);
					drawing = true;
					model.newLine();
					model.addPoint((int) event.getX(0), (int) event.getY(0));
				}
				break;

			case MotionEvent.ACTION_CANCEL :
				// Cancel closes the stroke without adding a final point or calling newLine.
				drawing = false;
				break;

			case MotionEvent.ACTION_UP :
			case MotionEvent.ACTION_POINTER_UP :
				if (drawing)
				{
					// findPointerIndex returns -1 when the tracked pointer is not in this event,
					// and the lifting pointer may be another finger. The stroke then stays open.
					final int pointerIndex = event.findPointerIndex(pointerId);
					if (pointerIndex != -1 && pointerIndex == event.getActionIndex())
					{
						// Only the tracked finger's lift ends the stroke: its last position is
						// added, then newLine separates it from the next stroke.
						model.addPoint((int) event.getX(pointerIndex), (int) event.getY(pointerIndex));
						model.newLine();
						drawing = false;
					}
				}
				break;

			case MotionEvent.ACTION_MOVE :
				if (drawing)
				{
					final int pointerIndex = event.findPointerIndex(pointerId);
					if (pointerIndex != -1)
					{
						// A MOVE event can batch several samples, so historical positions are
						// added oldest first before the current one, keeping the shape of fast
						// strokes.
						for (int i = 0; i < event.getHistorySize(); i++)
						{
							model.addPoint((int) event.getHistoricalX(pointerIndex, i),
									(int) event.getHistoricalY(pointerIndex, i));
						}
						model.addPoint((int) event.getX(pointerIndex), (int) event.getY(pointerIndex));
					}
				}
				break;
		}

		// Returning true consumes every event, so the rest of the gesture keeps arriving here.
		return true;
	}

	public void setData(String data)
	{
		// The current model is replaced by one built from the string and the panel registers with
		// it; unlike onSizeChanged, no rescale happens here.
		model = new ScribbleModel(data);
		model.addView(this);
	}

	public void undo()
	{
		model.undo();
	}

	@Override
	public void update(Model model, Object data)
	{
		// Only a ScribbleModel is drawn; any other model passed in is ignored.
		if (model instanceof ScribbleModel)
			((ScribbleModel) model).drawOn(this);
	}
}
