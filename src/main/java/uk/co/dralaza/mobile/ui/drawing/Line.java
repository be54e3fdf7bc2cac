package uk.co.dralaza.mobile.ui.drawing;

/**
 * A straight line from start to end.
 */
public final class Line
{
	public Point start;
	public Point end;

	public Line(final Point start, final Point end)
	{
		this.start = start;
		this.end = end;
	}

	/**
	 * The line at height y from x1 to x2.
	 */
	public static Line CreateHorizontal(final int x1, final int x2, final int y)
	{
		return new Line(new Point(x1, y), new Point(x2, y));
	}

	/**
	 * The line at x from height y1 to y2.
	 */
	public static Line CreateVertical(final int x, final int y1, final int y2)
	{
		return new Line(new Point(x, y1), new Point(x, y2));
	}
}
