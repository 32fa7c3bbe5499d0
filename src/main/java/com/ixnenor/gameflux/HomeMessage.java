/*
 * Shows the logged-in user's private messages in three folders (inbox, outbox and archive), chosen
 * by buttons. Choosing a folder clears the list and starts a DownloadFile task. The task may fetch
 * the folder's page over HTTP, parse its table rows with HtmlCleaner and store each message
 * through the shared DbAdapter. The list is always rebuilt from the database, once before any
 * fetch and once after it. currType, forceLoadPage and lastLoadPage are shared by the lifecycle
 * callbacks, the button listeners and the task. onResume decides from them whether a fresh fetch
 * is forced.
 */
package com.ixnenor.gameflux;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

import timber.log.Timber;

public class HomeMessage extends ListFragment {

    private HomeMessageAdapter listAdapter;
	private MainActivity mActivity;
	/**
	 * Bundle key that keeps lastLoadPage across fragment recreation.
	 */
	private static final String INTS_LASTLOAD = "INTS_LASTLOAD";

	private Button btnInbox;
	private Button btnOutbox;
	private Button btnArchive;
	private DbAdapter dbAdapter;
	TextView emptyText;
    /**
     * Epoch seconds when the last load finished, set in onPostExecute; -1 means nothing has loaded
     * yet.
     */
    int lastLoadPage;
	
	/**
	 * Current folder name ("inbox", "outbox" or "archive"); a finishing DownloadFile compares its
	 * own type against this.
	 */
	private String currType;
	/**
	 * One-shot flag: loadPage hands it to the next DownloadFile and then clears it.
	 */
	private boolean forceLoadPage;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onCreate passes mActivity to the adapter, so the host is expected to be a MainActivity.
		if(activity instanceof MainActivity) mActivity = (MainActivity)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Timber.d("Fragment onCreate Start");
		super.onCreate(savedInstanceState);

        listAdapter = new HomeMessageAdapter(mActivity);
        setListAdapter(listAdapter);
        setHasOptionsMenu(true);
        // A missing key gives -1, so onResume treats the fragment as never loaded and reloads.
        if (savedInstanceState != null) {
            lastLoadPage = savedInstanceState.getInt(INTS_LASTLOAD, -1);
        }
        else {
            lastLoadPage = -1;
        }
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(INTS_LASTLOAD, lastLoadPage);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_pager_refreshpull_message_list, container, false);
        btnInbox = (Button) v.findViewById(R.id.btnInbox);
        btnOutbox = (Button) v.findViewById(R.id.btnOutbox);
        btnArchive = (Button) v.findViewById(R.id.btnArchive);
        btnInbox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Timber.d("Removing PM notification if exists");

				// Opening the inbox dismisses the new-message notification posted under this id.
				NotificationManager mNotificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(R.id.NOTIFICATION_NEW_PM_MESSAGE);
				
				HomeMessage.this.setBtnState(v);
				currType = "inbox";
				loadPage();
			}
        });
        btnOutbox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HomeMessage.this.setBtnState(v);
				currType = "outbox";
				loadPage();
			}
        });
        btnArchive.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HomeMessage.this.setBtnState(v);
				currType = "archive";
				loadPage();
			}
        });
        
        emptyText = (TextView) v.findViewById(R.id.empty);
        
        return v;
	}
		

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		ListView list = getListView();
    	if (list != null) {
			// Divider colour and fast scrolling follow user preferences, with the colour resource
			// as fallback.
			list.setDivider(new ColorDrawable(prefs.getInt("listDividerColor", getResources().getColor(R.color.default_listDivider))));
			list.setDividerHeight(1);
			list.setFastScrollEnabled(prefs.getBoolean("fastscrollbar", true));
		}
	}
	
	/*
	 * Fragment VIEW Visibility State
	 */
	@Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser) {
        	Timber.d("Fragment View is NOW visible to User");
        }
        else {
        	Timber.d("Fragment View is not visible to User");
        }
    }
	
	@Override
	public void onResume() {
		MyApplication app = (MyApplication)getActivity().getApplication();
		// Must be set before the performClick calls below, because the load they start reads
		// dbAdapter in onPreExecute.
		dbAdapter = app.getDbAdapter();
		
		currType = "inbox";
		
		Bundle extras = getActivity().getIntent().getExtras();
	    // The folder comes from the intent extra "type" when present. Otherwise it comes from the
	    // folder onPause saved, defaulting to inbox.
	    if (extras == null || (extras != null && extras.getString("type") == null)) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    	currType = settings.getString("savedPmState", "inbox");
	    }
	    else 
	    	currType = extras.getString("type");		

		// performClick runs the button listener, which highlights the button, sets currType and
		// calls loadPage, so a load always starts here.
		if (currType.contentEquals("outbox")) {
			btnOutbox.performClick();
		}
		else if (currType.contentEquals("archive")) {
			btnArchive.performClick();
		}
		else {
			btnInbox.performClick();
		}
		
		boolean doReload = false;
		forceLoadPage = false;
		// refreshOnBack is in seconds: -1 never refreshes, 0 always refreshes, and any other value
		// is an interval. For example, lastLoadPage 1000 with timeout 300 at now 1400 gives 1300 <
		// 1400, so a forced reload runs. With no earlier load (-1), the reload runs without
		// forcing.
		if (lastLoadPage != -1 ) {
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    	int refreshBackTimeout = Integer.parseInt(prefs.getString("refreshOnBack", getString(R.string.refreshOnBackDefault)));
			
	        if (refreshBackTimeout != -1) {
                if(refreshBackTimeout != 0) {
                    // Refresh once the timeout has passed since the last load
                    if(lastLoadPage + refreshBackTimeout < System.currentTimeMillis() / 1000L) {
                        doReload = true;
                        forceLoadPage = true;
                    }
                }
                else {
                    // Refresh Always
                    doReload = true;
                }
	        }
		}
		else {
			doReload = true;
		}
		
        // An app-wide reload request also forces a fresh fetch.
        if(MyApplication.reloadPage()) {
            doReload = true;
            forceLoadPage = true;
        }
			
        if(doReload) {
        	loadPage();
        }
		
		super.onResume();
	}
	
	@Override
	public void onPause() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// commit writes synchronously, so the next onResume finds the folder that was open.
		settings.edit().putString("savedPmState", currType).commit();

		super.onPause();
	}

	/**
	 * Resets all three buttons to the normal background, then highlights only the given view.
	 */
	public void setBtnState(View view) {
		btnInbox.setBackgroundResource(R.drawable.custom_button);
		btnOutbox.setBackgroundResource(R.drawable.custom_button);
		btnArchive.setBackgroundResource(R.drawable.custom_button);

		view.setBackgroundResource(R.drawable.custom_button_highlight);
	}	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Assumes the menu already contains an item with id SUBMENU that has a submenu.
		SubMenu subMenu = menu.findItem(R.id.SUBMENU).getSubMenu();
		
		// Check if user is logged in
		User user = new User(getActivity());
        if ( user.isLoggedIn() ) {
            // String resource ids double as menu item ids; onOptionsItemSelected matches against
            // the same ids.
            subMenu.add(0 ,R.string.MENU_ITEM_SEARCH, 0, getString(R.string.MENU_ITEM_SEARCH));
			
			boolean showRefreshIcon = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("showRefreshIcon", true);
			// The preference decides whether refresh is an always-visible action icon or an entry
			// in the submenu.
			if(showRefreshIcon) {
				menu.add(0 ,R.string.MENU_ITEM_REFRESH, 0, getString(R.string.MENU_ITEM_REFRESH)).setIcon(R.drawable.ic_action_refresh)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			else {
				subMenu.add(0 ,R.string.MENU_ITEM_REFRESH, 10, getString(R.string.MENU_ITEM_REFRESH));
			}
			menu.add(0 ,R.id.MENU_ITEM_POST, 0, "Post Reply").setIcon(R.drawable.ic_compose)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

		return;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.string.MENU_ITEM_REFRESH) {
			// A manual refresh always forces the server fetch instead of relying on cached rows.
			forceLoadPage = true;
			loadPage();
			return true;
		}
		else if (itemId == R.string.MENU_ITEM_SEARCH) {
			Toast.makeText(getActivity(), "Message Search is not supported yet", Toast.LENGTH_SHORT).show();
			return true;
		}
		else if (itemId == R.id.MENU_ITEM_POST) {
			PmCreate createPm = new PmCreate(getActivity(), null, null);
			return true;
		}
		return false;
	}
	
	
	public void loadPage() {
        // Clears rows before the login and level checks, so a user who fails them sees only the
        // empty text.
        listAdapter.clear();

        User user = new User(getActivity());
		if ( user.isLoggedIn() ) {
			if ( user.getUserLevel() >= 15 ) {
				DownloadFile downloadFile = new DownloadFile(currType, forceLoadPage);
				// Cleared right after handing it to the task, so later loads do not force a fetch
				// unless set again.
				forceLoadPage = false;
				downloadFile.execute();
			}
			else {
				setEmptyText("User Level 20 Required to use this Feature");
			}
		}
		else {
			setEmptyText("Please Login to use this Feature");
		}
	}
	
	
	public void setEmptyText(String text) {
		// Before onCreateView runs, emptyText is null and the text is only logged. An empty string
		// hides the view.
		if (emptyText != null) {
			Timber.d("setEmptyText(); text:" + text + ",");
			if (text.length() > 0) {
				emptyText.setText(text);
				emptyText.setVisibility(View.VISIBLE);
			}
			else {
				emptyText.setVisibility(View.GONE);
			}
		}
		else {
			Timber.d("setEmptyText(); text: IS NULL!!,");
		}
}
	
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		User user = new User(getActivity());
		if (!user.isLoggedIn()) {
			return;
		}

		// The range check ignores clicks outside the adapter's rows.
		if (position >= 0 && position < listAdapter.getCount()) {
            MessageItem messageItem = (MessageItem)listAdapter.getItem(position);
			
			PmView pmView = new PmView(getActivity(), dbAdapter, user.getGfUsername(), messageItem.messageId);
			// Cancelling the message dialog reloads the current folder.
			pmView.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    @Override
			    public void onCancel(DialogInterface dialog) {
			        loadPage();
			    }
			});			
			pmView.show();

            // Mark message as Read in UI
            listAdapter.setMessageRead(position);
		}
	}

	
	//******************************************
	//		Internal Classes
	//******************************************
    private class HomeMessageAdapter extends BaseAdapter {
        /**
         * Every row uses the same layout, so one view type.
         */
        private final int TOTAL_VIEW_TYPES = 1;
        private final ArrayList<ItemModel> mData = new ArrayList<ItemModel>();
        private final LayoutInflater mInflater;
        private final String themePos;
        private final int colorTitle;
        private final int colorBlue;

        public HomeMessageAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            themePos = MyApplication.getThemePos();
            // Theme "1" gets a black title colour; "0" and any other value get white.
            if (themePos.contentEquals("0")) {
            	colorTitle = context.getResources().getColor(R.color.white);
            }
            else if (themePos.contentEquals("1")) {
            	colorTitle = context.getResources().getColor(R.color.black);
            }
            else {
            	colorTitle = context.getResources().getColor(R.color.white);
            }
            colorBlue = context.getResources().getColor(R.color.custom_holo_blue_light);
        }

        public void setMessageRead(int position) {
            ((MessageItem) mData.get(position)).status = MessageItem.STATUS_READ;
            notifyDataSetChanged();
        }

        public void add(ItemModel item) {
            mData.add(item);
            notifyDataSetChanged();
        }

        public void clear() {
            mData.clear();
            notifyDataSetChanged();
        }

        /**
         * Unlike add, this does not notify; buildList calls notifyDataSetChanged right after.
         */
        public void addAll(ArrayList<ItemModel> data) {
            // Only add when there is data
            if(data.size() > 0) {
                mData.addAll(data);
            }
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public ItemModel getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return TOTAL_VIEW_TYPES;
        }
        
        public class ViewHolder {
            protected TextView title;
            protected TextView author;
            protected TextView lastpost;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {        
            View view = null;
            ViewHolder holder = null;
            
            // New views cache their TextViews in a ViewHolder tag; recycled views reuse it instead
            // of calling findViewById again.
            if (convertView == null) {
                holder = new ViewHolder();
                view = mInflater.inflate(R.layout.item_message_row, null);
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.author = (TextView) view.findViewById(R.id.author);
                holder.lastpost = (TextView) view.findViewById(R.id.lastpost);
                view.setTag(holder);
            } 
            else {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }
            
            final MessageItem mItem = (MessageItem)getItem(position);
            
            holder.title.setText(mItem.messageTitle);
            holder.author.setText(mItem.author);
            holder.lastpost.setText(mItem.lastpost_fmt);
            holder.lastpost.setVisibility(View.VISIBLE);
            
            // Only unread inbox messages get the blue title; outbox and archive rows always use
            // the theme colour.
            if (mItem.type.contentEquals("inbox") && mItem.status == MessageItem.STATUS_UNREAD) {
            	holder.title.setTextColor(colorBlue);
            }
            else {
            	holder.title.setTextColor(colorTitle);
            }
            
            return view;
        }
    }
	
    //Download message listing from server
    private class DownloadFile extends AsyncTask<String, Integer, String> {
    	/**
    	 * These initializers run on the UI thread when loadPage constructs the task, reading the
    	 * activity, username and settings up front.
    	 */
    	private final MainActivity ctx = (MainActivity)getActivity();
    	private final String gfUsername = new User(ctx).getGfUsername();
    	private final String type;
    	/**
    	 * The "dateFormat" preference is a number used as an index into the dateFormatValue1
    	 * array.
    	 */
    	private final String date_format = getResources().getStringArray(R.array.dateFormatValue1)[Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("dateFormat", ctx.getString(R.string.dateFormatDefault)))];
    	private long timestamp;
    	private String errorText;
    	Object nList[] = null;
    	String url;
    	int loadPage;
    	boolean validPage = true;
    	
    	/**
    	 * An unrecognised type leaves url null, so doInBackground skips the fetch. loadPage -1
    	 * means use stored rows; 1 means fetch. Either forcing or onPreExecute's check can set it
    	 * to 1.
    	 */
    	DownloadFile(String type, boolean forceLoadPage)
		{
			this.type = type;
			
			if (type.contentEquals("inbox")) {
				url = "https://gamefaqs.gamespot.com/pm/";
			}
			else if (type.contentEquals("outbox")) {
				url = "https://gamefaqs.gamespot.com/pm/sent";
			}
			else if (type.contentEquals("archive")) {
				url = "https://gamefaqs.gamespot.com/pm/archive";
			}
			loadPage = -1;
			
			if(forceLoadPage) {
				loadPage = 1;
			}			
		}
		
		@Override
		protected String doInBackground(String... urls) {
			errorText = "";
			
			if (url != null && loadPage >= 1) {
				try {		
					TimeZone user_timezone = new User(ctx).getUserTimezone();
					
					HttpGfRequest http_request = new HttpGfRequest(ctx);
					String doc = http_request.sendPost(url);
					
					if (doc == null) {
						errorText = http_request.respStr;
						return "null";
					}
					
					HtmlCleaner cleaner = new HtmlCleaner();
					TagNode node = null;
					
					Timber.d("CLEANER START");
					node = cleaner.clean(doc);				
					Timber.d("CLEANER END");
					
					// The first tbody holds the message rows; a page with none is treated as empty
					// but still returns "Good".
					nList = node.evaluateXPath("//tbody");
					Timber.d("tbody Size:" + nList.length);
					if (!validPage || nList.length <= 0 ) { //check for empty page
						validPage = false;
						return "Good";
					}

					TagNode tMain = (TagNode) nList[0];
					List<TagNode> tRows = tMain.getChildTagList();
	
					for (TagNode row : tRows) {
						List<TagNode> tData = row.getChildTagList();
						// Only rows with exactly five cells are parsed: cell 0 holds the status
						// icon, 1 the author, 2 the title link and 3 the date.
						if ( tData.size() != 5) continue;
						
						String url = ((TagNode) tData.get(2)).getChildTagList().get(0).getAttributeByName("href");
						String icon = ((TagNode) tData.get(0)).getChildTagList().get(0).getAttributeByName("class");
						Timber.d("title\t: " + tData.get(2).getText().toString().trim() 	 );
						Timber.d("url  \t: " + url        	  );
						Timber.d("author\t: " + tData.get(1).getText().toString().trim()	 );								
						Timber.d("date\t\t: " + tData.get(3).getText().toString().trim()	 );
						
						MessageItem mItem = new MessageItem(tData.get(2).getText().toString().trim(), url);

						// Rows whose MessageItem gets messageId -1 are skipped and not stored.
						if (mItem.messageId != -1) {
                            // Insert Message into DB
							mItem.author = tData.get(1).getText().toString().trim();
							mItem.setLastpost(tData.get(3).getText().toString().trim(), user_timezone, date_format);
							mItem.type = type;

							// A class ending in neither suffix leaves the item's default status.
							if ( icon.endsWith("icon-circle-blank") ) {
								mItem.status = MessageItem.STATUS_READ;
								Timber.d("icon : MESSAGE READ");
							}
							else if ( icon.endsWith("icon-circle") ) {
								mItem.status = MessageItem.STATUS_UNREAD;
								Timber.d("icon : MESSAGE UNREAD");
							}
							
							dbAdapter.addMessage(mItem, gfUsername);
						}
					}
				} catch (Exception e) {
					Timber.e(e, "Failed to get HomeMessage at url: %s", url);
					return "null";
				}
				return "Good";
			}
			else {
				return "null";
			}
		}
    	
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            timestamp = System.currentTimeMillis() / 1000L;

            ctx.setLoadingProgress(1);
            if(loadPage != 1) {
            	// Check if we need to load page
            	if (dbAdapter.reloadCheckMessages(gfUsername, type, 300)) {
            		loadPage = 1;
            	}
            }
            
			// Build List
            buildList(1);
        }
        
        @Override
        protected void onPostExecute(final String loaded) {
        	if(loaded != "null") {
            	dbAdapter.resetAllMessageStatus(gfUsername, type, timestamp);
        	}

            // The selected type may have changed while this one was loading
            if (currType.contentEquals(type)) {
                listAdapter.clear();
                buildList(2);
            }
            
            lastLoadPage = (int)(System.currentTimeMillis() / 1000L);
            
            if(ctx != null) {
	            ctx.setLoadingProgress(-1);
	            if(ctx instanceof MainActivity) {
	            }
            }
        }
        
        
        /**
         * Stage 1 runs before the fetch and shows the loading text over any stored rows. Stage 2
         * runs after it and shows the stored rows, the fetch error, or "No Data to Display". For
         * example, a failed request with no stored rows shows errorText at stage 2.
         */
        private void buildList(int stage) {
			if(stage == 1) {
				setEmptyText(ctx.getString(R.string.loading_data));
				errorText = "";
			}

			listAdapter.addAll(dbAdapter.getMessages(gfUsername, date_format, type));
			listAdapter.notifyDataSetChanged();

			if (listAdapter.getCount() > 0) {
				setEmptyText("");
			}
			else if (stage == 2 && errorText != "") {
				setEmptyText(errorText);
			}
			else if (stage == 2) {
				setEmptyText("No Data to Display");
			}
        }
    }	
}
