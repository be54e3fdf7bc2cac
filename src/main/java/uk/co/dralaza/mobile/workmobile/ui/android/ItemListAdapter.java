/*
 * Draws each Item of an item list as one row inflated from `item_list_item`, and reuses recycled
 * rows through a holder cached in the view's tag. `getView` fills the row in this order: captions,
 * icon, then a priority line (inbox) or a sent-folder status line, then checkbox, tag colour
 * strips, and greying for items not yet started. Because rows are recycled, most branches set
 * visibility or content in both cases so that no state is left over from an earlier item. Marking
 * a checkbox writes straight back into the shared Item.
 */
package uk.co.dralaza.mobile.workmobile.ui.android;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import uk.co.dralaza.mobile.tagging.Tag;
import uk.co.dralaza.mobile.ui.ItemListScreen.Item;
import uk.co.dralaza.mobile.workmobile.SentFolderStatusManager;
import uk.co.dralaza.mobile.workmobile.android.IconFactory;
import uk.co.dralaza.mobile.workmobile.android.R;

/**
 * Displays the list of items on the screen
 */
class ItemListAdapter extends ArrayAdapter<Item> {

    private final Activity activityContext;
    private final IconFactory iconFactory;
    private final List<Item> items;
    private final boolean showCheckboxes;
    private final boolean showTags;
    private final boolean isInbox;

    /**
     * `getView` is fully overridden, so ArrayAdapter never builds views from the layout and field
     * id passed here. The items list is the same list that `getView` reads by position.
     */
    ItemListAdapter(final Activity context, final List<Item> items, final boolean showCheckboxes, final boolean showTags, final boolean isInbox) {
        super(context, R.layout.item_list_item, -1, items);
        this.isInbox = isInbox;
        this.activityContext = context;
        this.iconFactory = new IconFactory(context.getApplication());
        this.items = items;
        this.showCheckboxes = showCheckboxes;
        this.showTags = showTags;
    }

    /**
     * Converted to pixels using display density, e.g. at density 2.0 the hit area grows by 60 px
     * on each side.
     */
    private static final int CHECKBOX_TOUCH_EXTEND = 30; //In dips

    /**
     * Caches the `findViewById` lookups for one row; it is stored as the row view's tag.
     */
    private static class ViewHolder {
        final TextView mainCaption;
        final TextView subCaption;
        final TextView priority;
        final ImageView icon;
        final CheckBox checkbox;
        final ViewGroup tags;

        public ViewHolder(final TextView mainCaption, final TextView subCaption, final ImageView icon, final TextView priority, final CheckBox checkbox, final ViewGroup tags) {
            this.mainCaption = mainCaption;
            this.subCaption = subCaption;
            this.priority = priority;
            this.icon = icon;
            this.checkbox = checkbox;
            this.tags = tags;
        }
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Make new view if it doesn't already exist
        ViewHolder holder;
        // A recycled row carries the holder that was set as its tag when it was inflated.
        if (view != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            view = LayoutInflater.from(activityContext).inflate(R.layout.item_list_item, null);
            holder = new ViewHolder(
                    (TextView) view.findViewById(R.id.item_list_item_main_caption),
                    (TextView) view.findViewById(R.id.item_list_item_sub_caption),
                    (ImageView) view.findViewById(R.id.item_list_item_icon),
                    (TextView) view.findViewById(R.id.item_list_item_priority),
                    (CheckBox) view.findViewById(R.id.item_list_item_checkbox),
                    (ViewGroup) view.findViewById(R.id.item_list_item_tags));
            view.setTag(holder);
        }
        // Set data
        final Item item = items.get(position);
        holder.mainCaption.setText(item.getSummaryFieldDisplayText(0));
        // Fields from 1 onward are joined with newlines, e.g. three summary fields give a sub
        // caption of "field1\nfield2".
        if (item.getSummaryFieldCount() > 1) {
            final StringBuilder sb = new StringBuilder();
            for (int i = 1; i < item.getSummaryFieldCount(); i++) {
                if (i != 1) {
                    sb.append('\n');
                }
                sb.append(item.getSummaryFieldDisplayText(i));
            }
            holder.subCaption.setVisibility(View.VISIBLE);
            holder.subCaption.setText(sb.toString());
        } else {
            holder.subCaption.setVisibility(View.GONE);
            holder.mainCaption.setTextAppearance(this.activityContext, R.style.WorkMobileText_Small);
        }
        // -1 means no icon. A priority of 1 picks the warning drawable instead, but only when the
        // item has an image name.
        int imageResId = -1;
        if (item.getImageName() != null) {
			if (item.getPriority() == 1) {
				imageResId = R.drawable.form_warning;
			} else {
				imageResId = IconFactory.getResourceId(item.getImageName());
			}
		}
        if (imageResId != -1) {
            holder.icon.setImageResource(imageResId);
        } else {
            // Clearing the drawable stops a recycled row from showing the previous item's icon.
            holder.icon.setImageDrawable(null);
        }
        // Inbox rows show the raw priority, e.g. "Priority 2".
        if (isInbox) {
			holder.priority.setVisibility(View.VISIBLE);
			holder.priority.setText("Priority " + item.getPriority());
        }else if (uk.co.dralaza.mobile.ui.MainMenuScreen.inSentFolder() && item.getDocumentId().length()>0){
        	//If in sent folder and the item has a document id
        	String textToShow = "Unknown";	
        	String color = "<font color=0x000000>";
        	// Status 1 and 2 add the manager's status string to their label. Status 3 and any
        	// other value keep the text "Unknown" and change only the colour.
        	int status = SentFolderStatusManager.getInstance().getStatusOfItem(item.getDocumentId());
        	
	    	if(status == 0){
	    		textToShow = "Unknown";
	    		color = "<font color=0x000000>";
	    		
	    	}else if(status == 1){
	    		//RECIEVED
	    		textToShow =" Received " + SentFolderStatusManager.getInstance().getStatusStringOfItem(item.getDocumentId());
	    		//Green
	    		color = "<font color=0x00ff00>";
	    	}else if(status == 2){
	    		//ERROR
	    		textToShow =" Error " + SentFolderStatusManager.getInstance().getStatusStringOfItem(item.getDocumentId());
	    		//Red
	    		color = "<font color=0xff0000>";
	    	}else if(status == 3){
	    		//Orange
	    		color = "<font color=0xffc2000>";
	    	}else{
	    		//Red
	    		color = "<font color=0xff0000>";
	    	}
	    	
	    	// E.g. status 1 gives "Status: " in black, followed by " Received <status string>" in
	    	// green.
	    	textToShow = "<font color=0x000000>Status: </font>" + color + textToShow + "</font>";
	    	holder.priority.setVisibility(View.VISIBLE);
	    	holder.priority.setText(Html.fromHtml(textToShow));
    	}else{
			// Rows that are neither inbox rows nor sent items with a document id hide the line
			// entirely.
			holder.priority.setVisibility(View.GONE);
		}
        if (showCheckboxes) {
            // The old listener is dropped before `setChecked`, so restoring a recycled row's state
            // cannot mark the item that row showed before. The old touch delegate is removed for
            // the same reason.
            holder.checkbox.setOnCheckedChangeListener(null);
            view.setTouchDelegate(null);
            if (item.isMarkable()) {
                holder.checkbox.setVisibility(View.VISIBLE);
                // Not focusable, so the checkbox does not take focus away from the list row.
                holder.checkbox.setFocusable(false);
                holder.checkbox.setChecked(item.isMarked());
                holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                        item.setMarked(isChecked);
                    }
                });
                // Stretch the touchbounds of the checkbox a bit into the adjacent white space to reduce the chance of users touching the item but not touching the checkbox.
                final ViewHolder holder2 = holder;
                final View view2 = view;
                // Posted to run after layout, because the checkbox hit rect is only known once the
                // row has been measured and placed.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        final Rect r = new Rect();
                        holder2.checkbox.getHitRect(r);
                        // E.g. at density 1.5, 30 dips becomes 45 px added on every side.
                        final int extend = (int) (CHECKBOX_TOUCH_EXTEND * activityContext.getResources().getDisplayMetrics().density);
                        r.top -= extend;
                        r.bottom += extend;
                        r.left -= extend;
                        r.right += extend;
                        final TouchDelegate touchDelegate = new TouchDelegate(r, holder2.checkbox);
                        view2.setTouchDelegate(touchDelegate);
                    }
                });
            } else {
                // INVISIBLE keeps the checkbox's space so unmarkable rows stay aligned with
                // markable ones; GONE is used only when checkboxes are off.
                holder.checkbox.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.checkbox.setVisibility(View.GONE);
        }
        if (showTags) {
            holder.tags.setVisibility(View.VISIBLE);
            // The tags container must have at least `Tag.getCount()` children, and child i shows
            // the tag with id i.
            for (int i = 0; i < Tag.getCount(); i++) {
                final View tagView = holder.tags.getChildAt(i);
                final Tag t = Tag.getById(i);
                if (item.hasTag(t)) {
                    tagView.setVisibility(View.VISIBLE);
                    tagView.setBackgroundColor(t.getColourHint());
                } else {
                    tagView.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            holder.tags.setVisibility(View.GONE);
        }

        // Calculate whether or not the item should be enabled and adjust the color of the text accordingly.
        if(item.supportsDisabling()) {
            // Compares the item's start time with now in milliseconds. A start time in the future
            // disables the item and greys its text; otherwise it is enabled and drawn in black.
            final boolean shouldBeDisabled = item.startTime() > Calendar.getInstance().getTime().getTime();
            if(shouldBeDisabled) {
                item.setEnabled(false);
                if (holder.mainCaption != null) {
                    holder.mainCaption.setTextColor(Color.rgb(178, 178, 178));
                }
                if (holder.subCaption != null) {
                    holder.subCaption.setTextColor(Color.rgb(178, 178, 178));
                }
            } else {
                item.setEnabled(true);
                if (holder.mainCaption != null) {
                    holder.mainCaption.setTextColor(Color.rgb(0, 0, 0));
                }
                if (holder.subCaption != null) {
                    holder.subCaption.setTextColor(Color.rgb(0, 0, 0));
                }
            }
        }

        return view;
    }

}
