/*
 * Lets the user draw freehand curves, straight lines, rectangles, circles, triangles and text over
 * a photo, a sketch or a signature, then saves the result as a temporary JPEG and returns its path
 * to the caller. Callers set static state before launch: signature mode, the image to edit, the
 * calling peer and EXIF data. That state decides how onCreate locks orientation, which buttons
 * appear, and how completion behaves. The inner NewGraffitiPanel turns touches into entries in a
 * GraffitiModel, scales the image to fit the view, and repaints every entry on each onDraw. On OK,
 * the panel's drawing cache is cropped to the image area, compressed and written to a file, and
 * the EXIF is copied in.
 */
package uk.co.dralaza.mobile.workmobile.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.ui.MainMenuScreen;
import uk.co.dralaza.mobile.ui.MediaData;
import uk.co.dralaza.mobile.ui.components.SketchPeer;
import uk.co.dralaza.mobile.ui.drawing.DrawingShapes;
import uk.co.dralaza.mobile.ui.drawing.DrawingShapes.ShapeTypes;
import uk.co.dralaza.mobile.ui.drawing.GraffitiModel;
import uk.co.dralaza.mobile.ui.drawing.LineData;
import uk.co.dralaza.mobile.workmobile.ui.android.AndroidMediaManager;
import uk.co.dralaza.mobile.workmobile.ui.android.components.NewAnnotatePanel;
import uk.co.dralaza.mobile.workmobile.ui.android.components.NewShapeAnnotatePanel;
import uk.co.dralaza.mobile.workmobile.ui.android.components.PhotoPeer;
import uk.co.dralaza.mobile.workmobile.ui.android.components.ShapeSizeAnnotatePanel;
import uk.co.dralaza.mobile.workmobile.ui.android.components.SignaturePeer;

// Sketch and photo annotation screen
public class NewPhotoAnnotateActivity extends Activity 
{
	// Graffiti Panel
	@SuppressLint({"NewApi", "AppCompatCustomView"})
	public class NewGraffitiPanel extends ImageView implements View.OnTouchListener {
		// Reused on every draw: onDraw resets it from a fresh anti-aliased paint and then sets
		// colour, width and style for each model entry.
		protected Paint paint; // The paint object used by the display
		// Captured on the first ACTION_DOWN and checked on release, so only the tracked pointer
		// clears the pointerDown state.
		protected int pointerId; // The pointer currently being tracked
		protected boolean pointerDown; // Whether the pointer is currently down
		// Translation from a bitmap with a different width/height ratio to the actual size of the screen.
		// These are needed to calculate where the user actually clicked in the translated bitmap coordinates.
		int offsetX = -1;
		// Both stay -1 until onDraw places a resized image; turnIntoJpgData reads them to crop the
		// saved snapshot to the image rectangle.
		int offsetY = -1;
		// Track coord changes for rectangle and other pen stuff
		float lastX;
		// Previous touch position; for LINE it stays at the down point for the whole drag, for
		// CURVE it advances with every move.
		float lastY;
		// -1 means no pointer is tracked; ACTION_UP, ACTION_POINTER_UP and ACTION_CANCEL put both
		// back to -1.
		int downX = -1;
		int downY = -1;
		
		// Holds every drawn entry and its undo marks; onTouch adds to it, onDraw reads it, and
		// completeAnnotation checks its undo history to decide whether anything was drawn.
		GraffitiModel model = new GraffitiModel();

		// This is the initialisation method for the control
		public NewGraffitiPanel(Context context, Drawable watermark) {

			super(context); // Construct the base class
			
			Matrix mtx = new Matrix();
			Canvas dc = new Canvas();
			Path path = new Path();
			// Set the event listener for touch events
			this.setWillNotDraw(false);
			// setWillNotDraw(false) above makes onDraw run for this view, and registering the
			// panel as its own listener sends every touch on it to onTouch.
			this.setOnTouchListener(this);

			// Background
			if(NewPhotoAnnotateActivity.getIsSignature()) {
				if(useWatermark) {
					setBackgroundDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.drawingwatermark)));
				} else {
					if(watermark == null) {
						this.setBackgroundColor(Color.WHITE);
					} else {
						this.setImageDrawable(watermark); 
					}
				}
			} else {
				if(watermark == null) {
					// Opaque light grey; the alpha byte 0xff makes it fully opaque, unlike the
					// colour-only values passed to drawColor in onDraw.
					this.setBackgroundColor(0xffdcdcdc);
				} else {
					this.setImageDrawable(watermark);
				}
			}

			// Paint
			this.paint = new Paint();
			this.paint.setStyle(Style.STROKE);
			this.paint.setColor(Color.BLACK);
			this.paint.setStrokeCap(Cap.ROUND);
			this.paint.setStrokeJoin(Join.ROUND);
			// Only a starting value; onDraw overwrites colour and width for each model entry
			// before drawing it.
			this.paint.setStrokeWidth(4);
		}

		public void clear()
		{
			// Clears only the strokes; the image to edit stays unless the caller also nulls
			// imageToEdit and resizedImage.
			this.model.clear();
			this.postInvalidate();
			this.invalidate();
			this.refreshDrawableState();
		}
		
		// Brings the undo and clear buttons in line with the model after each change. Both must be
		// non-null for the first block to run, and clearButton is set only when
		// buildCommandHandlers wires the clear button. For photo callers it stays null, so neither
		// button is toggled here.
		public void enableDisableButtons() {
			if(undoButton != null && clearButton != null) {
				if(model.hasUndoHistory() || signatureMode) {
					undoButton.setEnabled(true);
					clearButton.setEnabled(true);
					undoButton.setImageResource(R.drawable.undo_icon_selector);
					clearButton.setImageResource(R.drawable.clear_icon_selector);
				}
				else {
					undoButton.setEnabled(false);
					clearButton.setEnabled(false);
					undoButton.setImageResource(R.drawable.undo_64);
					clearButton.setImageResource(R.drawable.delete_64);
				}
				// isSketchSig is recalculated in completeAnnotation, so after a first OK attempt
				// the clear button stays enabled even with an empty history.
				if(isSketchSig == true) {
					clearButton.setEnabled(true);
					clearButton.setImageResource(R.drawable.clear_icon_selector);
				}
			}
			// Skipped in the read-only sent folder; elsewhere, any undo history or a loaded image
			// makes the clear button visible and enabled.
			if(clearButton != null && !MainMenuScreen.inSentFolder()) {
				if((model.hasUndoHistory() || imageToEdit != null)) {
					clearButton.setVisibility(View.VISIBLE);
					clearButton.setEnabled(true);
					clearButton.setImageResource(R.drawable.clear_icon_selector);
				}
			}
		}

		// Always returns an empty string; the saved result travels through turnIntoJpgData's file
		// path, not through this method.
		public String getData() {
			return "";
		}
		
		public GraffitiModel getModel()
		{
			return this.model;
		}

		// Draws one frame in a fixed order: background fill, the ImageView's own drawable, the
		// scaled image, then every model entry on top. This order makes strokes always cover the
		// image.
		@Override
		protected void onDraw(Canvas canvas) {
			if(imageToEdit != null) {
				canvas.drawColor(0x323232); // Fill the background
			} else {
				canvas.drawColor(0xdcdcdc); // Fill the background
			}
			super.onDraw(canvas);
			// If the image to edit is set, display it 
			if(resizeCount < 5) {
				resizedImage = resizeImageForImageView(imageToEdit);
				resizeCount++;
			}	
			if(resizedImage != null) {
				offsetX = (this.getWidth() - resizedImage.getWidth()) / 2;
				offsetY = (this.getHeight() - resizedImage.getHeight()) / 2;
				// Image width + 1/20 of the width
				int marginChange = this.getWidth()/20;
				int rightMargin = (resizedImage.getWidth() + marginChange);
				if(rightMargin < this.getWidth()) {
					offsetX = marginChange;
				}
				// Bounds go to the model as left, right, top, bottom in view pixels, matching
				// where the bitmap is drawn on the next line.
				this.model.setImageBounds(offsetX, offsetX + resizedImage.getWidth(), offsetY, offsetY + resizedImage.getHeight());
				canvas.drawBitmap(resizedImage, offsetX, offsetY, this.paint);
			}
			// Any strokes are drawn over the image
			Paint fillPaint = new Paint((Paint.ANTI_ALIAS_FLAG));
			fillPaint.setStyle(Style.STROKE);
			// Copying a fresh paint clears the colour, width and text size left by the previous
			// frame's last entry.
			paint.set(fillPaint); // Reset the working paint from the local paint object
			// Draw the stroke(s) from the graffiti model
			for(int i = 0; i < this.model.getInfo().size(); i++) {
				// Runs once, on the first frame that has at least one entry, and fixes the
				// requested orientation to the current one. Rotation after drawing starts would
				// rebuild the activity.
				if (!orientationLocked) {
					Configuration config = getResources().getConfiguration();
					if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
					{
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
					orientationLocked = true;
				}
				LineData line = (LineData) this.model.getInfo().elementAt(i); // Access the next line
				this.paint.setColor(line.col - 0x1000000); // Set the colour and width
				this.paint.setStrokeWidth(line.girth);				
				this.paint.setStyle(Paint.Style.STROKE);

				// Shape size grows with the stroke width: girth 8 gives 15*9 = 135 pixels of
				// padding. A rectangle is pushed outward by that on every side; a circle and a
				// triangle are centred on the start point with that half-size, so their end points
				// are not used.
				int shapePadding = 15*(line.girth+1);
				switch(line.shape) {			
				case RECTANGLE:
					// Each drawn shape copies its stored size back into the activity's shapeSize
					// field, so after a frame shapeSize holds the value of the last shape entry
					// drawn.
					shapeSize = line.shapeSize;
					canvas.drawRect(line.startX-shapePadding, line.startY-shapePadding, line.endX+shapePadding, line.endY+shapePadding, paint);
					break;
				case CIRCLE:
					shapeSize = line.shapeSize;
					canvas.drawOval(line.startX-shapePadding, line.startY-shapePadding, line.startX+shapePadding, line.startY+shapePadding, paint);
					break;
				case TRIANGLE:
					shapeSize = line.shapeSize;
					Path triPath = new Path();
					triPath.moveTo(line.startX, line.startY - shapePadding);
					triPath.lineTo(line.startX - shapePadding, line.startY + shapePadding);
					triPath.lineTo(line.startX + shapePadding, line.startY + shapePadding);
					triPath.lineTo(line.startX, line.startY - shapePadding);
					triPath.close();
					canvas.drawPath(triPath, paint);
					break;
				case LINE:
					Path path;
					// Paint the line only when it's a permanent one, or if it's a guide and is the last
					if((line.guideLineOnly == true && i == this.model.getInfo().size()-1) || line.guideLineOnly == false) {
						path = new Path();
						path.moveTo((float)line.startX, (float)line.startY);
						path.lineTo((float)line.endX, (float)line.endY);
						canvas.drawPath(path, paint);
					}
					break;
				case CURVE:
					// Each CURVE entry is one short segment between two successive move positions;
					// a freehand stroke is a chain of them.
					canvas.drawLine((float)line.startX, (float)line.startY, (float)line.endX, (float)line.endY, paint);
					break;
				case TEXT:
					this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
					// Girth 0 uses a fixed 20-pixel text size. Otherwise the padding is used:
					// girth 2 gives 15*3 = 45. Empty text is not drawn.
					if(line.girth == 0) {
					this.paint.setTextSize(20);
					} else {
					this.paint.setTextSize(shapePadding);
					}
					if (!line.text.isEmpty())
					canvas.drawText(line.text, line.startX, line.startY, this.paint);
					break;
				default:
					break;
				}
			}
		}

		// Returns false in the sent folder so nothing can be drawn there. ACTION_DOWN hides all
		// three toolbars before any drawing, and every shape except LINE and CURVE is placed at
		// once at the touch point.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(MainMenuScreen.inSentFolder()) {
				return false;
			}
			switch(event.getAction() & MotionEvent.ACTION_MASK)			
			{
			case MotionEvent.ACTION_DOWN:
			{
				toolbarLayout.setVisibility(View.GONE);
				shapetoolbarLayout.setVisibility(View.GONE);
				seekbarLayout.setVisibility(View.GONE);
				// LINE and CURVE take their start point here; the first ACTION_MOVE or ACTION_UP
				// adds the entry from it.
				if(shapeType == ShapeTypes.LINE || shapeType == ShapeTypes.CURVE) {
					this.model.markUndoPosition();			
					lastX = event.getX();
					lastY = event.getY();
				}
				// A second finger going down while one is tracked does not move the down point or
				// add another undo mark.
				if(this.pointerDown == false) {
					this.pointerId = event.getPointerId(0);
					this.pointerDown = true;
					downX = (int)event.getX();
					downY = (int)event.getY();
					this.model.markUndoPosition();
				}
				// downX and downY were just set from this event, so start and end are the same
				// point. The visible size comes from the padding applied in onDraw. Triangle and
				// text take the current position first, the reverse of rectangle and circle.
				if(shapeType == ShapeTypes.RECTANGLE) {
					this.model.drawRectangle(downX, downY, (int)event.getX(0), (int)event.getY(0), brushCol, brushGirth, shapeSize, 0, 0, ShapeTypes.RECTANGLE);						
				}
				else if(shapeType == ShapeTypes.TEXT){					
					this.model.addText((int)event.getX(0), (int)event.getY(0), downX, downY, brushCol, brushGirth, shapeSize, annotateText, 0, 0);	
					}
				else if(shapeType == ShapeTypes.TRIANGLE) {
					this.model.drawTriangle((int)event.getX(0), (int)event.getY(0), downX, downY, brushCol, brushGirth, shapeSize, 0, 0);						
				}
				else if (shapeType == ShapeTypes.CIRCLE) {
					this.model.drawCircle(downX, downY, (int)event.getX(0), (int)event.getY(0), brushCol, brushGirth, shapeSize, 0, 0, ShapeTypes.CIRCLE);					
				} else {
					// LINE, CURVE and any other type stop here without enabling buttons, because
					// nothing has been added to the model yet.
					return true;
				}
				graffitiPanel.enableDisableButtons();
				// Kept for the next event; the shape branches above have already used the earlier
				// value.
				downX = (int)event.getX(0);
				downY = (int)event.getY(0);					
				this.postInvalidate();
				return true;
			}			
			case MotionEvent.ACTION_UP:
				// lastX and lastY still hold the down point because LINE moves never update them.
				// The permanent line therefore runs from the press point to the release point,
				// with the guide flag false.
				if(shapeType == ShapeTypes.LINE) {
					this.model.addLine((int)event.getX(0), (int)event.getY(0), (int)lastX, (int)lastY, brushCol, brushGirth, shapeSize, 0, 0, ShapeTypes.LINE, false);
					graffitiPanel.enableDisableButtons();
					this.postInvalidate();
				}
				// Fall through to release the tracked pointer
			case MotionEvent.ACTION_POINTER_UP:
			{
				// Releases tracking only if the tracked pointer is still in this event; a release
				// of another finger leaves pointerDown set.
				if(this.pointerDown == true && event.findPointerIndex(this.pointerId) != -1) {
					downX = -1;
					downY = -1;
					this.pointerDown = false;
				}
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{					
				// Each move adds a segment from the previous point and then advances it, so the
				// curve follows the finger one step at a time.
				if(shapeType == ShapeTypes.CURVE) {
					this.model.addCurve((int)event.getX(0), (int)event.getY(0), (int)lastX, (int)lastY, brushCol, brushGirth, shapeSize, 0, 0, ShapeTypes.CURVE);
					graffitiPanel.enableDisableButtons();
					lastX = event.getX();
					lastY = event.getY();	
					this.postInvalidate();
					return true;
				}
				// Adds a guide line from the fixed start to the current point on every move;
				// onDraw shows only the newest one.
				if(shapeType == ShapeTypes.LINE) {
					this.model.addLine((int)event.getX(0), (int)event.getY(0), (int)lastX, (int)lastY, brushCol, brushGirth, shapeSize, 0, 0, ShapeTypes.LINE, true);
					graffitiPanel.enableDisableButtons();
					this.postInvalidate();
				}
				break;
			}		
			// Resets tracking without adding or removing model entries, so strokes already made
			// before a cancel stay.
			case MotionEvent.ACTION_CANCEL: {
				downX = -1;
				downY = -1;
				this.pointerDown = false;
				return true;
			}											
			default:
				break;
			} // Switch pointer Action
			return true;
		}


		// Restores the panel background after a clear. Outside signature mode it is grey when
		// there is no image, otherwise the current background is set as the view's drawable.
		// Signature mode uses the watermark, white, or the current background.
		public void resetToStart() {
			if(!signatureMode) {
				if(imageToEdit == null) {
					this.setBackgroundColor(0xffdcdcdc);
				}
				else {
					this.setImageDrawable(this.getBackground()); 
				}
			} else {
				if(useWatermark) {
					setBackgroundDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.drawingwatermark)));
				} else {
					if(this.getBackground() == null) {
						this.setBackgroundColor(Color.WHITE);
					}
					else {
						this.setImageDrawable(this.getBackground()); 
					}
				}
			}

		}

		// Fits the bitmap inside the view, keeping its aspect ratio, and returns null for null.
		// Example in a 1000x800 view: 2000x1500 becomes 1000x750; 500x1000 becomes 400x800 through
		// the height branch; 400x300 is enlarged to 1000x750 because that height still fits.
		public Bitmap resizeImageForImageView(Bitmap bitmap){
			if (bitmap == null) {
				return bitmap;
			}
			int originalWidth = bitmap.getWidth();
			int originalHeight = bitmap.getHeight();
			int viewW = this.getWidth();
			int viewH = this.getHeight();
			double newHeight;
			if (originalWidth > viewW) {
				double multFactor = ((double)originalWidth/(double)viewW);
				newHeight = originalHeight/multFactor;
				bitmap = Bitmap.createScaledBitmap(bitmap, viewW, (int)newHeight, false);
			} else {
				newHeight = originalHeight;
			}
			if ((int)newHeight > viewH) {
				double multFactor = (bitmap.getHeight()/(double)viewH);
				int newWidth = (int)(bitmap.getWidth()/multFactor);
				bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, viewH, false);
			} else {
				// Check to see when resized we'd fit on screen
				double newHeightGuess = originalHeight*((double)viewW/(double)originalWidth);
				if(newHeightGuess <= viewH) {
					// We would, so resize
					bitmap = Bitmap.createScaledBitmap(bitmap, viewW, (int)newHeightGuess, false);
				}
			}
			return bitmap;
		} 

		// Asks the model to drop its last action, then forces a redraw so the canvas shows the
		// remaining entries.
		public void undo()
		{			
			this.model.removeLastAction();
			this.postInvalidate();
			this.invalidate();
			this.refreshDrawableState();
		}		
	}

	/**
	 * Wires each toolbar button to its action. Signature mode hides pen, shape, thickness and
	 * undo. The clear button is hidden for photo callers and wired only for sketch callers or
	 * signature mode. The method ends by syncing button states with the model.
	 */
	private void buildCommandHandlers() {		

		// Pen
		ImageButton penButton = (ImageButton)this.findViewById(R.id.new_button_pen);
		if(penButton != null) {
			if(getIsSignature()) { // Signature mode
				penButton.setVisibility(View.GONE);
			}
			penButton.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					showHideAnnotatePanel();
				}
			});
		}

		ImageButton shapeButton = (ImageButton)this.findViewById(R.id.new_button_shape);
		if(shapeButton != null) {
			if(getIsSignature()) { // Signature mode
				shapeButton.setVisibility(View.GONE);
			}
			shapeButton.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					showShapeAnnotatePanel();
				}
			});
		}
		
		ImageButton clearIcon = (ImageButton)this.findViewById(R.id.new_button_clear);

			if(callingPeer instanceof PhotoPeer) {
				clearIcon.setVisibility(View.GONE);	
			} else  if((callingPeer instanceof SketchPeer) || getIsSignature()) {
				if(clearIcon != null) 
				{
					clearIcon.setOnClickListener(new View.OnClickListener() 
					{
						public void onClick(View v) 
						{
							// A signature clears at once without confirmation: peer data reset,
							// image and scaled copy dropped so onDraw stops drawing them, white
							// background, empty model.
							if(signatureMode == true) {
								if (imageToEdit != null) {
									imageToEdit = null;	
								}
								if(callingPeer != null && callingPeer instanceof SignaturePeer) {
									((SignaturePeer)callingPeer).resetDataToInit();
								}
								graffitiPanel.setBackgroundColor(Color.WHITE);
								graffitiPanel.clear();
								graffitiPanel.enableDisableButtons();
								resizedImage = null;
							} else {
								// Other callers must confirm, because clearing removes every
								// stroke.
								AlertDialog.Builder undoConfirmBuilder = new AlertDialog.Builder(NewPhotoAnnotateActivity.this);
								undoConfirmBuilder.setTitle(Application.getText("APP_ANNOTATE_CLEAR_TITLE"));
								undoConfirmBuilder.setMessage(Application.getText("APP_ANNOTATE_CLEAR"));
								undoConfirmBuilder.setPositiveButton(Application.getText("COMMON_YES"), new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id) 
									{
										// After clearing strokes, a SignaturePeer caller has its
										// data reset and its stored media reloaded as the image to
										// edit. resizeCount goes back to 0 so onDraw rescales it.
										// Without data, the panel returns to a grey background
										// with no image.
										graffitiPanel.clear();
										if(callingPeer != null && callingPeer instanceof SignaturePeer) {
											((SignaturePeer)callingPeer).resetDataToInit();	
											MediaData mediaData;
											byte signatureData[];
											Bitmap decodedByte;
											mediaData = ((SignaturePeer)callingPeer).getMediaData();
											if(mediaData != null) {
												signatureData = mediaData.getData();
												if(signatureData == null) {
													imageToEdit = null;
													resizedImage = null;
													graffitiPanel.setBackgroundColor(0x3c3c3c);
													graffitiPanel.resetToStart();
												} else {
													decodedByte = BitmapFactory.decodeByteArray(signatureData, 0, signatureData.length);
													if(decodedByte != null) {
														imageToEdit = decodedByte;
														graffitiPanel.resetToStart();
														resizeCount = 0;
													}
												}
											} else {
												// No media data: reset the panel, then try to reload the signature once more
												imageToEdit = null;
												resizedImage = null;
												graffitiPanel.setBackgroundColor(0x3c3c3c);
												graffitiPanel.resetToStart(); // and remove any image
												// Fetches the media data a second time after the
												// panel reset, and uses it only if it now exists and
												// decodes.
												mediaData = ((SignaturePeer)callingPeer).getMediaData();
												if(mediaData != null) {
													signatureData = mediaData.getData();
													if(signatureData != null) {
														decodedByte = BitmapFactory.decodeByteArray(signatureData, 0, signatureData.length);
														if(decodedByte != null) {
															imageToEdit = decodedByte;
															graffitiPanel.resetToStart();
															resizeCount = 0;
														}
													}
												}
											}
										} else if(callingPeer != null) {
											if(callingPeer instanceof PhotoPeer) {

											}
										}
										graffitiPanel.enableDisableButtons();
										dialog.dismiss();
									}
								});
								undoConfirmBuilder.setNegativeButton(Application.getText("COMMON_NO"), new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id) 
									{
										dialog.dismiss();
									}
								});
								AlertDialog dialog = undoConfirmBuilder.create();
								dialog.show();
							}
						}
					});
					clearButton = clearIcon;
				}
			} // Signature mode code	

		// Thickness settings

		ImageButton thicknessButton = (ImageButton)this.findViewById(R.id.button_thickness);
		// Hidden in signature mode, where signatures keep one fixed stroke width.
		if(getIsSignature()) { // Signature mode
			thicknessButton.setVisibility(View.GONE);
		}		
		if(thicknessButton != null) {
			thicknessButton.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					showThicknessPanel();
				}
			});
		}

		// Undo changes
		undoButton = (ImageButton)this.findViewById(R.id.new_button_undo);
		if(undoButton != null) {
			undoButton.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					// Outside signature mode undo steps back one action. In signature mode it
					// clears everything, but that path only runs if the button is visible, and it
					// is hidden just below.
					if(signatureMode == false) {
						graffitiPanel.undo();
					} else {
						imageToEdit = null;
						graffitiPanel.setBackgroundColor(Color.WHITE);
						graffitiPanel.clear();
					}
					graffitiPanel.enableDisableButtons();
				}
			});
			if(signatureMode) // Signature mode
				undoButton.setVisibility(View.GONE);
		}
		// Cancel
		ImageButton cancelButton = (ImageButton)this.findViewById(R.id.new_button_cancel);
		if(cancelButton != null) {
			cancelButton.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					cancelAnnotation();
				}
			});
		}
		// OK
		ImageButton okButton = (ImageButton)this.findViewById(R.id.new_button_ok);
		if(okButton != null) {
			okButton.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					completeAnnotation();
				}
			});
		}	
		// Sets the first enabled state, so undo and clear start disabled when there is no history
		// and no image.
		graffitiPanel.enableDisableButtons();
	}

	// Cancel annotation
	private void cancelAnnotation()
	{
		// Read-only sent items leave at once with a cancelled result; otherwise the user must
		// confirm before the annotation is discarded. The back key also comes here.
		if(MainMenuScreen.inSentFolder() == true) {
			super.setResult(Activity.RESULT_CANCELED, null);
			super.finish();
			return;
		}
		AlertDialog.Builder cancelBuilder = new AlertDialog.Builder(NewPhotoAnnotateActivity.this);
		cancelBuilder.setTitle(Application.getText("COMMON_CANCEL"));
		cancelBuilder.setMessage(Application.getText("APP_ANNOTATE_CANCEL"));
		cancelBuilder.setPositiveButton(Application.getText("COMMON_YES"), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				NewPhotoAnnotateActivity.super.setResult(Activity.RESULT_CANCELED, null);
				NewPhotoAnnotateActivity.super.finish();
				dialog.dismiss();
			}
		});
		cancelBuilder.setNegativeButton(Application.getText("COMMON_NO"), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.dismiss();
			}
		});
		AlertDialog dialog = cancelBuilder.create();
		dialog.show();	
	}

	public DrawingShapes shape;
	// Complete annotation
	private void completeAnnotation()
	{ 
		// Sent items return a cancelled result with no save.
		if(MainMenuScreen.inSentFolder() == true) {
			super.setResult(Activity.RESULT_CANCELED, null);
			super.finish();
			return;
		}
		// isSketchSig is false only for signature mode with a caller that is not a SignaturePeer;
		// every other caller, photo callers included, sets it true.
		if(!(callingPeer instanceof SignaturePeer) && signatureMode == true) {
			isSketchSig = false;
		} else {
			isSketchSig = true;
		}

		boolean needConfirm = true;
		// Example: a SketchPeer caller with nothing drawn skips confirmation and returns
		// RESULT_CANCELED. With strokes, the confirm dialog is shown.
		if(isSketchSig == true) // Don't need to warn if there's nothing to undo
			if(graffitiPanel == null || graffitiPanel.getModel() == null || !graffitiPanel.getModel().hasUndoHistory()) needConfirm = false;
		if(!needConfirm){
			
			if(!(callingPeer instanceof PhotoPeer)) {	
			super.setResult(Activity.RESULT_CANCELED, null);
			super.finish();
				} else {
				// Photo callers without new strokes still save, so the scaled and cropped image is
				// returned as a new file.
				String usePath = turnIntoJpgData();
				// turnIntoJpgData returns an empty path on any failure; the message is shown and
				// the activity stays open, so the user can try again.
				if(usePath.length() == 0) {
					Application.getDisplayManager().showInformation("Failed to save Photo");
					return;
				}
				Intent result = new Intent();
				PhotoPeer.newCreatedFileName = null;
				result.putExtra("uk.co.dralaza.mobile.workmobile.android.CameraActivity.filename", usePath);
				// The static field is cleared first and set only after a successful save, so a
				// failed attempt leaves it null.
				PhotoPeer.newCreatedFileName = usePath;		
				super.setResult(Activity.RESULT_OK, result);
				super.finish();
				return;
			}
		} else {
		AlertDialog.Builder completeAnnotationBuilder = new AlertDialog.Builder(NewPhotoAnnotateActivity.this);
		completeAnnotationBuilder.setTitle(Application.getText("APP_ANNOTATE_CONFIRM_TITLE"));
		completeAnnotationBuilder.setMessage(Application.getText("APP_ANNOTATE_CONFIRM"));
		completeAnnotationBuilder.setPositiveButton(Application.getText("COMMON_YES"), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				Intent result = new Intent();
				String usePath = "";
				PhotoPeer.newCreatedFileName = null;
				if((signatureMode == true && graffitiPanel.getModel().hasUndoHistory() == false) || (isSketchSig == true && signatureMode == false && graffitiPanel.getModel().hasUndoHistory() == false)) {
					// The literal NOWT is returned with RESULT_OK instead of a file path, to tell
					// the caller the result is empty.
					usePath = "NOWT"; // Nothing was drawn
				} else {
					usePath = turnIntoJpgData();
					if(usePath.length() == 0) {
						Application.getDisplayManager().showInformation("Failed to save Signature");
						return;
					}
					PhotoPeer.newCreatedFileName = usePath;
				}
				result.putExtra("uk.co.dralaza.mobile.workmobile.android.CameraActivity.filename", usePath);
				NewPhotoAnnotateActivity.super.setResult(Activity.RESULT_OK, result);
				NewPhotoAnnotateActivity.super.finish();				
				dialog.dismiss();
			}
		});
		completeAnnotationBuilder.setNegativeButton(Application.getText("COMMON_NO"), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.dismiss();
			}
		});
		String usePath;
		// Signature mode saves at once without showing the dialog built above. An empty signature,
		// with no history and no image, returns NOWT.
		if(signatureMode == true) {
			Intent result = new Intent();
			if(signatureMode == true && graffitiPanel.getModel().hasUndoHistory() == false && imageToEdit == null) {
				usePath = "NOWT"; // An empty signature is "NOWT"
			} else {
			usePath = turnIntoJpgData();
			if(usePath.length() == 0) {
				Application.getDisplayManager().showInformation("Failed to save Signature");
				return;
			}
		}	
					result.putExtra("uk.co.dralaza.mobile.workmobile.android.CameraActivity.filename", usePath);
					NewPhotoAnnotateActivity.super.setResult(Activity.RESULT_OK, result);
					NewPhotoAnnotateActivity.super.finish();
	} else {
		AlertDialog dialog = completeAnnotationBuilder.create();
		dialog.show();
	}
	}
}


	/**
	 * Static, so it stays set for later launches until replaced; turnIntoJpgData copies it into
	 * each saved file.
	 */
	public static ExifInterface exifdata;

	/**
	 * Static: set through setImageToEdit before launch, it survives across activity instances
	 * until replaced or cleared by a clear or undo in signature mode.
	 */
	private static Bitmap imageToEdit;
	/**
	 * The scaled copy onDraw draws; its width and height, with the panel offsets, give the crop
	 * rectangle for the saved JPEG.
	 */
	private Bitmap resizedImage = null;
	static boolean signatureMode;	
	/**
	 * Set by completeAnnotation and read by enableDisableButtons, which keeps clear enabled while
	 * it is true.
	 */
	public static boolean isSketchSig;


	// Touchable graffiti panel
	NewGraffitiPanel graffitiPanel = null; 
	// Main controls for the annotation dialog
	NewAnnotatePanel annotatePanel = null;
	// Main controls for the shape dialog
	NewShapeAnnotatePanel shapeAnnotatePanel = null;
	// Main controls for the shape thickness dialog
	ShapeSizeAnnotatePanel shapeSizePanel = null;
	public ImageButton paletteIcon = null;
	public ImageButton shapePaletteIcon = null;
	public ImageButton thicknessPaletteIcon = null;
	ImageButton clearButton;
	ImageButton undoButton;
	/**
	 * One flag shared by the pen, shape and thickness toggles. ACTION_DOWN on the panel hides all
	 * three toolbars without changing it, so a toggle reads this flag, not the toolbar's own
	 * visibility.
	 */
	public boolean annotateShowing = false;
	public LinearLayout toolbarLayout = null;
	public LinearLayout shapetoolbarLayout = null;
	public LinearLayout seekbarLayout = null;
	public LinearLayout textAnnotateLayout = null;
	/**
	 * Freehand curves are drawn until a shape type is chosen through setShapeType.
	 */
	public ShapeTypes shapeType = ShapeTypes.CURVE; // default mode
	boolean useWatermark = false; // Switch for using the watermark in signature mode

	public final int SHAPE_SIZE_MEDIUM = 8; // Default brush size, in pixels
	public final int SHAPE_SIZE_THICK = 10;
	/**
	 * Starts at the medium size; onDraw overwrites it with each drawn shape's stored size.
	 */
	int shapeSize = SHAPE_SIZE_MEDIUM;
	public final int BRUSH_MEDIUM = 8; // Default brush size, in pixels
	public final int COLOUR_BLACK = 0;
	public final int COLOUR_WHITE = 0xffffff;
	public final int COLOUR_RED = 0xff0000;
	public final int COLOUR_GREEN = 0xff00;
	public final int COLOUR_BLUE = 0xff;
	public final int COLOUR_YELLOW = 0xffff00;
	/**
	 * Colour value handed to the model with each new entry; black is 0.
	 */
	int brushCol = COLOUR_BLACK;
	/**
	 * Starts at 8; setBrushGirth stores twice the value it is given.
	 */
	int brushGirth = BRUSH_MEDIUM;
	/**
	 * Counts rescale passes in onDraw; values below 5 make the next draw rescale imageToEdit.
	 */
	int resizeCount = 0;
	/**
	 * Static, set by the caller before launch; its type, PhotoPeer, SketchPeer or SignaturePeer,
	 * picks the button set and the completion path.
	 */
	public static Object callingPeer = null; // What screen we are calling from, needed to know to exit or go back on cancel etc

	/**
	 * Passed to the model with each TEXT touch; an empty string leaves a text entry that onDraw
	 * skips.
	 */
	String annotateText = "";
	/**
	 * Set by onCreate outside the landscape case, or by the first onDraw with entries; once true,
	 * orientation is not requested again.
	 */
	boolean orientationLocked = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Locks orientation, hides editing buttons for sent items, creates the drawing panel, and
		// then wires the buttons. The panel must exist first because buildCommandHandlers ends by
		// calling its enableDisableButtons.
		super.onCreate(savedInstanceState);
		// Hide title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Create the view. This is an AnnotatePanel							
		java.lang.String manufacturer = Build.MANUFACTURER;
		java.lang.String model = Build.MODEL;
		setContentView(R.layout.new_annotate_screen);
		String setImagePath = "";
		Intent callingIntent = getIntent();
		setImagePath = callingIntent.getStringExtra("imagePath");
		// Signatures, sketches, and devices whose model or manufacturer contains samsung always
		// run in landscape; every other case keeps the orientation current at creation.
		if (signatureMode == true || callingPeer instanceof SketchPeer || model.toLowerCase().contains("samsung") || manufacturer.toLowerCase().contains("samsung")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {  
			if(!orientationLocked) {
				int orientation = getResources().getConfiguration().orientation;
				WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
				Display defaultDisplay = windowManager.getDefaultDisplay();
				int rotationcode = defaultDisplay.getRotation();
				// Undefined maps to landscape and square to portrait; the other two keep the
				// current orientation.
				switch(orientation) {
				case Configuration.ORIENTATION_UNDEFINED:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
				case Configuration.ORIENTATION_PORTRAIT:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				case Configuration.ORIENTATION_LANDSCAPE: {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;					
				}
				case (Configuration.ORIENTATION_SQUARE):
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;	
				}
				orientationLocked = true;
			}
		} 
		// Read-only mode hides the pen, undo, shape, clear and cancel buttons; OK stays visible
		// and returns a cancelled result.
		if(MainMenuScreen.inSentFolder() == true) { // Sent items are read only
			View penButton = this.findViewById(R.id.new_button_pen);
			if(penButton != null) {
				penButton.setVisibility(View.GONE);
			}
			View undoButton = this.findViewById(R.id.new_button_undo);
			if(undoButton != null) {
				undoButton.setVisibility(View.GONE);
			}
			View shapeButton = this.findViewById(R.id.new_button_shape);
			if(shapeButton != null) {
				shapeButton.setVisibility(View.GONE);
			}
			View clearButton = this.findViewById(R.id.new_button_clear);
			if(clearButton != null) {
				clearButton.setVisibility(View.GONE);
			}

			View cancelButton = this.findViewById(R.id.new_button_cancel);
			if(cancelButton != null) {
				cancelButton.setVisibility(View.GONE);
			}

		}
		toolbarLayout = (LinearLayout) findViewById(R.id.newtoolbarLayout);
		// shapetoolbarLayout is bound to the seekbarLayout id and seekbarLayout to the
		// newshapetoolbarLayout id. showShapeAnnotatePanel and showThicknessPanel look up the same
		// ids, so each panel goes into the view held by its matching field.
		shapetoolbarLayout = (LinearLayout) findViewById(R.id.seekbarLayout);
		seekbarLayout = (LinearLayout) findViewById(R.id.newshapetoolbarLayout);
		textAnnotateLayout = (LinearLayout) findViewById(R.id.annotate_text_layout);
		if (graffitiPanel == null) {					
			graffitiPanel = new NewGraffitiPanel(NewPhotoAnnotateActivity.this, this.getPanelDrawable());
			graffitiPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		LinearLayout panelLayout = (LinearLayout)findViewById(R.id.newpanelLayout);
		// Index 0 places the drawing panel before any children the layout already has.
		panelLayout.addView(graffitiPanel, 0);
		this.buildCommandHandlers();		
	}

	/**
	 * The first call creates the colour panel, shows it, hides the other two toolbars and changes
	 * the pen icon. Later calls only toggle the toolbar through the shared annotateShowing flag.
	 */
	private void showHideAnnotatePanel() {
		paletteIcon = (ImageButton)this.findViewById(R.id.new_button_pen);
		if(annotatePanel == null) {
			annotatePanel = new NewAnnotatePanel(this);
			toolbarLayout = (LinearLayout) findViewById(R.id.newtoolbarLayout); 
			toolbarLayout.addView(annotatePanel, 0); 
			shapetoolbarLayout.setVisibility(View.GONE);
			seekbarLayout.setVisibility(View.GONE);
			toolbarLayout.setVisibility(View.VISIBLE);
			annotateShowing = true;
			if(paletteIcon != null) 
			{
				paletteIcon.setImageResource(R.drawable.black_paint_palette_64);
			}
		} 				
		else {
			toolbarLayout = (LinearLayout) findViewById(R.id.newtoolbarLayout);
			if (annotateShowing == false)
			{
				toolbarLayout.setVisibility(View.VISIBLE);
				annotateShowing = true;
			}

			else {
				toolbarLayout.setVisibility(View.GONE);
				annotateShowing = false;
			}
		}
	}

	/**
	 * Same pattern for the shape picker: the first call creates and shows it and hides the others,
	 * later calls toggle it with the shared flag.
	 */
	private void showShapeAnnotatePanel() {
		shapePaletteIcon = (ImageButton)this.findViewById(R.id.new_button_shape);
		if(shapeAnnotatePanel == null) {
			shapeAnnotatePanel = new NewShapeAnnotatePanel(this);
			shapetoolbarLayout = (LinearLayout) findViewById(R.id.seekbarLayout); 
			shapetoolbarLayout.addView(shapeAnnotatePanel, 0); 
			shapetoolbarLayout.setVisibility(View.VISIBLE);
			toolbarLayout.setVisibility(View.GONE);
			seekbarLayout.setVisibility(View.GONE);
			annotateShowing = true;
			if(shapePaletteIcon != null) 
			{
				shapePaletteIcon.setImageResource(R.drawable.scribble_64);
			}			
		} else {
			shapetoolbarLayout = (LinearLayout) findViewById(R.id.seekbarLayout);
			if (annotateShowing == false) {
				shapetoolbarLayout.setVisibility(View.VISIBLE);
				annotateShowing = true;
			} else{
				shapetoolbarLayout.setVisibility(View.GONE);
				annotateShowing = false;
			}

		}

	}

	/**
	 * Same pattern for the thickness panel, stored in the view bound to seekbarLayout.
	 */
	private void showThicknessPanel() {
		thicknessPaletteIcon = (ImageButton)this.findViewById(R.id.button_thickness);
		if(shapeSizePanel == null) {
			shapeSizePanel = new ShapeSizeAnnotatePanel(this);		
			seekbarLayout = (LinearLayout) findViewById(R.id.newshapetoolbarLayout);
			seekbarLayout.addView(shapeSizePanel, 0); 
			seekbarLayout.setVisibility(View.VISIBLE);
			toolbarLayout.setVisibility(View.GONE);
			shapetoolbarLayout.setVisibility(View.GONE);
			annotateShowing = true;

			if(thicknessPaletteIcon != null) 
			{
				thicknessPaletteIcon.setImageResource(R.drawable.thickness_three_64);
			}

		} else {

			seekbarLayout = (LinearLayout) findViewById(R.id.newshapetoolbarLayout);
			if (annotateShowing == false) {
				seekbarLayout.setVisibility(View.VISIBLE);
				annotateShowing = true;
			} else {
				seekbarLayout.setVisibility(View.GONE);
				annotateShowing = false;
			}
		}
	}

	/**
	 * Gives the panel's starting drawable; null here, so the panel uses its plain fill colours.
	 */
	protected Drawable getPanelDrawable()
	{
		return null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// An opaque dark background behind a loaded image; resetting resizeCount makes the next
		// draws rescale the image to the view's current size.
		if (imageToEdit != null) {
			graffitiPanel.setBackgroundColor(0xff3c3c3c);
		}
		resizeCount = 0;
	}

	// Detects the user pressing the back key to cancel the annotation
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of a back press cancels, so holding the key does not open
		// repeated dialogs; returning true consumes it.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			event.startTracking();
			cancelAnnotation();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Static, so it must be set before the activity is launched and stays set for later launches.
	 */
	public static void setIsSignature(boolean signature) {
		signatureMode = signature;
	}

	public static boolean getIsSignature() {
		return signatureMode;
	}


	/**
	 * Static; onDraw scales this bitmap on its next passes.
	 */
	public static void setImageToEdit(Bitmap image) {
		imageToEdit = image;
	}

	/**
	 * Decodes a file into a bitmap, either directly or through the application's decrypting
	 * stream, depending on the media flag. It returns null for a null path, a missing file, an
	 * undecodable file or any exception. The stream is always closed in finally.
	 */
	public Bitmap loadBitmap(String imagePath)
	{
		Bitmap image = null;
		if(imagePath != null) {
			// Load from the filing system
			File file = new File(imagePath);	
			if(file != null && file.exists() == true) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);	                

					if(AndroidMediaManager.neverUseEncryptionForMedia == true) {
						image = BitmapFactory.decodeStream(fis);
					}
					else {

						image = BitmapFactory.decodeStream(Application.getCryptographicProvider().openInputStream(fis));
					}
					
				}
				catch(Exception e) { // FileNotFoundException
					Application.log(900, "loadBitmap() encountered FileNotFoundException even though File.exists() returned true!", e);
				}
				finally {
					if(fis != null) {
						try {
							fis.close();
						}
						catch(IOException ex) {
							Application.log(500, "loadBitmap() failed to close stream.", ex);
						}
					}
				}
			}
		}
		return image;
	}   

	/**
	 * Builds a new bitmap rotated with filtering; for 90 degrees a 400x300 bitmap becomes 300x400.
	 */
	public static Bitmap rotateImage(Bitmap bitmapToRotate, float rotationAngleDegree) {
	    Matrix matrix = new Matrix();
	    matrix.postRotate(rotationAngleDegree);
	    Bitmap rotatedBitmap = Bitmap.createBitmap(bitmapToRotate, 0, 0, bitmapToRotate.getWidth()
	            , bitmapToRotate.getHeight(), matrix, true);
	    return rotatedBitmap;
	}

	/**
	 * Signatures and sketches are returned unchanged. Otherwise the display rotation decides the
	 * shape: at ROTATION_0 a landscape bitmap is turned 90 degrees to portrait, and at ROTATION_90
	 * a portrait bitmap is turned 270 degrees to landscape.
	 */
	private Bitmap changeExifOrientation(Bitmap bitmap) {	
		java.lang.String manufacturer = Build.MANUFACTURER;
		java.lang.String model = Build.MODEL;
		if (signatureMode == true || callingPeer instanceof SketchPeer) {
		} else {
			
			WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display defaultDisplay = windowManager.getDefaultDisplay();
			int rotationcode = defaultDisplay.getOrientation();
			Bitmap cBitmap = null;
			switch(rotationcode) {
			case Surface.ROTATION_0:
				if(bitmap.getHeight() > bitmap.getWidth()) {
					cBitmap = bitmap;
				} else {	
					cBitmap = rotateImage(bitmap, 90);
				}
				break;
			case Surface.ROTATION_90:
				if(bitmap.getHeight() > bitmap.getWidth()) {
					cBitmap = rotateImage(bitmap, 270);
				} else {
					cBitmap = bitmap;
				}
				break;
			}	
			// Upside down keeps the original bitmap
			if (rotationcode != Surface.ROTATION_180) {
				bitmap = cBitmap;
			}
		}
		return bitmap;
	}

	/**
	 * Snapshots the panel from its drawing cache, so both strokes and image are in the result. The
	 * snapshot is cropped to the drawn image when there is one, written as a temporary JPEG, and
	 * given the stored EXIF. It returns the file path, or an empty string if anything throws.
	 */
	private String turnIntoJpgData() {
		String imagePath = "";
		Bitmap decodedByte;
		try {
			graffitiPanel.setDrawingCacheEnabled(true);
			Bitmap cache = graffitiPanel.getDrawingCache();
			decodedByte = cache;
		
			
			// Example: in a 1080x1500 view with a 1000x750 image, marginChange is 54, so offsetX
			// is 54 and offsetY is 375. The crop keeps x 54 to 1054 and y 375 to 1125.
			if(resizedImage != null) {
				// Picks off the pixels in the image area from the drawn image
				   decodedByte = Bitmap.createBitmap(decodedByte, graffitiPanel.offsetX, graffitiPanel.offsetY, resizedImage.getWidth(), resizedImage.getHeight());
			}
			
			// Now  save bits to a file
			String extension = ".jpg";
			File tempFile = File.createTempFile("graffiti-data", extension);
			imagePath = tempFile.getAbsolutePath();		
			
			FileOutputStream outputStream = null;
			outputStream = new FileOutputStream(tempFile);
			try {
				// Quality 50 on the 0 to 100 JPEG scale; the stream is closed even if compression
				// throws.
				decodedByte.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);					
			} 
			finally {
				outputStream.close();
			}
			// Write exif data if it's available to the new file
			if (exifdata != null) {
				PhotoPeer.copyExif(exifdata, imagePath);
			}
			// Only a cropped copy is recycled; the drawing cache stays owned by the view.
			if (decodedByte != cache) {
				decodedByte.recycle();
			}
		} catch(Throwable t) {
			imagePath = "";
		}
		return imagePath;
	}

	/**
	 * Colour used for every entry added after this call; entries already drawn keep theirs.
	 */
	public void setBrushCol(int brushCol) {
		this.brushCol = brushCol;
	}

	public int getBrushCol() {
		return brushCol;
	}

	/**
	 * The stored width is doubled: a setting of 4 is stored as 8, which gives a shape padding of
	 * 15*9 = 135 in onDraw.
	 */
	public void setBrushGirth(int brushGirth) {
		this.brushGirth = brushGirth*2;
	}

	public void setAnnotateText(String annotateText) {
		this.annotateText = annotateText;
	}

	public String getAnnotateText() {
		return annotateText;
	}

	public int getBrushGirth() {
		return brushGirth;
	}

	/**
	 * Changes what the next touch creates; entries already drawn keep their type.
	 */
	public void setShapeType(ShapeTypes shapeType) {
		this.shapeType = shapeType;
	}

	public ShapeTypes getShapeType() {
		return shapeType;
	}

	/**
	 * Sets the EXIF data that is copied into the saved image.
	 * 
	 * @param ei
	 */
	public static void setExifdata(ExifInterface ei) {
		// Static, so it also applies to later saves until replaced.
		exifdata = ei;
	}
}
