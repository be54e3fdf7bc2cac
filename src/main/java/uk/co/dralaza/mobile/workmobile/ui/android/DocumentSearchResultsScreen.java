/*
 * Activity that lists document search results held in LibraryScreen.currentSearchResults. Each
 * result becomes a row whose button shows the name and whose secondary text shows the keywords,
 * and tapping the button opens the document by its actual file name through the display manager.
 * The rows are rebuilt in onResume, so each return to the foreground shows the current results.
 * Any options item closes the activity.
 */
package uk.co.dralaza.mobile.workmobile.ui.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.workmobile.DocumentRecordEntry;
import uk.co.dralaza.mobile.workmobile.android.R;
import uk.co.dralaza.mobile.workmobile.ui.android.components.AccordianControl;

public class DocumentSearchResultsScreen extends Activity
{
  private void setupTitleArea()
  {
    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The header view only exists after setContentView, so onCreate must inflate the layout before
    // calling this method.
    View layout = findViewById(R.id.item_list_screen_header);
    ImageView icon = (ImageView) layout.findViewById (R.id.item_list_screen_header_image);
    icon.setImageResource (R.drawable.library);
    TextView screenHeader = (TextView) layout.findViewById(R.id.item_list_screen_header_text);
    screenHeader.setText("Search Results");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setTitle (Application.getText("BRAND_NAME"));
    setContentView(R.layout.document_search_results);
    setupTitleArea();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.back_only, menu);
    MenuItem backItem = menu.getItem(0);
    // Keeps the back item visible in the action bar instead of moving it to the overflow menu.
    backItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected (MenuItem item)
  {
    // The inflated menu has only the back item, so any selection finishes the activity.
    finish();
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume()
  {
    super.onResume();

    LinearLayout main = (LinearLayout) findViewById(R.id.search_result_content);
    // Removing old rows first stops repeated resumes from appending duplicate results.
    main.removeAllViews();

    for (int n = 0; n < LibraryScreen.currentSearchResults.size(); n++)
    {
      // The entry is final so that the click listener below can capture it.
      final DocumentRecordEntry entry = (DocumentRecordEntry) LibraryScreen.currentSearchResults.elementAt(n);

      View view = LayoutInflater.from (this).inflate(R.layout.document_search_result_item, null, false);

      Button mainControl = (Button)view.findViewById(R.id.accordian_search_main_button);
      TextView secondaryControl = (TextView)view.findViewById(R.id.accordian_search_extratext);
      mainControl.setText(entry.name);
      mainControl.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          Application.getDisplayManager ().openDocumentFromFilename(entry.actualFileName);
        }
      });
      secondaryControl.setText(entry.keywords);
      Bitmap temp = ((BitmapDrawable) getResources().getDrawable(R.drawable.document)).getBitmap();
      // The document icon is scaled to 25 dp square, converted to pixels for this screen, and is
      // decoded and scaled again for every row.
      temp = Bitmap.createScaledBitmap (temp, AccordianControl.dipToPixels(this, 25.0F), AccordianControl.dipToPixels(this, 25.0F), false);
      // Placed as the right-hand compound drawable, so the icon sits at the right end of the
      // button.
      mainControl.setCompoundDrawablesWithIntrinsicBounds(null, null, new BitmapDrawable(getResources(), temp), null);

      main.addView(view);
    }
  }
}
