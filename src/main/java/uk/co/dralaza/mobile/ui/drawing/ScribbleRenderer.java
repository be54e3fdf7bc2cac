/*
 * Target that ScribbleModel.drawOn replays strokes into, resumable from getLastPoint.
 */
package uk.co.dralaza.mobile.ui.drawing;

public interface ScribbleRenderer
{
	Point getLastPoint();

	void clear(int width, int height);

	void drawTo(Point pt);

	void moveTo(Point pt);
}
