/*
 * Stores a sketch as a list of strokes, each a Vector of Points, and notifies views after adding a
 * point, clearing or undoing. add puts points into the current stroke; newLine closes it so the
 * next add opens a new one. drawOn replays strokes into a ScribbleRenderer, either all of them or
 * only those after the renderer's last point. getData uses a private renderer to serialise the
 * sketch to a "w,h:x,y;x,y:..." string, which the string constructor parses back.
 */
package uk.co.dralaza.mobile.ui.drawing;

import java.util.Enumeration;

import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.utils.Model;
import uk.co.dralaza.mobile.utils.Strings;

public final class ScribbleModel extends Model
{
	private int width;
	private int height;

	private Vector lines;
	private Vector lastLine;

	public ScribbleModel(final int width, final int height)
	{
		this.width = width;
		this.height = height;
		this.lines = new Vector();
	}

	public ScribbleModel(final String sketchData)
	{
		Vector data = Strings.split(sketchData, ':');

		final Point sizePoint = new Point((String) data.elementAt(0));
		this.width = sizePoint.x;
		this.height = sizePoint.y;
		this.lines = new Vector();

		// Element 0 holds the size; every later ':'-separated part becomes one stroke.
		for (int i = 1; i < data.size(); i++)
		{
			newLine();

			final Vector pointData = Strings.split((String) data.elementAt(i), ';');

			for (int j = 0; j < pointData.size(); j++)
			{
				final String pointString = (String) pointData.elementAt(j);
				final Point pt = new Point(pointString);
				add(pt);
			}
		}
	}

	private boolean isInThisSketch(final Point pt)
	{
		int i = lines.size() - 1;
		boolean marker = false;
		// Searches strokes from newest to oldest and stops at the first one containing pt.
		while (!marker && i >= 0)
		{
			final Vector line = (Vector) lines.elementAt(i);
			marker = line.contains(pt);
			i--;
		}
		return marker;
	}

	public synchronized void add(final Point pt)
	{
		// Null after the size constructor, newLine, clear or undo, so the next point starts a new
		// stroke.
		if (lastLine == null)
		{
			lastLine = new Vector();
			lines.addElement(lastLine);
		}

		lastLine.addElement(pt);

		setChanged();

		notifyViews();
	}

	public synchronized void addPoint(final int x, final int y)
	{
		add(new Point(x, y));
	}

	public synchronized void clear()
	{
		lines = new Vector();
		newLine();

		setChanged();

		notifyViews();
	}

	public synchronized void drawOn(final ScribbleRenderer renderer)
	{
		boolean fullRedraw = true;

		final Point lastPt = renderer.getLastPoint();
		if (lastPt != null)
		{
			fullRedraw = !isInThisSketch(lastPt);
		}

		// Only a full redraw resets the renderer; otherwise points up to and including lastPt are
		// skipped and drawing resumes after it.
		if (fullRedraw)
		{
			renderer.clear(width, height);
		}

		final int ns = lines.size();
		for (int is = 0; is < ns; is++)
		{
			final Vector line = (Vector) lines.elementAt(is);

			final int ni = line.size();
			for (int i = 0; i < ni; i++)
			{
				final Point pt = (Point) line.elementAt(i);
				if (fullRedraw)
				{
					if (i == 0)
					{
						renderer.moveTo(pt);
					}
					else
					{
						renderer.drawTo(pt);
					}
				}
				else if (pt == lastPt) // identity match: resume drawing after the renderer's last point
				{
					fullRedraw = true;
				}
			}
		}
	}

	/**
	 * A fresh DataRenderer has no last point, so drawOn always does a full redraw and the output
	 * covers every stroke.
	 */
	public String getData()
	{
		final DataRenderer renderer = new DataRenderer();
		drawOn(renderer);
		return renderer.getData();
	}

	public synchronized void newLine()
	{
		lastLine = null;
	}

	public synchronized void rescale(final int newWidth, final int newHeight)
	{
		final int oldWidth = this.width;
		final int oldHeight = this.height;

		Enumeration elements = lines.elements();
		while (elements.hasMoreElements())
		{
			final Vector line = (Vector) elements.nextElement();

			Enumeration subElements = line.elements();
			while (subElements.hasMoreElements())
			{
				final Point pt = (Point) subElements.nextElement();
				// Points are scaled in place from the old size before width and height are
				// replaced.
				pt.rescale(newWidth, oldWidth, newHeight, oldHeight);
			}
		}

		this.width = newWidth;
		this.height = newHeight;
	}

	public synchronized void undo()
	{
		newLine();

		if (lines.size() > 0)
		{
			lines.removeElement(lines.lastElement());
		}

		setChanged();

		notifyViews();
	}

	/**
	 * Serialises instead of drawing, e.g. size 100x50 with one stroke (1,2) to (3,4) gives
	 * "100,50:1,2;3,4".
	 */
	private static final class DataRenderer implements ScribbleRenderer
	{
		private Point last;
		private StringBuffer sbuf;

		private void append(final int x, final int y)
		{
			sbuf.append(x).append(',').append(y);
		}

		private void append(final Point pt)
		{
			append(pt.x, pt.y);
			last = pt;
		}

		@Override
		public void clear(final int width, final int height)
		{
			sbuf = new StringBuffer();
			append(width, height);
		}

		@Override
		public void drawTo(final Point pt)
		{
			sbuf.append(';');
			append(pt);
		}

		public String getData()
		{
			return sbuf.toString();
		}

		@Override
		public Point getLastPoint()
		{
			return last;
		}

		@Override
		public void moveTo(final Point pt)
		{
			sbuf.append(':');
			append(pt);
		}
	}
}
