package uk.co.dralaza.mobile.dataaccess;

/**
 * Encapsulates the representation of a monetary value using a <code>long</code> holding
 * ten-thousandths of a pound (hundredths of a penny).
 */
public final class Money
{

	/**
	 * The unit is 1/10000 of a pound: fromPounds(1) holds 10000 and fromPence(1) holds 100.
	 */
	private long value;

	/**
	 * Constructs a new <code>Money</code> with a value of zero
   */
	public Money()
	{
		this(0);
	}

	private Money( long cents )
	{
		this.value = cents;
	}

	/**
   * Constructs and returns a new <code>Money</code> with the given internal value.
	 */
	public static Money fromBits( long bits )
	{
		return new Money(bits);
	}

	/**
	 * @param pence <code>long</code>
	 * @return a new <code>Money</code> instance with internal value <code>pence * 100</code>
	 */
	public static Money fromPence( long pence )
	{
		return fromScaled(pence, 100);
	}

	/**
	 * @param pounds <code>long</code>
	 * @return a new <code>Money</code> instance with internal value <code>pounds * 10000</code>
	 */
	public static Money fromPounds( long pounds )
	{
		return fromScaled(pounds, 10000);
	}

	private static Money fromScaled( long units, int scale )
	{
		long n = units * scale;
		// Overflow is detected only as a sign change between units and the product.
		if (signum(units) != signum(n))
		{
			throw new ArithmeticException("overflow");
		}
		return new Money(n);
	}

	private static int signum( long n )
	{
		return (n == 0) ? 0 : (n < 0) ? -1 : 1;
	}

	public Money add( Money a )
	{
		return new Money(this.value + a.value);
	}

	public int compareTo( Money obj )
	{
		return (this.value == obj.value) ? 0 : (this.value > obj.value) ? 1 : -1;
	}

	public Money div( int n )
	{
		return new Money(this.value / n);
	}

	@Override
	public boolean equals( Object obj )
	{
		return (obj != null) && (obj instanceof Money) && (this.value == ((Money) obj).value);
	}


	/**
	 * @param format <code>java.lang.String</code> uses '#' and '0' as digit representations, e.g. '#.##'
	 */
	public String format( String format )
	{
		return format(format, "-()", ",.", true);
	}

	/**
	 * Formats the value in pence.
	 *
	 * @param format <code>java.lang.String</code>
	 * @param negatives <code>java.lang.String</code>
	 * @param seps <code>java.lang.String</code>
	 * @param pr <code>boolean</code>
	 *
	 * @return fomatted as <code>java.lang.String</code>
	 */
	public String format( String format, String negatives, String seps, boolean pr )
	{
		// Dividing by 100 formats whole pence, dropping hundredths of a penny.
		long n = this.value / 100;
		boolean neg = n < 0;
		if (neg)
		{
			n = -n;
		}
		char[] fmt = format.toCharArray();
		StringBuffer sb = new StringBuffer();
		boolean dig = true;
		// The pattern is read right to left so digits come from the least significant end. Digits
		// left when it runs out are dropped: '#.##' with 12345 pence gives "3.45".
		for (int ix = fmt.length - 1; ix >= 0; ix--)
		{
			char fc = fmt[ix];
			switch (fc)
			{
				// '#' prints a digit only while the remaining value is non-zero. After that,
				// further '#' and separators are dropped; otherwise it falls through to '0'.
				case '#':
				{
					if (n == 0)
					{
						dig = false;
						break;
					}
					if (!dig)
					{
						break;
					}
				}
				// '0' always prints a digit, even when the remaining value is zero.
				case '0':
				{
					sb.insert(0, (char) ('0' + (n % 10)));
					n /= 10;
					break;
				}
				default:
				{
					// Negative marks print only for negative values; with pr set, a space stands
					// in for them.
					if (negatives.indexOf(fc) >= 0)
					{
						if (neg)
						{
							sb.insert(0, fc);
						}
						else if (pr)
						{
							sb.insert(0, ' ');
						}
					}
					else if (seps.indexOf(fc) < 0 || dig)
					{
						sb.insert(0, fc);
					}
					break;
				}
			}
		}
		return sb.toString();
	}

	@Override
	public int hashCode()
	{
		return new Long(this.value).hashCode();
	}

	public Money muldiv( int numerator, int denominator )
	{
		return new Money(this.value * numerator / denominator);
	}

	public Money mult( int n )
	{
		return new Money(this.value * n);
	}

	/**
	 *
	 * @return <code>Money</code> rounded to two decimal places
	 */
	public Money round()
	{
		long rounded = this.value;

		// Rounds to whole pence, with exact halves going to the even penny: 12350 becomes 12400
		// and 12250 becomes 12200.
		int n = (int) (((rounded % 100) + 100) % 100);
		
		if (n == 50)
		{
			long p = (rounded - n) / 100;
			if (p % 2 == 0)
			{
				rounded -= 50;
			}
			else
			{
				rounded += 50;
			}
		}
		else if (n < 50)
		{
			rounded -= n;
		}
		else
		{
			rounded += 100 - n;
		}
		return new Money(rounded);
	}

	public Money sub( Money a )
	{
		return new Money(this.value - a.value);
	}

	/**
	 * @return the internal representation of the monetary value
	 */
	public long toBits()
	{
		return this.value;
	}

	/**
	 * @return pounds, separator and four decimal places, e.g. '123.4500'
	 */
	@Override
	public String toString()
	{
		long fv = this.value;
		boolean neg = fv < 0;
		if (neg)
		{
			fv = -fv;
		}
		StringBuffer s = new StringBuffer();
		s.append(fv);
		// Pads to at least 5 digits so a digit precedes the point, e.g. 45 gives "0.0045".
		while (s.length() < 5)
		{
			s.insert(0, '0');
		}
		s.insert(s.length() - 4, '.');
		if (neg)
		{
			s.insert(0, '-');
		}
		return s.toString();
	}

	public String toString2()
	{
		String s = round().toString();
		// Drops the last two digits, which round() has made zero: 12350 gives "1.2400", then
		// "1.24".
		return s.substring(0, s.length() - 2);
	}
}
