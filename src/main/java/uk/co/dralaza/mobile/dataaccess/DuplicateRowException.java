package uk.co.dralaza.mobile.dataaccess;

/**
 * Thrown when trying to insert a duplicate row.
 */
public final class DuplicateRowException extends DataAccessException
{
   
   private static final long serialVersionUID = 1L;

   /**
    * @param pTableName java.lang.String
    */
   public DuplicateRowException( String pTableName )
   {
      // Only the table name is passed to DataAccessException.
      super(pTableName);
   }   
}
