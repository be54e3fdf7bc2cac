/*
 * Shows the shape choices for the annotation screen's shape tool and records the choice on the
 * owning activity. The constructor inflates the layout, wires a click listener to each of the six
 * shape views and then marks the current shape. Five listeners set the shape, mark it, change the
 * activity's shape palette icon and hide the shape toolbar. The text listener also sets its shape
 * and icon, then opens a dialog that collects the words to place. The activity receives that
 * string through setAnnotateText when Done or Cancel is pressed.
 */
package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.dralaza.mobile.ui.drawing.DrawingShapes;
import uk.co.dralaza.mobile.workmobile.android.NewPhotoAnnotateActivity;
import uk.co.dralaza.mobile.workmobile.android.R;

/**
 * Panel for selecting shapes for shape tool.
 */
public class NewShapeAnnotatePanel extends LinearLayout
{

		TextView rectangleButton;
		TextView circleButton;
		TextView lineButton;
		TextView triangleButton;
		TextView curveButton;
		TextView textButton;
		NewPhotoAnnotateActivity activity;
		
		/**
		 * Constructs a shape annotation panel.
		 * @param activity Activity for which the annotation panel is being created.
		 */
		public NewShapeAnnotatePanel(NewPhotoAnnotateActivity activity)
		{
			super(activity);
			this.activity = activity;
			// The layout must be inflated into this panel before addShapeHandlers looks up the
			// shape views. Handlers come before the first highlight because it uses the fields
			// they assign.
			LayoutInflater.from(activity).inflate(R.layout.new_shape_annotate_panel, this, true);
			
			addShapeHandlers();
			
			highlightSelectdShape();
		}
		
		private void addShapeHandlers()
		{
			rectangleButton = (TextView)findViewById(R.id.new_shape_rect);
			if(rectangleButton != null)
			{
				OnClickListener rectListener = new OnClickListener()
				{
					public void onClick(View v)
					{
						// As in every listener, the shape is stored on the activity before
						// highlightSelectdShape runs, since that method reads the shape back
						// through getShapeType.
						DrawingShapes.ShapeTypes originalType = activity.shapeType;
						activity.setShapeType(DrawingShapes.ShapeTypes.RECTANGLE);
						highlightSelectdShape();
						
						activity.shapePaletteIcon.setImageResource(R.drawable.white_color);
						
						// Clearing annotateShowing and hiding shapetoolbarLayout closes the shape
						// toolbar after the choice. The text listener below does neither directly.
						activity.annotateShowing = false;
						activity.shapetoolbarLayout.setVisibility(View.GONE);
					}
				};
				rectangleButton.setOnClickListener(rectListener);
			}
			
			circleButton = (TextView)findViewById(R.id.new_shape_cir);
			if(circleButton != null)
			{
				OnClickListener circleListener = new OnClickListener()
				{
					public void onClick(View v)
					{
						DrawingShapes.ShapeTypes type = activity.shapeType;
						activity.setShapeType(DrawingShapes.ShapeTypes.CIRCLE);
						highlightSelectdShape();
						
						activity.shapePaletteIcon.setImageResource(R.drawable.shape_circle);
						
						activity.annotateShowing = false;
						activity.shapetoolbarLayout.setVisibility(View.GONE);
					}
				};
				circleButton.setOnClickListener(circleListener);
			}
			
			lineButton = (TextView)findViewById(R.id.new_shape_line);
			if(lineButton != null)
			{
				OnClickListener lineListener = new OnClickListener()
				{
					public void onClick(View v)
					{	
						DrawingShapes.ShapeTypes type = activity.shapeType;
						activity.setShapeType(DrawingShapes.ShapeTypes.LINE);
						highlightSelectdShape();
						
						activity.shapePaletteIcon.setImageResource(R.drawable.line_64);
						
						activity.annotateShowing = false;
						activity.shapetoolbarLayout.setVisibility(View.GONE);
					}
				};
				lineButton.setOnClickListener(lineListener);
			}
			
			triangleButton = (TextView)findViewById(R.id.new_shape_triangle);
			if(triangleButton != null)
			{
				OnClickListener triListener = new OnClickListener()
				{
					public void onClick(View v)
					{			
						DrawingShapes.ShapeTypes type = activity.shapeType;
						activity.setShapeType(DrawingShapes.ShapeTypes.TRIANGLE);
						highlightSelectdShape();
						
						activity.shapePaletteIcon.setImageResource(R.drawable.triangle_64);
						
						activity.annotateShowing = false;
						activity.shapetoolbarLayout.setVisibility(View.GONE);
					}
				};
				triangleButton.setOnClickListener(triListener);
			}
			
			curveButton = (TextView)findViewById(R.id.new_shape_scribble);
			if(curveButton != null)
			{
				OnClickListener scribListener = new OnClickListener()
				{
					public void onClick(View v)
					{		
						DrawingShapes.ShapeTypes type = activity.shapeType;
						activity.setShapeType(DrawingShapes.ShapeTypes.CURVE);
						highlightSelectdShape();
						
						activity.shapePaletteIcon.setImageResource(R.drawable.scribble_64);
						
						activity.annotateShowing = false;
						activity.shapetoolbarLayout.setVisibility(View.GONE); 
					}
				};
				curveButton.setOnClickListener(scribListener);
			}
			
			textButton =(TextView) findViewById(R.id.new_text);
			if(textButton != null)
			{
				OnClickListener textListener = new OnClickListener()
				{
					public void onClick(View v)
					{
						DrawingShapes.ShapeTypes type = activity.shapeType;
				        activity.setShapeType(DrawingShapes.ShapeTypes.TEXT);
				        highlightSelectdShape();
			            activity.shapePaletteIcon.setImageResource(R.drawable.text_annotate);
			            	            
			            // The text choice opens a dialog built from transparent_annotate_layout.
			            // Its EditText holds the words to place and its noteText view carries the
			            // instruction set just below.
			            AlertDialog.Builder builder= new AlertDialog.Builder(activity);
			            
			            LayoutInflater inflater = activity.getLayoutInflater(); 
						final View layout2 = inflater.inflate(R.layout.transparent_annotate_layout, null); 
			            			            
			            builder.setView(layout2);
			            final EditText editText = (EditText)layout2.findViewById(R.id.edit1);
			            // Single-line mode keeps the entered annotation to one line.
			            editText.setSingleLine(true);
			            
			            TextView instrText = (TextView)layout2.findViewById(R.id.noteText);
			            
			            instrText.setText("Note: Click Screen to add text");
			            
			           builder.setPositiveButton("Done", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which) 
							{
								// Done hands the typed string to the activity, clears
								// annotateShowing and hides seekbarLayout. The dialog then closes
								// through the standard AlertDialog button handling.
								activity.setAnnotateText(editText.getText().toString());
					    		activity.annotateShowing = false;
					    		activity.seekbarLayout.setVisibility(View.GONE);
					    		}
						});
			  
					    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
					    {   
					    	public void onClick(DialogInterface dialog, int which) 
					    	{  
					    		// Cancel hands no text to the activity, so tapping the screen places
					    		// none.
					    		activity.setAnnotateText("");
					    		editText.getText().clear();
					    		dialog.dismiss();
					    		activity.seekbarLayout.setVisibility(View.GONE);
					    		}
					   });
					    
					    final AlertDialog dialog = builder.create();
					    // The transparent window background lets only the inflated layout show.
					    // Because touching outside does not dismiss the dialog, a tap outside it
					    // cannot close it without Done or Cancel being pressed.
					    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					    
					    dialog.setCanceledOnTouchOutside(false);
				        dialog.show();
				        
				        // The Done button is fetched after show() because AlertDialog creates its
				        // buttons only when it is shown. It starts disabled and is turned on only
				        // once the watcher below sees text.
				        final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				        okButton.setEnabled(false);
				        
				        // "Done" is only enabled while some text has been entered
				        editText.addTextChangedListener(new TextWatcher()
				            {
							public void onTextChanged(CharSequence s, int start, int before, int count) {
							}
							
							public void beforeTextChanged(CharSequence s, int start, int count,
									int after) {
							}
							
							public void afterTextChanged(Editable s) {
								// afterTextChanged runs after every edit. Deleting the last
								// character of "a", for example, leaves an empty field and turns
								// Done off again.
								if(TextUtils.isEmpty(s))
								{
									okButton.setEnabled(false);
								}
								else
								{
									okButton.setEnabled(true);
								}
									
							}
						});
					}
				};
				textButton.setOnClickListener(textListener);
			}
		}
		
		private void highlightSelectdShape()
		{
			// The shape to mark is read back from the activity, so it reflects whatever the
			// listener just stored.
			DrawingShapes.ShapeTypes toolType = activity.getShapeType();
			
			TextView button = null;
			DrawingShapes.ShapeTypes shapeT = activity.shapeType;
			// NO_ID is the View constant this panel inherits. It stays set when the shape matches
			// none of the six types, and then no background is changed.
			int newImage = NO_ID;
			
			// Only the matching button gets a new background; a CIRCLE shape, for example, gives
			// circleButton the shape_circle drawable. The other buttons are not reset here.
			if(toolType == DrawingShapes.ShapeTypes.RECTANGLE)
			{
				button = rectangleButton;
				newImage = R.drawable.shape_rectangle;			
			}
			else if(toolType == DrawingShapes.ShapeTypes.CIRCLE)
			{
				button = circleButton;
				newImage = R.drawable.shape_circle;
			}
			else if(toolType == DrawingShapes.ShapeTypes.LINE)
			{
				button = lineButton;
				newImage = R.drawable.line_40;
			}
			else if(toolType == DrawingShapes.ShapeTypes.TRIANGLE)
			{
				button = triangleButton;
				newImage = R.drawable.shape_triangle;
			}
			else if(toolType == DrawingShapes.ShapeTypes.CURVE)
			{
				button = curveButton;
				newImage = R.drawable.scribble;
			}
			else if(toolType == DrawingShapes.ShapeTypes.TEXT)
			{
				button = textButton;
				newImage = R.drawable.text_annotate;
			}
			
			if(newImage != NO_ID)
				button.setBackgroundResource(newImage);
		}
}
