/*
 * Represents spreadsheet-style error values as a closed set of eight shared instances, since the
 * constructor is private. Each carries a numeric code and a display name. parse maps a name back
 * to an instance, compareTo orders by code, and getCode reports the code offset by 16.
 */
package uk.co.dralaza.mobile.workmobile.evaluator;

public final class Error extends DataType
{
	public static final String STRING_PREFIX = "#";
	public static final Error CALC	= new Error(-1,	STRING_PREFIX+"Calc!");
	public static final Error NA	= new Error(256,	STRING_PREFIX+"NA!");
	public static final Error VALUE	= new Error(512,	STRING_PREFIX+"Value!");
	public static final Error REF	= new Error(1024,	STRING_PREFIX+"Ref!");
	public static final Error DIV0	= new Error(2048,	STRING_PREFIX+"Div0");		// Division by Zero
	public static final Error NUM	= new Error(4096,	STRING_PREFIX+"Num!");
	public static final Error NAME	= new Error(8192,	STRING_PREFIX+"Name!");
	public static final Error NULL	= new Error(16384,	STRING_PREFIX+"Null!");
	
	private int errorCode;
	private String name;
	
	private Error(final int errorCode, final String name)
	{
		this.errorCode = errorCode;
		this.name = name;
	}
	
	/**
	 * Matching ignores case and needs the leading '#'. Unknown names, null and "#Calc!" all yield
	 * null.
	 */
	public static Error parse(final String obj)
	{
		Error output = null;
		
		if (obj != null && obj.startsWith(STRING_PREFIX))
		{
			if (obj.equalsIgnoreCase(NA.name))
			{
				output = NA;
			}
			else if (obj.equalsIgnoreCase(VALUE.name))
			{
				output = VALUE;
			}
			else if (obj.equalsIgnoreCase(REF.name))
			{
				output = REF;
			}
			else if (obj.equalsIgnoreCase(DIV0.name))
			{
				output = DIV0;
			}
			else if (obj.equalsIgnoreCase(NUM.name))
			{
				output = NUM;
			}
			else if (obj.equalsIgnoreCase(NAME.name))
			{
				output = NAME;
			}
			else if (obj.equalsIgnoreCase(NULL.name))
			{
				output = NULL;
			}
		}
		
		return output;
	}
	
	/**
	 * @see DataType.compareTo()
	 */
	public int compareTo(final DataType obj)
	{
		// Casts its argument, so it only works against another Error; DIV0 against REF gives 2048
		// - 1024 = 1024.
		return (this.errorCode - ((Error)obj).errorCode);
	}
	
	/**
	 * @see DataType.getCode()
	 */
	public int getCode()
	{
		// The offset gives NA 256 + 16 = 272 and CALC -1 + 16 = 15.
		return this.errorCode + 16;
	}
	
	public String toString()
	{
		return this.name;
	}
}
