package uk.co.dralaza.mobile.components;

import java.util.Enumeration;
import java.util.TimerTask;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.events.HiddenStatusListener;
import uk.co.dralaza.mobile.ui.Form;
import uk.co.dralaza.mobile.ui.Observable;
import uk.co.dralaza.mobile.ui.Observer;
import uk.co.dralaza.mobile.ui.UserActionSource;
import uk.co.dralaza.mobile.ui.components.ComponentPeer;
import uk.co.dralaza.mobile.workmobile.WMSyncManager;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.evaluator.Logical;

/**
 * Abstract data model to link a ComponentPeer to a specific component
 * implementation
 *
 */
public abstract class ComponentModel extends UserActionSource {
    // -----------------------------------------------------------------------
    // PUBLIC FINALS
    // -----------------------------------------------------------------------

    /**
     * Maximum length for fields.
     */
    public static final int MAX_FIELD_LENGTH = 4000;

    // -----------------------------------------------------------------------
    // INNER TYPES
    // -----------------------------------------------------------------------
    private static class HiddenExpressionObserver implements Observer {
        private final ComponentModel owner;

        // -----------------------------------------------------------------------
        // CONSTRUCTOR
        // -----------------------------------------------------------------------
        public HiddenExpressionObserver(ComponentModel owner) {
            this.owner = owner;
        }

        @Override
        public void update(Observable caller, Object data) {
        	// Any NullPointerException thrown inside is swallowed, and the hidden status is then
        	// left unchanged.
        	try {
            if (owner == null) {
                return;
            }
            boolean newHiddenStatus;

            if ((data == null) || !(data instanceof Logical)) {
                // An evaluator Error is logged at level 900. Any other non-Logical result is
                // logged at level 1000.
                if ((data != null) && (data instanceof uk.co.dralaza.mobile.workmobile.evaluator.Error)) {
                    Application.log(900, "Hidden expression evaluation result was an error. Defaulting to visible. Field ID: " + owner.getId(), null);
                } else {
                    Application.log(1000, "Hidden expression evaluation result of the wrong type! Received " + ((data != null) ? data.getClass() : null) + ", expected " + Logical.class + ". Defaulting to visible. Field ID: " + owner.getId(), null);
                }
                newHiddenStatus = false;
            } else {
                newHiddenStatus = ((Logical) data).getValue();
            }
            owner.setHidden(newHiddenStatus);
        	} catch (NullPointerException callNullException) {}            
        }

        @Override
        public void updateLite(Observable caller, Object data) {
            // Lite updates are handled exactly like full ones.
            update(caller, data);
        }
    }

    // -----------------------------------------------------------------------
    // PRIVATE MEMBERS
    // -----------------------------------------------------------------------
    private Form form;
    /**
     * A model has at most one peer at a time; setNativePeer enforces this.
     */
    private ComponentPeer peer;
    private final Vector hiddenListeners = new Vector();
    protected String xmlCode = ""; // take out the XMLCode name
    protected String uniqueName = ""; // take out the uniqueName name

	/*
	* Unique ID number for each component type
	*/ 
	public int TYPE_ID = -1; //Default is -1 if it does not specify in the Xcomponent class TYPE_ID
	
	
    // -----------------------------------------------------------------------
    // PROTECTED MEMBERS
    // -----------------------------------------------------------------------
    private final ComponentDefinition definition;
    private final String id;
    private final int idInt;
    protected final String caption;

    /**
     * Current hidden status of this component. True if it should not be
     * displayed, false if it should be.
     */
    private boolean hidden;

    /**
     * Expression helper for evaluating which determines if the component should
     * display or not.
     */
    private final ExpressionHelper hiddenExpressionHelper;
    private final boolean captionVisible;

    // -----------------------------------------------------------------------
    // CONSTRUCTOR
    // -----------------------------------------------------------------------
    public ComponentModel(ComponentDefinition definition) {
        this.definition = definition;

        this.id = this.definition.getString(ComponentDefinition.DEF_ID);
        int idTempInt = 0;

        // An empty id or one that is not a number leaves idInt at 0. A null id reaches parseInt,
        // which throws, and that is caught and logged. For example, "42" gives 42, while "4a"
        // gives 0 and a log entry.
        if (!"".equals(id)) {
            try {
                idTempInt = Integer.parseInt(id);
            } catch (Exception e) {
                Application.log(1000, "Invalid field id: " + '"' + id + '"', null);
            }
        }

        this.idInt = idTempInt;
        this.caption = this.definition.getString(ComponentDefinition.DEF_CAPTION);
        this.uniqueName = this.definition.getString( ComponentDefinition.UNIQUE_NAME);
        this.xmlCode = this.definition.getString( ComponentDefinition.XML_CODE);

        // While syncing, the definition's hidden flag and expression are ignored: the component is
        // visible, has no expression, and shows its caption.
        if (!WMSyncManager.isSyncing()) {
            this.hidden = this.definition.getBoolean(ComponentDefinition.DEF_HIDDEN);
            hiddenExpressionHelper = ExpressionHelper.createIfValid(this.definition.getString(ComponentDefinition.DEF_HIDDEN_EXPRESSION), this);
            if (hiddenExpressionHelper != null) {
                // The observer keeps the hidden flag in step with every new evaluation result.
                hiddenExpressionHelper.add(new HiddenExpressionObserver(this));
            }
            this.captionVisible = this.definition.getBoolean(ComponentDefinition.DEF_CAPTION_SHOW);
        } else {
            this.hidden = false;
            hiddenExpressionHelper = null;
            this.captionVisible = true;
        }
    }

    // -----------------------------------------------------------------------
    // INTERFACE ( PUBLIC )
    // -----------------------------------------------------------------------

    /**
     * WARNING: ONLY APPLICATION CAN CALL THIS.
     */
    public void addHiddenStatusListener(HiddenStatusListener listener) {
        if (!hiddenListeners.contains(listener)) {
            hiddenListeners.addElement(listener);
        }
    }

    /**
     * Removes all dependencies.
     * WARNING: ONLY APPLICATION CAN CALL THIS.
     *
     * @see ExpressionHelper#clearDependencies
     */
    public void clearDependencies() {
        if (hiddenExpressionHelper != null) {
            hiddenExpressionHelper.clearDependencies();
        }
    }

    /**
     * WARNING: ONLY APPLICATION CAN CALL THIS.
     */
    public void createPeer() {
        // Failures are logged rather than thrown, so the caller carries on.
        if (peer != null) {
            try {
                peer.createPeer();
            } catch (Exception e) {
                Application.log(1000, e.getMessage());
            }
        }
    }

    /**
     * DO NOT CALL THIS METHOD DIRECTLY UNLESS YOU KNOW WHAT YOU ARE DOING!
     *
     * <p>
     * Releases any native peer objects.
     * </p>
     *
     * <p>
     * Note that this method only disposes the peers. It
     * DOES NOT remove them from the model! If this is desired, you can call
     * removePeer().
     * </p>
     *
     * <p>
     * WARNING: ONLY APPLICATION CAN CALL THIS.
     * </p>
     */
    public final void disposePeer() {
        if (peer != null) {
            // The peer stays assigned, so setNativePeer still refuses a new one until removePeer
            // is called.
            peer.disposePeer();
        }
    }

    public String getCaption() {
        // A hidden caption gives "" with no decoration. A visible one gets the subclass's
        // decoration appended.
        return (captionVisible ? caption + this.getCaptionDecoration() : "");
    }

    protected String getCaptionDecoration() {
        return "";
    }

    public final String getComponentName(boolean useUniqueName) {
    		// Returns the raw caption even when the caption is hidden.
    		if(useUniqueName){
    			return uniqueName;
    		} else {
    			return caption;
    		}
    }  
    
    public final ComponentDefinition getDefinition() {
        return definition;
    }

    public final Form getForm() {
        return form;
    }

    /**
     * Returns the hidden expression, or an empty string if there is none.
     */
    public final String getHiddenExpressionString() {
        return (hiddenExpressionHelper != null) ? hiddenExpressionHelper.getExpressionString() : "";
    }

    public final String getId() {
        return id;
    }

    public final int getIdInt() {
        return idInt;
    }

    /**
     * WARNING: ONLY APPLICATION CAN CALL THIS.
     */
    public final ComponentPeer getNativePeer() {
        return peer;
    }

    /**
     * Returns the undecorated caption. This may be a different value to what is
     * returned by getCaption depending on the component.
     */
    public final String getUndecoratedCaption() {
        return caption;
    }

    public String getUndecoratedCaptionForDisplay() {
        return (captionVisible ? caption : "");
    }
    
 	public String getUniqueName(){
 		return uniqueName;
 	}
 	
 	public String getXMLCode(){
 		return xmlCode;
 	}
    
    /**
     * Initialises any dependencies.
     *
     * <p>
     * WARNING: ONLY APPLICATION CAN CALL THIS.
     * </p>
     *
     * @see ExpressionHelper#setupDependencies
     */
    public void initDependencies() {
        if (hiddenExpressionHelper != null) {
            hiddenExpressionHelper.setupDependencies();
        }
    }

    public final boolean isHidden() {
        return hidden;
    }

    /**
     * Repeats the evaluation and updates observers if the value has changed.
     */
    public final void refreshHiddenExpression() {
        if (hiddenExpressionHelper != null) {
            hiddenExpressionHelper.refreshResult();
        }
    }

    /**
     * WARNING: ONLY APPLICATION CAN CALL THIS.
     */
    public void removeHiddenStatusListener(HiddenStatusListener listener) {
        hiddenListeners.removeElement(listener);
    }

    /**
     * WARNING: ONLY APPLICATION CAN CALL THIS.
     */
    public void removePeer() {
        // Unregisters the peer from hidden-status events but does not dispose it.
        if (peer != null) {
            try {
                removeHiddenStatusListener(peer);
            } catch (Exception e) {
            }
        }
        peer = null;
    }

    /**
     * WARNING: ONLY APPLICATION CAN CALL THIS.
     */
    public final void setForm(Form form) {
        // The same form may be set again, but any other form, including null, throws once a form
        // is set.
        if (this.form != null && this.form != form) {
            throw new IllegalStateException("Already belongs to a form!");
        }
        this.form = form;
    }

    /**
     * Update the hidden flag. This will update all listeners.
     *
     * @param newHidden The new hidden status flag. If true, the field is not to
     *                  be displayed. If false, the field is to be displayed.
     */
    public final void setHidden(boolean newHidden) {
        // Only a real change is stored and notified. The flag is updated before listeners run, so
        // isHidden already returns the new value.
        if (hidden != newHidden) {
            hidden = newHidden;
            final boolean newHidden1 = newHidden;
            Runnable uiTask = new Runnable() {
                @Override
                public void run() {
                    // Notify listeners that the status has changed
                    boolean notificationErrorOccurred = false;
                    // One listener failing does not stop the others from being notified.
                    for (Enumeration e = hiddenListeners.elements(); e.hasMoreElements();) {
                        try {
                            ((HiddenStatusListener) e.nextElement()).onHiddenChanged(newHidden1);
                        } catch (Exception exc) {
                            notificationErrorOccurred = true;
                        }
                    }
                    // Handle notification errors by trying again in (as a
                    // timer) about 100ms
                    if (notificationErrorOccurred) {
                        // After any failure, every listener is notified once more about 100 ms
                        // later. Failures in that retry are ignored.
                        TimerTask retryTask = new TimerTask() {
                            @Override
                            public void run() {
                                Runnable uiTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        for (Enumeration e = hiddenListeners.elements(); e.hasMoreElements();) {
                                            try {
                                                ((HiddenStatusListener) e.nextElement()).onHiddenChanged(newHidden1);
                                            } catch (Exception exc2) {
                                            }
                                        }
                                    }
                                };
                                // The retry runs directly when it is already on the UI thread and
                                // is queued otherwise.
                                if (Application.getDisplayManager().isUIThread()) {
                                    uiTask.run();
                                } else {
                                    Application.getDisplayManager().runUITask(uiTask);
                                }

                            }
                        };
                        Application.getDisplayManager().startTimer(retryTask, 100);
                    }
                }
            };
            // On iOS, run directly when already on the UI thread
            if (WorkMobile.isCn1IOS && Application.getDisplayManager().isUIThread()){
            	uiTask.run();
            	return;
            } 
            Application.getDisplayManager().runUITask(uiTask);
        }
    }

    /**
     * WARNING: ONLY APPLICATION CAN CALL THIS.
     */
    public void setNativePeer(ComponentPeer peer) {
        // Throws while a peer is assigned; call removePeer first to replace it.
        if (this.peer != null) {
            throw new IllegalStateException("This model already has a peer assigned.");
        }
        this.peer = peer;
        // The peer automatically receives hidden-status changes.
        addHiddenStatusListener(peer);
    }
}
