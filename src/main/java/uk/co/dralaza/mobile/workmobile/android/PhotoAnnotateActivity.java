/*
 * Full-screen activity where the user draws freehand strokes over a photo or in a signature box,
 * then saves the result as a JPEG whose path goes back to the caller. The caller sets the static
 * state (isSignature, imageToEdit, callingPeer) before the activity starts. onCreate then builds
 * the inner GraffitiPanel, which turns touch moves into line segments held in a GraffitiModel and
 * repaints the image and all segments on every draw. Toolbar buttons and selected(Command) lead to
 * undo, clear, the brush and colour pickers, cancel and complete. Completing writes the panel's
 * drawing cache through turnIntoJpgData and returns the file name in the result Intent. In the
 * sent folder, drawing and the edit buttons are disabled and both exits finish with
 * RESULT_CANCELED.
 */
package uk.co.dralaza.mobile.workmobile.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import java.io.File;
import java.io.FileOutputStream;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.ui.Command;
import uk.co.dralaza.mobile.ui.MainMenuScreen;
import uk.co.dralaza.mobile.ui.MediaData;
import uk.co.dralaza.mobile.ui.drawing.DrawingShapes;
import uk.co.dralaza.mobile.ui.drawing.GraffitiModel;
import uk.co.dralaza.mobile.ui.drawing.LineData;
import uk.co.dralaza.mobile.workmobile.ScreenCommands;
import uk.co.dralaza.mobile.workmobile.ui.android.components.AnnotatePanel;
import uk.co.dralaza.mobile.workmobile.ui.android.components.PhotoPeer;
import uk.co.dralaza.mobile.workmobile.ui.android.components.SignaturePeer;

public class PhotoAnnotateActivity extends Activity
{
	/**
	 * Static so the launching code can set it before the activity exists; the GraffitiPanel
	 * constructor reads it in onCreate, so it must be set before the activity is started, and it
	 * keeps its value for later instances.
	 */
	static boolean isSignature = false;
	
	/**
	 * Recomputed by completeAnnotation: true unless this is a signature whose callingPeer is not a
	 * SignaturePeer. enableDisableButtons reads it to keep the clear button enabled.
	 */
	public static boolean isSketchSig = false;
	
	
	/**
	 * Static image drawn under the strokes; onDraw rescales it into resizedImage, and a null value
	 * means a plain background with nothing to crop on save.
	 */
	private static Bitmap imageToEdit;
	
	/**
	 * Whoever launched the editor; completeAnnotation and the clear handler branch on whether it
	 * is a SignaturePeer or a PhotoPeer.
	 */
	public static Object callingPeer;
	
	/**
	 * Last scaled copy of imageToEdit made in onDraw; turnIntoJpgData crops the saved drawing to
	 * its size, so clearing it makes the whole view be saved.
	 */
	private Bitmap resizedImage = null;
	
	GraffitiPanel mGraffitiPanel = null;
	
	ImageButton clearButton = null;
	ImageButton undoButton = null;
	
	/**
	 * Stroke widths in pixels, passed to the model per segment and used as the paint's stroke
	 * width when each segment is drawn.
	 */
	public final int BRUSH_VERY_THICK = 22;
	public final int BRUSH_THICK = 10;
	public final int BRUSH_MEDIUM = 5;
	public final int BRUSH_THIN = 2;
	public final int BRUSH_MICRO = 1;
	
	/**
	 * Plain RGB values without an alpha byte; onDraw adds full opacity before painting, so they
	 * must stay within 0xFFFFFF.
	 */
	public final int COLOUR_BLACK = 0;
	public final int COLOUR_WHITE = 0xFFFFFF;
	
	public final int COLOUR_RED = 0xFF0000;
	public final int COLOUR_GREEN = 0x00FF00;
	public final int COLOUR_BLUE = 0x0000FF;
	public final int COLOUR_YELLOW = 0xFFFF00;
	
	/**
	 * Read on every touch move, so a change here affects only segments drawn afterwards, not those
	 * already in the model.
	 */
	int brushSize = BRUSH_MEDIUM;
	int brushColour = COLOUR_BLACK;
		
	AnnotatePanel annotatePanel = null;	
	boolean annotatePanelVisible = false;
	
	// Whether a signature box shows the drawing watermark
	boolean showWatermark = false;
	
	/**
	 * Wires each toolbar button found in the layout; a missing button is skipped. It needs
	 * mGraffitiPanel to exist, which is why onCreate creates the panel first.
	 */
	private void buildCommandHandlers()
	{
		ImageButton btn = (ImageButton)findViewById(R.id.button_undo);
		if (btn != null)
		{
			btn.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View arg0) 
				{
					// Photos remove only the last stroke; for signatures this button wipes the
					// image and all strokes, although it is hidden below for signatures.
					if(isSignature==false)
					{
						mGraffitiPanel.undo();
					}
					else
					{
						imageToEdit=null;
						mGraffitiPanel.setBackgroundColor(Color.WHITE);
						mGraffitiPanel.clear();
					}
					
					// Update the state of the button
					mGraffitiPanel.enableDisableButtons();
				}
			});
			
			undoButton = btn;		
			// So far as signatures are concerned,
			// clear will ALWAYS mean clear and start from beginning
			//
			if (isSignature)
			{
				btn.setVisibility(View.GONE);
			}
		}
		
		 btn = (ImageButton)findViewById(R.id.button_clear);
		if (btn != null)
		{
			
			btn.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					// Signatures are cleared at once without asking: the image is dropped, the
					// peer's data reset, strokes erased and resizedImage nulled so a later save is
					// not cropped to an old image.
					if(isSignature)
					{
						imageToEdit = null;	
						
						if(callingPeer != null && callingPeer instanceof SignaturePeer)
						{
							((SignaturePeer)callingPeer).resetDataToInit();
						}
						
						mGraffitiPanel.setBackgroundColor(Color.WHITE);
						mGraffitiPanel.clear();
						
						
						mGraffitiPanel.enableDisableButtons();	
						
						resizedImage = null;
					}
					else
					{
					AlertDialog.Builder builder = new AlertDialog.Builder(PhotoAnnotateActivity.this);
					builder.setTitle(Application.getText("APP_ANNOTATE_CLEAR_TITLE"));
					builder.setMessage(Application.getText("APP_ANNOTATE_CLEAR"));
					builder.setPositiveButton(Application.getText("COMMON_YES"), new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							// After erasing the strokes, a SignaturePeer is reset and its original
							// media, if any, is decoded again as the image to edit.
							mGraffitiPanel.clear();
				
						
							
							//if it can be cast, then it is a signature object.
							if(callingPeer != null && callingPeer instanceof SignaturePeer )
							{
								((SignaturePeer)callingPeer).resetDataToInit();
								
								MediaData mediaDataTho = ((SignaturePeer)callingPeer).getMediaData();
								
								
								if(mediaDataTho != null)
								{
									byte[] byteMedia = mediaDataTho.getData();
									
									// No stored bytes means there is nothing to restore, so the
									// image and its scaled copy are dropped and the panel goes
									// back to its starting background.
									if(byteMedia == null)
									{
										setImageToEdit(null);	
																				
										resizedImage = null;
										
										mGraffitiPanel.setBackgroundColor(0x3C3C3C);
										
										mGraffitiPanel.resetToStart();
									}
									else
									{
										final Bitmap originalImage = BitmapFactory.decodeByteArray(byteMedia, 0, byteMedia.length);

										if(originalImage != null)
										{
											setImageToEdit(originalImage);	
											// Resetting the counter lets onDraw rescale the
											// restored image over its next five draws.
											imageResizeCount = 0;
											mGraffitiPanel.resetToStart();
										}
									}
								}
								else
								{
									setImageToEdit(null);
									
									resizedImage = null;
									
									mGraffitiPanel.setBackgroundColor(0x3C3C3C);
									
									mGraffitiPanel.resetToStart();

									MediaData originalMediaData = ((SignaturePeer)callingPeer).getMediaData();
									
									if(originalMediaData != null)
									{
										byte[] byteMedia = originalMediaData.getData();
										
										if(byteMedia != null)
										{
											final Bitmap originalImage = BitmapFactory.decodeByteArray(byteMedia, 0, byteMedia.length);

											if(originalImage != null)
											{
												setImageToEdit(originalImage);	
												imageResizeCount = 0;
												mGraffitiPanel.resetToStart();
											}
										}
									}
								}
							}
							else if (callingPeer != null && callingPeer instanceof PhotoPeer)
							{
							}
							
							// Called after every branch so the undo and clear buttons match the
							// now-empty model.
							mGraffitiPanel.enableDisableButtons();
							
							dialog.dismiss();
						}
					});
					builder.setNegativeButton(Application.getText("COMMON_NO"), new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
						}
					});
					builder.create().show();
					}
				}
			});		
			
			clearButton = btn;
		}
		
		btn = (ImageButton) findViewById(R.id.button_pen);
		if (btn != null)
		{
			// Signatures have no brush choice, so the pen button that opens the annotate panel is
			// hidden.
			if(getIsSignature())
			{
				btn.setVisibility(View.GONE);
			}
			
			btn.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					showHideAnnotatePanel();
				}
			});
		}
		btn = (ImageButton) findViewById(R.id.cancel);
		if (btn != null)
		{
			btn.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					cancelAnnotation();
				}
			});
		}
		btn = (ImageButton) findViewById(R.id.ok);
		if (btn != null)
		{
			btn.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					completeAnnotation();
				}
			});
		}
		
		// Sets the initial enabled state and icons of undo and clear before anything has been
		// drawn.
		mGraffitiPanel.enableDisableButtons();
	}
	
	/**
	 * Ends the editor with a result. The sent folder always cancels. An empty drawing either saves
	 * the plain photo or cancels. A signature saves straight away without asking. Any other
	 * drawing first asks for confirmation before saving.
	 */
	private void completeAnnotation()
	{
		if (MainMenuScreen.inSentFolder())
		{
			super.setResult(Activity.RESULT_CANCELED, null);
			super.finish();
		}
		else
		{
			// Example: a signature whose callingPeer is a PhotoPeer gives false; a photo edit with
			// any peer gives true.
			if((callingPeer instanceof SignaturePeer) || !isSignature)
			{
				isSketchSig = true;	
			}
			else
			{
				isSketchSig = false;
			}
			
			
			
					// Nothing drawn, judged by the model having no undo history, or no panel or
					// model at all.
					if (isSketchSig == true && (mGraffitiPanel == null || mGraffitiPanel.getModel() == null || mGraffitiPanel.getModel().hasUndoHistory() == false))
					{
						// Nothing has been drawn: a photo is saved as it is,
						// anything else is cancelled
						if (callingPeer instanceof PhotoPeer)
						{
							String fileName = turnIntoJpgData();
							
							
							// turnIntoJpgData returns an empty string when writing failed; the
							// activity then stays open so the user can try again.
							if(fileName.length()==0)
							{
								Application.getDisplayManager().showInformation("Failed to save Photo");	
								return;
							}
							
							final Intent outputIntent = new Intent();
							outputIntent.putExtra("uk.co.dralaza.mobile.workmobile.android.CameraActivity.filename", fileName);
							PhotoPeer.newCreatedFileName = null;
							// Also published through this static field so PhotoPeer can pick up
							// the new file name.
							PhotoPeer.newCreatedFileName = fileName;
							super.setResult(Activity.RESULT_OK, outputIntent);
							super.finish();							
						}
						else
						{
							super.setResult(Activity.RESULT_CANCELED, null);
							super.finish();
							return;
						}
						
						
					}
					else
					{
					
					
						// Confirmation used only on the non-signature path; when it is confirmed,
						// the drawing is written and the result is set from inside the listener.
						AlertDialog.Builder builder = new AlertDialog.Builder(PhotoAnnotateActivity.this);
						builder.setTitle(Application.getText("APP_ANNOTATE_CONFIRM_TITLE"));
						builder.setMessage(Application.getText("APP_ANNOTATE_CONFIRM"));
						builder.setPositiveButton(Application.getText("COMMON_YES"), new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) 
							{
								
								
								final Intent outputIntent = new Intent();
								String fileName = "NOWT"; 
								PhotoPeer.newCreatedFileName = null;
								
								
								// With no strokes recorded, the result still carries a file name
								// extra, but it holds the literal "NOWT" and no file is written.
								if ((isSignature==true && mGraffitiPanel.getModel().hasUndoHistory()==false) ||
									 (isSketchSig == true && isSignature == false && mGraffitiPanel.getModel().hasUndoHistory()==false))
								{
									outputIntent.putExtra("uk.co.dralaza.mobile.workmobile.android.CameraActivity.filename", fileName);
								}
								else
								{
									fileName = turnIntoJpgData();

									if(fileName.length()==0)
									{
										Application.getDisplayManager().showInformation("Failed to save Signature");	
										return;
									}



									outputIntent.putExtra("uk.co.dralaza.mobile.workmobile.android.CameraActivity.filename", fileName);
									PhotoPeer.newCreatedFileName = fileName;
								}
								
								// Called through the outer class's super because this code runs
								// inside the dialog listener.
								PhotoAnnotateActivity.super.setResult(Activity.RESULT_OK, outputIntent);		
								PhotoAnnotateActivity.super.finish();
								dialog.dismiss();
							}
						});
						builder.setNegativeButton(Application.getText("COMMON_NO"), new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) 
							{
								dialog.dismiss();
							}
						});
						
						
						

					
						
						// If both the following turn out to be true
						// we don't need to warn anybody!
						if (isSignature == true)
						{
							final Intent outputIntent = new Intent();
							String fileName = "NOWT";
							
							// Only an empty signature with no starting image returns "NOWT"; a
							// signature that was loaded from an image is written out even if no
							// stroke was added.
							if(isSignature==true && !mGraffitiPanel.getModel().hasUndoHistory() && imageToEdit == null)
							{
								outputIntent.putExtra("uk.co.dralaza.mobile.workmobile.android.CameraActivity.filename", fileName);
							}
							else
							{
								fileName = turnIntoJpgData();
								
								if(fileName.length()==0)
								{
									Application.getDisplayManager().showInformation("Failed to save Signature");	
									return;
								}
							}
							
							outputIntent.putExtra("uk.co.dralaza.mobile.workmobile.android.CameraActivity.filename", fileName);
							super.setResult(Activity.RESULT_OK, outputIntent);
							super.finish();						
						}
						else
						{
							builder.create().show();
						}
					}
				}
	}
	
	/**
	 * Asks before discarding the edits, except in the sent folder, where there is nothing to lose
	 * and the activity just finishes cancelled.
	 */
	private void cancelAnnotation()
	{
		
		// If we are just re-visiting old,
		// sent Signature (e.g. an image is displayed to user)
		// just exit now.
		if (MainMenuScreen.inSentFolder())
		{
			super.setResult(Activity.RESULT_CANCELED, null);
			super.finish();
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(PhotoAnnotateActivity.this);
			builder.setTitle(Application.getText("COMMON_CANCEL"));
			builder.setMessage(Application.getText("APP_ANNOTATE_CANCEL"));
			builder.setPositiveButton(Application.getText("COMMON_YES"), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{				
					PhotoAnnotateActivity.super.setResult(Activity.RESULT_CANCELED, null);		
					
					PhotoAnnotateActivity.super.finish();
					
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(Application.getText("COMMON_NO"), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
				}
			});
			
			builder.create().show();
		}
	}
	
	/**
	 * Builds a radio list of the five widths and pre-checks the current one. Each button writes
	 * brushSize as soon as it is checked, so OK only dismisses the dialog. A size set through
	 * setBrushSize that is not in the list leaves nothing checked.
	 */
	private void pickBrushSize()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Choose Brush Size");

		LinearLayout linear=new LinearLayout(this); 
		linear.setOrientation(LinearLayout.VERTICAL);

		RadioGroup rg = new RadioGroup(this);
		rg.setOrientation(RadioGroup.VERTICAL);

		RadioButton rb1=new RadioButton(this);
		rg.addView(rb1);
		rb1.setText("Very Thick");
		if(brushSize == BRUSH_VERY_THICK)
		{
			rb1.setChecked(true);
		}
		rb1.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
			{
				if(isChecked)
				{
					brushSize = BRUSH_VERY_THICK;
				}
			}
		});

		RadioButton rb2=new RadioButton(this);
		rg.addView(rb2);
		rb2.setText("Thick");
		if(brushSize == BRUSH_THICK)
		{
			rb2.setChecked(true);
		}
		rb2.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
			{
				if(isChecked)
				{
					brushSize = BRUSH_THICK;
				}
			}
		});

		RadioButton rb3=new RadioButton(this);
		rg.addView(rb3);
		rb3.setText("Medium");
		if(brushSize == BRUSH_MEDIUM)
		{
			rb3.setChecked(true);
		}
		rb3.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
			{
				if(isChecked)
				{
					brushSize = BRUSH_MEDIUM;
				}
			}
		});
		
		RadioButton rb4=new RadioButton(this);
		rg.addView(rb4);
		rb4.setText("Thin");
		if(brushSize == BRUSH_THIN)
		{
			rb4.setChecked(true);
		}
		rb4.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
			{
				if(isChecked)
				{
					brushSize = BRUSH_THIN;
				}
			}
		});
		
		RadioButton rb5=new RadioButton(this);
		rg.addView(rb5);
		rb5.setText("Very Thin");
		if(brushSize == BRUSH_MICRO)
		{
			rb5.setChecked(true);
		}
		rb5.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
			{
				if(isChecked)
				{
					brushSize = BRUSH_MICRO;
				}
			}
		});

		linear.addView(rg);

		final ScrollView scr = new ScrollView(this);
		scr.addView(linear);


		builder.setView(scr);
		builder.setPositiveButton(Application.getText("COMMON_OK"), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	
	/**
	 * Same pattern as pickBrushSize for the stroke colour; each radio button sets brushColour when
	 * checked, and the dialog's OK only closes it.
	 */
	private void pickColour()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Chose Colour");

		LinearLayout linear=new LinearLayout(this); 
		linear.setOrientation(LinearLayout.VERTICAL);

		RadioGroup rg = new RadioGroup(this);
		rg.setOrientation(RadioGroup.VERTICAL);

		RadioButton rb1=new RadioButton(this);
		rg.addView(rb1);
		rb1.setText("Black");
		if(brushColour == COLOUR_BLACK)
		{
			rb1.setChecked(true);
		}
		rb1.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
			{
				if(isChecked)
				{
					brushColour = COLOUR_BLACK;
				}
			}
		});

		RadioButton rb2=new RadioButton(this);
		rg.addView(rb2);
		rb2.setText("White");
		if(brushColour == COLOUR_WHITE)
		{
			rb2.setChecked(true);
		}
		rb2.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
			{
				if(isChecked)
				{
					brushColour = COLOUR_WHITE;
				}
			}
		});

		RadioButton rb3=new RadioButton(this);
		rg.addView(rb3);
		rb3.setText("Red");
		if(brushColour == COLOUR_RED)
		{
			rb3.setChecked(true);
		}
		rb3.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
			{
				if(isChecked)
				{
					brushColour = COLOUR_RED;
				}
			}
		});
		
		RadioButton rb4=new RadioButton(this);
		rg.addView(rb4);
		rb4.setText("Blue");
		if(brushColour == COLOUR_BLUE)
		{
			rb4.setChecked(true);
		}
		rb4.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
			{
				if(isChecked)
				{
					brushColour = COLOUR_BLUE;
				}
			}
		});
		
		RadioButton rb5=new RadioButton(this);
		rg.addView(rb5);
		rb5.setText("Green");
		if(brushColour == COLOUR_GREEN)
		{
			rb5.setChecked(true);
		}
		rb5.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
			{
				if(isChecked)
				{
					brushColour = COLOUR_GREEN;
				}
			}
		});

		linear.addView(rg);

		final ScrollView scr = new ScrollView(this);
		scr.addView(linear);


		builder.setView(scr);
		builder.setPositiveButton(Application.getText("COMMON_OK"), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	
	public int getBrushSize()
	{
		return brushSize;
	}
	
	public int getBrushCol()
	{
		return brushColour;
	}
	
	public void setBrushSize(int newSize)
	{
		brushSize = newSize;
	}
	
	public void setBrushCol(int newCol)
	{
		brushColour = newCol;
	}
	
	public static boolean getIsSignature()
	{
		return isSignature;
	}
	
	public static void setIsSignature(boolean argIsSignature)
	{
		isSignature = argIsSignature;
	}
	
	public static void setImageToEdit(Bitmap argImageToEdit)
	{
		imageToEdit = argImageToEdit;
	}
		
	/**
	 * Order matters: the layout must be inflated before the buttons are looked up and the panel is
	 * added, and the panel must exist before buildCommandHandlers.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		   
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.annotate_screen);
		
		// If we are just re-visiting old,
		// sent Signature (e.g. an image is displayed to user)
		// make sure the user CANNOT draw on it,
		// or cancel the display!
		if (MainMenuScreen.inSentFolder())
		{
			View view = findViewById(R.id.button_pen);
			if (view != null)
			{
				view.setVisibility(View.GONE);
			}
			view = findViewById(R.id.button_undo);
			if (view != null)
			{
				view.setVisibility(View.GONE);
			}
			view = findViewById(R.id.button_clear);
			if (view != null)
			{
				view.setVisibility(View.GONE);
			}
			view = findViewById(R.id.cancel);
			if (view != null)
			{
				view.setVisibility(View.GONE);
			}
		}
			
		if(mGraffitiPanel == null)
		{
			// getBackgroundDrawable returns null here, so the panel uses its default background
			// unless a subclass overrides it.
			mGraffitiPanel = new GraffitiPanel(this, getBackgroundDrawable());
			mGraffitiPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		}
		
		LinearLayout panelLayout = (LinearLayout) findViewById(R.id.panelLayout);
	
		// Index 0 places the drawing panel ahead of any other children declared in panelLayout.
		panelLayout.addView(mGraffitiPanel, 0);

		buildCommandHandlers();
		
	}
	
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event)
	 {
	     // Only the first press of Back is handled, and it goes to cancelAnnotation. Returning
	     // true stops the default handling from finishing the activity without the confirmation
	     // dialog.
	     if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
	     {
	          // Start tracking, to make sure we get the corresponding 'onKeyUp'
	          event.startTracking();
	          
	          cancelAnnotation();
	          
	          return true;
	     } else
	     {
	          return super.onKeyDown(keyCode, event);
	     }
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Resetting imageResizeCount lets onDraw fit the image again to the view's current size
		// after the activity resumes.
		if(imageToEdit != null)
		{
			mGraffitiPanel.setBackgroundColor(0xFF3C3C3C);
		}
		
		imageResizeCount = 0;
	}

	/**
	 * Command-based entry to the same actions as the toolbar. CLEAR here always asks for
	 * confirmation and only erases strokes, without touching callingPeer or the image.
	 */
	public final void selected(Command command)
	{
		if (command == ScreenCommands.ACCEPT)
		{
			completeAnnotation();
		}
		else if (command == ScreenCommands.CLEAR)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(Application.getText("APP_ANNOTATE_CLEAR_TITLE"));
			builder.setMessage(Application.getText("APP_ANNOTATE_CLEAR"));
			builder.setPositiveButton(Application.getText("COMMON_YES"), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					mGraffitiPanel.clear();
					mGraffitiPanel.enableDisableButtons();
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(Application.getText("COMMON_NO"), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
		else if (command == ScreenCommands.UNDO)
		{
			mGraffitiPanel.undo();
			mGraffitiPanel.enableDisableButtons();
		}
		else if (command == ScreenCommands.ANNOTATE_BRUSH)
		{
			pickBrushSize();
		}
		else if (command == ScreenCommands.ANNOTATE_COL)
		{
			pickColour();
		}
	}

	/**
	 * The first press creates the AnnotatePanel and shows it in toolbarLayout. Later presses only
	 * toggle that layout's visibility, and the pen icon switches between palette (open) and brush
	 * (closed).
	 */
	private void showHideAnnotatePanel()
	{
		ImageButton btn = (ImageButton) findViewById(R.id.button_pen); 
		
		if(annotatePanel == null)
		{
			annotatePanel = new AnnotatePanel(this);
			LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.toolbarLayout);
			toolbarLayout.addView(annotatePanel, 0);
			toolbarLayout.setVisibility(View.VISIBLE);
			annotatePanelVisible = true;
			
			// Show the palette icon while the panel is open
			if (btn != null)
			{
				btn.setImageResource(R.drawable.paintpalette_64_wmblue);
			}
		}
		else
		{
			if(annotatePanelVisible)
			{
				LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.toolbarLayout); 
				toolbarLayout.setVisibility(View.GONE);
				annotatePanelVisible = false;

				// Reset button icon to brush icon 
				if (btn != null)
				{
					btn.setImageResource(R.drawable.brush_icon_selector);
				}
			}
			else
			{
				LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.toolbarLayout); 
				toolbarLayout.setVisibility(View.VISIBLE);
				annotatePanelVisible = true;

				// Show the palette icon while the panel is open
				if (btn != null)
				{
					btn.setImageResource(R.drawable.paintpalette_64_wmblue);
				}
			}			
		}
	}
	
	/**
	 * Hook for a background shown by a new GraffitiPanel; null selects the plain colour.
	 */
	protected Drawable getBackgroundDrawable() 
	{
		return null;
	}

	/**
	 * Counts draws since the last reset; onDraw rescales imageToEdit only while this is below 5,
	 * so size changes after that are not picked up until it is reset.
	 */
	int imageResizeCount = 0; 
	
	public static int KILL_CHANGES = 1966;
	
	/**
	 * 
	 * A view class for graffiti
	 *
	 */
	private class GraffitiPanel extends ImageView implements View.OnTouchListener 
	{
		GraffitiModel model = new GraffitiModel();

		//The paint that draws the coordinates onto the bitmap;
		protected Paint paint;

		/**
		 * Previous touch point of the current stroke; -1 when no stroke is in progress.
		 */
		int lastX=-1;
		int lastY=-1;

		protected boolean isDrawing;
		protected int pointerId;

		/**
		 * Top-left corner where the scaled image was last drawn; turnIntoJpgData crops the saved
		 * bitmap from here.
		 */
		int imageX = -1;
		int imageY = -1;

		/**
		 * Undo and clear are active with selector icons when strokes exist or in signature mode,
		 * and disabled with plain icons otherwise. isSketchSig then forces clear back on. Outside
		 * the sent folder, clear is also shown and enabled whenever there are strokes or an image.
		 */
		public void enableDisableButtons()
		{
			if (undoButton != null && clearButton != null)
			{
				if (model.hasUndoHistory() || isSignature)
				{
					undoButton.setEnabled(true);
					clearButton.setEnabled(true);
					
					undoButton.setImageResource(R.drawable.undo_icon_selector);
					clearButton.setImageResource(R.drawable.clear_icon_selector);
				}
				else
				{
					undoButton.setEnabled(false);
					clearButton.setEnabled(false);
					
					undoButton.setImageResource(R.drawable.undo_64);
					clearButton.setImageResource(R.drawable.delete_64);
				}
				
				if(isSketchSig)
				{
					clearButton.setEnabled(true);
					
					clearButton.setImageResource(R.drawable.clear_icon_selector);
					
				}
			}			
			
			if(clearButton != null && MainMenuScreen.inSentFolder() == false && (model.hasUndoHistory() || imageToEdit != null))
			{
				clearButton.setVisibility(View.VISIBLE);
				clearButton.setEnabled(true);
				
				clearButton.setImageResource(R.drawable.clear_icon_selector);
			}
		}


		/**
		 * Empties the whole model, unlike undo, and asks for a redraw so the strokes disappear
		 * from the screen.
		 */
		public void clear()
		{
			//  clear is not the same as undo!!
			//
			
			model.clear();

			postInvalidate();
			invalidate();
			refreshDrawableState();
		}

		/**
		 * Removes only the most recent action from the model and redraws.
		 */
		public void undo()
		{
			// Removes only the last drawn action
			//

			model.removeLastAction();

			postInvalidate();
			invalidate();
			refreshDrawableState();
		}


		/**
		 * Creates a new GraffitiPanel
		 */
		public GraffitiPanel(Context context, Drawable backgroundDrawable)
		{
			super(context);
			new Matrix();
			
			// Needed so onDraw runs and paints the strokes over the image view's own content.
			setWillNotDraw(false);
			setOnTouchListener(this);
			
			// Photos get light grey or the given drawable. Signatures get the watermark if
			// showWatermark is set, otherwise white or the given drawable.
			if(isSignature == false)
			{
				if(backgroundDrawable == null)
				{
					setBackgroundColor(0xFFDCDCDC);
				}
				else
				{
					this.setImageDrawable(backgroundDrawable);
				}
			}
			else
			{		
				// If we are SUPPOSED to show a watermark in signature box
				// do it ELSE
				// just show white or image
				if(showWatermark)
				{
					setBackgroundDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.drawingwatermark)));
				}
				else
				{
					if (backgroundDrawable == null)
					{
						setBackgroundColor(Color.WHITE);		
					}
					else
					{
						this.setImageDrawable(backgroundDrawable);
					}
				}
			}

			// Initial stroke paint; onDraw overwrites it with an anti-aliased fill-and-stroke
			// paint before drawing the segments.
			paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.BLACK);
			paint.setStrokeCap( Paint.Cap.ROUND );
			paint.setStrokeJoin( Paint.Join.ROUND );
			paint.setStrokeWidth(4f);
		}


		public String getData()
		{
			return "";
		}

		/**
		 * Restores the starting background after a clear, using the same photo and signature rules
		 * as the constructor, but based on imageToEdit and the current background instead of a
		 * passed drawable.
		 */
		public void resetToStart()
		{
			if (isSignature == false)
			{
				if(imageToEdit == null)
				{
					setBackgroundColor(0xFFDCDCDC);
				}
				else
				{
					setImageDrawable(getBackground());
				}
			}
			else
			{
				// If we are SUPPOSED to show a watermark in signature box
				// do it ELSE
				// just show white or image
				if(showWatermark)
				{
					setBackgroundDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.drawingwatermark)));
				}
				else
				{
					if (this.getBackground() == null)
					{
						setBackgroundColor(Color.WHITE);
					}
					else
					{
						setImageDrawable(getBackground());
					}
				}
			}
		}
		
		/**
		 * Gets the model for this class.
		 */
		public GraffitiModel getModel()
		{
			return model;			
		}
		
		/**
		 * Fits the image to the view and returns null for a null image. Example with an 800x1000
		 * view: 1600x1200 is narrowed by a ratio of 2 to 800x600. A 400x300 image is stretched by
		 * 2 to 800x600 because 600 fits. A 1000x3000 image becomes 800x2400 and then, being too
		 * tall, about 333x1000.
		 */
		public Bitmap resizeImageForImageView(Bitmap originalImage)
		{
			if(originalImage == null)
			{
				return originalImage;
			}
			
			Bitmap resizedImage = originalImage;
			
			int imgWidth = originalImage.getWidth();
			int imgHeight = originalImage.getHeight();
			
			int screenWidth = getWidth();
			int screenHeight = getHeight();
			
			double owidth = (double)imgWidth;
			double oheight = (double)imgHeight;
			double swidth = (double)screenWidth;
			double sheight = (double)screenHeight;

			double newHeight = oheight;

			if(imgWidth > screenWidth)
			{
				double ratio = owidth/swidth;

				// The photo is too wide for the screen, so its height
				// is scaled down in the same ratio as its width.
				newHeight = oheight/ratio;

				resizedImage = Bitmap.createScaledBitmap(originalImage, screenWidth, (int)newHeight, false);
			}

			// Compares the height after the width step; newHeight still equals the original height
			// when no width scaling was needed.
			if((int)newHeight > screenHeight)
			{
				double ratio = (double)resizedImage.getHeight()/sheight;

				// Still too high for the screen, so its width
				// is scaled down in the same ratio as its height.
				resizedImage = Bitmap.createScaledBitmap(resizedImage, (int)(resizedImage.getWidth()/ratio), screenHeight, false);
			}
			else
			{
				// The ratio is taken from the original width, so a 400 wide image in an 800 wide
				// view gives 2.
				double ratio = swidth/owidth;

				// Stretch to the screen width if the scaled height still fits
				double scaledHeight = oheight*ratio;

				if(scaledHeight <= screenHeight)
				{
					resizedImage = Bitmap.createScaledBitmap(resizedImage, screenWidth, (int)scaledHeight, false);
				}				
			}
			
			return resizedImage;
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			canvas.drawColor((imageToEdit == null)?0xDCDCDC:0x323232);
			
			super.onDraw(canvas);

			// Rescaling only on the first five draws after a reset avoids creating a new bitmap on
			// every frame while still using the view's size after layout.
			if(imageResizeCount < 5)
			{
				resizedImage = resizeImageForImageView(imageToEdit);
				imageResizeCount++;
			}
			
			if(resizedImage != null)
			{
				// The image is centred, then pulled to a left margin of one twentieth of the view
				// width if that still fits. Example: an 800 wide view and a 600 wide image centre
				// at 100, then 40 + 600 < 800 moves it to 40.
				imageX = (this.getWidth()-resizedImage.getWidth())/2;
				imageY = (this.getHeight()-resizedImage.getHeight())/2;
				
				int halfWidth = this.getWidth() / 20;
				
				if((halfWidth+resizedImage.getWidth()) < this.getWidth())
				{
					imageX = halfWidth;
				}
				
				// Passes the drawn image rectangle to the model as left, right, top and bottom.
				model.setImageBounds(imageX, imageX+resizedImage.getWidth(), imageY, imageY+resizedImage.getHeight());

				canvas.drawBitmap(resizedImage, imageX, imageY, paint);
			}
			
			Paint paintAndroid = new Paint(Paint.ANTI_ALIAS_FLAG);
			paintAndroid.setStyle(Paint.Style.FILL_AND_STROKE);
			
			paint.set(paintAndroid);
			
			for(int i = 0; i < model.getInfo().size(); i++)
			{
				LineData lineSet = (LineData)(model.getInfo().elementAt(i));
				
				// Adds an opaque alpha byte to the stored RGB value, so 0xFF0000 becomes
				// 0xFFFF0000 and black 0 becomes 0xFF000000.
				int colour = lineSet.col + (0xFF<<24);
				
				paint.setColor(colour);
				paint.setStrokeWidth(lineSet.girth);
				
				canvas.drawLine(lineSet.startX, lineSet.startY, lineSet.endX, lineSet.endY, paint);
			}
		}


		/**
		 * {@inheritDoc}
		 */
		public boolean onTouch(View view, MotionEvent event)
		{
			// If we are just re-visiting old,
			// sent Signature (e.g. an image is displayed to user)
			// make sure the user CANNOT draw on it
			if (MainMenuScreen.inSentFolder())
			{
				// Returning false refuses the gesture, so nothing can be drawn on a sent item.
				return false;
			}

			// Masking drops the pointer index bits, so secondary-pointer events match
			// ACTION_POINTER_UP.
			switch(event.getAction() & MotionEvent.ACTION_MASK)
			{
				case MotionEvent.ACTION_DOWN:
				{
					if(!isDrawing)
					{
						pointerId = event.getPointerId(0);
						isDrawing = true;
						lastX=(int)event.getX(0);
						lastY=(int)event.getY(0);
						
						// Marks an undo position before the new stroke's segments are added.
						model.markUndoPosition();
					}
					break;
				}
				case MotionEvent.ACTION_MOVE:
				{
					// The stroke continues only while the pointer that started it is still down.
					if(isDrawing && event.findPointerIndex(pointerId) != -1)
					{					
						// Stores a segment from the previous point to the current one with the
						// brush colour and size at this moment.
						model.addCurve(lastX, lastY, (int)event.getX( 0 ), (int)event.getY( 0 ), brushColour, brushSize, 0, 0, 0, DrawingShapes.ShapeTypes.CURVE);
						
						// Re-test state of button now we have drawn
						// something on screen
						mGraffitiPanel.enableDisableButtons();
						
						lastX=(int)event.getX( 0 );
						lastY=(int)event.getY( 0 );

						postInvalidate();
					}
					break;
				}
				case MotionEvent.ACTION_UP:					
				case MotionEvent.ACTION_POINTER_UP:	
				{
					// A stroke ends only when the pointer that began it lifts, so other fingers
					// going up do not end it.
					if(isDrawing && event.getPointerId(event.getActionIndex()) == pointerId)
					{
						isDrawing = false;
						lastX=-1;
						lastY=-1;
					}
					break;
				}
				// A cancelled gesture ends the stroke without checking which pointer caused it.
				case MotionEvent.ACTION_CANCEL:					
				{
					isDrawing = false;
					lastX=-1;
					lastY=-1;
					break;
				}
			}
			// Returning true keeps this view receiving the rest of the gesture's events.
			return true;
		}
	}
	
	 /**
	  * Writes what the panel shows as a JPEG at quality 70 to imagetemp/tmp.jpg on external
	  * storage and returns its absolute path. Each call overwrites the same file, and any error
	  * gives an empty string.
	  */
	 private String turnIntoJpgData()
		{
		 	try
		 	{
		 			// Must set this if you use View getDrawingCache
		 			mGraffitiPanel.setDrawingCacheEnabled(true);
		
		 			Bitmap cache = mGraffitiPanel.getDrawingCache();
		 			Bitmap bitmap = cache;
		 			
		 			// If resizedImage not null then user has added image to edit
		 			// and we want the DRAWN version
		 			if(resizedImage != null)
		 			{
		 				// With an image loaded, only the image area is kept, using the position
		 				// and size from the last onDraw, so strokes outside it are dropped.
		 				bitmap = Bitmap.createBitmap(bitmap, mGraffitiPanel.imageX, mGraffitiPanel.imageY, resizedImage.getWidth(), resizedImage.getHeight());
		 			}
		 			
					
					String outStr = "";  
					
					File directory = Environment.getExternalStorageDirectory(); 
					
					String directoryName = directory.toString() + "/imagetemp" ;
					File folder = new File(directoryName);
					
					if(!folder.exists())
					{
						// Creates only the last folder level; if that fails, opening the stream
						// throws and the catch returns an empty string.
						folder.mkdir();
					}
											
					File sdCardFile = new File(folder.getAbsolutePath(), "tmp" + ".jpg"); 
					
					outStr = sdCardFile.getAbsolutePath();
							
					FileOutputStream out = new FileOutputStream(new File(sdCardFile.getAbsolutePath())); 

					bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
							
					out.flush();
					out.close();

					// A cropped copy is recycled after it is compressed, so it must not be used
					// after this point. The drawing cache itself stays owned by the view.
					if (bitmap != cache) { bitmap.recycle(); } bitmap = null; 
					
					//no errors in storing image, so return the name.
					return outStr;
		 	}
			catch (Throwable e)
			{
				//couldn't store the image, therefore pass back that it should not be displayed.
				return "";
			}
		}
	


}
