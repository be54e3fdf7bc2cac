/*
 * Button that jumps to a linked page of its form and describes that page. The page index comes
 * from the definition, getTitleText looks up the caption of the matching page break, and labels
 * collects the text of the linked explorer labels for display.
 */
package uk.co.dralaza.mobile.components;

import java.util.Enumeration;

import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.events.ButtonTextListener;
import uk.co.dralaza.mobile.ui.Form;
import uk.co.dralaza.mobile.ui.components.ComponentPeer;
import uk.co.dralaza.mobile.workmobile.evaluator.DataType;

public final class ExplorerButtonModel extends ButtonModel {
    public static final int ID = -2;
    
    private String[] explorerLabelIds;
    private int linkedPageIndex;
    
    private final Vector buttonTextListeners = new Vector();

    public ExplorerButtonModel(ComponentDefinition documentDefinition) {
        super(documentDefinition);
        this.TYPE_ID = ID;
        // Set to -1 when the definition has no LinkedPageIndex.
        linkedPageIndex = documentDefinition.isValueDefined("LinkedPageIndex")
                    ? documentDefinition.getInt("LinkedPageIndex") : -1;
        
        explorerLabelIds = documentDefinition.getStringArray("ExplorerLabelIds");
    }
    
    public void addButtonTextListener(ButtonTextListener btl) {

        if (!buttonTextListeners.contains(btl)) {
            buttonTextListeners.addElement(btl);
        }
    }

    /**
     * Button text and command text are both the caption.
     */
    public String getButtonText() {
        return (getCaption());
    }

    public String getCommandText() {
        return (getCaption());
    }

    public void onButtonTriggered() {
        getForm().jumpToPage(getLinkedPageIndex());
    }
    
    public int getLinkedPageIndex() {
        return linkedPageIndex;
    }
    
    /**
     * Counts page breaks in form order and returns the caption of the break whose count equals
     * linkedPageIndex. With index 2, the second page break's caption is used. An index below 1 or
     * beyond the number of breaks matches nothing, and the button's own caption is returned.
     */
    public String getTitleText() {
        Form form = getForm();
        
        if (form != null) {
            Vector components = form.getComponentVector();
            if (components != null && components.size() > 0) {
                int pageBreakCounter = 0;
                int i = 0;
                while (i < components.size()) {
                    ComponentModel component = (ComponentModel) components.elementAt(i);
                    if (component instanceof PageBreakModel) {
                        ++pageBreakCounter;
                        if (pageBreakCounter == linkedPageIndex) {
                            return component.getCaption();
                        }
                    }
                    ++i;
                }
            }
        }
        
        return getCaption();
    }
    
    /**
     * Collects label data in the order the ids are defined. Hidden labels, labels whose display
     * text is the empty string and labels whose expression has produced no data are skipped.
     */
    public Enumeration labels() {
        Vector rawLabels = new Vector(explorerLabelIds.length);
        for (int i = 0; i < explorerLabelIds.length; ++i) {
            ExplorerLabelModel elm = (ExplorerLabelModel) getForm().getComponentByID(explorerLabelIds[i]);
            if (!elm.isHidden() && !"".equals(elm.getDisplayText())) {
                
                DataType[] data = elm.getExpression().getData();
                String text = elm.getData();
                if (data != null && data.length > 0) {
                    rawLabels.addElement(text);
                }
            }
        }
        return rawLabels.elements();
    }

    public void removeButtonTextListener(ButtonTextListener btl) {
        buttonTextListeners.removeElement(btl);
    }
    
    public void setNativePeer(ComponentPeer peer) {
        super.setNativePeer(peer);
        if (peer instanceof ButtonTextListener) {
            addButtonTextListener((ButtonTextListener)peer);
        }
    }
}
