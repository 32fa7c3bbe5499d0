/*
 * Shows one forum board's topic list as swipeable pages, lets a logged-in user create a topic and
 * add or remove the board as a favorite, and offers search, a page jump and opening the board in a
 * browser. Each BoardFragment page downloads its board page in a DownloadFile task, cuts the
 * header block and the topic table out of the raw HTML by string search, parses the table rows
 * through a DOM and fills its list. That task also writes tri-state flags back to the activity
 * (title, page count, create-topic permission, favorite state) along with the split-list URL, and
 * the options menu is rebuilt from them after each load. Posting and favorite changes run as
 * BoardAction tasks inside a retained TaskFragment, and setLoadingProgress counts the running
 * tasks of both kinds to drive the title-bar spinner.
 */
package com.ixnenor.gameflux;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.ListFragment;
import androidx.legacy.app.ActionBarDrawerToggle;
import androidx.viewpager.widget.ViewPager;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.ixnenor.gameflux.model.ResponsePost;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.htmlcleaner.DomSerializer;
import org.htmlcleaner.HtmlCleaner;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import timber.log.Timber;

public class BoardActivity extends GfFragmentActivity {
	/**
	 * Tri-state values shared by favoriteStatus, createTopicStatus, totalPagesStatus and
	 * topicNameStatus: STATUS_INI means not yet known, so the screen waits or hides the related
	 * menu item, and the other two are the known answers.
	 */
	private static final int STATUS_INI = -1;
	private static final int STATUS_FALSE = 0;
	private static final int STATUS_TRUE = 1;

	/**
	 * Database adapter from the application object; it stores the per-user favorite state of
	 * boards.
	 */
	private DbAdapter dbAdapter;

	private TextView pageNum;
	private  ImageView firstBtn, lastBtn;
	private Button postBtn, cancelBtn, btnBold, btnItalic, btnSpoiler, btnCite, btnQuote, btnCode;
	private EditText postTopicTitle, postMsg;
	private LinearLayout postDialog;
	/**
	 * Headless fragment found again under the tag "task" after recreation; post and favorite
	 * actions run through it.
	 */
	private TaskFragment mTaskFragment;
	private ViewPager mPager;
	private ViewPagerAdapter mPagerAdapter;
	/**
	 * activeTasks counts downloads and actions in flight; setLoadingProgress keeps it at zero or
	 * above and shows the spinner while it is positive.
	 */
	private int favoriteStatus, createTopicStatus, totalPagesStatus, topicNameStatus, activeTasks;
	/**
	 * boardUrl is the cleaned board path that page and action URLs are built from, and boardId is
	 * its numeric part; splitUrl stays null until a page load has looked for a split-list link and
	 * is empty when none was found; searchTerm is trimmed and empty when not searching.
	 */
	private String boardId, boardUrl, splitUrl, searchTerm, boardTitle;
	private TextView topicName;
	/**
	 * Kept from onCreateOptionsMenu so the hardware menu key can open the overflow submenu.
	 */
	private Menu mainMenu;

	// Slide Menu Stuff
	DrawerLayout mDrawerLayout;
	ListView mDrawerList;
	ActionBarDrawerToggle mDrawerToggle;
	SlideMenuListAdapter mSlideMenuAdapter;

	/**
	 * Shows the tutorial page in a dialog on every call until the user presses the don't-show
	 * button, which stores 0 under the tutorial key; a missing key reads as 1, so it shows on
	 * first use. The close button and cancelling only dismiss, so it returns next time.
	 */
	public static void showTutorial(final Context context){
		final SharedPreferences kvStorage = context.getSharedPreferences("GFPrefs", Context.MODE_PRIVATE);
		if(kvStorage.getInt("TUTORIAL_BOARDACTIVITY", 1)==1){
			final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface arg0, int which) {
					if (which == DialogInterface.BUTTON_NEGATIVE){
						kvStorage.edit().putInt("TUTORIAL_BOARDACTIVITY", 0).commit();
					}
					arg0.dismiss();
				}
			};
			WebView webview = new WebView(context);
			webview.loadUrl("file:///android_asset/html/tutorial_board_activity.html");
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder
					.setTitle(R.string.DIALOG_TUTORIAL_TITLE_TOPICLIST)
					.setView(webview)
					.setCancelable(true)
					.setNegativeButton(R.string.DIALOG_TUTORIAL_CHECKBOX_DONTSHOW, listener)
					.setPositiveButton(R.string.DIALOG_TUTORIAL_BUTTON_CLOSE, listener);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(MyApplication.getThemeId()); //Used for theme switching. Must be called before super.onCreate
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_board);

		// Applies the count with no change, so the indeterminate spinner requested above starts
		// hidden until a task registers.
		setLoadingProgress(0);

		SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(this);
		
		//Necessary to show the title properly (not the appname)
		getActionBar().setDisplayShowTitleEnabled(true);

		pageNum = (TextView)this.findViewById(R.id.pageNum);
		topicName = (TextView)this.findViewById(R.id.topicName);
		setTitle("Topic List");

		dbAdapter = ((MyApplication) getApplication()).getDbAdapter();

		mPager = (ViewPager) findViewById(R.id.pager);
		// The page count starts at 1 and is raised by the first download that finds the real
		// count, or restored from saved state below.
		mPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());

		mPager.setAdapter(mPagerAdapter);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageSelected(int page) {
				// Keeps the "n / total" label and the first and last buttons in step with swipes.
				setPageText(page);
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// Init Slide Menu Stuff
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setTag(R.id.SlideMenuTag, -1);

		mDrawerList = (ListView) findViewById(R.id.listview_drawer);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		// The adapter builds the drawer entries and supplies the action bar toggle; its click
		// listener is an inner class bound to this adapter instance.
		mSlideMenuAdapter = new SlideMenuListAdapter(this, mDrawerLayout, getActionBar(), (((MyApplication) getApplication()).getDbAdapter()));
		mDrawerList.setAdapter(mSlideMenuAdapter);
		mDrawerList.setOnItemClickListener(mSlideMenuAdapter.new SlideMenuItemClickListener());
		mDrawerToggle = mSlideMenuAdapter.getActionBarDrawerToggle();

		// ActionBar stuff
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Drawer open and close events go to the toggle, so the home icon follows the drawer
		// state.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		// Slide Menu Stuff ends


		firstBtn = (ImageView) findViewById(R.id.firstPage);
		// Page indexes are 0-based, so these buttons jump to 0 and to getCount()-1; setPageText
		// disables whichever one matches the current page.
		firstBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(getBaseContext(),R.string.navigation_first,Toast.LENGTH_SHORT).show();
				mPager.setCurrentItem(0);
			}
		});

		lastBtn = (ImageView) findViewById(R.id.lastPage);
		lastBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(getBaseContext(),R.string.navigation_last,Toast.LENGTH_SHORT).show();
				mPager.setCurrentItem(mPagerAdapter.getCount()-1);
			}
		});

		postDialog = (LinearLayout)findViewById(R.id.postDialog);
		postTopicTitle = (EditText)findViewById(R.id.postTopicTitle);
		postMsg = (EditText)findViewById(R.id.eTxtName);
		postBtn = (Button)findViewById(R.id.postBtn);
		cancelBtn = (Button)findViewById(R.id.cancelBtn);

		btnBold = (Button)findViewById(R.id.btnBold);
		btnItalic = (Button)findViewById(R.id.btnItalic);
		btnSpoiler = (Button)findViewById(R.id.btnSpoiler);
		btnCite = (Button)findViewById(R.id.btnCite);
		btnQuote = (Button)findViewById(R.id.btnQuote);
		btnCode = (Button)findViewById(R.id.btnCode);

		// The message text size comes from the user's preference, falling back to the integer
		// resource.
		postMsg.setTextSize(mPref.getInt("postTextSize", getResources().getInteger(R.integer.postTextSize)));

		postBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				// The title is counted after trimming and must have 5 to 80 characters, while the
				// message is counted as typed and needs at least one. For example the title "  Hi
				// there " counts 8 and is accepted.
				final int titleCount = postTopicTitle.getText().toString().trim().length();
				final int msgCount = postMsg.getText().length();
				if(titleCount<5){
					Toast.makeText(getApplicationContext(), "Topic Title must be at least 5 characters", Toast.LENGTH_LONG).show();
				} else if(titleCount>80){
					Toast.makeText(getApplicationContext(), "Topic Title must be less than 81 characters", Toast.LENGTH_LONG).show();
				} else if(msgCount<1){
					Toast.makeText(getApplicationContext(), "Topic Message cannot be blank", Toast.LENGTH_LONG).show();
				} else {
					// With the confirmation preference on (default true) the post waits for OK in
					// a dialog naming the logged-in user; otherwise it starts at once. Either way
					// the work goes to the retained TaskFragment through startAction.
					if(mPref.getBoolean("postConfirmation",true)){
						AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
						builder.setTitle(R.string.POST_CONFIRMATION);

						CharSequence postUser = new User(view.getContext()).getGfUsername();
						builder.setMessage(Html.fromHtml(getString(R.string.ASK_SUBMIT_TOPIC)+"<br><br><font size='1'>Posting as <b>"+postUser+"</b></font>"));
						// Theme position "1" gets the blue compose icon; any other theme gets the
						// default one.
						if (MyApplication.getThemePos().contentEquals("1")){
							builder.setIcon(R.drawable.ic_compose_blue);
						} else {
							builder.setIcon(R.drawable.ic_compose);
						}

						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								startAction(boardId, BoardActivity.TaskFragment.ACT_POST_MESSAGE);
							}
						});

						builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

							}
						});

						builder.show();
					} else {
						startAction(boardId, BoardActivity.TaskFragment.ACT_POST_MESSAGE);
					}
				}
			}
		});

		// Cancel only disables and hides the editor; the typed title and message stay in the
		// fields and reappear when the editor is opened again.
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				postTopicTitle.setEnabled(false);
				postMsg.setEnabled(false);
				postDialog.setVisibility(View.GONE);
			}
		});

		// Formatting buttons act only on the message field, so they are enabled exactly while it
		// has focus.
		postMsg.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean focused) {
				btnBold.setEnabled(focused);
				btnItalic.setEnabled(focused);
				btnSpoiler.setEnabled(focused);
				btnCite.setEnabled(focused);
				btnQuote.setEnabled(focused);
				btnCode.setEnabled(focused);
			}
		});

		// Wraps the current selection in the tag of the pressed formatting button
		View.OnClickListener buttonPress = new View.OnClickListener() {
			public void onClick(View view) {
				// Presses made while the message field lacks focus are ignored.
				if(postMsg.isFocused()){
					try{
						int start = postMsg.getSelectionStart();
						int end = postMsg.getSelectionEnd();

						String chara = "";
						if (view.getId() == R.id.btnBold){
							chara = "b";
						}
						else if (view.getId() == R.id.btnItalic){
							chara = "i";
						}
						else if (view.getId() == R.id.btnSpoiler){
							chara = "s";
						}
						else if (view.getId() == R.id.btnCite){
							chara = "cite";
						}
						else if (view.getId() == R.id.btnQuote){
							chara = "quote";
						}
						else if (view.getId() == R.id.btnCode){
							chara = "code";
						}

						// The closing tag goes in at end before the opening tag goes in at start,
						// so the first insertion cannot shift the start offset. For an empty
						// selection at offset 3 with bold, "</b>" goes in at 3, then "<b>" at 3,
						// giving "<b></b>", and the cursor moves to 3+2+1 = 6, between the two
						// tags.
						if(chara.length()>0){
							postMsg.getText().insert(end, "</" + chara + ">");
							postMsg.getText().insert(start, "<" + chara + ">");
							if(start==end){
								postMsg.setSelection(start + 2 + chara.length());
							}
						}
					} catch(Exception ex) {
						//
					}
				}
			}
		};

		btnBold.setOnClickListener(buttonPress);
		btnItalic.setOnClickListener(buttonPress);
		btnSpoiler.setOnClickListener(buttonPress);
		btnCite.setOnClickListener(buttonPress);
		btnQuote.setOnClickListener(buttonPress);
		btnCode.setOnClickListener(buttonPress);

		// The labeled block lets a break skip reading extras when the intent carries none; url,
		// search and title then stay null for the saved-state branch below to fill.
		loadIntent:
		{
			Bundle popoutBundle = this.getIntent().getExtras();
			if(popoutBundle == null){
				//Do nothing. Let the Saved Instance State below handle defaults.
				break loadIntent;
			}
			boardUrl = popoutBundle.getString("url");
			searchTerm = popoutBundle.getString("search");
			boardTitle = popoutBundle.getString("title");
		}

		//Board ID processing
		if(boardUrl!=null){
			// Extracts the numeric board id and the slug after the dash, stopping at ?, | or /,
			// then rebuilds boardUrl from only those parts. For example
			// "/boards/123-some-board/?page=2" gives boardId "123" and boardUrl
			// "/boards/123-some-board". With no match boardId is null and boardUrl is kept
			// unchanged.
			Pattern regex = Pattern.compile("/boards/([0-9]+)-([^\\?|/]*)");
			Matcher regexMatcher = regex.matcher(boardUrl);
			boardId = null;
			if (regexMatcher.find()) {
				if(regexMatcher.group(1) != null && regexMatcher.group(2) != null){
					boardId = regexMatcher.group(1);
					boardUrl = "/boards/"+boardId+"-"+regexMatcher.group(2); //just to clean
				}
			}
		}

		// On recreation the intent's values win for boardUrl and boardTitle, and the saved board
		// id is taken only together with the saved URL. The other flags and the pager count come
		// back from the bundle, with STATUS_INI and one page as defaults.
		if (savedInstanceState != null) {
			if (boardUrl == null) {boardUrl = savedInstanceState.getString("boardUrl"); boardId = savedInstanceState.getString("boardId");}
			splitUrl = savedInstanceState.getString("splitUrl");
			searchTerm = savedInstanceState.getString("searchTerm");
			if (searchTerm == null) {searchTerm = "";}
			createTopicStatus = savedInstanceState.getInt("createTopicStatus",STATUS_INI);
			topicNameStatus = savedInstanceState.getInt("topicNameStatus",STATUS_INI);

			if(boardTitle == null) boardTitle = savedInstanceState.getString("boardTitle");

			totalPagesStatus = savedInstanceState.getInt("totalPagesStatus",STATUS_INI);
			mPagerAdapter.setPageCount( savedInstanceState.getInt("totalPages",1) );

			// Indexes 0 to 4 must match the order written in onSaveInstanceState: title field,
			// message field, post button, cancel button, editor visibility; the two strings below
			// follow the same rule.
			boolean[] tv = savedInstanceState.getBooleanArray("postDialogVis");
			postTopicTitle.setEnabled(tv[0]);
			postMsg.setEnabled(tv[1]);
			postBtn.setEnabled(tv[2]);
			cancelBtn.setEnabled(tv[3]);
			postDialog.setVisibility(tv[4] ? View.VISIBLE : View.GONE);

			String[] dialogStrings = savedInstanceState.getStringArray("postDialogVal");
			postTopicTitle.setText(dialogStrings[0]);
			postMsg.setText(dialogStrings[1]);
		} else {
			createTopicStatus = STATUS_INI;
			totalPagesStatus = STATUS_INI;
			topicNameStatus = STATUS_INI;
			postTopicTitle.setEnabled(false);
			postMsg.setEnabled(false);
			postDialog.setVisibility(View.GONE);
		}

		// Covers a start without a search extra, so the trim and contentEquals calls below never
		// see null.
		if (searchTerm == null) {
			searchTerm = "";
		}

		// A non-blank search term puts the screen into search mode: the title changes here, the
		// create-topic and favorite items are left out of the menu, and page URLs get a search
		// parameter.
		searchTerm = searchTerm.trim();
		if (!searchTerm.contentEquals("")){
			setTitle("Search Results");
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		// Reuses the fragment the FragmentManager kept across recreation, so an action already
		// running still reports to this screen; only the first creation adds a new one.
		mTaskFragment = (TaskFragment) fragmentManager.findFragmentByTag("task");
		if (mTaskFragment == null) {
			mTaskFragment = new TaskFragment();
			fragmentManager.beginTransaction().add(mTaskFragment, "task").commit();
		}

		// Favorite state is always rebuilt: onResume reads it from the database and a page load
		// may overwrite it from the page text.
		favoriteStatus = STATUS_INI;

		setPageText();

		// A title is shown at once only when one is available and the saved topicNameStatus is not
		// STATUS_INI; otherwise the loading text shows until DownloadFile fills it in.
		// setSelected(true) is applied 1.5 seconds later.
		if(boardTitle != null && topicNameStatus != STATUS_INI) {
			topicName.setText( Html.fromHtml(boardTitle) );
			new Handler().postDelayed(new Runnable() {
				@Override public void run() {
					topicName.setSelected(true);
				}
			}, 1500);

			topicNameStatus = STATUS_TRUE;
		} else {
			topicName.setText(R.string.LOADING_TITLE);
			topicNameStatus = STATUS_INI;
		}

		topicName.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Tapping the title shows it in full in a toast, but only once it is resolved.
				if(topicNameStatus == STATUS_TRUE){
					Toast.makeText(getApplicationContext(), topicName.getText().toString(), Toast.LENGTH_LONG).show();
				}
			}
		});


		showTutorial(this);

		// Check for Updated App
		AppUpdateChecker mUpdateCheck = new AppUpdateChecker(this);
		if(mUpdateCheck.lastCheckExpired()){ //Only checks once per interval
			mUpdateCheck.execute("");
		}
	}

	@Override
	public void onStart() {
		// Analytics tracking starts and stops with the activity only when reporting is enabled in
		// MyApplication.
		super.onStart();
		//Google Analytics Start
		if(MyApplication.googleAnalyticsReporting)
			EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		//Google Analytics Stop
		if(MyApplication.googleAnalyticsReporting)
			EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The title is taken from the TextView, so it may include the search suffix added by
		// DownloadFile and is restored that way.
		super.onSaveInstanceState(outState);
		outState.putString("boardUrl", boardUrl);
		outState.putString("boardId", boardId);
		outState.putString("splitUrl", splitUrl);
		outState.putInt("createTopicStatus", createTopicStatus);
		outState.putInt("totalPagesStatus", totalPagesStatus);
		outState.putInt("topicNameStatus", topicNameStatus);
		// Saves the current page count so the pager does not fall back to one page after
		// recreation.
		outState.putInt("totalPages", mPagerAdapter.getCount() );
		outState.putString("boardTitle", topicName.getText().toString());

		outState.putBooleanArray("postDialogVis", new boolean[]{
				postTopicTitle.isEnabled(),
				postMsg.isEnabled(),
				postBtn.isEnabled(),
				cancelBtn.isEnabled(),
				postDialog.getVisibility()==View.VISIBLE
		});

		outState.putStringArray("postDialogVal", new String[]{
				postTopicTitle.getText().toString(),
				postMsg.getText().toString()
		});
		outState.putString("searchTerm", searchTerm);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forwarded so the drawer toggle can adjust to the new configuration.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed(){
		// Back closes an open post editor first, through the cancel button so its text is kept,
		// instead of leaving the activity.
		if(postDialog.isShown()){
			cancelBtn.performClick();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Tasks call this with +1 when they start and -1 when they finish; the total is clamped at
	 * zero so an extra -1 cannot make it negative. With two downloads running the count is 2;
	 * after one ends it is 1 and the spinner stays until the second ends as well.
	 */
	public void setLoadingProgress(int taskProgress){
		Boolean fldLoading;
		this.activeTasks += taskProgress;
		if(activeTasks<0) { activeTasks = 0; }
		if(activeTasks==0) {
			fldLoading = false;
			setProgressBarIndeterminateVisibility(false);
		} else if(activeTasks>0) {
			fldLoading = true;
			setProgressBarIndeterminateVisibility(true);
		}
	}

	@Override
	public void onResume() {
		//Do we need to reload a different theme? If so, restart the activity.
		if(MyApplication.reloadTheme){
			// The flag is cleared before relaunching so the new activity does not restart again;
			// the package's launch intent with CLEAR_TOP brings the app up again with the new
			// theme.
			MyApplication.reloadTheme = false;
			Timber.d("New theme detected. Restarting activity");
			Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
			mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mStartActivity);
		}

		// Checks whether the stored account changed, then rebuilds the drawer list when it was
		// never built or was built for the other login state.
		User ginfo = new User(this);
		sameUserCheck(ginfo.getGfUsername());
		boolean isLoggedIn = ginfo.isLoggedIn();

		if(mSlideMenuAdapter != null && (mSlideMenuAdapter.listInitialized==false || mSlideMenuAdapter.loginState!=isLoggedIn))
			mSlideMenuAdapter.new ListBuilder(this);

		if(dbAdapter == null){
			dbAdapter = ((MyApplication) getApplication()).getDbAdapter();
		}

		// For a logged-in user the favorite state comes from the database for this board and user,
		// set directly rather than through setFavoriteStatus so nothing is written back. A null or
		// non-numeric boardId makes parseInt throw, which leaves the state at -1, the value of
		// STATUS_INI.
		if(isLoggedIn){
			int t = -1;
			try{
				DbAdapter db = dbAdapter;
				t = db.getBoardTStatus(Integer.parseInt(boardId),ginfo.getGfUsername());
			} catch(Exception ex) {
				t = -1; //set to INI
				Timber.e(ex,"Error trying to get init FavoriteStatus");
			}
			favoriteStatus = t;
		} else {
			favoriteStatus = STATUS_INI;
		}
		
		// Rebuilds the options menu so the favorite star and create-topic item match the state
		// just read.
		supportInvalidateOptionsMenu();
		super.onResume();
	}

	public void setPageText(){
		setPageText(mPager.getCurrentItem());
	}

	/**
	 * The label uses selectedItem while the buttons use the pager's current item, both 0-based: on
	 * page 0 of 5 the label reads "1 / 5" and the first-page button is dimmed and disabled. The
	 * tag marks a disabled button with "0" so it is restored to full alpha and enabled once the
	 * pager leaves that end; with a single page both buttons stay disabled.
	 */
	public void setPageText(int selectedItem){
		int num = mPagerAdapter.getCount();
		int selPage = mPager.getCurrentItem();
		pageNum.setText( (selectedItem+1)+" / "+(num) );
		if(selPage == 0){
			
			firstBtn.setAlpha( 130 );
			firstBtn.setEnabled(false);
			firstBtn.setTag("0");
		} else if(selPage != 0 && firstBtn.getTag() == "0") {
			
			firstBtn.setAlpha( 255 );
			firstBtn.setEnabled(true);
			firstBtn.setTag("1");
		}
		if(selPage == (num-1)){
			
			lastBtn.setAlpha( 130 );
			lastBtn.setEnabled(false);
			lastBtn.setTag("0");
		} else if(selPage != (num-1) && lastBtn.getTag() == "0") {
			
			lastBtn.setAlpha( 255 );
			lastBtn.setEnabled(true);
			lastBtn.setTag("1");
		}
	}

	/**
	 * Forwards to the retained TaskFragment and does nothing while it is not attached.
	 */
	public void startAction(String boardId, int act){
		if(mTaskFragment != null && mTaskFragment.isAdded()){
			mTaskFragment.startAction(boardId, act);
		}
	}

	/**
	 * Changes favoriteStatus only when the value differs and a database is present, and stores
	 * only the two known states, keyed by board id and user, so a change to STATUS_INI is not
	 * written. Returns true when the value changed; a bad boardId makes parseInt throw, which is
	 * logged while the in-memory value still changes.
	 */
	public boolean setFavoriteStatus(String boardId, int favedStatus){
		if(dbAdapter != null && this.favoriteStatus != favedStatus){
			favoriteStatus = favedStatus;
			if(favedStatus == STATUS_TRUE || favedStatus == STATUS_FALSE){
				try{
					dbAdapter.setBoardTStatus(Integer.parseInt(boardId), new User(this).getGfUsername(), favedStatus);
				} catch(Exception ex){
					Timber.e(ex,"Error trying to setFavoriteStatus()");
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The overflow submenu always shows in the action bar and holds most items. Item ids reuse
		// R.string constants, which onOptionsItemSelected compares against.
		SubMenu subMenu = menu.addSubMenu(Menu.NONE, R.id.SUBMENU, 1, "Menu")
			.setIcon(R.drawable.abs__ic_menu_moreoverflow_normal_holo_dark);
		subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		// Create-topic and favorite items appear only for a logged-in user outside search mode,
		// and the star only once its state is known: filled for a favorite, outlined otherwise.
		if (new User(this).isLoggedIn() && searchTerm.contentEquals("")){
			menu.add(Menu.NONE, R.id.MENU_ITEM_POST, Menu.NONE,"Create Topic")
				.setIcon(R.drawable.ic_compose)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if(favoriteStatus == STATUS_INI) menu.removeItem(R.id.MENU_ITEM_FAV);
			else {
				Timber.d("Adding Favorite Star to Menu with status: %s", favoriteStatus);
				menu.add(Menu.NONE, R.id.MENU_ITEM_FAV, Menu.NONE,"Favorite Star")
					.setIcon((favoriteStatus == STATUS_TRUE ? R.drawable.ic_action_important : R.drawable.ic_action_not_important))
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}

		// The split-list item appears only when a page load found a split-list link.
		if(splitUrl != null && !splitUrl.contentEquals("")){
			menu.add(Menu.NONE, R.string.MENU_ITEM_TOPIC_LIST, Menu.NONE,"View Split List")
				.setIcon(R.drawable.ic_page_up_level)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		
		subMenu.add(Menu.NONE, R.string.MENU_ITEM_BROWSER, Menu.NONE,getString(R.string.MENU_ITEM_BROWSER));
		subMenu.add(Menu.NONE, R.string.MENU_ITEM_JUMPPAGE, Menu.NONE,getString(R.string.MENU_ITEM_JUMPPAGE));
		subMenu.add(Menu.NONE, R.string.MENU_ITEM_FEEDBACK, Menu.NONE,getString(R.string.MENU_ITEM_FEEDBACK));
		subMenu.add(Menu.NONE, R.string.MENU_ITEM_ABOUT, Menu.NONE,getString(R.string.MENU_ITEM_ABOUT));
		subMenu.add(Menu.NONE, R.string.MENU_ITEM_SETTINGS, Menu.NONE,getString(R.string.MENU_ITEM_SETTINGS));
		subMenu.add(Menu.NONE, R.string.MENU_ITEM_SEARCH, Menu.NONE,"Search Board");

		// Refresh sits in the action bar when the preference is on (default), otherwise in the
		// overflow with order 10.
		if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("showRefreshIcon", true)){
			menu.add(Menu.NONE, R.string.MENU_ITEM_REFRESH, Menu.NONE,getString(R.string.MENU_ITEM_REFRESH))
				.setIcon(R.drawable.ic_action_refresh)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else {
			subMenu.add(Menu.NONE, R.string.MENU_ITEM_REFRESH, 10, getString(R.string.MENU_ITEM_REFRESH));
		}

		subMenu.add(Menu.NONE, R.string.MENU_ITEM_SEND_DEBUG,Menu.NONE,getString(R.string.MENU_ITEM_SEND_DEBUG));

		mainMenu = menu;

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware menu key opens the overflow submenu instead of the default menu panel.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			mainMenu.performIdentifierAction(R.id.SUBMENU, 0);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass gets the first chance at every item; only items it leaves unhandled reach
		// the checks below.
		if(super.onOptionsItemSelected(item))
			return true;
		if (item.getItemId() == android.R.id.home) {
			// The home button opens the drawer when closed and closes it when open.
			if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
				mDrawerLayout.closeDrawer(mDrawerList);
			} else {
				mDrawerLayout.openDrawer(mDrawerList);
			}
			return true;
		}

		if (item.getItemId() == R.id.MENU_ITEM_POST){
			// Depends on createTopicStatus set by DownloadFile: known false shows a cannot-post
			// toast, unknown asks to wait for the page, and true toggles the editor. Opening
			// enables all editor fields and sets the formatting buttons from the message field's
			// focus.
			if (createTopicStatus == STATUS_FALSE){
				Toast.makeText(this, R.string.CANNOT_CREATE_TOPIC, Toast.LENGTH_SHORT).show();
			} else if(createTopicStatus == STATUS_INI){
				Toast.makeText(this, R.string.WAIT_PAGE_LOAD, Toast.LENGTH_SHORT).show();
			} else {
				if (!postDialog.isShown()){
					postTopicTitle.setEnabled(true);
					postMsg.setEnabled(true);
					postBtn.setEnabled(true);
					cancelBtn.setEnabled(true);

					postDialog.setVisibility(View.VISIBLE);

					btnBold.setEnabled(postMsg.isFocused());
					btnItalic.setEnabled(postMsg.isFocused());
					btnSpoiler.setEnabled(postMsg.isFocused());
					btnCite.setEnabled(postMsg.isFocused());
					btnQuote.setEnabled(postMsg.isFocused());
					btnCode.setEnabled(postMsg.isFocused());
				} else {
					cancelBtn.performClick();
				}
			}
			return true;
		}
		// Opens the split list in ListActivity as a board list; the extra check repeats the
		// condition under which the item was added.
		if(item.getItemId()==R.string.MENU_ITEM_TOPIC_LIST && splitUrl != null && !splitUrl.contentEquals("")){
			Intent in = new Intent(this, ListActivity.class);
			in.putExtra("itemType",R.id.TYPE_BOARDLIST);
			in.putExtra("url",splitUrl);
			startActivity(in);
			return true;
		}

		// Needs a login. Removing asks for confirmation, adding starts at once, and while the
		// state is unknown the tap does nothing. BoardAction makes the change and updates the
		// state when the reply confirms it.
		if(item.getItemId()==R.id.MENU_ITEM_FAV ){
			if(new User(this).isLoggedIn()){
				if(favoriteStatus == STATUS_TRUE) {
					//start Remove Favorite
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Remove Favorite Confirmation");
					builder.setMessage("Are you sure you want to unfavorite this board?");
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							startAction(boardId, BoardActivity.TaskFragment.ACT_REMOVE_FAV);
						}
					});

					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					});

					builder.show();
				} else if(favoriteStatus == STATUS_FALSE ) startAction(boardId, BoardActivity.TaskFragment.ACT_ADD_FAV);
			} else {
				Toast.makeText(this, R.string.must_login_first, Toast.LENGTH_SHORT).show();
			}
			return true;
		}

		// Opens the same board in a browser, appending the UTF-8 URL-encoded search term as a
		// query in search mode; if encoding fails the plain board URL is used.
		if(item.getItemId() == R.string.MENU_ITEM_BROWSER){
			String searchStr = "";
			if(!searchTerm.contentEquals("")){
				try {
					searchStr = "?search="+ URLEncoder.encode(searchTerm, "UTF-8");
				} catch(UnsupportedEncodingException ex){
					Timber.e(ex, "search term '%s' could not be encoded",searchTerm);
				}
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://gamefaqs.gamespot.com"+boardUrl+searchStr));
			startActivity(intent);
			return true;
		}

		// Lists pages 1 to count in a spinner preselected on the current page; choosing one moves
		// the pager to that spinner position, which is the shown number minus one.
		if(item.getItemId() == R.string.MENU_ITEM_JUMPPAGE){
			final Dialog dialog = new Dialog(this);
			dialog.setCancelable(true);
			dialog.setContentView(R.layout.dialog_jump_page);
			dialog.setTitle(R.string.MENU_ITEM_JUMPPAGE);
			int mIndex = mPagerAdapter.getCount();
			String[] testVal = new String[mIndex];
			for(int i=0; i < mIndex; i++){
				testVal[i] = String.valueOf(i+1);
			}

			Spinner spinner = (Spinner)dialog.findViewById(R.id.spinnerPoll);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, testVal);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setSelection(mPager.getCurrentItem());
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				// Skips the selection event fired when the spinner is first shown
				boolean init = false;
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					if(init){
						mPager.setCurrentItem( spinner.getSelectedItemPosition() );
						dialog.dismiss();
					}else{
						init = true;
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}

			});
			
			dialog.show();
			return true;
		}
		
		// Opens a new BoardActivity for the same board with the trimmed term as the search extra,
		// which onCreate turns into search mode; a blank term shows a field error and keeps the
		// dialog open.
		if(item.getItemId() == R.string.MENU_ITEM_SEARCH){
			final Dialog dialog = new Dialog(this);
			dialog.setCancelable(true);
			dialog.setContentView(R.layout.dialog_search);
			dialog.setTitle("Search Board");

			final EditText editText = (EditText)dialog.findViewById(R.id.editText1);
			editText.setHint("Search...");

			Button button = (Button)dialog.findViewById(R.id.button1);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String SEARCH = editText.getText().toString().trim();
					if(SEARCH.contentEquals("")){
						editText.setError("Cannot be blank");
					} else {
						dialog.dismiss();
						Intent in = new Intent(BoardActivity.this, BoardActivity.class);
						in.putExtra("itemType", R.id.TYPE_BOARD);
						in.putExtra("url", boardUrl);
						in.putExtra("search", SEARCH);
						startActivity(in);
					}
				}
			});
			dialog.show();
			return true;
		}
		// Returning false lets the pager fragments receive the item; BoardFragment handles refresh
		// there.
		return false;
	}

	/**
	 * Pager adapter whose page count is set from the parsed board page; each position gets a
	 * BoardFragment for that 0-based page index.
	 */
	public static class ViewPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Fragments currently instantiated, keyed by position, so BoardAction can reach page 0
		 * after a post; entries are removed when the pager destroys a page.
		 */
		private SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
		private int totalPages = 1;
		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public int getCount() { return totalPages; }
		public void setPageCount(int numPages){
			// Counts below one become one so the pager always has a page; notifyDataSetChanged
			// makes the pager pick up the new count.
			if(numPages < 1) numPages = 1;
			totalPages = numPages;
			notifyDataSetChanged();
		}
		@Override
		public Fragment getItem(int position) {
			Timber.d("returning a NEW fragment");
			return BoardFragment.newInstance(position);
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Records both new and restored fragments, since super returns whichever one exists.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			registeredFragments.put(position, fragment);
			return fragment;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			registeredFragments.remove(position);
			super.destroyItem(container, position, object);
		}
		public Fragment getRegisteredFragment(int position) {
			return registeredFragments.get(position);
		}
	}

	/**
	 * One page of the topic list. jumpToPost and topPos carry a list position and pixel offset to
	 * restore after the next load, with -1 in jumpToPost meaning none is pending.
	 */
	@SuppressWarnings("deprecation")
	public static class BoardFragment extends ListFragment {
		private static final String INTS_ARRAYADAPTER = "INTS_ARRAYADAPTER";
		private static final String INTS_LASTLOAD = "INTS_LASTLOAD";
		private BoardActivity mActivity;
		BoardArrayAdapter listAdapter;
		/**
		 * lastLoadPage holds the finish time of the last load in seconds since the epoch, or -1
		 * before any load; onResume uses it to decide whether to reload.
		 */
		int lastLoadPage;
		public int jumpToPost, topPos;

		TextView emptyText;
		public BoardFragment() {	}

		/**
		 * The page index goes into the arguments so it survives recreation; loadPage sends it as
		 * the page query value.
		 */
		static BoardFragment newInstance(int num) {
			Bundle args = new Bundle();
			args.putInt("pageNum", num);

			BoardFragment f = new BoardFragment();
			f.setArguments(args);

			return f;
		}

		/**
		 * mActivity is set only when the host is a BoardActivity; onCreate builds the first list
		 * adapter with it.
		 */
		@Override
		public void onAttach(Activity ctx) {
			super.onAttach(ctx);
			if(ctx instanceof BoardActivity){
				this.mActivity = (BoardActivity)ctx;
			}
		}

		/**
		 * Restores the rows saved by onSaveInstanceState so a recreated page shows them without
		 * downloading, and lastLoadPage so onResume can skip the reload.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			Timber.d("Fragment onCreate Start");
			super.onCreate(savedInstanceState);
			listAdapter = new BoardArrayAdapter(mActivity);
			setListAdapter( listAdapter );
			setHasOptionsMenu(true);

			if(savedInstanceState != null) {
				ArrayList<ThreadItem> xferArr = savedInstanceState.getParcelableArrayList(INTS_ARRAYADAPTER);
				if(xferArr != null && xferArr.size()>0) {
					Timber.d("got saved Board Array List Bundle and applying to adapter now.");
					listAdapter.importData(xferArr);
				}
				lastLoadPage = savedInstanceState.getInt(INTS_LASTLOAD, -1 );
			} else {
				lastLoadPage = -1;
			}
			// No jump pending, so the next loadPage captures the current scroll position.
			jumpToPost = -1;
			topPos = 0;
			Timber.d("Fragment onCreate End");
		}

		/**
		 * Saves the adapter's rows and the load time for recreation.
		 */
		@Override
		public void onSaveInstanceState(Bundle outState) {
			outState.putParcelableArrayList(INTS_ARRAYADAPTER, listAdapter.exportData());
			outState.putInt(INTS_LASTLOAD, lastLoadPage);
			super.onSaveInstanceState(outState);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			Timber.d("Fragment onActivityCreated Start");
			super.onActivityCreated(savedInstanceState);
			Timber.d("Fragment onActivityCreated End");
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.fragment_pager_refreshpull_list, container, false);
			emptyText = (TextView)v.findViewById(R.id.empty);
			return v;
		}

		/**
		 * Styles the list from preferences and makes a long press open the thread at the user's
		 * saved post, or at the last post when none is known.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences( getActivity() );
			ListView mViewListView = getListView();
			if(mViewListView!=null){
				mViewListView.setDivider(new ColorDrawable(mPref.getInt("listDividerColor", getResources().getColor(R.color.default_listDivider))));
				mViewListView.setDividerHeight(1);

				mViewListView.setFastScrollEnabled( mPref.getBoolean("fastscrollbar",true) );
				mViewListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> adapter, View v, int arg2, long arg3) {
						// Marks the row read locally, redraws, and passes the post count with
						// either GoToPostNum or GoToLastPost.
						if (arg2>=0 && arg2<listAdapter.getCount()){
							ThreadItem item = listAdapter.getItem(arg2);
							item.readState = ThreadItem.STATE_READ;
							listAdapter.notifyDataSetChanged();
							
							Intent in = new Intent(getActivity(), ThreadActivity.class);
							in.putExtra("url",item.url);
							in.putExtra("title", item.threadTitle);
							in.putExtra("TotalPostCount", item.getPostCnt());

							if(item.getGoToPostNum()>0){
								in.putExtra("GoToPostNum", item.getGoToPostNum());
							} else {
								in.putExtra("GoToLastPost",true);
							}
							startActivity(in);
							return true;
						}
						return false;
					}
				});
			}
		}

		/**
		 * The refreshOnBack preference is read as seconds: -1 never reloads a loaded page, 0
		 * always reloads, and N reloads once N seconds have passed since lastLoadPage. With
		 * lastLoadPage 1000 and N 60, resuming at 1060 keeps the list since 1060 >= 1060, while
		 * resuming at 1061 reloads. A page never loaded always loads, and
		 * MyApplication.reloadPage() forces a load.
		 */
		@Override
		public void onResume() {
			Timber.d("Fragment onResume Start");
			super.onResume();
			boolean doLoad = true;

			if(lastLoadPage != -1) {
				SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getActivity() );
				int refreshOnBack = Integer.parseInt( sPref.getString("refreshOnBack", getString(R.string.refreshOnBackDefault)) );
				if(refreshOnBack==-1 || (refreshOnBack!=0 && ((this.lastLoadPage+refreshOnBack) >= (System.currentTimeMillis()/1000l)))){
					doLoad=false;
				} else {
					doLoad = true;
				}
			}
			if(MyApplication.reloadPage()){
				doLoad=true;
			}

			if(doLoad) loadPage();
			Timber.d("Fragment onResume End");
		}

		/**
		 * Handles refresh by reloading this page; returning true stops the item from being passed
		 * to further fragments.
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			if(item.getItemId() == R.string.MENU_ITEM_REFRESH){
				loadPage();
				return true;
			}
			return false;
		}

		/**
		 * Clears the rows and starts a new download of this fragment's page; does nothing while
		 * detached.
		 */
		public void loadPage(){
			final int pageNum = getArguments().getInt("pageNum");
			Timber.d("Fragment loadPage Start for Number: %s",pageNum);
			if(isAdded()){

				BoardActivity actRef = (BoardActivity)getActivity();
				if(listAdapter==null){
					listAdapter = new BoardArrayAdapter(actRef);
					setListAdapter( listAdapter );
				}

				// Saves the first visible row and its top offset unless a caller already set
				// jumpToPost, as BoardAction does with 0 after a post; onPostExecute restores it
				// once rows exist.
				if(jumpToPost==-1){
					ListView mView = getListView();
					jumpToPost = mView.getFirstVisiblePosition();
					View v = mView.getChildAt(0);
					topPos = (v == null) ? 0 : v.getTop();
				}

				Timber.d("loadPage(): jumpToPost: %s", jumpToPost);
				listAdapter.clear();
				// The page URL is the host plus boardUrl plus ?page= with the 0-based index, and
				// in search mode &search= with the UTF-8 URL-encoded term; a failed encoding drops
				// the search part.
				String postURL = "https://gamefaqs.gamespot.com"+actRef.boardUrl+"?page="+pageNum;

				String searchSuffix = "";
				if(!actRef.searchTerm.contentEquals("")){
					try {
						searchSuffix = "&search="+ URLEncoder.encode(actRef.searchTerm, "UTF-8");
					} catch (UnsupportedEncodingException ex) {
						Timber.e(ex, "search term '%s' could not be encoded",actRef.searchTerm);
					}
				}
				postURL += searchSuffix;

				// DownloadFile fetches and parses off the main thread and fills listAdapter in
				// onPostExecute.
				new DownloadFile(actRef, pageNum).execute(postURL);
			}
			Timber.d("Fragment loadPage End");
		}

		/**
		 * An empty string hides the empty-list text and any other text shows it; before
		 * onCreateView there is no view and the call does nothing.
		 */
		public void setEmptyText(String txt){
			if(emptyText!=null){
				if(txt.length()>0){
					emptyText.setText(txt);
					emptyText.setVisibility(View.VISIBLE);
				} else {
					emptyText.setVisibility(View.GONE);
				}
			}
		}
		
		/**
		 * A plain tap marks the row read and opens the thread without a jump extra, unlike the
		 * long press.
		 */
		@Override
		public void onListItemClick(ListView l, View v, int position, long id){
			super.onListItemClick(l, v, position, id);
			if (position>=0 && position<listAdapter.getCount()){
				Intent in = new Intent(getActivity(), ThreadActivity.class);
				ThreadItem item = listAdapter.getItem(position);
				item.readState = ThreadItem.STATE_READ;
				listAdapter.notifyDataSetChanged();

				in.putExtra("url",item.url);
				in.putExtra("title", item.threadTitle);
				in.putExtra("TotalPostCount", item.getPostCnt());
				startActivity(in);
			}
		}

		@Override
		public void onDestroy() {
			Timber.d("onDestroy() start");
			super.onDestroy();
			Timber.d("onDestroy() end");
		}

		/**
		 * DownloadFile - Both downloads and parses the file.
		 */
	 	private class DownloadFile extends AsyncTask<String, Integer, String>{
			/**
			 * Results travel through fields rather than the return value: title, errorText and
			 * retTotalPages feed onPostExecute, and list holds parsed rows until they move into
			 * the adapter. retTotalPages stays -1 when no page count was found.
			 */
			private BoardActivity ctx;
			private String title;
			private String errorText;
			private int retTotalPages;

			private final List<ThreadItem> list = new ArrayList<ThreadItem>();
			
			public DownloadFile(Context context, int pageNum) {
				// The cast requires the context to be a BoardActivity.
				this.ctx = (BoardActivity)context;
				retTotalPages = -1;
				title=null;
				url = "";
			}

			@Override
		 	protected String doInBackground(String... sUrl) {
				// Stops early when the fragment is detached; cancel(true) sends completion to
				// onCancelled, which undoes the progress count.
				if (!isAdded()) {
					cancel(true);
					return "detach";
				}
				url = sUrl[0];
				
				String ret = "";
				errorText = null;
				SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences( ctx );

                String dateFormat = null;
	    		try{

	    			User ginfo = new User(ctx);
	    			TimeZone tz = ginfo.getUserTimezone();

	    			// The stored preference is used as an index into the dateFormatValue1 array to
	    			// pick the date pattern; it and the user's time zone format each row's
	    			// last-post time.
	    			String[] dateFormatArr = getResources().getStringArray(R.array.dateFormatValue1);
	    			dateFormat = dateFormatArr[ Integer.parseInt( sPref.getString("dateFormat", ctx.getString(R.string.dateFormatDefault)) ) ];
	    			
	    			HttpGfRequest httpReq = new HttpGfRequest(ctx);
					Timber.d("Sending Page Req" );
					// A null reply means the request failed, and the request's response text
					// becomes the empty-list message.
					ret = httpReq.sendPost(sUrl[0]);
					if(ret == null) {
						errorText = httpReq.respStr;
						return null;
					}
					Timber.d("Got Page Req");
					
					// Checked again after the network call, since the fragment may have been
					// detached while it ran.
					if(!isAdded()){
						cancel(true);
						return "detach";
					}
	    		
	    			// Empty board: the no-topics paragraph is searched backwards from the first
	    			// forumuser div, so only a message before that div counts. Posting is then
	    			// marked unavailable, one page is set and the error text shows instead of
	    			// rows.
	    			String strErrMsgFound = "<div class=\"pod pod_forumuser\">";
					String strErrMsg = "<p>No topics are available on this board.</p>";
					int idx = ret.indexOf(strErrMsgFound, 0);
					if(idx != -1 && ret.lastIndexOf(strErrMsg, idx)!=-1){
						errorText = "No topics are available on this board";
						title = "Error";
						ctx.createTopicStatus = STATUS_FALSE;
						retTotalPages = 1;
						Timber.w("No topics are available on this board");
						return null;
					}
					// A 404 heading gets the same treatment with its own error text.
					idx = ret.indexOf(">404 Error: Page Not Found</h1>");
					if(idx != -1){
						errorText = "404 Error";
						title = "Error";
						ctx.createTopicStatus = STATUS_FALSE;
						retTotalPages = 1;
						Timber.w("Page is a 404 Error");
						return null;
					}
					// All three flags must end true or the page counts as unparsable: extTitle and
					// extHeader are set once the header div is cut out, extMsg once the board
					// table is.
					boolean extTitle, extHeader, extMsg;
					extTitle = extHeader = extMsg = false;
					String retTitle = null;
					// retFull collects only the board table inside a wrapper div, giving the XML
					// parser a single root element.
					StringBuilder retFull = new StringBuilder("<div>");
					
					
					Timber.d("Going to parse Header Title");
					// The heading is parsed only until a title is resolved. The h1 element is cut
					// out and what lies between its first '>' and last '<' is kept; if that still
					// holds a link the same cut runs once more. For <h1 class="page-title"><a
					// href="x">Name</a></h1> the first pass leaves <a href="x">Name</a> and the
					// second leaves Name.
					if(ctx.topicNameStatus != STATUS_TRUE){
						idx = ret.indexOf("<h1 class=\"page-title");
						if(idx != -1){
							retTitle = ret.substring(idx,ret.indexOf("</h1>",idx)+5);
							//Get rid of the HTML tags leaving only what is inside
							int t1 = retTitle.indexOf(">"); int t2 = retTitle.lastIndexOf("<");
							retTitle = retTitle.substring(t1+1, t2);
							if(retTitle.indexOf("<a")!=-1){
								int t3 = retTitle.indexOf(">"); int t4 = retTitle.lastIndexOf("<");
								retTitle = retTitle.substring(t3+1, t4);
							}
							title = retTitle;
						}
						if(retTitle==null){ Timber.w("Topic List Title was NOT FOUND!"); } else Timber.d("Topic List Title FOUND: '%s'",retTitle);
					}

					Timber.d("Getting retSub: <div class='pod pod_forumuser'>");
					idx = ret.indexOf("pod_forumuser");
					if(idx != -1){
						// Searched only while splitUrl is null: backwards from the forumuser
						// marker for the link text, then backwards again for the nearest href
						// before it. Not finding either stores an empty string, so the search is
						// not repeated and the menu item stays hidden.
						if(ctx.splitUrl == null){
                            try{
                                final String strSplitList = ">Split List</a>";
                                int tInd = ret.lastIndexOf(strSplitList, idx);
                                if(tInd != -1){
                                    final String strHref = "href=\"";
                                    tInd = ret.lastIndexOf(strHref,tInd);
                                    if(tInd != -1){
                                        ctx.splitUrl = ret.substring(tInd+strHref.length(), ret.indexOf("\"",tInd+strHref.length()) );
                                    } else ctx.splitUrl = "";
                                } else ctx.splitUrl = "";
                                Timber.d("Split List URL: %s",ctx.splitUrl);
                            } catch(Exception ex){
                                Timber.e(ex,"Failed checking if Board is a split board");
                            }
						}
						
						// idx moves back to the '<' opening the element that holds the forumuser
						// class; the block is used only when that element is a div.
						idx = ret.lastIndexOf("<", idx);
						if(idx!=-1 && ret.startsWith("<div", idx) ){
							// Find the matching closing div, skipping nested ones
							int openDivs = 0;
							// Walks to the matching close: each round finds the next </div>,
							// counts the <div tags opening before it, and stops when none are open
							// or spends that close on one open tag and searches on. For <div
							// A><div B></div></div> the first round counts B and uses B's close,
							// the second finds A's close with nothing open and sets pos just past
							// it; 6 is the length of </div>.
							int dPos = idx+1;
							int dLast = 0;
							int pos = 0;
							
							while(pos==0){
								dLast = ret.indexOf("</div>", dPos);
								dPos = ret.indexOf("<div",dPos);
								while(dPos!=-1 && dPos < dLast){
									openDivs++;
									dPos=ret.indexOf("<div",dPos+1);
								}
								if(openDivs==0) { //Closing div found
									pos = dLast + 6;
								} else if(dLast==-1){
									pos = dLast; //Reached the end without finding a closing div
								}else{
									openDivs--;
									dPos = dLast + 6;
									dLast = 0; 
									pos=0;
								}
							}
							// infoTT is the whole header div; post permission, favorite state and
							// page count are read from its text.
							String infoTT = ret.substring(idx,pos);
							// A link to a /boards/<digits>.../post path in the header means the
							// user may create topics here.
							Pattern regex = Pattern.compile("href=\"\\/boards\\/\\d+.*?\\/post\"");
							Matcher regexMatcher = regex.matcher(infoTT);
							if(regexMatcher.find()) {
								Timber.d("Able to Post in Topic List: TRUE");
								ctx.createTopicStatus = STATUS_TRUE;
							} else {
								Timber.d("Able to Post in Topic List: FALSE");
								ctx.createTopicStatus = STATUS_FALSE;
							}
							// The link text gives the favorite state: a remove link means
							// favorite, an add link means not; with neither the state is left as
							// it was.
							if(infoTT.indexOf("Remove Favorite</a>") != -1){
								Timber.d("Topic List being Tracked: TRUE");
								ctx.setFavoriteStatus(ctx.boardId, STATUS_TRUE);
							} else if(infoTT.indexOf("Add to Favorites</a>") != -1){
								Timber.d("Topic List being Tracked: FALSE");
								ctx.setFavoriteStatus(ctx.boardId, STATUS_FALSE);
							}
							
							Timber.d("Attempting to get Total Pages");
							String pagesTotalStr = "";
							// The page count is the text between " of " after the paginate marker
							// and the next </li>, so "Page 1 of 12</li>" gives 12. A missing
							// marker or unparsable number leaves pagesTotalStr empty and the count
							// falls back to 1.
							String strPages = "class=\"paginate\">";
							int pPos = infoTT.indexOf(strPages);
							if(pPos != -1){
								
								String PAGE_OF = " of ";
								
								pPos = infoTT.indexOf(PAGE_OF, pPos);
								int pLast = infoTT.indexOf("</li>",pPos);
								pagesTotalStr = infoTT.substring(pPos+PAGE_OF.length(), pLast).trim();
							
								try{
									retTotalPages = Integer.parseInt(pagesTotalStr);
									Timber.d("Total Pages SET to %s",retTotalPages);
								} catch(Exception ex){
									Timber.e(ex,"Total Page Cannot Parse: '%s'", pagesTotalStr);
									pagesTotalStr = "";
								}
							}
							
							if(pagesTotalStr==""){
								retTotalPages = 1;
								Timber.d("Total Pages DEFAULT to 1");
							}
							
							extTitle=true;
							extHeader=true;
						}
					}
					
					Timber.d("Getting retSub: <table class=\"board");
					// Cuts out the board table the same way as the header div, counting nested
					// <table tags; 8 is the length of </table>.
					idx = ret.indexOf("<table class=\"board");
					if(idx != -1){
						final String tTable = "<table";
						final String tTableEnd = "</table>";
						int openTables = 0;
						int tPos = idx+1;
						int tLast = 0;
						int pos = 0;
						
						while(pos==0){
							tLast = ret.indexOf(tTableEnd, tPos);
							tPos = ret.indexOf(tTable,tPos);
							while(tPos!=-1 && tPos < tLast){
								openTables++;
								tPos=ret.indexOf(tTable,tPos+1);
							}
							if(openTables==0){ //Closing table found
								pos = tLast + 8;
							} else if(tLast==-1){
								pos = tLast;
							}else{
								openTables--;
								tPos = tLast + 8;
								tLast = 0; 
								pos=0;
							}
						}
						Timber.d("Setting retSub: <table class=\"board");
						retFull.append( ret.substring(idx,pos) );
						extMsg=true;
					}
					
					Document doc = null;
					XPath xPath = XPathFactory.newInstance().newXPath();
					
					// Rows are parsed only when both the header div and the board table were
					// found; otherwise the task ends and the list shows the error text or a
					// no-data message.
					if(extTitle && extHeader && extMsg){
						retFull.append("</div>");
						Timber.d("Found Blocks for Title, Header, and Topics. Compacting Ret to String Builder");
					} else {
						Timber.w("Required vars not found while parsing board; extTitle: %s, extHeader: %s, extMsg: %s", extTitle, extHeader, extMsg);
						return null;
					}

					Timber.d("Initial DOC Eval");
					// Strict XML parsing is tried first; when the markup is not well-formed the
					// exception is logged and HtmlCleaner repairs it and builds the DOM instead.
					try {
						DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
						doc = documentBuilder.parse(new InputSource(new StringReader(retFull.toString()) ) );
					} catch(Exception ex){
						Timber.e(ex,"Initial DOC Failed");
					}
					
					String cleanerStr = "factory";
					if(doc==null){
						Timber.v("CLEANER INI");
						HtmlCleaner cleaner = new HtmlCleaner();
						Timber.v("CLEANER FIN");
						Timber.v("CREATING DOM");
						doc = new DomSerializer(cleaner.getProperties()).createDOM(cleaner.clean(retFull.toString()));
						Timber.v("FIN DOM");
						cleanerStr="htmlcleaner";
					}

					if(doc==null){
						return null;
					}

					Timber.d("PARSING DOC");
					NodeList trNodes;
					Timber.d("Starting Eval of Doc with: %s",cleanerStr);
					// Both parser paths query the same rows: every tr inside a tbody.
					if(cleanerStr.contentEquals("htmlcleaner")){
						trNodes = (NodeList)xPath.evaluate("//tbody/tr", doc, XPathConstants.NODESET);
					} else {
						trNodes = (NodeList)xPath.evaluate("//tbody/tr", doc, XPathConstants.NODESET);
					}
					Timber.d("Finishing Eval of Doc");
					Timber.d("Number of TRs in TBody: %s",trNodes.getLength());

					int readStatus;
                    String topicTitle, topicUrl, author, lastpost, topicNum;
					int icon, goToPostNum;

					// Each row's child nodes are read by position: 0 the status icon, 1 the title
					// link, 2 the author, 3 the post count, 4 the last-post link. The ThreadItem
					// is built when index 4 is reached, so a row with fewer children adds nothing,
					// and an exception in any cell skips only that row.
					for(int i=0;i<trNodes.getLength();i++){
						try {
							NodeList tdNodes = trNodes.item(i).getChildNodes();
							readStatus = ThreadItem.STATE_UNREAD;
                            topicTitle = topicUrl = author = lastpost = topicNum =  null;
							icon = ThreadItem.TYPE_DEFAULT; goToPostNum = -1;
							for(int j=0;j<tdNodes.getLength();j++){
								switch(j){
								case 0:
									// The icon cell's first child carries a class naming read
									// state and topic type. _read marks the topic read; _unread
									// marks it new and takes the jump post from that child's href,
									// the part from the last '#' with non-digits removed, so
									// "#p123" gives 123. A link without '#' or digits fails, is
									// logged and leaves -1. The type comes from the first matching
									// board_icon class, else default.
									if(tdNodes.item(j).getFirstChild().hasAttributes()){
										String TopicType;
										Node node = tdNodes.item(j).getFirstChild().getAttributes().getNamedItem("class");
										if(node != null){
											TopicType = node.getNodeValue();
											Timber.d("Topic Type: %s",TopicType);
											if(TopicType.contains("_read")){
												readStatus = ThreadItem.STATE_READ;
											} else if(TopicType.contains("_unread")){
												//Special code to get the 0 If link is found and determine user's goto post number
												try{
													Node lastPostLinkNode = tdNodes.item(j).getFirstChild().getAttributes().getNamedItem("href");
													if(lastPostLinkNode != null){
														String strLastPostLink = lastPostLinkNode.getNodeValue();
														int lastPostPostNumPos = strLastPostLink.lastIndexOf("#");
														goToPostNum = Integer.valueOf(strLastPostLink.substring(lastPostPostNumPos).replaceAll("[^\\d]", ""));
													}
												} catch(Exception ex){
													Timber.e(ex,"Failed to get the jump to post number from link");
												}
												readStatus = ThreadItem.STATE_NEW;
											}

											if(TopicType.contains("board_icon_archived")){
												icon = ThreadItem.TYPE_ARCHIVE;
											} else if(TopicType.contains("board_icon_poll")) {
												icon = ThreadItem.TYPE_POLL;
											} else if(TopicType.contains("board_icon_closed")) {
												icon = ThreadItem.TYPE_CLOSED;
											} else if(TopicType.contains("board_icon_sticky")) {
												icon = ThreadItem.TYPE_STICKY;
											} else {
												icon = ThreadItem.TYPE_DEFAULT;
											}
										}
									}
									break;
								case 1:
									// The title cell's first child is the link giving the thread
									// URL and title text.
									topicUrl = tdNodes.item(j).getFirstChild().getAttributes().getNamedItem("href").getNodeValue();
									topicTitle = tdNodes.item(j).getFirstChild().getTextContent();
									break;
								case 2:
									// The author text sits two levels down inside its cell.
									author = tdNodes.item(j).getFirstChild().getFirstChild().getTextContent();
									break;
								case 3:
									// The post count is the cell's raw text, passed to ThreadItem
									// as a string.
									topicNum = tdNodes.item(j).getTextContent();
									break;
								case 4:
									String nodelink = tdNodes.item(j).getFirstChild().getAttributes().getNamedItem("href").getNodeValue();
									Timber.i("nodelink: %s",nodelink);
									// The last-post link text is stored and formatted with the
									// user's time zone and chosen date pattern.
									lastpost = tdNodes.item(j).getFirstChild().getTextContent();
									
									ThreadItem threadItem = new ThreadItem(topicTitle, topicUrl);
									threadItem.readState = readStatus;
									threadItem.author = author;
									threadItem.setLastpost(lastpost,tz,dateFormat);
									threadItem.setPostCnt(topicNum);
									threadItem.setGoToPostNum(goToPostNum);
									threadItem.icon = icon;
									list.add(threadItem);
									
									Timber.d("Topic   : '%s'", topicTitle);
									Timber.d("TopicURL: '%s'", topicUrl);
									Timber.d("PostCnt : '%s'", topicNum);
									Timber.d("Author  : '%s'", author);
									Timber.d("LastPost: '%s'", lastpost);
									Timber.d("Icon    : '%s'", icon);
									
									break;
								}
							}
						} catch(Exception ex){
							Timber.e(ex,"Error trying to parse topic on board; url: %s, nth topic: %s",url,i);
						}
					}

				} catch(Exception ex) {
					// Any other failure ends parsing; rows already added to list are still shown.
					Timber.e(ex,"Error trying to parse board for url: %s",url);
				}

				// The outcome is carried in fields, so the returned value is only logged.
				return null;
		 	}

			/**
			 * Request URL, set in doInBackground and included in log messages.
			 */
			String url;
			/**
			 * Counts the task for the spinner and shows the loading text, or cancels when the
			 * fragment is already detached.
			 */
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if(isAdded()){
					this.ctx.setLoadingProgress(1);
					setEmptyText(ctx.getString(R.string.loading_data));
				} else {
					cancel(true);
				}
			}

			/**
			 * Undoes the task's +1 when cancelled, since onPostExecute does not run then.
			 */
			@Override
			protected void onCancelled (String result) {
				if(ctx != null)
					ctx.setLoadingProgress(-1);
			}

			/**
			 * The title is set once per activity and gets the search suffix in search mode; a
			 * missing title shows "Error" and stays unresolved so the next load tries again. The
			 * pager count is likewise set only by the first load that found one.
			 */
			@Override
			protected void onPostExecute(String result) {
				Timber.d("DownloadFile.onPostExecute(): Result: '%s'", result);
				if(isAdded() && ctx != null){
					if(ctx.topicNameStatus != STATUS_TRUE && title != null){
						if(!ctx.searchTerm.contentEquals("")) title += " [Search '"+ctx.searchTerm+"']";
						ctx.topicName.setText( Html.fromHtml(title) );
						new Handler().postDelayed(new Runnable() {
							@Override public void run() {
								ctx.topicName.setSelected(true);
							}
						}, 1500);

						ctx.topicNameStatus = STATUS_TRUE;
					}else if(ctx.topicNameStatus != STATUS_TRUE && title == null){
						ctx.topicName.setText("Error");
					}

					if(ctx.totalPagesStatus != STATUS_TRUE && retTotalPages > 0){
						ctx.mPagerAdapter.setPageCount(retTotalPages);
						ctx.setPageText();
						ctx.totalPagesStatus = STATUS_TRUE;
					}

					// With no rows the error text shows when there is one, else a no-data message.
					if(list.size()<1){
						if(errorText==null){
							setEmptyText("No Data to Display");
						} else {
							setEmptyText(errorText);
						}
					} else {
						setEmptyText("");
					}
					for(ThreadItem item : list){
						listAdapter.add(item);
					}
					list.clear();
					// Restores the saved scroll position only when the list has that many rows,
					// then clears it; jumpToPost 0 after a post scrolls to the top.
					if(jumpToPost>=0){
						ListView mView = getListView();
						ListAdapter aView = getListAdapter();
						if(mView!=null && aView!=null &&  aView.getCount()>jumpToPost) mView.setSelectionFromTop(jumpToPost, topPos);
						jumpToPost = -1; topPos = 0;
					}
					// Records the finish time in seconds for the refreshOnBack check in onResume.
					lastLoadPage = (int)(System.currentTimeMillis()/1000l);
				}

				// Runs even when detached; rebuilding the menu picks up the create-topic, favorite
				// and split-list state just parsed, and the spinner count drops by one.
				if(ctx != null){
					ctx.supportInvalidateOptionsMenu();
					ctx.setLoadingProgress(-1);
				}
			}
		}

		/**
		 * Row adapter for ThreadItem; themePos is read once at creation, so a theme change only
		 * shows in a new adapter.
		 */
		public class BoardArrayAdapter extends ArrayAdapter<ThreadItem> {
			private final Activity ctx;
			private final String themePos;
			public BoardArrayAdapter(Activity ctx) {
				super(ctx, R.layout.item_thread_row, new ArrayList<ThreadItem>());
				this.ctx = ctx;
				themePos = MyApplication.getThemePos();
			}

			/**
			 * Copies the rows into a new list for the saved-state bundle.
			 */
			public ArrayList<ThreadItem> exportData(){
				ArrayList<ThreadItem> list = new ArrayList<ThreadItem>();
				for(int i=0,il=getCount();i<il;i++){
					list.add( getItem(i) );
				}
				return list;
			}

			/**
			 * Replaces the current rows with the saved list.
			 */
			public void importData(ArrayList<ThreadItem> list){
				clear();
				for (ThreadItem next : list) {
					add(next);
				}
				notifyDataSetChanged();
			}

			/**
			 * Recycles rows through a ViewHolder in the view tag; the title colour is set only
			 * when a row is first inflated since it depends only on theme. Read rows get a dimmed
			 * icon (alpha 100 on theme "0", 50 on theme "1"), others full alpha. The icon comes
			 * from topic type and theme, with the blue variant marking new posts for poll, closed
			 * and default topics; archive and sticky ignore it.
			 */
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				View rowView = view;
				ViewHolder holder;
				ThreadItem item = getItem(position);

				if(rowView == null){
					rowView=ctx.getLayoutInflater().inflate(R.layout.item_thread_row, null);
					holder = new ViewHolder();
					holder.title = (TextView) rowView.findViewById(R.id.title);
					holder.author = (TextView) rowView.findViewById(R.id.author);
					holder.postCnt = (TextView) rowView.findViewById(R.id.postCnt);
					holder.lastpost = (TextView) rowView.findViewById(R.id.lastpost);
					holder.icon = (ImageView) rowView.findViewById(R.id.icon);
					
					if(themePos.contentEquals("0")){
						holder.title.setTextColor(ctx.getResources().getColor(R.color.white));
					} else if (themePos.contentEquals("1")){
						holder.title.setTextColor(ctx.getResources().getColor(R.color.black));
					}
					
					rowView.setTag(holder);
				} else {
					holder = (ViewHolder)rowView.getTag();
				}

				holder.title.setText(item.threadTitle);
				holder.author.setText(item.author);
				holder.postCnt.setText(item.getPostCntFmt());
				holder.lastpost.setText(item.lastpost_fmt);
				
				if (item.readState==ThreadItem.STATE_READ){
					if(themePos.contentEquals("0")){
						holder.icon.setAlpha(100);
					} else if (themePos.contentEquals("1")){
						holder.icon.setAlpha(50);
					}
				} else {
					holder.icon.setAlpha(255);
				}

				boolean unread=false;
				if (item.readState==ThreadItem.STATE_NEW){
					unread=true;
				}
				
				if(themePos.contentEquals("0")){
					if(item.icon == ThreadItem.TYPE_ARCHIVE){
						holder.icon.setImageResource(R.drawable.ic_zippage_white);
					} else if(item.icon == ThreadItem.TYPE_POLL){
						if(unread){
							holder.icon.setImageResource(R.drawable.ic_vote_page_blue);
						} else {
							holder.icon.setImageResource(R.drawable.ic_vote_page_white);
						}
					} else if(item.icon == ThreadItem.TYPE_CLOSED){
						if(unread){
							holder.icon.setImageResource(R.drawable.ic_lock_page_blue);
						} else {
							holder.icon.setImageResource(R.drawable.ic_lock_page_white);
						}
					} else if(item.icon == ThreadItem.TYPE_STICKY){
						holder.icon.setImageResource(R.drawable.ic_bang_page_white);
					} else {
						if (unread){
							holder.icon.setImageResource(R.drawable.ic_blank_page_blue);
						} else {
							holder.icon.setImageResource(R.drawable.ic_blank_page_white);
						}
					}
				} else if (themePos.contentEquals("1")) {
					if(item.icon == ThreadItem.TYPE_ARCHIVE){
						holder.icon.setImageResource(R.drawable.ic_zippage_black);
					} else if(item.icon == ThreadItem.TYPE_POLL){
						if(unread){
							holder.icon.setImageResource(R.drawable.ic_vote_page_blue);
						} else {
							holder.icon.setImageResource(R.drawable.ic_vote_page_black);
						}
					} else if(item.icon == ThreadItem.TYPE_CLOSED){
						if(unread){
							holder.icon.setImageResource(R.drawable.ic_lock_page_blue);
						} else {
							holder.icon.setImageResource(R.drawable.ic_lock_page_black);
						}
					} else if(item.icon == ThreadItem.TYPE_STICKY){
						holder.icon.setImageResource(R.drawable.ic_bang_page_black);
					} else {
						if (unread){
							holder.icon.setImageResource(R.drawable.ic_blank_page_blue);
						} else {
							holder.icon.setImageResource(R.drawable.ic_blank_page_black);
						}
					}
				}
				return rowView;
			}

			/**
			 * Child views of one row, kept so binding does not repeat findViewById.
			 */
			private class ViewHolder {
				protected TextView title;
				protected TextView author;
				protected TextView postCnt;
				protected TextView lastpost;
				protected ImageView icon;
			}
		}
	}

	/**
	 * Headless fragment that owns the progress dialog and starts BoardAction tasks, which fetch
	 * the current activity through getActivity whenever they need it.
	 */
	public static class TaskFragment extends Fragment {
		/**
		 * Action codes passed to startAction.
		 */
		public static final int ACT_REMOVE_FAV = 1;
		public static final int ACT_ADD_FAV = 2;
		public static final int ACT_POST_MESSAGE = 3;

		/**
		 * Created on the first progress message and shown modally; dismissed and cleared when an
		 * action finishes or the fragment detaches.
		 */
		public ProgressDialog progressDialog;

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
		}

		/**
		 * The dialog belongs to the activity it was created with, so it is closed on detach; a
		 * later progress message creates a new one for the new activity.
		 */
		@Override
		public void onDetach() {
			closeProgressDialog();
			super.onDetach();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Retaining keeps this instance and its running tasks across configuration changes;
			// the activity finds it again by tag in onCreate.
			setRetainInstance(true);
		}

		public void startAction( String boardId, int act) {
			BoardAction fdl = new BoardAction(boardId, act);
			fdl.execute();
		}

		/**
		 * Does nothing while detached, since there is no activity to show the dialog in.
		 */
		private void setProgressDialog(String msg){
			if(!isAdded()){ return; }
			if(progressDialog == null){
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(false);
			}
			progressDialog.setMessage(msg);
			if(!progressDialog.isShowing()){
				progressDialog.show();
			}
		}
		private void closeProgressDialog(){
			if(progressDialog!=null){
				progressDialog.dismiss();
				progressDialog = null;
			}
		}

		/**
		 * Runs one action for one board: favorite changes return SUCCESS or FAILURE, a topic post
		 * returns one of the POST_ codes, and errorStr holds text for the error toast.
		 */
		public class BoardAction extends AsyncTask<Void, String, Integer> {
			private static final String URL_BOARD_POST = "/ajax/forum_post_topic";
			static final int FAILURE = 0;
			static final int SUCCESS = 1;
			static final int POST_SUCCESS = 2;
			static final int POST_NO_ID = 3;
			static final int POST_NO_UID = 4;
			static final int POST_ERROR = 5;
			static final int POST_ERROR_CONN = 6;
			static final int POST_ERROR_UNKN = 7;
			int action;
			final String boardId;
			String errorStr;

			public BoardAction(String boardId, int act){
				this.action = act;
				this.boardId = boardId;
				errorStr = "";
			}

			@Override
			protected Integer doInBackground(Void... params) {
				// Looks up the activity when the task runs, so a recreated one is used; with no
				// activity the result is FAILURE.
				BoardActivity ctx = (BoardActivity)getActivity();
				int result = FAILURE;
				if(ctx == null || action == -1) return result;

				// Add and remove post the action and the user's online key to the board path with
				// /boards/ swapped for /boardaction/; success is read only from the confirmation
				// sentence in the reply, so any other reply, including a failed request, gives
				// FAILURE.
				if (action==ACT_ADD_FAV){
					User ginfo = new User(ctx);
					String url = "https://gamefaqs.gamespot.com"+(ctx.boardUrl.replaceFirst("^/boards/", "/boardaction/"));

					HashMap<String, String> postData = new HashMap<String, String>();
					postData.put("action","addfav");
					postData.put("key",ginfo.getOnlineKey());

					HttpGfRequest httpRose = new HttpGfRequest(ctx);
					String data = httpRose.sendPost(url, postData);
					if(data != null){
						if (data.indexOf("p>This board has been added to your favorites</p>") != -1){
							result = BoardAction.SUCCESS;
						}
					}
				}
				else if (action==ACT_REMOVE_FAV){
					User ginfo = new User(ctx);
					String url = "https://gamefaqs.gamespot.com"+(ctx.boardUrl.replaceFirst("^/boards/", "/boardaction/"));

					HashMap<String, String> postData = new HashMap<String, String>();
					postData.put("action","remfav");
					postData.put("key",ginfo.getOnlineKey());

					HttpGfRequest httpRose = new HttpGfRequest(ctx);
					String data = httpRose.sendPost(url, postData);
					if(data != null){
						if (data.indexOf("p>This board has been removed from your favorites</p>") != -1){
							result = BoardAction.SUCCESS;
						}
					}
				}
				else if (action==ACT_POST_MESSAGE){

					// Posting first loads the basic settings page to refresh the stored online
					// key, then sends the topic with that key. Each publishProgress message
					// updates the modal progress dialog.
					this.publishProgress("Initializing Post Request");

					HttpGfRequest httpRose = new HttpGfRequest(ctx);
					String reqStr = "https://gamefaqs.gamespot.com/user/settings_basic";
					String respStr = httpRose.sendPost(reqStr);
					HashMap<String, String> settings = GfSettings.processSource(respStr);
					User ginfo = new User(ctx);
					// When the settings page yields no key, the previously stored one is used.
					if(settings.get("keyOnline")!=null) ginfo.setOnlineKey( settings.get("keyOnline") );

					String key = ginfo.getOnlineKey();
					UserObj dbUser = ctx.dbAdapter.getUser(ginfo.getGfUsername(), false);
					if (dbUser != null) {
						String[] sigArr = ctx.dbAdapter.getSingleSig(dbUser);
						String text = sigArr[0];
						int textId = Integer.parseInt(sigArr[1]);
					}
					reqStr = "https://gamefaqs.gamespot.com"+URL_BOARD_POST;

					HashMap<String, String> postData = new HashMap<String, String>();
					// Title and message are read from the editor fields at send time; onPreExecute
					// disabled those fields so they cannot be edited meanwhile.
					postData.put("board",boardId);
					postData.put("topic",ctx.postTopicTitle.getText().toString());
					postData.put("flair","1");
					postData.put("poll","{}");
					postData.put("message",ctx.postMsg.getText().toString());
					postData.put("override","0");
					postData.put("key",key);
					postData.put("is_wysiwyg","1");
					this.publishProgress("Sending Post Request");
					respStr = httpRose.sendPost(reqStr, postData);
					// A null reply means the connection failed; the request's response text
					// becomes the error.
					if (respStr == null) {
						errorStr = httpRose.respStr;
						return POST_ERROR_CONN;
					}

					try{
						this.publishProgress("Received Response");
						// The reply is JSON: success comes from ResponsePost.isSuccess, otherwise
						// its status_text becomes the error, and a reply that does not parse gives
						// POST_ERROR_UNKN.
						Gson gson = new Gson();
						ResponsePost resp = gson.fromJson(respStr, ResponsePost.class);
						if(resp.isSuccess()){
							Timber.d("Success Post");
							this.publishProgress("Post Success");
							result = BoardAction.POST_SUCCESS;
						} else {
							errorStr = resp.status_text;
							result = BoardAction.POST_ERROR;
						}
					} catch (Exception ex) {
						Timber.e(ex, "Error trying to handle post response");
						errorStr = "Cannot parse response";
						if(errorStr=="") errorStr = "Unknown";
						result = POST_ERROR_UNKN;
					}
				}
				return result;
			}

			/**
			 * Counts the task for the spinner and, for a post to the board on screen, locks the
			 * editor until the result arrives.
			 */
			@Override
			protected void onPreExecute() {
				BoardActivity ctx = (BoardActivity)getActivity();
				if(ctx!=null) ctx.setLoadingProgress(1);

				if(action==ACT_POST_MESSAGE && ctx!=null && boardId.contentEquals(ctx.boardId) ){
					ctx.postTopicTitle.setEnabled(false);
					ctx.postMsg.setEnabled(false);
					ctx.postBtn.setEnabled(false);
					ctx.cancelBtn.setEnabled(false);
				}
			}

			@Override
			protected void onProgressUpdate(String... values) {
				if(values.length>0){
					setProgressDialog(values[0]);
				}
			}

			/**
			 * Closes the progress dialog first. A favorite success updates the state through
			 * setFavoriteStatus and shows a toast; the menu rebuild at the end swaps the star.
			 */
			@Override
			protected void onPostExecute(Integer result) {
				Timber.d("onPostExecute(%s)",result);
				BoardActivity ctx = (BoardActivity)getActivity();
				closeProgressDialog();

				if(action==ACT_ADD_FAV){
					if (result == BoardAction.SUCCESS && ctx != null){
						Timber.d("Setting favoriteStatus to TRUE");
						ctx.setFavoriteStatus(boardId, STATUS_TRUE);
						Toast.makeText(ctx.getApplicationContext(), R.string.favorite_added, Toast.LENGTH_SHORT).show();
					}
				} else if(action==ACT_REMOVE_FAV){
					if (result == BoardAction.SUCCESS  && ctx != null){
						Timber.d("Setting favoriteStatus to FALSE");
						ctx.setFavoriteStatus(boardId, STATUS_FALSE);
						Toast.makeText(ctx.getApplicationContext(), R.string.favorite_removed, Toast.LENGTH_SHORT).show();
					}
				} else if(action==ACT_POST_MESSAGE) {
					Timber.d("action: ACT_POST_MESSAGE");
					// For the board still shown, success hides and clears the editor, moves to
					// page 0 and reloads it with jumpToPost 0 and lastLoadPage -1 so the list
					// starts from the top; when no page-0 fragment is registered nothing is
					// reloaded.
					if (result == BoardAction.POST_SUCCESS && ctx != null){
						if(boardId.contentEquals(ctx.boardId)){
							Timber.d("Post Successful; Now removing postDialog and reloading Page");
							ctx.postDialog.setVisibility(View.GONE);
							ctx.postTopicTitle.setEnabled(false);
							ctx.postMsg.setEnabled(false);
							ctx.postTopicTitle.setText("");
							ctx.postMsg.setText("");

							ctx.mPager.setCurrentItem(0);
							BoardFragment mfrag = (BoardFragment) ctx.mPagerAdapter.getRegisteredFragment(0);
							if (mfrag != null){
								mfrag.jumpToPost = 0;
								mfrag.lastLoadPage = -1;
								mfrag.loadPage();
							}
						}

						Timber.d("Showing Message 'Post Successful'");
						Toast.makeText(ctx.getApplicationContext(), "Post Successful", Toast.LENGTH_SHORT).show();
					} else if(result != BoardAction.POST_SUCCESS && ctx != null){
						if(boardId.contentEquals(ctx.boardId)){
							ctx.postTopicTitle.setEnabled(true);
							ctx.postMsg.setEnabled(true);
							ctx.postBtn.setEnabled(true);
							ctx.cancelBtn.setEnabled(true);
						}
						Toast.makeText(ctx.getApplicationContext(), "Error: " + errorStr, Toast.LENGTH_LONG).show();
					}
				}

				// Only favorite actions end with FAILURE while an activity is present, so this
				// generic toast covers them.
				if (result == BoardAction.FAILURE && ctx != null){
					Toast.makeText(ctx.getApplicationContext(), R.string.FAILED_ACTION, Toast.LENGTH_SHORT).show();
				}

				// Balances the +1 from onPreExecute and rebuilds the menu from the updated state.
				if(ctx!=null){
					ctx.setLoadingProgress(-1);
					ctx.supportInvalidateOptionsMenu();
				}
			}
		}// end BoardAction Async task class
	}
}
