/*
 * Wraps a double as the evaluator's numeric type, which also carries dates and times as day
 * counts. The integer part counts days, with 25569 at millisecond zero, and the fraction is the
 * time of day. The static factories turn millisecond times into such numbers, and getDateValue and
 * getTimeValue turn them back. fixed formats the value as text, either by digit arithmetic with
 * separators from Application.getText or, when WorkMobile.isCn1WP8 is set, by cutting the
 * Double.toString text.
 */
package uk.co.dralaza.mobile.workmobile.evaluator;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.workmobile.WorkMobile;

public final class Number extends DataType
{
	private static final int FIRST_JAN_1970 = 25569;
	private double value;

	public Number(final double value)
	{
		this.value = value;
	}

	public static Number createForDate(final long value)
	{
		// Whole seconds are kept by integer division before the day fraction is taken, so 86400000
		// ms gives 1.0 + 25569 = 25570.
		return new Number((value / 1000) / 86400.0 + FIRST_JAN_1970);
	}

	public static Number createForDateOnly(final long date)
	{
		return new Number(truncateTime(date));
	}
	
	public static Number createForTimeOnly(final long time)
	{
		return new Number(getTimePart(time) / (24.0 * 60 * 60 * 1000));
	}

	public static long getTimePart(final long value)
	{
		// The remainder is shifted into 0 to 86399999, so -1 ms gives 86399999.
		long result = value % (24 * 60 * 60 * 1000);
		if (result < 0)
		{
			result += 24 * 60 * 60 * 1000;
		}
		return result;
	}

	private static int tenToThePower(final int power)
	{
		if (power < 0)
		{
			throw new IllegalArgumentException();
		}
		
		int result = 1;
		
		for (int i = 0; i < power; i++)
		{
			result *= 10;
		}
		
		return result;
	}
	
	public static long truncateTime(final long value)
	{
		// Integer division drops the time of day. It truncates toward zero, so -1 ms still gives
		// day 25569.
		return (value / (24 * 60 * 60 * 1000)) + FIRST_JAN_1970;
	}

	/**
	 * @see DataType.compareTo()
	 */
	public int compareTo(final DataType obj)
	{
		final double d = this.value - ((Number)obj).value;
		
		int output;
		
		if (d < 0.0)
		{
			output = -1;
		}
		else if (d > 0.0)
		{
			output = 1;
		}
		else
		{
			output = 0;
		}
		
		return output;
	}

	public boolean equals(final Object obj)
	{
		return obj != null && obj instanceof Number && this.value == ((Number)obj).value;
	}

	public Text fixed(final int decimalPlaces, final boolean noCommas)
	{
		Text text = Text.EMPTY;
		
		if (!WorkMobile.isCn1WP8)
		{
			final String decimalSep = Application.getText("COMMON_FORMAT_DECIMAL");
			final String thousandsSep = Application.getText("COMMON_FORMAT_THOUSANDS");
			final String negativeSign = Application.getText("COMMON_FORMAT_NEGATIVE_SIGN");
	
			// One power of ten serves both signs: 2 places scales by 100, and -2 places rounds to
			// hundreds.
			final int divisorScale = tenToThePower(decimalPlaces >= 0 ? decimalPlaces : -decimalPlaces);

			// Check sign.
			final boolean isNegative = this.value < 0.0;
			
			// Use positive value from here on.
			final double d = (isNegative ? -this.value : this.value);
			
			double scaled;
			double truncated;
			double rounder;
	
			// Relevant digit for decimal point.
			int decimalIndex;
			int digitScale;
			
			if (decimalPlaces >= 0)
			{
				// Determine scaled figure.
				scaled = d * divisorScale;
				// Truncate to integer.
				truncated = Math.floor(scaled);
				// Calculate remainder.
				rounder = scaled - truncated;
				
				// Special case: handle '0' fixing.
				decimalIndex = decimalPlaces == 0 ? 0 : decimalPlaces + 1;
				digitScale = 1;
			}
			else
			{
				// Negative places round to tens, hundreds and so on.
				scaled = d / divisorScale;
				// For negative places, 1250 at -2 gives scaled 12.5, truncated 1200 and rounder
				// 0.5, which then rounds up to 1300.
				truncated = (long)scaled * divisorScale;
				rounder = (d - truncated) / divisorScale;
				decimalIndex = 0;
				digitScale = divisorScale;
			}
			
			// Round up if remainder is half of scale or more.
			if (rounder * 2 >= 1)
			{
				// Rounding is half-up on the magnitude before the sign is added, so -2.5 at 0
				// places becomes 3 and then takes the negative sign.
				truncated = Math.floor(truncated + digitScale);
			}
	
			// Reset value.
			scaled = truncated;
	
			final StringBuffer strbuf = new StringBuffer();
			
			do
			{
				// Output last digit.
				strbuf.insert(0, (char)(((int)(scaled % 10)) + '0'));
				
				// Drop the digit just written.
				scaled = Math.floor(scaled / 10);
	
				// Length of insert buffer.
				final int len = strbuf.length();
				
				// Insert thousands separator or decimal separator if required.
				if (scaled > 0 && !noCommas && len > decimalPlaces)
				{
					// Lengths include separators already inserted, so this test assumes
					// one-character separators. For 1234.567 at 2 places the buffer grows 7, 57,
					// then takes the decimal separator, then 4, 3 and 2. It gets the thousands
					// separator at length 6 and ends as 1,234.57 in the local separators.
					if ((len - decimalIndex) % 4 == 3)
					{
						strbuf.insert(0, thousandsSep);
					}
				}
				else if (len == decimalPlaces)
				{
					strbuf.insert(0, decimalSep);
				}
			}
			while (scaled > 0 || strbuf.length() <= decimalIndex);
	
			// Append negative sign where required.
			if (isNegative)
			{
				strbuf.insert(0, negativeSign);
			}
	
			// Create output.
			text = new Text(strbuf.toString());
		}
		else
		{
			// Get decimalPlaces
			int noOfDecimal =  decimalPlaces;
			// Get the 'number' (this.value) as string
			String numberStr = "" + this.getValue();
			String numberStrOrig = "" + this.getValue();
			String truncated = "";
			
			int idx = numberStr.indexOf("."); 
			if (idx != -1)
			{
				// There are decimals------------------------------
		
				// Truncate ' from start to form up till the decimal point'
				truncated = numberStr.substring(0,(idx + 1));
				
				// Digits are cut, not rounded. If fewer digits exist than asked for, charAt
				// throws, the loop logs it and goes on, so 2.5 at 3 places stays 2.5.
				int dp = 0;
				while (dp < noOfDecimal)
				{
					try
					{
						// Get up to the decimalPlaces post decimal point
						truncated = truncated + numberStr.charAt(idx + 1 + dp);
					}
					catch(Exception e)
					{
						Application.log(1000,"Exception thrown from Number class " + e);
					}
					
					dp = dp + 1;
				}
				
				// Values in exponent notation are expanded into plain digits.
				if ((numberStr.indexOf("e") != -1) || (numberStr.indexOf("E") != -1))
				{
					// A positive exponent form ignores decimalPlaces: 1.5E10 gives 15 followed by nine
					// zeros.
					String tmpNumber = numberStr; 
					tmpNumber = tmpNumber.toLowerCase();
					
					String numOrig = numberStrOrig;
					numOrig = numOrig.toLowerCase();
					
					int idxE = numOrig.indexOf("e"); 
					
					String numberOfDecimalPlacesStr = numOrig.substring(idxE + 1, numOrig.length());
					int numberOfDecimalPlaces =  Integer.parseInt(numberOfDecimalPlacesStr);
					
					int noOfDecimalPlacesReturned = 0;
					boolean countUnderlying = false;
					numberStr = "";
					for (int i = 0; i < tmpNumber.length();i++)
					{
						char c = tmpNumber.charAt(i);
						if (c == '.')
						{
							countUnderlying =  true;
						}
						
						if ((c >= '0') && (c <= '9'))
						{
							numberStr = numberStr + c;
						
							if (countUnderlying)
							{
								noOfDecimalPlacesReturned = noOfDecimalPlacesReturned + 1;
							}
						}
						else if ((c == 'E') || (c == 'e'))
						{
							break;
						}
					}
					
					// For a negative exponent the digits are moved behind leading zeros: 1.5E-5
					// gives digits 15, four zeros are added, and 6 places yields 0.000015.
					if (numberOfDecimalPlaces < 0)
					{
						String frac = numberStr;
						for (int z = 1; z < -numberOfDecimalPlaces; z++)
						{
							frac = "0" + frac;
						}
						int keep = Math.min(frac.length(), Math.max(0, noOfDecimal));
						numberStr = (this.value < 0.0 ? "-" : "") + "0." + frac.substring(0, keep);
					}
					else if (noOfDecimalPlacesReturned != numberOfDecimalPlaces)
					{
						int diff = numberOfDecimalPlaces - noOfDecimalPlacesReturned;
						int cnt = 0;
						while (cnt < diff)
						{
							numberStr = numberStr + "0";
							cnt++;
						}
					}
				}
				else
				{
					numberStr = truncated;
				}
			}
			
			// Drops a trailing point, left when decimalPlaces is 0: 3.14 becomes 3. and then 3.
			if (numberStr.charAt(numberStr.length()-1) == '.')
			{
				numberStr = numberStr.substring(0, numberStr.length() - 1);
			}
			
			// Send back the result
			text = new Text(numberStr);
		}

		return text;
	}
	
	/**
	 * @see DataType.getCode()
	 */
	public int getCode()
	{
		return 1;
	}

	public long getDateValue()
	{
		// Inverse of createForDate, rounded to the nearest millisecond: 25570.5 gives 1.5 days, or
		// 129600000 ms.
		return (long)Math.floor(((this.value - FIRST_JAN_1970) * (24 * 60 * 60 * 1000)) + 0.5);
	}

	public long getTimeValue()
	{
		// The cast truncates, and getTimePart keeps only the time of day, so 0.25 gives 21600000.
		return getTimePart((long)(this.value * (24 * 60 * 60 * 1000)));
	}

	public double getValue()
	{
		return this.value;
	}
	
	public int hashCode()
	{
		// Maps -0.0 to 0.0 so the two zeros, equal under ==, hash alike.
		return new Double(this.value == 0.0 ? 0.0 : this.value).hashCode();
	}
	
	public String toString()
	{
		return Double.toString(this.value);
	}
}
