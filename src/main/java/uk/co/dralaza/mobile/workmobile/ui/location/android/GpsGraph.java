/*
 * Draws a graph of location readings, with axes, marker ticks, labels and accuracy lines, all
 * placed by a GpsGraphHelper. The view measures text for the helper through a StringMeasurer
 * backed by its own Paint, and passes size changes on to it. Readings, clears and periodic updates
 * are forwarded to the helper, and each is followed by a redraw request. onDraw then reads the
 * helper's geometry and paints lines before labels with the same Paint, turning anti-aliasing off
 * for lines and on for text.
 */
package uk.co.dralaza.mobile.workmobile.ui.location.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Enumeration;

import uk.co.dralaza.mobile.location.LocationInformation;
import uk.co.dralaza.mobile.ui.drawing.Line;
import uk.co.dralaza.mobile.ui.drawing.Point;
import uk.co.dralaza.mobile.ui.drawing.Size;
import uk.co.dralaza.mobile.ui.location.GpsGraphHelper;

public class GpsGraph extends android.view.View
{
	private static final int COLOUR_FOREGROUND = Color.BLACK;
	private static final int MARGIN = 10;

	private static final int AXIS_MARKER_SIZE = 2;
	private static final int AXIS_MARKER_MARGIN = AXIS_MARKER_SIZE;

	/**
	 * One Paint serves both measuring and drawing, so the helper lays text out at the same text
	 * size it is drawn with.
	 */
	private final Paint paint = new Paint();
	private final GpsGraphHelper helper;

	public GpsGraph(Context context, float textSize)
	{
		super(context);

		paint.setTextSize(textSize);

		helper = new GpsGraphHelper(MARGIN, AXIS_MARKER_SIZE, AXIS_MARKER_MARGIN, new GpsGraphHelper.StringMeasurer()
		{
			@Override
			public Size getSize(String s)
			{
				// getTextBounds gives the tight pixel bounds of the glyphs, and their width and
				// height become the Size.
				Rect bounds = new Rect();
				paint.getTextBounds(s, 0, s.length(), bounds);
				return new Size(bounds.width(), bounds.height());
			}
		});
	}

	private void drawLabelCenterBottom(Canvas canvas, String label, Point point)
	{
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(label, point.x, point.y, paint);
	}

	private void drawLabelCenterTop(Canvas canvas, String label, Point point)
	{
		paint.setTextAlign(Paint.Align.CENTER);
		// Ascent is negative, so subtracting it moves the baseline down by the text height above
		// it, putting the top of the text at the point; the point object is changed in place.
		point.y -= paint.ascent();
		canvas.drawText(label, point.x, point.y, paint);
	}

	private void drawLabelRightCenter(Canvas canvas, String label, Point point)
	{
		paint.setTextAlign(Paint.Align.RIGHT);
		// (descent + ascent) / 2 is the baseline's offset to the text's middle: with ascent -12
		// and descent 3 it is -4.5, so the baseline moves 4.5 down and the text centres on y.
		point.y -= (paint.descent() + paint.ascent()) / 2;
		canvas.drawText(label, point.x, point.y, paint);
	}

	private void drawLabels(Canvas canvas)
	{
		paint.setColor(COLOUR_FOREGROUND);
		paint.setAntiAlias(true);

		drawLabelCenterTop(canvas, helper.getXAxisLabel(), helper.getXAxisLabelPoint());
		drawLabelCenterBottom(canvas, helper.getYAxisLabel(), helper.getYAxisLabelPoint());

		for (int i = 0; i < helper.getXAxisMarkerLabelCount(); i++)
		{
			drawLabelCenterTop(canvas, helper.getXAxisMarkerLabel(i), helper.getXAxisMarkerLabelPoint(i));
		}

		for (int i = 0; i < helper.getYAxisMarkerLabelCount(); i++)
		{
			drawLabelRightCenter(canvas, helper.getYAxisMarkerLabel(i), helper.getYAxisMarkerLabelPoint(i));
		}
	}

	private void drawLine(Canvas canvas, Line line)
	{
		canvas.drawLine(line.start.x, line.start.y, line.end.x, line.end.y, paint);
	}

	private void drawLines(Canvas canvas)
	{
		paint.setColor(COLOUR_FOREGROUND);
		paint.setAntiAlias(false);

		drawLine(canvas, helper.getXAxisLine());
		drawLine(canvas, helper.getYAxisLine());

		// Ticks are looped by the marker label count, so each label has one tick line.
		for (int i = 0; i < helper.getXAxisMarkerLabelCount(); i++)
		{
			drawLine(canvas, helper.getXAxisMarkerLine(i));
		}

		for (int i = 0; i < helper.getYAxisMarkerLabelCount(); i++)
		{
			drawLine(canvas, helper.getYAxisMarkerLine(i));
		}

		// Each element of the accuracy-line collection is cast to Line and drawn.
		for (Enumeration e = helper.getAccuracyLines().elements(); e.hasMoreElements(); )
			drawLine(canvas, (Line) e.nextElement());
	}

	public void addReading(LocationInformation locationInfo)
	{
		helper.addReading(locationInfo);
		postInvalidate();
	}

	public void clearReadings()
	{
		helper.clearReadings();
		postInvalidate();
	}

	@Override
	protected int getSuggestedMinimumHeight()
	{
		// Asks for at least twelve lines of text spacing in height.
		return (int) (12 * paint.getFontSpacing());
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		drawLines(canvas);
		drawLabels(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// Measurement itself is left to the default View behaviour.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// The helper is told the new size so it can place the axes and labels within it.
		helper.onSizeChanged(w, h);
	}

	public void update()
	{
		helper.update();
		// postInvalidate can be called from any thread, which matters because LocationActivity
		// calls update from its timer thread.
		postInvalidate();
	}
}
