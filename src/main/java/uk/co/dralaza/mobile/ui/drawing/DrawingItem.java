/*
 * Holds one drawing event: a type code that must carry a shared flag bit, plus mutable X and Y
 * coordinates.
 */
package uk.co.dralaza.mobile.ui.drawing;

public class DrawingItem
{
    private static final int DRAW_TYPE = 0x0010;

    public static final int FREEHAND_LINE = DRAW_TYPE | 1;
    public static final int MOUSE_DOWN = DRAW_TYPE | 2;
    public static final int MOUSE_UP = DRAW_TYPE | 3;
    public static final int MOUSE_DRAG = DRAW_TYPE | 4;

    public final int Type;

    public int X;
    public int Y;

    public DrawingItem(int drawingType, int x, int y)
    {
        // Any code with bit 0x0010 set passes, e.g. 0x0013 (MOUSE_UP), while 0x0003 throws.
        if ((drawingType & DRAW_TYPE) != DRAW_TYPE)
        {
            throw new RuntimeException("Invalid type");
        }

        this.Type = drawingType;

        this.X = x;
        this.Y = y;
    }
}
