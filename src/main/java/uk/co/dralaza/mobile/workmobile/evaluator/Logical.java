/*
 * Holds a boolean value as an evaluator data type, with equality and hashing by value.
 */
package uk.co.dralaza.mobile.workmobile.evaluator;

public final class Logical extends DataType
{
	public static final Logical FALSE = new Logical(false);
	public static final Logical TRUE = new Logical(true);
	
	private boolean value;
	
	public Logical(final boolean value)
	{
		this.value = value;
	}
	
	/**
	 * @see DataType.compareTo()
	 */
	public int compareTo(final DataType obj)
	{
		// Maps true to 0 and false to 1, so TRUE sorts before FALSE: TRUE.compareTo(FALSE) is 0 -
		// 1 = -1.
		return ((this.value ? 0 : 1) - (((Logical)obj).value ? 0 : 1));
	}
	
	public boolean equals(final Object obj)
	{
		// Compares by value, so separately constructed instances equal the shared constants.
		return obj != null && obj instanceof Logical && this.value == ((Logical)obj).value;
	}
	
	/**
	 * @see DataType.getCode()
	 */
	public int getCode()
	{
		return 4;
	}
	
	public boolean getValue()
	{
		return this.value;
	}
	
	public int hashCode()
	{
		return new Boolean(this.value).hashCode();
	}
	
	public String toString()
	{
		return this.value ? "true" : "false";
	}
}
