/*
 * Activity that lists the document library, lets the user search it, and shows a row of buttons
 * for relevant documents. onCreate builds the title and fills an accordion with library names and,
 * under each, the names and ids of its documents. onResume rebuilds the relevant-document buttons
 * from the library manager's id list and re-attaches the accordion each time the activity comes
 * forward. A search fills the static currentSearchResults and, when anything matched, starts
 * DocumentSearchResultsScreen from the main activity.
 */
package uk.co.dralaza.mobile.workmobile.ui.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.collections.Vector;
import uk.co.dralaza.mobile.workmobile.DocumentRecordEntry;
import uk.co.dralaza.mobile.workmobile.LibraryManager;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.R;
import uk.co.dralaza.mobile.workmobile.ui.android.components.AccordianControl;

public class LibraryScreen extends Activity
{
    /**
     * Static, so other classes can read the results after this activity has gone. Each search
     * empties it first, and entries in it are compared by reference.
     */
    public static Vector currentSearchResults = new Vector();
    
    /**
     * Created in onCreate and reused by every onResume.
     */
    AccordianControl accordionControl;
    
    /**
     * Sets the shared header layout's icon to the library drawable and its text to the localised
     * library label.
     */
    private void setupTitleArea()
    {
    	LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerView = findViewById(R.id.item_list_screen_header);

        ImageView headerImage = (ImageView)headerView .findViewById(R.id.item_list_screen_header_image);
        headerImage.setImageResource(R.drawable.library);
        
        TextView headerText = (TextView)headerView.findViewById(R.id.item_list_screen_header_text);
        headerText.setText(Application.getText("APP_MENU_LIBRARY"));

    	
    }
    
    /**
     * Walks every entry in manager order. addMainItem receives the library name once per entry in
     * that library, and then the document's name and id are put under that name.
     */
    void loadEntries()
    {
        Vector allEntries = LibraryManager.getInstance().getAllEntries();

        for (int i = 0; i < allEntries.size(); ++i)
        {
            DocumentRecordEntry entry = (DocumentRecordEntry)allEntries.elementAt(i);
            accordionControl.addMainItem(entry.libraryName);
            accordionControl.addToSubItem(entry.libraryName, entry.name, entry.id);
        }
    }
    
    /**
     * Input is split on single spaces, and each word is matched, ignoring case, as a substring of
     * keywords or name. An entry is added once, however many words it matches. Empty words, such
     * as those left by two spaces in a row, are skipped.
     */
    void searchEntries(String input)
    {
        Vector allEntries = LibraryManager.getInstance().getAllEntries();
        // Cleared first so results from an earlier search do not carry over.
        currentSearchResults.removeAllElements();
        
        // split(" ") keeps the empty strings between adjacent spaces but drops trailing ones. For
        // "fire  exit " it gives "fire", "", "exit", and the empty word is skipped below.
        String[] splitString = input.split(" ");
        
        for (int i = 0; i < splitString.length; ++i)
        {
            String key = splitString[i].trim();
            if (key.length() == 0)
            {
                continue;
            }
            
            for (int k = 0; k < allEntries.size(); ++k)
            {
                DocumentRecordEntry entry = (DocumentRecordEntry)allEntries.elementAt(k);
                
                // isInResults is checked first, so an entry already added by an earlier word is
                // not tested again. Results therefore follow the order of the first word each
                // entry matches, then library order.
                if (!isInResults(entry)
                        && (entry.keywords.toLowerCase().indexOf(key.toLowerCase()) != -1
                        || entry.name.toLowerCase().indexOf(key.toLowerCase()) != -1))
                {
                    currentSearchResults.addElement(entry);
                }
            }
        }
        
        // No match only shows a message; otherwise the results screen is opened through the main
        // activity rather than this one.
        if (currentSearchResults.size() == 0)
        {
        	Application.getDisplayManager().showInformation("Your search returned no results");
        }
        else
        {
        	Intent i = new Intent(ApplicationWrapper.instance.getMainActivity(), DocumentSearchResultsScreen.class);
            ApplicationWrapper.instance.getMainActivity().startActivity(i);
        }
    }
    
    /**
     * A linear scan by reference identity, not equals, so two distinct entry objects with the same
     * fields both count as new.
     */
    private boolean isInResults(DocumentRecordEntry entry)
    {
        for (int r = 0; r < currentSearchResults.size(); ++r)
        {
            if (currentSearchResults.elementAt(r) == entry)
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * The content view must be set before setupTitleArea looks up the header views, and the
     * accordion must exist before loadEntries adds to it.
     */
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setTitle(Application.getText("BRAND_NAME"));
        
        setContentView(R.layout.library_page);
        
        accordionControl = new AccordianControl(this);
        
        setupTitleArea();
        loadEntries();
    }
    
    
    /**
     * Inflates the back-only menu and forces its first item to show in the action bar at all
     * times.
     */
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) 
    { 
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.back_only, menu); // the name of your menu from res/menu
        
        menu.getItem(0).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        return super.onCreateOptionsMenu(menu);  
    } 
    
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) 
    { 
        // any menu item closes the screen
        finish();
        
        // Returns whatever the superclass reports, after the activity has already been asked to
        // finish.
        return super.onOptionsItemSelected(item); 
    } 

    /**
     * Runs on every return to the activity. The search box is cleared, the relevant-document row
     * is rebuilt only when the id list is non-empty, and the accordion view is re-attached.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        
        EditText searchInput = (EditText)findViewById(R.id.search_input);
        if (searchInput != null)
        {
            searchInput.setText("");
        }
        
        Vector idVector = LibraryManager.getInstance().getIdVector();
        if (idVector != null && idVector.size() > 0)
        {
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.relevent_docs_content);
            if (linearLayout != null)
            {
                // Cleared first so repeated resumes do not add the buttons twice.
                linearLayout.removeAllViews();
                
                for (int i = 0; i < idVector.size(); ++i)
                {
                    String id = idVector.elementAt(i).toString();
                    
                    // Every entry is checked against each id, with compareTo of 0 meaning equal
                    // strings. An id matching several entries therefore yields several buttons,
                    // and an id matching none yields nothing.
                    for (int k = 0; k < LibraryManager.getInstance().getAllEntries().size(); ++k)
                    {
                        final DocumentRecordEntry entry = (DocumentRecordEntry)LibraryManager.getInstance().getAllEntries().elementAt(k);
                        if (entry.id.compareTo(id) == 0)
                        {
                        	LayoutInflater inflater = LayoutInflater.from(this);
                        	Button newDocItem = (Button)inflater.inflate(R.layout.relevent_lib_doc, null, false);
                        	newDocItem.setText(entry.name);
                        	
                        	newDocItem.setOnClickListener(new View.OnClickListener()
                        	{
								@Override
								public void onClick(View v) 
								{
									Application.getDisplayManager().openDocumentFromFilename(entry.actualFileName);
								}
                        	});
                        	
                        	// The document icon is scaled to 25 dp square, converted to pixels,
                        	// and placed at the right edge of the button.
                        	Bitmap rawBitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.document)).getBitmap();
                        	
                        	Bitmap image = Bitmap.createScaledBitmap(rawBitmap, 
                        													AccordianControl.dipToPixels(this, 25), 
                        													AccordianControl.dipToPixels(this, 25), false);
                        	
                        	newDocItem.setCompoundDrawablesWithIntrinsicBounds(null, null, new BitmapDrawable(getResources(), image), null);
                        	
                            linearLayout.addView(newDocItem);
                            // A spacer view follows each button.
                            linearLayout.addView(inflater.inflate(R.layout.fivedp_space, null));
                        }
                    }
                }
                
                // The row is made visible only here, so it stays as the layout defines it when
                // there are no ids.
                linearLayout.setVisibility(View.VISIBLE);
            }
        }
        
        LinearLayout formContent = (LinearLayout)findViewById(R.id.form_content);
        if (formContent != null)
        {
            // startupView runs before the view is taken, and the container is emptied first so the
            // accordion is attached only once.
            accordionControl.startupView();
            formContent.removeAllViews();
            formContent.addView(accordionControl.getView());
        }

        // set up search button
        ImageButton searchButton = (ImageButton)findViewById(R.id.search_button);
        if (searchButton != null)
        {
            // A new listener replaces the previous one on each resume.
            searchButton.setOnClickListener(new SearchButtonListener());
        }
    }
    
    class SearchButtonListener implements View.OnClickListener
    {
        /**
         * An empty box is ignored. Input of only spaces still searches, but split then drops all
         * the trailing empty words, so no key remains and the no-results message shows.
         */
        public void onClick(View src)
        {
            EditText searchInput = (EditText)LibraryScreen.this.findViewById(R.id.search_input);
            
            if (searchInput != null)
            {
                String searchString = searchInput.getText().toString(); 
                if (searchString.length() > 0)
                {
                	searchEntries(searchString);
                }
            }
        }
    }
}
