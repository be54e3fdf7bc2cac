package uk.co.dralaza.mobile.components;

import uk.co.dralaza.mobile.workmobile.evaluator.DataType;
import uk.co.dralaza.mobile.workmobile.evaluator.Text;

public class MemoryModel extends TextboxModel {
   /** The ID of the memory model. */
   public static final int ID = 21;

   /**
    * Standard constructor, based on a component definition.
    * @param cd The definition.
    */
   public MemoryModel(ComponentDefinition cd) {
      super(cd);

      TYPE_ID = ID;
   }

   /**
    * Applies the data unless it is an error or both old and new values are empty.
    * @param dt The data.
    */
   @Override
   protected void applyData(DataType dt, ObservableComponent.ValueChangedArgs vca) {
      // data can still be null here. Starting from empty text keeps the emptiness check below from
      // failing.
      if (data == null) {
         data = new Text("");
      }
      // Error values are never applied, and an empty value replacing empty data never reaches
      // super.applyData.
      if ((!(dt instanceof uk.co.dralaza.mobile.workmobile.evaluator.Error) && (data.toString().length() != 0 || dt.toString().length() != 0))) {
         super.applyData(dt, vca);
      }
   }

   @Override
   protected void storeData(DataType dt) {
      super.storeData(dt);
   }

   /**
    * Sets the validated data unless it is an error or both old and new values are empty.
    * @param dt
    */
   @Override
   protected void setValidatedData(DataType dt, ObservableComponent.ValueChangedArgs vca) {
      // Unlike applyData, data is not defaulted here, so it must already be non-null.
      if ((!(dt instanceof uk.co.dralaza.mobile.workmobile.evaluator.Error) && (data.toString().length() != 0 || dt.toString().length() != 0))) {
         super.setValidatedData(dt, vca);
      }
   }
}
