package uk.co.dralaza.mobile.components;

import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.events.ItemListListener;
import uk.co.dralaza.mobile.ui.components.ComponentPeer;
import uk.co.dralaza.mobile.utils.Strings;
import uk.co.dralaza.mobile.workmobile.SegmentDataInfo;
import uk.co.dralaza.mobile.workmobile.WMSyncManager;
import uk.co.dralaza.mobile.workmobile.evaluator.Text;

/**
 * Segment Model
 */
public final class SegmentModel extends DefaultValueComponentModel {
  public static final int ID = 32;

  /**
   * getData falls back to this when the stored value is empty.
   */
  String selectedText = null;

  /**
   * Listeners notified when the displayed items change.
   */
  private final Vector/*<ItemListListener>*/ itemListListeners = new Vector();

  /**
   * The zero based index of the selected segment.
   */
  private int selectedIndex = -1;

  String defaultValue2 = null;
  int defaultSelectedIndex = -1;

  ComponentDefinition cDef;

  /** the segments */
  protected SegmentDataInfo[] items;

  public SegmentModel(ComponentDefinition definition) {
    super(definition);

    // Set even while syncing, so getData never starts from a null value.
    data = new Text("");

    cDef = definition;
    defaultValue2 = definition.getString("Default");

    // While syncing, items stays null, getItemCount returns 0 and no default is selected.
    if (!WMSyncManager.isSyncing()) {
      String[] segs = definition.getStringArray("Segments");

      items = new SegmentDataInfo[segs.length];
      for (int i = 0; i < segs.length; i++) {
        SegmentDataInfo info = new SegmentDataInfo();
        info.internaliseFromString(segs[i]);
        items[i] = info;

        if (info.selected == 1) {
          selectedIndex = i;
        }
      }

      defaultSelectedIndex = -1;
      boolean missingIcon = false;
      // defaultSelectedIndex ends as the last segment with a non-zero selected flag. It overrides
      // the index found in the loop above.
      for (int i = 0; i < items.length; i++) {
        if (items[i].iconId == 0) {
          missingIcon = true;
        }
        if (items[i].selected != 0) {
          defaultSelectedIndex = i;
        }
      }

      // Icons are all or nothing: one segment with iconId 0 clears the icons of all the others.
      if (missingIcon) {
        // If any segment lacks an icon, drop the icons from all of them
        for (int i = 0; i < items.length; i++) {
          items[i].iconId = 0;
        }
      }

      if (defaultSelectedIndex != -1) {
        setSelectedIndex(defaultSelectedIndex);
      }
    }
  }

  /**
   * Adds an item list listener to be notified when the displayed items must change.
   * @param il the listener
   */
  public final void addItemListListener(ItemListListener il) {
    if (!itemListListeners.contains(il)) {
      itemListListeners.addElement(il);
    }
  }

  @Override
  protected void clearValue() {
    super.clearValue();
    data = new Text("");
    selectedText = null;
    selectedIndex        = -1;
    // Clearing restores the default selection, while the stored data stays "".
    if (defaultSelectedIndex != -1) {
      // There is a default selected
      setSelectedIndex(defaultSelectedIndex);
    }
  }

  @Override
  public String getData() {
    String toReturn = super.getData();
    if (toReturn.length() == 0) {
      if (selectedText != null)
        // its probably because we saved them as the caption rather than the actual value!
        toReturn = selectedText;
    }
    return toReturn;
  }

  public String getDefaultValue() {
    return defaultValue2;
  }

  /**
   * Gets the <code>SegmentDataInfo</code> for display at the specified index.
   * @param index the zero based index of the item to find.
   * @return the Item
   */
  public SegmentDataInfo getItem(int index) {
    // -1 yields a blank item; any other index outside items throws ArrayIndexOutOfBoundsException.
    if (index == -1)
      return new SegmentDataInfo();
    else
      return items[index];
  }

  /**
   * Gets the number of items currently displayed on the UI.
   * @return the number of items.
   */
  public int getItemCount() {
    if (items == null) {
      return 0;
    } else {
      return items.length;
    }
  }

  @Override
  public final Class getReturnedDataType() {
    return Text.class;
  }

  @Override
  public final String getReturnedDataTypeString() {
    return "text";
  }

  /**
   * Gets the zero based index of the selected segment.
   * @return the index or -1 if no segment is selected.
   */
  public int getSelectedIndex() {
    return selectedIndex;
  }

  public void onUserDataEntered(String newValue) {
    setData(newValue);
    // Set after setData, so it stays set even when newValue matches no segment.
    userEdited = true;
  }

  /**
   * Removes an item list listener.
   * @param il the observer.
   */
  public final void removeItemListListener(ItemListListener il) {
    itemListListeners.removeElement(il);
  }

  @Override
  public void setData(String newValue) {
    // An empty value re-applies the text of the current selection, if there is one.
    if (newValue != null && newValue.length() <= 0) {
      if (selectedIndex != -1) {
        SegmentDataInfo added = getItem(selectedIndex);
        this.setValidatedData(new Text(added.text), new ObservableComponent.ValueChangedArgs(this));
      }
    } else {
      // "%20" is decoded on both sides before comparing. The first segment whose caption or text
      // matches wins, and a caption match is checked first. A caption match stores that segment's
      // text. A value matching no segment leaves the data and selection unchanged.
      newValue = Strings.replaceAll(newValue, "%20", " ");
      for (int i = 0; i < getItemCount(); i++) {
        String cap = Strings.replaceAll(getItem(i).caption, "%20", " ");
        String txt = Strings.replaceAll(getItem(i).text,    "%20", " ");
        
        if (cap.length() > 0) {
          if (cap.compareTo(newValue) == 0) {
            setSelectedIndex(i);
            SegmentDataInfo added = getItem(i);

            this.setValidatedData(new Text(added.text), new ObservableComponent.ValueChangedArgs(this));
            break;
          }
        }
        if (txt.compareTo(newValue) == 0) {
          setSelectedIndex(i);
          this.setValidatedData(new Text(newValue), new ObservableComponent.ValueChangedArgs(this));
          break;
        }
      }
    }

  }

  @Override
  public void setNativePeer(ComponentPeer nativePeer) {
    super.setNativePeer(nativePeer);
    if (nativePeer instanceof ItemListListener) {
      itemListListeners.addElement(nativePeer);
    }
  }

  public void setSelectedIndex(int idx) {
    selectedIndex = idx;
  }


  /**
   *
   * @param caption The caption to be displayed
   * @param index The segment NUMBER we've selected
   */
  public void setSelectedValue(String caption, int index) {
    // selectedText ends as the segment's text, not the caption.
    selectedText = caption;

    String q = caption;
    if (caption == null) q = "";

    selectedText = getItem(index).text;
    // setData runs before the new index is set. A null or empty caption therefore re-applies the
    // previously selected segment.
    setData(q);
    setSelectedIndex(index);
  }


}
