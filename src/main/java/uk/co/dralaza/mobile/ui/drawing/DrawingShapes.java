package uk.co.dralaza.mobile.ui.drawing;

public abstract class DrawingShapes
{
	// enumeration of the shape types we can draw on the screen
	public enum ShapeTypes
	{
		LINE("LINE"), RECTANGLE("RECTANGLE"), CIRCLE("CIRCLE"), CURVE("CURVE"), TRIANGLE("TRIANGLE"), TEXT("TEXT");

		private ShapeTypes(String val)
		{
		}
	}

}
