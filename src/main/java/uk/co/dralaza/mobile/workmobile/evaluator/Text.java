/*
 * Wraps a string as the evaluator's text type, comparing and hashing by content. Each operation
 * builds its result as a new Text instead of changing the held string.
 */
package uk.co.dralaza.mobile.workmobile.evaluator;

public final class Text extends DataType
{
	public static final Text EMPTY = new Text("");
	private String value;
	
	public Text(final String value)
	{
		this.value = value;
	}
	
	/**
	 * @see DataType.compareTo()
	 */
	public int compareTo(final DataType obj)
	{
		return this.value.compareTo(((Text)obj).value);
	}
	
	public boolean equals(final Object obj)
	{
		return obj != null && obj instanceof Text && this.value.equals(((Text)obj).value);
	}
	
	/**
	 * @see DataType.getCode()
	 */
	public int getCode()
	{
		return 2;
	}
	
	public String getValue()
	{
		return this.value;
	}
	
	public int hashCode()
	{
		return this.value.hashCode();
	}
	
	public Number len()
	{
		return new Number(this.value.length());
	}
	
	public DataType mid(final int start, final int length)
	{
		final DataType obj;
		
		// Check start and length values.
		if (start < 1 || length < 0)
		{
			obj = Error.VALUE;
		}
		else
		{
			// Define how many characters to take.
			int endPoint = start + length - 1;
			
			if (endPoint > this.value.length())
			{
				endPoint = this.value.length();
			}
			
			// Adjust start point.
			final int _start = start > endPoint ? endPoint : start - 1;
			
			// Return results.
			obj = new Text(this.value.substring(_start, endPoint));
		}
		
		return obj;
	}
	
	public Text prefix(Text obj)
	{
		// A null prefix counts as empty, so the result is just this text.
		if (obj == null)
		{
			obj = new Text("");
		}
		
		return new Text(obj.value + this.value);
	}
	
	public Text rept(final int count)
	{
		final StringBuffer sb = new StringBuffer();
		
		// A count of zero or less gives an empty Text.
		for (int i = 0; i < count; i++)
		{
			sb.append(this.value);
		}
		
		return new Text(sb.toString());
	}
	
	public String toString()
	{
		return this.value;
	}
	
	public Text trim()
	{
		// After String.trim strips both ends, runs of spaces collapse to one. Other whitespace
		// such as tabs is kept, so "  a   b  " becomes "a b".
		final char[] in = this.value.trim().toCharArray();
		
		int index = 0;
		boolean flag = false;		
		final char[] out = new char[in.length];
		
		for (int i = 0; i < in.length; i ++)
		{
			if (in[i] != ' ')
			{
				out[index++] = in[i];
				flag = false;
			}
			else if (!flag)
			{
				out[index++] = ' ';
				flag = true;
			}
		}
		
		return new Text(new String(out, 0, index));
	}
}
