/*
 * Builds a two-level expandable list. Callers register main labels and sub-items, each tied to a
 * main label and a document id, and startupView then turns these into a vertical LinearLayout with
 * one inflated group per main label. Each group's main button shows or hides its list and swaps a
 * plus or minus icon. Each sub button looks up its id among the LibraryManager entries when
 * clicked and opens that document's file. getView returns null until startupView runs, and later
 * changes to the items do not show until startupView is called again.
 */
package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Vector;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.workmobile.DocumentRecordEntry;
import uk.co.dralaza.mobile.workmobile.LibraryManager;
import uk.co.dralaza.mobile.workmobile.android.R;

public class AccordianControl 
{

	Context context;
	View rootView = null;
	/**
	 * Label strings of the groups, in insertion order; sub-items link to them only by an equal
	 * label.
	 */
	Vector mainItems = new Vector();
	Vector subItems = new Vector();

	/**
	 * Custom control to hold a view using android technology 
	 * @param context is the context of the android activity
	 */
	public AccordianControl(Context context) 
	{
		this.context = context;
	}

	/**
	 * Converts dp to pixels using the screen density and truncates the result; for example, 30 dp
	 * at density 2.0 gives 60 px.
	 */
	public static int dipToPixels(Context context, float dipValue)
	{	
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());  
	}

	/**
	 * Duplicates are ignored by an exact, case-sensitive string compare.
	 */
	public void addMainItem(String itemLabel)
	{
		boolean itemExists = false;

		for (int i=0; i < mainItems.size(); i++) 
		{
			String value = mainItems.elementAt(i).toString();
			if (value.compareTo(itemLabel) == 0)
			{
				itemExists = true;
				break;
			}
		}
		if (itemExists == false)
		{
			mainItems.addElement(itemLabel);
		}
	}

	/**
	 * The duplicate key is the pair of main label and label. The id is not compared, so a second
	 * id under the same pair is dropped.
	 */
	public void addToSubItem(String mainItem, String itemLabel, String id)
	{
		boolean itemExists = false;

		for (int i=0; i < subItems.size(); i++) 
		{
			SubItem value = (SubItem)subItems.elementAt(i);
			if ((value.label.compareTo(itemLabel) == 0) && (value.mainItem.compareTo(mainItem) == 0))
			{
				itemExists = true;
				break;
			}
		}
		if (itemExists == false)
		{
			SubItem si = new SubItem(mainItem, itemLabel, id);
			subItems.addElement(si);
		}
	}

	public Vector getMainItems() 
	{
		return mainItems;
	}

	public View getView() 
	{
		return rootView;
	}

	/**
	 * Removes only the first match. Sub-items under that label stay in subItems but are no longer
	 * drawn, since startupView only draws sub-items whose main label is present.
	 */
	public void removeMainItem(String itemLabel)
	{
		for (int i=0; i < mainItems.size(); i++) 
		{
			String value = mainItems.elementAt(i).toString();
			if (value.compareTo(itemLabel) == 0)
			{
				mainItems.remove(i);
				break;
			}
		}
	}

	public void removeSubItem(String mainItem, String itemLabel)
	{
		for (int i=0; i < subItems.size(); i++) 
		{
			SubItem value = (SubItem)subItems.elementAt(i);
			if ((value.label.compareTo(itemLabel) == 0) && (value.mainItem.compareTo(mainItem) == 0))
			{
				subItems.remove(i);
				break;
			}
		}
	}



	/**
	 * up true shows the minus icon and false shows the plus icon, scaled to a 30 dp square and
	 * placed at the right of the text.
	 */
	public void setImageOnMainButton(Button button, boolean up)
	{
		BitmapDrawable drawable;
		Drawable drawablePlus = context.getResources().getDrawable(R.drawable.plus);
		
		Bitmap bitmap;

		if (up) 
		{
			drawable = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.minus));
		}
		else 
		{
			drawable = ((BitmapDrawable)drawablePlus);

		}

		bitmap = drawable.getBitmap();
		bitmap = Bitmap.createScaledBitmap(bitmap, dipToPixels(context, 30), dipToPixels(context, 30), false);
		button.setCompoundDrawablesWithIntrinsicBounds(null, null, new BitmapDrawable(context.getResources(), bitmap), null);
	}

	/**
	 * Same placement as the main button icon, at 25 dp.
	 */
	public void setImageOnSubButton(Button button)
	{

		BitmapDrawable drawable = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.document));
		Bitmap bitmap = drawable.getBitmap();
		bitmap = Bitmap.createScaledBitmap(bitmap, dipToPixels(context, 25), dipToPixels(context, 25), false);
		button.setCompoundDrawablesWithIntrinsicBounds(null, null, new BitmapDrawable(context.getResources(), bitmap), null);
	}

	/**
	 * Builds the accordion layout: one expandable group per main item, holding a button per matching document.
	 */

	public void startupView() 
	{

		// A new root replaces any earlier one on each call, so calling it again rebuilds the whole
		// layout.
		rootView = new LinearLayout(context);
		((LinearLayout)rootView).setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams rootViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		rootView.setLayoutParams(rootViewLayoutParams);

		for (int i=0; i < mainItems.size(); i++) 
		{

			LayoutInflater inflate = LayoutInflater.from(context);

			// Inflated against rootView so the layout params come from the layout file, but not
			// attached; the group is added explicitly at the end of the loop.
			View newGroup = inflate.inflate(R.layout.accordian_control, (ViewGroup)rootView, false);

			Button mainButton = (Button)newGroup.findViewById(R.id.accordian_main_button);

			if (mainButton != null) 
			{

				mainButton.setText(mainItems.elementAt(i).toString());

				LinearLayout layout = (LinearLayout)newGroup.findViewById(R.id.accordian_list_container);

				// Each listener keeps its own group's list container, so the groups toggle on
				// their own.
				mainButton.setOnClickListener(new MainButtonListener(layout));

				setImageOnMainButton(mainButton, false);

				if (layout != null) 
				{

					for (int j=0; j < subItems.size(); j++) 
					{

						final SubItem subItem = (SubItem)subItems.elementAt(j);

						// Sub-items are matched to the group by an exact compare of the main
						// label, in the order they were added.
						if (subItem.mainItem.compareTo(mainItems.elementAt(i).toString()) == 0)
						{

							Button subButton = (Button)inflate.inflate(R.layout.accordian_sub_button, (ViewGroup)rootView, false);
							subButton.setText(subItem.label);

							subButton.setOnClickListener(new View.OnClickListener() 
								{
									@Override
									public void onClick(View v) 
									{
										// The library is scanned at click time, so it reflects the
										// entries as they are then. If no id matches, the click
										// does nothing.
										for (int x=0; x < LibraryManager.getInstance().getAllEntries().size(); x++) 
										{
											DocumentRecordEntry value = (DocumentRecordEntry)LibraryManager.getInstance().getAllEntries().elementAt(x);
											
											if (value.id.compareTo(subItem.id) == 0)
											{
												Application.getDisplayManager().openDocumentFromFilename(value.actualFileName);
												break;
											}
										}
									}
								});
							
							setImageOnSubButton(subButton);
							layout.addView(subButton);
						}
					}
				}
				
				((LinearLayout)rootView).addView(newGroup);
			}	
		}

	}

	/**
	 * Any state other than GONE, including INVISIBLE, counts as open, so a click on it collapses
	 * the list.
	 */
	class MainButtonListener implements View.OnClickListener 
	{

		LinearLayout container;

		public MainButtonListener(LinearLayout container) 
		{
			this.container = container;
		}

		@Override
		public void onClick(View v) 
		{

			Button button = (Button)v;

			
			
			if (container.getVisibility() == View.GONE) 
			{
				container.setVisibility(View.VISIBLE);
				setImageOnMainButton(button, true);
			}
			else
			{
				container.setVisibility(View.GONE);
				setImageOnMainButton(button, false);
			}

		}

	}

	class SubItem
	{
		public SubItem(String mainItem, String label, String id)
		{
			this.id = id;
			this.label = label;
			this.mainItem = mainItem;
		}
		
		/**The display label*/
		String 				label 		= null; 		
		/**The id */
		String 				id 			= null;
		
		/**The parent*/
		String 				mainItem 	= null; 	
	}

}
