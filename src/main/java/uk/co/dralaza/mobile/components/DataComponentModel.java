/*
 * Holds a form field's typed value and tells other code when it changes. Values arrive through
 * setValidatedData or setDataByReturnedType, pass through the normaliseData hook, and reach
 * applyData, which stores them and calls fireValueChanged. That method notifies registered
 * Observers through the helper, then the ObservableDataListeners, on or off the UI thread
 * depending on the iOS flag. The required flag comes either from a fixed definition value or from
 * a required expression with its own observer, and setRequired pushes changes to
 * RequiredStatusListeners. Two static fields, shared by every instance, mark which model started
 * the current notification chain.
 */
package uk.co.dralaza.mobile.components;

import java.util.Enumeration;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.components.events.ObservableDataListener;
import uk.co.dralaza.mobile.components.events.RequiredStatusListener;
import uk.co.dralaza.mobile.ui.DisplayManager;
import uk.co.dralaza.mobile.ui.Form;
import uk.co.dralaza.mobile.ui.Observer;
import uk.co.dralaza.mobile.ui.components.ComponentPeer;
import uk.co.dralaza.mobile.workmobile.FormCopier;
import uk.co.dralaza.mobile.workmobile.WMSyncManager;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.evaluator.DataType;
import uk.co.dralaza.mobile.workmobile.evaluator.Logical;
import uk.co.dralaza.mobile.workmobile.evaluator.Map;
import uk.co.dralaza.mobile.workmobile.evaluator.Text;

public abstract class DataComponentModel extends ComponentModel implements ObservableComponent, ComponentWithRequiredProperty {
    public static final int MAX_DATA_TEXT_SIZE = 4096;
    protected DataType data;
    final private ObservableComponentHelper ocHelper = new ObservableComponentHelper(this);
    private boolean required;
    private final Vector requiredStatusListeners = new Vector();
    private final Vector observableDataListeners = new Vector();
    /**
     * Null when the model was built during a sync or the definition's RequiredExpression is not
     * valid; every use checks for null.
     */
    private final ExpressionHelper requiredExpressionHelper;
    /**
     * Shared across all models. The first model to start a notification sets it, and models
     * notified inside that chain leave it alone, so only the outermost sender clears it. For
     * example, if A fires and an observer makes B fire, B finds the flag set and does not claim
     * it. At its end B sees that notifyingModel is A, so the flag stays set until A finishes.
     */
    static public boolean notificationsTakingPlace = false;
    static DataComponentModel notifyingModel;


    public DataComponentModel(ComponentDefinition documentDefinition) {
        super(documentDefinition);
        // While syncing, no required expression is parsed and the field is never required, so no
        // required-expression dependencies exist for these models.
        if (!WMSyncManager.isSyncing()) {
            String requiredExpressionString = documentDefinition.getString("RequiredExpression");
            requiredExpressionHelper = ExpressionHelper.createIfValid(requiredExpressionString, this);
            if (requiredExpressionHelper != null) {
                requiredExpressionHelper.add(new ComponentWithRequiredProperty.RequiredExpressionObserver(this));
                // An expression containing PGET sets a form-wide flag through
                // Form.setSubformParentRequiredDependancy.
                if (requiredExpressionHelper.getExpressionString().indexOf("PGET") != -1) {
                    Form.setSubformParentRequiredDependancy(true);
                }
            } else {
                // Without a valid expression the fixed Required value from the definition is used.
                required = documentDefinition.getBoolean("Required");
            }
        } else {
            requiredExpressionHelper = null;
            required = false;
        }
    }
    
    protected final boolean hasObservers() {
        return this.ocHelper.hasObservers();
    }

    final public void add(Observer observer) {
        ocHelper.addObserver(observer);
    }

    final public void addRequiredStatusListener(RequiredStatusListener rsl) {

        if (!requiredStatusListeners.contains(rsl)) {
            requiredStatusListeners.addElement(rsl);
        }
    }

    public String getCaptionDecoration() {
        return required ? "*" : "";
    }

    /**
     * Returns the empty string, not null, when no value has been set.
     */
    public String getData() {
        if (data != null) {
            return data.toString();
        }
        
        return "";
    }

    public DataType getObservableData() {
        return this.data;
    }

    final public String getRequiredExpression() {
        if (requiredExpressionHelper != null) {
            return requiredExpressionHelper.getExpressionString();
        } else {
            return "";
        }
    }

    /**
     * Hook run on each incoming value before applyData; the base version returns it unchanged.
     */
    protected DataType normaliseData(DataType data) {
        return data;
    }

    // Notifies observers and data listeners that the value has changed.
    protected void fireValueChanged(ValueChangedArgs e) {
        
        if (e == null) {
            throw new NullPointerException("vcArgs");
        }

        // The history entry is pushed before observers run and popped after them, so it lists this
        // model only during its own observer notification.
        e.pushHistory(this);

        if (!notificationsTakingPlace) {
            notificationsTakingPlace = true;
            notifyingModel = this;
        }

        ocHelper.notifyObservers(e);

        e.popHistory();
        
        DisplayManager.setBlockKeyboardKill(true);

        // On iOS outside a form copy, listeners are called in order on the current thread. Each
        // call is moved to the UI thread with a blocking task when the caller is elsewhere, and a
        // null value or a null listener is skipped. During a form copy on iOS, no data listener is
        // called.
        if (WorkMobile.isCn1IOS && !FormCopier.getInstance().inCopy){
            Runnable r = new Runnable() {
                
                public void run() {
                    try {
                        if(data!=null){
    
                            Enumeration iter = observableDataListeners.elements();
                            while (iter.hasMoreElements()) {
                                final ObservableDataListener odl = (ObservableDataListener) iter.nextElement();
                                if (odl != null) {
        
                                    if (!Application.getDisplayManager().isUIThread()) {
                                        Runnable run = new Runnable() {
                                            
                                            public void run() {
                                                odl.onObservableDataChanged(data);
                                            }
                                        };
                                        Application.getDisplayManager().runUITaskBlocking(run);
                                    } else {
                                        odl.onObservableDataChanged(data);
                                    }
                                }
                            }
                        }
                    } catch (Throwable ex) {
                        // A Throwable ends the loop, so the remaining listeners are not called;
                        // the dialogue is cleared unless a form copy is running.
                        if (!FormCopier.getInstance().inCopy) {
                            Application.getDisplayManager().clearDialogue();
                        }
                    }
                }
            };
            
            r.run();
        } else {
            // On other platforms the whole listener loop is handed to runUITask as one task. A
            // Throwable from any listener stops the rest and clears the dialogue.
            Application.getDisplayManager().runUITask(new Runnable() {
                
                public void run() {
                    try {
                        Enumeration iter = observableDataListeners.elements();
                        while (iter.hasMoreElements()) {
                            ObservableDataListener odl = (ObservableDataListener) iter.nextElement();
                            odl.onObservableDataChanged(data);
                        }
                    } catch (Throwable x) {
                        Application.getDisplayManager().clearDialogue();
                    }
                }
            });
        }

        // Only the model that claimed the chain releases it, after its observers and its
        // data-listener dispatch; nested senders leave it set.
        if (notificationsTakingPlace && notifyingModel == this) {
            notificationsTakingPlace = false;
            notifyingModel = null;
        }
    }

    public void initDependencies() {
        super.initDependencies();
        if (requiredExpressionHelper !=null) {
            requiredExpressionHelper.setupDependencies();
        }
    }

    final public boolean isRequired() {
        return required;
    }

    /**
     * Same history and ownership handling as fireValueChanged, but observers are told through
     * notifyObserversNoUiUpdate and no data listeners are called.
     */
    protected void notifyObserversWithoutUi(ValueChangedArgs vcArgs) {
        if (vcArgs == null) {
            throw new NullPointerException("vcArgs");
        }

        vcArgs.pushHistory(this);

        if (!notificationsTakingPlace) {
            notificationsTakingPlace = true;
            notifyingModel = this;
        }

        ocHelper.notifyObserversNoUiUpdate(vcArgs);

        vcArgs.popHistory();

        if (notificationsTakingPlace && notifyingModel == this) {
            notificationsTakingPlace = false;
            notifyingModel = null;
        }

    }

    protected void applyData(final DataType normalisedData, final ValueChangedArgs vc) {

        if (normalisedData == null) {
            throw new NullPointerException("normalisedData");
        }

        // A value equal to the current one is dropped. The listed model types are the exception:
        // they always store the value and fire again, even when nothing changed.
        if (!normalisedData.equals(data)
                || this instanceof TimeModel 
                || this instanceof NumberBoxModel
                || this instanceof MediaProducerComponent ||  this instanceof PhotoModel || this instanceof SignatureModel 
                || this instanceof FormattedTextViewModel) {
            // The field is assigned on the calling thread before any notification, so observers
            // read the new value.
            data = normalisedData;
            if (WorkMobile.isCn1IOS) {
                // On iOS, when off the UI thread and not syncing, notification waits for the UI
                // thread through a blocking task; otherwise it runs directly.
                if (!Application.getDisplayManager().isUIThread() && !WMSyncManager.isSyncing()) {
                    Runnable r = new Runnable() {
                        
                        public void run() {
                            fireValueChanged(vc);
                        }
                    };
                    Application.getDisplayManager().runUITaskBlocking(r);
                } else {
                    fireValueChanged(vc);
                }
            } else {
                fireValueChanged(vc);
            }
        }
    }

    /**
     * Sets the value with no equality check, no normalisation and no notification of observers or
     * listeners.
     */
    protected void storeData(final DataType normalisedData) {

        if (normalisedData == null) {
            throw new NullPointerException("normalisedData");
        }

        data = normalisedData;
    }

    protected abstract void clearValue();

    /**
     * Clears through the subclass's clearValue with the shared update-block flag raised, then puts
     * back whatever the flag was before. A clear nested inside another blocked section therefore
     * leaves the flag raised.
     */
    public void clearData() {

       boolean block = ObservableComponentHelper.getBlockUpdateNotifications();

       ObservableComponentHelper.setBlockUpdateNotifications(true);

       try {

            DataType oldData = this.data;
            clearValue();

            // A change is fired only when both the old and the new value are non-null and differ,
            // so clearing from or to null fires nothing. For example, a value going from "abc" to
            // "" fires, while a field whose value was null fires nothing.
            if (this.data != null && oldData != null && !this.data.equals(oldData)) {
                if (WorkMobile.isCn1IOS && !Application.getDisplayManager().isUIThread()) {

                    Runnable r = new Runnable() {
                        
                        public void run() {
                            fireValueChanged(new ValueChangedArgs(DataComponentModel.this));
                        }
                    };
                    Application.getDisplayManager().runUITaskBlocking(r);
                } else {
                    fireValueChanged(new ValueChangedArgs(this));
                }
            }

        } catch (NullPointerException ne) {
        }

        // Reached both on normal completion and after a swallowed NullPointerException.
        ObservableComponentHelper.setBlockUpdateNotifications(block);
    }

    /**
     * Re-notifies observers with caller-supplied args, without pushing history or claiming the
     * notification chain. On iOS the call is queued with runUITask instead of being made inline.
     */
    final public void notifyObservers(final ValueChangedArgs vcArgs) {
        if (ocHelper != null) {

            if (WorkMobile.isCn1IOS) {
                Runnable r = new Runnable() {
                    
                    public void run() {
                        ocHelper.notifyObservers(vcArgs);
                    }
                };
                Application.getDisplayManager().runUITask(r);
            } else {
                ocHelper.notifyObservers(vcArgs);
            }
        }
    }

    final public void remove(Observer observer) {
        ocHelper.removeObserver(observer);
    }
    final public void removeRequiredStatusListener(RequiredStatusListener rsl) {
        requiredStatusListeners.removeElement(rsl);
    }

    /**
     * Drafts are restored through setData, so each subclass's override decides how the string
     * becomes a value.
     */
    public void loadData(String draftData) {
        setData(draftData);
    }

    /**
     * Unlike clearData, this calls clearValue with no comparison, no block flag and no change
     * event.
     */
    public void resetData() {
        clearValue();
    }
    
    /**
     * Sends observers a fresh ValueChangedArgs without UI updates, so dependants are told again
     * even though the value has not changed.
     */
    public void resetToReRunNotification(){
        notifyObserversWithoutUi(new ValueChangedArgs(this));
    }

    protected void setData(final String data) {
        if (data != null) {
            
        } else {
            throw new NullPointerException("data cannot be null!");
        }
    }

    /**
     * On iOS the check uses the returned type name; elsewhere it uses the returned class. A value
     * passes when the returned type is a Text type, which accepts anything, or when the value is
     * an instance of the returned class (not on WP8). It also passes when an expression or
     * parseable model receives an evaluator Error.
     */
    protected void setValidatedData(DataType newData, ValueChangedArgs vc) {
        
        if (WorkMobile.isCn1IOS) {
            setDataByReturnedType(newData, vc);
        } else {
            boolean checked = false;
            try {
                if(newData  == null) {
                    throw new NullPointerException("newData");
                } else if ((this.getReturnedDataType() != null && (Text.class.isAssignableFrom (getReturnedDataType()) || (!WorkMobile.isCn1WP8 && getReturnedDataType().isInstance(newData))) || ((this instanceof ExpressionComponentModel || this instanceof ParseableComponentModel) && newData instanceof uk.co.dralaza.mobile.workmobile.evaluator.Error)) == false) {
                throw new IllegalArgumentException
                    ("Data of type \""
                    + newData.getClass().getName()
                    + "\" is not compatible with "
                    + this.getClass().getName());
                }
                checked = true;
                applyData(normaliseData(newData), vc);
            } catch (Exception ex) {
                // An exception from normaliseData or applyData is logged, and the data is not
                // applied again. For any exception from the checks, including that rejection,
                // null is rethrown, data is applied whenever a returned type is set, and nothing
                // happens without one.
                if (checked) {
                    Application.log(900, "Failed to apply data to field " + getId(), ex);
                    return;
                }
                if (newData  == null) {
                    throw new NullPointerException("newData");
                // with a returned data type set, this check always passes
                }else if (this.getReturnedDataType() != null && (Text.class.isAssignableFrom (getReturnedDataType()) | true | (getReturnedDataType().getName().compareTo(newData.getClass().getName())== 0)) == false) {
                    throw new IllegalArgumentException
                        ("Data of type \""
                        + newData.getClass().getName()
                        + "\" is not compatible with "
                        + this.getClass().getName());
                } else if (this.getReturnedDataType() != null){
                    applyData(normaliseData(newData), vc);
                }
            }
        }
    }

    /**
     * Matches the value against the returned type name. "text" accepts Text, Number, Logical or
     * Map and converts any non-Text value to a Text of its toString(); "number", "logical" and
     * "map" accept only their own type, unchanged. Any other pairing, a null value or a null type
     * name applies nothing and raises no error.
     */
    protected void setDataByReturnedType(DataType newData, ValueChangedArgs vc) {
        if (newData == null) {
            return;
        }

        if (this.getReturnedDataTypeString() != null) {
            if (this.getReturnedDataTypeString().compareTo("text") == 0
                    && ((newData instanceof Text) || (newData instanceof uk.co.dralaza.mobile.workmobile.evaluator.Number)
                            || (newData instanceof Logical) || (newData instanceof Map))) {

                if (!(newData instanceof Text)) {
                    newData = new Text(newData.toString());
                }
            } else if (this.getReturnedDataTypeString().compareTo("number") == 0 && newData instanceof uk.co.dralaza.mobile.workmobile.evaluator.Number) {
            } else if (this.getReturnedDataTypeString().compareTo("logical") == 0 && newData instanceof Logical) {
            } else if (this.getReturnedDataTypeString().compareTo("number") == 0 && newData instanceof uk.co.dralaza.mobile.workmobile.evaluator.Number) {
            } else if (this.getReturnedDataTypeString().compareTo("map") == 0 && newData instanceof Map) {
            } else {
                return;
            }

            // Accepted values still pass through normaliseData and applyData, so equality
            // filtering and notification still apply.
            applyData(normaliseData(newData), vc);
        }
    }


    /**
     * Duplicates are ignored, so a listener is not called twice for one change.
     */
    public void addObservableDataListener(ObservableDataListener odl) {

        if (!observableDataListeners.contains(odl)) {
            observableDataListeners.addElement(odl);
        }
    }

    public void removeObservableDataListener(ObservableDataListener odl) {
        observableDataListeners.removeElement(odl);
    }

    /**
     * Returns the live data-listener vector, not a copy and not the helper's Observers; changing
     * it changes who is notified.
     */
    public Vector getObservers() {
        return observableDataListeners;
    }
    
    public void clearDependencies(){
        super.clearDependencies();
         if (requiredExpressionHelper != null) {
            requiredExpressionHelper.clearDependencies();
        }
    }

    /**
     * Peers that implement either listener interface are registered automatically and receive
     * later value or required-status changes.
     */
    public void setNativePeer(ComponentPeer peer) {
        super.setNativePeer(peer);
        if (peer instanceof ObservableDataListener) {
            addObservableDataListener((ObservableDataListener)peer);
        }
        if (peer instanceof RequiredStatusListener) {
            addRequiredStatusListener((RequiredStatusListener)peer);
        }
    }

    public void setRequired(final boolean required) {
        // Acts only on a real change; the new value is passed to each required-status listener
        // inside a single runUITask task.
        if (this.required ==! required) {
            this.required = required;

            Application.getDisplayManager().runUITask(new Runnable() {
                
                public void run() {
                    Enumeration iter = requiredStatusListeners.elements();
                    while (iter.hasMoreElements()) {
                        RequiredStatusListener rsl = (RequiredStatusListener) iter.nextElement();
                        rsl.onRequiredChanged(required);
                    }
                }
            });
            
        }
    }


    /**
     * Asks the required expression to re-evaluate; without an expression nothing happens.
     */
    final public void updateRequiredExpression() {
        if (requiredExpressionHelper != null) {
            requiredExpressionHelper.refreshResult();
        }
    }

}
