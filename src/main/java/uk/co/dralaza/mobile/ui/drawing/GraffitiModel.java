package uk.co.dralaza.mobile.ui.drawing;

import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.ui.drawing.DrawingShapes.ShapeTypes;
import uk.co.dralaza.mobile.workmobile.WorkMobile;

/**
 * Holds the drawn shapes in order. Each undo mark is the shape count at a checkpoint.
 */
public class GraffitiModel
{
	Vector shapes = new Vector();
	Vector undoMarks = new Vector();
	
	/**
	 * A boundLeft of -1 means no bounds are set, and only that field is tested. setImageBounds
	 * sets all four together.
	 */
	int boundLeft = -1, boundTop = -1, boundRight = -1, boundBottom = -1;
	
	/**
	 * On non-iOS with bounds set, the curve is dropped if either end lies outside them. Points on
	 * an edge count as inside.
	 */
	public void addCurve(int x, int y, int destx, int desty, int col, int girth, int shapeSize, int imageWidth, int imageHeight, ShapeTypes shape)
	{
		// Add to the shapes model
		// Check pixels are in range
		if(!WorkMobile.isCn1IOS)
		{
			if(this.boundLeft != -1)
			{
				// Left bounds
				if(x < this.boundLeft)
				{
					return;
				}
				
				// Top bounds
				if(y < this.boundTop)
				{
					return;
				}
				
				// Left bounds
				if(destx < this.boundLeft)
				{
					return;
				}
				
				// Top bounds
				if(desty < this.boundTop)
				{
					return;
				}
				
				// Right bounds
				if(x > this.boundRight)
				{
					return;
				}
				
				// Bottom bounds
				if(y > this.boundBottom)
				{
					return;
				}
				
				// Right bounds
				if(destx > this.boundRight)
				{
					return;
				}
				
				// Bottom bounds
				if(desty > this.boundBottom)
				{
					return;
				}
			}
		}
		
		LineData lineData = new LineData();
		lineData.shape = shape;
		lineData.startX = x;
		lineData.startY = y;
		lineData.endX = destx;
		lineData.endY = desty;
		lineData.col = col;
		lineData.girth = girth;
		lineData.imageHeight = imageHeight;
		lineData.imageWidth = imageWidth;
		lineData.shapeSize = shapeSize;
		shapes.addElement(lineData);
	}
	
	/**
	 * Unlike the other adders, this one clamps ends into the bounds instead of dropping the shape.
	 * For example, with left 10 and right 100, x=5 becomes 10 and destx=120 becomes 100.
	 */
	public void addLine(int x, int y, int destx, int desty, int col, int girth, int shapeSize, int imageWidth, int imageHeight, ShapeTypes shape, Boolean guidelineOnly)
	{
		// Add to the shapes model
		// Clamp pixels into range
		if(!WorkMobile.isCn1IOS)
		{
			if(this.boundLeft != -1)
			{
				// Left bounds
				if(x < this.boundLeft)
				{
					x = this.boundLeft;
				}
				
				// Top bounds
				if(y < this.boundTop)
				{
					y = this.boundTop;
				}
				
				// Left bounds
				if(destx < this.boundLeft)
				{
					destx = this.boundLeft;
				}
				
				// Top bounds
				if(desty < this.boundTop)
				{
					desty = this.boundTop;
				}
				
				// Right bounds
				if(x > this.boundRight)
				{
					x = this.boundRight;
				}
				
				// Bottom bounds
				if(y > this.boundBottom)
				{
					y = this.boundBottom;
				}
				
				// Right bounds
				if(destx > this.boundRight)
				{
					destx = this.boundRight;
				}
				
				// Bottom bounds
				if(desty > this.boundBottom)
				{
					desty = this.boundBottom;
				}
			}
		}
		
		LineData lineData = new LineData();
		lineData.guideLineOnly = guidelineOnly;
		lineData.shape = shape;
		lineData.startX = x;
		lineData.startY = y;
		lineData.endX = destx;
		lineData.endY = desty;
		lineData.col = col;
		lineData.girth = girth;
		lineData.imageHeight = imageHeight;
		lineData.imageWidth = imageWidth;
		lineData.shapeSize = shapeSize;
		shapes.addElement(lineData);
	}

	/**
	 * This overload leaves shapeSize at 0 and guideLineOnly false, and drops any out-of-bounds
	 * line.
	 */
	public void addLine(int x, int y, int destx, int desty, int col, int girth, int imageWidth, int imageHeight, ShapeTypes shape)
	{
		// Add to the shapes model
		// Check pixels are in range
		if(!WorkMobile.isCn1IOS)
		{
			if(this.boundLeft != -1)
			{
				// Left bounds
				if(x < this.boundLeft)
				{
					return;
				}
				
				// Top bounds
				if(y < this.boundTop)
				{
					return;
				}
				
				// Left bounds
				if(destx < this.boundLeft)
				{
					return;
				}
				
				// Top bounds
				if(desty < this.boundTop)
				{
					return;
				}
				
				// Right bounds
				if(x > this.boundRight)
				{
					return;
				}
				
				// Bottom bounds
				if(y > this.boundBottom)
				{
					return;
				}
				
				// Right bounds
				if(destx > this.boundRight)
				{
					return;
				}
				
				// Bottom bounds
				if(desty > this.boundBottom)
				{
					return;
				}
			}
		}
		
		LineData lineData = new LineData();
		lineData.shape = shape;
		lineData.startX = x;
		lineData.startY = y;
		lineData.endX = destx;
		lineData.endY = desty;
		lineData.col = col;
		lineData.girth = girth;
		lineData.imageHeight = imageHeight;
		lineData.imageWidth = imageWidth;
		shapes.addElement(lineData);
	}

	/**
	 * textVal must not be null, because its length is read below.
	 */
	public void addText(int x, int y, int destx, int desty, int col, int girth, int shapeSize, String textVal, int imageWidth, int imageHeight)
	{
		// Add to the shapes model
		// Check pixels are in range
		if(!WorkMobile.isCn1IOS)
		{
			if(this.boundLeft != -1)
			{
				// Left bounds
				if(x < this.boundLeft)
				{
					return;
				}
				
				// Top bounds
				if(y < this.boundTop)
				{
					return;
				}
				
				// Left bounds
				if(destx < this.boundLeft)
				{
					return;
				}
				
				// Top bounds
				if(desty < this.boundTop)
				{
					return;
				}
				
				// Right bounds
				if(x > this.boundRight)
				{
					return;
				}
				
				// Bottom bounds
				if(y > this.boundBottom)
				{
					return;
				}
				
				// Right bounds
				if(destx > this.boundRight)
				{
					return;
				}
				
				// Bottom bounds
				if(desty > this.boundBottom)
				{
					return;
				}
			}
		}
		
		LineData lineData = new LineData();
		lineData.shape = ShapeTypes.TEXT;
		lineData.startX = x;
		lineData.startY = y;
		lineData.endX = destx;
		lineData.endY = desty;
		lineData.col = col;
		lineData.girth = girth;
		lineData.imageHeight = imageHeight;
		lineData.imageWidth = imageWidth;
		lineData.shapeSize = shapeSize;
		lineData.text = textVal;
		// Empty text adds nothing in the end, and the latest undo mark is also discarded. That
		// cancels the checkpoint taken for this text, so at least one mark is expected to exist.
		if(textVal.length() == 0)
		{
			this.shapes.addElement(lineData);
			this.shapes.removeElementAt(shapes.size() - 1);
			this.undoMarks.removeElementAt(undoMarks.size() - 1);
		}
		else
		{
			this.shapes.addElement(lineData);
		}
	}
	
	public void clear()
	{
		this.shapes.removeAllElements();
		this.undoMarks.removeAllElements();
	}

	public void drawCircle(int x, int y, int destx, int desty, int col, int girth, int shapeSize, int imageWidth, int imageHeight, ShapeTypes shape)
	{
		// Add to the shapes model
		// Check pixels are in range
		if(!WorkMobile.isCn1IOS)
		{
			if(this.boundLeft != -1)
			{
				// Left bounds
				if(x < this.boundLeft)
				{
					return;
				}
				
				// Top bounds
				if(y < this.boundTop)
				{
					return;
				}
				
				// Left bounds
				if(destx < this.boundLeft)
				{
					return;
				}
				
				// Top bounds
				if(desty < this.boundTop)
				{
					return;
				}
				
				// Right bounds
				if(x > this.boundRight)
				{
					return;
				}
				
				// Bottom bounds
				if(y > this.boundBottom)
				{
					return;
				}
				
				// Right bounds
				if(destx > this.boundRight)
				{
					return;
				}
				
				// Bottom bounds
				if(desty > this.boundBottom)
				{
					return;
				}
			}
		}
		
		LineData lineData = new LineData();
		lineData.shape = shape;
		lineData.startX = x;
		lineData.startY = y;
		lineData.endX = destx;
		lineData.endY = desty;
		lineData.col = col;
		lineData.girth = girth;
		lineData.imageHeight = imageHeight;
		lineData.imageWidth = imageWidth;
		lineData.shapeSize = shapeSize;
		shapes.addElement(lineData);
	}

	public void drawRectangle(int x, int y, int destx, int desty, int col, int girth, int shapeSize, int imageWidth, int imageHeight, ShapeTypes shape)
	{
		// Add to the shapes model
		// Check pixels are in range
		if(!WorkMobile.isCn1IOS)
		{
			if(this.boundLeft != -1)
			{
				// Left bounds
				if(x < this.boundLeft)
				{
					return;
				}
				
				// Top bounds
				if(y < this.boundTop)
				{
					return;
				}
				
				// Left bounds
				if(destx < this.boundLeft)
				{
					return;
				}
				
				// Top bounds
				if(desty < this.boundTop)
				{
					return;
				}
				
				// Right bounds
				if(x > this.boundRight)
				{
					return;
				}
				
				// Bottom bounds
				if(y > this.boundBottom)
				{
					return;
				}
				
				// Right bounds
				if(destx > this.boundRight)
				{
					return;
				}
				
				// Bottom bounds
				if(desty > this.boundBottom)
				{
					return;
				}
			}
		}
		
		LineData lineData = new LineData();
		lineData.shape = shape;
		lineData.startX = x;
		lineData.startY = y;
		lineData.endX = destx;
		lineData.endY = desty;
		lineData.col = col;
		lineData.girth = girth;
		lineData.imageHeight = imageHeight;
		lineData.imageWidth = imageWidth;
		lineData.shapeSize = shapeSize;
		shapes.addElement(lineData);
	}

	/**
	 * The shape is always TRIANGLE, whatever the caller intended.
	 */
	public void drawTriangle(int x, int y, int destx, int desty, int col, int girth, int shapeSize, int imageWidth, int imageHeight)
	{
		// Add to the shapes model
		// Check pixels are in range
		if(!WorkMobile.isCn1IOS)
		{
			if(this.boundLeft != -1)
			{
				// Left bounds
				if(x < this.boundLeft)
				{
					return;
				}
				
				// Top bounds
				if(y < this.boundTop)
				{
					return;
				}
				
				// Left bounds
				if(destx < this.boundLeft)
				{
					return;
				}
				
				// Top bounds
				if(desty < this.boundTop)
				{
					return;
				}
				
				// Right bounds
				if(x > this.boundRight)
				{
					return;
				}
				
				// Bottom bounds
				if(y > this.boundBottom)
				{
					return;
				}
				
				// Right bounds
				if(destx > this.boundRight)
				{
					return;
				}
				
				// Bottom bounds
				if(desty > this.boundBottom)
				{
					return;
				}
			}
		} 
		
		LineData lineData = new LineData();
		lineData.shape = ShapeTypes.TRIANGLE;
		lineData.startX = x;
		lineData.startY = y;
		lineData.endX = destx;
		lineData.endY = desty;
		lineData.col = col;
		lineData.girth = girth;
		lineData.imageHeight = imageHeight;
		lineData.imageWidth = imageWidth;
		lineData.shapeSize = shapeSize;
		shapes.addElement(lineData);
	}

	
	/**
	 * Returns the live list, so changes made by callers affect the model.
	 */
	public Vector getInfo()
	{
		return this.shapes;
	}
	
	/**
	 * Undo is only possible when there is both a mark and at least one shape.
	 */
	public boolean hasUndoHistory()
	{
		if((this.undoMarks.size() != 0) && (this.shapes.size() != 0))
		{
			return true;
		}
		return false;
	}

	public boolean isEmpty()
	{
		return shapes.isEmpty();
	}

	/**
	 * removeLastAction later trims shapes back to this count.
	 */
	public void markUndoPosition()
	{
		//Checkpoint the model
		undoMarks.addElement(new Integer(shapes.size()));
	}

	/**
	 * Pops the newest mark and trims shapes to its count. For example, marks [0,3] with 7 shapes
	 * leave 3 shapes and marks [0]. With no shapes or no marks, everything is cleared instead.
	 */
	public void removeLastAction()
	{
		if((shapes.size() > 0) && (undoMarks.size() > 0))
		{
			int newSize = ((Integer) undoMarks.elementAt(undoMarks.size() - 1)).intValue();
			undoMarks.removeElementAt(undoMarks.size() - 1);
			while ((shapes.size() > newSize) && (shapes.size() > 0))
			{
				shapes.removeElementAt(shapes.size() - 1);
			}
		}
		else
		{
			// Allows us to clear up mistakes if we have over-marked the undo stack
			clear();
		}
	}
	
	/**
	 * The parameter order is left, right, top, bottom, which differs from the field order.
	 */
	public void setImageBounds(int left, int right, int top, int bottom)
	{
		// Set the image bounds
		this.boundLeft = left;
		this.boundTop = top;
		this.boundRight = right;
		this.boundBottom = bottom;
	}
}
