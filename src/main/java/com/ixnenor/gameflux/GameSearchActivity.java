/*
 * Shows the games that match a search term as a list, fetched from the gamefaqs.gamespot.com
 * search page, with a navigation drawer and an overflow menu around it. onCreate turns the
 * searchTerm extra into a search_advanced path, sets up the list adapter and the drawer, then
 * calls loadPage. loadPage clears the list and starts a DownloadFile task, which downloads the
 * page in the background, cuts out the post_content div, parses it into a DOM and pulls one
 * GameItem from each search row. onPostExecute then refills GameSearchAdapter or shows an empty or
 * error message, and the static activeTasks counter keeps the title-bar spinner on while any task
 * runs. Tapping a game row opens BoardActivity for that game's board.
 */
package com.ixnenor.gameflux;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.DomSerializer;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import timber.log.Timber;

/**
 * This will display a simple list of one or more games
 * matching the user's search.
 */
public class GameSearchActivity extends GfListActivity{

	/**
	 * Message view shown in place of rows; setEmptyText shows it for a non-empty message and hides
	 * it for an empty one.
	 */
	private TextView emptyText;
	GameSearchAdapter listAdapter;
	DrawerLayout mDrawerLayout;
	ListView mDrawerList;
	ActionBarDrawerToggle mDrawerToggle;
	SlideMenuListAdapter mSlideMenuAdapter;

	/**
	 * Number of running download tasks, shared by every instance of this activity because it is
	 * static; setLoadingProgress is the only method here that writes it.
	 */
	static int activeTasks = 0;

	/**
	 * Stored by onCreateOptionsMenu so onKeyUp can open the overflow submenu; it stays null until
	 * the menu has been created.
	 */
	private Menu mainMenu;

	/**
	 * Site-relative path of the search page; loadPage and the browser menu item both put the site
	 * host in front of it.
	 */
	private String itemUrl;
	int itemType;

	/**
	 * When true, onResume reloads the results once and then resets it to false.
	 */
	private boolean reloadPage = false;
	private String searchTerm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView so the inflated views
		// use it.
		this.setTheme(MyApplication.getThemeId());
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView; this one enables the title-bar
		// spinner that setLoadingProgress turns on and off.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.fragment_pager_list);
		emptyText = (TextView) findViewById(R.id.empty);
		// Passing 0 resets the shared task counter, so a count left over from another instance
		// cannot keep the spinner on.
		setLoadingProgress(0);
		getActionBar().setDisplayShowTitleEnabled(true);
		PreferenceManager.getDefaultSharedPreferences(this);

		setTitle("Game Search");

		//Check for Updates
		AppUpdateChecker updCheck = new AppUpdateChecker(this);
		// The update check runs only when the last one has expired, so opening searches repeatedly
		// does not start a request each time.
		if(updCheck.lastCheckExpired())
			updCheck.execute("");

		listAdapter = new GameSearchAdapter();
		setListAdapter(listAdapter);

		ListView details = getListView();
		if (details != null) {
			// The divider color comes from the listDividerColor preference, falling back to the
			// default color resource.
			details.setDivider(new ColorDrawable(PreferenceManager.getDefaultSharedPreferences(this).getInt("listDividerColor",(getResources().getColor(R.color.default_listDivider)))));
			details.setDividerHeight(1);
		}

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			itemUrl  = extras.getString("url");
			itemType = extras.getInt("itemType");
			// The caller must supply searchTerm; trimming keeps leading and trailing spaces out of
			// the query.
			searchTerm = extras.getString("searchTerm").trim();

			try
			{
			// The path read from the url extra is replaced here by a form-encoded search path, so
			// "zelda ii" becomes /search_advanced?game=zelda+ii; UTF-8 is a standard Java charset,
			// so the catch is not reached.
			itemUrl = "/search_advanced?game=" + URLEncoder.encode(searchTerm,"UTF-8");
			} catch (UnsupportedEncodingException e) {}
		}

		//Drawer Stuff
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setTag(R.id.SlideMenuTag,-1);

		mDrawerList = (ListView) findViewById(R.id.listview_drawer);

		// Set the drawer shadow
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				Gravity.START);

		// Set the slidemenu list adapter
		mSlideMenuAdapter = new SlideMenuListAdapter(this,mDrawerLayout,getActionBar(),((MyApplication) this.getApplication()).getDbAdapter());
		// The slide menu adapter builds the drawer rows, handles taps on them through its inner
		// listener, and owns the toggle that links the drawer to the action bar home icon.
		mDrawerList.setAdapter(mSlideMenuAdapter);
		mDrawerList.setOnItemClickListener(mSlideMenuAdapter.new SlideMenuItemClickListener());
		mDrawerToggle = mSlideMenuAdapter.getActionBarDrawerToggle();

		// Enable ActionBar app icon to behave as action to toggle nav drawer
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		//End Drawer Stuff


		loadPage();

	}

	/** Google Analytics */
	@Override
	public void onStart() {
		super.onStart();
		if(MyApplication.googleAnalyticsReporting)
			EasyTracker.getInstance(this).activityStart(this);
	}
	@Override
	public void onStop() {
		super.onStop();
		if(MyApplication.googleAnalyticsReporting)
			EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the toggle's indicator with the drawer's restored open or closed state, which is
		// only known once onCreate has finished.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The toggle needs the new configuration so its indicator matches the new layout.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * A value of 0 resets the counter and any other value is added as a delta; DownloadFile passes
	 * +1 when it starts and -1 when it ends. With two loads running the count goes 1, 2, then 1
	 * when the first ends, so the spinner stays on until the second also ends and the count
	 * reaches 0.
	 */
	public void setLoadingProgress(int pActiveTasks)
	{
		if (pActiveTasks == 0)
			activeTasks = pActiveTasks;
		else
			activeTasks += pActiveTasks;
		if (activeTasks < 1)
			setProgressBarIndeterminateVisibility(false);
		else
			setProgressBarIndeterminateVisibility(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu item ids reuse the string resource ids of their titles, which onOptionsItemSelected
		// compares against.
		SubMenu submenu = menu.addSubMenu(0, R.id.SUBMENU, 1, "Menu").setIcon(R.drawable.abs__ic_menu_moreoverflow_normal_holo_dark);
		MenuItem subMenuItem = submenu.getItem();
		subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		submenu.add(0, R.string.MENU_ITEM_BROWSER, 0, getString(R.string.MENU_ITEM_BROWSER));
		submenu.add(0, R.string.MENU_ITEM_FEEDBACK, 0, getString(R.string.MENU_ITEM_FEEDBACK));
		submenu.add(0, R.string.MENU_ITEM_ABOUT, 0, getString(R.string.MENU_ITEM_ABOUT));
		submenu.add(0, R.string.MENU_ITEM_SETTINGS, 0, getString(R.string.MENU_ITEM_SETTINGS));
		// With showRefreshIcon on, which is the default, Refresh is its own always-visible action
		// icon; otherwise it goes inside the overflow submenu with order 10, after the entries
		// added with order 0.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("showRefreshIcon", true)){
			menu.add(0, R.string.MENU_ITEM_REFRESH, 0, getString(R.string.MENU_ITEM_REFRESH)).setIcon(R.drawable.ic_action_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		else {
			submenu.add(0, R.string.MENU_ITEM_REFRESH, 10, getString(R.string.MENU_ITEM_REFRESH));
		}
		submenu.add(0, R.string.MENU_ITEM_SEND_DEBUG, 0, getString(R.string.MENU_ITEM_SEND_DEBUG));
		mainMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onKeyUp (int keyCode, KeyEvent event)
	{
		// The hardware menu key opens the overflow submenu instead of the default options panel;
		// this needs onCreateOptionsMenu to have run first so that mainMenu is set.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			mainMenu.performIdentifierAction(R.id.SUBMENU, 0);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass gets the first chance at every item; only items it does not consume reach
		// the checks below.
		if(super.onOptionsItemSelected(item))
			return true;
		//ActionBarDrawerToggle
		if (item.getItemId() == android.R.id.home) {
			// app icon in action bar clicked; toggle drawer
			if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
			    mDrawerLayout.closeDrawer(mDrawerList);
			} else {
			    mDrawerLayout.openDrawer(mDrawerList);
			}
			return true;
		}
		final int id = item.getItemId();
		if(id == R.string.MENU_ITEM_BROWSER)
		{
			Intent browse = new Intent("android.intent.action.VIEW");
			// Opens the same search page in an external browser.
			browse.setData(Uri.parse("https://gamefaqs.gamespot.com" + itemUrl));
			startActivity(browse);
			return true;
		}
		else if(id == R.string.MENU_ITEM_SETTINGS)
		{
			Intent settingsActivity = new Intent(this,SettingsActivity.class);
			startActivityForResult(settingsActivity, 1);
			return true;
		}
		else if(id == R.string.MENU_ITEM_FEEDBACK)
		{
			Intent sendFeedback = new Intent("android.intent.action.SENDTO");
			String feedbackBody = MyApplication.generateFeedbackBody(getString(R.string.FEEDBACK_BODY),this.getClass().getSimpleName());

			// Spaces are replaced with %20 by hand because the mailto string is built by plain
			// concatenation, without encoding.
			Uri data = Uri.parse(("mailto:"+ getString(R.string.FEEDBACK_EMAIL) + "?subject=" + getString(R.string.FEEDBACK_SUBJECT) + "&body=" + feedbackBody).replace(" ", "%20"));
			sendFeedback.setData(data);
			startActivity(Intent.createChooser(sendFeedback, "Send Feedback..."));
			return true;
		}
		else if( id == R.string.MENU_ITEM_REFRESH)
		{
			loadPage();
			return true;
		}
		else if( id == R.string.MENU_ITEM_ABOUT)
		{
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setTitle("About");
			String aboutMessage = "";
			try
			{
				// The %VersionName placeholder in the about text is replaced with the installed
				// version name; if the lookup throws, the dialog shows an empty message.
				aboutMessage = getString(R.string.DIALOG_ABOUT).replace("%VersionName", this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
			}
			catch (Exception e) {	} // should be impossible
			alertbox.setMessage(aboutMessage);
			alertbox.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			alertbox.show();
			return true;
		}
		// Returning false tells the framework this item was not handled here.
		return false;
	}
	@Override
	public void onResume() {
		if(MyApplication.reloadTheme)
		{
			// The flag is cleared before restarting, so the relaunch through the app's launch
			// intent happens only once per theme change.
			MyApplication.reloadTheme = false;
			Timber.d("New theme detected. Restarting activity");
			Intent i = getBaseContext().getPackageManager()
			        .getLaunchIntentForPackage( getBaseContext().getPackageName() );
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
		User appUser = new User(this);
		sameUserCheck(appUser.getGfUsername());
		boolean currentLoginState = appUser.isLoggedIn();

		if(reloadPage)
		{
			loadPage();
			reloadPage = false;
		}

		// The drawer list is rebuilt when it has never been built, or when the login state it was
		// built for differs from the current one.
		if(mSlideMenuAdapter != null && (!mSlideMenuAdapter.listInitialized || mSlideMenuAdapter.loginState != currentLoginState))
			mSlideMenuAdapter.new ListBuilder(this);

		// Rebuilds the options menu, so a changed showRefreshIcon setting takes effect when
		// returning from settings.
		invalidateOptionsMenu();
		super.onResume();
	}

	/**
	 * Clears the old rows before requesting, so stale results never sit under the loading text.
	 * Each call starts its own task, and each task replaces the rows when it finishes.
	 */
	public void loadPage() {
		setEmptyText(getString(R.string.loading_data));
		listAdapter.clear();
		new DownloadFile().execute("https://gamefaqs.gamespot.com" + itemUrl);
	}

	/**
	 * Any non-empty message is shown; an empty string hides the view, which is how onPostExecute
	 * removes the message once rows exist.
	 */
	public void setEmptyText(String emptyMsg)
	{
		if (emptyText != null) {
			if (emptyMsg.length() > 0)
			{
				emptyText.setText(emptyMsg);
				emptyText.setVisibility(View.VISIBLE);
			}
			else
				emptyText.setVisibility(View.GONE);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent newIntent = null;
		final int rowViewType = listAdapter.getItemViewType(position);
		// Only game rows lead anywhere; separator rows leave newIntent null and the tap is
		// ignored.
		if(listAdapter.itemTypeTranslate(rowViewType) == R.id.TYPE_GAME)
		{
			GameItem gameItem = (GameItem) listAdapter.getItem(position);
			newIntent = new Intent(GameSearchActivity.this, BoardActivity.class);
			newIntent.putExtra("itemType", R.id.TYPE_GAME);
			newIntent.putExtra("url", gameItem.boardUrl);
			newIntent.putExtra("title", gameItem.title);
		}
		if (newIntent != null)
			startActivity(newIntent);
	}

	/**
	 * Holds the rows as ItemModel objects and renders two row layouts, one for GameItem and one
	 * for SeparatorItem.
	 */
	private class GameSearchAdapter extends BaseAdapter {

		private final ArrayList<ItemModel> mData = new ArrayList<ItemModel>();
		private final LayoutInflater mInflater;
		private final int colorTitle;

		public GameSearchAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The title color is read from preferences once, when the adapter is built, so a
			// changed color shows only after the activity is recreated.
			colorTitle = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("itemTitleColor",(getResources().getColor(R.color.default_itemTitle)));
		}

		/**
		 * Maps the view type from getItemViewType (0 or 1) to the resource ids that getView and
		 * onListItemClick compare against; any other value gives 0, which matches neither branch.
		 */
		public int itemTypeTranslate(final int type) {
			if(type == 0)
				return R.id.TYPE_GAME;
			else if(type == 1)
				return R.id.TYPE_SEPARATOR;
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			// Must equal the number of distinct values getItemViewType returns, so ListView keeps
			// separate recycle pools for game rows and separator rows.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			final ItemModel argItemModel = getItem(position);
			// uses the type of the item to determine what row type it is
			if(argItemModel instanceof GameItem)
				return 0;
			else if(argItemModel instanceof SeparatorItem)
				return 1;
			// Items of any other class are treated as game rows.
			return 0;
		}

		public void add(ItemModel item) {
			// Each add notifies the list, so adding n items triggers n refreshes.
			mData.add(item);
			notifyDataSetChanged();
		}

		public void clear() {
			mData.clear();
			notifyDataSetChanged();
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

		/**
		 * Cached child views, stored as the row's tag so recycled rows skip findViewById;
		 * separator rows leave platform null.
		 */
		public class ViewHolder {
			protected TextView title;
			protected TextView platform;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			int type = getItemViewType(position);
			if (convertView == null) {
				holder = new ViewHolder();
				if (itemTypeTranslate(type) == R.id.TYPE_GAME) {
					convertView = mInflater.inflate(R.layout.item_game_row, null);
					holder.title = (TextView) convertView.findViewById(R.id.title);
					holder.platform = (TextView) convertView.findViewById(R.id.platform);
					holder.title.setTextColor(colorTitle);
				} else if (itemTypeTranslate(type) == R.id.TYPE_SEPARATOR) {
					convertView = mInflater.inflate(R.layout.item_separator_row, null);
					holder.title = (TextView) convertView.findViewById(R.id.title);
				}
				convertView.setTag(holder);
			} else {
				// ListView recycles only views of the same view type, so the holder found here
				// matches this row's layout.
				holder = (ViewHolder) convertView.getTag();
			}
			if (itemTypeTranslate(type) == R.id.TYPE_GAME) {
				GameItem gameItem = (GameItem)getItem(position);
				holder.title.setText(gameItem.title);
				holder.platform.setText(gameItem.platform);
			} else if (itemTypeTranslate(type) == R.id.TYPE_SEPARATOR) {
				SeparatorItem separatorItem = (SeparatorItem)getItem(position);
				holder.title.setText(separatorItem.getTitle());
			}
			return convertView;
		}

	}

	/**
	 * Fetches the search page off the main thread and collects rows into list; onPostExecute then
	 * moves them into the adapter on the UI thread. The String result is always null, because
	 * results travel through the list and errorText fields.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, String> {
		private String ret;
		private List<ItemModel> list = new ArrayList<ItemModel>();
		/**
		 * Text from the request when it returned no body; shown in place of the default empty
		 * message.
		 */
		private String errorText;

		@Override
		protected String doInBackground(String... theUrl) {
			errorText = null;
			try {
				Timber.i("Making Open Connection");
            HttpGfRequest activityOpen = new HttpGfRequest(getApplicationContext(),((MyApplication) GameSearchActivity.this.getApplication()).getDbAdapter());
				Timber.d("Sending Page Req");
				ret = activityOpen.sendPost(theUrl[0]);
				// A null body means the request failed, so its respStr is kept as the message to
				// show and parsing is skipped.
				if(ret == null) {
					errorText = activityOpen.respStr;
					return null;
				}
				Timber.d("Got Page Req");
				Timber.d("Filtering just main div");
				// Only the post_content div is kept, which shrinks the text handed to the parsers;
				// if it is absent, the whole page is parsed.
				final int indexStart = ret.indexOf("<div class=\"post_content");
				if(indexStart != -1)
				{
					int retIndex = 0;
					int indexEnd = 0;
					// Starting one character past the opening tag keeps the main div itself from
					// being counted as nested.
					int startNextIndex = indexStart+1;
					int nestedDivFound = 0;
					// find the closing tag of the main div, skipping over nested divs
					while(indexEnd == 0)
					{
						// Each pass finds the next </div> and counts every <div opened before it;
						// while that count is above zero the close belongs to a nested div, so one
						// is subtracted and the search resumes past it. For <div
						// class="post_content"><div>a</div><div>b</div></div>, the first pass
						// counts 1 and skips a's close, the second counts 1 again and skips b's
						// close, and the third counts 0 and stops at the outer close.
						indexEnd = ret.indexOf("</div>", startNextIndex);
						retIndex = ret.indexOf("<div", startNextIndex);
						while(retIndex != -1 && retIndex < indexEnd)
						{
							nestedDivFound++;
							retIndex = ret.indexOf("<div", retIndex+1);
						}
						if(nestedDivFound == 0 )
						{
							// Adds the length of "</div>" so the substring ends after the closing
							// tag.
							indexEnd += 6;
						}
						else if(indexEnd == -1)
						{
							break;
						}
						else
						{
							nestedDivFound--;
							indexEnd += 6;
							startNextIndex = indexEnd;
							indexEnd = 0;
						}
					}
					Timber.d("Setting retSub: " + "<table class=\"board");
					ret = ret.substring(indexStart,indexEnd);
				}
				XPathFactory factory = XPathFactory.newInstance();
				XPath xpath = factory.newXPath();
				Document doc = null;
				String parseType = "";
				try
				{
					parseType = "factory";
					Timber.d("Initial DOC Eval");

					DocumentBuilderFactory factoryDoc = DocumentBuilderFactory.newInstance();
					// Entity references are left unexpanded during the strict parse.
					factoryDoc.setExpandEntityReferences(false);
					DocumentBuilder builder = factoryDoc.newDocumentBuilder();
					// The strict XML parse succeeds only on well-formed markup; any failure leaves
					// doc null, so HtmlCleaner is used instead.
					doc = builder.parse(new InputSource(new StringReader(ret)));
				}
				catch(Exception e)
				{
					Timber.d("Initial DOC Failed. Exception: " + e);
				}
				if(doc == null)
				{
					// HtmlCleaner repairs malformed HTML, and DomSerializer turns its tree into a
					// W3C Document, so the same XPath queries work after either parse.
					parseType = "htmlcleaner";
					Timber.d("CLEANER INI");
					HtmlCleaner cleaner = new HtmlCleaner();
					CleanerProperties props = cleaner.getProperties();

					Timber.d("CLEANER FIN");
					Timber.d("CREATING DOM");
					DomSerializer doms = new DomSerializer(props);
					TagNode rootNode = cleaner.clean(ret);
					doc = doms.createDOM(rootNode);
					Timber.d("FIN DOM");
				}

				if(doc != null) {
					Timber.d("PARSING DOC");
					Timber.d("Starting Eval of Doc with: " + parseType);
					// Each sr_row directly under the search_results_product div is one candidate
					// game.
					NodeList nodes = (NodeList) xpath.evaluate("//div[@class='search_results_product']/div[@class='sr_row']", doc, XPathConstants.NODESET);
					Timber.d("Finishing Eval of Doc");
					Timber.d("Number of Pods in TBody: " + nodes.getLength());
					if (nodes != null) {
						ItemModel currItem = null;
						for (int i = 0; i < nodes.getLength(); i++) {
							org.w3c.dom.Node nRow = (org.w3c.dom.Node)nodes.item(i);
							org.w3c.dom.Node nTmp = (org.w3c.dom.Node)xpath.evaluate("./div[contains(@class, 'sr_title')]", nRow, XPathConstants.NODE);
							String hrefB = (String)xpath.evaluate("./a/@href", nTmp, XPathConstants.STRING);
							org.w3c.dom.Node nPlat = (org.w3c.dom.Node)xpath.evaluate("./div[contains(@class, 'sr_platform')]", nRow, XPathConstants.NODE);
							// Rows without a title div, a link, or a platform div are skipped
							// instead of being added half-filled.
							if(nTmp == null || hrefB.isEmpty() || nPlat == null)
								continue;
							// The title div's full text becomes the title, and the link's href
							// becomes the board URL that onListItemClick passes on.
							currItem = new GameItem(nTmp.getTextContent(),hrefB);
							((GameItem) currItem).platform = nPlat.getTextContent();

							list.add(currItem);
						}
					}
				}

			} catch (Exception e) {
				// Any exception is logged and not rethrown; rows parsed before it stay in list and
				// are still shown.
				Timber.e(e, "Exception Occurred trying to parse game search page");
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Counts this task as running so the spinner shows.
			setLoadingProgress(1);
		}

		@Override
		protected void onPostExecute(String unused) {
			// An empty result shows the request's error text when one was kept, and a generic
			// message otherwise; a non-empty result hides the message.
			if(list.size() < 1)
			{
				if(errorText == null)
					setEmptyText("No Data to Display");
				else
					setEmptyText(errorText);
			}
			else
				setEmptyText("");
			// Clearing again here means the rows shown are those of the task that finished last.
			listAdapter.clear();
			for (ItemModel item : list)
				listAdapter.add(item);
			list.clear();
			// Ends this task's share of the counter, turning the spinner off when no other task is
			// running.
			setLoadingProgress(-1);
		}
	}

}
