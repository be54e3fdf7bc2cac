/*
 * ImageButton that draws a short text string in its bottom-right corner over the image. setText
 * stores the string and invalidates the view so onDraw repaints it. Helper methods convert any
 * Drawable to a Bitmap and rescale bitmaps to given dimensions.
 */
package uk.co.dralaza.mobile.workmobile.ui.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;

/*
 * Image button with an extra text field whose value is drawn in the bottom right corner of the button
 */
public class FancyImageButton extends ImageButton
{
  /**
   * Null or empty text means onDraw draws only the image.
   */
  String text = "";
  public FancyImageButton(Context context)
  {
    super(context);
  }

  public Bitmap drawableToBitmap (Drawable drawable)
  {
    if (drawable instanceof BitmapDrawable)
    {
      // A BitmapDrawable's own bitmap is returned directly, without rendering it into a new one.
      return ((BitmapDrawable)drawable).getBitmap();
    }

    int width = drawable.getIntrinsicWidth();
    // Drawables with no intrinsic size report zero or less, so they get a 1-pixel dimension that
    // createBitmap will accept.
    width = width > 0 ? width : 1;
    int height = drawable.getIntrinsicHeight();
    height = height > 0 ? height : 1;

    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    drawable.draw(canvas);

    return bitmap;
  }

  public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight)
  {
    int width = bm.getWidth();
    int height = bm.getHeight();
    // Each axis is scaled on its own, so the aspect ratio is not kept; for example, 200x100
    // resized to 100x100 scales by 0.5 and 1.0.
    float scaleWidth = ((float) newWidth) / width;
    float scaleHeight = ((float) newHeight) / height;
    Matrix matrix = new Matrix();
    matrix.postScale(scaleWidth, scaleHeight);
    Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
    // The source bitmap is recycled, so callers must not use bm after this returns.
    bm.recycle();
    return resizedBitmap;
  }
  
  @Override
  public void onDraw(Canvas ca)
  {
    Drawable draw = this.getDrawable();
    int height = getHeight();
    super.onDraw(ca);
    super.onDraw(ca);
    String s = this.text;
    if(s != null && s.length()>0)
    {
      try
      {
        Paint pa = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        pa.setStyle (Paint.Style.FILL);
        pa.setColor (Color.BLACK);
        pa.setTextAlign (Paint.Align.RIGHT);
        float scale = getContext().getResources().getDisplayMetrics().density;
        // Offsets and text size scale with screen density; at density 2 the text is 34 px high and
        // its right edge and baseline sit 30 px in from the right and bottom edges.
        int padding_top = (int) (15 * scale);
        int padding_right = (int) (15 * scale);
        pa.setTextSize (17 * scale);
        ca.drawText (this.text, getWidth()-padding_right, getHeight()-padding_top, pa);
      }
      catch(Exception e)
      {
        //This is not a biggie 
      }
    }
  }
  
  public void setText(String s)
  {
    this.text = s;
    // Invalidating schedules a redraw so the new text appears without any other change to the
    // view.
    this.invalidate();
  }
}
