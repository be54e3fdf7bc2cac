package uk.co.dralaza.mobile.ui.drawing;

/**
 * A width and a height, 0 by 0 unless given.
 */
public final class Size
{
	public int width;
	public int height;

	public Size()
	{
	}

	public Size(final int width, final int height)
	{
		this.width = width;
		this.height = height;
	}
}
