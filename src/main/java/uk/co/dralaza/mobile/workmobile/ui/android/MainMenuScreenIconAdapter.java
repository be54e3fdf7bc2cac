/*
 * Feeds the main menu items to an Android adapter view, inflating one main_menu_item layout per
 * cell and filling it with the item's caption and icon. getView looks up each icon through
 * IconFactory. For icon filenames that mention the inbox, it asks WebCallFramework whether high
 * priority messages are waiting, and if so shows a warning image instead of the normal icon.
 */
package uk.co.dralaza.mobile.workmobile.ui.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import java.util.List;

import uk.co.dralaza.mobile.ui.MainMenuScreen.Item;
import uk.co.dralaza.mobile.workmobile.WebCallFramework;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.IconFactory;
import uk.co.dralaza.mobile.workmobile.android.R;

public class MainMenuScreenIconAdapter extends BaseAdapter {
	private final ApplicationWrapper app;
	private final List<Item> items;
	
	public MainMenuScreenIconAdapter(ApplicationWrapper app, List<Item> items) {
		this.app = app;
		this.items = items;
	}
	
	public int getCount() { return this.items.size(); }
	
	/**
	 * Returns null rather than throwing for a position outside the list; getView does not go
	 * through this and indexes the list directly.
	 */
	public Object getItem(int position) {
		if(position >= 0 && position < items.size()) return items.get(position);
		else return null;
	}
	
	public long getItemId(int position) { return position; }
	
	/**
	 * A recycled view is filled again in place, so every path below has to set the image,
	 * including clearing it.
	 */
	public View getView(final int position, View view, ViewGroup parent) {
		if(view == null) {
			final LayoutInflater inflater = (LayoutInflater)app.getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.main_menu_item, null);
		}
				
		final Item item = items.get(position);
		ImageView imageView = (ImageView)view.findViewById(R.id.mainMenuIconImage);
		imageView.setScaleType(ScaleType.CENTER_CROP);
		TextView textView = (TextView)view.findViewById(R.id.mainMenuIconText);
		
		textView.setText(item.getCaption());
		
		IconFactory factory = new IconFactory(this.app.getApplication());
		int iconID = factory.getResourceId(item.getIconFilename());
		
		String fname = item.getIconFilename();
		
		// -1 means IconFactory has no resource for the filename; the image is then cleared so a
		// recycled cell keeps no earlier icon.
		if (iconID != -1) {			
			boolean hasUnreadMessages = false;
			
			// the inbox icon shows a warning when it holds high priority messages
			if (fname.toLowerCase().indexOf("inbox") != -1) {
				WebCallFramework framework = new WebCallFramework(WorkMobile.getApplication());
				hasUnreadMessages = framework.inboxHasHighPriority();
			}

			if (hasUnreadMessages) {
			    imageView.setImageResource(R.drawable.inbox_warning);
			}
			else
				imageView.setImageResource(iconID);
		} else imageView.setImageDrawable(null);
		return view;
	}
}
