package ixrifen.math;

import java.math.BigDecimal;

/**
 * A BigDecimal whose arithmetic methods return WMBigDecimal rather than a plain BigDecimal.
 */
public class WMBigDecimal extends java.math.BigDecimal {
	public WMBigDecimal(double val) {
		// This keeps the exact binary value of the double, so new WMBigDecimal(0.1) is not exactly
		// 0.1.
		super(val);
	}
	
	/**
	 * Translates the string representation of a BigDecimal into a BigDecimal.
	 */
	public WMBigDecimal(String val) { 
		super(val);
	}
	
	public WMBigDecimal(BigDecimal val) { 
		// Copying through the string form keeps both digits and scale, so 1.50 stays at scale 2.
		super(val.toString());
	}
	
	/**
	 * Returns a BigDecimal whose value is (this + val), and whose scale is
	 * max(this.scale(), val.scale()).
	 *  
	 * @param val value to be added to this BigDecimal.
	 * @return this + val
	 */
	public WMBigDecimal add(WMBigDecimal val) {
		// The library operation runs on a plain BigDecimal copy and the result is wrapped again.
		// For example, 1.5 + 2.25 gives 3.75 at scale 2.
		BigDecimal originalValue = new BigDecimal(this.toString());		
		BigDecimal newValue = originalValue.add(val);
		return new WMBigDecimal(newValue);
	}
	
	/**
	 * Returns a BigDecimal whose value is (this / divisor), and whose scale is as specified.
	 * If this could not be represented exactly in the result, then the result is rounded 
	 * using the roundingMode.
	 * 
	 * @param divisor value by which this BigDecimal is to be divided.
	 * @param scale scale of the BigDecimal quotient to be returned.
	 * @param roundingMode rounding mode to apply.
	 * @return this / divisor
	 */
	public WMBigDecimal divide(WMBigDecimal divisor, int scale, int roundingMode) {
		BigDecimal originalValue = new BigDecimal(this.toString());		
		// The roundingMode takes the BigDecimal int constants, such as WMRoundingMode.HALF_UP.
		// With it, 10 / 3 at scale 2 gives 3.33. A zero divisor throws ArithmeticException.
		BigDecimal newValue = originalValue.divide(divisor, scale, roundingMode);
		return new WMBigDecimal(newValue);
	}
	
	/**
	 * Returns a BigDecimal whose value is (this * val), and whose scale is (this.scale()
	 * + val.scale()).
	 * @param val value to be multiplied with this BigDecimal.
	 * @return this * val
	 */
	public WMBigDecimal multiply(WMBigDecimal val) {
		BigDecimal originalValue = new BigDecimal(this.toString());		
		BigDecimal newValue = originalValue.multiply(val);
		return new WMBigDecimal(newValue);
	}
	
	/**
	 * Returns a BigDecimal whose value is (this - val), and whose scale is
	 * max(this.scale(), val.scale()).
	 * 
	 * @param val value to be subtracted to this BigDecimal.
	 * @return this - val
	 */
	public WMBigDecimal subtract(WMBigDecimal val) {
		BigDecimal originalValue = new BigDecimal(this.toString());		
		BigDecimal newValue = originalValue.subtract(val);
		return new WMBigDecimal(newValue);
	}
}
