package uk.co.dralaza.mobile.utils;

/**
 * Mathematical utility methods.
 */
public final class MathUtils
{
    private MathUtils() {}

    /**
     * Truncates a given {@code value} to a given range as if clamping.
     * The range is inclusive.
     */
    public static int bound(int value, int min, int max)
    {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * Compare two {@code double} values
     * where NaN is greater than every other value and {@code -0.0 < 0.0}
     */
    public static int compare(double d1, double d2)
    {
        if (d1 < d2) {
            return -1;
        }
    
        if (d1 > d2) {
            return 1;
        }
    
        long bits1 = Double.doubleToLongBits(d1);
        long bits2 = Double.doubleToLongBits(d2);
        if (bits1 == bits2) {
            return 0;
        }
    
        return (bits1 < bits2) ? -1 : 1;
    }

    public static double log(double value)
    {
        // Calculate the natural logarithm ( Logbase(e) ) of the input value.
        // Use the series ln(m) = 2 * (y + y^3/3 + y^5/5 + ...), y = (m - 1) / (m + 1).
        // Note: the algorithm doesn't necessarily yield VERY precise results...

        // Prepare a mantissa to be in the range:
        //   [1.0 <= mantissa < 2.0]
        long pDoubleIn = Double.doubleToLongBits(value);
        long exponent = ((pDoubleIn & 0x7FF0000000000000L) >> 52) - 1023; // 0x7FF << 52;
        double mantissa = (pDoubleIn & 0xfffffffffffffL);
        mantissa /= 0x10000000000000L; // 2^52
        mantissa += 1.0;

        // now adjust mantissa to be in the range:
        //   [0 <= mantissa < 1/3]
        mantissa = ((mantissa - 1.0) / (mantissa + 1.0)); 

        double sum = 0.0;
        for (int i = 1; i < 7; i += 2) {
            double factor = pow(mantissa, i);
            sum += (factor / i);
        }

        // Add ln(2**exponent) = exponent * ln(2)
        sum *= 2.0;
        sum += (exponent * 0.6931471805599453);

        return sum;
    }

    /**
     * Calculate the logarithm of a given {@code value} for a given {@code base}.
     * @return Logarithm
     */
    public static double log(double base, double value)
    {
        return (log(value) / log(base));
    }

    private static double pow(double base, int exp)
    {
        if (exp == 0) {
            return 1.0;
        }

        double a = base;
        while (--exp > 0) {
            base *= a;
        }

        return base;
    }
}
