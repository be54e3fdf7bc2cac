package uk.co.dralaza.mobile.workmobile.evaluator;

/**
 * <p>Thrown when an empty stack is read.</p>
 */
final class StackUnderflowException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
	
    /**
     * Unchecked, so DataStack callers need no throws clause.
     */
    public StackUnderflowException()
	{
		super();
	}
}
