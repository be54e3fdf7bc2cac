package uk.co.dralaza.mobile.workmobile.evaluator;

/**
 * Error codes are the error's own code plus 16, so NA's 256 reports 272 and CALC's -1 reports 15.
 * compareTo expects the same subclass.
 */
public abstract class DataType
{
	/**
	 * <p>Compares this datatype with another of the same type.</p>
	 * @param obj DataType to compare with.
	 * @return Zero if this datatype and specified datatype are equal, a negative value if this datatype is less
	 *     than specified datatype and a positive value if this datatype is greater then specified datatype.
	 */
	public abstract int compareTo(DataType obj);
	
	/**
	 * @return Returns an integer specifying the datatype.
	 *     1: Number
	 *     2: Text
	 *     4: Flag
	 *     8: Map
	 *     15: Error-Calculation
	 *     272: Error-#NA!
	 *     528: Error-#Value!
	 *     1040: Error-#Ref!
	 *     2064: Error-#Div0
	 *     4112: Error-#Num!
	 *     8208: Error-#Name!
	 *     16400: Error-#Null!
	 */
	public abstract int getCode();
}
