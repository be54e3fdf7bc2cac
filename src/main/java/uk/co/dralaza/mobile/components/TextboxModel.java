/*
 * Holds a textbox's text value as a Text data type, reading its length limits, kind and multi-line
 * flag from the component definition unless a sync is running. User entry comes in through
 * onUserDataEntered, which checks for a real change and then calls setData. setData turns an
 * error-marker string into that error value, wraps any other string as Text, and passes the result
 * to applyData. setDataNoNotifications and setValueQuietly write the data field directly and skip
 * applyData. clearValue resets the value to the default text, or to the CALC error marker when the
 * component is driven by an expression.
 */
package uk.co.dralaza.mobile.components;

import uk.co.dralaza.mobile.components.events.DataEntryStringListener;
import uk.co.dralaza.mobile.ui.DisplayManager;
import uk.co.dralaza.mobile.workmobile.WMSyncManager;
import uk.co.dralaza.mobile.workmobile.evaluator.DataType;
import uk.co.dralaza.mobile.workmobile.evaluator.Text;

/**
 * TextboxModel is a model for all textboxes
 */

@SuppressWarnings("rawtypes")
public class TextboxModel extends DefaultValueComponentModel implements
		ComponentWithHiddenProperty, DataEntryStringListener,
		TextProducerModel, JsVisibleComponent 
{
	
	/**
	 * The constructor copies this into the inherited TYPE_ID.
	 */
	public final static int ID = 0;

	// Textbox types
	public final static int TYPE_ANY = 0;
	public final static int TYPE_PASSWORD = 1;
	public final static int TYPE_URL = 2;
	public final static int TYPE_EMAIL = 3;

	/**
	 * Built from getDefaultValue2 and stored again by each clearValue call.
	 */
	private Text defaultValue;

	private int minLength = 0;

	// These are used to flag if the parse method failed
	int parsedMinLength = -1, parsedMaxLength = -1;

	/**
	 * Holds -1 when Max is absent or not numeric, and 0 during sync; getMaxLength maps either case
	 * to 50.
	 */
	private int maxLength;

	private int type;

	private boolean multiLine;

	// Constructs a new textbox model with the specified definition.
	public TextboxModel(ComponentDefinition definition) 
	{
		super(definition);

		TYPE_ID = ID;

		// During a sync none of this runs, so type stays 0 (TYPE_ANY), multiLine stays false,
		// defaultValue stays null and maxLength stays 0.
		if (!WMSyncManager.isSyncing()) 
		{
			defaultValue = new Text(getDefaultValue2());

			String maxString = definition.getString("Max");
			String minString = definition.getString("Min");

			this.parsedMaxLength = -1;
			if (maxString != null && maxString.length() > 0) 
			{
				try 
				{
					// A non-numeric Max is swallowed here and leaves parsedMaxLength at -1.
					this.parsedMaxLength = Integer.parseInt(definition.getString("Max"));
				} 
				catch (NumberFormatException e) 
				{
				}
			}
			this.maxLength = this.parsedMaxLength;

			// Min falls back to 0 instead of -1, so a missing or bad Min means no minimum length.
			this.parsedMinLength = 0;
			if (minString != null && minString.length() > 0) 
			{
				try 
				{
					this.parsedMinLength = Integer.parseInt(definition.getString("Min"));
				} 
				catch (NumberFormatException e) 
				{
				}
			}
			this.minLength = this.parsedMinLength;

			this.type = definition.getInt("Type");
			this.multiLine = definition.getBoolean("MultiLine");

			// Runs after defaultValue is set, so clearValue stores the parsed default rather than
			// null.
			this.clearValue();
		}
	}

	@Override
	protected void clearValue() 
	{
		super.clearValue();
		// Under an expression the CALC error marker is stored in place of the default text.
		storeData(super.isUsingExpression() ? 
				uk.co.dralaza.mobile.workmobile.evaluator.Error.CALC : defaultValue);
	}

	@Override
	public String getJsValue() 
	{
		return this.data == null ? null : this.data.toString();
	}

	public final int getMaxLength() 
	{
		// Max "200" gives 200, while an absent Max (-1) or Max "0" gives 50.
		return this.maxLength <= 0 ? 50 : this.maxLength;
	}

	public final int getMinLength()
	{
		return this.minLength;
	}

	@Override
	public final Class getReturnedDataType() 
	{
		return Text.class;
	}

	@Override
	public final String getReturnedDataTypeString() 
	{
		return "text";
	}

	public int getTextboxType() 
	{
		return this.type;
	}

	public final boolean isMultiLine() 
	{
		return this.multiLine;
	}

	@Override
	public final void onUserDataEntered(String value) 
	{
		// avoid setting data if nothing has changed
		if (this.data != null && this.data.toString().length() > 0) 
		{
			if (this.data.toString().compareTo(value) == 0) 
			{
				return;
			}
		}

		ObservableComponentHelper.setBlockUpdateNotifications(false);
		// The value is marked as overridden only when it differs from getData, and setData runs in
		// either case.
		if (value.compareTo(getData()) != 0) 
		{
			onValueOverridden();
		}
		this.setData(value);
	}

	@Override
	protected final void setData(String value) 
	{
		super.setData(value);
		DisplayManager.setUltimateBlockKeyboard(true);

		// Error.parse gives a non-null value only for an error-marker string, which is stored as
		// that error instead of as text.
		DataType dt = uk.co.dralaza.mobile.workmobile.evaluator.Error.parse(value);
		DataType v;
		ObservableComponent.ValueChangedArgs vcArgs;
		if (dt == null) 
		{
			v = new Text(value);
			vcArgs = new ObservableComponent.ValueChangedArgs(this);
		} 
		else 
		{
			v = dt;
			vcArgs = new ObservableComponent.ValueChangedArgs(this);
		}
		applyData(v, vcArgs);
	}

	// --- ACCESSOR METHODS ------- //
	public void setDataNoNotifications (String v)
	{
		super.setData(v);

		// A string that parses as an error marker is stored as that error value, and data is
		// assigned directly rather than through applyData.
		DataType dt = uk.co.dralaza.mobile.workmobile.evaluator.Error.parse(v);
		DataType value;
		if (dt == null) 
		{
			value = new Text(v);
		} 
		else 
		{
			value = dt;
		}
		this.data = value;
	}

	// Sets the value without any change handling
	public void setValueQuietly(String v) 
	{
		// No Error.parse step here, so an error-marker string is kept as plain Text.
		this.data = new Text(v);
	}

	@Override
	public boolean trySetValue(String value) 
	{
		// A null value clears the data, and the method returns true in both branches.
		if (value == null) 
		{
			this.clearData();
		} 
		else 
		{
			this.applyData(new Text(value), new ObservableComponent.ValueChangedArgs(this));
		}
		return true;
	}
}
