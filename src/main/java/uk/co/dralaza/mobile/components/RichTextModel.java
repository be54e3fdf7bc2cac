package uk.co.dralaza.mobile.components;

import uk.co.dralaza.mobile.components.events.DataEntryStringListener;
import uk.co.dralaza.mobile.ui.DisplayManager;
import uk.co.dralaza.mobile.utils.Strings;
import uk.co.dralaza.mobile.workmobile.WMSyncManager;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.evaluator.DataType;
import uk.co.dralaza.mobile.workmobile.evaluator.Text;
import uk.co.dralaza.mobile.xml.Utils;

public class RichTextModel extends DefaultValueComponentModel implements ComponentWithHiddenProperty, DataEntryStringListener, TextProducerModel  {
  public static final int ID = 31;

  /**
   * While true, loadData records each loaded value in jobDataValue, which amIValid then uses as
   * the baseline for the "must be changed" check.
   */
  public static boolean populatingFromJobData = false;
  
  /**
   * This method will calculate the Visible Character count by
   * removing all html characters and html escape sequences.
   * It strips out tabs and line feeds.
   * Note that &nbsp is actually a space character, so it will be counted
   */
  public static int calculateVisibleCharacterCount(String possibleHtml) {
    // &nbsp; becomes a plain space first, so it counts as one visible character instead of being
    // skipped as an escape sequence. For example, "a&nbsp;b" counts 3.
    possibleHtml = Strings.replaceAll(possibleHtml, "&nbsp;", " ");
    StringBuilder toReturn = new StringBuilder();
    // Characters from '<' or '&' up to the next '>' or ';' are skipped. For example, "<b>Hi</b>
    // &amp;" counts 3 ("Hi "). A '<' or '&' with no later '>' or ';' hides the rest of the text
    // from the count.
    boolean scanning = true;  // Always start scanning
    
    for(int i = 0; i < possibleHtml.length(); i++) {
      char c = possibleHtml.charAt(i);
      
      if(!scanning) {
        if((c == '>') || (c == ';')) {
          // we hit the end of the html sequence
          scanning = true;
        }
        continue;
      }
      
      if((c == '<') || (c == '&')) {
        // we hit a new html sequence
        scanning = false;
        continue;
      }
      
      // Only tabs and '\n' are dropped; '\r' is still counted.
      if((c == '\t') || (c == '\n')) {
        // Ignore
        continue;
      }
      
      toReturn.append(c);            
    }
    
    return toReturn.toString().length();
  }
  
  /**
   * These initial values stay in place while syncing, or when Max or Min fails to parse.
   */
  int maxSize = 1000;
  int minSize = 0;
  boolean parentCaption = false;
  int sizePercent = 70;
  private String defaultValue = null;
  String jobDataValue = null;
  boolean readOnly = false;
  
  private int type;

  /**
   * Constructs a new instance of RichTextModel.
   *
   * @param def the component definition
   */
  public RichTextModel(ComponentDefinition def) {
    super(def);

    // During a sync the definition is not read and no value is stored, so every field keeps its
    // initial value.
    if (! WMSyncManager.isSyncing()) {
      defaultValue = getDefaultValue2();
      // The default is decoded once here, so clearValue and amIValid work on plain html.
      if (defaultValue != null) defaultValue = Utils.unencode(defaultValue);

      type        = def.getInt("Type");

      try { maxSize    = Integer.parseInt(def.getString("Max")); } catch (NumberFormatException ignore) {}
      try { minSize    = Integer.parseInt(def.getString("Min")); } catch (NumberFormatException ignore) {}
      sizePercent = def.getInt("Align");
      // An Align of 0 means unset, so it falls back to 50.
      if (sizePercent == 0) {
        sizePercent = 50;
      }

      parentCaption = def.getBoolean("ParentCaption");
      readOnly = def.getBoolean("ReadOnly");
      
      // Must run after defaultValue is set, because clearValue stores it as the initial value.
      clearValue();
    }
  }

  /**
   * Returns "" when valid, otherwise the message to show.
   */
  public String amIValid() {
    if (calculateVisibleCharacterCount(getData()) > maxSize)
      return "Maximum character count has been exceeded";
    
    // An editable field with ParentCaption set must differ from its original value. The original
    // is the job data value if one was loaded, else the default. Before comparing, line breaks, a
    // single space between tags and the html/body wrappers are removed on both sides.
    if (parentCaption && (!this.isReadOnly())) {
      // we must ignore whitespaces
      // Tidy up the new data
      String _data = Strings.replaceAll(getData(), "\n", "");
      _data = Strings.replaceAll(_data, "\r", "");
      _data = Strings.replaceAll(_data, "> <", "><");

      String oldData = Strings.replaceAll(defaultValue, "\n", "");
      
      if (this.jobDataValue != null) {
        // Dont use the defaultvalue just yet!
        // use what you were given originally!
        oldData = Strings.replaceAll(jobDataValue, "\n", "");        
      }

      // Tidy up the old data
      oldData = Strings.replaceAll(oldData, "\r", "");
      oldData = Strings.replaceAll(oldData, "> <", "><");
      // The wrappers are stripped so the iOS-wrapped value from getData still matches an unwrapped
      // original.
      oldData = Strings.replaceAll(oldData, "<html>", "");
      oldData = Strings.replaceAll(oldData, "</html>", ""); 
      oldData = Strings.replaceAll(oldData, "<body>", "");
      oldData = Strings.replaceAll(oldData, "</body>", "");      
      
      // Now Tidy up the new data
      _data = Strings.replaceAll(_data, "<html>", "");
      _data = Strings.replaceAll(_data, "</html>", "");
      _data = Strings.replaceAll(_data, "<body>", "");
      _data = Strings.replaceAll(_data, "</body>", "");

      if (_data.compareTo(oldData) == 0) {
        return "must be changed";
      }      
  
    }
    
    return "";
  }

  @Override
  protected void clearValue() {
    super.clearValue();
    // An expression-driven field starts with Error.CALC until it is evaluated. Otherwise it starts
    // with the default, or "" when there is none.
    storeData(isUsingExpression() ? uk.co.dralaza.mobile.workmobile.evaluator.Error.CALC : (defaultValue != null) ? new Text(defaultValue) : new Text(""));
  }  
  
  @Override
  public String getData() {
    // Need to revert the "span" back to "u"
    String toReturn = getObservableData().toString();
    // The loop only ends if replaceOnce removes the matched span opening on each pass.
    while (toReturn.indexOf("<span style=\"text-decoration: underline;\">") != -1) {
      int pos = toReturn.indexOf("<span style=\"text-decoration: underline;\">");      
      toReturn = Strings.replaceOnce(toReturn, "<span style=\"text-decoration: underline;\">", "<u>", pos);

      try {
        // replaceOnce always replaces the first match, so the closing tag after pos is replaced here.
        int end = toReturn.indexOf("</span>", pos);
        toReturn = toReturn.substring(0, end) + "</u>" + toReturn.substring(end + "</span>".length());
      } catch (Exception e) {
      }
    }

    // On iOS builds, a value without <html> is returned wrapped in html and body tags.
    if ((WorkMobile.isCn1IOS) && (toReturn.indexOf("<html>") == -1)) {
      // We may need to enclose the data in <html> and <body>
      return "<html><body>" + toReturn + "</body></html>";        
    }
        
    return toReturn;
  }

  public int getMaxSize() {
    return maxSize;
  }

  public int getMinSize() {
    return minSize;
  }

  @Override
  public final Class getReturnedDataType() {
    return Text.class;
  }

  @Override
  public final String getReturnedDataTypeString() {
    return "text";
  }
  
  public int getSizePercent() {
    return sizePercent;
  }   
  
  @Override  
  public boolean isReadOnly() {
    return readOnly;
  }  

  
  @Override
  public void loadData(String newData) {
    super.loadData(newData);
    if (populatingFromJobData) {
      jobDataValue = newData;
    }
  }  

  @Override
  public final void onUserDataEntered(String newValue) {
    // Notifications are unblocked first so the user's edit reaches observers.
    ObservableComponentHelper.setBlockUpdateNotifications(false);
    // Only a value that differs from the current converted value marks the field as overridden.
    if(newValue.compareTo(getData()) != 0) {
      onValueOverridden();
    }
    setData(newValue);
  }

  @Override
  protected final void setData(String newValue) {
    newValue = Strings.replaceAll(newValue, "\t", "");
    
    // Quick check for html on the incoming data
    if ((newValue.indexOf("&lt;p") != -1) || (newValue.indexOf("&gt;") != -1)) {        
      newValue = Utils.unencode(newValue);  // Unscramble it
    }
    
    super.setData(newValue);
    
   	DisplayManager.setUltimateBlockKeyboard(true);          
    
      // we need to type check here!
      DataType dt = uk.co.dralaza.mobile.workmobile.evaluator.Error.parse(newValue);

      ObservableComponent.ValueChangedArgs args;
      if (dt == null) {
        args = new ObservableComponent.ValueChangedArgs(this);
        dt = new Text(newValue);
      } else {
        args = new ObservableComponent.ValueChangedArgs(this);
      }
      applyData(dt, args);

  }
  
  
  /**
   * Stores the Text straight into data instead of through applyData, and discards the parse
   * result.
   */
  public void setDataNoNotifications(String newValue) {
    super.setData(newValue);
    
    uk.co.dralaza.mobile.workmobile.evaluator.Error.parse(newValue);

    data = new Text(newValue);    
  }  
  
  
  public void setReadOnly(boolean ro) {
    this.readOnly = ro;
  }
  
  
  /**
   * Replaces the value without calling super.setData or applyData.
   */
  public void setValueQuietly(String newValue) {
    data = new Text(newValue);
  }


}
