/*
 * Runs the home screen: three action-bar tabs (Boards, Games, PM) paged by a FragmentTabPager, a
 * navigation drawer driven by SlideMenuListAdapter, an overflow submenu and a rate-the-app dialog.
 * The selected tab lives in the "GFPrefs" preferences under VAR_TAB_POS: onPause writes it,
 * onResume reads it back and applies it, and onCreate can preset it from an intent extra. onCreate
 * may also switch to the default user when the launching intent asks for it, and onResume rebuilds
 * the drawer list when the login state has changed. setLoadingProgress keeps a count of running
 * tasks that drives the action-bar spinner.
 */
package com.ixnenor.gameflux;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;
import androidx.viewpager.widget.ViewPager;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixnenor.gameflux.dialog.ChangelogDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

public class MainActivity extends GfFragmentActivity {
    private final String TAB_BOARDS = "Boards";
    private final String TAB_GAMES = "Games";
    private final String TAB_PM = "PM";
	
	/**
	 * Used both as the intent extra that selects a starting tab and as the preference key holding
	 * the current tab.
	 */
	static final String VAR_TAB_POS = "MainActivityPos";
	
	/**
	 * These positions follow the order the tabs are added in onCreate.
	 */
	static final int VAR_TAB_POS_BOARDS = 0;
	static final int VAR_TAB_POS_GAMES = 1;
	static final int VAR_TAB_POS_PM = 2;
	
    /* For Slide Menu */
    DrawerLayout mDrawerLayout;
    ListView mDrawerList;
    ActionBarDrawerToggle mDrawerToggle;
    SlideMenuListAdapter mSlideMenuAdapter;
    /* End Slide Menu */
    
    private FragmentTabPager mFragmentTabPager;
    /**
     * Key for the title string put in each tab's argument bundle.
     */
    private static final String EXTRA_TITLE = "All Base Belong to US";
    /**
     * Number of tasks in progress; the spinner shows while it is at least 1.
     */
    private int activeTasks;

    @Override
    protected void onCreate ( Bundle savedInstanceState ){
    	setTheme( MyApplication.getThemeId() );
        super.onCreate( savedInstanceState );
        // Window features must be requested before setContentView below, or Android throws.
        requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS );
        this.setTitle( R.string.app_name );
        
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled( true );
        // Starts the task count at zero with the spinner hidden.
        setLoadingProgress( 0 );
        // Not forced, so the dialog appears only when the usage thresholds in showRateDialog are
        // met.
        showRateDialog( false );

        setContentView( R.layout.activity_fragment_tabs_vp );

        ViewPager viewPager = (ViewPager) this.findViewById( R.id.ptr_viewpager );
        mFragmentTabPager = new FragmentTabPager( this, viewPager );
        
        // Setup Default Slide Menu Item
        mDrawerLayout = (DrawerLayout) findViewById( R.id.drawer_layout );
        mDrawerLayout.setTag( R.id.SlideMenuTag, R.string.SlideMenuAct_Home );
        mDrawerList = (ListView) findViewById( R.id.listview_drawer );
        mDrawerLayout.setDrawerShadow( R.drawable.drawer_shadow, GravityCompat.START);
        
        mSlideMenuAdapter = new SlideMenuListAdapter( this, mDrawerLayout, getActionBar(), 
        		((MyApplication)getApplication()).getDbAdapter() );
        
        mDrawerList.setAdapter( mSlideMenuAdapter );
        // The click listener is an inner class of the adapter, so it is created through that
        // adapter instance.
        mDrawerList.setOnItemClickListener( mSlideMenuAdapter.new SlideMenuItemClickListener() );
        
        mDrawerToggle = mSlideMenuAdapter.getActionBarDrawerToggle();
        // Enable ActionBar app icon to behave as action to toggle nav drawer
        getActionBar().setHomeButtonEnabled( true );
        getActionBar().setDisplayHomeAsUpEnabled( true );        
        // The toggle listens to drawer moves; syncState and onConfigurationChanged below keep its
        // action-bar icon in step.
        mDrawerLayout.setDrawerListener( mDrawerToggle );

        actionBar.setNavigationMode( ActionBar.NAVIGATION_MODE_TABS );

        Bundle tabBundle1 = new Bundle();
        tabBundle1.putString( EXTRA_TITLE, "Tab 1" );
        // Tabs must be added in the order of the VAR_TAB_POS_* constants.
        mFragmentTabPager.addTab( actionBar.newTab().setText( TAB_BOARDS ), HomeBoards.class, tabBundle1 );
        Bundle tabBundle2 = new Bundle();
        tabBundle2.putString( EXTRA_TITLE, "Tab 2" );
        mFragmentTabPager.addTab( actionBar.newTab().setText( TAB_GAMES ), HomeGames.class, tabBundle2 );
        Bundle tabBundle3 = new Bundle();
        tabBundle3.putString( EXTRA_TITLE, "Tab 3" );
        mFragmentTabPager.addTab( actionBar.newTab().setText( TAB_PM ), HomeMessage.class, tabBundle3 );


        /* Process Passed Variables */
        if( savedInstanceState == null ){
        	Bundle extras = getIntent().getExtras();
        	if(extras != null){
        		int selectedPos = -1;
        		selectedPos = extras.getInt( MainActivity.VAR_TAB_POS, -1 );
        		
        		// The requested tab is stored in preferences rather than selected directly;
        		// onResume, which runs after onCreate, reads it and switches the pager. Example:
        		// an extra of 2 is stored, then onResume selects PM.
        		if( selectedPos != -1 ){
        			getSharedPreferences( "GFPrefs", Context.MODE_PRIVATE )
		    			.edit()
		    			.putInt(MainActivity.VAR_TAB_POS, selectedPos)
		    			.commit();
        			Timber.d("Switch to Tab " + selectedPos);
        		} else {
        			Timber.d("selectedPos = " + selectedPos);
        		}
        		
    		    User user = new User( this );
    		    boolean isDef = extras.getBoolean( "VAR_SWITCH_TO_DEFAULT", false );
    		    // Switches only when the flag is set, a username is stored and the current user is
    		    // not already the default; the extra is then removed so later reads of this intent
    		    // no longer see it.
    		    if( isDef && !user.getGfUsername().contentEquals( "" ) && !user.isCurrentUserDefault() ){
    		    	getIntent().removeExtra( "VAR_SWITCH_TO_DEFAULT" );
    	    		UserObj guestUser = ((MyApplication)getApplication()).getDbAdapter().getUser( user.getDefaultUser(), true );
    	    		if( guestUser != null ){
    	    			Timber.d("Switching to Default User: '"+ guestUser.gfUser +"'");
    	    			user.switchLogin( guestUser );

    		    		Toast toast = Toast.makeText( this, "Switching to Default User", Toast.LENGTH_SHORT );
    		    		toast.show();

    		    		refreshScreen();
    	    		}
    		    }
        	}
        }
        /* End Process Passed Variables */

        AppUpdateChecker update = new AppUpdateChecker( this );
        // The update check runs only after the previous check's period has expired.
        if( update.lastCheckExpired() ){ update.execute( "" ); }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Analytics start and stop only when reporting is enabled in the application.
        if(MyApplication.googleAnalyticsReporting) {
            EasyTracker.getInstance(this).activityStart(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(MyApplication.googleAnalyticsReporting) {
            EasyTracker.getInstance(this).activityStop(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ){
    	// The base activity handles items first; the home button toggles the drawer, and anything
    	// else returns false.
    	if( super.onOptionsItemSelected( item ) ){ return true; }
		else if (item.getItemId() == android.R.id.home) {
	        if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
	            mDrawerLayout.closeDrawer(mDrawerList);
	        } else {
	            mDrawerLayout.openDrawer(mDrawerList);
	        }
	        
	        return true;
		}
    	
		switch( item.getItemId() ){
			default:
				break;
		}
		return false;
    }
    
    @Override
    protected void onPostCreate( Bundle savedInstanceState ){
        super.onPostCreate( savedInstanceState );
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig ){
        super.onConfigurationChanged( newConfig );
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged( newConfig );
    }

    /**
     * A change of 0 resets the count, and any other value is added to it. Example: +1, +1, -1
     * leaves 1 and the spinner visible; another -1 gives 0 and hides it. A count below zero also
     * hides it.
     */
    public void setLoadingProgress( int change ){
        if( change == 0 ){ activeTasks = 0; }
        activeTasks += change;
        if( activeTasks < 1 ){
        	setProgressBarIndeterminateVisibility( false );
        } else {
            setProgressBarIndeterminateVisibility( true );
        }
    }    
    
    @Override
    public void onResume(){
    	Timber.d("onResume()");
    	    
    	// The flag is cleared before restarting so the relaunched activity does not restart again;
    	// the rest of onResume still runs.
    	if( MyApplication.reloadTheme ){
    		MyApplication.reloadTheme = false;
    		Timber.d("New theme detected. Restarting activity");
    		
    		Intent mStartActivity = getBaseContext().getPackageManager()
    				.getLaunchIntentForPackage( getBaseContext().getPackageName() );
    		mStartActivity.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
    		startActivity( mStartActivity );
    	}
    	
	    User user = new User( this );

	    sameUserCheck( user.getGfUsername() );
	    
	    // Check if we need to update the slide menu on In App Login
	    if( mSlideMenuAdapter != null && 
	    		( !mSlideMenuAdapter.listInitialized || mSlideMenuAdapter.loginState != user.isLoggedIn() ) ){
	    	mSlideMenuAdapter.new ListBuilder( this );
	    }

        // Until this preference is true, every resume shows the navigation tutorial and opens the
        // drawer.
        if( !PreferenceManager.getDefaultSharedPreferences( this ).getBoolean( "naviDrawerManualOpen", false ) ){
	      	if( mDrawerLayout != null ){
	  			AlertDialog.Builder builder = new AlertDialog.Builder( this );
	  			builder.setTitle( R.string.DIALOG_TUTORIAL_TITLE_NAVIGATION );
	  			builder.setMessage( R.string.DIALOG_TUTORIAL_MSG_NAVIGATION );
	  			builder.setPositiveButton( R.string.DIALOG_TUTORIAL_BUTTON_CLOSE, new DialogInterface.OnClickListener(){
	  	    	    public void onClick( DialogInterface dialog, int which ){ }
	  	        	});
	  			
	  			builder.show();
	  		    mDrawerLayout.openDrawer( GravityCompat.START );
	      	}
        }
        
        if( ChangelogDialog.shouldShow( this ) ){
    	   ChangelogDialog.buildDialog( this ).show();
    	   ChangelogDialog.shownDialog( this );
        }
        
    	if( mFragmentTabPager != null ){
			SharedPreferences prefs = getSharedPreferences( "GFPrefs", Context.MODE_PRIVATE );
			int tabPos = prefs.getInt( MainActivity.VAR_TAB_POS, 0 );

			// An out-of-range stored position falls back to the first tab; with three tabs, a
			// stored 5 or -1 becomes 0.
			if( tabPos < 0 || mFragmentTabPager.getCount() <= tabPos ){ tabPos = 0; }
			
			mFragmentTabPager.setCurrentPos( tabPos );
			Timber.d("Switching Current Tab POS to: " + tabPos );
    	}

    	supportInvalidateOptionsMenu();
    	
        super.onResume();
    }

    @Override
    public void onPause(){
		// Saving here pairs with the read in onResume, so the user returns to the same tab.
		if( mFragmentTabPager != null ){
			SharedPreferences prefs = getSharedPreferences( "GFPrefs", Context.MODE_PRIVATE );
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putInt( MainActivity.VAR_TAB_POS, mFragmentTabPager.getCurrentPos() );
			prefsEditor.commit();
		}

        super.onPause();
    }
    
    @Override
    public void onBackPressed() {
	       // Only a MainActivity opened from the splash screen asks before quitting, and only
	       // while the askToQuit preference is true, its default; every other path goes straight
	       // back.
	       Bundle extras = getIntent().getExtras();

	       // Ask to Quit App if User got to MainActivity from Splash Screen
	   	   if( extras != null && extras.getBoolean( "SplashScreenActivity", false ) ){
			   SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( MainActivity.this );
			   if( prefs.getBoolean( "askToQuit", true ) ){
				   AlertDialog.Builder builder = new AlertDialog.Builder( MainActivity.this );
				   builder.setTitle( "Quit " + MainActivity.this.getString( R.string.app_name ) );
				   builder.setMessage( "Are you sure you want to quit?" );
				   builder.setPositiveButton( "Yes", new DialogInterface.OnClickListener(){
				    	public void onClick( DialogInterface dialog, int which ){
		    				MainActivity.this.onBackPressedForce();
				    	}
				    });
				    builder.setNegativeButton( "No", null);
					
				    builder.show();
			    } else { MainActivity.this.onBackPressedForce(); }
		   } else { MainActivity.this.onBackPressedForce(); }
    }

    /**
     * Calls the base back handling directly, bypassing the quit prompt in onBackPressed.
     */
    public void onBackPressedForce(){ super.onBackPressed(); }
    
    @Override
	public boolean onCreateOptionsMenu( Menu menu ){    	
		// Every entry sits in one always-visible submenu with id SUBMENU, and the menu is kept in
		// mainMenu so the hardware menu key can open it.
		SubMenu subMenu = menu.addSubMenu( Menu.NONE, R.id.SUBMENU, 10 , "Menu" )
		  .setIcon( R.drawable.abs__ic_menu_moreoverflow_normal_holo_dark );
		subMenu.getItem().setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS ); 
		
		subMenu.add( Menu.NONE, R.string.MENU_ITEM_PRIVACY_POLICY, 0, getString( R.string.MENU_ITEM_PRIVACY_POLICY ) );
		subMenu.add( Menu.NONE, R.string.MENU_ITEM_TERMS_POLICY, 0, getString( R.string.MENU_ITEM_TERMS_POLICY ) );
		subMenu.add( Menu.NONE, R.string.MENU_ITEM_FEEDBACK, 0, getString( R.string.MENU_ITEM_FEEDBACK ) );
		subMenu.add( Menu.NONE, R.string.MENU_ITEM_ABOUT, 0, getString( R.string.MENU_ITEM_ABOUT ) );
		subMenu.add( Menu.NONE, R.string.MENU_ITEM_CHANGELOG, 0, getString( R.string.MENU_ITEM_CHANGELOG ) );
		subMenu.add( Menu.NONE, R.string.MENU_ITEM_SETTINGS, 0, getString( R.string.MENU_ITEM_SETTINGS ) );
		subMenu.add( Menu.NONE, R.string.MENU_ITEM_SEND_DEBUG, 0, getString( R.string.MENU_ITEM_SEND_DEBUG ) );
		
		this.mainMenu = menu;
		return super.onCreateOptionsMenu( menu );
	}
	
    public Menu mainMenu;

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event ){
        if ( keyCode == KeyEvent.KEYCODE_MENU ){
            // The menu key opens that submenu instead of the default panel, using the menu kept by
            // onCreateOptionsMenu.
            this.mainMenu.performIdentifierAction( R.id.SUBMENU, 0 );
            return true;
        } else {
            return super.onKeyUp( keyCode, event );
        }
    }
    
	/**
	 * Shows the rate dialog when no choice has been recorded (rateSelection 0) or when forced. It
	 * needs at least 3 uses and 5 topic views, raised to 6 and 10 once the user has chosen to be
	 * asked later. Unless forced, it shows at most once per calendar day.
	 */
	public void showRateDialog( boolean force ){
		final SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences( this );
		int versionCode = -1;
		
		// versionCode stays -1 if the package lookup fails, and that value is stored with any
		// choice.
		try { versionCode = this.getPackageManager().getPackageInfo( this.getPackageName(), 0 ).versionCode; }
		catch ( PackageManager.NameNotFoundException e ){ }

		Timber.d( "rateSelection:     " + mPref.getInt( "rateSelection", -1 ) );
    	Timber.d( "rateAskAgain:      " + mPref.getBoolean( "rateAskAgain", false ) );
    	Timber.d( "rateUsageCount:    " + mPref.getInt( "rateUsageCount", -1 ) );
    	Timber.d( "rateTopicViewed:   " + mPref.getInt( "rateTopicViewed", -1 ) );	
    	Timber.d( "rateLastShownDate: " + mPref.getString( "rateLastShownDate", "NOT SET YET" ) );	
    	
		if( mPref.getInt( "rateSelection", 0 ) == 0 || force ){
			int usageCount = 3;
			int topicCount = 5;
			if( mPref.getBoolean( "rateAskAgain", false ) ){
				usageCount = 6;
				topicCount = 10;
			}
			
			final int version = versionCode;
			final SimpleDateFormat formatter = new SimpleDateFormat( "MM/dd/yyyy", Locale.US );
			String today = formatter.format( new Date() );

			// && binds tighter than ||, so force alone shows the dialog regardless of counts or
			// date.
			if( mPref.getInt( "rateUsageCount", 0 ) >= usageCount && 
					mPref.getInt( "rateTopicViewed", 0 ) >= topicCount &&
					!mPref.getString( "rateLastShownDate", "" ).contentEquals( today ) || 
					force ){
			
				final Dialog dialog = new Dialog( this );
				dialog.setCancelable( true );
				dialog.setContentView( R.layout.dialog_rate_app );
				dialog.setTitle( "GameFlux Experience" );
			
				Button btnRate = (Button) dialog.findViewById( R.id.rateBtn );
				btnRate.setOnClickListener( new View.OnClickListener(){
		           	public void onClick( View v ){
		                Intent market_intent = new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=com.ixnenor.gameflux" ) );
		                startActivity( market_intent );
		                
		                SharedPreferences.Editor prefsEditor = mPref.edit();
	    				// Selection codes: 1 rated, 2 sent feedback, 3 stopped asking; any nonzero
	    				// value blocks later unforced prompts.
	    				prefsEditor.putInt( "rateSelection", 1 );
	    				prefsEditor.putInt( "rateSelectionVersion", version );
	    				prefsEditor.commit();
	    				
		                dialog.dismiss();  
		        	}
	           });
	     
				Button btnEmail = (Button) dialog.findViewById( R.id.emailBtn );
				btnEmail.setOnClickListener( new View.OnClickListener(){
	           		public void onClick( View v ){
	           			Intent intent = new Intent( Intent.ACTION_SENDTO );
	           			
						String activityName = MainActivity.this.getClass().getSimpleName();
	           			
						String body = MyApplication.generateFeedbackBody( getString( R.string.FEEDBACK_BODY ), activityName );

	           			// Spaces are replaced with %20 because the subject and body go into the
	           			// mailto URI unencoded.
	           			intent.setData( Uri.parse( ( "mailto:" + getString( R.string.FEEDBACK_EMAIL )
		           			+ "?subject=[GameFlux] Needs Work&body=" + body ).replace( " ", "%20" ) ) );

	                    MainActivity.this.startActivity( Intent.createChooser( intent, "Send Feedback..." ) );

	                    SharedPreferences.Editor prefsEditor = mPref.edit();
	    				prefsEditor.putInt( "rateSelection", 2 );
	    				prefsEditor.putInt( "rateSelectionVersion", version );
	    				prefsEditor.commit();	    				
	           			
	           			dialog.dismiss();  
	           		}
	        	});
	     
				Button btnRemind = (Button) dialog.findViewById( R.id.remindBtn );
				// The first tap of this button only turns on asking again with higher thresholds;
				// once that is on, the button stops the prompts instead.
				if( !mPref.getBoolean( "rateAskAgain", false ) ){ btnRemind.setText( "Ask\nLater" ); }
				else { btnRemind.setText( "Stop\nAsking" ); }
				btnRemind.setOnClickListener( new View.OnClickListener(){        	   
	           		public void onClick( View v ){
	           			SharedPreferences.Editor prefsEditor = mPref.edit();

		           			if( !mPref.getBoolean( "rateAskAgain", false ) ){ prefsEditor.putBoolean( "rateAskAgain", true ); }
		       				else { prefsEditor.putInt( "rateSelection", 3 ); }

	           			prefsEditor.putInt( "rateSelectionVersion", version );
	        			prefsEditor.commit();	  
	        			
	           			dialog.dismiss();
	           		}
	        	});

				// Today's date is saved as soon as the dialog is built, so even dismissing it
				// counts as today's showing.
				SharedPreferences.Editor prefsEditor = mPref.edit();
				prefsEditor.putString( "rateLastShownDate", today );	        			
				prefsEditor.commit();

				dialog.show();
			}
		}
	}
}
