/*
 * Shows a read-only title block made of two horizontal rows of text: the caption items in large
 * bold type, then the tagline items in plain type. Within each row, the items alternate between
 * the model's primary and secondary colours. The peer is built on first request and has no data to
 * edit.
 */
package uk.co.dralaza.mobile.workmobile.ui.android.components;

import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.dralaza.mobile.components.TitleModel;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;

public class TitlePeer extends AndroidComponentPeer 
  implements uk.co.dralaza.mobile.ui.components.TitlePeer {
  
  /**
   * ORing this into a colour forces it fully opaque. For example, 0x336699 becomes 0xFF336699, so
   * an RGB value with no alpha byte is still visible.
   */
  private static final int FULL_ALPHA = 0xFF000000;
  
  private final TitleModel model;
  private ComponentContainer container;
  private LinearLayout titleContainer;
  private LinearLayout straplineContainer;

  public TitlePeer(TitleModel model, ApplicationWrapper activity) {
    super(activity);
    this.model = model;
  }
  
  private void addItems(String[] items, LinearLayout container, boolean bold) {
    // Add the various components of the title or the strapline to a panel,
    // alternating primary and secondary colours.
    
    for (int ii=0;ii<items.length;ii++) {
      TextView tv = new TextView(getActivity());
      tv.setText(items[ii]);
      int colour;
      // Even indexes (0, 2, …) use the primary colour and odd ones use the secondary colour,
      // starting again at index 0 in each row.
      if ( (ii % 2) == 0 )
        colour = model.getPrimaryColour();
      else
        colour = model.getSecondaryColour();
      tv.setTextColor(colour | FULL_ALPHA);
      if (bold) {
        tv.setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);
        tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        // setTextAppearance replaces the text colour with the style's colour, so the item colour
        // is set again after it.
        tv.setTextColor(colour | FULL_ALPHA);
      }
      container.addView(tv);
    }
  }
  
  public void createPeer() {
    if (container != null)
      return;
    
    container = new ComponentContainer();
    titleContainer = new LinearLayout(getActivity());
    
    addItems(model.getCaptionItems(),titleContainer,true);
    container.addPeerView(titleContainer);
    
    straplineContainer = new LinearLayout(getActivity());
    addItems(model.getTaglineItems(),straplineContainer,false);
    container.addPeerView(straplineContainer);
    
    onHiddenChanged(model.isHidden());
  }
  
  public void disposePeer() {
    container = null;
    titleContainer = null;
    straplineContainer = null;
  }

  public void onUserEditableChanged(boolean editable) {
    // No data
  }

  /**
   * Builds the peer on first use, so the returned container is never null.
   */
  public ComponentContainer getContainer() {
    createPeer();
    return container;
  }
}
