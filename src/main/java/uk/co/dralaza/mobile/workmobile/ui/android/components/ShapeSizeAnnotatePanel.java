/*
 * Inflates a thickness slider inside the annotation activity. Each slider position is sent back to
 * that activity as a brush girth and a matching palette icon, and the activity's slider layout is
 * hidden once the user lets go. The panel writes directly to the activity's fields and views, so
 * it needs that activity at construction.
 */
package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import uk.co.dralaza.mobile.workmobile.android.NewPhotoAnnotateActivity;
import uk.co.dralaza.mobile.workmobile.android.R;

public class ShapeSizeAnnotatePanel extends LinearLayout {
    NewPhotoAnnotateActivity activity;
	SeekBar thicknessSeekBar;	
		
	public ShapeSizeAnnotatePanel(NewPhotoAnnotateActivity cont) {
		super(cont);
		activity = cont;

        LayoutInflater inflater = LayoutInflater.from(activity);
        // Attaching to this panel makes the inflated views its children, which lets addBrushInfo
        // find the seekbar, so inflation must come first.
        inflater.inflate(R.layout.thickness_seekbar_panel, this, true);

		addBrushInfo();
	}
	
	private void addBrushInfo()
	{
		thicknessSeekBar = (SeekBar) findViewById(R.id.thickness_seekbar);
		thicknessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
		      @Override
		      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		      		activity.annotateShowing = false;
		      		// Positions give girths 2, 3, then progress times two: 0 gives 2, 1 gives 3, 2
		      		// gives 4, 3 gives 6, 4 gives 8.
		      		if(progress == 0)
		      			activity.setBrushGirth(2);
		      		else if(progress == 1)
		      			activity.setBrushGirth(3);
		      		else
		      			activity.setBrushGirth(progress * 2); 
		      		
		       		// Only positions 0 to 4 have an icon, and any higher position leaves the
		       		// previous icon showing.
		       		if(progress == 0) {
		       			activity.thicknessPaletteIcon.setImageResource(R.drawable.thickness_one_64);
		       		}
		       		else if(progress == 1) {
		       			activity.thicknessPaletteIcon.setImageResource(R.drawable.thickness_two_64);
		       		}
		       		else if(progress == 2) {
		       			activity.thicknessPaletteIcon.setImageResource(R.drawable.thickness_three_64);
		       		}
		       		else if(progress == 3) {
		       			activity.thicknessPaletteIcon.setImageResource(R.drawable.thickness_four_64);
		       		}
		       		else if(progress == 4){
		       			activity.thicknessPaletteIcon.setImageResource(R.drawable.thickness_five_64);
		       		}
 		      }

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				if(seekBar != null)
				{
					try{
						// Waits 50 ms before hiding the slider layout; if interrupted, the stack
						// trace is printed and the layout stays visible.
						Thread.sleep(50);
						activity.seekbarLayout.setVisibility(GONE);
					}
					catch(InterruptedException e){
						e.printStackTrace();
					}									
				}
			}
		});
	}
}
