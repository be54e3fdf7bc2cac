/*
 * Holds a numeric form field's value as an evaluator Number, along with min and max bounds, a
 * default and a populated flag that decides whether the value shows or reads as empty. Text comes
 * in through setData or trySetValue and typed numbers through onUserDataEntered, each ending in
 * applyData or setValidatedData; text goes out through getData, getJsValue, getMin and getMax.
 * formatString is the shared rounding step, where the regex validation id picks whole, two-place
 * or ten-place output and expandExponent turns exponent notation into plain digits.
 * getObservableData passes the stored number through formatString, so observers see the rounded
 * value.
 */
package uk.co.dralaza.mobile.components;

import ixrifen.math.WMBigDecimal;
import ixrifen.math.WMRoundingMode;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.components.events.DataEntryNumberListener;
import uk.co.dralaza.mobile.workmobile.WMSyncManager;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.evaluator.DataType;
import uk.co.dralaza.mobile.workmobile.evaluator.Error;
import uk.co.dralaza.mobile.workmobile.evaluator.Expression;
import uk.co.dralaza.mobile.workmobile.evaluator.Number;

public final class NumberBoxModel extends DefaultValueComponentModel implements
        ComponentWithMinMaxValues, ComponentWithHiddenProperty, DataEntryNumberListener, JsVisibleComponent {
	private static final int DEFAULT_MAX_SIZE = 28;
	public static final int ID = 11;

	/**
	 * These are compared with regexValidationId in formatString: WHOLE gives no decimals,
	 * TWO_DECIMAL_PLACES gives two, and any other id, this one included, takes the ten-place
	 * branch.
	 */
	public final static int MANY_DECIMAL_PLACES = 3;
	public final static int TWO_DECIMAL_PLACES = 2;
	public final static int WHOLE = 1;

	private Number min;
	private Number max;

	/**
	 * When false, getData and getJsValue return an empty string even though a zero Number is
	 * stored; clearValue, setData, trySetValue and onUserDataEntered keep it in step with the
	 * value.
	 */
	private boolean isPopulated;
	private Number defaultValue;

	private int regexValidationId;

	public NumberBoxModel(ComponentDefinition compDef) {
		super(compDef);
		TYPE_ID = ID;
		// While syncing, none of the fields below are set and they keep their Java defaults.
		if (!WMSyncManager.isSyncing()) {
			applyData(new Number(0.0d), new ValueChangedArgs(this));
			defaultValue = parseString(getDefaultValue2());
			min = parseString(compDef.getString("Min"));
			max = parseString(compDef.getString("Max"));
			if (min == null)
				min = new Number(-1.0e6d);
			if (max == null)
				max = new Number(1.0e6d);
			regexValidationId = compDef.getInt("RegexId");
			// Bounds that both truncate to zero count as unset, e.g. Min 0.4 and Max 0.9 both cast
			// to 0, so the range falls back to -1e6 to 1e6.
			if (((((int) min.getValue())) == 0 && ((int) max.getValue()) == 0)) {
				min = new Number(-1.0e6d);
				max = new Number(1.0e6d);
			}
			// Must run after defaultValue is parsed, because clearValue stores that default.
			clearValue();
		}
	}

	private String formatString(Number retVal) {
		try {
			String retString = "";
			if (WorkMobile.isCn1WP8) {
				return "" + retVal.getValue();
			}
			int numberOfDps = 0;
			if (getRegexValidationId() == WHOLE) {
				numberOfDps = 0;
				retString = retVal.fixed(numberOfDps, true).toString();
			} else if (getRegexValidationId() == TWO_DECIMAL_PLACES) {
				numberOfDps = 2;
				retString = retVal.fixed(numberOfDps, true).toString();
			} else {
				try {
					double value = retVal.getValue();
					// Cuts the value to 11 decimal places by scaling it into a long, e.g.
					// 1.234567890123 becomes 1.23456789012; when the scaled magnitude would not
					// fit in a long, the value is kept as it is.
					long temp = (long) (value * Math.pow(10, 11));
					double truncated = Math.abs(value * Math.pow(10, 11)) < Long.MAX_VALUE ? temp / Math.pow(10, 11) : value;
					// Dividing by one at scale 10 with HALF_UP rounds to 10 places; the resulting
					// double's string may carry an exponent, which expandExponent rewrites.
					return expandExponent("" + new WMBigDecimal(truncated)
							.divide(new WMBigDecimal(1.0d), 10, WMRoundingMode.HALF_UP).doubleValue());
				} catch (Exception e) {
					// fall back to the plain string form of the number
					retString = retVal.toString();
				}
			}

			// Strips trailing zeros only when a point is present, e.g. "12.50" becomes "12.5" and
			// "3.00" becomes "3.", leaving the point for getData to drop, while "100" is
			// untouched.
			if (retString.indexOf(".") != -1) {
				int i = retString.lastIndexOf('0');
				while (i == retString.length() - 1) {
					retString = retString.substring(0, retString.length() - 1);
					i = retString.lastIndexOf('0');
				}
			}

			// always use a point as the decimal separator
			retString = retString.replace(',', '.');
			return retString;
		} catch (Exception e) {
			// Any failure gives an empty string, which getObservableData detects when parsing it
			// back fails.
			return "";
		}
	}

	/**
	 * Returns null for an empty or unparseable string, which the constructor turns into default
	 * bounds or into no default value.
	 */
	private static uk.co.dralaza.mobile.workmobile.evaluator.Number parseString(String in) {
		if (in.length() > 0) {
			try {
				return (new Number(Double.parseDouble(in)));
			} catch (NumberFormatException e) {
				Application.log(1000,
						"NumberBoxModel failed to parse value into Number: "
								+ in, e);
			}
		}
		return null;
	}

	@Override
	protected void clearValue() {
		super.clearValue();
		DataType val = null;
		// A calculated field starts as Error.CALC until its expression runs, and it counts as
		// populated.
		if (isUsingExpression()) {
			val = Error.CALC;
		} else {
			val = defaultValue;
			// With no default, a zero is stored but the field is marked unpopulated, so it
			// displays blank.
			if (val == null) {
				storeData(new Number(0.0d));
				isPopulated = false;
				return;
			}
		}
		storeData(val);
		isPopulated = true;
	}

	@Override
	public String getData() {
		if (isPopulated) {
			DataType t = getObservableData();
			String val = "" + t.toString();
			if (t instanceof Number) {
				try {
					if(WorkMobile.isCn1WP8){
						val = "" + t.toString();
					}else if(WorkMobile.isCn1IOS && this.isUsingExpression()){
						// On iOS a calculated value is trimmed to 4 places before the usual
						// formatting.
						Double res = Expression.trimToNPlaces(((Number) t).getValue(), 4);
						Number number = new Number(res);
						val = formatString(number);
					}else {
						val = formatString((Number) t);
					}
					// Tidies the text: ".5" becomes "0.5", one trailing zero after a point is cut,
					// and a dangling point is removed, e.g. "3." becomes "3".
					if (val.length() > 0) {
						if (val.charAt(0) == '.')
							val = "0" + val;
						if (val.indexOf('.') != -1
								&& val.charAt(val.length() - 1) == '0') {
							val = val.substring(0, val.length() - 1);
						}
						if (val.indexOf('.') != -1
								&& val.charAt(val.length() - 1) == '.') {
							val = val.substring(0, val.length() - 1);
						}
					}

				} catch (Throwable e) {

				}
			} else {
				// could be a text or error
				val = t.toString();
			}

			return val;
		}
		return "";
	}

	@Override
	public String getJsValue() {
		if (!isPopulated) {
			return "";
		}
		// Uses the raw stored data rather than the rounded form that getData returns.
		return data.toString();
	}

	@Override
	public final String getMax() {
		return formatString(max);
	}

	public final int getMaxSize() {
		return DEFAULT_MAX_SIZE;
	}

	@Override
	public final String getMin() {
		return formatString(min);
	}

	@Override
	public final DataType getObservableData() {
		DataType data = super.getObservableData();
		// Only used for number box components
		try {
			if (data instanceof Number) {
				String formatedValue = formatString((Number) data);
				// Parses the rounded text back, so callers get a Number rounded by the regex rule;
				// the empty string from a failed format throws here, and the unrounded data is
				// returned instead.
				double retVal = Double.parseDouble(formatedValue);
				return new Number(retVal);
			}
		} catch (Exception e) {
		}
		return data;
	}

	public final int getRegexValidationId() {
		return regexValidationId;
	}

	@Override
	public final Class getReturnedDataType() {
		return Number.class;
	}

	/**
	 * NumberBoxModel implements this method with "number".
	 */
	@Override
	public final String getReturnedDataTypeString() {
		return "number";
	}

	public boolean isPopulated() {
		return isPopulated;
	}

	@Override
	public void onUserDataEntered(double value) {
		if(getObservableData()!= null)
		{
			if(getObservableData().toString().length() > 0)
				isPopulated = true;
		}
		// Clears the static block flag shared by every ObservableComponentHelper, so notifications
		// are no longer suppressed for any component.
		ObservableComponentHelper.setBlockUpdateNotifications(false);
		onValueOverridden();
		isPopulated = true;
		applyData(new Number(value), new ValueChangedArgs(this));
	}

	/** 
	 * Expands a number written with an exponent ("1.5E3") into plain decimal notation.
	 */
	String expandExponent(String value) 
	{
		// Input with no exponent or no point is returned as it is, so "2E3" is not expanded.
		int eIndex = value.indexOf('E');
		int dpIndex = value.indexOf('.');
		if (eIndex == -1 || dpIndex == -1) {
			return value;
		}
		// A leading minus is stripped, the rest is expanded, and the sign is put back.
		if (value.startsWith("-")) {
			return "-" + expandExponent(value.substring(1));
		}
		String out = value.substring(0, dpIndex);
		int exp = Integer.parseInt(value.substring(eIndex + 1));
		int maxFrac = eIndex - dpIndex - 1;
		StringBuilder sb = null;
		// Moves the point right one digit per step, padding with zeros past the fraction, e.g.
		// "1.5E3" gives "15", "150", "1500"; if fraction digits remain, as in "1.2345E2", they
		// follow a new point to give "123.45".
		if (exp > 0) {
			// right shift
			for (int i = 0; i < exp; i++) {
				sb = new StringBuilder();
				sb.append(out);
				if (i < maxFrac) {
					sb.append(value.charAt(dpIndex + i + 1));
				}
				else {
					sb.append("0");
				}
				out = sb.toString();
			}
			if (exp < maxFrac) {
				out += "." + value.substring(dpIndex + exp + 1, eIndex);
			}
		}
		else {
			// left shift
			out = "0.";
			int digitsLeft = -exp - dpIndex;
			for (int i = 0; i < digitsLeft; i++) {
				out += "0";
			}
			String digits = value.substring(0, eIndex);
			for (int i = 0; i < digits.length(); i++) {
				if (digits.charAt(i) != '.') {
					out += digits.charAt(i);
				}
			}
		}
		return out;
	}

	@Override
	protected void setData(String newData) {
		// Commas become points so that either decimal separator parses.
		newData = newData.replace(',','.');
		super.setData(newData);
		// A non-null result means the text names an evaluator error, which is stored as that error
		// without touching isPopulated.
		DataType newVal = Error.parse(newData);
		// if needed store as a number
		if (newVal == null) {
			isPopulated = newData.length() > 0;
			if (isPopulated) {
				try {
					double doubleVal = Double.parseDouble(newData);
					applyData(new Number(doubleVal), new ValueChangedArgs(this));
				} catch (NumberFormatException e) {
					// Unparseable text is only logged, and no value is applied.
					Application.log(900,
							"NumberBoxModel failed to parse value from setData(): \""
									+ newData + "\"", e);
				}
			} else {
				// Empty text stores zero and leaves the field unpopulated, which is how setEmpty
				// blanks it.
				applyData(new Number(0.0d), new ValueChangedArgs(this));
			}
		} else {
			applyData(newVal, new ValueChangedArgs(this));
		}
	}

	public void setEmpty() {
		setData("");
	}

	public void setPopulated(boolean isPopulated) {
		this.isPopulated = isPopulated;
	}

	@Override
	public boolean trySetValue(final String newVal) {
		// do the conversion
		if (newVal == null || newVal.equals("")) {
			// Null or empty input clears the field and still counts as success.
			clearData();
		} else {
			final double d;
			try {
				d = Double.parseDouble(newVal);
			} catch (NumberFormatException e) {
				// Returns false with nothing changed when the text is not a number.
				return false;
			}
			setPopulated(true);
			setValidatedData(new Number(d), new ValueChangedArgs(this));
		}
		return true;
	}
}
