package uk.co.dralaza.mobile.components;

import java.util.Enumeration;

import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.ui.Form;
import uk.co.dralaza.mobile.ui.Observable;
import uk.co.dralaza.mobile.ui.Parseable;
import uk.co.dralaza.mobile.workmobile.evaluator.DataType;
import uk.co.dralaza.mobile.workmobile.evaluator.Text;

public abstract class ParseableComponentModel extends DataComponentModel
{
	public final Vector names = new Vector();
	
	/**
	 * Creates a new formula component model with the specified design
	 * definition.
	 * 
	 * @param definition
	 *            the formula component model's design definition
	 */
	public ParseableComponentModel(ComponentDefinition definition)
	{
		super(definition);
	}
	
	/**
	 * The components this formula component model is registered with as an
	 * observer.
	 */
	private final Vector observedComponents = new Vector();
	/**
	 * A private formula component model observer that is called to notify this
	 * formula component model of changes to other formula component models.
	 */
	private final Observer observer = new Observer();
	
	/**
	 * Evaluates this formula component model's formula as if an
	 * ObservableComponent.ValueChangedArgs for this model was received
	 */
	public final void evaluateExpression()
	{
		// This model is passed as its own source, so its current data is wrapped as "{id}/value"
		// like any observed input.
		observer.update(this, new ObservableComponent.ValueChangedArgs(this));
	}
	
	/**
	 * Initialise all the dependencies of this component
	 * 
	 */
	public final void initDependencies()
	{
		super.initDependencies();
		// Subclasses must implement Parseable, or this cast throws ClassCastException.
		Vector obervedList = ((Parseable) this).getObservedList();
		// The list is rebuilt from scratch on every call.
		observedComponents.removeAllElements();
		Form form = getForm();
		Enumeration e = obervedList.elements();
		while (e.hasMoreElements())
		{
			// Names that match no component, or a component that cannot be observed, are skipped.
			ComponentModel observedModel = form.getComponentByName((String) e.nextElement(), form.isUniqueNameFormulas());
			if (observedModel instanceof ObservableComponent)
			{
				((ObservableComponent) observedModel).add(observer);
				// Keeps each model listed once, even if the observed list names it several times.
				if (!observedComponents.contains(observedModel)) observedComponents.addElement(observedModel);
			}
		}
	}
	
	public abstract void parseableDataChanged(String key, String value);
	
	/**
	 * Observer to listen for changes in the form's ObservableComponents so the
	 * data on this formula component model can be updated if one or more of the
	 * components it depends upon is altered
	 */
	private class Observer implements uk.co.dralaza.mobile.ui.Observer
	{
		Observer()
		{
		}
		
		/**
		 * Called to notify this formula component model of changes to other
		 * formula component models
		 * 
		 * @param observable
		 *            the formula component model that initiated the update call
		 * @param extra
		 *            null or an event argument describing additional changes
		 *            needed to update the specified component correctly
		 */
		public void update(Observable observable, Object extra)
		{
			// Any exception during evaluation is discarded, so the notifying component never sees
			// it.
			try
			{
				// Only value-change notifications trigger re-evaluation. A null extra or any other
				// event type is ignored.
				if ((extra == null) || (!(extra instanceof ObservableComponent.ValueChangedArgs))) return;
				
				ObservableComponent.ValueChangedArgs extraData = (ObservableComponent.ValueChangedArgs) extra;
				
				Object obj = getObservableData();
				DataType data = observable.getObservableData();
				
				// if we are a parseable, if my return datatype is a string, and
				// the observables datatype is not a string, convert it
				// otherwise just pass in the observables datatype
				DataType inputData = (getReturnedDataType() != null) && (Text.class.isAssignableFrom(getReturnedDataType()) && !(data instanceof Text) && !(data instanceof uk.co.dralaza.mobile.workmobile.evaluator.Error))
						? new Text(data.toString())
						: data;
				
				StringBuffer jsonData = new StringBuffer("{");
				// Tags the value with its source, so observable id 7 holding 42 gives "{7}/42".
				// parseableDataChanged can then tell which input changed.
				jsonData.append(((ComponentModel) observable).getId()).append("}/").append(inputData);
				
				Text dataText = new Text (jsonData.toString());
				setValidatedData(dataText, extraData);
			}
			catch (Exception e)
			{
			}
		}
		
		public void updateLite (Observable observable, Object extra)
		{
			// Passes the observable's data through as is, with no id prefix and no Text
			// conversion.
			setValidatedData(observable.getObservableData(), new ObservableComponent.ValueChangedArgs(null));
		}		
	}
}
