package uk.co.dralaza.mobile.dataaccess;

/**
 * Thrown when a required resource is missing.
 */
public class MissingResourceException extends DataAccessException
{

   private static final long serialVersionUID = 1L;

   public MissingResourceException( String name )
   {
      // Only the resource name is passed to DataAccessException.
      super(name);
   }
}
