/*
 * Turns a stored XHTML document into display markup by filling bracketed component names with live
 * form values. getHtmlString loads the document bytes through the media manager using muid,
 * decodes them and caches the text. getObservedList scans that text for [name] tokens.
 * getParsedContent looks each name up on the owning form and swaps the token for escaped field
 * text or an inline base64 image. getParsedContent reads the cached markup directly, so
 * getHtmlString has to have run on the same instance first.
 */
package uk.co.dralaza.mobile.components;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Hashtable;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.dataaccess.DataAccessException;
import uk.co.dralaza.mobile.ui.Form;
import uk.co.dralaza.mobile.ui.Parseable;
import uk.co.dralaza.mobile.utils.Strings;
import uk.co.dralaza.mobile.workmobile.WMSyncManager;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.evaluator.Text;

public final class FormattedTextViewModel extends ParseableComponentModel implements MediaConsumerComponent, ComponentWithHiddenProperty, Parseable
{   
    public static final int ID = 18;
    private String muid;
    /**
     * Keyed by the text between the braces of each setParsedContent argument.
     */
    Hashtable parsedContents = new Hashtable();
    /**
     * Decoded markup cached by getHtmlString; once it is set, a later setMuid does not reload it.
     */
    private String originalmediaData;
    
    public FormattedTextViewModel(ComponentDefinition aDefinition)
    {
        super(aDefinition);
        TYPE_ID = ID;

        // During a sync muid stays null, so getMediaData returns null and getHtmlString falls back
        // to the missing-text placeholder.
        if (!WMSyncManager.isSyncing())
        {
            muid = aDefinition.getString("MUID");
        }
    }

    /**
     * Does nothing: clearing leaves muid and the cached markup as they are.
     */
    @Override
    protected void clearValue()
    {
    }
    
    /**
     * Decodes as UTF-8 and falls back to the platform default charset if UTF-8 is unsupported.
     * With no bytes it builds a one-body page from the localised missing-text string. Either
     * result is cached, the placeholder included.
     */
    public final String getHtmlString()
    {
        if(originalmediaData != null){
            return originalmediaData;
        }
        byte[] data = getMediaData();
        String decodedString = null;

        if (data != null)
        {
            try
            {
                decodedString = new String(data, "UTF-8");
            }
            catch (UnsupportedEncodingException ex)
            {
                Application.log(800, "UTF-8 encoding failed when processing XHTML for formatted text, using default encoding.", ex);
                decodedString = new String(data);
            }
        }

        if (decodedString == null)
        {
            decodedString = "<html><body>" +  Application.getText("APP_FORMATTED_TEXT_MISSING") + "</body></html>";
        }
        
        originalmediaData = decodedString;
        
        return decodedString;
    }
    
    public final byte[] getMediaData()
    {
        // A null or "0" muid means no document is attached; a missing entry or failed load is
        // logged and also yields null.
        if (muid != null && !("0").equals(muid))
        {
            try
            {
                return WorkMobile.getApplication().getMediaManager().getData(getMuid()).getData();
            }
            catch (NoSuchElementException ex)
            {
                Application.log(900, "Tried to load non-existent data for muid \"" + muid + "\".", ex);
            }
            catch (DataAccessException ex)
            {
                Application.log(900, "Failed to load media data for muid \"" + muid + "\".", ex);
            }
        }

        return null;
    }

    public final String getMuid()
    {
        return muid;
    }

    public Vector getObservedList(){
        Vector list = new Vector();
        String htmlText = getHtmlString().trim();
        // Non-greedy, so "[a] and [b]" gives two matches instead of one spanning "a] and [b";
        // getParsedContent uses each match as a bare component name.
        String reg = "\\[(.*?)\\]";//Using only []
        list = Application.getRegex().getMatchedItems(htmlText,reg);
        return list;
    }
    
    public final String getParsedContent(){   
        String lineSep = System.getProperty("line.separator");

        // Literal percent signs become &#37; before substitution. Values inserted later are not
        // affected.
        String originalContent = Strings.replaceAll(originalmediaData,"%","&#37;");
        Vector cComponentsList = getObservedList();
        
        String line = new String();
        String script = new String();
        String str = new String();

        try 
        {
            Form form = getForm();

            for (Enumeration cComponentEnum = cComponentsList.elements(); cComponentEnum.hasMoreElements(); ) 
            {
               String cComponentName = (String)cComponentEnum.nextElement();

               // A name with no matching component leaves its [name] token in the text unchanged.
               ComponentModel cComponentObj = form.getComponentByName(cComponentName,form.isUniqueNameFormulas());
               
               if(cComponentObj != null){
               
                   String cComponentId = cComponentObj.getId();
                   // Reset for each component so a previous component's value is never carried
                   // into this token.
                   str = "";

                   if (cComponentObj instanceof MutableMediaComponent)
                   {
                       MutableMediaComponent mcObject = (MutableMediaComponent) cComponentObj;
                       // A media component with no data has its token removed; otherwise its bytes
                       // are embedded as a data URI labelled image/jpeg, 100 pixels high and half
                       // width.
                       if(mcObject.getMediaData() != null){
                           byte[] bData = mcObject.getMediaData().getData();
                           String encodedString = Application.encodeBase64(bData);
                           str = "<img id='"+cComponentName+"' src='"+ "data:image/jpeg;base64,"+encodedString+"' alt='Not Supplied' height='"+"100"+"' width='50%'>";
                       }else{
                           str = "";
                       }
                   }else if(!(cComponentObj instanceof ClassicSubformModel) && !(cComponentObj instanceof InlineSubformModel) && str != null && cComponentName != null){
                       // Subforms skip this branch and keep the empty string, which deletes their
                       // token; other components with no stored value are deleted the same way.
                       if(getForm().getData().get(cComponentId) != null){
                           // The cast expects String data; any exception, a failed cast included,
                           // leaves the loop through the catch below, and tokens not yet reached
                           // stay in the text.
                           str = escapeHtml((String)getForm().getData().get(cComponentId));
                           str = Strings.replaceAll(str, lineSep, "<br>");
                       }
                   }
         
                   originalContent = Strings.replaceAll(originalContent,"["+cComponentName+"]",str);                
               }
            }
        }
        catch (Exception ex) 
        {
            // Logs only the message and returns the substitutions made so far.
            Application.log(900, ex.getMessage());
        }

        return originalContent;
    }

    /**
     * "&" must go first, otherwise the entities added by the later steps would be escaped again,
     * e.g. "<" would end up as "&amp;lt;".
     */
    private static String escapeHtml(String text)
    {
        String result = Strings.replaceAll(text, "&", "&amp;");
        result = Strings.replaceAll(result, "<", "&lt;");
        result = Strings.replaceAll(result, ">", "&gt;");
        result = Strings.replaceAll(result, "\"", "&quot;");
        result = Strings.replaceAll(result, "'", "&#39;");
        return result;
    }

    public Class getReturnedDataType()
    {
        return Text.class;
    }

    public String getReturnedDataTypeString()
    {
        return "text";
    }        

    public void itemChanged(ComponentModel changedComponent)
    {
        
    }
    
    public void parseableDataChanged(String originalContent, String newContent)
    {
        
    }

    public void setMuid(String muid) 
    {
        this.muid = muid;
    }
    
    public void setParsedContent(String str){
        // Expects "{key}", one separator character, then the value: "{title}=Report" stores key
        // "title" with value "Report". Both braces must be present for the substring bounds to be
        // valid.
        String key = new String(str.substring(str.indexOf("{")+1, str.indexOf("}")));
        String val = new String(str.substring(str.indexOf("}")+2));                         
        parsedContents.put(key, val);
    }
}
