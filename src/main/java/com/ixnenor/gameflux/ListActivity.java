/*
 * Shows one of four lists fetched from the site: the user's active topics, tracked topics, a board
 * list, or popular boards and topics, chosen by the int "itemType" extra. From each list the user
 * can open, watch or ignore entries. onResume decides between fetching again, based on the saved
 * load time and the refresh-on-back preference, and rebuilding the active or tracked list from the
 * database cache. loadPage starts a ProcThread, which downloads the page, cuts out the relevant
 * HTML table, parses it as XML and either writes topics to the database or collects items in
 * memory; onPostExecute then refills ListActivityAdapter. The activeTasks counter behind
 * setLoadingProgress keeps the title-bar spinner visible while a task runs, and onCreate also
 * wires up a slide-out drawer menu.
 */
package com.ixnenor.gameflux;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import timber.log.Timber;

/**
 * getListView, setListAdapter, refreshScreen and sameUserCheck are not defined here and are
 * inherited through GfListActivity.
 */
public class ListActivity extends GfListActivity
{
    //keep track of number of async tasks
    //prevent loading progress bar from persisting when 1 or more tasks are finished
    private int activeTasks;

    //Reference to the adapter containing the list data
    private ListActivityAdapter listAdapter;

    //keep track of the type of list we are viewing (Active, Tracked, Board List)
    private int listType;

    //track the url of the page we are viewing
    private String listUrl;

    //database object
    private DbAdapter dbAdapter;

    //hold the reference to the empty text view element
    private TextView emptyText;

    public static final String URL_ACTIVE_POSTS = "/user/messages";

    /**
     * The active list uses this path. ProcThread still recognises it as the messages page because
     * it only tests that the full URL starts with the messages path, so the query string does not
     * matter there.
     */
    public static final String URL_ACTIVE_POSTS_RECENT = "/user/messages?lp=-1";

    /**
     * ProcThread recognises the popular page by a hard-coded URL prefix built from this same path,
     * so a change here must be mirrored in doInBackground.
     */
    private static final String URL_BOARDS_POPULAR = "/boards/popular";

    //last time (in seconds) the listview was loaded from the server
    private int lastLoadPage;

    /**
     * Static so that ProcThread can read it through the class name. It is assigned in onCreate and
     * must be set before any ProcThread is constructed, because that constructor reads the dbCache
     * and ignoreTopicDefault preferences from it.
     */
    private static SharedPreferences mPref;

    /**
     * Kept from onCreateOptionsMenu so that onKeyUp can open the overflow submenu when the
     * hardware menu key is released.
     */
    private Menu mainMenu;

    // SLIDE MENU
    DrawerLayout mDrawerLayout;
    ListView mDrawerList;
    ActionBarDrawerToggle mDrawerToggle;
    SlideMenuListAdapter mSlideMenuAdapter;
    /**
     * String resource id of the drawer entry for the active or tracked list; the popular and board
     * lists leave it at -1 when the intent carries extras.
     */
    int currList;

    /**
     * setTheme runs before super.onCreate so that the theme applies to every view inflated by
     * setContentView. Then the list type is read from the intent and mapped to a server path and
     * title, the account is optionally switched to the default, and the list adapter, dividers,
     * update check and slide menu are set up in that order.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setTheme(MyApplication.getThemeId());//sets theme
        super.onCreate(savedInstanceState);

        //Allow progress spinner
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // The window feature requested just above must come before this call, because Android
        // rejects window features requested after the content view is set.
        setContentView(R.layout.fragment_pager_refreshpull_list);//set layout to use

        emptyText = (TextView) findViewById(R.id.empty);

        // Passing 0 resets the task counter and hides the spinner before any ProcThread exists.
        setLoadingProgress(0);

        getActionBar().setDisplayShowTitleEnabled(true);
        mPref = PreferenceManager.getDefaultSharedPreferences(this);
        // -1 marks the list as never loaded, which makes the first onResume load it regardless of
        // the refresh-on-back setting.
        lastLoadPage = -1;
        listUrl = "";
        listType = 0;

        // Read Extra from Intent
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // getInt returns 0 when the extra is missing. Since 0 matches none of the list types,
            // listUrl becomes null and loadPage reports an error instead of fetching.
            listType = extras.getInt("itemType");
            // currList is set to a drawer string id only for the two topic lists; the popular and
            // board branches leave it at -1.
            currList = -1;

            if (listType == R.id.TYPE_ACTIVELIST)
            {
                listUrl = URL_ACTIVE_POSTS_RECENT;
                currList = R.string.SlideMenuAct_ActiveTopics;
                this.setTitle(R.string.SlideMenuAct_ActiveTopics);
            }
            else if (listType == R.id.TYPE_TRACKEDLIST)
            {
                listUrl = "/user/tracked";
                currList = R.string.SlideMenuAct_TrackedTopics;
                this.setTitle(R.string.SlideMenuAct_TrackedTopics);
            }
            else if (listType == R.id.TYPE_POPULAR)
            {
                listUrl = URL_BOARDS_POPULAR;
                this.setTitle("Popular Boards & Topics");
            }
            else if (listType == R.id.TYPE_BOARDLIST)
            {
                // The board list takes its path from the caller; onListItemClick passes the
                // clicked row's url when it opens a nested board list.
                listUrl = extras.getString("url");
                this.setTitle("Board List");
            }
            else
            {
                // A null path makes loadPage show an error text instead of starting a request.
                listUrl = null;
            }

            //Switch to the user's default account if the intent asks for it
            User user = new User(this);
            // The switch happens only when a username is stored and the current account is not
            // already the default one; otherwise the intent is left untouched.
            if (extras.getBoolean("VAR_SWITCH_TO_DEFAULT", false) &&
                    !user.getGfUsername().contentEquals("") &&
                    !user.isCurrentUserDefault())
            {
                // Removing the extra means later reads of getIntent() in this activity no longer
                // see the switch request.
                getIntent().removeExtra("VAR_SWITCH_TO_DEFAULT");

                // The default account is looked up in the database by the id User reports. A null
                // result leaves the current login in place and skips the toast and refresh.
                UserObj def = ((MyApplication) getApplication()).getDbAdapter().getUser(user.getDefaultUser(), true);

                if (def != null)
                {
                    Timber.d("Switching to Default User: '" + def.gfUser + "'");
                    user.switchLogin(def);
                    Toast.makeText(this, "Switching to Default User", Toast.LENGTH_SHORT).show();

                    //Refresh the list since we switched accounts
                    refreshScreen();
                }
            }
        }

        //Manage the list adapter
        listAdapter = new ListActivityAdapter(this, listType);
        // The adapter created here is the one onListItemClick, the context menus and ProcThread
        // index by position, and it keeps the list type it was built with.
        setListAdapter(listAdapter);

        //Override the default ListView dividers
        ListView listView = getListView();
        if (listView != null)
        {
            registerForContextMenu(listView);
            // The divider color comes from the listDividerColor preference and falls back to the
            // default divider color resource.
            listView.setDivider(new ColorDrawable(mPref.getInt("listDividerColor", getResources().getColor(R.color.default_listDivider))));
            // setDivider takes its height from the drawable's intrinsic height, which a
            // ColorDrawable does not have, so the height is set to 1 pixel afterward.
            listView.setDividerHeight(1);
            // Fast scrolling follows the fastscrollbar preference and is on by default.
            listView.setFastScrollEnabled(mPref.getBoolean("fastscrollbar", true));
        }

        AppUpdateChecker newAppCheck = new AppUpdateChecker(this);
        // The update check runs only when AppUpdateChecker reports its last check as expired, so
        // creating this activity repeatedly does not repeat the request.
        if (newAppCheck.lastCheckExpired())
        {
            newAppCheck.execute("");
        }

        // ***********
        // SLIDE MENU
        // ***********

        //Store the current list in the drawer layout so the slide menu can read it
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setTag(R.id.SlideMenuTag, Integer.valueOf(currList));

        // load slide menu items
        mDrawerList = (ListView) findViewById(R.id.listview_drawer);

        // drawer shadow
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Create an instance of SlideMenuListAdapter
        // Use this activity's Action Bar within the Adapter
        mSlideMenuAdapter = new SlideMenuListAdapter(this, mDrawerLayout, getActionBar(), ((MyApplication) getApplication()).getDbAdapter());
        // The slide menu adapter receives the drawer layout, the action bar and the shared
        // database adapter, and it also supplies the item click listener attached below.
        mDrawerList.setAdapter(mSlideMenuAdapter);

        // Set the SlideMenu OnClick Listener
        mDrawerList.setOnItemClickListener(mSlideMenuAdapter.new SlideMenuItemClickListener());

        // The toggle comes from the slide menu adapter, so onPostCreate, onConfigurationChanged
        // and the drawer listener below all work on that single instance.
        mDrawerToggle = mSlideMenuAdapter.getActionBarDrawerToggle();

        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Registering the toggle as the drawer listener lets it update the home indicator as the
        // drawer opens and closes.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Analytics tracking starts and stops with the activity's visible lifetime, and only while
        // the app-wide reporting flag is on.
        if (MyApplication.googleAnalyticsReporting)
        {
            EasyTracker.getInstance(this).activityStart(this);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (MyApplication.googleAnalyticsReporting)
        {
            EasyTracker.getInstance(this).activityStop(this);
        }
    }

    /**
     * Runs after onCreate and after any state restore, which is when the drawer's open or closed
     * state is known, so the toggle icon can be synced to it.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        //Sync the drawer toggle state
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The toggle is given the new configuration as well, so its state follows the activity's
        // configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Sets the loading progress bar to visible by passing in an increment of 1
     * Setting the progress bar to invisible is achieved by passing an increment
     * of -1. A progress of 0 is used to reset the object (to 0).
     */
    public void setLoadingProgress(int prog)
    {
        // Example: two tasks each pass 1, which gives 2 and a visible spinner. The first task to
        // finish passes -1, which leaves 1 and keeps the spinner. The second brings the count to 0
        // and hides it. Passing 0 zeroes the count, so a task still running would later take it to
        // -1, and that still hides the spinner.
        if (prog == 0)
        {
            activeTasks = 0;
        }

        activeTasks += prog;

        if (activeTasks < 1)
        {
            setProgressBarIndeterminateVisibility(false);
        }
        else
        {
            setProgressBarIndeterminateVisibility(true);
        }
    }

    /**
     * Reloads the list or refreshes it from the database when the activity resumes
     *
     * @return void
     */
    @Override
    public void onResume()
    {
        // The flag is cleared before the restart so that the relaunched activity does not restart
        // again. The app's own launch intent is started with CLEAR_TOP, and the rest of onResume
        // still runs after startActivity returns.
        if (MyApplication.reloadTheme)
        {
            //Restart this activity because we changed the theme
            MyApplication.reloadTheme = false;
            Timber.d("New theme detected. Restarting activity");
            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }

        User thisUser = new User(this);

        sameUserCheck(thisUser.getGfUsername());

        //Refresh the slide menu list when coming back
        if (mSlideMenuAdapter != null && (!mSlideMenuAdapter.listInitialized || mSlideMenuAdapter.loginState != thisUser.isLoggedIn()))
        {
            // The drawer list is rebuilt when it was never built or when the login state it was
            // built for differs from the current one. The ListBuilder is constructed with this
            // activity and is not stored.
            mSlideMenuAdapter.new ListBuilder(this);
        }

        // dbAdapter is refreshed on every resume. ProcThread and the menu handlers use this field,
        // so it must be set before loadPage is called below.
        dbAdapter = ((MyApplication) getApplication()).getDbAdapter();

        boolean dbCache = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dbCache", true);
        boolean loadList = false;

        // The refresh-on-back preference holds seconds as a string: -1 never reloads, 0 always
        // reloads, and any other value reloads once that many seconds have passed since
        // lastLoadPage. Example: after a load at 1000 s with an interval of 300, a resume at 1200
        // s keeps the list (1300 is not below 1200), and a resume at 1400 s reloads it.
        if (lastLoadPage != -1)
        {
            String refreshOnBackStrEntry = PreferenceManager.getDefaultSharedPreferences(this).getString("refreshOnBack", getString(R.string.refreshOnBackDefault));
            int refreshOnBackInterval = Integer.parseInt(refreshOnBackStrEntry);

            //do a "Refresh On Back" action if conditions met
            if (refreshOnBackInterval == -1)
            {
                loadList = false;
            }
            else if (refreshOnBackInterval == 0 ||
                    (lastLoadPage + refreshOnBackInterval) < (System.currentTimeMillis() / 1000L))
            {
                loadList = true;
            }
            else
            {
                loadList = false;
            }
        }
        else
        {
            loadList = true;
        }

        // When MyApplication.reloadPage() returns true, the list is loaded regardless of the
        // interval decision above.
        if (MyApplication.reloadPage())
        {
            //user has switched login
            loadList = true;
        }

        // The active and tracked lists need a login. The adapter is emptied, the login hint is
        // shown and loading is cancelled; the database branch further down also requires a login,
        // so nothing from the cache is shown either.
        if ((listType == R.id.TYPE_ACTIVELIST || listType == R.id.TYPE_TRACKEDLIST) && !thisUser.isLoggedIn())
        {
            listAdapter.clear();
            setEmptyText(getString(R.string.login_view_page));
            loadList = false;
        }

        // Clear the notifications belonging to this list
        if (listType == R.id.TYPE_ACTIVELIST)
        {
            // Viewing the active list cancels its own notification and the combined active/tracked
            // one; the tracked branch below cancels the tracked and combined ones.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(R.id.NOTIFICATION_NEW_ACTIVE_MESSAGE);
            notificationManager.cancel(R.id.NOTIFICATION_NEW_ACTIVE_TRACK_COMBO_MESSAGE);
        }
        else if (listType == R.id.TYPE_TRACKEDLIST)
        {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(R.id.NOTIFICATION_NEW_TRACKED_MESSAGE);
            notificationManager.cancel(R.id.NOTIFICATION_NEW_ACTIVE_TRACK_COMBO_MESSAGE);
        }

        // A fresh load takes priority. Otherwise, for a logged-in user on the active or tracked
        // list with caching on, the adapter is rebuilt from the database without a request. Board
        // and popular lists that do not reload keep whatever rows the adapter already holds.
        if (loadList)
        {
            //Load the list now
            loadPage();
        }
        else if (dbCache && !loadList && thisUser.isLoggedIn() &&
                (listType == R.id.TYPE_TRACKEDLIST ||
                        listType == R.id.TYPE_ACTIVELIST))
        {
            //Load the list from the database
            Timber.d("SQL query for new list");

            String[] str_array = getResources().getStringArray(R.array.dateFormatValue1);

            String date_formatPref = PreferenceManager.getDefaultSharedPreferences(this).getString("dateFormat", getString(R.string.dateFormatDefault));
            // The dateFormat preference stores an index into the dateFormatValue1 array; for
            // example "1" selects the second pattern. The chosen pattern is passed to getTopicT to
            // format the cached dates.
            String date_format = str_array[Integer.parseInt(date_formatPref)];

            listAdapter.clear();
            // addAll does not notify on its own, which is why notifyDataSetChanged follows.
            listAdapter.addAll(dbAdapter.getTopicT(thisUser.getGfUsername(), date_format, listType));

            //Refresh the list with everything in the adapter, list already cleared above
            listAdapter.notifyDataSetChanged();
        }

        //Show the tutorial on the active/tracked list
        if (listType == R.id.TYPE_ACTIVELIST ||
                listType == R.id.TYPE_TRACKEDLIST)
        {
            // The hint is shown on every resume of these two lists until the user picks the
            // don't-show button.
            showTutorial(this);
        }

        // Rebuilding the options menu makes onCreateOptionsMenu read the showRefreshIcon
        // preference again, which may have changed in settings.
        invalidateOptionsMenu();

        super.onResume();
    }

    /**
     * Loads the list data using an AsyncTask.
     * Saves the timestamp of the last load; it is used to decide
     * whether to refresh this activity when resumed
     *
     * @return void
     */
    public void loadPage()
    {
        // The load time is recorded in whole seconds when the request starts. onResume compares
        // this value against the refresh interval.
        lastLoadPage = (int) (System.currentTimeMillis() / 1000L);

        // Clearing first means ProcThread's onPreExecute starts from an empty adapter; for cached
        // lists it then adds the database rows back while the download runs.
        listAdapter.clear();

        User newUser = new User(this);
        Timber.d("loadPage(): listType:" + listType + ",listUrl:" + listUrl);
        // A request needs both a known path and a non-zero type. The active and tracked lists also
        // require user level 20 or higher; below that, only the message is shown. Every request
        // goes to the same fixed host with listUrl appended.
        if (listUrl != null && listType != 0)
        {
            if (listType == R.id.TYPE_ACTIVELIST)
            {
                if (newUser.getUserLevel() >= 20)
                {
                    ProcThread proc = new ProcThread(this);
                    proc.execute("https://gamefaqs.gamespot.com" + listUrl);
                }
                else
                {
                    setEmptyText("User Level 20 Required to use this Feature");
                }
            }
            else if (listType == R.id.TYPE_TRACKEDLIST)
            {
                if (newUser.getUserLevel() >= 20)
                {
                    ProcThread proc = new ProcThread(this);
                    proc.execute("https://gamefaqs.gamespot.com" + listUrl);
                }
                else
                {
                    setEmptyText("User Level 20 Required to use this Feature");
                }
            }
            else if (listType == R.id.TYPE_BOARDLIST)
            {
                ProcThread proc = new ProcThread(this);
                proc.execute("https://gamefaqs.gamespot.com" + listUrl);
            }
            else if (listType == R.id.TYPE_POPULAR)
            {
                ProcThread proc = new ProcThread(this);
                proc.execute("https://gamefaqs.gamespot.com" + listUrl);
            }
        }
        else
        {
            Timber.e("Unknown listUrl or listType");
            setEmptyText("Error trying to fetch list");
        }
    }

    /**
     * Set the text that appears in the empty ListView element
     *
     * @param text Message to set on empty list
     * @return void
     */
    public void setEmptyText(String text)
    {
        // An empty string hides the empty-list view and any other text shows in it. Nothing
        // happens if the layout has no view with the id empty.
        if (emptyText != null)
        {
            if (text.length() > 0)
            {
                emptyText.setText(text);
                emptyText.setVisibility(View.VISIBLE);
            }
            else
            {
                emptyText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the topic, board or board list of the clicked item
     *
     * @param l        ListView that registered the event
     * @param v        View that was clicked
     * @param position Position in the list that was clicked
     * @param id       Row id of the clicked item
     * @return void
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // Positions outside the adapter are ignored. An item that leads nowhere leaves intent
        // null, so nothing is started.
        if (position >= 0 && position < listAdapter.getCount())
        {
            Intent intent = null;
            if (listType == R.id.TYPE_ACTIVELIST || listType == R.id.TYPE_TRACKEDLIST)
            {
                ThreadItem o = (ThreadItem) listAdapter.getItem(position);
                intent = new Intent(this, ThreadActivity.class);

                intent.putExtra("itemType", R.id.TYPE_THREAD);
                intent.putExtra("url", o.url);
                intent.putExtra("title", o.threadTitle);
                // A known unread post number opens the thread at that post; otherwise
                // ThreadActivity is told to go to the last post. The total post count is passed
                // only when it is positive.
                if (o.getGoToPostNum() > 0)
                {
                    intent.putExtra("GoToPostNum", o.getGoToPostNum());
                }
                else
                {
                    intent.putExtra("GoToLastPost", true);
                }
                if (o.getPostCnt() > 0)
                {
                    intent.putExtra("TotalPostCount", o.getPostCnt());
                }
            }
            else if (listType == R.id.TYPE_BOARDLIST)
            {
                BoardItem o = (BoardItem) listAdapter.getItem(position);
                // Only rows with a url and no level requirement open something: nested board lists
                // open another ListActivity and boards open BoardActivity, both with the row's
                // url. The parser sets a level only on rows without a link, so those rows show the
                // required level in a toast instead.
                if (o.url != null && o.level == null)
                {
                    if (o.itemType == R.id.TYPE_BOARDLIST)
                    {
                        intent = new Intent(this, ListActivity.class);
                        intent.putExtra("itemType", R.id.TYPE_BOARDLIST);
                    }
                    else if (o.itemType == R.id.TYPE_BOARD)
                    {
                        intent = new Intent(this, BoardActivity.class);
                        intent.putExtra("itemType", R.id.TYPE_BOARD);
                        intent.putExtra("title", o.boardTitle);
                    }
                    intent.putExtra("url", o.url);
                }
                else if (o.level != null)
                {
                    Toast.makeText(getApplicationContext(), "User Level " + o.level + " Required", Toast.LENGTH_LONG).show();
                }
            }
            else if (listType == R.id.TYPE_POPULAR)
            {
                //The popular list mixes threads, boards and separators
                int actualType = listAdapter.itemTypeTranslate(listAdapter.getItemViewType(position));

                // The item's view type decides whether a popular row is a thread or a board.
                // Separator rows match neither check, so clicking them opens nothing.
                if (actualType == R.id.TYPE_THREAD)
                {
                    ThreadItem o = (ThreadItem) listAdapter.getItem(position);
                    intent = new Intent(this, ThreadActivity.class);

                    intent.putExtra("itemType", R.id.TYPE_THREAD);
                    intent.putExtra("url", o.url);
                    intent.putExtra("title", o.threadTitle);
                }

                if (actualType == R.id.TYPE_BOARD)
                {
                    BoardItem o = (BoardItem) listAdapter.getItem(position);
                    intent = new Intent(this, BoardActivity.class);
                    intent.putExtra("itemType", R.id.TYPE_BOARD);
                    intent.putExtra("url", o.url);
                    intent.putExtra("title", o.boardTitle);
                }
            }

            if (intent != null)
            {
                startActivity(intent);
            }
        }
    }

    /**
     * Create the options menu for the ListActivity.
     *
     * @param menu The option menu to create
     * @return true if successful in creating the options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Menu item ids are string resource ids, the same values onOptionsItemSelected compares
        // against. The overflow submenu is always shown as an action with the overflow icon.
        SubMenu sub = menu.addSubMenu(0, R.id.SUBMENU, 1, "Menu").setIcon(R.drawable.abs__ic_menu_moreoverflow_normal_holo_dark);
        MenuItem subMenuItem = sub.getItem();
        subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // adding sub menu items
        sub.add(0, R.string.MENU_ITEM_BROWSER, 0, getString(R.string.MENU_ITEM_BROWSER));
        sub.add(0, R.string.MENU_ITEM_FEEDBACK, 0, getString(R.string.MENU_ITEM_FEEDBACK));
        sub.add(0, R.string.MENU_ITEM_ABOUT, 0, getString(R.string.MENU_ITEM_ABOUT));

        // add settings menu item to overflow submenu
        sub.add(0, R.string.MENU_ITEM_SETTINGS, 0, getString(R.string.MENU_ITEM_SETTINGS));

        // add to action bar if showRefreshIcon option is set
        // else add to overflow submenu
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("showRefreshIcon", true))
        {
            // add to root menu for action bar
            menu.add(0, R.string.MENU_ITEM_REFRESH, 0, getString(R.string.MENU_ITEM_REFRESH)).setIcon(R.drawable.ic_action_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        else
        {
            // add to submenu for overflow sub menu
            sub.add(0, R.string.MENU_ITEM_REFRESH, 10, getString(R.string.MENU_ITEM_REFRESH));
        }

        //add send log item to overflow submenu
        sub.add(0, R.string.MENU_ITEM_SEND_DEBUG, 0, getString(R.string.MENU_ITEM_SEND_DEBUG));

        // only show this option for tracked and active lists
        if (listType == R.id.TYPE_ACTIVELIST || listType == R.id.TYPE_TRACKEDLIST)
        {
            // The clear-messages action appears only on the two topic lists, the only ones whose
            // new-topic flags the handler clears in the database.
            menu.add(0, R.string.MENU_CLEAR_MESSAGE, 0, R.string.MENU_CLEAR_MESSAGE).setIcon(R.drawable.ic_open_envelope).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // Updated each time the menu is rebuilt, including after invalidateOptionsMenu in
        // onResume, so onKeyUp always works on the current menu.
        mainMenu = menu;

        return super.onCreateOptionsMenu(menu);
    }

    /* open the overflow submenu when the hardware MENU key is pressed */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Releasing the menu key opens the overflow submenu and consumes the event. mainMenu has
        // to exist by then, which is the case once the options menu has been created.
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            mainMenu.performIdentifierAction(R.id.SUBMENU, 0);
            return true;
        }
        else
        {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * A callback method invoked when one of options menu items
     * within the options menu has been clicked.  This including
     * handling behavior when the menu refresh button is clicked,
     * when the settings button is clicked and when the about button
     * is clicked.
     *
     * @param item The item from the menu that was clicked
     * @return true/false
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The parent class gets the first chance at each item; this activity's items are matched
        // only when the parent declines.
        if (super.onOptionsItemSelected(item))
            return true;
        // The home button toggles the drawer rather than navigating up.
        if (item.getItemId() == android.R.id.home)
        {
            if (mDrawerLayout
                    .isDrawerOpen(mDrawerList))
            {
                mDrawerLayout.closeDrawer(mDrawerList);
            }
            else
            {
                mDrawerLayout.openDrawer(mDrawerList);
            }

            return true;
        }
        else if (item.getItemId() == R.string.MENU_ITEM_BROWSER)
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Opens the address loadPage requests, the fixed host plus listUrl, in an external
            // browser.
            intent.setData(Uri.parse("https://gamefaqs.gamespot.com" + listUrl));
            startActivity(intent);
            return true;
        }
        else if (item.getItemId() == R.string.MENU_ITEM_REFRESH)
        {
            // reload page to refresh
            loadPage();
            return true;
        }
        else if (item.getItemId() == R.string.MENU_ITEM_SETTINGS)
        {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivityForResult(intent, 1);
            return true;
        }
        else if (item.getItemId() == R.string.MENU_ITEM_FEEDBACK)
        {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            String to = getString(R.string.FEEDBACK_EMAIL);
            String subject = getString(R.string.FEEDBACK_SUBJECT);

            String feedbackBody = getString(R.string.FEEDBACK_BODY);
            feedbackBody = MyApplication.generateFeedbackBody(feedbackBody, this.getClass().getSimpleName());
            String message = "mailto:" + to + "?subject=" + subject + "&body=" + feedbackBody;
            // Only spaces are percent-encoded before the mailto URI is parsed; other characters in
            // the subject and body go in unchanged.
            message = message.replace(" ", "%20");
            intent.setData(Uri.parse(message));
            startActivity(Intent.createChooser(intent, "Send Feedback..."));
            return true;
        }
        else if (item.getItemId() == R.string.MENU_ITEM_ABOUT)
        {
            AlertDialog.Builder aboutDialog = new AlertDialog.Builder(this);
            aboutDialog.setTitle("About");
            String message = "";
            // The about text is the DIALOG_ABOUT string with %VersionName replaced by the
            // package's version name. If the lookup throws, the message stays empty and the dialog
            // still opens.
            try
            {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String appVersion = pInfo.versionName;
                message = getString(R.string.DIALOG_ABOUT).replace("%VersionName", appVersion);
            }
            catch (Exception e)
            {
            }
            aboutDialog.setMessage(message);

            // The OK listener does nothing, because AlertDialog dismisses itself after a button is
            // pressed.
            aboutDialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                }
            });
            aboutDialog.show();
            return true;
        }
        else if (item.getItemId() == R.string.MENU_CLEAR_MESSAGE)
        {
            User newUser = new User(this);
            // clear the message
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The new-topic flags for this list's type are cleared in the database under the
            // current username, and the adapter is then rebuilt from the database so the
            // highlighting disappears at once.
            if (this.listType == R.id.TYPE_ACTIVELIST)
            {
                notificationManager.cancel(R.id.NOTIFICATION_NEW_ACTIVE_MESSAGE);
                dbAdapter.unsetAllNewTopics(newUser.getGfUsername(), "active");
                Toast.makeText(this, "Cleared New Active Messages", Toast.LENGTH_SHORT).show();
            }
            else if (this.listType == R.id.TYPE_TRACKEDLIST)
            {
                notificationManager.cancel(R.id.NOTIFICATION_NEW_TRACKED_MESSAGE);
                dbAdapter.unsetAllNewTopics(newUser.getGfUsername(), "tracked");
                Toast.makeText(this, "Cleared New Tracked Messages", Toast.LENGTH_SHORT).show();
            }

            String[] str_array = getResources().getStringArray(R.array.dateFormatValue1);

            //Refresh the listview in real time
            String date_formatPref = PreferenceManager.getDefaultSharedPreferences(this).getString("dateFormat", getString(R.string.dateFormatDefault));
            // The same date-pattern lookup as in onResume; the pattern formats the rows getTopicT
            // returns.
            String date_format = str_array[Integer.parseInt(date_formatPref)];

            // The rebuild reads from the database only when the list is cached there.
            if (mPref.getBoolean("dbCache", true)) {
                listAdapter.clear();
                listAdapter.addAll(dbAdapter.getTopicT(newUser.getGfUsername(), date_format, listType));
            }

            //Refresh the list with everything in the adapter, list already cleared above
            listAdapter.notifyDataSetChanged();

            return true;
        }
        else if (item.getItemId() == 70)
        {
            return true;
        }
        else
        {
            // Returning false lets the system continue with its default handling of the item.
            return false;
        }
    }

    /**
     * Called when the context menu for this view is being built. It is not
     * safe to hold onto the menu after this method returns.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Set the context menu header
        menu.setHeaderTitle("Options");

        // Both topic lists offer three ways to open a topic. Only the active list adds a watch
        // toggle, labelled by the item's current watched value; an item whose watched value equals
        // neither constant gets no toggle.
        if (listType == R.id.TYPE_ACTIVELIST || listType == R.id.TYPE_TRACKEDLIST)
        {
            menu.add(0, R.string.CONTEXT_MENU_ITEM_VIEW_TOPIC_LAST, 0, getString(R.string.CONTEXT_MENU_ITEM_VIEW_TOPIC_LAST));
            menu.add(0, R.string.CONTEXT_MENU_ITEM_VIEW_TOPIC, 0, getString(R.string.CONTEXT_MENU_ITEM_VIEW_TOPIC));
            menu.add(0, R.string.CONTEXT_MENU_ITEM_VIEW_TOPICLIST, 0, getString(R.string.CONTEXT_MENU_ITEM_VIEW_TOPICLIST));
        }
        if (listType == R.id.TYPE_ACTIVELIST)
        {
            // The cast relies on the menu being opened from the list registered in onCreate, whose
            // menu info is an AdapterContextMenuInfo.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            if (info.position >= 0 && info.position < listAdapter.getCount())
            {
                ThreadItem o = (ThreadItem) listAdapter.getItem(info.position);

                if (o.watched == ThreadItem.WATCHED)
                {
                    menu.add(0, R.string.CONTEXT_MENU_ITEM_UNWATCH, 0, getString(R.string.CONTEXT_MENU_ITEM_UNWATCH));
                }
                else if (o.watched == ThreadItem.UNWATCHED)
                {
                    menu.add(0, R.string.CONTEXT_MENU_ITEM_WATCH, 0, getString(R.string.CONTEXT_MENU_ITEM_WATCH));
                }
            }
        }
    }

    /**
     * Invoked when one of the context menu items is selected
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // The same bounds check as for clicks. An out-of-range position returns false so that
        // normal processing can continue.
        if (!(info.position >= 0 && info.position < listAdapter.getCount()))
        {
            return false;
        }

        // retrieve selected id; switch on option chosen
        int menuItemIndex = item.getItemId();

        // Opens at the unread post when it is known and otherwise at the last post, matching
        // onListItemClick.
        if (menuItemIndex == R.string.CONTEXT_MENU_ITEM_VIEW_TOPIC_LAST)
        {
            ThreadItem o = (ThreadItem) listAdapter.getItem(info.position);
            Intent intent = new Intent(this, ThreadActivity.class);

            intent.putExtra("itemType", R.id.TYPE_THREAD);
            intent.putExtra("url", o.url);
            intent.putExtra("title", o.threadTitle);
            if (o.getGoToPostNum() > 0)
            {
                intent.putExtra("GoToPostNum", o.getGoToPostNum());
            }
            else
            {
                intent.putExtra("GoToLastPost", true);
            }
            if (o.getPostCnt() > 0)
            {
                intent.putExtra("TotalPostCount", o.getPostCnt());
            }
            startActivity(intent);
            return true;
        }
        else if (menuItemIndex == R.string.CONTEXT_MENU_ITEM_VIEW_TOPIC)
        {
            // Opens the topic without GoToPostNum or GoToLastPost extras.
            ThreadItem o = (ThreadItem) listAdapter.getItem(info.position);
            Intent intent = new Intent(this, ThreadActivity.class);

            intent.putExtra("itemType", R.id.TYPE_THREAD);
            intent.putExtra("url", o.url);
            intent.putExtra("title", o.threadTitle);
            startActivity(intent);
            return true;
        }
        else if (menuItemIndex == R.string.CONTEXT_MENU_ITEM_VIEW_TOPICLIST)
        {
            ThreadItem o = (ThreadItem) listAdapter.getItem(info.position);
            Intent intent = new Intent(this, BoardActivity.class);

            intent.putExtra("itemType", R.id.TYPE_BOARD);
            intent.putExtra("title", o.boardTitle);

            //Build the URL for the board that the topic is on, if it's tracked or active / recent
            String threadUrl = o.url;
            // The board URL is the topic URL without its last segment and without empty segments.
            // Example: "/boards/12-abc/345" splits into "", "boards", "12-abc", "345"; the loop
            // stops before "345" and skips "", giving "/boards/12-abc". split drops a trailing
            // empty part, so for a URL ending in "/" the last real segment is still the one
            // removed.
            String[] threadUrlArr = threadUrl.split("/");
            threadUrl = "";

            for (int i = 0; i < threadUrlArr.length - 1; i++)
            {
                if (!threadUrlArr[i].contentEquals(""))
                {
                    threadUrl += "/" + threadUrlArr[i];
                }
            }
            Timber.d("NEW:" + threadUrl);
            intent.putExtra("url", threadUrl);
            startActivity(intent);
            return true;
        }
        else if (menuItemIndex == R.string.CONTEXT_MENU_ITEM_UNWATCH)
        {
            ThreadItem o = (ThreadItem) listAdapter.getItem(info.position);
            User newUser = new User(this);
            // The watch flag is written to the database and mirrored on the in-memory item, so
            // getView redraws the post count without red right away, with no reload.
            dbAdapter.setTopicWatch(newUser.getGfUsername(), o.boardId, o.threadId, ThreadItem.UNWATCHED);

            //Update the topic
            o.watched = ThreadItem.UNWATCHED;

            listAdapter.notifyDataSetChanged();

            Toast.makeText(this, "Now Ignoring Topic", Toast.LENGTH_SHORT).show();

            return true;
        }
        else if (menuItemIndex == R.string.CONTEXT_MENU_ITEM_WATCH)
        {
            ThreadItem o = (ThreadItem) listAdapter.getItem(info.position);
            User newUser = new User(this);
            // The same as unwatching but with the WATCHED value; the database and the item are
            // kept in step the same way.
            dbAdapter.setTopicWatch(newUser.getGfUsername(), o.boardId, o.threadId, ThreadItem.WATCHED);

            //Update the topic
            o.watched = ThreadItem.WATCHED;

            listAdapter.notifyDataSetChanged();

            Toast.makeText(this, "Now Watching Topic", Toast.LENGTH_SHORT).show();

            return true;
        }
        else
        {

            return super.onContextItemSelected(item);
        }
    }

    /**
     * Shows a one-time hint dialog about the long-press options. The flag lives in the GFPrefs
     * preferences file, and the default of 1 shows the dialog. Only the don't-show button writes
     * 0; closing or cancelling leaves it at 1, so the hint returns on the next resume of an active
     * or tracked list.
     */
    public void showTutorial(Context ctx)
    {
        //Shared object is used so we can store a flag for not showing again
        final SharedPreferences kvStorage = ctx.getSharedPreferences("GFPrefs", 0);

        //get value for tutorial keyword
        int showTutorial = kvStorage.getInt("SHOW_OPTIONS_LONGPRESS", 1);

        if (showTutorial == 1)
        {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                            //Don't show again.  Save Key-Value pair that tells us
                            //this
                            kvStorage.edit().putInt("SHOW_OPTIONS_LONGPRESS", 0).commit();
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            break;
                        default:
                    }
                    dialog.dismiss();
                }
            };

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
            alertDialog.setTitle(R.string.DIALOG_TUTORIAL_TITLE_LIST)
                    .setMessage(R.string.DIALOG_TUTORIAL_MSG_LIST)
                    .setCancelable(true)
                    .setNegativeButton(R.string.DIALOG_TUTORIAL_CHECKBOX_DONTSHOW, dialogClickListener)
                    .setPositiveButton(R.string.DIALOG_TUTORIAL_BUTTON_CLOSE, dialogClickListener);
            AlertDialog alert = alertDialog.create();
            alert.show();
        }
    }

	/**
     * Task that fetches the list page, parses it and fills the
	 * list adapter with the results
	 *
	 */
	private class ProcThread extends AsyncTask<String, Integer, String>
	{
        private final Context ctx;
        /**
         * Collects items in memory: topics when caching is off, and board and popular items
         * always, because those are never written to the database. buildList(2) copies it into the
         * adapter and onPostExecute then clears it.
         */
        private final List<ItemModel> list;
        /**
         * threadIds, boardIds and postCounts are parallel lists filled only by the tracked parser
         * when caching is on. Index i of each describes the same topic, and onPostExecute checks
         * that their sizes match before using them.
         */
        private final List<Integer> threadIds;
        private final List<Integer> boardIds;
        private final List<Integer> postCounts;
        private final String gfUsername;
        private final TimeZone userTimezone;
        private final boolean dbCache;
        private final String date_format;
        /**
         * Becomes each parsed topic's watched value and is also passed to addTopicT. It is 0 when
         * the ignoreTopicDefault preference is on and 1 otherwise.
         */
        final int ignoreDefault;
        /**
         * Set from the request's respStr when the download returns null, and shown by buildList(2)
         * when the list ends up empty. buildList(1) resets it to null before the background work
         * starts.
         */
        private String errorText;
        /**
         * Start time in seconds, taken in onPreExecute and passed to resetAllTopicTStatus for the
         * active list once parsing succeeds.
         */
        long timestamp;

        /**
         * Runs on the calling thread and reads the user and preferences once, so doInBackground
         * works from these saved values. mPref must already have been set by onCreate.
         */
        public ProcThread(Context context)
        {
            list = new ArrayList<ItemModel>();
            threadIds = new ArrayList<Integer>();
            boardIds = new ArrayList<Integer>();
            postCounts = new ArrayList<Integer>();
            ctx = context;
            User thisUser = new User(context);
            gfUsername = thisUser.getGfUsername();
            userTimezone = thisUser.getUserTimezone();
            dbCache = ListActivity.mPref.getBoolean("dbCache", true);
            String[] str_array = getResources().getStringArray(R.array.dateFormatValue1);

            String date_formatPref = PreferenceManager.getDefaultSharedPreferences(context).getString("dateFormat", context.getString(R.string.dateFormatDefault));
            // The same index-into-array lookup as in onResume; for example the preference "0"
            // selects the array's first pattern.
            date_format = str_array[Integer.parseInt(date_formatPref)];

            ignoreDefault = (ListActivity.mPref.getBoolean("ignoreTopicDefault", false)) ? 0 : 1;
        }

        /**
         * Downloads urls[0] and parses it according to the kind of page. The messages and tracked
         * pages are recognised by URL prefix, the board list by listType, and the popular page by
         * URL prefix again. Topic rows go to the database when caching is on and all other rows go
         * to list. Any exception ends the parse and makes the task return null.
         */
        @Override
        protected String doInBackground(String... urls)
        {
            try
            {
                HttpGfRequest req = new HttpGfRequest(ctx, ((MyApplication) getApplication()).getDbAdapter());
                // A null response means the request failed; its respStr then becomes the text
                // buildList shows.
                String responseStrJsoup = req.sendPost(urls[0]);

                if (responseStrJsoup == null)
                {
                    errorText = req.respStr;
                    return null;
                }

                String itemURL = "";
                String title = "";
                String lastpost = null;
                String userpost = null;
                String boardTitle = null;
                String postCnt = null;
                String level;
                String topicCnt, boardPostCnt;
                int k = 0;
                Node tableNode = null;
                DocumentBuilderFactory builderFactory = null;
                DocumentBuilder builder = null;
                Document document = null;

                // -1 means no jump position is known; the value is reset for every row.
                int goToPostNum = -1;

                // Matches both the plain messages path and the variant with a query string that
                // the active list uses.
                if (urls[0].startsWith("https://gamefaqs.gamespot.com/user/messages"))
                {
                    //Quote the colspan value so the table can be parsed as XML
                    responseStrJsoup = responseStrJsoup.replace("<th scope=\"col\" colspan=2>Topic</th>",
                            "<th scope=\"col\" colspan=\"2\">Topic</th>");
                    int newIndex = 0;
                    int oldIndex = -1;
                    String substring;

                    //search for the table because there might be other tables
                    while (oldIndex == -1)
                    {
                        // Each pass looks at one opening table tag, from "<table " up to its first
                        // ">", and accepts it when that text contains class=, topics and tlist.
                        // newIndex++ moves past the current tag so the next search finds the
                        // following table. The loop ends on a match, or when no table remains,
                        // with oldIndex still -1 and nothing parsed.
                        newIndex = responseStrJsoup.indexOf("<table ", newIndex);

                        if (newIndex == -1)
                        {
                            break;
                        }

                        substring = responseStrJsoup.substring(newIndex, responseStrJsoup.indexOf(">", newIndex) + 1);

                        if (substring.contains("class=") && substring.contains("topics") && substring.contains("tlist"))
                        {
                            oldIndex = newIndex;
                        }
                        newIndex++;
                    }

                    if (oldIndex != -1)
                    {
                        // The table is cut from its start through the end of the first closing tag
                        // after it; the 8 added is the length of "</table>".
                        String tableStr = responseStrJsoup.substring(oldIndex, responseStrJsoup.indexOf("</table>", oldIndex) + 8);
                        tableStr = MyApplication.removeAmpersand(tableStr);
                        // Removes a doubled quote just before the closing bracket of an anchor
                        // tag; for example <a href="/x""> becomes <a href="/x">. An XML parser
                        // would reject the doubled form.
                        tableStr = tableStr.replaceAll("(<a .*?href=\".+?\")\"(>)", "$1$2");

                        builderFactory = DocumentBuilderFactory.newInstance();
                        builder = builderFactory.newDocumentBuilder();
                        // The fragment is parsed as strict XML, so markup that is not well-formed
                        // throws, and the outer catch returns null.
                        document = builder.parse(new InputSource(new StringReader(tableStr)));

                        XPath xPath = XPathFactory.newInstance().newXPath();

                        // //tbody picks the first tbody in the fragment. Each of its child nodes
                        // is treated as a row and each row's child nodes as cells, counted by
                        // position. Text nodes between tags would also count as children, so these
                        // positions hold only when the fragment has none.
                        tableNode = (Node) xPath.compile("//tbody").evaluate(document, XPathConstants.NODE);
                        //get all tr rows
                        NodeList nodeList = tableNode.getChildNodes();
                        for (int i = 0; i < nodeList.getLength(); i++)
                        {
                            NodeList trList = nodeList.item(i).getChildNodes();

                            //Reset Item Variables
                            title = null;
                            lastpost = null;
                            userpost = null;
                            boardTitle = null;
                            postCnt = null;
                            itemURL = null;
                            int readState = ThreadItem.STATE_UNREAD;
                            int iconId = ThreadItem.TYPE_DEFAULT;
                            goToPostNum = -1;

                            for (int j = 0; j < trList.getLength(); j++)
                            {
                                // 0=Board, 1=Image|Form?, 2=a(Topic), 3=postcnt,
                                // 4=lastpost, 5=a(userpost)

                                // First Cell (j) is the board
                                if (j == 0)
                                {
                                    // The board title is the text of the first cell's first child.
                                    boardTitle = MyApplication.addAmpersand(trList.item(j).getFirstChild().getTextContent());
                                }
                                // Second Cell (j) is the form or image;
                                // This gets topic state icon
                                else if (j == 1)
                                {
                                    // If cell contains a form, don't get the icon value
                                    if (trList.item(j).getFirstChild().hasAttributes())
                                    {
                                        // Only the first child's class attribute is read. A child
                                        // with attributes but no class keeps the default unread
                                        // state and default icon.
                                        Node n = trList.item(j).getFirstChild().getAttributes().getNamedItem("class");
                                        // If cell does not contain a form, will contain a link
                                        if (n != null)
                                        {
                                            String topicType = n.getNodeValue();
                                            Timber.d("Topic Type: " + topicType);

                                            // readState stays unread for no class match.
                                            // "_unread" does not contain "_read",
                                            // because its r is preceded by 'n', not '_'.
                                            if (topicType.contains("_read"))
                                            {
                                                readState = ThreadItem.STATE_READ;
                                            }
                                            else if (topicType.contains("_unread"))
                                            {
                                                try
                                                {
                                                    Node node = trList.item(j).getFirstChild().getAttributes().getNamedItem("href");
                                                    if (node != null)
                                                    {
                                                        //post number is after the last '#' of the link
                                                        int lastIndex = node.getNodeValue().lastIndexOf("#");
                                                        // Example: a link "/t/99#45" gives "#45", whose
                                                        // digits give 45. A link without "#" makes
                                                        // substring(-1) throw; the catch logs it and
                                                        // goToPostNum stays -1, but the topic is still
                                                        // marked new.
                                                        goToPostNum = Integer.valueOf(node.getNodeValue().substring(lastIndex).replaceAll("[^\\d]", ""));
                                                    }
                                                }
                                                catch (Exception ex)
                                                {
                                                    Timber.e(ex, "Failed to get the jump to post number from link");
                                                }
                                                readState = ThreadItem.STATE_NEW;
                                            }
                                            else
                                            {
                                                readState = ThreadItem.STATE_UNREAD;
                                            }

                                            // The first matching name wins. getView maps these same
                                            // types to drawables, so both places must change together.
                                            if (topicType.contains("board_icon_archived"))
                                            {
                                                iconId = ThreadItem.TYPE_ARCHIVE;
                                            }
                                            else if (topicType.contains("board_icon_poll"))
                                            {
                                                iconId = ThreadItem.TYPE_POLL;
                                            }
                                            else if (topicType.contains("board_icon_closed"))
                                            {
                                                iconId = ThreadItem.TYPE_CLOSED;
                                            }
                                            else if (topicType.contains("board_icon_sticky"))
                                            {
                                                iconId = ThreadItem.TYPE_STICKY;
                                            }
                                            else
                                            {
                                                iconId = ThreadItem.TYPE_DEFAULT;
                                            }
                                        }
                                    }
                                }
                                else if (j == 2)
                                {
                                    // Relies on the topic cell's first child being the link. If it
                                    // has no href, this throws and ends the whole parse.
                                    itemURL = trList.item(j).getFirstChild().getAttributes().getNamedItem("href").getNodeValue();
                                    title = MyApplication.addAmpersand(trList.item(j).getFirstChild().getTextContent());
                                }
                                else if (j == 3)
                                {
                                    postCnt = trList.item(j).getTextContent();
                                    // Keeps only the leading digits: "42 new" becomes "42", and
                                    // text that starts with a non-digit becomes empty.
                                    for (int n = 0; n < postCnt.length(); n++)
                                    {
                                        if (!Character.isDigit(postCnt.charAt(n)))
                                        {
                                            postCnt = postCnt.substring(0, n);
                                            break;
                                        }
                                    }
                                }
                                else if (j == 4)
                                {
                                    try
                                    {
                                        // Reads the title attribute of the cell's third child
                                        // node. A missing node throws and is caught; a missing
                                        // attribute leaves lastpost null. In both cases the
                                        // cell-text fallback below runs.
                                        Node n = trList.item(j).getChildNodes().item(2).
                                                getAttributes().getNamedItem("title");
                                        if (n != null)
                                        {
                                            lastpost = n.getTextContent().replace("%|AND|%nbsp;", "");
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        //Fall back to the cell text below
                                    }

                                    if (lastpost == null)
                                    {
                                        lastpost = trList.item(j).getTextContent();
                                        //strip the leading non-digits
                                        if (lastpost != null)
                                        {
                                            // The pattern can match an empty string, so
                                            // replaceFirst removes only the run of non-digits at
                                            // the start; for example "at 5:30" becomes "5:30".
                                            lastpost = lastpost.replaceFirst("[^\\d]*", "");
                                        }
                                    }
                                }
                                else if (j == 5)
                                {
                                    try
                                    {
                                        // The same title-then-text approach as the previous cell,
                                        // applied to the user's own last post.
                                        Node n = trList.item(j).getChildNodes().item(2).
                                                getAttributes().getNamedItem("title");
                                        if (n != null)
                                        {
                                            userpost = n.getTextContent().replace("%|AND|%nbsp;", "");
                                        }
                                    }
                                    catch (Exception e)
                                    {
                                        //Fall back to the cell text below
                                    }

                                    if (userpost == null)
                                    {
                                        userpost = trList.item(j).getTextContent();
                                        //strip the leading non-digits
                                        if (userpost != null)
                                        {
                                            userpost = userpost.replaceFirst("[^\\d]*", "");
                                        }
                                    }

                                    //Add the topic to the database or the list
                                    ThreadItem r = new ThreadItem(title, itemURL);
                                    // A topic is built only when a row reaches its sixth cell, so
                                    // shorter rows add nothing. setUserpost and setLastpost
                                    // receive the user's time zone and the chosen date pattern for
                                    // formatting.
                                    r.boardTitle = boardTitle;
                                    r.setUserpost(userpost, userTimezone, date_format);
                                    r.setLastpost(lastpost, userTimezone, date_format);
                                    r.setPostCnt(postCnt);
                                    r.setGoToPostNum(goToPostNum);
                                    r.readState = readState;
                                    r.icon = iconId;
                                    r.watched = ignoreDefault;
                                    Timber.d("Topic: " + title);
                                    Timber.d("Url:   " + itemURL);
                                    Timber.d("LPUser:" + userpost);
                                    Timber.d("LPost: " + lastpost);
                                    Timber.d("PostCnt:" + postCnt);
                                    Timber.d("goToPostNum:" + goToPostNum);

                                    if (dbCache)
                                    {
                                        // With caching on, the topic is written to the database
                                        // under the active type and list stays empty; buildList
                                        // later reads the rows back with getTopicT.
                                        dbAdapter.addTopic(r, gfUsername, R.id.TYPE_ACTIVELIST);
                                    }
                                    else
                                    {
                                        list.add(r);
                                    }
                                }
                            }
                        }
                    }
                }

                // The same table search and row walk as for the messages page, but with a
                // different cell layout and without the anchor-quote rewrite.
                if (urls[0].startsWith("https://gamefaqs.gamespot.com/user/tracked"))
                {
                    int newIndex = 0;
                    int oldIndex = -1;
                    String substring;

                    //search for the table because there might be other tables
                    while (oldIndex == -1)
                    {
                        newIndex = responseStrJsoup.indexOf("<table ", newIndex);

                        if (newIndex == -1)
                        {
                            break;
                        }

                        substring = responseStrJsoup.substring(newIndex, responseStrJsoup.indexOf(">", newIndex) + 1);

                        if (substring.contains("class=") && substring.contains("topics") && substring.contains("tlist"))
                        {
                            oldIndex = newIndex;
                        }
                        newIndex++;
                    }

                    if (oldIndex != -1)
                    {
                        String tableStr = responseStrJsoup.substring(oldIndex, responseStrJsoup.indexOf("</table>", oldIndex) + 8);
                        tableStr = MyApplication.removeAmpersand(tableStr);

                        builderFactory = DocumentBuilderFactory.newInstance();
                        builder = builderFactory.newDocumentBuilder();
                        document = builder.parse(new InputSource(new StringReader(tableStr)));

                        XPath xPath = XPathFactory.newInstance().newXPath();

                        tableNode = (Node) xPath.compile("//tbody").evaluate(document, XPathConstants.NODE);
                        //get all tr rows
                        NodeList nodeList = tableNode.getChildNodes();
                        for (int i = 0; i < nodeList.getLength(); i++)
                        {
                            NodeList trList = nodeList.item(i).getChildNodes();

                            //Reset Item Variables
                            title = null;
                            lastpost = null;
                            boardTitle = null;
                            postCnt = null;
                            itemURL = null;
                            int readState = ThreadItem.STATE_UNREAD;
                            int iconId = ThreadItem.TYPE_DEFAULT;
                            goToPostNum = -1;

                            for (int j = 0; j < trList.getLength(); j++)
                            {
                                // 0=skipped, 1=Image|Form?, 2=a(Topic), 3=board,
                                // 4=postcnt, 5=a(lastpost)

                                if (j == 0)
                                {
                                    //Skip the first cell
                                }
                                // Second Cell (j) is the form or image
                                else if (j == 1)
                                {
                                    // If cell contains a form, don't get the icon value
                                    if (trList.item(j).getFirstChild().hasAttributes())
                                    {
                                        Node n = trList.item(j).getFirstChild().getAttributes().getNamedItem("class");
                                        // If cell does not contain a form, will contain a link
                                        if (n != null)
                                        {
                                            String topicType = n.getNodeValue();
                                            Timber.d("Topic Type: " + topicType);

                                            if (topicType.contains("_read"))
                                            {
                                                readState = ThreadItem.STATE_READ;
                                            }
                                            else if (topicType.contains("_unread"))
                                            {
                                                try
                                                {
                                                    Node node = trList.item(j).getFirstChild().getAttributes().getNamedItem("href");
                                                    if (node != null)
                                                    {
                                                        //post number is after the last '#' of the link
                                                        int lastIndex = node.getNodeValue().lastIndexOf("#");
                                                        goToPostNum = Integer.valueOf(node.getNodeValue().substring(lastIndex).replaceAll("[^\\d]", ""));
                                                    }
                                                }
                                                catch (Exception ex)
                                                {
                                                    Timber.e(ex, "Failed to get the jump to post number from link");
                                                }
                                                readState = ThreadItem.STATE_NEW;
                                            }
                                            else
                                            {
                                                readState = ThreadItem.STATE_UNREAD;
                                            }

                                            if (topicType.contains("board_icon_archived"))
                                            {
                                                iconId = ThreadItem.TYPE_ARCHIVE;
                                            }
                                            else if (topicType.contains("board_icon_poll"))
                                            {
                                                iconId = ThreadItem.TYPE_POLL;
                                            }
                                            else if (topicType.contains("board_icon_closed"))
                                            {
                                                iconId = ThreadItem.TYPE_CLOSED;
                                            }
                                            else if (topicType.contains("board_icon_sticky"))
                                            {
                                                iconId = ThreadItem.TYPE_STICKY;
                                            }
                                            else
                                            {
                                                iconId = ThreadItem.TYPE_DEFAULT;
                                            }
                                        }
                                    }
                                }
                                else if (j == 2)
                                {
                                    try
                                    {
                                        //The link is not necessarily the first child
                                        //of the cell, so search for it
                                        NodeList rList = trList.item(j).getChildNodes();

                                        int x;
                                        // The search stops at the first "a" child. If there is
                                        // none, x ends equal to the child count, item(x) returns
                                        // null and reading the title throws; the catch logs the
                                        // row and rethrows, which ends the parse.
                                        for (x = 0; x < rList.getLength(); x++)
                                        {
                                            if (rList.item(x).getNodeName().contentEquals("a"))
                                            {
                                                itemURL = rList.item(x).
                                                        getAttributes().getNamedItem("href").
                                                        getNodeValue();
                                                break;
                                            }
                                        }

                                        title = MyApplication.addAmpersand(rList.item(x).getTextContent());
                                    }
                                    catch (Exception e)
                                    {
                                        Timber.e("failed getting itemURL or Title; Row: " + i);
                                        Timber.e(trList.item(j).getTextContent());
                                        Timber.e(e, "Exception Occurred trying to parse j=2");
                                        throw new Exception("Re-Throw Exception", e);
                                    }
                                }
                                else if (j == 3)
                                {
                                    boardTitle = MyApplication.addAmpersand(trList.item(j).getTextContent());
                                }
                                else if (j == 4)
                                {
                                    // The whole cell text goes to setPostCnt, without the digit
                                    // trimming used for the messages page.
                                    postCnt = trList.item(j).getTextContent();
                                }
                                else if (j == 5)
                                {
                                    Timber.i("nodelink: " + trList.item(j).getFirstChild().
                                            getAttributes().getNamedItem("href").getNodeValue());
                                    // The last-post time is the first child's text; the link's
                                    // href is only logged.
                                    lastpost = trList.item(j).getFirstChild().getTextContent();

                                    //Add the topic to the database or the list
                                    ThreadItem r = new ThreadItem(title, itemURL);
                                    r.boardTitle = boardTitle;
                                    r.setLastpost(lastpost, userTimezone, date_format);
                                    r.setPostCnt(postCnt);
                                    r.setGoToPostNum(goToPostNum);
                                    r.readState = readState;
                                    r.icon = iconId;
                                    r.watched = ignoreDefault;
                                    Timber.d("Topic: " + title);
                                    Timber.d("Url:   " + itemURL);
                                    Timber.d("LPost: " + lastpost);
                                    Timber.d("PostCnt:" + postCnt);
                                    Timber.d("goToPostNum:" + goToPostNum);

                                    if (dbCache)
                                    {
                                        // Written under the tracked type. threadId and boardId are
                                        // read from the item after it is built, for the re-marking
                                        // step in onPostExecute.
                                        dbAdapter.addTopic(r, gfUsername, R.id.TYPE_TRACKEDLIST);

                                        //store a list of data IDs, so we can make the topic active after
                                        //clearing this field for the entire table
                                        threadIds.add(r.threadId);
                                        boardIds.add(r.boardId);
                                        postCounts.add(r.getPostCnt());
                                    }
                                    else
                                    {
                                        list.add(r);
                                    }
                                }
                            }
                        }
                    }
                }

                // Chosen by listType rather than by URL, because board-list paths come from the
                // caller. The categories table is found by its exact opening tag; if it is absent,
                // indexOf gives -1, substring throws and the task returns null.
                if (listType == R.id.TYPE_BOARDLIST)
                {
                    Timber.d("loading boardlist");
                    builderFactory = DocumentBuilderFactory.newInstance();
                    builder = builderFactory.newDocumentBuilder();
                    int oIndex = responseStrJsoup.indexOf("<table class=\"board categories\">");

                    String tableStr = responseStrJsoup.substring(oIndex, responseStrJsoup.indexOf("</table>", oIndex) + 8);
                    tableStr = MyApplication.removeAmpersand(tableStr);

                    document = builder.parse(new InputSource(new StringReader(tableStr)));

                    XPath xPath = XPathFactory.newInstance().newXPath();

                    // //table yields the fragment's root table, and the first tbody among its
                    // children supplies the rows. A table without a tbody adds nothing.
                    tableNode = (Node) xPath.compile("//table").evaluate(document, XPathConstants.NODE);

                    //get the table children
                    NodeList nList = tableNode.getChildNodes();
                    Timber.i("nlist FIRST size " + nList.getLength());

                    //rows of the first tbody
                    NodeList rowList = null;
                    for (int i = 0; i < nList.getLength(); i++)
                    {
                        if (nList.item(i).getNodeName().contentEquals("tbody"))
                        {
                            Timber.i("nlist name " + nList.item(i).getNodeName());
                            rowList = nList.item(i).getChildNodes();
                            Timber.i("nlist size " + rowList.getLength());
                            break;
                        }
                    }

                    if (rowList != null)
                    {
                        for (int i = 0; i < rowList.getLength(); i++)
                        {
                            //Skip the header rows
                            Timber.i("nlist getting getNAmed item Class");
                            // Each row node is treated as an element; rows whose class is exactly
                            // head are skipped.
                            Node n = rowList.item(i).getAttributes().getNamedItem("class");
                            Timber.i("nlist GOTT getNAmed item Class");
                            if (n != null && n.getNodeValue().contentEquals("head"))
                            {
                                Timber.i("nlist Found class HEAD");
                                continue;
                            }

                            Timber.i("nlist new board init");

                            NodeList rList = rowList.item(i).getChildNodes();
                            int rSize = rList.getLength();
                            // Row values are reset for every row. Here title, url and lastpost
                            // start as empty strings, whereas the popular branch starts them as
                            // null.
                            title = "";
                            itemURL = "";
                            topicCnt = null;
                            boardPostCnt = null;
                            level = null;
                            lastpost = "";

                            for (k = 0; k < rSize; k++)
                            {
                                if (k == 0)
                                {
                                    Timber.i("k Pos:" + k);
                                    title = MyApplication.addAmpersand(rList.item(k).
                                            getFirstChild().getTextContent());
                                    if (rList.item(k).getFirstChild().getNodeName().contentEquals("a"))
                                    {
                                        // A linked first cell supplies the url and leaves level
                                        // null, so the row can be opened.
                                        itemURL = rList.item(k).getFirstChild().
                                                getAttributes().getNamedItem("href").getNodeValue();
                                    }
                                    else
                                    {
                                        //No link: the board requires a user level
                                        level = "0";
                                        // Without a link, the level is the number in the first
                                        // "Level <digits> r" match of the cell text; for example
                                        // "... Level 15 r..." gives "15". With no match it stays
                                        // "0", so any unlinked row carries a non-null level, and
                                        // onListItemClick shows it in a toast instead of opening
                                        // the row.
                                        Pattern pattern = Pattern.compile(".*?Level ([0-9]+) r.*");
                                        Matcher matcher = pattern.matcher(rList.item(k).getTextContent());

                                        if (matcher.find())
                                        {
                                            level = matcher.group(1);
                                        }
                                    }
                                }
                                else if (k == 1)
                                {
                                    Timber.i("k Pos:" + k);
                                    // A row with only two cells is a split board
                                    // without topic and post counts
                                    if (rSize == 2)
                                    {
                                        // Two-cell rows become nested board-list items.
                                        // onListItemClick opens them as another ListActivity, and
                                        // getView shows the split label instead of counts.
                                        BoardItem o = new BoardItem(title, itemURL);

                                        o.boardTitle = title;
                                        o.setTopicCnt(topicCnt);
                                        o.setPostCnt(boardPostCnt);
                                        o.level = level;
                                        o.itemType = R.id.TYPE_BOARDLIST;
                                        o.split = true;

                                        list.add(o);
                                    }
                                    else
                                    {
                                        // The topic count is the text of the second cell's first
                                        // child; the third cell supplies the post count.
                                        topicCnt = rList.item(k).getFirstChild().getTextContent();
                                    }
                                }
                                else if (k == 2)
                                {
                                    Timber.i("k Pos:" + k);
                                    boardPostCnt = rList.item(k).getFirstChild().getTextContent();
                                }
                                else if (k == 3)
                                {
                                    Timber.i("k Pos:" + k);
                                    lastpost = rList.item(k).getFirstChild().getTextContent();

                                    // A full row is completed at the fourth cell and becomes a
                                    // board, using the counts read from the second and third cells
                                    // and the last-post time formatted with the user's time zone.
                                    BoardItem o = new BoardItem(title, itemURL);

                                    o.setTopicCnt(topicCnt);
                                    o.setPostCnt(boardPostCnt);
                                    o.setLastpost(lastpost, userTimezone, date_format);
                                    o.level = level;
                                    o.itemType = R.id.TYPE_BOARD;
                                    list.add(o);
                                    Timber.i("added board Item; level:" + level);
                                }
                            }
                        }
                    }
                }
                // The popular page is parsed as two tables. The topics table supplies thread rows
                // under a "Popular Topics" separator, then the categories table supplies board
                // rows under "Popular Boards". The document builder is reused for the second
                // parse.
                if (urls[0].startsWith("https://gamefaqs.gamespot.com/boards/popular"))
                {
                    int oIndex = responseStrJsoup.indexOf("<table class=\"board topics\">");

                    String tableStr = responseStrJsoup.substring(oIndex, responseStrJsoup.indexOf("</table>", oIndex) + 8);

                    builderFactory = DocumentBuilderFactory.newInstance();
                    builder = builderFactory.newDocumentBuilder();
                    document = builder.parse(new InputSource(new StringReader(tableStr)));

                    XPath xPath = XPathFactory.newInstance().newXPath();

                    tableNode = (Node) xPath.compile("//tbody").evaluate(document, XPathConstants.NODE);
                    //get all tr rows
                    NodeList nodeList = tableNode.getChildNodes();

                    String author = null;
                    String url;
                    boolean headerAdded = false;

                    for (int i = 0; i < nodeList.getLength(); i++)
                    {
                        NodeList trList = nodeList.item(i).getChildNodes();

                        url = null;
                        boardTitle = null;
                        title = null;
                        author = null;
                        postCnt = null;

                        for (int j = 0; j < trList.getLength(); j++)
                        {
                            if (j == 0)
                            {
                                //Skip the first cell
                            }
                            else if (j == 1)
                            {
                                //topic title, url and board title
                                NodeList rList = trList.item(j).getChildNodes();

                                for (k = 0; k < rList.getLength(); k++)
                                {
                                    // A link child supplies the topic url and title, and a span
                                    // whose first child's name contains "a" supplies the board
                                    // title. A later match in the same cell overwrites an earlier
                                    // one.
                                    if (rList.item(k).getNodeName().contentEquals("a"))
                                    {
                                        url = rList.item(k).getAttributes().getNamedItem("href").getNodeValue();
                                        title = rList.item(k).getTextContent();
                                    }
                                    else if (rList.item(k).getNodeName().contentEquals("span"))
                                    {
                                        if (rList.item(k).getFirstChild().getNodeName().contains("a"))
                                        {
                                            boardTitle = rList.item(k).getFirstChild().getTextContent();
                                        }
                                    }
                                }

                            }
                            else if (j == 2)
                            {
                                //author
                                author = trList.item(j).getFirstChild().getFirstChild().getTextContent();
                            }
                            else if (j == 3)
                            {
                                //post count
                                postCnt = trList.item(j).getTextContent();
                            }
                            else if (j == 4)
                            {
                                //Last Post
                                lastpost = trList.item(j).getFirstChild().getTextContent();

                                //Add header if we haven't done it yet
                                if (!headerAdded)
                                {
                                    // The separator is added just before the first complete topic
                                    // row, so a topics table without complete rows adds no header.
                                    list.add(new SeparatorItem("Popular Topics"));
                                    headerAdded = true;
                                }

                                ThreadItem o = new ThreadItem(title, url);
                                o.boardTitle = boardTitle;
                                o.author = author;
                                o.setLastpost(lastpost, userTimezone, date_format);
                                o.setPostCnt(postCnt);
                                list.add(o);
                            }
                        }
                    }

                    // The second table is searched for from the start of the page. If it is
                    // missing, substring throws and the task returns null, which drops the topics
                    // already collected.
                    oIndex = responseStrJsoup.indexOf("<table class=\"board categories\">");
                    tableStr = responseStrJsoup.substring(oIndex, responseStrJsoup.indexOf("</table>", oIndex) + 8);

                    document = builder.parse(new InputSource(new StringReader(tableStr)));

                    xPath = XPathFactory.newInstance().newXPath();

                    tableNode = (Node) xPath.compile("//table").evaluate(document, XPathConstants.NODE);

                    //get the table children
                    NodeList nList = tableNode.getChildNodes();
                    Timber.i("nlist FIRST size " + nList.getLength());

                    //rows of the first tbody
                    NodeList rowList = null;
                    for (int i = 0; i < nList.getLength(); i++)
                    {
                        if (nList.item(i).getNodeName().contentEquals("tbody"))
                        {
                            Timber.i("nlist name " + nList.item(i).getNodeName());
                            rowList = nList.item(i).getChildNodes();
                            Timber.i("nlist size " + rowList.getLength());
                            break;
                        }
                    }

                    if (rowList != null)
                    {
                        boolean boardHeaderAdded = false;

                        for (int i = 0; i < rowList.getLength(); i++)
                        {
                            //Skip the header rows
                            Timber.i("nlist getting getNAmed item Class");
                            Node n = rowList.item(i).getAttributes().getNamedItem("class");
                            Timber.i("nlist GOTT getNAmed item Class");
                            if (n != null && n.getNodeValue().contentEquals("head"))
                            {
                                Timber.i("nlist Found class HEAD");
                                continue;
                            }

                            Timber.i("nlist new board init");

                            NodeList rList = rowList.item(i).getChildNodes();
                            int rSize = rList.getLength();
                            title = null;
                            itemURL = null;
                            topicCnt = null;
                            boardPostCnt = null;
                            level = null;
                            lastpost = null;

                            for (k = 0; k < rSize; k++)
                            {
                                if (k == 0)
                                {
                                    title = rList.item(k).getFirstChild().getTextContent();
                                    if (rList.item(k).getFirstChild().getNodeName().contentEquals("a"))
                                    {
                                        itemURL = rList.item(k).getFirstChild().
                                                getAttributes().getNamedItem("href").getNodeValue();
                                    }
                                    else
                                    {
                                        //No link: the board requires a user level
                                        level = "0";
                                        Pattern pattern = Pattern.compile(".*?Level ([0-9]+) r.*");
                                        Matcher matcher = pattern.matcher(rList.item(k).getTextContent());

                                        if (matcher.find())
                                        {
                                            level = matcher.group(1);
                                        }
                                    }
                                }
                                else if (k == 1)
                                {
                                    // A row with only two cells has no topic and post counts
                                    if (rSize == 2)
                                    {
                                        // Two-cell rows become board-list items without counts.
                                        // Only a full row at the fourth cell adds the "Popular
                                        // Boards" separator, so such rows can appear above it.
                                        BoardItem o = new BoardItem(title, itemURL);
                                        o.desc = null;
                                        o.setTopicCnt(topicCnt);
                                        o.setPostCnt(boardPostCnt);
                                        o.level = level;
                                        o.itemType = R.id.TYPE_BOARDLIST;

                                        list.add(o);
                                    }
                                    else
                                    {
                                        topicCnt = rList.item(k).getFirstChild().getTextContent();
                                    }
                                }
                                else if (k == 2)
                                {
                                    boardPostCnt = rList.item(k).getFirstChild().getTextContent();
                                }
                                else if (k == 3)
                                {
                                    lastpost = rList.item(k).getFirstChild().getTextContent();

                                    if (!boardHeaderAdded)
                                    {
                                        list.add(new SeparatorItem("Popular Boards"));
                                        boardHeaderAdded = true;
                                    }

                                    // Board rows keep their title in boardTitle, the field getView
                                    // displays.
                                    BoardItem o = new BoardItem(title, itemURL);
                                    o.boardTitle = title;
                                    o.desc = null;
                                    o.setTopicCnt(topicCnt);
                                    o.setPostCnt(boardPostCnt);
                                    o.setLastpost(lastpost, userTimezone, date_format);
                                    o.level = level;
                                    o.itemType = R.id.TYPE_BOARD;

                                    list.add(o);
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                Timber.e(ex, "Exception Occurred Trying to parse list activity");
                return null;
            }
            // Any non-null result counts as success in onPostExecute. A null response from the
            // request or a caught parse exception skips the database status updates.
            return "Good";
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the UI thread before the download. It counts the task for the spinner, notes
            // the start time, and lets buildList(1) show the loading text plus any cached rows.
            setLoadingProgress(1);

            timestamp = System.currentTimeMillis() / 1000L;

            buildList(1);
        }

        /**
         * Updates the cached topic status, then clears the list and repopulates it
         *
         * @param board Result of the request, null if the page could not be loaded
         */
        @Override
        protected void onPostExecute(String board)
        {
            // Database status changes happen only when caching is on and the download and parse
            // succeeded; after a failure the stored flags stay as they were.
            if (dbCache && board != null)
            {
                String topicType = null;

                if (listType == R.id.TYPE_TRACKEDLIST)
                {
                    topicType = "tracked";
                }

                if (topicType != null)
                {
                    //All three lists should have the same length
                    int listSize = threadIds.size();

                    // For the tracked list, unsetAllTopicTStatus first runs for the user's tracked
                    // rows, then addTopicT is called for each parsed topic with its ids, post
                    // count, the watch default and "1". If the sizes of the three lists differ,
                    // both steps are skipped.
                    if (listSize == boardIds.size() && listSize == postCounts.size())
                    {
                        //First clear out the tracked status for this topic type
                        dbAdapter.unsetAllTopicTStatus(gfUsername, topicType);

                        for (int i = 0; i < threadIds.size(); i++)
                        {
                            dbAdapter.addTopicT(gfUsername, boardIds.get(i),
                                    threadIds.get(i), postCounts.get(i),
                                    ignoreDefault, topicType, "1");
                        }
                    }
                }
                else if (listType == R.id.TYPE_ACTIVELIST)
                {
                    // For the active list, both calls run under the "active" type. The timestamp
                    // passed in was taken in onPreExecute, before any topic of this run was
                    // written by addTopic.
                    dbAdapter.unsetAllTopicTStatus(gfUsername, "active");

                    //also reset the active field for the active list
                    dbAdapter.resetAllTopicTStatus(gfUsername, "active", timestamp);
                }
            }

            //Clear adapter completely
            listAdapter.clear();
            // buildList(1) may have added cached rows, so the adapter is emptied again first.
            // buildList(2) then adds the fresh rows, and list is cleared only after its items are
            // in the adapter.
            buildList(2);
            list.clear();

            //Remove the progress animation when done loading
            setLoadingProgress(-1);
        }

        /**
         * Takes the List of Items and adds them to the ListView adapter
         *
         * @param mode Values: 1 = preExecute, 2 = postExecute
         * @return void
         */
        private void buildList(int mode)
        {
            // Mode 1 also clears errorText, so mode 2 shows only an error set during this run's
            // doInBackground.
            if (mode == 1)
            {
                setEmptyText(ctx.getString(R.string.loading_data));
                errorText = null;
            }

            //Cached lists are read from the database
            if (dbCache && (listType == R.id.TYPE_ACTIVELIST || listType == R.id.TYPE_TRACKEDLIST))
            {
                // Cached active and tracked lists are read back with getTopicT using the date
                // pattern chosen in the constructor. Other lists copy list item by item, and add
                // notifies the adapter for each one.
                listAdapter.addAll(dbAdapter.getTopicT(gfUsername, date_format, listType));

                //Refresh the list with the adapter
                listAdapter.notifyDataSetChanged();
            }
            else
            {
                for (ItemModel r : list)
                {
                    listAdapter.add(r);
                }
            }

            //Check if empty after operation
            if (listAdapter.getCount() > 0)
            {
                // Examples of the empty-text choice: a failed download with no cached rows shows
                // errorText; a parse failure, where errorText stays null, shows "No Data to
                // Display"; in mode 1 an empty adapter keeps the loading text.
                setEmptyText("");
            }
            else if (mode == 2 && errorText != null)
            {
                setEmptyText(errorText);
            }
            else if (mode == 2)
            {
                setEmptyText("No Data to Display");
            }
        }
	}

    /**
     * Adapter that displays threads, boards and separators
     * depending on the list type
     *
     */
    private class ListActivityAdapter extends BaseAdapter
	{
        /**
         * Theme position string from MyApplication. "0" selects white titles and icons and "1"
         * selects black ones; any other value gets white titles.
         */
        final private String themePos;
        // number of total view types
		private final int TOTAL_VIEW_TYPES = 3;

        /**
         * The type of list being displayed
         */
		private final int listType;

		/** The adapter mData.  Stores all the view objects */
		private final ArrayList<ItemModel> mData = new ArrayList<ItemModel>();

		/** Service to inflate the layout file to create the new mData view */
		private final LayoutInflater mInflater;

        private AnimationSet glowAnimation;

        private AlphaAnimation anim;
        /**
         * Text color of the list titles for the current theme
         */
        private final int colorTitle;
        /**
         * Title color for topics that are highlighted as having new posts.
         */
        private final int colorBlue;

		/**
		 * Constructs the adapter and loads a service for inflating the
         * XML View object.
		 *
		 * @param context The context element which is the ListActivity
		 */
		public ListActivityAdapter(Context context, int type)
		{
            // The inflater comes from the activity; the context parameter is used only for
            // resources and animations.
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            themePos = MyApplication.getThemePos();

            if (themePos.contentEquals("0"))
            {
                colorTitle = context.getResources().getColor(R.color.white);
            }
            else if (themePos.contentEquals("1"))
            {
                colorTitle = context.getResources().getColor(R.color.black);
            }
            else
            {
                colorTitle = context.getResources().getColor(R.color.white);
            }

            colorBlue = context.getResources().getColor(R.color.custom_holo_blue_light);
            listType = type;

            // The glow animation set is made to repeat indefinitely, restarting from the beginning
            // each time.
            glowAnimation = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.glow);
            glowAnimation.setRepeatMode(Animation.RESTART);
            glowAnimation.setRepeatCount(Animation.INFINITE);

            anim = new AlphaAnimation(0.3f, 1.0f);
            anim.setDuration(400);
            anim.setStartOffset(500);

            // The interpolator returns 1 - input, so the fade runs backwards, starting at alpha
            // 1.0 and falling to 0.3. Example: a quarter of the way through the 400 ms, input 0.25
            // maps to 0.75, giving alpha 0.3 + 0.7 * 0.75 = 0.825. With REVERSE and a repeat count
            // of 5 the pass plays six times in all, after a 500 ms start offset.
            anim.setInterpolator(new Interpolator() {
                @Override
                public float getInterpolation(float input) {
                    return Math.abs(input  - 1f);
                }
            });
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(5);
        }

        /**
         * Returns the view type of the item: 0 for ThreadItem,
         * 1 for BoardItem and 2 for SeparatorItem
         *
         * @param position Position of the view in the ListView
         * @return The view type index
         */
        @Override
        public int getItemViewType(int position)
        {
            // The returned value must stay below getViewTypeCount's 3, because ListView keeps
            // recycled rows per view type and hands back only rows of the same type.
            ItemModel item = getItem(position);

            if (item instanceof ThreadItem)
            {
                return 0;
            }
            if (item instanceof BoardItem)
            {
                return 1;
            }
            if (item instanceof SeparatorItem)
            {
                return 2;
            }

            // Any other ItemModel subclass is reported as type 0, the thread type.
            return 0;
        }

        /**
         * Adds the custom item view to the list which extends from ItemModel.
         * On adding, the list is refreshed
         *
         * @param item The ItemModel to add
         * @return void
         */
        public void add(ItemModel item)
		{
			// Each call notifies, so adding n items one at a time triggers n refreshes. addAll
			// below does not notify and leaves that to the caller.
			mData.add(item);

			// necessary to refresh list
			notifyDataSetChanged();
		}

		/**
         * Clears the adapter data and notifies the list
         * that the data has changed.
         *
         * @return void
         */
        public void clear()
        {
            mData.clear();

            notifyDataSetChanged();
        }

        /**
         * Appends the given items to the adapter data
         *
         * @param list A List of ItemModel
		 * @return void
         */
        public void addAll(final ArrayList<ItemModel> list)
        {
            // An empty list is skipped. No notification is sent in either case, so callers such as
            // onResume and buildList call notifyDataSetChanged themselves.
            if (list.size() > 0)
            {
                mData.addAll(list);
            }
        }

		@Override
		public int getCount()
		{
			return mData.size();
		}

		/**
         * Retrieve item based on the position setting and type
         *
		 * @param position The position of the item to retrieve
		 * @return ItemModel The custom model of type ItemModel
		 */
		@Override
		public ItemModel getItem(int position)
		{
			// Throws for positions out of range; the activity's click and menu handlers check
			// bounds against getCount first.
			return mData.get(position);
		}

		/**
         * Returns the position as the item id
         *
		 * @param position The position of the item
		 * @return long The position of the item
		 */
		@Override
		public long getItemId(int position)
		{
			// Ids are positions, so they change whenever the list is rebuilt.
			return position;
		}

		@Override
		public int getViewTypeCount()
		{
			// Must be greater than the largest value getItemViewType returns, which is 2.
			return TOTAL_VIEW_TYPES;
		}

		/** (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// On first use, inflates a layout chosen by the activity's list type and, on the
			// popular list, by the item's kind, then caches its views in a ViewHolder under
			// TAG_HOLDER. It then fills the fields for the item at this position and finally
			// decodes HTML entities in the title, description and board title.
			ViewHolder vHolder;
            View row = convertView;

            // type stays -1 except on the popular list, where it is the R.id type of the item at
            // this position.
            int type = -1;
            if (listType == R.id.TYPE_POPULAR)
            {
                //type = 0: Thread; 1: Board; 2: Separator Item
                type = itemTypeTranslate(getItemViewType(position));
            }

            // if nothing is returned from the recycle
            if (convertView == null)
			{
                vHolder = new ViewHolder();

                // Set the layout based on the listType
                if (listType == R.id.TYPE_ACTIVELIST)
				{
					row = mInflater.inflate(R.layout.item_thread_active_row, null);

					vHolder.title = (TextView) row.findViewById(R.id.title);
					vHolder.boardTitle = (TextView) row.findViewById(R.id.boardTitle);
					vHolder.postCnt = (TextView) row.findViewById(R.id.postCnt);
					vHolder.myLastpost = (TextView) row.findViewById(R.id.myLastpost);
					vHolder.lastpost = (TextView) row.findViewById(R.id.lastpost);
					vHolder.icon = (ImageView) row.findViewById(R.id.icon);
				}
				else if (listType == R.id.TYPE_TRACKEDLIST)
				{
					row = mInflater.inflate(R.layout.item_thread_tracked_row, null);

					vHolder.title = (TextView) row.findViewById(R.id.title);
					vHolder.boardTitle = (TextView) row.findViewById(R.id.boardTitle);
					vHolder.postCnt = (TextView) row.findViewById(R.id.postCnt);
					vHolder.lastpost = (TextView) row.findViewById(R.id.lastpost);
					vHolder.icon = (ImageView) row.findViewById(R.id.icon);
				}
				else if (listType == R.id.TYPE_BOARDLIST)
				{
					row = mInflater.inflate(R.layout.item_board_row, null);

					vHolder.title = (TextView) row.findViewById(R.id.title);
					vHolder.lastpost = (TextView) row.findViewById(R.id.lastpost);
					vHolder.topicCnt = (TextView) row.findViewById(R.id.topicCnt);
					vHolder.postCnt = (TextView) row.findViewById(R.id.postCnt);
					vHolder.desc = (TextView) row.findViewById(R.id.desc);

					// The board layout's description view is hidden for board rows.
					vHolder.desc.setVisibility(View.GONE);

					// set title color for the theme
					vHolder.title.setTextColor(colorTitle);
				}
				else if (listType == R.id.TYPE_POPULAR)
				{
                    if (type == R.id.TYPE_THREAD)
                    {
                        row = mInflater.inflate(R.layout.item_thread_popular_row, null);

                        vHolder.title = (TextView) row.findViewById(R.id.title);
                        vHolder.desc = (TextView) row.findViewById(R.id.desc);
                        vHolder.author = (TextView) row.findViewById(R.id.author);
                        vHolder.postCnt = (TextView) row.findViewById(R.id.postCnt);
                        vHolder.lastpost = (TextView) row.findViewById(R.id.lastpost);

                        vHolder.title.setTextColor(colorTitle);
                    }
                    else if (type == R.id.TYPE_BOARD)
                    {
                        row = mInflater.inflate(R.layout.item_board_row, null);

                        vHolder.title = (TextView) row.findViewById(R.id.title);
                        vHolder.lastpost = (TextView) row.findViewById(R.id.lastpost);
                        vHolder.topicCnt = (TextView) row.findViewById(R.id.topicCnt);
                        vHolder.postCnt = (TextView) row.findViewById(R.id.postCnt);
                        vHolder.desc = (TextView) row.findViewById(R.id.desc);

                        vHolder.desc.setVisibility(View.GONE);

                        // set title color for the theme
                        vHolder.title.setTextColor(colorTitle);
                    }
                    else if (type == R.id.TYPE_SEPARATOR)
                    {
                        row = mInflater.inflate(R.layout.item_separator_row, null);

                        vHolder.title = (TextView) row.findViewById(R.id.title);
                    }
				}

				// Stored under R.id.TAG_HOLDER; the recycled-row branch reads it back with the
				// same key.
				row.setTag(R.id.TAG_HOLDER, vHolder);
			}
			else
			{
                // ListView only hands back a recycled row of the same view type, so on the popular
                // list a reused row already has the holder fields its type needs.
                vHolder = (ViewHolder) convertView.getTag(R.id.TAG_HOLDER);
			}

			// implement display for fields based on list type
			if (listType == R.id.TYPE_ACTIVELIST)
			{
				ThreadItem o = (ThreadItem) getItem(position);

				vHolder.title.setText(o.threadTitle);
				vHolder.boardTitle.setText(o.boardTitle);

                //Show the post count in red for ignored topics
                if (o.watched == ThreadItem.UNWATCHED)
                {
                    // The formatted count is wrapped in a font tag and turned into a styled span
                    // by Html.fromHtml. Rows recycled for watched topics get plain text again in
                    // the else branch, which drops the red color.
                    vHolder.postCnt.setText(Html.fromHtml("<font color='red'>" + o.getPostCntFmt() + "</font>"), TextView.BufferType.SPANNABLE);
                }
                else
                {
                    vHolder.postCnt.setText(o.getPostCntFmt());
                }

				vHolder.lastpost.setText(o.lastpost_fmt);
				vHolder.myLastpost.setText(o.userpost_fmt);

                // A topic is highlighted when it has new posts or a known unread post number. The
                // icon then comes from the blue set, chosen by the icon type the parser assigned.
                if (o.newpost > 0 || o.getGoToPostNum() > 0)
				{
					vHolder.title.setTextColor(colorBlue);

					if (o.icon == ThreadItem.TYPE_ARCHIVE)
					{
                        vHolder.icon.setImageResource(R.drawable.ic_zippage_blue);
                    }
					else if (o.icon == ThreadItem.TYPE_POLL)
					{
                        vHolder.icon.setImageResource(R.drawable.ic_vote_page_blue);
                    }
					else if (o.icon == ThreadItem.TYPE_CLOSED)
					{
						vHolder.icon.setImageResource(R.drawable.ic_lock_page_blue);
                    }
					else if (o.icon == ThreadItem.TYPE_STICKY)
					{
                        vHolder.icon.setImageResource(R.drawable.ic_bang_page_blue);
                    }
					else
					{
                        vHolder.icon.setImageResource(R.drawable.ic_blank_page_blue);
                    }

				}
				else
				{
					// Rows that are not highlighted use the theme's title color, with the white
					// icon set on theme "0" and the black set on theme "1".
					vHolder.title.setTextColor(colorTitle);

					if (themePos.contentEquals("0"))
					{
						if (o.icon == ThreadItem.TYPE_ARCHIVE)
						{
                            vHolder.icon.setImageResource(R.drawable.ic_zippage_white);
                        }
						else if (o.icon == ThreadItem.TYPE_POLL)
						{
							vHolder.icon.setImageResource(R.drawable.ic_vote_page_white);
						}
						else if (o.icon == ThreadItem.TYPE_CLOSED)
						{
							vHolder.icon.setImageResource(R.drawable.ic_lock_page_white);
						}
						else if (o.icon == ThreadItem.TYPE_STICKY)
						{
                            vHolder.icon.setImageResource(R.drawable.ic_bang_page_white);
                        }
						else
						{
                            vHolder.icon.setImageResource(R.drawable.ic_blank_page_white);
                        }
					}
					else if (themePos.contentEquals("1"))
					{
						if (o.icon == ThreadItem.TYPE_ARCHIVE)
						{
                            vHolder.icon.setImageResource(R.drawable.ic_zippage_black);
                        }
						else if (o.icon == ThreadItem.TYPE_POLL)
						{
                            vHolder.icon.setImageResource(R.drawable.ic_vote_page_black);
                        }
						else if (o.icon == ThreadItem.TYPE_CLOSED)
						{
                            vHolder.icon.setImageResource(R.drawable.ic_lock_page_black);
                        }
						else if (o.icon == ThreadItem.TYPE_STICKY)
						{
                            vHolder.icon.setImageResource(R.drawable.ic_bang_page_black);
                        }
						else
						{
                            vHolder.icon.setImageResource(R.drawable.ic_blank_page_black);
                        }
					}

				}
			}
			else if (listType == R.id.TYPE_TRACKEDLIST)
			{
				ThreadItem o = (ThreadItem) getItem(position);
				vHolder.title.setText(o.threadTitle);
                vHolder.boardTitle.setText(o.boardTitle);
				vHolder.postCnt.setText(o.getPostCntFmt());
				vHolder.lastpost.setText(o.lastpost_fmt);

                // The same highlight and icon rules as the active list; the tracked layout has no
                // view for the user's own last post.
                if (o.newpost > 0 || o.getGoToPostNum() > 0)
                {
                    vHolder.title.setTextColor(colorBlue);

                    if (o.icon == ThreadItem.TYPE_ARCHIVE)
                    {
                        vHolder.icon.setImageResource(R.drawable.ic_zippage_blue);
                    }
                    else if (o.icon == ThreadItem.TYPE_POLL)
                    {
                        vHolder.icon.setImageResource(R.drawable.ic_vote_page_blue);
                    }
                    else if (o.icon == ThreadItem.TYPE_CLOSED)
                    {
                        vHolder.icon.setImageResource(R.drawable.ic_lock_page_blue);
                    }
                    else if (o.icon == ThreadItem.TYPE_STICKY)
                    {
                        vHolder.icon.setImageResource(R.drawable.ic_bang_page_blue);
                    }
                    else
                    {
                        vHolder.icon.setImageResource(R.drawable.ic_blank_page_blue);
                    }
                }
                else
                {
					vHolder.title.setTextColor(colorTitle);

					if (themePos.contentEquals("0"))
					{
						if (o.icon == ThreadItem.TYPE_ARCHIVE)
						{
                            vHolder.icon.setImageResource(R.drawable.ic_zippage_white);
                        }
						else if (o.icon == ThreadItem.TYPE_POLL)
						{
							vHolder.icon.setImageResource(R.drawable.ic_vote_page_white);
						}
						else if (o.icon == ThreadItem.TYPE_CLOSED)
						{
							vHolder.icon.setImageResource(R.drawable.ic_lock_page_white);
						}
						else if (o.icon == ThreadItem.TYPE_STICKY)
						{
                            vHolder.icon.setImageResource(R.drawable.ic_bang_page_white);
                        }
						else
						{
                            vHolder.icon.setImageResource(R.drawable.ic_blank_page_white);
                        }
					}
					else if (themePos.contentEquals("1"))
					{
						if (o.icon == ThreadItem.TYPE_ARCHIVE)
						{
                            vHolder.icon.setImageResource(R.drawable.ic_zippage_black);
                        }
						else if (o.icon == ThreadItem.TYPE_POLL)
						{
							vHolder.icon.setImageResource(R.drawable.ic_vote_page_black);
						}
						else if (o.icon == ThreadItem.TYPE_CLOSED)
						{
							vHolder.icon.setImageResource(R.drawable.ic_lock_page_black);
						}
						else if (o.icon == ThreadItem.TYPE_STICKY)
						{
                            vHolder.icon.setImageResource(R.drawable.ic_bang_page_black);
                        }
						else
						{
                            vHolder.icon.setImageResource(R.drawable.ic_blank_page_black);
                        }
					}
				}

			}
			else if (listType == R.id.TYPE_BOARDLIST)
			{
				BoardItem o = (BoardItem) getItem(position);
				vHolder.title.setText(o.boardTitle);

                // Split boards show a fixed label and empty counts. The counts are cleared
                // explicitly because the row may be recycled from a board that showed them.
                if (!o.split)
				{
					vHolder.lastpost.setText(o.lastpost_fmt);
					vHolder.topicCnt.setText(o.getTopicCntFmt());
					vHolder.postCnt.setText(o.getPostCntFmt());
				}
				else
				{
					vHolder.lastpost.setText("--Split Board--");
					vHolder.topicCnt.setText("");
					vHolder.postCnt.setText("");
				}
			}
            else if (listType == R.id.TYPE_POPULAR)
			{
                // Each popular layout is different, so each branch fills only the fields its
                // layout has; on thread rows, desc holds the board name.
                if (type == R.id.TYPE_THREAD)
				{
					ThreadItem o = (ThreadItem) getItem(position);

					vHolder.title.setText(o.threadTitle);

					vHolder.desc.setText(o.boardTitle);

					vHolder.author.setText(o.author);

					vHolder.postCnt.setText(o.getPostCntFmt());

					vHolder.lastpost.setText(o.lastpost_fmt);
				}
                else if (type == R.id.TYPE_BOARD)
				{
					BoardItem o = (BoardItem) getItem(position);

					vHolder.title.setText(o.boardTitle);
					vHolder.lastpost.setText(o.lastpost_fmt);
					vHolder.topicCnt.setText(o.getTopicCntFmt());
					vHolder.postCnt.setText(o.getPostCntFmt());
				}
                else if (type == R.id.TYPE_SEPARATOR)
                {
                    // Separator rows show only their title.
                    SeparatorItem o = (SeparatorItem) getItem(position);

                    vHolder.title.setText(o.getTitle());
                }
			}

            //Decode HTML entities in the displayed texts
            if (vHolder.title != null)
            {
                // The text just set is read back and its HTML entities decoded; for example
                // "&amp;" becomes "&". Holder fields the current layout lacks are null and are
                // skipped.
                vHolder.title.setText(StringEscapeUtils.unescapeHtml4(vHolder.title.getText().toString()));
            }

            if (vHolder.desc != null)
            {
                vHolder.desc.setText(StringEscapeUtils.unescapeHtml4(vHolder.desc.getText().toString()));
            }

            if (vHolder.boardTitle != null)
            {
                vHolder.boardTitle.setText(StringEscapeUtils.unescapeHtml4(vHolder.boardTitle.getText().toString()));
            }

            return row;
		}

        /**
         * Holds the views found in one inflated row. Which fields are set depends on the layout,
         * and the rest stay null, which is why the entity decoding in getView checks for null.
         */
        private class ViewHolder
		{
			protected TextView title;
			protected TextView desc;
			protected TextView postCnt;
			protected TextView lastpost;
			protected TextView myLastpost;
			protected TextView author;
			protected TextView topicCnt;
			protected TextView boardTitle;
			protected ImageView icon;
		}

        /**
         * Maps getItemViewType's 0, 1 and 2 to the R.id thread, board and separator types used by
         * getView and onListItemClick. Any other value gives 0, which matches none of them.
         */
        public int itemTypeTranslate(int input)
        {
            if (input == 0)
            {
                return R.id.TYPE_THREAD;
            }

            if (input == 1)
            {
                return R.id.TYPE_BOARD;
            }

            if (input == 2)
            {
                return R.id.TYPE_SEPARATOR;
            }

            return 0;
        }
    }
}
