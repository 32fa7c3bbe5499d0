/*
 * Backs the navigation drawer list. The adapter holds a list of menu item models, and a
 * ListBuilder rebuilds that list from the title and icon resource arrays, adding the login header
 * first and the favourite boards last; getView then binds each model into a recycled row. The same
 * data list is shared by the builder, the counter refresh, the row binding and the click listener,
 * so a click at position N acts on whatever model sits at index N after the last rebuild. Clicks
 * either start activities or open account dialogs, and the drawer toggle refreshes unread counters
 * each time the drawer opens.
 */
package com.ixnenor.gameflux;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import java.util.ArrayList;

import timber.log.Timber;

public class SlideMenuListAdapter extends BaseAdapter 
{

	/**
	 * Used for inflation, resources, starting activities and building dialogs;
	 * getActionBarDrawerToggle casts it to Activity, and the account dialogs start activities for
	 * a result only when it is a GfFragmentActivity or GfListActivity.
	 */
	Context context;
	public final DrawerLayout mDrawerLayout;
	public final ActionBar mActionBar;
	/**
	 * Rows in display order: the index is both the ListView position and the item id, and the
	 * click listener indexes straight into this list.
	 */
	final ArrayList<SlideMenuItemModel> data;
	/**
	 * Refreshed by ListBuilder from User.isLoggedIn; it decides whether the logged-in only entries
	 * and the favourite boards are added.
	 */
	public boolean loginState;
	public boolean listInitialized;
	/**
	 * Used by the account dialogs to list saved usernames and to load a stored user when
	 * switching.
	 */
	final DbAdapter dbAdapter;
	final SharedPreferences mPref;
	/**
	 * Both colours are resolved once here; getView gives full white to rows with an empty url and
	 * the lighter white to rows that carry a url.
	 */
	final int colorWhite;
	final int colorWhiteLight;
	/**
	 * Fallback count of favourite boards when the stored preference cannot be parsed as an
	 * integer.
	 */
	public final static int MAX_FAV_BOARDS = 5;
	final String ACTION_STR = "action:";
	

	 /**
	  * SlideMenuListAdapter constructor
	  * Stores the drawer layout and action bar of the parent and sets the swipe lock mode
	  * 
	  * @param context
	  * @param mDrawerLayout
	  * @param mActionBar
	  * @param dbAdapterApp
	  */
	public SlideMenuListAdapter(Context context, DrawerLayout mDrawerLayout, ActionBar mActionBar, DbAdapter dbAdapterApp) 
	{
        this.context = context;
    	this.mDrawerLayout = mDrawerLayout;
    	this.mActionBar = mActionBar;
        data = new ArrayList<SlideMenuItemModel>();
        loginState = false;
        listInitialized = false;
        dbAdapter = dbAdapterApp;
        colorWhite = context.getResources().getColor(R.color.white);
        colorWhiteLight = context.getResources().getColor(R.color.white_light);
        // The swipe preference is read only in this constructor, so a later change to it takes
        // effect only once a new adapter is built.
        mPref = PreferenceManager.getDefaultSharedPreferences(this.context);
       
        // initialize the swipe to open lock
        if (mPref.getBoolean("naviDrawerSwipe", true))
        {
        	// enable swipe to open
        	mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        else
        {
        	// lock swiping, manual open only
        	mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        
	}
	
	@Override
	public int getCount() 
	{
		return data.size();
	}

	@Override
	public SlideMenuItemModel getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids are not stable across list rebuilds.
		return position;
	}
	
    /**
     * Appends without calling notifyDataSetChanged, so the caller must notify before the new row
     * appears.
     */
    public void add(SlideMenuItemModel object) {
        data.add(object);
    }
    
    public void addNew(ArrayList<SlideMenuItemModel> newData) 
    {
    	// Clearing first replaces the old rows rather than appending to them; like add, this does
    	// not notify the list.
    	data.clear();
    	for (SlideMenuItemModel slideMenuItemModel : newData) {
			data.add(slideMenuItemModel);
		}
    }
    
    /**
     * updateItemCounter
     * Grabs the latest active,tracked, inbox numbers from the local database
     * NOTE currently I'm not fetching the latest data, only what exists locally
     * 
     * @param gfUser
     */
    public void updateItemCounter(String gfUser)
    {
    	// With no context there is no application to reach the database through, so nothing is
    	// updated.
    	if (context != null)
    	{
    		// Takes the database adapter from the application rather than from the dbAdapter
    		// field.
    		DbAdapter db = ((MyApplication)context.getApplicationContext()).getDbAdapter();
    		for (int i = 0; i < data.size(); i++)
    		{
    			SlideMenuItemModel item = data.get(i);
    			// Only the three rows whose action is a logged-in entry get a fresh count, each
    			// from its own category ("active", "tracked", "message"); every other row keeps
    			// its counter. Only the models change, so a caller must notify the list to redraw.
    			if (item.action == R.string.SlideMenuAct_ActiveTopics)
    			{
    				item.counter = db.getNewMsgCount("active", gfUser);
    				Timber.d("Setting Active Topic Count: " + item.counter);
    			}
    			else if (item.action == R.string.SlideMenuAct_TrackedTopics)
    			{
    				item.counter = db.getNewMsgCount("tracked", gfUser);
    				Timber.d("Setting Tracked Topic Count: " + item.counter);
    			}
    			else if (item.action == R.string.SlideMenuAct_PrivateMessage)
    			{
    				item.counter = db.getNewMsgCount("message", gfUser);
    				Timber.d("Setting Private Message Count: " + item.counter);
    			}
    		}
    	}
    	
    }

	/**
	 * New rows are inflated and tagged with a ViewHolder so that recycled rows skip the
	 * findViewById lookups on later calls.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// grab this view, contains a logo and title
		SlideMenuItemModel menuItem = this.getItem(position);
		View row = convertView;
		SlideMenuListAdapter.ViewHolder viewHolder = null;


		// base convertView, just build up the layout
		if (row == null) 
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			row = inflater.inflate(R.layout.drawer_list_item, null);

			TextView textHolder = (TextView) row.findViewById(R.id.menurow_title);
			ImageView imageHolder = (ImageView) row.findViewById(R.id.menurow_icon);
			TextView textCounterHolder = (TextView) row.findViewById(R.id.menurow_counter);
			View lineDivider = row.findViewById(R.id.line_divider);

			viewHolder = new ViewHolder(textHolder, imageHolder, textCounterHolder, lineDivider);
			row.setTag(viewHolder);
		}

		// Both fresh and recycled rows are read back through the tag; a recycled row whose tag is
		// not a ViewHolder leaves viewHolder null and is returned unbound.
		if (row != null)
		{
			Object tag = row.getTag();
			if (tag instanceof ViewHolder) 
			{
				//need to recast the object
				viewHolder = (SlideMenuListAdapter.ViewHolder) tag;
			}
		}
		
		
		// bind notes and positions
		if (menuItem != null && viewHolder != null) 
		{
			if (viewHolder.textHolder != null)
			{
				viewHolder.textHolder.setText(menuItem.title);
				
				// An empty url marks a plain menu entry in full white, while any row carrying a
				// board url is drawn in the lighter white.
				if (menuItem.url.contentEquals(""))
				{
					viewHolder.textHolder.setTextColor(colorWhite);
				}
				else
				{
					viewHolder.textHolder.setTextColor(colorWhiteLight);
				}
				
			}
			if (viewHolder.textCounterHolder != null)
			{
				// A counter of zero or less hides the badge with GONE so the title keeps the
				// space; a counter of 3 shows the text "3".
				if (menuItem.counter > 0)
				{
					viewHolder.textCounterHolder.setVisibility(View.VISIBLE);
					viewHolder.textCounterHolder.setText((new StringBuilder()).append(menuItem.counter).toString());
				}
				else
				{
					viewHolder.textCounterHolder.setVisibility(View.GONE);
				}
			}
			if (viewHolder.imageHolder != null)
			{
				// An iconRes of zero or less means no icon, so the image is hidden instead of
				// being given an invalid resource.
				if (menuItem.iconRes > 0)
				{
					viewHolder.imageHolder.setVisibility(View.VISIBLE);
					viewHolder.imageHolder.setImageResource(menuItem.iconRes);
				}
				else
				{
					viewHolder.imageHolder.setVisibility(View.GONE);
				}
			}
			
			// INVISIBLE keeps the divider's space, so rows with and without a divider keep the
			// same height.
			if (menuItem.showDivider) {viewHolder.lineDivider.setVisibility(View.VISIBLE);}
			else {viewHolder.lineDivider.setVisibility(View.INVISIBLE);}
		}
		
		
		return row;
	}
	
	
	/**
	 * ListBuilder
	 * 
	 * Adds the login header, then the list items from the res arrays.
	 * Grabs the localDB and initializes the favs boards list.
	 * 
	 *
	 */
	public class ListBuilder
	{
		TypedArray arrayTitle;
		TypedArray	arrayIcon;
		
		/**
		 * All of the work happens in this constructor, in this order: clear the data, add the
		 * header, add the resource rows, add the favourite boards, notify, then recycle the
		 * arrays.
		 */
		ListBuilder(Activity activity)
		{		
			
			Timber.d("Building SlideMenu List");
			listInitialized = true;
			// The two typed arrays are parallel, so index i of the titles pairs with index i of
			// the icons.
			arrayTitle = context.getResources().obtainTypedArray(R.array.SlideMenuItem_Title);
			arrayIcon = context.getResources().obtainTypedArray(R.array.SlideMenuItem_Icon);
			int array_size = arrayTitle.length();
			// Clearing makes each build a full rebuild, so building again does not duplicate rows.
			data.clear();
			
			// logged in users should have full access, otherwise condense down the list
			User user = new User(activity);

			loginState = user.isLoggedIn();
			
			// build the login header line separate
			SlideMenuItemModel itemLogin = new SlideMenuItemModel();
			itemLogin.iconRes = R.drawable.ic_action_social_person;
			if (loginState) 
			{
				itemLogin.title = user.getGfUsername();
			}
			else
			{
				itemLogin.title = "Login";
			}
			// The header's action is an id rather than a string resource; the click listener
			// answers it with the Manage Account dialog.
			itemLogin.action = R.id.MENU_ITEM_LOGIN;
			itemLogin.showDivider = true;
			data.add(itemLogin);
			
			// Populate API options
	        for(int i=0; i<array_size; i++)
	        {
	        	
	        	// by default, false out the login buttons
	        	int resTitle = arrayTitle.getResourceId(i, -1);
	        	// When logged out, the three entries that need an account are left out entirely,
	        	// so later positions shift up.
	        	if (!loginState && (resTitle == R.string.SlideMenuAct_ActiveTopics || resTitle == R.string.SlideMenuAct_TrackedTopics || resTitle == R.string.SlideMenuAct_PrivateMessage))
	        	{
	        		// not logged in, skip the logged in only options
	        		continue;
	        	}
	        	else
	        	{
		        	SlideMenuItemModel item = new SlideMenuItemModel();
		        	

		        	int resIcon = arrayIcon.getResourceId(i, -1);
		 
		        	// A -1 lookup means the array has no resource at that index, and the item
		        	// keeps its default title and action.
		        	if (resTitle != -1) 
		        	{
		        		item.title = activity.getString(resTitle);
		        		// the title resource doubles as the action
		        		item.action = resTitle;
		        	}
		 
		            if (resIcon != -1) 
		            {
		            	item.iconRes = resIcon; 	
		            }
		            // The divider is chosen by array index, so only the last resource entry gets
		            // one, and it gets none if that entry was skipped for being logged-in only.
		            if ((i + 1) >= array_size)
		            {
		            	item.showDivider = true; 
		            }
		            data.add(item);
	        	}
	        }
	        
	        // next, check for favs
	        if (loginState)
	        {
	    		// update the counters for the login buttons
	    		updateItemCounter(user.getGfUsername());
	        	// see how many top fav boards they want to show in the list
	        	
	        	int maxFavBoards = MAX_FAV_BOARDS;
	        	
	    		try 
	    		{
	    			// The preference is stored as a string and parsed here, so "3" gives three
	    			// boards; a non-numeric value falls back to MAX_FAV_BOARDS.
	    			maxFavBoards = Integer.valueOf(mPref.getString("naviDrawerTopFavBoards", activity.getString(R.string.topFavBoardsDefault)));
				} 
	    		catch (Exception e) 
				{
					maxFavBoards = MAX_FAV_BOARDS;
				}
	    		
	        	// A limit of zero or less turns off the favourite boards section.
	        	if (maxFavBoards > 0)
	        	{
	        		Timber.d("Need to compile Top Fav Boards");
	        		
	        		MyApplication myApplication = (MyApplication) activity.getApplication();
	    			DbAdapter dbAdapter = myApplication.getDbAdapter();

	        		if (dbAdapter != null)
	        		{
			        	// grab the favs boards list
		        		ArrayList<SlideMenuItemModel> list = new ArrayList<SlideMenuItemModel>();
		        		// The database query already applies the limit, so every returned board is
		        		// appended.
		        		list = dbAdapter.getFavBoards(user.getGfUsername(), maxFavBoards);

		        		// The count marks the last board: with 3 boards, only the third gets the
		        		// closing divider.
		        		int count = 0;
		        		for (SlideMenuItemModel slideMenuItemModel : list) 
		        		{
		        			count++;
		        			// lastly tack on a line divider
		        			if (count >= list.size())
		        			{
		        				slideMenuItemModel.showDivider = true;
		        			}
		        			data.add(slideMenuItemModel);
						}

	        		}
	        	}
	        }
	        
	        
	        // A single notify after all the appends redraws the rebuilt list once.
	        notifyDataSetChanged();
	        
	        // The typed arrays are released only after the loop has finished reading them.
	        arrayTitle.recycle();
	        arrayIcon.recycle();
		}
	}
	
	
	public class SlideMenuItemClickListener implements ListView.OnItemClickListener {

    	@Override
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    	{
    		// The clicked row's parent is the drawer's ListView, which gets checked and closed
    		// before the action runs.
    		ListView mDrawerList = ((ListView)view.getParent());
    		mDrawerList.setItemChecked(position, true);
    		mDrawerLayout.closeDrawer(mDrawerList);
    		
    		// Check to see if the side menu overrides the current 
    		int mDrawerAction = (Integer) mDrawerLayout.getTag(R.id.SlideMenuTag);
    		
    		// Positions past the end of the data, or a missing context, produce no action.
    		if (position >= data.size() || context == null) 
    		{
    			// do nothing for header, nothing to do
    		}
    		else 
    		{
    	    	// The drawer tag names the screen hosting the drawer; the Home, Active and Tracked
    	    	// branches start an activity only when the current screen is a different one.
    	    	int finalAction = data.get(position).action;
    	    	if (finalAction == R.string.SlideMenuAct_Home &&  mDrawerAction != R.string.SlideMenuAct_Home)
    	    	{
    	    		Intent intent = new Intent(context, MainActivity.class);
    	    		context.startActivity(intent);
    	    	}
    	    	else if ( finalAction == R.string.SlideMenuAct_ActiveTopics && mDrawerAction != R.string.SlideMenuAct_ActiveTopics)
    	    	{
    	    		Intent intent = new Intent(context, ListActivity.class);
    	    		// The itemType extra tells ListActivity which list to show.
    	    		intent.putExtra("itemType", R.id.TYPE_ACTIVELIST);
    	    		context.startActivity(intent);
    	    	}
    	    	else if ( finalAction == R.string.SlideMenuAct_TrackedTopics &&  mDrawerAction != R.string.SlideMenuAct_TrackedTopics)
    	    	{
    	    		Intent intent = new Intent(context, ListActivity.class);
    	    		intent.putExtra("itemType", R.id.TYPE_TRACKEDLIST);
    	    		context.startActivity(intent);    	    	
    	    	}    	
    	    	else if (finalAction == R.string.SlideMenuAct_PrivateMessage && mDrawerAction != R.string.SlideMenuAct_Home)
    	    	{
    	    		Intent intent = new Intent(context, MainActivity.class);
    	    		intent.putExtra("MainActivityPos", 2); 	
    	    		context.startActivity(intent);
    	    	}
    	    	else if (finalAction == R.string.SlideMenuAct_ViewBoard && !data.get(position).url.contentEquals(""))
    	    	{
    	    		// A board opens only when its url is non-empty, and its title and url are
    	    		// passed on to BoardActivity.
    	    		Intent intent = new Intent(context, BoardActivity.class);
    	    		intent.putExtra("itemType", R.id.TYPE_BOARD);
    	    		intent.putExtra("title", data.get(position).title);
    	    		intent.putExtra("url", data.get(position).url);
    	    		context.startActivity(intent);    	    	
    	    	}
    	    	else if (finalAction == R.id.MENU_ITEM_LOGIN && context != null)
    	    	{
    				// Entries are added conditionally: settings only when logged in, Switch
    				// Account when at least one saved user exists, and Modify Accounts always.
    				AlertDialog.Builder builder = new AlertDialog.Builder(context);
    				builder.setIcon(R.drawable.ic_action_social_person);
    				builder.setTitle("Manage Account");
    				final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_singlechoice);
    				
    				User user = new User(context);

    				if (user.isLoggedIn())
    				{
    					arrayAdapter.add(user.getGfUsername() + " Settings");
    				}
    				
		    		String [] usernames = dbAdapter.getUserList();
    				if (usernames.length >= 1)
    				{
    					arrayAdapter.add("Switch Account");
    				}
    				
    				arrayAdapter.add("Modify Accounts");				 
    			 	    				
    				builder.setNegativeButton("cancel",	new DialogInterface.OnClickListener() 
    				{
    					@Override
    					public void onClick(DialogInterface dialog,	int which) {
    						dialog.dismiss();
    					}
    				});
    				
    				// A final copy is needed so that the anonymous click handler can capture the
    				// user.
    				final User user2 = user;
    				
    				builder.setAdapter(arrayAdapter,	new DialogInterface.OnClickListener() 
    				{
    					@Override
    					public void onClick(DialogInterface dialog,	int which) 
    					{						    					
    						// The handler dispatches on the text of the chosen entry, so the
    						// labels added above must match these checks; the settings entry is
    						// matched by its suffix because its label begins with the username.
    						String strName = arrayAdapter.getItem(which);
    						
    						Intent intent;
    						
    						if (strName.endsWith("Settings"))
    						{
    							intent = new Intent(context, AcctSettingsActivity.class);
    			    			intent.putExtra("VAR_GFUSER", user2.getGfUsername());
    			    			// The activity starts with request code 1 only when the context is
    			    			// one of the two known activity types; otherwise nothing starts.
    			    			if (context instanceof GfFragmentActivity)
    							{
    								((GfFragmentActivity) context).startActivityForResult(intent, 1);
    							}
    							else if (context instanceof GfListActivity)
    							{
    								((GfListActivity) context).startActivityForResult(intent, 1);
    							}

    						}
    						else if (strName.contentEquals("Switch Account"))
    						{
    							// build a dialog of all the listed accounts
    							buildSwitchList().show();
    						}
    						else if (strName.contentEquals("Modify Accounts"))
    						{
    							intent = new Intent(context, LoginActivity.class);

    			    			if (context instanceof GfFragmentActivity)
    							{
    								((GfFragmentActivity) context).startActivityForResult(intent, 1);
    							}
    							else if (context instanceof GfListActivity)
    							{
    								((GfListActivity) context).startActivityForResult(intent, 1);
    							}
    						}
    						// The menu dialog closes after any choice, including when it has
    						// opened the nested switch dialog.
    						dialog.dismiss();
    					}
    				});
    				builder.show();
    	    	}
    	    }
    	}
		
    }
	
	/**
	 * Each call creates a new toggle bound to this adapter's drawer; the context must be an
	 * Activity for the cast to succeed.
	 */
	public ActionBarDrawerToggle getActionBarDrawerToggle()
	{
		return new ActionBarDrawerToggle((Activity)context, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
    		
        	/** Called when drawer is closed */
        	@Override
        	public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
        	}

        	/** Called when a drawer is opened */
        	@Override
            public void onDrawerOpened(View view) 
        	{
        		// check and update the counters, probably didn't change
        		User user = new User(context);
        		// Counters are refreshed from the local database on every open, and the list is
        		// notified so the badges redraw.
        		if (user.isLoggedIn())
        		{
        			updateItemCounter(user.getGfUsername());
        			notifyDataSetChanged();
        		}
        		
        		// Records only the first manual open; once set, the flag is never cleared here.
        		if (!mPref.getBoolean("naviDrawerManualOpen", false))
        		{
        			// mark this as true once the first time the navi drawer is opened
            		SharedPreferences.Editor editor = mPref.edit();
            		editor.putBoolean("naviDrawerManualOpen", true);
            		editor.commit(); 
        		}
        		
                super.onDrawerOpened(view);
            }
		};
	}
	
	
	/**
	 * buildSwitchList
	 * 
	 * Build a list of GF usernames, plus a logout option when a user is active
	 * 
	 * @return AlertDialog.Builder with user selection list
	 */
	private AlertDialog.Builder buildSwitchList()
	{
		// Lists every saved username and then, when a user is active, a final Logout entry.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.ic_action_social_person);
		builder.setTitle("Switch Account");
		
		
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_singlechoice);
		User user = new User(context);
		
		String [] usernames = dbAdapter.getUserList();
		for (String string : usernames)
		{
			arrayAdapter.add(string);
		}
		
		if (!user.getGfUsername().contentEquals(""))
		{
			arrayAdapter.add("Logout");
		}
		
		builder.setNegativeButton("cancel",	new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog,	int which) {
				dialog.dismiss();
			}
		});
		
		builder.setAdapter(arrayAdapter,	new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog,	int which) 
			{						    					
				String strName = arrayAdapter.getItem(which);
				
				// check for the logout button
				boolean refreshScreen = false;
				// Logout is matched by both its text and its last position, so a saved account
				// actually named "Logout" that sits earlier in the list is treated as a switch.
				if (strName.contentEquals("Logout") && arrayAdapter.getCount() - 1 == which)
				{
					user.clearUser();
	    			Toast.makeText(context, "Logging Out", Toast.LENGTH_SHORT).show();
					refreshScreen = true;
				}
				else
				{
					UserObj userObj = dbAdapter.getUser(strName, true);
					if (userObj != null)
					{
						// Switching logs in again with the stored login and encrypted password
						// through the login task; its switchUser and refreshScreen flags leave the
						// screen refresh to that task.
						LoginAction loginAction = new LoginAction(context, dbAdapter);
						loginAction.userName = userObj.userLogin;
						loginAction.userPassEnc = userObj.userPassEnc;
						loginAction.loginType = "modify";
				        LoginAction.LoginDetails loginDetails = loginAction.new LoginDetails();
				        loginDetails.silent = false;
				        loginDetails.switchUser = true;
				        loginDetails.refreshScreen = true;
				        loginDetails.execute("");					    	
					}
					else
					{
						Toast.makeText(context, "Error: User Does't Exist", Toast.LENGTH_LONG).show();
					}
				}
				dialog.dismiss();
				
				
				// Only the logout path refreshes the host screen here, and only when it is one of
				// the two known activity types.
				if (refreshScreen)
				{
					// refresh yourself to log out
			    	if (context instanceof GfFragmentActivity)
					{
						((GfFragmentActivity) context).refreshScreen();
					}
					else if (context instanceof GfListActivity)
					{
						((GfListActivity) context).refreshScreen();
					}

				}
			}
		});
		// Returns the builder unshown, so the caller decides when to show it.
		return builder;
	
	}
	
	//
	// ViewHolder
	// Lowers overhead in populating a view with view resources
	//
    public static class ViewHolder 
    {
    	
    	/**
    	 * Each view may be null if the layout lacks it; getView checks the text, icon and counter
    	 * views before using them.
    	 */
    	public final TextView textHolder;
    	public final ImageView imageHolder;
    	public final TextView textCounterHolder;
    	public final View lineDivider;
        public ViewHolder(TextView textHolder, ImageView imageHolder, TextView textCounterHolder, View lineDivider) 
        {
        	this.textHolder = textHolder;
        	this.imageHolder = imageHolder;
        	this.textCounterHolder = textCounterHolder;
        	this.lineDivider = lineDivider;
        }
    }
	
}
