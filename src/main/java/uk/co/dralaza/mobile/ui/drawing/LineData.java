/*
 * Mutable record for one drawn shape: its ShapeTypes value (CURVE by default), text, col, start
 * and end points, girth, image size, shapeSize and a guideline flag.
 */
package uk.co.dralaza.mobile.ui.drawing;

import uk.co.dralaza.mobile.ui.drawing.DrawingShapes.ShapeTypes;

public class LineData
{
	public ShapeTypes shape = ShapeTypes.CURVE;
	public String text = "";
	public int col = 0;
	public int startX = 0;
	public int startY = 0;
	public int endX = 0;
	public int endY = 0;
	public int girth = 1;
	public int imageWidth = 0;
	public int imageHeight = 0;
	public int shapeSize = 0;
	public boolean guideLineOnly = false;
}
