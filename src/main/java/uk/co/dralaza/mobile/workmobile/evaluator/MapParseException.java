package uk.co.dralaza.mobile.workmobile.evaluator;

public class MapParseException extends Exception
{
	private static final long serialVersionUID = 1L;

    public MapParseException()
	{
	}
	
	public MapParseException(final Exception cause)
	{
		// The message is only "Cause: " plus the cause's text. The cause itself is not chained.
		super(getCauseString(cause));
	}
	
	public MapParseException(final String msg)
	{
		super(msg);
	}
	
	/**
	 * <p>Allows addition of an underlying cause.</p>
	 * @param msg Message to be appended to cause message.
	 * @param cause Exception that prompted this message.
	 */
	public MapParseException(final String msg, final Exception cause)
	{
		// Gives msg, ". Cause: " and the cause's toString, e.g. "Bad map. Cause:
		// java.io.IOException".
		super(msg+". "+getCauseString(cause));
	}

	// Formatted cause exception message.
	private static String getCauseString(final Exception cause)
	{
		return "Cause: "+cause;
	}
}
