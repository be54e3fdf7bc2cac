/*
 * Main menu screen that shows either a web page bridged to the app through JavaScript or a grid of
 * menu icons, with counts passed in for forms and each folder. prepare builds the chosen view once
 * per peer, registers a displayed listener that sets the activity's command bar, and on every call
 * tries to remove temporary photo and audio/video files. Grid taps and bar commands both refuse to
 * open the outbox while a background upload reports state 2. Otherwise taps go to the base class's
 * action handling, and bar commands with a back hint send Back. JSInterface exposes the counts and
 * the menu actions to the page's script under the name wmapp.
 */
package uk.co.dralaza.mobile.workmobile.ui.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import uk.co.dralaza.mobile.android.utils.VectorAdapter;
import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.ui.Command;
import uk.co.dralaza.mobile.ui.MenuScreen;
import uk.co.dralaza.mobile.ui.ScreenDisplayedListener;
import uk.co.dralaza.mobile.ui.UserAction;
import uk.co.dralaza.mobile.workmobile.ScreenCommands;
import uk.co.dralaza.mobile.workmobile.WMSyncManager;
import uk.co.dralaza.mobile.workmobile.WebCallFramework;
import uk.co.dralaza.mobile.workmobile.WorkMobile;
import uk.co.dralaza.mobile.workmobile.android.ApplicationWrapper;
import uk.co.dralaza.mobile.workmobile.android.R;
import uk.co.dralaza.mobile.workmobile.android.WorkMobileActivity;

public final class MainMenuScreen extends uk.co.dralaza.mobile.ui.MainMenuScreen implements AdapterView.OnItemClickListener, CommandListener
{
    /**
     * The counts are stored by the base class, where the video cleanup and the script interface
     * read them. The keyboard block is also turned off.
     */
    public MainMenuScreen(ApplicationWrapper app, 
            int formCount,
            boolean hasInboxCommunicationFolder,
            int inboxCount,
            int outboxCount,
            int draftCount,
            int sentCount)
    {
        super(formCount, hasInboxCommunicationFolder, inboxCount, outboxCount, draftCount, sentCount);
        this.app = app;
        
        uk.co.dralaza.mobile.ui.DisplayManager.setUltimateBlockKeyboard(false);
    }

    /**
     * Deletes each file directly inside tempphotos under the app's internal files directory, then
     * the directory itself. listFiles returns null when the directory does not exist, so the loop
     * is skipped. File.delete removes a directory only when it is empty, so a subdirectory, and
     * with it the folder, remains.
     */
    private void doPhotoCleanup()
    {
        File tempPhotoDirectory = new File(app.getMainActivity().getFilesDir(), "tempphotos");
        
        File[] files = tempPhotoDirectory.listFiles();
        if (files != null)
        {
            for (int i = 0; i < files.length; ++i)
            {
                files[i].delete();
            }
        }
        
        tempPhotoDirectory.delete();
    }
    
    /**
     * Uses .WmAudioVideo under the external Movies files directory when external storage is
     * mounted, otherwise under the internal files directory, and empties and removes it the same
     * way as the photo folder. Any failure is swallowed, and the media-mounted broadcast for the
     * external storage root is sent in the finally block even when deletion threw.
     */
    private void doVideoCleanup()
    {
        // only do the cleanup if the draft and outbox counts are at 0
        if (draftCount == 0 && outboxCount == 0)
        {
            try
            {
                File tempPhotoDirectory = null;
                
                if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) 
                {
                    tempPhotoDirectory = new File(app.getMainActivity().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES), ".WmAudioVideo");
                }
                else
                {
                    tempPhotoDirectory = new File(app.getMainActivity().getApplicationContext().getFilesDir(), ".WmAudioVideo");
                }
                
                File[] files = tempPhotoDirectory.listFiles();
                if (files != null)
                {
                    for (int i = 0; i < files.length; ++i)
                    {
                        files[i].delete();
                    }
                }
                
                tempPhotoDirectory.delete();
            }
            catch (Exception e) 
            {
                
            }
            finally
            {
                // scan the directory to update its contents
                try
                {
                    app.getMainActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                }
                catch (Exception e)
                {
                    
                }
            }
        }
    }
    
    /**
     * Returns the root layout, or null before prepare and after unprepare.
     */
    @SuppressWarnings("unchecked")
    public Object getPeer()
    {
        return peer;
    }
    
    
    /**
     * The position is looked up in the base list, and a null item ignores the tap. Outbox taps
     * during an upload in state 2 only show the inaccessible message.
     */
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        Item item = getItem(position);
        
        if (item != null)
        {
            UserAction action = item.getAction();

            if (action == ACTION_OUTBOX && WMSyncManager.backgroundUploadingNow && WMSyncManager.getInstance().backgroundUploadingState == 2)
            {
                // An upload is in progress. Post status update to user
                Application.getDisplayManager().showInformation(Application.getText("APP_OUTBOX_INACCESSIBLE"));
            }
            else
            {
                handleAction(action);
            }
        }
    }
    
    
    /**
     * Uses four columns in landscape and two otherwise. It needs peer to hold the grid layout
     * built by the non-web branch of prepare.
     */
    public void orientationChanged(Configuration newConfig)
    {
        GridView gridView = (GridView)peer.findViewById(R.id.gridView);
        
        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 
        {
            gridView.setNumColumns(4);
        } 
        else
        {
            gridView.setNumColumns(2);
        }
    }
    
    
    /**
     * Builds the view only while peer is null. The temporary-file cleanup at the end runs on every
     * call, even when the view is reused.
     */
    @SuppressWarnings("unchecked")
    public void prepare()
    {
        if (peer == null) 
        {
            // useWebView starts false, so the grid branch runs by default.
            if (useWebView)
            {
                webView = new WebView(app.getMainActivity());
                
                peer = new LinearLayout(app.getMainActivity());
                peer.setOrientation(LinearLayout.VERTICAL);

                ViewGroup.LayoutParams parms = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT ,ViewGroup.LayoutParams.MATCH_PARENT);
                peer.setLayoutParams(parms);
                
                ViewGroup.LayoutParams wvParms = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT ,ViewGroup.LayoutParams.MATCH_PARENT);
                webView.setLayoutParams(wvParms);
                peer.addView(webView);
                webView.loadUrl("file:///android_asset/index.html");
                webView.getSettings().setJavaScriptEnabled(true);
                // The page's script reaches JSInterface through the global object wmapp.
                webView.addJavascriptInterface(new JSInterface(app.getMainActivity()), "wmapp");
                
                // The web menu shows no command bar on any display.
                addDisplayedListener(new ScreenDisplayedListener() 
                {
                    public void screenDisplayed(uk.co.dralaza.mobile.ui.Screen screen)
                    {
                        app.getMainActivity().clearCommands();
                    }
                });
            }
            else
            {
                LayoutInflater inflater = (LayoutInflater)app.getMainActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                peer = (LinearLayout)inflater.inflate(R.layout.main_menu, null);
                
                // display status bar?
                if (hasStatusCaption())
                {
                    TextView statusBar = (TextView)peer.findViewById(R.id.statusBar);
                    statusBar.setVisibility(View.VISIBLE);
                    statusBar.setText(getStatusCaption());
                }
                
                GridView gridView = (GridView)peer.findViewById(R.id.gridView);
                // Columns are set from the current configuration once here; later rotations must
                // call orientationChanged.
                orientationChanged(app.getMainActivity().getResources().getConfiguration());
                
                // Each display sets just Back when the screen has one, otherwise clears the bar,
                // and makes this screen the activity's command listener.
                addDisplayedListener(new ScreenDisplayedListener() 
                {
                    public void screenDisplayed(uk.co.dralaza.mobile.ui.Screen screen)
                    {
                        WorkMobileActivity mainActivity = app.getMainActivity();
                        if ( getHasBack())
                        {
                            mainActivity.setCommands(Arrays.asList(new Command[]{ScreenCommands.BACK}));
                        }
                        else
                        {
                            mainActivity.clearCommands();
                        }
                        
                        mainActivity.setCommandListener(MainMenuScreen.this);
                    }
                });
                 
                // The icon adapter gets a vector filled from the current items. With no items, the
                // grid gets no adapter or click listener, and an empty label is appended to the
                // layout instead.
                if (getItemCount() > 0)
                {
                    gridView.setOnItemClickListener(this);
                    gridView.setAdapter(new MainMenuScreenIconAdapter(app, 
                                                                      (new VectorAdapter<Item>(new Vector(), items())).getVector()));
                }
                else
                {
                    UIFactory uiFactory = new UIFactory(app);
                    peer.addView(uiFactory.makeEmptyLabel());
                }
            }
        }
        
        // attempt cleanup
        doVideoCleanup();
        doPhotoCleanup();
    }
    
    
    /**
     * Apart from the outbox check, only commands whose hasBackHint is true do anything, by sending
     * the menu Back action; all others are ignored here.
     */
    public void selected(Command command)
    {
        if (command == ACTION_OUTBOX && WMSyncManager.backgroundUploadingNow && WMSyncManager.getInstance().backgroundUploadingState == 2)
        {
            // An upload is in progress. Post status update to user
            Application.getDisplayManager().showInformation(Application.getText("APP_OUTBOX_INACCESSIBLE"));
        }
        else
        {
            if (command.hasBackHint())
            {
                send(MenuScreen.BACK);
            }
        }
    }
    
    
    /**
     * Drops the layout so the next prepare rebuilds it. webView is not cleared, but a web build
     * creates a new one.
     */
    public void unprepare()
    {
        peer = null;
    }
    
    
    // webview
    boolean useWebView = false;
    /**
     * Set only by the web branch of prepare.
     */
    WebView webView = null;

    // UI
    private LinearLayout peer;


    // app
    private final ApplicationWrapper app;


    /**
     * Methods called by the menu page's script. Each action is forwarded to a WebCallFramework
     * together with this screen, and the counts are returned as decimal strings; for example, a
     * draft count of 3 gives "3".
     */
    public class JSInterface 
    {
        private Context context;
        /**
         * One framework per interface, made from the application at construction.
         */
        WebCallFramework webCallFramework;

        public JSInterface(Context context) 
        {
            this.context = context;
            webCallFramework = new WebCallFramework(WorkMobile.getApplication());
        }

        public void doRestore()
        {
            webCallFramework.doRestore(MainMenuScreen.this);
        }

        public void exit()
        {
            webCallFramework.exitApp(MainMenuScreen.this);
        }

        public String getDraftCount()
        {
            return "" + MainMenuScreen.this.draftCount;
        }

        public String getFormsCount()
        {
            return "" + MainMenuScreen.this.formCount;
        }

        public String getInboxCount()
        {
            return "" + MainMenuScreen.this.inboxCount;
        }

        public String getOutboxCount()
        {
            return "" + MainMenuScreen.this.outboxCount;
        }

        public String getSentCount()
        {
            return "" + MainMenuScreen.this.sentCount;
        }

        public void openBackup()
        {
            webCallFramework.openBackup(MainMenuScreen.this);
        }

        public void openDraft()
        {
            webCallFramework.openDraft(MainMenuScreen.this);
        }

        public void openForm(String key)
        {
            webCallFramework.openForm(key, MainMenuScreen.this);
        }

        public void openForms()
        {
            webCallFramework.openFormList(MainMenuScreen.this);
        }

        public void openHelp()
        {
            webCallFramework.openHelp(MainMenuScreen.this);
        }

        public void openInbox()
        {
            webCallFramework.openInbox(MainMenuScreen.this);
        }

        public void openOutbox()
        {
            webCallFramework.openOutbox(MainMenuScreen.this);
        }

        public void sync()
        {
            webCallFramework.sync(MainMenuScreen.this);
        }
    }
}
