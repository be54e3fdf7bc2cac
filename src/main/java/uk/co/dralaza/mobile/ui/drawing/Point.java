/*
 * Mutable integer x,y pair that can be parsed from an "x,y" string and rescaled between two sizes.
 */
package uk.co.dralaza.mobile.ui.drawing;

public final class Point
{
	public int x;
	public int y;

	public Point()
	{
	}

	public Point(final int x, final int y)
	{
		this.x = x;
		this.y = y;
	}

	public Point(final String pointString)
	{
		int index = pointString.indexOf(',');
		// Without a comma both fields stay 0.
		if (index != -1)
		{
			final String xString = pointString.substring(0, index).trim();
			final String yString = pointString.substring(index + 1).trim();

			this.x = Integer.parseInt(xString);
			this.y = Integer.parseInt(yString);
		}
	}

	public void rescale(final int newWidth, final int oldWidth, final int newHeight, final int oldHeight)
	{
		// Multiplies before dividing to limit integer rounding, e.g. x=50 going from width 200 to
		// 100 gives 25.
		x = (x * newWidth) / oldWidth;
		y = (y * newHeight) / oldHeight;
	}
}
