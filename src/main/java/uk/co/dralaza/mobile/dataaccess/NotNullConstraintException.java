package uk.co.dralaza.mobile.dataaccess;

/**
 * Thrown when a not null constraint violation occurs.
 */
public final class NotNullConstraintException extends RuntimeException
{

   private static final long serialVersionUID = 1L;

   /**
    * Extends RuntimeException directly, so callers need not declare it.
    */
   public NotNullConstraintException( String msg )
   {
      super(msg);
   }
}
