package ixrifen.math;

/**
 * HALF_UP is passed as the roundingMode to WMBigDecimal.divide. With it, 2.345 at scale 2 becomes
 * 2.35.
 */
public class WMRoundingMode {
	/**
	 * Rounding mode to round towards "nearest neighbor" unless both neighbors are equidistant, in which case round up. 
	 */
	public static int HALF_UP = 4; // Value taken from java.math.BigDecimal()
}
