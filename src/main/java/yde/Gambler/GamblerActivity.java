/*
 * Sets up a fullscreen game screen, copies the PixelTree user name and password from this
 * activity's private preferences into the shared GamblerApplication object, and sizes the Panel to
 * the usable display. The options menu has three paths. A new challenge reuses a selection string
 * cached for the current month, or downloads one through PixelTree while a progress dialog is
 * shown, and a Handler starts the game when the result arrives. A new game starts from an empty
 * selection. The leaderboard opens another activity. onPause writes the panel's state and the
 * credentials back to the same preferences that onCreate reads.
 */
package yde.Gambler;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GamblerActivity extends Activity {
    PixelTree pT;
    static final int DIALOG_END_GAME = 1;
    private ProgressDialog progress;
    
    boolean highScoreInEuro = true;
    
    ////////////////////////////////////////////////////////////////////////////////
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // getPreferences returns this activity's own private preference file, so the keys read
        // here are the same ones that onPause writes.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
        	final GamblerApplication application = ((GamblerApplication)getApplication());
            // Saved credentials only fill fields that are still empty, so values the application
            // object already holds in this process take precedence over the stored ones.
            if (application.m_stPixelTreeUser.isEmpty()) {
    			application.m_stPixelTreeUser = pref.getString("PixelTreeUser", "");
            }
            if (application.m_stPixelTreePassword.isEmpty()) {
    			application.m_stPixelTreePassword = pref.getString("PixelTreePassword", "");
            }
        }
           
        // Get current DisplayMetrics and store them for later use.
        final DisplayMetrics metrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN ,
            WindowManager.LayoutParams.FLAG_FULLSCREEN );
        
        final boolean bUseLayout = true;
        if (bUseLayout) {
            // Set the main content layout.
        	setContentView( R.layout.main );
        	
        	// The panel gets a reference to this activity before init is called.
        	Panel panel = findViewById(R.id.gameplay);
        	panel._anActi = this;
        	
	        TypedValue tv = new TypedValue();
            // The theme's actionBarSize attribute resolves to a dimension resource, and its pixel
            // size is subtracted from the screen height below.
            getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
            int actionBarHeight = getResources().getDimensionPixelSize(tv.resourceId);

        	
        	// The panel always receives the longer usable side first and the shorter second,
        	// whatever the orientation. With a 1080x1920 portrait display and a 168-pixel action
        	// bar, the height becomes 1752, so init gets 1752 and 1080; in landscape at 1920x1080
        	// it gets 1920 and 912.
        	panel.init( Math.max(metrics.heightPixels - actionBarHeight, metrics.widthPixels),
        				Math.min(metrics.heightPixels - actionBarHeight, metrics.widthPixels),
                        pref);
        }
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Call back for a score submission
    //////////////////////////////////////////////////////////////////////////////////////////////////
    public void onScoreSubmit(int statusCode, Exception error) {
	    
	}
    
    
    //////////////////////////////////////////////////////////////////////////////////////////////////
    //onSaveInstanceState
    //////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
	public void onSaveInstanceState( Bundle outState ) {
         super.onSaveInstanceState( outState );
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////
    //onStop
    //////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
	public void onStop() {
       	super.onStop();
    }
        
    public boolean onCreateOptionsMenu( Menu menu )
    {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.menu, menu);
        
        return true;
    }
    
    public boolean onOptionsItemSelected( MenuItem item )
    {
    	boolean bConsumed = true;
		SharedPreferences pref = null;
    	// bConsumed reports whether the item was handled, and only the default case returns false,
    	// so unknown items are left to other handlers.
    	switch (item.getItemId())
    	{
        	case R.id.new_challenge:
        		boolean bLoad = true;
        		final Panel panel = findViewById(R.id.gameplay);
            	pref = getPreferences(MODE_PRIVATE);
            	if (panel != null && pref != null) {
                    // A cached challenge is a selection string plus the yyyyMM month it was
                    // fetched in, and the handler below writes both.
                    String selectionDate = pref.getString("ChallengeSelectionDate", "");        		
                    String selectionString = pref.getString("ChallengeSelectionString", "");        		
            		
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
                    String stNow = sdf.format(new Date());
                    // The cache is used only if a string exists and its month equals the current
                    // one. The first request in a new month, or one with no panel or no cache,
                    // falls through to a download.
                    if (!selectionString.isEmpty() && stNow.equals(selectionDate)) {
                		bLoad = false;
                        panel.InitGamePlay(selectionString);
                        panel.InitSelection();
                    }
            		
            	}
            	if (bLoad) {
            		// This is the Handler for this activity.
            		Handler myHandler = new Handler() {
            	        @Override
            	        public void handleMessage(Message msg) {
            	        	switch (msg.what) {
            	        	case -1:
                		        progress.dismiss();
            	        		break;
            	        	case 0:
            	        		// pT is the field assigned below, so this reads the selection from
            	        		// the most recent request.
            	        		String st = pT.m_stSelection;
            	            	SharedPreferences pref = getPreferences(MODE_PRIVATE);
            	            	if (pref != null) {
	                	            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
	                	            String stNow = sdf.format(new Date());
	                        		
	                                SharedPreferences.Editor editor = pref.edit();
	                                editor.putString("ChallengeSelectionDate", stNow);
	                                editor.putString("ChallengeSelectionString", st);
	                                editor.commit();
            	            	}
                        		// Starting the game uses the same two calls in the same order as
                        		// the cached path: InitGamePlay with the string, then
                        		// InitSelection.
                        		final Panel panel = findViewById(R.id.gameplay);
                        		if (panel != null) {
                                    panel.InitGamePlay(st);
                                    panel.InitSelection();
                        	        progress.dismiss();
                        		}
            	            	
            	        		break;
            	        	}
            	        	            	  
            	        }
            	    };
            	    
            	    // This is the PixelTree object used to asynchronously get a challenge from pixeltree
            	    final GamblerApplication application = ((GamblerApplication)getApplication());
            	    // Each request builds a fresh PixelTree with the stored credentials. The
            	    // handler is attached before execute so that the result has a target.
            	    pT = new PixelTree(application.m_stPixelTreeUser, application.m_stPixelTreePassword, "", "", 0, 0, 0, "", this);
            	    pT.m_handler = myHandler;
            	    pT.execute("getselection");

            		// Displays a progress dialog and returns immediately without blocking to wait for showing the dialog.
            	    progress = ProgressDialog.show(this, "PixelTree",
                            "Download Challenge from pixeltree", true);
            	}
        		bConsumed = true;
				break;
        	case R.id.new_game:
        		final Panel panel2 = findViewById(R.id.gameplay);
        		if (panel2 != null) {
                    panel2.InitGamePlay("");
                    panel2.InitSelection();
        		}
        		bConsumed = true;
				break;
        	case R.id.leaderboard:
        		// Opens the leaderboard, an activity in the yde.PixelTree package.
        		startActivity(new Intent(this, yde.PixelTree.MainActivity.class));
        		bConsumed = true;
				break;
        	default:
        		bConsumed = false;
        		break;
    	}
    	return( bConsumed );
    }
    
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    protected void onPause()
    {
    	super.onPause();
    	// Game state and credentials are written on every pause, which runs before any stop or
    	// destroy that follows; onCreate reads the credentials back.
    	Panel panel = findViewById(R.id.gameplay);
    	SharedPreferences pref = getPreferences(MODE_PRIVATE);
    	if (panel != null && pref != null) {
    		panel.Save(pref);
        	final GamblerApplication application = ((GamblerApplication)getApplication());
    		SharedPreferences.Editor editor = pref.edit();
   			editor.putString("PixelTreeUser", application.m_stPixelTreeUser);
   			editor.putString("PixelTreePassword", application.m_stPixelTreePassword);
    		// commit writes synchronously before onPause returns, unlike the apply used in
    		// GamblerGame.Save.
    		editor.commit();
    	}
    }
    protected void onResume()
    {
    	super.onResume();
    }

}
