/*
 * Shows a row of colour swatches for the photo annotation screen and ties each one to the owning
 * activity's brush colour. The constructor inflates the layout, looks up the six swatch views and
 * gives each a click listener, then draws the selection border once. A click sets the brush colour
 * on the activity, redraws the borders from the colour the activity now reports, swaps the
 * activity's palette icon and hides its toolbar. The panel keeps no colour of its own and always
 * reads the current choice back from the activity.
 */
package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.dralaza.mobile.workmobile.android.NewPhotoAnnotateActivity;
import uk.co.dralaza.mobile.workmobile.android.R;

/**
 * Annotation panel to allow user to customise annotation.
 */
public class NewAnnotatePanel extends LinearLayout 
{	
	TextView redColButton;
	TextView blueColButton;
	TextView blackColButton;
	TextView whiteColButton;
	TextView greenColButton;
	
	public TextView yellowButton;
	NewPhotoAnnotateActivity activity;
		
	/**
	 * Creates an annotation panel for the annotate screen.
	 * @param activity Activity for which the annotate panel is being created.
	 */
	public NewAnnotatePanel(NewPhotoAnnotateActivity activity) 
	{
		super(activity);
		this.activity = activity;
		// Inflating with attachToRoot true makes the layout's children part of this panel, so it
		// must run before the findViewById calls in addColorHandlers can find the swatches.
		LayoutInflater.from(activity).inflate(R.layout.new_annotate_panel, this, true);
				
		// Handlers are added before the first highlight because highlightSelectedCol uses the
		// button fields that addColorHandlers assigns.
		addColorHandlers();
		highlightSelectedCol();
	}
	
	/**
	 * Wires up the colour selection menu with appropriate functions.
	 * Brush colours are plain RGB values without an alpha component.
	 */
	private void addColorHandlers()
	{
		// A swatch missing from the layout gets no listener here and its field stays null.
		redColButton = (TextView)findViewById(R.id.new_red_col);
		if(redColButton != null)
		{
			OnClickListener redColListener = new OnClickListener() 
			{
	            public void onClick(View v) 
	            {
	               // Each listener runs the same steps with its own colour and icon. The colour is
	               // set first so the highlight below reads the new value. Clearing
	               // annotateShowing and hiding toolbarLayout then closes the colour toolbar.
	               activity.setBrushCol(0xFF0000);
	               highlightSelectedCol();
	               activity.paletteIcon.setImageResource(R.drawable.red_palette_64);
	               activity.annotateShowing = false;
	               activity.toolbarLayout.setVisibility(View.GONE); 
	            }
			};		
			redColButton.setOnClickListener(redColListener);
		}
		
		blueColButton = (TextView)findViewById(R.id.new_blue_col);
		if(blueColButton != null)
		{
			OnClickListener blueColListener = new OnClickListener()
			{
				public void onClick(View v)
				{
					activity.setBrushCol(0x0000FF);
					highlightSelectedCol();
					activity.paletteIcon.setImageResource(R.drawable.blue_palette_64);
		               activity.annotateShowing = false;
		               activity.toolbarLayout.setVisibility(View.GONE); 
				}
			};
			blueColButton.setOnClickListener(blueColListener);
		}
		
		yellowButton = (TextView)findViewById(R.id.new_yellow_col);
		if(yellowButton != null)
		{
			OnClickListener yellowColListener = new OnClickListener()
			{
				public void onClick(View v)
				{
					activity.setBrushCol(0xFFFF00);
					highlightSelectedCol();
					activity.paletteIcon.setImageResource(R.drawable.yellow_palette_64);
		               activity.annotateShowing = false;
		               activity.toolbarLayout.setVisibility(View.GONE); 
				}
			};
			yellowButton.setOnClickListener(yellowColListener);
		}
		
		blackColButton = (TextView)findViewById(R.id.new_black_col);
		if(blackColButton != null)
		{
			OnClickListener blackColListener = new OnClickListener()
			{
				public void onClick(View v)
				{
					activity.setBrushCol(0x000000);
					highlightSelectedCol();
					activity.paletteIcon.setImageResource(R.drawable.black_paint_palette_64);
		               activity.annotateShowing = false;
		               activity.toolbarLayout.setVisibility(View.GONE); 
				}
			};
			blackColButton.setOnClickListener(blackColListener);
		}
		
		whiteColButton = (TextView)findViewById(R.id.new_white_col);
		if(whiteColButton != null)
		{
			OnClickListener whiteColListener = new OnClickListener()
			{
				public void onClick(View v)
				{
					activity.setBrushCol(0xFFFFFF);
					highlightSelectedCol();
					activity.paletteIcon.setImageResource(R.drawable.paint_palete_64_white);
		               activity.annotateShowing = false;
		               activity.toolbarLayout.setVisibility(View.GONE);
				}
			};
			whiteColButton.setOnClickListener(whiteColListener);
		}
		
		greenColButton = (TextView)findViewById(R.id.new_green_col);
		if(greenColButton != null)
		{
			OnClickListener greenColListener = new OnClickListener()
			{
				public void onClick(View v)
				{
					activity.setBrushCol(0x00FF00);
					highlightSelectedCol();
					activity.paletteIcon.setImageResource(R.drawable.green_palette_6);
		               activity.annotateShowing = false;
		               activity.toolbarLayout.setVisibility(View.GONE); 
				}
			};
			greenColButton.setOnClickListener(greenColListener);
		}
	}
	
	/**
	 * Highlights to the user, via a border, which colour they are currently 
	 * using for the brush. 
	 */
	private void highlightSelectedCol()
	{
		// Every swatch is first reset to a plain fill of its own colour, which removes the border
		// left from the previous choice before the new one is drawn.
		redColButton.setBackgroundColor(Color.RED);
		blueColButton.setBackgroundColor(Color.BLUE);
		greenColButton.setBackgroundColor(Color.GREEN);
		yellowButton.setBackgroundColor(Color.YELLOW);
		blackColButton.setBackgroundColor(Color.BLACK);
		whiteColButton.setBackgroundColor(Color.WHITE);
		
		// The match is exact. Picking yellow stores 0xFFFF00, so only the yellow swatch gets
		// col_border_yellow. A value equal to none of the six constants, such as one carrying an
		// alpha byte like 0xFFFF0000, leaves every swatch unbordered.
		int activeCol = activity.getBrushCol();
		
		if(activeCol == 0xFF0000)
		{
			redColButton.setBackgroundResource(R.drawable.col_border_red);
		}
		else if(activeCol == 0x0000FF)
		{
			blueColButton.setBackgroundResource(R.drawable.col_border_blue);
		}
		else if(activeCol == 0x00FF00)
		{
			greenColButton.setBackgroundResource(R.drawable.col_border_green);
		}
		else if(activeCol == 0xFFFF00)
		{
			yellowButton.setBackgroundResource(R.drawable.col_border_yellow);
		}
		else if(activeCol == 0x000000)
		{
			blackColButton.setBackgroundResource(R.drawable.col_border_black);
		}
		else if(activeCol == 0xFFFFFF)
		{
			whiteColButton.setBackgroundResource(R.drawable.col_border_white);
		}
	}
}
