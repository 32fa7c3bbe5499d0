/*
 * Displays one forum topic as a swipeable set of pages and lets the user reply, quote, edit,
 * delete, report, track the topic and vote in its poll. ThreadActivity holds topic-wide state that
 * the nested classes read and write directly: the board and topic ids parsed from the url, and the
 * post, topic, favourite and page-count status flags. Each page is a ThreadFragment made by
 * ViewPagerAdapter. Its DownloadFile task fetches the page HTML, cuts out the header, poll and
 * post table, and turns them into PollItem and PostItem rows. On the UI thread it fills the
 * fragment's ThreadArrayAdapter and updates the activity's title, page count and jump targets.
 * User actions go through the retained TaskFragment, whose ThreadAction tasks post forms to the
 * site and then reach the current activity through getActivity() to update the form, reload a page
 * or refresh the poll.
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
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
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
import com.ixnenor.gameflux.model.ResponseAction;
import com.ixnenor.gameflux.model.ResponsePost;
import com.ixnenor.gameflux.utils.SourceParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.SimpleHtmlSerializer;
import org.htmlcleaner.TagNode;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Shows one topic as a ViewPager of pages, one ThreadFragment per page, plus the reply form and
 * per-post context actions. Intent extras read: "url", "title", KEY_GOTO_LASTPOST,
 * KEY_GOTO_POSTNUM, KEY_TOTAL_POSTCOUNT and "VAR_SWITCH_TO_DEFAULT". The status fields use
 * STATUS_INI for "not known yet", and topicNameStatus and totalPagesStatus use STATUS_TRUE once
 * set.
 */
public class ThreadActivity extends GfFragmentActivity {

    /**
     * KEY_GOTO_LASTPOST asks to open on the final page and scroll to its last row.
     * KEY_GOTO_POSTNUM names a 1-based post number to scroll to. KEY_TOTAL_POSTCOUNT lets onCreate
     * size the pager before any page has downloaded. The other extras are read with literal keys.
     */
    public static final java.lang.String KEY_GOTO_LASTPOST = "GoToLastPost";
    public static final java.lang.String KEY_GOTO_POSTNUM = "GoToPostNum";
    public static final java.lang.String KEY_TOTAL_POSTCOUNT = "TotalPostCount";
    /**
     * Shared status codes. STATUS_ARCHIVED and STATUS_CLOSED are only stored in topicStatus. For
     * favoriteStatus, any value other than STATUS_INI puts the star in the action bar, and only
     * STATUS_TRUE shows the filled icon.
     */
    private static final int STATUS_TRUE = 1;
    private static final int STATUS_FALSE = 0;
    private static final int STATUS_ARCHIVED = 2;
    private static final int STATUS_CLOSED = 3;
    private static final int STATUS_INI = -1;
    /**
     * Post number to scroll to once its page has loaded; -1 or 0 means none. onCreate requests the
     * page, and DownloadFile repeats the request and resets this to -1 after scrolling on the
     * matching page.
     */
    private int gotoPostNum = -1;
    /**
     * Set from the intent, or after a successful new post so the reload lands on the newest post.
     * DownloadFile clears it only when the task for the final page has scrolled to its last row.
     */
    private boolean gotoLastPost;
    /**
     * Used only in onCreate to estimate the page count before the first download reports the real
     * one.
     */
    private int totalPostCount = 0;
    /**
     * STATUS_TRUE once a downloaded header shows a post link. STATUS_FALSE when it doesn't, when
     * the topic is gone or 404, or after closing the topic. It gates the Post Reply menu item, the
     * Quote context entry, and whether the reply form can be opened.
     */
    private int createPostStatus;
    /**
     * Set by each header parse to STATUS_ARCHIVED, STATUS_CLOSED or STATUS_TRUE. Archived topics
     * get no report entries in the context menu.
     */
    private int topicStatus;
    /**
     * Tracking state for the current user. STATUS_INI hides the star and makes star taps do
     * nothing. onResume reads it from the database, and setFavoriteStatus changes it after
     * downloads and track actions.
     */
    private int favoriteStatus;
    /**
     * Becomes STATUS_TRUE after the first downloaded page sets the pager's page count, so later
     * pages don't reset it. It is put back to STATUS_INI before a reload that must re-read the
     * count, such as after posting.
     */
    private int totalPagesStatus;
    /**
     * STATUS_TRUE once the title is on screen, which makes later downloads skip the title regex.
     * It is saved across recreation so the saved title can be shown at once.
     */
    private int topicNameStatus;
    /**
     * Parsed from threadUrl as strings. Every database call parses them to int inside a try, so a
     * null or non-numeric id is logged rather than thrown.
     */
    private String threadId;
    private String boardId;
    /**
     * Site-relative topic path. The site host is prefixed to it for page downloads, browser
     * viewing, poll votes and poll results.
     */
    private String threadUrl;
    private String threadTitle;
    /**
     * Filled from the tapped post's view tags in onCreateContextMenu, and read by
     * onContextItemSelected for the same menu.
     */
    private String contextPostAuthor;
    private String contextPostId;
    private ViewPager mPager;
    private ViewPagerAdapter mPagerAdapter;
    /**
     * Count of downloads and actions in flight. setLoadingProgress keeps the title-bar spinner
     * visible while it is above zero.
     */
    private int activeTasks;
    /**
     * Menu from the last onCreateOptionsMenu, kept so onKeyUp can open the overflow submenu from
     * the hardware menu key.
     */
    private Menu mainMenu;
    /**
     * postBtn's label doubles as the form's mode: 'Post' sends a reply and 'Post Edit' saves an
     * edit. Its MENU_ITEM_ID tag holds the id of the post under edit, set by the ACT_EDIT_POST
     * task.
     */
    private Button postBtn;
    private Button cancelBtn;
    private EditText postMsg;
    /**
     * Container of the reply form. Being visible means the form is open, which onBackPressed and
     * the Post Reply item check.
     */
    private LinearLayout postDialog;
    private DbAdapter dbAdapter;
    /**
     * Format buttons that wrap the current selection in tags. They are enabled only while postMsg
     * has focus.
     */
    private Button btnBold;
    private Button btnItalic;
    private Button btnSpoiler;
    private Button btnCite;
    private Button btnQuote;
    private Button btnCode;
    /**
     * Jump buttons to the first and last page. setPageText dims and disables each one on its own
     * end page.
     */
    private ImageView firstBtn;
    private ImageView lastBtn;
    private TextView pageNum;
    private TextView topicName;
    /**
     * Drawer pieces, package-private and wired in onCreate. The toggle comes from the slide menu
     * adapter.
     */
    DrawerLayout mDrawerLayout;
    ListView mDrawerList;
    ActionBarDrawerToggle mDrawerToggle;
    SlideMenuListAdapter mSlideMenuAdapter;
    // Fragments
    private TaskFragment mTaskFragment;

    /**
     * Shows the swipe tutorial dialog unless the user opted out. The flag lives in the private
     * 'GFPrefs' preferences, where the default 1 means show. Only the negative button writes 0,
     * and both buttons dismiss the dialog. The method is static and works with any Context passed
     * in.
     */
    public static void showTutorial(Context ctx) {
        final Context context = ctx;
        final SharedPreferences tinyDB = context.getSharedPreferences("GFPrefs", Context.MODE_PRIVATE);
        int show_swipe_dialog = tinyDB.getInt("SHOW_SWIPE_DIALOG", 1);
        if (show_swipe_dialog == 1) {
            final DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE: //Don't show again
                            // commit writes at once, so the next call sees 0 and returns without
                            // showing the dialog.
                            tinyDB.edit().putInt("SHOW_SWIPE_DIALOG", 0).commit();
                            break;
                    }
                    dialog.dismiss();
                }
            };
            //Show an AlertDialog Explaining how to swipe
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(R.string.DIALOG_TUTORIAL_TITLE_SWIPE)
                    .setMessage(R.string.DIALOG_TUTORIAL_MSG_SWIPE)
                    .setCancelable(true)
                    .setNegativeButton(R.string.DIALOG_TUTORIAL_CHECKBOX_DONTSHOW, clickHandler)
                    .setPositiveButton(R.string.DIALOG_TUTORIAL_BUTTON_CLOSE, clickHandler);
            //Show Dialog
            alert.create().show();
        }
    }

    // Overriding
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and before setContentView so the
        // inflated views use it.
        setTheme(MyApplication.getThemeId());
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, because the platform refuses
        // feature requests once content is added. This enables the indeterminate spinner that
        // setLoadingProgress toggles.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_thread);
        // Adding zero applies the current count of zero, which hides the spinner before any task
        // starts.
        this.setLoadingProgress(0);
        final SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(this);
        //Setup ActionBar
        getActionBar().setDisplayShowTitleEnabled(true);
        this.setTitle("Topic");
        //Setup District Views
        pageNum = (TextView) findViewById(R.id.pageNum);
        topicName = (TextView) findViewById(R.id.topicName);
        //Setup Instance Vars
        gotoLastPost = false;
        gotoPostNum = -1;
        totalPostCount = 0;

        dbAdapter = ((MyApplication) getApplication()).getDbAdapter();
        //Setup ViewPager and Slide Menu Items
        mPager = (ViewPager) findViewById(R.id.pager);
        // The adapter starts at one page. The intent's post count, the saved state or the first
        // download resizes it through setPageCount.
        mPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // Every page change refreshes the 'n / total' label and the dimmed state of the first/last
        // buttons.
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                setPageText(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        //Setup Slide Menu
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setTag(R.id.SlideMenuTag, -1);
        mDrawerList = (ListView) findViewById(R.id.listview_drawer);

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // SlideMenuListAdapter provides both the drawer rows and the toggle. The toggle is
        // registered as the drawer listener so the home icon follows the drawer's open state.
        mSlideMenuAdapter = new SlideMenuListAdapter(ThreadActivity.this, mDrawerLayout, getActionBar(), ((MyApplication) getApplication()).getDbAdapter());
        mDrawerList.setAdapter(mSlideMenuAdapter);
        mDrawerList.setOnItemClickListener(mSlideMenuAdapter.new SlideMenuItemClickListener());
        //Setup Toggler
        mDrawerToggle = mSlideMenuAdapter.getActionBarDrawerToggle();
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // First page button
        firstBtn = (ImageView) findViewById(R.id.firstPage);
        firstBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(getBaseContext(), R.string.navigation_first, Toast.LENGTH_SHORT).show();
                // Page index 0 is the first page; setPageText then dims this button through the
                // page change listener.
                mPager.setCurrentItem(0);
            }
        });
        // Last page button
        lastBtn = (ImageView) findViewById(R.id.lastPage);
        lastBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(getBaseContext(), R.string.navigation_last, Toast.LENGTH_SHORT).show();
                // The last index is count - 1. Until a page count is known the adapter reports one
                // page, so this stays on index 0.
                mPager.setCurrentItem(mPagerAdapter.getCount() - 1);
            }
        });
        //Post Views
        postDialog = (LinearLayout) findViewById(R.id.postDialog);
        postMsg = (EditText) findViewById(R.id.eTxtName);
        postBtn = (Button) findViewById(R.id.postBtn);
        cancelBtn = (Button) findViewById(R.id.cancelBtn);

        btnBold = (Button) findViewById(R.id.btnBold);
        btnItalic = (Button) findViewById(R.id.btnItalic);
        btnSpoiler = (Button) findViewById(R.id.btnSpoiler);
        btnCite = (Button) findViewById(R.id.btnCite);
        btnQuote = (Button) findViewById(R.id.btnQuote);
        btnCode = (Button) findViewById(R.id.btnCode);

        // Uses the 'postTextSize' preference, falling back to the integer resource.
        // ThreadArrayAdapter reads the same key for message rows, so both sizes match.
        postMsg.setTextSize(mPref.getInt("postTextSize", getResources().getInteger(R.integer.postTextSize)));

        // The label is reset to 'Post' here and later compared with 'Post Edit' to choose the
        // action, so these literal strings must stay in step with the task code that sets them.
        postBtn.setText("Post");
        postBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty message is rejected with a toast before any dialog or network work
                // happens.
                if (postMsg.getText().length() < 1) {
                    Toast.makeText(getApplicationContext(), "Topic Message cannot be blank", Toast.LENGTH_LONG).show();
                } else {
                    final int action;
                    // 'Post Edit' sends the saved edit for the post id tagged on postBtn; any
                    // other label sends a new reply.
                    if (postBtn.getText().toString().contentEquals("Post Edit")) {
                        action = TaskFragment.ACT_POST_EDIT;
                    } else {
                        action = TaskFragment.ACT_POST_MESSAGE;
                    }
                    // The 'postConfirmation' preference, on by default, decides whether a confirm
                    // dialog comes first. It shows the user name that will post.
                    boolean confirmBeforePost = mPref.getBoolean("postConfirmation", true);
                    if (confirmBeforePost) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
                        alert.setTitle(R.string.POST_CONFIRMATION);
                        alert.setMessage(Html.fromHtml(
                                getString(R.string.ASK_SUBMIT_POST) +
                                        "<br><br><font size='1'>Posting as <b>" + new User(v.getContext()).getGfUsername() + "</b></font>")
                        );
                        // Theme position '1' gets the blue compose icon; every other theme gets
                        // the plain one.
                        if (MyApplication.getThemePos().contentEquals("1")) {
                            alert.setIcon(R.drawable.ic_compose_blue);
                        } else {
                            alert.setIcon(R.drawable.ic_compose);
                        }
                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // boardId and threadId are read when OK is pressed, not when the
                                // dialog is built, so they reflect the topic shown at that moment.
                                startAction(boardId, threadId, action);
                            }
                        });
                        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                        alert.show();
                    } else {
                        startAction(boardId, threadId, action);
                    }
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closing the form keeps a reply draft but clears edit text and resets the label.
                // Reopening through Post Reply then starts a reply rather than resending an edit.
                postMsg.setEnabled(false);
                postDialog.setVisibility(View.GONE);
                //If EDITING a post and not just replying here, clear out the text
                if (postBtn.getText().toString().contentEquals("Post Edit")) {
                    postMsg.setText("");
                    postBtn.setText("Post");
                }
            }
        });

        // Format buttons follow the focus of the message box, because the handler below acts only
        // while it is focused.
        postMsg.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                btnBold.setEnabled(hasFocus);
                btnItalic.setEnabled(hasFocus);
                btnSpoiler.setEnabled(hasFocus);
                btnCite.setEnabled(hasFocus);
                btnQuote.setEnabled(hasFocus);
                btnCode.setEnabled(hasFocus);
            }
        });
        // One handler serves all six format buttons and picks the tag from the clicked button's
        // id. Exceptions from the selection edits are logged and the text is left as it stands.
        View.OnClickListener bListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (postMsg.isFocused()) {
                    try {
                        int s = postMsg.getSelectionStart();
                        int e = postMsg.getSelectionEnd();
                        String tag = "";
                        if (v.getId() == R.id.btnBold) {
                            tag = "b";
                        } else if (v.getId() == R.id.btnItalic) {
                            tag = "i";
                        } else if (v.getId() == R.id.btnSpoiler) {
                            tag = "s";
                        } else if (v.getId() == R.id.btnCite) {
                            tag = "cite";
                        } else if (v.getId() == R.id.btnQuote) {
                            tag = "quote";
                        } else if (v.getId() == R.id.btnCode) {
                            tag = "code";
                        }
                        if (tag.length() > 0) {
                            // The closing tag goes in at e first, so inserting at s doesn't shift
                            // e. Example: selection 3..7 with 'b' puts '</b>' at 7 and then '<b>'
                            // at 3, leaving the chosen text between the tags.
                            postMsg.getText().insert(e, "</" + tag + ">");
                            postMsg.getText().insert(s, "<" + tag + ">");
                            //if their start and end are the same, the selection is empty. so just moving the cursor between the tags you just inserted for them
                            if (s == e) {
                                try {
                                    // Example: cursor at 5 with tag 'b' makes '<b>' fill 5..7, so
                                    // the new cursor at 5 + 2 + 1 = 8 sits just after the opening
                                    // tag.
                                    postMsg.setSelection(s + 2 + tag.length());
                                } catch (Exception ce) {
                                    Timber.e(ce, "Moving cursor");
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Timber.e(ex, "Setting up cursor");
                    }
                }
            }
        };
        btnBold.setOnClickListener(bListener);
        btnItalic.setOnClickListener(bListener);
        btnSpoiler.setOnClickListener(bListener);
        btnCite.setOnClickListener(bListener);
        btnQuote.setOnClickListener(bListener);
        btnCode.setOnClickListener(bListener);
        //Get Topic URL
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            threadUrl = bundle.getString("url");
            threadTitle = bundle.getString("title");
            gotoLastPost = bundle.getBoolean(KEY_GOTO_LASTPOST, false);
            gotoPostNum = bundle.getInt(KEY_GOTO_POSTNUM, -1);
            Timber.d("Received KEY_GOTO_POSTNUM: " + gotoPostNum);
            totalPostCount = bundle.getInt(KEY_TOTAL_POSTCOUNT, 0);
            Timber.d("Received KEY_TOTAL_POSTCOUNT: " + totalPostCount);
            // A known post count sizes the pager at once. The values are floats so the division
            // isn't truncated. Example: 45 posts at 20 per page gives ceil(2.25) = 3 pages, where
            // integer division would give 2.
            if (totalPostCount > 0) {
                float postCountF = totalPostCount;
                float postPerPage;
                try {
                    User u = new User(this);
                    postPerPage = u.getPostsPerP();
                    int totalPages = (int) Math.ceil(postCountF / postPerPage);
                    mPagerAdapter.setPageCount(totalPages);
                } catch (NumberFormatException nfe) {
                    // If reading posts-per-page fails, the pager keeps its current count, which is
                    // one page on a fresh start.
                    Timber.e(nfe, "Failed in parsing SETTINGS_MSGP");
                }

                // Jumps are requested now against the estimated count. DownloadFile repeats them
                // once the real count is known and then scrolls to the row.
                if (gotoLastPost) {
                    goToLastPage();
                } else if (gotoPostNum > 0) {
                    float gotoPostNumf = gotoPostNum;
                    try {
                        User u = new User(this);
                        float postsPerP = u.getPostsPerP();
                        // Example: post 41 at 20 per page gives ceil(2.05) = 3, so index 2 is
                        // requested; goToPage clamps it if the pager has fewer pages.
                        int pageToLoad = (int) Math.ceil(gotoPostNumf / postsPerP);
                        Timber.d("Page to load to jump:" + pageToLoad + ", gotoPostNum:" + gotoPostNum + ", getPostsPerP():" + u.getPostsPerP());
                        goToPage(pageToLoad - 1);
                    } catch (NumberFormatException nfe) {
                        Timber.e(nfe, "Failed to parse gotopostnum and figure out what page to load");
                    }
                }
            }
            User currentUserObj = new User(this);
            // The switch happens only when a non-empty user who is not the default is logged in
            // and the default user's record exists. The extra is removed first so a recreated
            // activity doesn't switch again.
            boolean needToSwitch = bundle.getBoolean("VAR_SWITCH_TO_DEFAULT", false);
            if (needToSwitch && (!currentUserObj.getGfUsername().contentEquals("") && !currentUserObj.isCurrentUserDefault())) {
                getIntent().removeExtra("VAR_SWITCH_TO_DEFAULT");
                DbAdapter dbAdapter = ((MyApplication) getApplication()).getDbAdapter();
                UserObj defaultUserObj = dbAdapter.getUser(currentUserObj.getDefaultUser(), true);
                if (defaultUserObj != null) {
                    Timber.d("Switching to Default User: '" + defaultUserObj.gfUser + "'");
                    currentUserObj.switchLogin(defaultUserObj);
                    Toast.makeText(this, "Switching to Default User", Toast.LENGTH_SHORT).show();
                    refreshScreen();
                }
            }
        }
        if (threadUrl != null) {
            Timber.d("Parsing URL for threadId and BoardId: " + threadUrl);
            // Example: '/boards/123-some-board/456' gives boardId '123' and threadId '456'. Both
            // are nulled before matching, so a url of another shape leaves them null.
            Pattern r = Pattern.compile("/boards/([0-9]+)-(.*?)/([0-9]+)");
            Matcher m = r.matcher(threadUrl);
            boardId = null;
            threadId = null;
            if (m.find()) {
                boardId = m.group(1);
                threadId = m.group(3);
            }
            Timber.d("Parsed URL results; boardId:" + boardId + " ,threadId:" + threadId);
        }
        //Get saved variables from a device rotate or change
        if (savedInstanceState != null) {
            // Values from a fresh intent win over saved ones. Saved ids and title fill in only
            // when the intent carried none.
            if (threadUrl == null) {
                threadUrl = savedInstanceState.getString("threadUrl");
                threadId = savedInstanceState.getString("threadId");
                boardId = savedInstanceState.getString("boardId");
            }
            createPostStatus = savedInstanceState.getInt("createPostStatus", STATUS_INI);
            topicStatus = savedInstanceState.getInt("topicStatus", STATUS_INI);
            topicNameStatus = savedInstanceState.getInt("topicNameStatus", STATUS_INI);
            if (threadTitle == null) {
                threadTitle = savedInstanceState.getString("threadTitle");
            }
            totalPagesStatus = savedInstanceState.getInt("totalPagesStatus", STATUS_INI);
            // The page count is restored before the pager position, so setCurrentItem can reach
            // pages past the first.
            mPagerAdapter.setPageCount(savedInstanceState.getInt("totalPages", 1));
            // Slot order matches onSaveInstanceState: message box enabled, post button enabled,
            // cancel button enabled, form visible. The draft text follows in a one-slot string
            // array.
            boolean[] pdV = savedInstanceState.getBooleanArray("postDialogVis");
            postMsg.setEnabled(pdV[0]);
            postBtn.setEnabled(pdV[1]);
            cancelBtn.setEnabled(pdV[2]);
            postDialog.setVisibility(pdV[3] ? View.VISIBLE : View.GONE);

            String[] pdVal = savedInstanceState.getStringArray("postDialogVal");
            postMsg.setText(pdVal[0]);
            int currentPage = savedInstanceState.getInt("currPage", -1);
            int currentPost = savedInstanceState.getInt("currPost", -1);
            int currentTopPos = savedInstanceState.getInt("currTopPos", 0);
            // The scroll position is restored here only when the page fragment is already
            // registered and its list has enough rows. Otherwise nothing is restored at this
            // point.
            if (currentPage >= 0 && currentPost >= 0) {
                if (mPagerAdapter.getCount() > currentPage) {
                    mPager.setCurrentItem(currentPage);
                    ThreadFragment mFrag = ((ThreadFragment) mPagerAdapter.getRegisteredFragment(currentPage));
                    //if our fragment is non-null, we can set it
                    if (mFrag != null) {
                        ListView mCurrListView = mFrag.getListView();
                        ListAdapter mCurrAdapter = mFrag.getListAdapter();
                        if (mCurrListView != null && mCurrAdapter != null) {
                            if (mCurrAdapter.getCount() > currentPost) {
                                mCurrListView.setSelectionFromTop(currentPost, currentTopPos);
                                Timber.d("Getting SavedBundle: Setting the current page '" + currentPage + "' and current post '" + currentPost + "'");
                            }
                        }
                    }
                }
            }
        } else {
            // Fresh start: every status is unknown and the reply form is hidden until the first
            // download sets createPostStatus.
            createPostStatus = STATUS_INI;
            topicStatus = STATUS_INI;
            totalPagesStatus = STATUS_INI;
            topicNameStatus = STATUS_INI;
            // Disable and hide the message form
            postMsg.setEnabled(false);
            postDialog.setVisibility(View.GONE);
        }

        // Add the task fragment if not exists yet
        FragmentManager fm = getSupportFragmentManager();
        // Because the task fragment is retained, after rotation the existing instance and any
        // ThreadAction it runs are reused instead of a second one being added.
        mTaskFragment = (TaskFragment) fm.findFragmentByTag("task");
        // If the Fragment is non-null, then it is currently being
        // retained across a configuration change.
        if (mTaskFragment == null) {
            mTaskFragment = new TaskFragment();
            fm.beginTransaction().add(mTaskFragment, "task").commit();
        }

        // The favourite state is always re-read in onResume, so it starts unknown here even after
        // recreation.
        favoriteStatus = STATUS_INI;
        setPageText();

        // A title is shown at once only when the saved status says it was loaded before. A title
        // that came only from the intent still shows the loading text until DownloadFile parses
        // one.
        if (threadTitle != null && topicNameStatus != STATUS_INI) {
            topicName.setText(Html.fromHtml(threadTitle));
            Handler handler = new Handler();
            // The title view is selected after 1500 ms; DownloadFile uses the same delay when it
            // sets the title.
            handler.postDelayed(new Runnable() {
                public void run() {
                    topicName.setSelected(true);
                }
            }, 1500);
            topicNameStatus = STATUS_TRUE;
        } else {
            topicName.setText(R.string.LOADING_TITLE);
            topicNameStatus = STATUS_INI;
        }
        topicName.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Before the title has loaded, taps on it do nothing; afterwards the full title is
                // shown in a long toast.
                if (topicNameStatus == STATUS_TRUE) {
                    Toast.makeText(getApplicationContext(), topicName.getText().toString(), Toast.LENGTH_LONG).show();
                }
            }
        });

        String currentTopicIdentifier = threadId;
        // Counts topic views in the default preferences under 'rateTopicViewed', one per onCreate,
        // so recreation after rotation counts as well.
        SharedPreferences.Editor prefEditor = mPref.edit();
        prefEditor.putInt("rateTopicViewed", mPref.getInt("rateTopicViewed", 0) + 1);
        prefEditor.commit();
        showTutorial(this);

        AppUpdateChecker updateChecker = new AppUpdateChecker(this);
        // The update check runs only when the checker says its last check has expired.
        if (updateChecker.lastCheckExpired()) {
            updateChecker.execute("");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Analytics tracking follows the activity's start and stop, and only when reporting is
        // enabled in MyApplication.
        if (MyApplication.googleAnalyticsReporting) {
            EasyTracker.getInstance(this).activityStart(this);  // Google Analytics
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (MyApplication.googleAnalyticsReporting) {
            EasyTracker.getInstance(this).activityStop(this);  // Google Analytics
        }
    }

    /**
     * Writes the keys onCreate reads back: ids, status flags, page count, title text, reply form
     * state and draft, and the current page with its first visible row and pixel offset.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        int currItem = -1;
        int topPos = 0;
        int currPost = -1;
        super.onSaveInstanceState(outState);
        outState.putString("threadUrl", threadUrl);
        outState.putString("threadId", threadId);
        outState.putString("boardId", boardId);
        outState.putInt("createPostStatus", createPostStatus);
        outState.putInt("topicStatus", topicStatus);
        outState.putInt("totalPagesStatus", totalPagesStatus);
        outState.putInt("topicNameStatus", topicNameStatus);
        outState.putInt("totalPages", mPagerAdapter.getCount());
        // The title is saved from the label, which may still hold the loading text. onCreate shows
        // it only when topicNameStatus says a title was loaded.
        outState.putString("threadTitle", topicName.getText().toString());
        boolean[] pdV = new boolean[4];
        pdV[0] = postMsg.isEnabled();
        pdV[1] = postBtn.isEnabled();
        pdV[2] = cancelBtn.isEnabled();
        pdV[3] = postDialog.getVisibility() == View.VISIBLE;
        outState.putBooleanArray("postDialogVis", pdV);
        String[] pdVal = new String[1];
        pdVal[0] = postMsg.getText().toString();
        outState.putStringArray("postDialogVal", pdVal);
        //Save current page
        try {
            // Scroll capture is guarded because the fragment or its list may not exist yet. The
            // defaults -1, -1 and 0 then make onCreate skip restoring.
            currItem = mPager.getCurrentItem();
            ThreadFragment mFrag = ((ThreadFragment) mPagerAdapter.getRegisteredFragment(currItem));
            //if our fragment is non-null, we can set it
            if (mFrag != null) {
                ListView mCurrListView = mFrag.getListView();
                currPost = mCurrListView.getFirstVisiblePosition();

                View v = mCurrListView.getChildAt(0);
                // getTop of the first child is its offset from the list top, negative when it is
                // partly scrolled off. setSelectionFromTop uses it to return to the same pixel
                // position.
                topPos = (v == null) ? 0 : (v.getTop());
            }
        } catch (Exception ex) {
            Timber.e(ex, "Get current page and post");
        }
        Timber.d("Saving Bundle current page '" + currItem + "' and current post '" + currPost + "'");
        outState.putInt("currPage", currItem);
        outState.putInt("currPost", currPost);
        outState.putInt("currTopPos", topPos);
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
        // Configuration changes are passed to the drawer toggle so its icon matches the new
        // configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    private void goToLastPage() {
        // Goes to the last page by the current count, which may still be the estimate or the
        // one-page default.
        goToPage(mPagerAdapter.getCount() - 1);
    }

    /**
     * Clamps the index to the last page, then moves only if the pager is somewhere else. Example:
     * with 3 pages, a request for index 5 becomes 2. If the pager is already on the target, only a
     * log line is written.
     */
    private void goToPage(int pageToLoadIdx) {
        Timber.d("started goToPage(): " + pageToLoadIdx);
        int totalPageIndex = mPagerAdapter.getCount() - 1;
        if (pageToLoadIdx > totalPageIndex) {
            Timber.d("pageToLoad exceeded total pages, going to change to index: " + totalPageIndex);
            pageToLoadIdx = totalPageIndex;
        }
        //Check if the current selected page is already the desired page to load
        if (mPager != null && totalPageIndex >= 0 && mPager.getCurrentItem() != pageToLoadIdx) {
            Timber.d("setting current page to index: " + pageToLoadIdx);
            mPager.setCurrentItem(pageToLoadIdx);
        } else {
            Timber.d("DID not set page to desired page! mPager:" + mPager + ", totalPageIndex:" + totalPageIndex + ", mPager.getCurrentItem():" + mPager.getCurrentItem());
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open reply form through the cancel handler, so edit text is dropped
        // exactly as with Cancel. Otherwise back leaves the activity as usual.
        if (postDialog.isShown()) {
            cancelBtn.performClick();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Callers pass +1 when work starts and -1 when it ends. Example: two page downloads raise it
     * to 2; one finishing leaves 1 and the spinner stays; the second brings it to 0 and hides it.
     * The clamp at zero absorbs a -1 without a matching +1.
     */
    public void setLoadingProgress(int i) {
        this.activeTasks += i;
        Boolean show = null;
        if (activeTasks < 0) {
            activeTasks = 0;
        }
        if (activeTasks == 0) {
            show = false;
            setProgressBarIndeterminateVisibility(false);
        } else if (activeTasks > 0) {
            show = true;
            setProgressBarIndeterminateVisibility(true);
        }
    }

    /**
     * Runs its checks before super.onResume. A pending theme change restarts the app from its
     * launch intent with CLEAR_TOP. The menu is invalidated at the end so the post and star items
     * reflect the refreshed state.
     */
    @Override
    public void onResume() {
        //Refresh default theme if needed
        if (MyApplication.reloadTheme) {
            MyApplication.reloadTheme = false;
            Timber.d("New theme detected. Restarting activity");
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }

        User currentUserObj = new User(this);
        sameUserCheck(currentUserObj.getGfUsername());

        if (dbAdapter == null) {
            dbAdapter = ((MyApplication) getApplication()).getDbAdapter();
        }
        // For a logged-in user, the topic's new flag is cleared and its favourite status is read
        // from the database. Each step has its own try, so a null or non-numeric id is only
        // logged, and a failed status read falls back to STATUS_INI, which hides the star.
        if (currentUserObj.isLoggedIn()) {
            try {
                dbAdapter.setTopicTNew(Integer.parseInt(threadId), Integer.parseInt(boardId), currentUserObj.getGfUsername(), 0);
            } catch (Exception er) {
                Timber.e(er, "Error setTopicTNew(): Failed Parsing threadID and boardID from STRINGS to INTS");
            }
            try {
                this.favoriteStatus = dbAdapter.getTopicFavStatus(Integer.parseInt(boardId), Integer.parseInt(threadId), currentUserObj.getGfUsername());
            } catch (Exception er) {
                Timber.e(er, "Error trying to get init FavoriteStatus");
                this.favoriteStatus = STATUS_INI;
            }
        } else {
            this.favoriteStatus = STATUS_INI;
        }

        if (mSlideMenuAdapter != null && (!mSlideMenuAdapter.listInitialized || mSlideMenuAdapter.loginState != currentUserObj.isLoggedIn())) {
            //Only re-build the menu if it was never built or the login state is different
            mSlideMenuAdapter.new ListBuilder(this);
        }
        supportInvalidateOptionsMenu();
        super.onResume();
    }

    public void setPageText() {
        // Uses the pager's current item for both the label and the buttons.
        setPageText(mPager.getCurrentItem());
    }

    /**
     * The label uses the passed position while the buttons use the pager's current item. Example:
     * position 1 of 3 pages shows '2 / 3'.
     */
    public void setPageText(int currentPagePos) {
        int totalPages = mPagerAdapter.getCount();
        int currentPage = mPager.getCurrentItem();
        // Show Current Page Number whenever the fragment is visible
        pageNum.setText((currentPagePos + 1) + " / " + totalPages);
        // The tag records whether the button is dimmed, so it is re-enabled only when it had been
        // dimmed. Alpha 130 dims and 255 restores. The same rule is applied to the last-page
        // button against totalPages - 1.
        if (currentPage == 0) {
            firstBtn.setAlpha(130);
            firstBtn.setEnabled(false);
            firstBtn.setTag("0");
        } else if (currentPage != 0 && firstBtn.getTag() == "0") {
            firstBtn.setAlpha(255);
            firstBtn.setEnabled(true);
            firstBtn.setTag("1");
        }

        if (currentPage == totalPages - 1) {
            lastBtn.setAlpha(130);
            lastBtn.setEnabled(false);
            lastBtn.setTag("0");
        } else if (currentPage != totalPages - 1 && lastBtn.getTag() == "0") {
            lastBtn.setAlpha(255);
            lastBtn.setEnabled(true);
            lastBtn.setTag("1");
        }
    }

    /**
     * Forwards to the retained task fragment. The request is dropped without notice if the
     * fragment is missing or not yet added.
     */
    public void startAction(String boardId, String threadId, int action, int passVar, String passStr) {
        if (mTaskFragment != null && mTaskFragment.isAdded()) {
            mTaskFragment.startAction(boardId, threadId, action, passVar, passStr);
        }
    }

    /**
     * passVar -1 and an empty passStr mean 'none'. ThreadAction branches that need a post id or
     * report text check for these values and otherwise fail with 'Null Code: 99'.
     */
    public void startAction(String boardId, String threadId, int action, int passVar) {
        startAction(boardId, threadId, action, passVar, "");
    }

    public void startAction(String boardId, String threadId, int action) {
        startAction(boardId, threadId, action, -1);
    }

    /**
     * Poll actions need both ids, so they return early when either is null or empty. Unlike
     * startAction, these checks run before the task fragment is asked.
     */
    public void startPollAction(int action, PollItem pollItem) {
        if (boardId == null || boardId.contentEquals("")) return;
        if (threadId == null || threadId.contentEquals("")) return;
        if (mTaskFragment != null && mTaskFragment.isAdded()) {
            mTaskFragment.startPollAction(boardId, threadId, action, pollItem);
        }
    }

    /**
     * Returns true only when the status actually changes and a dbAdapter exists. STATUS_TRUE and
     * STATUS_FALSE are also stored as the topic's 'tracked' value for the current user. The
     * 'ignoreTopicDefault' preference becomes 0 when set and 1 otherwise. Database errors are
     * logged, and the field keeps the new value.
     */
    public boolean setFavoriteStatus(String boardId, String threadId, int status) {
        if (dbAdapter != null && this.favoriteStatus != status) {
            this.favoriteStatus = status;
            if (status == STATUS_TRUE || status == STATUS_FALSE) {
                try {
                    User currentUserObj = new User(this);
                    dbAdapter.addTopicT(
                            currentUserObj.getGfUsername(),
                            Integer.parseInt(boardId),
                            Integer.parseInt(threadId),
                            -1,
                            (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ignoreTopicDefault", false) ? 0 : 1),
                            "tracked",
                            String.valueOf(status)
                    );
                } catch (Exception ex) {
                    Timber.e(ex, "Error trying to setFavoriteStatus()");
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Refreshes the poll row through the pager adapter; nothing happens before the pager exists.
     */
    public void pollViewNotifyChange() {
        Timber.d("pollViewNotifyChange called (1/2)");
        if (this.mPager != null && this.mPagerAdapter != null) {
            Timber.d("calling pollViewNotifyChange in Adapter (2/2)");
            this.mPagerAdapter.pollViewNotifyChange();
        }
    }

    // Overriding Inherited

    //create Action bar items and others here
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int Menu1 = Menu.FIRST;
        // The overflow submenu always shows in the bar. onKeyUp opens it by its R.id.SUBMENU id.
        SubMenu overflowMenu = menu.addSubMenu(0, R.id.SUBMENU, Menu1, "Menu").setIcon(R.drawable.abs__ic_menu_moreoverflow_normal_holo_dark);
        {
            MenuItem overflowMenuItem = overflowMenu.getItem();
            overflowMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        }

        User currentUserObj = new User(this);
        if (!currentUserObj.isLoggedIn()) {
            //Nothing
        } else {
            if (createPostStatus == STATUS_TRUE) {
                menu.add(0, R.id.MENU_ITEM_POST, Menu.NONE, "Post Reply").setIcon(R.drawable.ic_compose).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (favoriteStatus == STATUS_INI) {
                menu.removeItem(R.id.MENU_ITEM_FAV);
            } else {
                Timber.d("Adding Favorite Star to Menu with status:" + favoriteStatus);
                int star_drawable = (favoriteStatus == STATUS_TRUE) ? R.drawable.ic_action_important : R.drawable.ic_action_not_important;
                menu.add(0, R.id.MENU_ITEM_FAV, Menu.NONE, "Favorite Star").setIcon(star_drawable).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
        menu.add(0, R.string.MENU_ITEM_TOPIC_LIST, Menu.NONE, "View Topic List").setIcon(R.drawable.ic_page_up_level).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        //Add all the items to the submenu in the order they should appear, use order to differ/sort placement if needed later
        overflowMenu.add(0, R.string.MENU_ITEM_BROWSER, Menu.NONE, getString(R.string.MENU_ITEM_BROWSER));
        overflowMenu.add(0, R.string.MENU_ITEM_JUMPPAGE, Menu.NONE, getString(R.string.MENU_ITEM_JUMPPAGE));
        overflowMenu.add(0, R.string.MENU_ITEM_FEEDBACK, Menu.NONE, getString(R.string.MENU_ITEM_FEEDBACK));
        overflowMenu.add(0, R.string.MENU_ITEM_ABOUT, Menu.NONE, getString(R.string.MENU_ITEM_ABOUT));
        overflowMenu.add(0, R.string.MENU_ITEM_SETTINGS, Menu.NONE, getString(R.string.MENU_ITEM_SETTINGS));
        // The 'showRefreshIcon' preference puts Refresh in the bar. Otherwise it goes into the
        // overflow with order 10, after the items added with order zero.
        boolean showRefresh = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("showRefreshIcon", true);
        if (showRefresh) {
            menu.add(0, R.string.MENU_ITEM_REFRESH, Menu.NONE, getString(R.string.MENU_ITEM_REFRESH)).setIcon(R.drawable.ic_action_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            overflowMenu.add(0, R.string.MENU_ITEM_REFRESH, 10, getString(R.string.MENU_ITEM_REFRESH));
        }
        overflowMenu.add(0, R.string.MENU_ITEM_SEND_DEBUG, Menu.NONE, getString(R.string.MENU_ITEM_SEND_DEBUG));
        mainMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key opens the overflow submenu instead of the default panel, and the
        // key is consumed.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            mainMenu.performIdentifierAction(R.id.SUBMENU, 0);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    //any action bar items here
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parent class gets the first chance at the item; then the home button toggles the
        // drawer.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        //First check if we are to toggle the mDrawerLayout
        if (item.getItemId() == android.R.id.home) {
            if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
                mDrawerLayout.closeDrawer(mDrawerList);
            } else {
                mDrawerLayout.openDrawer(mDrawerList);
            }
            return true;
        }

        // Tapping Post Reply toggles the form. It explains why the form can't open when posting is
        // closed or the page hasn't loaded. Opening enables the controls and sets the format
        // buttons from the current focus.
        if (item.getItemId() == R.id.MENU_ITEM_POST) {
            if (createPostStatus == STATUS_FALSE) {
                Toast.makeText(this, R.string.CANNOT_CREATE_POST, Toast.LENGTH_SHORT).show();
                return true;
            } else if (createPostStatus == STATUS_INI) {
                Toast.makeText(this, R.string.WAIT_PAGE_LOAD, Toast.LENGTH_SHORT).show();
                return true;
            } else {
                if (postDialog.isShown()) {
                    cancelBtn.performClick();
                } else {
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
                }
                return true;
            }
        } else if (item.getItemId() == R.id.MENU_ITEM_FAV) {
            User currentUserObj = new User(this);
            if (currentUserObj.isLoggedIn()) {
                if (favoriteStatus == STATUS_TRUE) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle("Remove Favorite Confirmation");
                    alert.setMessage("Are you sure you want to unfavorite this topic?");
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            startAction(boardId, threadId, TaskFragment.ACT_REMOVE_FAV);
                        }
                    });
                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    alert.show();
                } else if (favoriteStatus == STATUS_FALSE) {
                    startAction(boardId, threadId, TaskFragment.ACT_ADD_FAV);
                }
            } else {
                Toast.makeText(this, R.string.must_login_first, Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if (item.getItemId() == R.string.MENU_ITEM_BROWSER) {
            // Opens the topic's first page in the browser from the site host plus threadUrl.
            Intent gfBoardIntent = new Intent(Intent.ACTION_VIEW);
            gfBoardIntent.setData(Uri.parse("https://gamefaqs.gamespot.com" + threadUrl));
            startActivity(gfBoardIntent);
            return true;
        } else if (item.getItemId() == R.string.MENU_ITEM_JUMPPAGE) {
            // A spinner lists page labels '1'..'N', starting on the current page. The first
            // onItemSelected after the listener is attached is skipped through ini, so only a real
            // choice moves the pager and closes the dialog.
            final Dialog dialog = new Dialog(this);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.dialog_jump_page);
            dialog.setTitle(R.string.MENU_ITEM_JUMPPAGE);
            int totalPages = mPagerAdapter.getCount();
            final String pageNumbers[] = new String[totalPages];
            for (int i = 0; i < pageNumbers.length; i++) {
                pageNumbers[i] = String.valueOf(i + 1);
            }
            Spinner spinner = (Spinner) dialog.findViewById(R.id.spinnerPoll);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, pageNumbers);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            final Spinner spinner1 = spinner;
            spinner.setSelection(mPager.getCurrentItem());
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                boolean ini = false;

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (ini) {
                        mPager.setCurrentItem(spinner1.getSelectedItemPosition());
                        dialog.dismiss();
                    } else {
                        ini = true;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

            });
            dialog.show();

            return true;
        } else if (item.getItemId() == R.string.MENU_ITEM_TOPIC_LIST) {
            // Opens the board list with this topic's url and returns false.
            Intent myIntent = new Intent(ThreadActivity.this, BoardActivity.class);
            myIntent.putExtra("itemType", R.id.TYPE_BOARD);
            myIntent.putExtra("url", threadUrl);
            startActivity(myIntent);
            return false;
        }
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        User currentUserObj = new User(this);
        contextPostAuthor = "";
        contextPostId = "";
        int postPos = -1;
        boolean editable = false;
        boolean deleteable = false;
        boolean closeable = false;
        try {
            contextPostAuthor = (String) v.getTag(R.id.MENU_ITEM_AUTHOR);
            contextPostId = (String) v.getTag(R.id.MENU_ITEM_ID);
            postPos = (Integer) v.getTag(R.id.MENU_ITEM_POS);
            editable = (Boolean) v.getTag(R.id.MENU_ITEM_EDITABLE);
            deleteable = (Boolean) v.getTag(R.id.MENU_ITEM_DELETEABLE);
            closeable = (Boolean) v.getTag(R.id.MENU_ITEM_CLOSEABLE);
        } catch (Exception ex) {
            Timber.e(ex, "There was an error trying to get TAGS for post click");
        }
        // Post #1 on the first page is the post that opened the topic
        boolean firstPost = mPager.getCurrentItem() == 0 && postPos == 1;
        menu.setHeaderTitle("Post Details: " + contextPostAuthor);
        // User details are offered to everyone, including logged-out users.
        menu.add(0, R.string.CONTEXT_MENU_USER_DETAIL, Menu.NONE, getString(R.string.CONTEXT_MENU_USER_DETAIL));
        if (currentUserObj.isLoggedIn()) {
            if (createPostStatus == STATUS_TRUE) {
                menu.add(0, R.string.CONTEXT_MENU_ITEM_QUOTE, Menu.NONE, getString(R.string.CONTEXT_MENU_ITEM_QUOTE));
            }
            if (editable) {
                menu.add(0, R.string.CONTEXT_MENU_ITEM_EDIT, Menu.NONE, getString(R.string.CONTEXT_MENU_ITEM_EDIT));
            }
            if (closeable) {
                menu.add(0, R.string.CONTEXT_MENU_ITEM_CLOSE_TOPIC, Menu.NONE, getString(R.string.CONTEXT_MENU_ITEM_CLOSE_TOPIC));
            }
            // Deleting the opening post means deleting the topic, which is handled apart from
            // deleting a single post.
            if (currentUserObj.matchesUsername(contextPostAuthor)) {
                if (firstPost) {
                    ThreadFragment mFrag = ((ThreadFragment) mPagerAdapter.getRegisteredFragment(mPager.getCurrentItem()));
                    if (mPagerAdapter.getCount() <= 1) {
                        mFrag.listAdapter.getPostItemCount();
                    }
                    // A topic can only be deleted while its opening post is the only post
                    if (mFrag.listAdapter != null && mPagerAdapter.getCount() == 1
                            && mFrag.listAdapter.getPostItemCount() == 1 && deleteable) {
                        menu.add(0, R.string.CONTEXT_MENU_ITEM_DELETE_TOPIC, Menu.NONE, getString(R.string.CONTEXT_MENU_ITEM_DELETE_TOPIC));
                    }
                } else if (postPos != -1 && postPos != 1 && deleteable) {
                    menu.add(0, R.string.CONTEXT_MENU_ITEM_DELETE, Menu.NONE, getString(R.string.CONTEXT_MENU_ITEM_DELETE));
                }
            }
            // Reports are offered only for other users' posts and never in archived topics. The
            // opening post gets its own report entry id, but both are handled by the same report
            // dialog.
            if (!currentUserObj.matchesUsername(contextPostAuthor) && topicStatus != STATUS_ARCHIVED) {
                if (firstPost) {
                    menu.add(0, R.string.CONTEXT_MENU_ITEM_REPORT_FIRST_POST, Menu.NONE, getString(R.string.CONTEXT_MENU_ITEM_REPORT_FIRST_POST));
                } else {
                    menu.add(0, R.string.CONTEXT_MENU_ITEM_REPORT, Menu.NONE, getString(R.string.CONTEXT_MENU_ITEM_REPORT));
                }
            }
            // Private messages are offered only to other users.
            if (!currentUserObj.matchesUsername(contextPostAuthor)) {
                menu.add(0, R.string.CONTEXT_MENU_ITEM_PM, Menu.NONE, getString(R.string.CONTEXT_MENU_ITEM_PM));
            }
        }
        if (menu.size() == 0) {
            Toast.makeText(this, "There are no Options", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every branch needs the post id as an int. If contextPostId is empty or not numeric, the
     * method returns false before any item is handled, user details included.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);
        int itemId = item.getItemId();
        final int passPostId;
        try {
            passPostId = Integer.parseInt(contextPostId);
        } catch (Exception ex) {
            Timber.e(ex, "Error trying to parse passPostId: %s", contextPostId);
            return false;
        }
        if (itemId == R.string.CONTEXT_MENU_USER_DETAIL) {
            // The shown dialog is handed to GfProfile before it is started, so the task has the
            // view to fill.
            GfProfile profile = new GfProfile(this, contextPostAuthor);
            Dialog userDialog = new Dialog(this);
            userDialog.setContentView(R.layout.dialog_user_detail);
            userDialog.setTitle(R.string.CONTEXT_MENU_USER_DETAIL);
            profile.dialog = userDialog;
            userDialog.show();
            profile.execute(new String[0]);
            return true;
        } else if (itemId == R.string.CONTEXT_MENU_ITEM_DELETE) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Delete Post");
            alert.setMessage("Are you sure you want to delete this post?");
            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The post id goes in passVar, and ThreadAction sends it as message_id.
                    startAction(boardId, threadId, TaskFragment.ACT_DELETE_POST, passPostId);
                }
            });
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            alert.show();
            return true;
        } else if (itemId == R.string.CONTEXT_MENU_ITEM_DELETE_TOPIC) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Delete Topic");
            alert.setMessage("Are you sure you want to delete this topic?");
            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The post id only satisfies ThreadAction's passVar check; the topic delete
                    // request itself sends target_id 0.
                    startAction(boardId, threadId, TaskFragment.ACT_DELETE_TOPIC, passPostId);
                }
            });
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            alert.show();
            return true;
        } else if (itemId == R.string.CONTEXT_MENU_ITEM_CLOSE_TOPIC) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Close Topic");
            alert.setMessage("Are you sure you want to close this topic?");
            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // As with topic deletion, the post id only passes the passVar check; the close
                    // request carries no post id.
                    startAction(boardId, threadId, TaskFragment.ACT_CLOSE_TOPIC, passPostId);
                }
            });
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            alert.show();
            return true;
        } else if (itemId == R.string.CONTEXT_MENU_ITEM_QUOTE) {
            startAction(boardId, threadId, TaskFragment.ACT_QUOTE_POST, passPostId);
            return true;
        } else if (itemId == R.string.CONTEXT_MENU_ITEM_REPORT || itemId == R.string.CONTEXT_MENU_ITEM_REPORT_FIRST_POST) {
            // The report dialog sends its choice as 'radioId;notes' in passStr, and ThreadAction
            // maps the radio id to the site's reason number.
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.dialog_report_post);
            dialog.setTitle(R.string.CONTEXT_MENU_ITEM_REPORT);
            final RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.radioGroup1);
            final TextView optionText = (TextView) dialog.findViewById(R.id.editText1);
            Button reportBtn = (Button) dialog.findViewById(R.id.button1);
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // 'Other' needs notes, so its hint says required. Changing the choice clears
                    // an earlier blank-notes error.
                    if (checkedId == R.id.radioButtonOther) {
                        optionText.setHint("Additional Notes (Required)");
                    } else {
                        optionText.setHint("Additional Notes (Optional)");
                    }
                    optionText.setError(null);
                }
            });
            reportBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int selectedId = radioGroup.getCheckedRadioButtonId();
                    Timber.d("OnClick(); Radio Selected Id: " + selectedId);
                    // -1 is RadioGroup's id for 'nothing checked', so nothing is sent until the
                    // user picks a reason.
                    if (selectedId == -1) {
                        Toast.makeText(getApplicationContext(), "Please Select an Option", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (selectedId == R.id.radioButtonOther && optionText.getText().toString().trim().contentEquals("")) {
                        optionText.setError("Cannot be Blank");
                        return;
                    }
                    startAction(boardId, threadId, TaskFragment.ACT_REPORT_POST, passPostId,
                            selectedId + ";" + optionText.getText().toString().trim());
                    dialog.dismiss();
                }
            });
            dialog.show();
            return true;
        } else if (itemId == R.string.CONTEXT_MENU_ITEM_EDIT) {
            startAction(boardId, threadId, TaskFragment.ACT_EDIT_POST, passPostId);
            return true;
        } else if (itemId == R.string.CONTEXT_MENU_ITEM_PM) {
            // PmCreate gets the post author as the recipient.
            new PmCreate(this, contextPostAuthor, null);
            return true;
        }
        return false;
    }

    // Extend ListFragment to get built-in ListView implementation
    public static class ThreadFragment extends ListFragment {
        private static final String INTS_POLLITEM = "INTS_POLLITEM";
        private static final String INTS_ARRAYADAPTER = "INTS_ARRAYADAPTER";
        private static final String INTS_LASTLOAD = "INTS_LASTLOAD";
        private ThreadActivity mActivity;
        ThreadArrayAdapter listAdapter;
        TextView emptyText;
        public int jumpToPost;
        public int topPos;
        int lastLoadPage;

        /**
         * The page number is kept in the arguments so it survives fragment recreation. It is the
         * 0-based pager position and goes into the page url unchanged.
         */
        static ThreadFragment newInstance(int num) {
            ThreadFragment f = new ThreadFragment();
            // Supply num input as an argument.
            Bundle args = new Bundle();
            args.putInt("pageNum", num);
            f.setArguments(args);
            return f;
        }

        /**
         * onAttach runs before onCreate, so mActivity is set when onCreate builds the adapter.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            if (activity instanceof ThreadActivity) {
                this.mActivity = (ThreadActivity) activity;
            }
        }

        /**
         * Builds the adapter and, after recreation, re-imports the saved poll first and then the
         * posts. This keeps the poll on the top row, matching the download order. lastLoadPage
         * comes back too, so onResume can skip a reload.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            Timber.d("Fragment onCreate Start");
            super.onCreate(savedInstanceState);
            this.listAdapter = new ThreadArrayAdapter(mActivity);
            setListAdapter(this.listAdapter);
            setHasOptionsMenu(true);
            if (savedInstanceState != null) {
                PollItem pollItem = savedInstanceState.getParcelable(INTS_POLLITEM);
                if (pollItem != null) {
                    pollItem.setContext(mActivity);
                    pollItem.clearResultView();
                    listAdapter.importPollItem(pollItem);
                }
                ArrayList<PostItem> myArray = savedInstanceState.getParcelableArrayList(INTS_ARRAYADAPTER);
                if (myArray != null && myArray.size() > 0) {
                    Timber.d("got saved Board Array List Bundle and applying to adapter now.");
                    listAdapter.importPostItems(myArray);
                }
                lastLoadPage = savedInstanceState.getInt(INTS_LASTLOAD, -1);
            } else {
                lastLoadPage = -1;
            }
            // jumpToPost -1 means no scroll target. loadPage captures the current position only in
            // that state, so a target set by a task is not overwritten.
            jumpToPost = -1;
            topPos = 0;
            Timber.d("Fragment onCreate End");
        }

        /**
         * Saves the poll (if any), the posts and the load time. Other row types are not exported.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            PollItem pollItem = listAdapter.exportPollItem();
            if (pollItem != null) {
                outState.putParcelable(INTS_POLLITEM, pollItem);
            }
            outState.putParcelableArrayList(INTS_ARRAYADAPTER, listAdapter.exportPostItems());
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
            View view = inflater.inflate(R.layout.fragment_pager_refreshpull_list, container, false);
            emptyText = (TextView) view.findViewById(R.id.empty);
            return view;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // List styling comes from preferences: divider colour, a one-pixel divider and the
            // fast-scroll bar.
            SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
            //Setup List View
            ListView lv = getListView();
            if (lv != null) {
                lv.setDivider(new ColorDrawable(mPref.getInt("listDividerColor", getResources().getColor(R.color.default_listDivider))));
                lv.setDividerHeight(1);
                lv.setFastScrollEnabled(mPref.getBoolean("fastscrollbar", true));
            }
        }

        /**
         * Reloads when the page was never loaded, when the refreshOnBack rule says so, or when
         * MyApplication.reloadPage() reports a pending reload. Example: loaded at second 1000 with
         * a setting of 300 reloads at second 1400 (1300 < 1400) but not at 1200.
         */
        @Override
        public void onResume() {
            Timber.d("Fragment onResume Start");
            super.onResume();
            boolean refreshPage = false;
            if (lastLoadPage != -1) {
                SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String rOBSetting = mPref.getString("refreshOnBack", getString(R.string.refreshOnBackDefault));
                int rOBInt = Integer.parseInt(rOBSetting);
                //-1 = no reload, 0 = reload every time, otherwise reload once that many seconds have passed
                if (rOBInt == -1) {
                    refreshPage = false;
                } else if (rOBInt == 0) {
                    refreshPage = true;
                } else if ((lastLoadPage + rOBInt) < (System.currentTimeMillis() / 1000L)) {
                    refreshPage = true;
                }
            } else {
                refreshPage = true;
            }
            if (MyApplication.reloadPage()) {
                refreshPage = true;
            }
            if (refreshPage) {
                this.loadPage();
            }
            Timber.d("Fragment onResume End");
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Refresh is handled per page; the activity returns false for it, which leaves the
            // item to its fragments.
            if (item.getItemId() == R.string.MENU_ITEM_REFRESH) {
                loadPage();
                return true;
            }
            return false;
        }

        /**
         * Captures the scroll position unless a caller already set one, clears the list, then
         * downloads this page. Example: pager position 2 requests the topic url with '?page=2'
         * appended.
         */
        public void loadPage() {
            Timber.d("Fragment loadPage Start for Number: " + this.getArguments().getInt("pageNum"));
            if (isAdded()) {
                ThreadActivity activity = (ThreadActivity) getActivity();
                //Re-setup list adapter if need be
                if (this.listAdapter == null) {
                    this.listAdapter = new ThreadArrayAdapter(activity);
                    setListAdapter(this.listAdapter);
                }
                //remember the current scroll position so it can be restored after reloading
                if (this.jumpToPost == -1) {
                    ListView lv = getListView();
                    this.jumpToPost = lv.getFirstVisiblePosition();
                    View v = lv.getChildAt(0);
                    this.topPos = (v == null) ? 0 : v.getTop();
                }
                Timber.d("loadPage(): jumpToPost:" + this.jumpToPost);
                // Clearing first lets the empty view show the loading message while the task runs.
                this.listAdapter.clear();
                int pageNum = this.getArguments().getInt("pageNum");
                String url = "https://gamefaqs.gamespot.com" + activity.threadUrl + "?page=" + pageNum;
                new DownloadFile(activity, pageNum).execute(url);
            }
            Timber.d("Fragment loadPage End");
        }

        /**
         * An empty message hides the placeholder; any other text shows it. Nothing happens before
         * onCreateView has found the view.
         */
        public void setEmptyText(String msg) {
            if (emptyText != null) {
                if (msg.length() > 0) {
                    emptyText.setText(msg);
                    emptyText.setVisibility(View.VISIBLE);
                } else {
                    //Remove the empty place holder
                    emptyText.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            super.onListItemClick(l, v, position, id);
            Timber.i("Item clicked: " + id);
        }

        /**
         * Downloads and parses one page off the UI thread. The result travels in fields (list,
         * title, retTotalPages, errorText), not the return value, which is null on success and
         * failure alike. The task also sets the activity's createPostStatus and topicStatus and
         * calls setFavoriteStatus during parsing.
         */
        private class DownloadFile extends AsyncTask<String, Integer, String> {
            /**
             * Rows in page order, with the poll first if there is one. onPostExecute drains them
             * into the adapter and clears the list.
             */
            private final List<ItemModel> list = new ArrayList<ItemModel>();
            private final ThreadActivity ctx;
            private final int mNum;
            private int retTotalPages;
            private String title;
            private String errorText;
            private DisplayType boardDisplay;
            String ret;
            String url;

            public DownloadFile(Context ctx, int num) {
                this.ctx = (ThreadActivity) ctx;
                // -1 means the page count is unknown; onPostExecute applies only counts above
                // zero.
                this.retTotalPages = -1;
                this.title = null;
                this.url = "";
                // DISPLAY_ABOVE is the only layout the post parser handles.
                this.boardDisplay = DisplayType.DISPLAY_ABOVE;
                this.mNum = num;
            }

            @Override
            protected String doInBackground(String... url) {
                // Stop if the fragment has already been detached
                if (!isAdded()) {
                    cancel(true);
                    return "detach";
                }
                this.url = url[0];
                this.ret = "";
                this.errorText = null;
                SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(this.ctx);
                TimeZone appTimeZone;
                String dateFormatString;
                StringBuilder rB = new StringBuilder();
                boolean extTitle = false;
                boolean extHeader = false;
                try {
                    User appUser = new User(this.ctx);
                    appTimeZone = appUser.getUserTimezone();

                    // The 'dateFormat' preference is an index into the dateFormatValue2 array. The
                    // chosen pattern and the user's time zone are passed to every PostItem's
                    // setTimestamp.
                    dateFormatString = getResources().getStringArray(R.array.dateFormatValue2)[Integer.parseInt(mPref.getString("dateFormat", this.ctx.getString(R.string.dateFormatDefault)))];

                    HttpGfRequest hReq = new HttpGfRequest(this.ctx);
                    Timber.d("Sending Page Req");
                    this.ret = hReq.sendPost(url[0]);
                    // On a null response the request's respStr becomes the error text, and with
                    // the list empty that text is what the page shows.
                    if (this.ret == null) {
                        this.errorText = hReq.respStr;
                        return null;
                    }
                    Timber.d("Got Page Req");

                    // Stop if the fragment was detached while downloading
                    if (!isAdded()) {
                        cancel(true);
                        return "detach";
                    }

                    Timber.d("Checking for Errors in Topic");
                    // Unavailable topics are detected by a paragraph starting within 30 characters
                    // after the clear_gap block. If that paragraph says 'no longer available', the
                    // page shows the error, posting is blocked and the count is set to one page.
                    String blockStr = "class=\"clear_gap\">";
                    int posStart = this.ret.indexOf(blockStr);
                    if (posStart != -1) {
                        String blockStrLine = "<p>";
                        int posStartNext = this.ret.indexOf(blockStrLine, posStart);
                        // The error paragraph must follow right after the gap block
                        if (posStartNext != -1 && posStartNext < posStart + 30) {
                            int posEnd = this.ret.indexOf("</p>", posStartNext);
                            String errorLine = this.ret.substring(posStartNext, posEnd);
                            if (errorLine.contains("no longer available")) {
                                this.errorText = "Topic is No Longer Available";
                                this.title = "Error";
                                this.ctx.createPostStatus = STATUS_FALSE;
                                this.retTotalPages = 1;
                                Timber.w("Topic is no longer available");
                                return null;
                            }
                        }
                    }

                    // A 404 page blocks posting and sets a one-page count, the same as an
                    // unavailable topic.
                    if (this.ret.indexOf(">404 Error: Page Not Found</h1>") != -1) {
                        this.errorText = "404 Error";
                        this.title = "Error";
                        this.ctx.createPostStatus = STATUS_FALSE;
                        this.retTotalPages = 1;
                        Timber.w("Page is a 404 Error");
                        return null;
                    }

                    //Getting Topic Title Block
                    rB.append("<div>");
                    Timber.d("Getting retSub: <div class='pod pod_forumuser'>");
                    // Walks back from the 'pod_forumuser' class name to the '<' that starts its
                    // tag. Only a <div> there is used as the header block.
                    int posStartUser = this.ret.indexOf("pod_forumuser", 0);
                    if (posStartUser != -1 && (posStartUser = this.ret.lastIndexOf("<", posStartUser)) != -1) {
                        if (this.ret.startsWith("<div", posStartUser)) {
                            int openCount = 0;
                            int startSearch = posStartUser + 1;
                            String startTag = "<div";
                            String endTag = "</div>";
                            int endIndex = 0;

                            // Find the closing tag that matches the opening div
                            while (endIndex == 0) {
                                // Each round finds the next '</div>' and counts '<div' openings
                                // before it. With none pending, that close tag ends the block, and
                                // +6 moves past '</div>'. Otherwise one pending opening is treated
                                // as closed and the search goes on past it. Example: '<div A><div
                                // B></div></div>' counts B, consumes the first close, then ends
                                // after the second.
                                endIndex = this.ret.indexOf(endTag, startSearch);
                                for (int t1 = this.ret.indexOf(startTag, startSearch); t1 != -1 && t1 < endIndex; t1 = this.ret.indexOf(startTag, t1 + 1)) {
                                    openCount += 1;
                                }
                                if (openCount == 0) {
                                    endIndex = endIndex + 6;
                                    continue;
                                }
                                if (endIndex == -1) {
                                    break;
                                }
                                openCount -= 1;
                                endIndex = endIndex + 6;
                                startSearch = endIndex;
                                endIndex = 0;
                            }
                            // retSub is the header block, from its opening '<div' through its
                            // matching close; the checks below search only this text.
                            String retSub = this.ret.substring(posStartUser, endIndex);
                            Timber.d("Going to parse Topic Title");
                            // The title is parsed only until one has been shown. It comes from the
                            // 'headline' field of the page's JSON-LD script, searched in the whole
                            // page rather than the header, and is later rendered with
                            // Html.fromHtml.
                            if (this.ctx.topicNameStatus != STATUS_TRUE) {
                                Pattern r = Pattern.compile("<script.+?application\\/ld\\+json.+?>.*?\"headline\":\"(.+?)\",.*?<\\/script>", Pattern.MULTILINE | Pattern.DOTALL);
                                Matcher m = r.matcher(this.ret);
                                if (m.find()) {
                                    this.title = m.group(1);
                                    Timber.d("Topic Title FOUND: '" + this.title + "'");
                                } else {
                                    Timber.w("Topic Title was NOT FOUND!");
                                }
                            } else {
                                Timber.d("We already have cached title: " + this.ctx.threadTitle);
                            }

                            boolean canPost = false;
                            // If the first search finds no post link, a plain check for both
                            // 'fa-pencil' and the 'Post New Message</a>' text decides. Each check
                            // writes createPostStatus.
                            Matcher m1 = SourceParser.findMatchingText(retSub, "<a", "Post New Message", "a>", "<a.*?class\\s*=\\s*\".*?pencil.*?\".*?>.*?Message.*?<.*?\\/a>");
                            if (m1 != null && m1.find()) {
                                Timber.d("Can post in topic via search 1");
                                canPost = true;
                                this.ctx.createPostStatus = STATUS_TRUE;
                            } else {
                                Timber.d("Can NOT post in topic via search 1");
                                this.ctx.createPostStatus = STATUS_FALSE;
                            }
                            if (!canPost) {
                                if (retSub.indexOf("fa-pencil") != -1 && retSub.indexOf("Post New Message</a>") != -1) {
                                    this.ctx.createPostStatus = STATUS_TRUE;
                                } else {
                                    this.ctx.createPostStatus = STATUS_FALSE;
                                }
                            }
                            Timber.d("setting createPostStatus: " + this.ctx.createPostStatus);

                            // Archived is checked before closed, so a header listing both counts
                            // as archived.
                            if (retSub.indexOf("<li>Topic Archived</li>") != -1) {
                                this.ctx.topicStatus = STATUS_ARCHIVED;
                            } else if (retSub.indexOf("<li>Topic Closed</li>") != -1) {
                                this.ctx.topicStatus = STATUS_CLOSED;
                            } else {
                                this.ctx.topicStatus = STATUS_TRUE;
                            }
                            Timber.d("setting topicStatus: " + this.ctx.topicStatus);

                            // The flag class must not be followed by a dash before the closing
                            // quote. Example: class="track_topic fa fa-flag" means tracked, while
                            // "track_topic fa fa-flag-o" does not.
                            if (Pattern.compile("<i.*?class=\".*?track_topic.*?fa-flag[^-]*?\"").matcher(retSub).find()) {
                                Timber.d("Topic being Tracked: TRUE");
                                this.ctx.setFavoriteStatus(this.ctx.boardId, this.ctx.threadId, STATUS_TRUE);
                            } else {
                                Timber.d("Topic being Tracked: FALSE");
                                this.ctx.setFavoriteStatus(this.ctx.boardId, this.ctx.threadId, STATUS_FALSE);
                            }

                            Timber.d("Attempting to get Total Pages");
                            int templateOpenIndex = -1;
                            int tempCloseIndex = -1;
                            String totalPages = "";
                            // Takes the trimmed text between ' of ' and the next '</li>' after the
                            // paginate class. Example: 'Page 2 of 7</li>' gives 7.
                            templateOpenIndex = retSub.indexOf("class=\"paginate\">");
                            if (templateOpenIndex != -1) {
                                tempCloseIndex = retSub.indexOf(" of ", templateOpenIndex);
                                totalPages = retSub.substring(tempCloseIndex + 4, retSub.indexOf("</li>", tempCloseIndex)).trim();
                                try {
                                    this.retTotalPages = Integer.parseInt(totalPages);
                                    Timber.d("Total Pages SET to " + this.retTotalPages);
                                } catch (Exception ex) {
                                    Timber.e(ex, "Total Page Cannot Parse: %s", totalPages);
                                    totalPages = "";
                                }
                            }
                            // Without a paginate block, or when its number fails to parse, the
                            // count defaults to one page.
                            if (totalPages == "") {
                                this.retTotalPages = 1;
                                Timber.d("Total Pages DEFAULT to 1");
                            }
                            // Both flags are set only when the header div was found and read; the
                            // post stage needs both.
                            extTitle = true;
                            extHeader = true;
                        }
                    }
                } catch (Exception ex) {
                    Timber.e(ex, "Error trying to parse thread for url: %s", this.url);
                    return null;
                }
                try {
                    //Getting Posts Block
                    Timber.d("Getting retSub: <table class=\"board");
                    // Checks each '<table ' opening tag, up to its '>', for 'class=', 'board' and
                    // 'message'. The first tag with all three starts the post table.
                    String htmlBlockStart = "<table ";
                    int begIndex = -1;
                    int testIndex = 0;

                    while (begIndex == -1 && testIndex != -1) {
                        testIndex = this.ret.indexOf(htmlBlockStart, testIndex);
                        if (testIndex == -1) {
                            continue;
                        }
                        String checkForTagClose = this.ret.substring(testIndex, this.ret.indexOf(">", testIndex) + 1);
                        if (checkForTagClose.contains("class=") && checkForTagClose.contains("board") && checkForTagClose.contains("message")) {
                            begIndex = testIndex;
                        }
                        testIndex++;
                    }

                    boolean extMsg = false;
                    if (begIndex != -1) {
                        int openCount = 0;
                        int startSearch = begIndex + 1;
                        String startTag = "<table";
                        String endTag = "</table>";
                        int endIndex = 0;
                        // Find the closing tag that matches the opening table
                        while (endIndex == 0) {
                            // Matching works as for the header div, with eight characters added
                            // for '</table>'.
                            endIndex = this.ret.indexOf(endTag, startSearch);
                            for (int t1 = this.ret.indexOf(startTag, startSearch); t1 != -1 && t1 < endIndex; t1 = this.ret.indexOf(startTag, t1 + 1)) {
                                openCount += 1;
                            }
                            if (openCount == 0) {
                                endIndex = endIndex + 8;
                                continue;
                            }
                            if (endIndex == -1) {
                                break;
                            }
                            openCount -= 1;
                            endIndex = endIndex + 8;
                            startSearch = endIndex;
                            endIndex = 0;
                        }
                        Timber.d("Setting retSub: <table class=\"board");
                        rB.append(this.ret.substring(begIndex, endIndex));
                        extMsg = true;
                    } else {
                        Timber.w("Could not find retSub: <table class=\"board");
                    }

                    // All three blocks are required. Without any one of them the page gets no rows
                    // and shows the empty-text message.
                    if (extTitle && extHeader && extMsg) {
                        rB.append("</div>");
                        Timber.d("Found Blocks for Title, Header, and Posts. Compacting Ret to String Builder");
                        Timber.d("Board Display is '" + boardDisplay + "'");
                    } else {
                        Timber.w("Required vars not found while parsing thread; extTitle: %s, extHeader: %s, extMsg: %s", extTitle, extHeader, extMsg);
                        return null;
                    }

                    //Parse Poll Data Now starting at the top again
                    String boardPollId = "board_poll";
                    String htmlTagStart = "<div ";
                    int bingoIndex = 0;
                    Timber.d("Looking for Poll");
                    while (bingoIndex != -1) {
                        bingoIndex = rB.indexOf(boardPollId, bingoIndex);
                        if (bingoIndex == -1) {
                            continue;
                        }
                        String checkForTagClose = rB.substring(rB.lastIndexOf("<", bingoIndex), bingoIndex);
                        if (checkForTagClose.contains("class=") && checkForTagClose.contains(htmlTagStart)) {
                            break;
                        }
                        bingoIndex++;
                    }
                    //-1 = we still haven't found the delimiter
                    if (bingoIndex != -1) {
                        Timber.d("Poll Found in Topic");
                        //Mark this topic as a poll
                        Timber.d("Going to update DB with Poll");
                        // The topic is flagged as a poll in the database. A missing adapter skips
                        // this, and id parse errors are only logged.
                        if (this.ctx.dbAdapter != null) {
                            try {
                                this.ctx.dbAdapter.setTopicPoll(Integer.parseInt(this.ctx.threadId), Integer.parseInt(this.ctx.boardId), "I AM a POLL");
                                Timber.d("settopicpoll 'I am a PPoll'");
                            } catch (Exception ex) {
                                Timber.w(ex, "Could not update DB Poll");
                            }
                        }

                        // A '<form ' within 30 characters after the poll marker is taken as the
                        // voting form, meaning the user can still vote.
                        int optPos = rB.indexOf("<form ", bingoIndex);
                        if (optPos != -1 && optPos < (bingoIndex + 30)) {
                            //Not voted yet, parse the selectable options
                            int formStart = rB.indexOf("<form ", bingoIndex);
                            // +7 is the length of '</form>', so formEnd points just past the form.
                            int formEnd = rB.indexOf("</form>", bingoIndex) + 7;
                            PollItem pollItem = new PollItem();
                            pollItem.setContext(ctx);
                            //POLL TITLE HERE
                            int phpOpenIndex = rB.indexOf("class=\"poll_head\"");
                            if (phpOpenIndex != -1) {
                                pollItem.title = rB.substring(rB.indexOf(">", phpOpenIndex) + 1, rB.indexOf("</div>", phpOpenIndex));
                            }
                            while (true) { //Poll Options
                                // Each <label> before formEnd adds its inner text as an option, in
                                // page order. phpOpenIndex moves past each label's '>' so the next
                                // search starts after it.
                                int labelIndex = rB.indexOf("<label", phpOpenIndex);
                                if (labelIndex == -1 || labelIndex > formEnd) {
                                    break;
                                }
                                phpOpenIndex = rB.indexOf(">", labelIndex);
                                pollItem.addOption(rB.substring(phpOpenIndex + 1, rB.indexOf("</label>", phpOpenIndex)));
                            } //Poll Options
                            list.add(pollItem);
                            //Remove the voting form from output
                            rB.delete(formStart, formEnd);
                        } else {
                            //Already voted, parse the results
                            PollItem pollItem = new PollItem();
                            pollItem.setContext(ctx);
                            pollItem.setViewState(PollItem.VIEW_RESULTS);
                            pollItem.alreadyVotedState = true;
                            int tCount = 0;

                            //POLL TITLE HERE
                            int phpOpenIndex = rB.indexOf("class=\"poll_head\"");
                            if (phpOpenIndex != -1) {
                                pollItem.title = rB.substring(rB.indexOf(">", phpOpenIndex) + 1, rB.indexOf("</div>", phpOpenIndex));
                            }

                            //POLL ROWS, LABELS, RESULTS HERE
                            int rowIndex;
                            while (true) { //Poll Options
                                rowIndex = rB.indexOf("class=\"row", phpOpenIndex);
                                if (rowIndex == -1) {
                                    break; //Exit Loop, cannot find any more delimeters
                                }
                                String voteBuffer = "";
                                while (true) {
                                    phpOpenIndex = rB.indexOf("class=\"poll_", rowIndex);
                                    if (phpOpenIndex == -1) {
                                        break;
                                    }
                                    if (voteBuffer == "") {
                                        phpOpenIndex = rB.indexOf("class=\"poll_opt", phpOpenIndex);
                                        if (phpOpenIndex != -1) {
                                            rowIndex = rB.indexOf(">", phpOpenIndex);
                                            voteBuffer = rB.substring(rowIndex + 1, rB.indexOf("</div>", rowIndex));
                                            if (voteBuffer.indexOf("<b>") == 0) {
                                                pollItem.voteCompletePos = tCount;
                                            }
                                            continue;
                                        }
                                    }
                                    rowIndex = rB.indexOf("class=\"poll_votes", phpOpenIndex);
                                    if (rowIndex == -1) {
                                        rowIndex++;
                                        continue;
                                    }
                                    phpOpenIndex = rB.indexOf(">", rowIndex);
                                    int voteInt;
                                    String voteString = null;
                                    try {
                                        voteString = rB.substring(phpOpenIndex + 1, rB.indexOf("</div>", phpOpenIndex));
                                        voteInt = Integer.parseInt(voteString);
                                    } catch (Exception ex) {
                                        Timber.e(ex, "Exception Parsing INI Vote: %s, for Label: %s", voteString, voteBuffer);
                                        voteInt = 0;
                                    }
                                    pollItem.addOption(voteBuffer, voteInt);
                                    Timber.d("Adding Option Vote (" + voteInt + ") for Label: " + voteBuffer);
                                    break; //current ROW processing is complete
                                } //End Poll var loop
                                tCount++;
                            } //Poll Options

                            list.add(pollItem);
                            //Remove poll from output
                            rB.delete(bingoIndex, rB.indexOf("</div>", rB.indexOf("</div>", rB.indexOf("class=\"poll_foot\"", rowIndex)) + 1) + 6);
                        }
                    } else {
                        Timber.d("Poll not found");
                    }

                    Timber.d("CLEANER INI");
                    // HtmlCleaner repairs rB into a DOM. The serializer reuses the cleaner's
                    // properties with the XML declaration turned off, so each message body
                    // serializes as a bare fragment.
                    HtmlCleaner cleaner = new HtmlCleaner();
                    Timber.d("CLEANER FIN");
                    Timber.d("CREATING DOM");
                    TagNode root = cleaner.clean(rB.toString()); // As DOM
                    Timber.d("FIN DOM");
                    CleanerProperties props = cleaner.getProperties();
                    props.setOmitXmlDeclaration(true);
                    SimpleHtmlSerializer serializer = new SimpleHtmlSerializer(props);

                    if (boardDisplay == DisplayType.DISPLAY_ABOVE) {
                        // Each row of a tbody in a table with a class attribute is taken as one
                        // post. An empty result ends the page with null.
                        Object[] posts = root.evaluateXPath("//table[@class]/tbody/tr"); //Need to select HTML directly so CLEANER has a chance to correct for us
                        if (posts != null && posts.length > 0) {
                            Timber.i("Display Above-Side Post Count: " + posts.length);
                        } else {
                            Timber.e("Display Above-Side Post Count: " + posts.length);
                            return null;
                        }

                        //ABOVE-SIDE DISPLAY
                        int i = 0;
                        // Any exception while reading a row ends the page with null. Rows already
                        // built stay in list, and onPostExecute shows them.
                        while (i < posts.length) {
                            String author = "";
                            String timestamp = "";
                            String timestamp_fmt = "";
                            String topicId = "";
                            String postId = "";
                            String userTag = "";
                            String postNum = "";
                            String userInfo = "";
                            String eBuffer = "";
                            boolean editable = false;
                            boolean deleteable = false;
                            boolean closeable = false;
                            boolean topicCreator = false;
                            boolean moderator = false;
                            boolean edited = false;
                            StringBuilder msgBuffer = new StringBuilder();

                            try {
                                // The first a/@name value is stored as the post number through
                                // setPostNum.
                                Object[] atts = ((TagNode) posts[i]).evaluateXPath("//a/@name");
                                if (atts != null && atts.length > 0) {
                                    postNum = ((String) atts[0]);
                                    Timber.i("postNum: " + postNum);
                                } else {
                                    Timber.e("postNum: null");
                                    postNum = "";
                                }

                                // The post_time span's title attribute is preferred over its text
                                // when present.
                                atts = ((TagNode) posts[i]).evaluateXPath("//span[@class='post_time']");
                                if (atts != null && atts.length > 0) {
                                    if (atts[0] instanceof TagNode) {
                                        if (((TagNode) atts[0]).hasAttribute("title")) {
                                            eBuffer = ((TagNode) atts[0]).getAttributeByName("title");
                                        } else {
                                            eBuffer = ((TagNode) atts[0]).getText().toString();
                                        }
                                    }
                                    timestamp = eBuffer;
                                    // Expects digits/digits/digits, a space, h:mm:ss, the literal
                                    // "&nbsp;" entity and then AM or PM. The entity becomes a
                                    // plain space in timestamp_fmt. Any other shape leaves
                                    // timestamp_fmt empty.
                                    Pattern r = Pattern.compile("([\\d]+/[\\d]+/[\\d]+\\s[\\d]+:[\\d]+:[\\d]+)&nbsp;([A|P]M)");
                                    Matcher m = r.matcher(timestamp);
                                    if (m.find()) {
                                        timestamp_fmt = m.group(1) + " " + m.group(2);
                                    } else {
                                        Timber.w("could not eval timestamp: " + timestamp);
                                        timestamp_fmt = "";
                                    }
                                } else {
                                    timestamp_fmt = "";
                                }

                                if (timestamp_fmt.length() > 0) {
                                    Timber.i("Timestamp: " + timestamp_fmt);
                                } else {
                                    Timber.w("Timestamp: null");
                                }

                                // The first <b> is taken as the author's name.
                                atts = ((TagNode) posts[i]).evaluateXPath("//b[1]");
                                if (atts != null && atts.length > 0) {
                                    author = ((TagNode) atts[0]).getText().toString();
                                } else {
                                    author = "";
                                }

                                if (author.length() > 0) {
                                    Timber.i("author: " + author);
                                } else {
                                    Timber.i("author: null");
                                }

                                // Topic-creator and moderator marks come from the user_info text.
                                atts = ((TagNode) posts[i]).evaluateXPath("//span[@class='user_info']");
                                if (atts != null && atts.length > 0) {
                                    userInfo = ((TagNode) atts[0]).getText().toString();
                                    if (userInfo.contains("(Topic Creator)")) {
                                        topicCreator = true;
                                    }

                                    if (userInfo.contains("(Moderator)")) {
                                        moderator = true;
                                    }
                                }
                                Timber.i("topic creator: " + topicCreator);
                                Timber.i("moderator: " + moderator);

                                atts = ((TagNode) posts[i]).evaluateXPath("//span[@class='postaction']");

                                // Each postaction span whose text is 'edit', 'delete' or 'close',
                                // in any case, turns on the matching flag; the context menu offers
                                // only those actions.
                                editable = false;
                                deleteable = false;
                                closeable = false;
                                edited = false;
                                if (atts != null && atts.length > 0) {
                                    for (Object att : atts) {
                                        if (att instanceof TagNode) {
                                            eBuffer = ((TagNode) att).getText().toString();
                                            if (eBuffer.equalsIgnoreCase("edit")) {
                                                editable = true;
                                            } else if (eBuffer.equalsIgnoreCase("delete")) {
                                                deleteable = true;
                                            } else if (eBuffer.equalsIgnoreCase("close")) {
                                                closeable = true;
                                            }
                                        }
                                    }
                                }


                                Timber.i("post editable: " + editable);
                                Timber.i("post deleteable: " + deleteable);
                                Timber.i("post closeable: " + closeable);

                                // The 'edited' span counts only when its text contains '(edited'.
                                atts = ((TagNode) posts[i]).evaluateXPath("//span[@class='edited']");
                                if (atts != null && atts.length > 0) {
                                    eBuffer = ((TagNode) atts[0]).getText().toString();
                                    if (eBuffer.contains("(edited")) {
                                        edited = true;
                                    }
                                }
                                Timber.i("post edited: " + edited);

                                atts = ((TagNode) posts[i]).evaluateXPath("//span[@class='tag newbeta']");
                                if (atts != null && atts.length > 0) {
                                    userTag = ((TagNode) atts[0]).getText().toString();
                                }
                                Timber.i("userTag: " + userTag);


                                // The topic id is the second-to-last path segment of the message
                                // link. Example: an href ending in '/456/789' gives 456. With no
                                // link it is '0'.
                                atts = ((TagNode) posts[i]).evaluateXPath("//span[@class='message_num']/a/@href");
                                if (atts != null && atts.length > 0) {
                                    String[] exSplit = ((String) atts[0]).split("/");
                                    if (exSplit.length > 0) {
                                        topicId = exSplit[exSplit.length - 2];
                                    } else {
                                        topicId = "0";
                                    }
                                } else {
                                    topicId = "0";
                                }
                                Timber.i("threadId: " + topicId);

                                // Get Message ID
                                atts = ((TagNode) posts[i]).evaluateXPath("//td[@class='msg']/@id/text()");
                                // Example: an id of 'message_789' gives post id 789. With none,
                                // '0' is used.
                                if (atts != null && atts.length > 0) {
                                    postId = atts[0].toString().replace("message_", "");
                                } else {
                                    postId = "0";
                                }
                                Timber.i("postId: " + postId);

                                // Get Message Block
                                Timber.d("Getting Msg Block");
                                atts = ((TagNode) posts[i]).evaluateXPath("//div[@class='msg_body newbeta']");
                                if (atts != null && atts.length > 0) {
                                    // Convert YouTube video embeds to simple links for later processing (playing)
                                    for (TagNode tagNode : ((TagNode) atts[0]).getElementsByAttValue("class", "yt_player", true, false)) {
                                        Timber.d("Converting the youtube player to a link..");
                                        // Only a player whose parent is a div is replaced. The
                                        // parent div is swapped for a text node holding a short
                                        // link built from data-id.
                                        String youTubeId = tagNode.getAttributeByName("data-id");
                                        TagNode parentNode = tagNode.getParent();
                                        if (youTubeId != null && parentNode != null && parentNode.getName().equalsIgnoreCase("div")) {
                                            Timber.d("   youtubeId: " + youTubeId);
                                            ContentNode youTubeLink = new ContentNode("https://youtu.be/" + youTubeId);
                                            TagNode grandParentNode = parentNode.getParent();
                                            grandParentNode.insertChildBefore(parentNode, youTubeLink);
                                            grandParentNode.removeChild(parentNode);
                                        }
                                    }

                                    // Convert Imgur image embeds to simple links for later processing (loading)
                                    for (TagNode tagNode : ((TagNode) atts[0]).getElementsByAttValue("class", "img_container", true, false)) {
                                        Timber.d("Converting the imgur player to a link..");
                                        // Only <a> containers with an href are swapped for a text
                                        // node holding that href.
                                        String imgLink = tagNode.getAttributeByName("href");
                                        if (imgLink != null && tagNode.getName().equalsIgnoreCase("a")) {
                                            Timber.d("   imgLink: " + imgLink);
                                            ContentNode imgHrefLink = new ContentNode(imgLink);
                                            TagNode parentNode = tagNode.getParent();
                                            parentNode.insertChildBefore(tagNode, imgHrefLink);
                                            parentNode.removeChild(tagNode);
                                        }
                                    }

                                    // Move the signature text to the end of the msg text
                                    for (TagNode tagNode : ((TagNode) atts[0]).getElementsByAttValue("class", "signature", true, false)) {
                                        try {
                                            if (tagNode.getName().equalsIgnoreCase("div")) {
                                                // The sig_text children go into a new span after a
                                                // line break, '---' and another break. The span is
                                                // added at the end of the message and the signature
                                                // div is removed. The outer break stops after the
                                                // first signature div.
                                                for (TagNode tagNode2 : tagNode.getElementsByAttValue("class", "sig_text", true, false)) {
                                                    if (tagNode.getName().equalsIgnoreCase("div")) {
                                                        // Create new parent for a few <br> and the entire sig_text div
                                                        TagNode parentNode = new TagNode("span");
                                                        // Add separators before adding the sig_text
                                                        parentNode.addChild(new TagNode("br"));
                                                        parentNode.addChild(new ContentNode("---"));
                                                        parentNode.addChild(new TagNode("br"));
                                                        // Now add all of the sig_text div's children
                                                        parentNode.addChildren(tagNode2.getAllChildren());
                                                        ((TagNode) atts[0]).addChild(parentNode);
                                                        break;
                                                    }
                                                }
                                                // Delete the sig block
                                                ((TagNode) atts[0]).removeChild(tagNode);
                                                break;
                                            }
                                        } catch (Exception e) {
                                            Timber.e(e, "Error trying to extract sig");
                                        }
                                    }

                                    // Each row's message body is serialized to HTML text.
                                    msgBuffer.append(serializer.getAsString(((TagNode) atts[0])));

                                    // Renames the outer div to root by rewriting the first four
                                    // characters and the last '</div'. The PostItem's message
                                    // therefore starts with a <root> wrapper.
                                    int openIndex = msgBuffer.indexOf("<div");
                                    int closeIndex = msgBuffer.lastIndexOf("</div");
                                    if (openIndex != -1 && closeIndex != -1) {
                                        openIndex = msgBuffer.indexOf(">", openIndex);
                                        //Change the outer div to ROOT
                                        msgBuffer.replace(closeIndex, closeIndex + ("</div").length(), "</root");
                                        msgBuffer.replace(0, ("<div").length(), "<root");
                                    }
                                }
                                Timber.d("Finished Msg Block");


                                //Parse what is deleted
                                atts = ((TagNode) posts[i]).evaluateXPath("//div[@class='msg_deleted']");
                                if (atts != null && atts.length > 0) {
                                    eBuffer = ((TagNode) atts[0]).getText().toString();
                                    if (eBuffer.contains("(message deleted)")) {
                                        author = "(Author Removed)";
                                        Timber.i("Post is deleted?: TRUE");
                                        msgBuffer.setLength(0);
                                        msgBuffer.append("(message deleted)");
                                    }
                                }

                                //Setup item so it can be added to results
                                PostItem item = new PostItem(postId, topicId, author, msgBuffer.toString());
                                item.topicCreator = topicCreator;
                                item.setPostNum(postNum);
                                item.editable = editable;
                                item.deleteable = deleteable;
                                item.closeable = closeable;
                                item.edited = edited;
                                item.moderator = moderator;
                                item.userTag = userTag;
                                item.setTimestamp(timestamp_fmt, appTimeZone, dateFormatString);
                                list.add(item);
                                i++;
                            } catch (Exception ex) {
                                Timber.e(ex, "Error trying to parse thread for url: %s", this.url);
                                return null;
                            }
                        }
                    } else {
                        Timber.e("Can't determine if layout is ABOVE or LEFT");
                        return null;
                    }
                } catch (Exception ex) {
                    Timber.e(ex, "Error trying to parse thread for url: %s", this.url);
                    return null;
                }

                // Success also returns null; the parsed rows in list carry the result.
                return null;
            }

            /**
             * Counts the task in the activity's spinner and shows the loading text. A detached
             * fragment cancels instead, and onCancelled then gives back one slot.
             */
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (isAdded()) {
                    ctx.setLoadingProgress(1);
                    setEmptyText(ctx.getString(R.string.loading_data));
                } else {
                    cancel(true);
                }
            }

            @Override
            protected void onCancelled(String val) {
                // Releases the spinner slot when the task was cancelled, since onPostExecute won't
                // run.
                if (ctx != null) {
                    ctx.setLoadingProgress(-1);
                }
            }

            /**
             * Parsed fields are applied only while the fragment is attached. The finally block
             * below releases the spinner and refreshes the menu in every case.
             */
            @Override
            protected void onPostExecute(String result) {
                Timber.d("DownloadFile.onPostExecute(): Result:'" + result + "'");
                try {
                    if (isAdded() && ctx != null) {
                        // A parsed title is shown once and marked loaded. If no title was parsed
                        // and none is shown yet, the label reads 'Error'.
                        if (ctx.topicNameStatus != STATUS_TRUE && title != null) {
                            ctx.topicName.setText(Html.fromHtml(title));
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    ctx.topicName.setSelected(true);
                                }
                            }, 1500);
                            ctx.topicNameStatus = STATUS_TRUE;
                        } else if (ctx.topicNameStatus != STATUS_TRUE && title == null) {
                            ctx.topicName.setText("Error");
                        }

                        // Only the first page to finish with a count resizes the pager;
                        // setPageText then redraws the label and jump buttons.
                        if (ctx.totalPagesStatus != STATUS_TRUE && retTotalPages > 0) {
                            ctx.mPagerAdapter.setPageCount(retTotalPages);
                            ctx.setPageText();
                            ctx.totalPagesStatus = STATUS_TRUE;
                        }

                        if (list.size() < 1) {
                            //Check if we have a custom error message set for why the board items are not displayed
                            if (errorText == null) {
                                //Set a default error to say that no data could be found
                                setEmptyText("No Data to Display");
                            } else {
                                setEmptyText(errorText);
                            }
                        } else {
                            setEmptyText("");
                        }

                        for (ItemModel e : list) {
                            listAdapter.add(e);
                        }
                        list.clear();

                        // A pending last-post jump moves the pager to the last page. Only the task
                        // for that final page scrolls the current page to its bottom and clears
                        // the request, so tasks for other pages leave it pending.
                        if (ctx.gotoLastPost) {
                            ctx.goToLastPage();

                            //If this page is the final page, show its final post
                            if (mNum == ctx.mPagerAdapter.getCount() - 1) {
                                Timber.d("Loading to last post");
                                ThreadFragment mFrag = ((ThreadFragment) ctx.mPagerAdapter.getRegisteredFragment(ctx.mPager.getCurrentItem()));
                                ListView mCurrListView = mFrag.getListView();
                                ListAdapter mCurrAdapter = mFrag.getListAdapter();
                                if (mCurrListView != null && mCurrAdapter != null) {
                                    if (mCurrAdapter.getCount() > 0) {
                                        mCurrListView.setSelection(mCurrAdapter.getCount() - 1);
                                    }
                                }
                                ctx.gotoLastPost = false;
                                jumpToPost = -1;
                                topPos = 0;
                            }
                        } else if (ctx.gotoPostNum > 0) {
                            try {
                                User u = new User(ctx);
                                float postsPerP = u.getPostsPerP();
                                int pageToLoad = (int) Math.ceil((float) ctx.gotoPostNum / postsPerP);
                                Timber.d("CTX Page to load to jump:" + pageToLoad + ", gotoPostNum:" + ctx.gotoPostNum + ", getPostsPerP():" + new User(ctx).getPostsPerP());
                                ctx.goToPage(pageToLoad - 1);

                                //If this page holds the requested post, jump to it
                                if (mNum == pageToLoad - 1) {
                                    Timber.d("Going to post number: " + ctx.gotoPostNum);
                                    ThreadFragment mFrag = ((ThreadFragment) ctx.mPagerAdapter.getRegisteredFragment(ctx.mPager.getCurrentItem()));
                                    ListView mCurrListView = mFrag.getListView();
                                    ListAdapter mCurrAdapter = mFrag.getListAdapter();
                                    // Example at 20 per page: post 41 gives remainder 1, so row 0
                                    // is selected. Post 40 gives 0, which the clamp turns into the
                                    // row count, selecting the last row.
                                    int indexToJump = ctx.gotoPostNum % new User(ctx).getPostsPerP();
                                    if (mCurrListView != null && mCurrAdapter != null) {
                                        if (mCurrAdapter.getCount() > 0) {
                                            // A remainder of 0 means the last post of a full page
                                            indexToJump = (indexToJump > 0 && indexToJump < mCurrAdapter.getCount()) ? indexToJump : mCurrAdapter.getCount();
                                            mCurrListView.setSelection(indexToJump - 1);
                                        }
                                    }
                                    ctx.gotoPostNum = -1;
                                    jumpToPost = -1;
                                    topPos = 0;
                                } else {
                                    Timber.d("Current page is not the correct page, cannot goto post num: " + ctx.gotoPostNum);
                                }
                            } catch (Exception nfe) {
                                Timber.e(nfe, "Failed to parse gotopostnum");
                            }
                        }
                        // Restores the position captured before the reload if the list now has
                        // that many rows, then clears it so the next load captures afresh.
                        if (jumpToPost >= 0) {
                            ListView mCurrListView = getListView();
                            ListAdapter mCurrAdapter = getListAdapter();
                            if (mCurrListView != null && mCurrAdapter != null) {
                                if (mCurrAdapter.getCount() > jumpToPost) {
                                    mCurrListView.setSelectionFromTop(jumpToPost, topPos);
                                }
                            }
                            jumpToPost = -1;
                            topPos = 0;
                        }
                        // On the final page, a logged-in user's highest seen post number (the last
                        // row's postNum) is stored for the topic. The cast expects the last row to
                        // be a PostItem, and any failure is ignored.
                        if (mNum == ctx.mPagerAdapter.getCount() - 1) {
                            User currentUserObj = new User(ctx);
                            if (currentUserObj.isLoggedIn()) {
                                try {
                                    int lastItem = listAdapter.getCount();
                                    if (lastItem > 0) {
                                        int maxViewedPostCount = ((PostItem) listAdapter.getItem(lastItem - 1)).postNum;
                                        ctx.dbAdapter.setTopicTPostCnt(Integer.parseInt(ctx.threadId), Integer.parseInt(ctx.boardId), currentUserObj.getGfUsername(), maxViewedPostCount);
                                    }
                                } catch (Exception er) {
                                }
                            }
                        }

                        // The load time in epoch seconds drives onResume's refreshOnBack check.
                        lastLoadPage = (int) (System.currentTimeMillis() / 1000L);
                    }
                } catch (Exception e) {
                    Timber.e(e, "Failed to show the downloaded page");
                } finally {
                    // Runs even when the fragment is gone or showing the page failed, so the slot
                    // taken in onPreExecute is always given back on completion.
                    if (ctx != null) {
                        ctx.supportInvalidateOptionsMenu();
                        ctx.setLoadingProgress(-1);
                    }
                }
            }
        }


        /**
         * Mixed list of PostItem and PollItem rows for one page. getItemViewType returns 0 for
         * posts and 1 for polls, and itemTypeTranslate maps these to TYPE_POST and TYPE_POLL for
         * getView.
         */
        public class ThreadArrayAdapter extends BaseAdapter {

            private final ArrayList<ItemModel> mData = new ArrayList<ItemModel>();
            private final Activity context;
            private final int TOTAL_VIEW_TYPES = 2;
            private final int postTextSize;
            private final LayoutInflater mInflater;

            public ThreadArrayAdapter(Activity context) {
                super();
                this.context = context;
                this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(context);
                // Message text size uses the same 'postTextSize' preference as the reply box, read
                // once when the adapter is built.
                this.postTextSize = mPref.getInt("postTextSize", getResources().getInteger(R.integer.postTextSize));
            }

            /**
             * Only posts are exported; exportPollItem saves the poll apart from them.
             */
            public ArrayList<PostItem> exportPostItems() {
                ArrayList<PostItem> postList = new ArrayList();
                for (ItemModel item : mData) {
                    if (item instanceof PostItem) {
                        postList.add((PostItem) item);
                    }
                }
                return postList;
            }

            public void importPostItems(ArrayList<PostItem> postList) {
                if (postList.size() > 0) {
                    mData.addAll(postList);
                }
                notifyDataSetChanged();
            }

            /**
             * Returns the first poll row, or null when the page has none.
             */
            public PollItem exportPollItem() {
                PollItem pollItem = null;
                for (ItemModel item : mData) {
                    if (item instanceof PollItem) {
                        pollItem = (PollItem) item;
                        break;
                    }
                }
                return pollItem;
            }

            public void importPollItem(PollItem pollItem) {
                if (pollItem != null) {
                    mData.add(pollItem);
                    notifyDataSetChanged();
                }
            }

            public int getItemViewType(int position) {
                ItemModel e = getItem(position);
                if (e instanceof PostItem) {
                    return 0;
                } else if (e instanceof PollItem) {
                    return 1;
                } else {
                    return 0;
                }
            }

            public void add(ItemModel e) {
                mData.add(e);
                notifyDataSetChanged();
            }

            public void clear() {
                mData.clear();
                notifyDataSetChanged();
            }

            /**
             * Unlike add and clear, this does not call notifyDataSetChanged, so the caller must.
             */
            public void addAll(ArrayList<ItemModel> e) {
                if (e.size() > 0) {
                    mData.addAll(e);
                }
            }

            @Override
            public int getCount() {
                return mData.size();
            }

            /**
             * Counts posts without the poll row. onCreateContextMenu uses it to allow topic
             * deletion only when the topic holds one post.
             */
            public int getPostItemCount() {
                int c = 0;
                for (ItemModel item : mData) {
                    if (item instanceof PostItem) {
                        c = c + 1;
                    }
                }
                return c;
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

            public int itemTypeTranslate(int i) {
                if (i == 0) {
                    return R.id.TYPE_POST;
                } else if (i == 1) {
                    return R.id.TYPE_POLL;
                } else {
                    return 0;
                }
            }

            /**
             * Post rows keep a ViewHolder in the view tag. Poll rows come straight from their
             * PollItem and carry no holder. Views are recycled only within their type, since
             * getViewTypeCount reports both types.
             */
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder = null;
                int type = itemTypeTranslate(getItemViewType(position));
                if (convertView == null) {
                    holder = new ViewHolder();
                    if (type == R.id.TYPE_POST) {
                        convertView = mInflater.inflate(R.layout.item_post_row, null);
                        holder.author = (TextView) convertView.findViewById(R.id.author);
                        holder.extra = (TextView) convertView.findViewById(R.id.extra);
                        holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp);
                        holder.postNum = (TextView) convertView.findViewById(R.id.postNum);
                        holder.message = (TextView) convertView.findViewById(R.id.message);
                        holder.message.setTextSize(this.postTextSize);
                        holder.postMenuBtn = (ImageView) convertView.findViewById(R.id.postMenuBtn);
                        // The menu button opens the activity's context menu. It is registered
                        // once, when its row view is first created.
                        holder.postMenuBtn.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                context.openContextMenu(v);
                            }
                        });
                        context.registerForContextMenu(holder.postMenuBtn);
                    } else if (type == R.id.TYPE_POLL) {
                        PollItem e = (PollItem) getItem(position);
                        convertView = e.getSelectView(true);
                    }
                    if (holder != null) convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                //Now Set things up (or re-setup things based on activity resume)
                if (type == R.id.TYPE_POST) {
                    PostItem e = (PostItem) getItem(position);
                    holder.author.setText(e.getAuthor());

                    // Example: userTag 'X' on an edited post by the topic creator shows ' X  (TC)
                    // (Edited)'.
                    StringBuilder sb = new StringBuilder();
                    if (e.userTag != "") {
                        sb.append(" ").append(e.userTag);
                    }
                    if (e.topicCreator) {
                        sb.append("  ").append("(TC)");
                    }
                    if (e.moderator) {
                        sb.append("  ").append("(Mod)");
                    }
                    if (e.edited) {
                        sb.append("  ").append("(Edited)");
                    }
                    holder.extra.setText(sb.toString());

                    // A post number of -1 hides the number label.
                    if (e.postNum != -1) {
                        holder.postNum.setVisibility(View.VISIBLE);
                        holder.postNum.setText("#" + e.postNum + " | ");
                    } else {
                        holder.postNum.setVisibility(View.GONE);
                        holder.postNum.setText("");
                    }

                    // The first space in the formatted time becomes ' | '.
                    String tempTime = e.timestamp_fmt.replaceFirst(" ", " | ");
                    holder.timestamp.setText(tempTime);
                    // Auto-linking is off and LinkMovementMethod is set, so only links in the
                    // message's HTML are tappable.
                    holder.message.setAutoLinkMask(0);
                    holder.message.setText(e.getHtmlMessage());
                    holder.message.setMovementMethod(LinkMovementMethod.getInstance());

                    // The tags hold what onCreateContextMenu reads. Deleted posts get none and
                    // hide the button, so no context menu can open for them.
                    if (!e.getAuthor().contentEquals("(Author Removed)")) {
                        holder.postMenuBtn.setTag(R.id.MENU_ITEM_POS, e.postNum);
                        holder.postMenuBtn.setTag(R.id.MENU_ITEM_AUTHOR, e.getAuthor());
                        holder.postMenuBtn.setTag(R.id.MENU_ITEM_ID, e.getPostId());
                        holder.postMenuBtn.setTag(R.id.MENU_ITEM_TIMESTAMP, e.getTimestampEpoch());
                        holder.postMenuBtn.setTag(R.id.MENU_ITEM_EDITABLE, e.editable);
                        holder.postMenuBtn.setTag(R.id.MENU_ITEM_DELETEABLE, e.deleteable);
                        holder.postMenuBtn.setTag(R.id.MENU_ITEM_CLOSEABLE, e.closeable);
                        holder.message.setVisibility(View.VISIBLE);
                        holder.postMenuBtn.setVisibility(View.VISIBLE);
                    } else {
                        //Hide the author and message of a deleted post
                        holder.timestamp.setText("(message deleted)");
                        holder.author.setText("");
                        holder.message.setVisibility(View.GONE);
                        holder.postMenuBtn.setVisibility(View.GONE);
                    }

                } else if (type == R.id.TYPE_POLL) {
                    // Poll rows are rebuilt on every bind from the PollItem's view state,
                    // replacing whatever view was recycled.
                    PollItem e = (PollItem) getItem(position);
                    int viewState = e.getViewState();
                    Timber.d("Making Poll View with view: " + viewState);
                    // Any other state keeps the view obtained above.
                    if (viewState == PollItem.VIEW_SELECT) {
                        convertView = e.getSelectView(false);
                    } else if (viewState == PollItem.VIEW_RESULTS) {
                        convertView = e.getResultView(false);
                    }
                }
                return convertView;
            }

            private class ViewHolder {
                protected TextView author;
                protected TextView extra;
                protected TextView timestamp;
                protected TextView postNum;
                protected TextView message;
                protected ImageView postMenuBtn;
            }
        }
    }

    /**
     * The page count drives the pager, and each position gets a new ThreadFragment with that
     * position as its page number. registeredFragments holds the live fragments by position, so
     * the activity can reach a page's list. Entries are added in instantiateItem and removed in
     * destroyItem.
     */
    public static class ViewPagerAdapter extends FragmentPagerAdapter {

        private boolean pollViewNeedsRefresh = false;
        private SparseArray<Fragment> registeredFragments = new SparseArray<>();
        private int totalPages = 1;

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Only the fragment at position 0 is refreshed. When it isn't live, pollViewNeedsRefresh
         * stays true.
         */
        public void pollViewNotifyChange() {
            this.pollViewNeedsRefresh = true;
            ThreadFragment mFrag = ((ThreadFragment) getRegisteredFragment(0));
            if (mFrag != null) {
                Timber.e("POLL NOTIFY CHANGE~!");
                mFrag.listAdapter.notifyDataSetChanged();
                this.pollViewNeedsRefresh = false;
            }
        }

        @Override
        public int getCount() {
            return this.totalPages;
        }

        /**
         * Counts below one become one page. Example: 0 gives 1, and 7 gives 7.
         */
        public void setPageCount(int total) {
            this.totalPages = total < 1 ? 1 : total;
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            Timber.d("returning a NEW fragment");
            return ThreadFragment.newInstance(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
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
     * Headless fragment retained across configuration changes, so ThreadAction tasks keep running
     * through rotation. Each task phase looks up the current activity with getActivity(). The
     * ACT_* codes choose the branch in doInBackground and onPostExecute.
     */
    public static class TaskFragment extends Fragment {
        // Actions
        public final static int ACT_REMOVE_FAV = 1;
        public final static int ACT_ADD_FAV = 2;
        public final static int ACT_POST_MESSAGE = 3;
        public final static int ACT_DELETE_TOPIC = 4;
        public final static int ACT_DELETE_POST = 5;
        public final static int ACT_QUOTE_POST = 6;
        public final static int ACT_EDIT_POST = 7;
        public final static int ACT_POST_EDIT = 8;
        public final static int ACT_POLL_VOTE = 9;
        public final static int ACT_POLL_RESULTS = 10;
        public final static int ACT_REPORT_POST = 11;
        public final static int ACT_CLOSE_TOPIC = 12;
        /**
         * Created on the first progress message and dismissed when a task ends or the fragment
         * detaches.
         */
        public ProgressDialog progressDialog;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }

        @Override
        public void onDetach() {
            // The dialog was built on the attached activity, so it is dismissed before the
            // fragment detaches from it.
            this.closeProgressDialog();
            super.onDetach();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance is what lets onCreate find this fragment by its tag after
            // rotation.
            setRetainInstance(true);
        }

        public void startAction(String boardId, String threadId, int action, int passVar, String passStr) {
            ThreadAction taskAction = new ThreadAction(boardId, threadId, action);
            taskAction.passVar = passVar;
            taskAction.passStr = passStr;
            taskAction.execute();
        }

        public void startPollAction(String boardId, String threadId, int action, PollItem pollItem) {
            ThreadAction taskAction = new ThreadAction(boardId, threadId, action);
            taskAction.pollItem = pollItem;
            taskAction.execute();
        }

        /**
         * Reuses one non-cancelable dialog and only changes its message. Nothing is shown while
         * the fragment is not attached.
         */
        private void setProgressDialog(String msg) {
            if (!isAdded()) return;
            if (this.progressDialog == null) {
                this.progressDialog = new ProgressDialog(getActivity());
                this.progressDialog.setIndeterminate(true);
                this.progressDialog.setCancelable(false);
            }
            this.progressDialog.setMessage(msg);
            if (!this.progressDialog.isShowing()) {
                this.progressDialog.show();
            }
        }

        private void closeProgressDialog() {
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }
        }

        /**
         * One network action. Most actions report SUCCESS or FAILURE; posting uses the POST_*
         * codes, and polls also use VOTE_DUPLICATE and VOTE_SKIP. errorStr holds the text shown on
         * failure, and retStr the text fetched for quote and edit.
         */
        private class ThreadAction extends AsyncTask<Void, String, Integer> {
            final static int SUCCESS = 1;
            final static int FAILURE = 0;
            final static int VOTE_DUPLICATE = 8;
            final static int VOTE_SKIP = 9;
            static final int POST_SUCCESS = 2;
            static final int POST_NO_ID = 3;
            static final int POST_NO_UID = 4;
            static final int POST_ERROR = 5; //gf responded with 'error' in status
            static final int POST_ERROR_CONN = 6; //http connection error
            static final int POST_ERROR_UNKN = 7; //unrecognized response
            private static final String URL_POST_MESSAGE = "/boards/post";
            /**
             * Enabled states of the vote, show-results and show-options buttons, saved in
             * onPreExecute and put back in onPostExecute.
             */
            boolean[] pollBtnState = {false, false, false};
            final int action;
            final String boardId;
            final String threadId;
            String errorStr;
            int passVar;
            String passStr;
            String retStr;
            PollItem pollItem;

            public ThreadAction(String boardId, String threadId, int action) {
                this.action = action;
                this.boardId = boardId;
                this.threadId = threadId;
                this.errorStr = "";
                this.passVar = -1;
                this.passStr = "";
                this.retStr = "";
                this.pollItem = null;
            }

            /**
             * Each branch posts a form to the site, most with the user's online key, and reads the
             * reply. Branches that need a post id also need passVar != -1. A request that matches
             * no branch ends with 'Null Code: 99' and FAILURE.
             */
            @Override
            protected Integer doInBackground(Void... nothing) {
                Timber.d("execute vars; action:" + this.action);
                Integer retVal = FAILURE;
                ThreadActivity activity = (ThreadActivity) getActivity();
                if (activity == null || this.action == -1) {
                    this.errorStr = "Null Code: 99";
                } else if (this.action == ACT_ADD_FAV) {
                    User currentUserObj = new User(activity);
                    HashMap<String, String> formVars = new HashMap<String, String>();
                    formVars.put("board_id", this.boardId);
                    formVars.put("topic_id", this.threadId);
                    formVars.put("toggle_topic", "1");
                    formVars.put("key", currentUserObj.getOnlineKey());
                    HttpGfRequest hRequest = new HttpGfRequest(activity);
                    String response = hRequest.sendPost("https://gamefaqs.gamespot.com/ajax/forum_toggle_topic_tracking", formVars);
                    if (response != null) {
                        try {
                            Gson gson = new Gson();
                            ResponseAction resObj = gson.fromJson(response, ResponseAction.class);
                            // Success needs both the JSON success flag and success text containing
                            // 'now tracking'.
                            if (resObj.isSuccess() && resObj.success.matches(".*?now tracking.*?")) {
                                Timber.d("Success Tracked Topic");
                                retVal = SUCCESS;
                            } else {
                                this.errorStr = resObj.error;
                            }
                        } catch (Exception ex) {
                            Timber.e(ex, "Error trying to handle track topic response");
                            this.errorStr = "Cannot parse response";
                        }
                    }
                    // Any path that left errorStr empty gets 'Unknown'. On failure, the favourite
                    // branches in onPostExecute show the generic failure toast instead of this
                    // text.
                    if (this.errorStr == "") {
                        this.errorStr = "Unknown";
                    }
                } else if (this.action == ACT_REMOVE_FAV) {
                    User currentUserObj = new User(activity);
                    HashMap<String, String> formVars = new HashMap<String, String>();
                    formVars.put("board_id", this.boardId);
                    formVars.put("topic_id", this.threadId);
                    formVars.put("toggle_topic", "0");
                    formVars.put("key", currentUserObj.getOnlineKey());
                    HttpGfRequest hRequest = new HttpGfRequest(activity);
                    String response = hRequest.sendPost("https://gamefaqs.gamespot.com/ajax/forum_toggle_topic_tracking", formVars);
                    if (response != null) {
                        try {
                            Gson gson = new Gson();
                            ResponseAction resObj = gson.fromJson(response, ResponseAction.class);
                            if (resObj.isSuccess() && resObj.success.matches(".*?no longer tracking.*?")) {
                                Timber.d("Success Un-Tracked Topic");
                                retVal = SUCCESS;
                            } else {
                                this.errorStr = resObj.error;
                            }
                        } catch (Exception ex) {
                            Timber.e(ex, "Error trying to handle untrack topic response");
                            this.errorStr = "Cannot parse response";
                        }
                    }
                    if (this.errorStr == "") {
                        this.errorStr = "Unknown";
                    }
                } else if (this.action == ACT_POST_MESSAGE || this.action == ACT_POST_EDIT) {
                    // The first progress message opens the progress dialog through
                    // onProgressUpdate.
                    publishProgress(new String[]{"Initializing Post Request"});
                    HttpGfRequest hRequest = new HttpGfRequest(activity);
                    // The settings page is fetched first to refresh the stored online key. The new
                    // key is saved only when the page gives one.
                    String response = hRequest.sendPost("https://gamefaqs.gamespot.com/user/settings_basic");
                    HashMap<String, String> gfUserSettings = GfSettings.processSource(response);
                    User currentUserObj = new User(activity);
                    if (gfUserSettings.get("keyOnline") != null) {
                        currentUserObj.setOnlineKey(gfUserSettings.get("keyOnline"));
                    }
                    String userOnline = currentUserObj.getOnlineKey();
                    String targetPost = URL_POST_MESSAGE;
                    HashMap<String, String> postVars = new HashMap<String, String>();
                    postVars.put("board", this.boardId);
                    postVars.put("topic", this.threadId);
                    // A reply goes to the post-message endpoint with the text as 'message'. An
                    // edit goes to the save-edit endpoint with the post id tagged on postBtn.
                    if (this.action == ACT_POST_MESSAGE) {
                        postVars.put("message", activity.postMsg.getText().toString());
                        targetPost = "https://gamefaqs.gamespot.com/ajax/forum_post_message";
                    } else if (this.action == ACT_POST_EDIT) {
                        //"message" is the post id, "message_text" is the edited text
                        postVars.put("message", String.valueOf(activity.postBtn.getTag(R.id.MENU_ITEM_ID)));
                        postVars.put("message_text", activity.postMsg.getText().toString());
                        targetPost = "https://gamefaqs.gamespot.com/ajax/forum_save_edit_message";
                    }
                    postVars.put("key", userOnline);
                    publishProgress(new String[]{"Sending Post Request"});
                    response = hRequest.sendPost(targetPost, postVars);
                    if (response != null) {
                        try {
                            publishProgress(new String[]{"Received Response"});
                            Gson gson = new Gson();
                            ResponsePost resObj = gson.fromJson(response, ResponsePost.class);
                            // A success flag gives POST_SUCCESS. Status 'error' gives POST_ERROR
                            // with the site's status text, and anything else gives
                            // POST_ERROR_UNKN. A null response is POST_ERROR_CONN with the
                            // request's respStr.
                            if (resObj.isSuccess()) {
                                Timber.d("Success Post");
                                publishProgress(new String[]{"Post Success"});
                                retVal = POST_SUCCESS;
                            } else if (resObj.status.contentEquals("error")) {
                                this.errorStr = resObj.status_text;
                                retVal = POST_ERROR;
                            } else {
                                this.errorStr = "Unknown";
                                retVal = POST_ERROR_UNKN;
                            }
                        } catch (Exception ex) {
                            Timber.e(ex, "Error trying to handle post response");
                            this.errorStr = "Unknown";
                            retVal = POST_ERROR_UNKN;
                        }
                    } else {
                        this.errorStr = hRequest.respStr;
                        retVal = POST_ERROR_CONN;
                    }
                } else if ((this.action == ACT_DELETE_POST || this.action == ACT_DELETE_TOPIC) && this.passVar != -1) {
                    User currentUserObj = new User(activity);
                    String urlPath = "https://gamefaqs.gamespot.com";
                    // Topic deletion uses the topic control endpoint with target_id 0; post
                    // deletion uses the message control endpoint with the post id as message_id.
                    if (this.action == ACT_DELETE_TOPIC) {
                        urlPath = urlPath + "/ajax/forum_topic_control";
                    }
                    if (this.action == ACT_DELETE_POST) {
                        urlPath = urlPath + "/ajax/forum_message_control";
                    }
                    HashMap<String, String> formVars = new HashMap<String, String>();
                    formVars.put("board_id", this.boardId);
                    formVars.put("topic_id", this.threadId);
                    formVars.put("action", "delete");
                    if (this.action == ACT_DELETE_TOPIC) {
                        formVars.put("target_id", "0");
                    }
                    if (this.action == ACT_DELETE_POST) {
                        formVars.put("message_id", String.valueOf(this.passVar));
                    }
                    formVars.put("key", currentUserObj.getOnlineKey());
                    HttpGfRequest hRequest = new HttpGfRequest(activity);
                    Timber.d("Deleting Post with url: " + urlPath);
                    String response = hRequest.sendPost(urlPath, formVars);
                    if (response != null) {
                        try {
                            Gson gson = new Gson();
                            ResponseAction resObj = gson.fromJson(response, ResponseAction.class);
                            if (resObj.isSuccess()) {
                                Timber.d("Success Deletion");
                                retVal = SUCCESS;
                            } else {
                                this.errorStr = resObj.error;
                            }
                        } catch (Exception ex) {
                            Timber.e(ex, "Error trying to handle post delete");
                            this.errorStr = "Cannot parse response";
                        }
                    }
                    if (this.errorStr == "") {
                        this.errorStr = "Unknown";
                    }
                } else if (this.action == ACT_CLOSE_TOPIC && this.passVar != -1) {
                    User currentUserObj = new User(activity);
                    // Closing uses the topic control endpoint with action 'close' and target_id 0;
                    // passVar is only checked, not sent.
                    String urlPath = "https://gamefaqs.gamespot.com/ajax/forum_topic_control";
                    HashMap<String, String> formVars = new HashMap<String, String>();
                    formVars.put("board_id", this.boardId);
                    formVars.put("topic_id", this.threadId);
                    formVars.put("action", "close");
                    formVars.put("target_id", "0");
                    formVars.put("key", currentUserObj.getOnlineKey());
                    HttpGfRequest hRequest = new HttpGfRequest(activity);
                    Timber.d("Closing Topic with url: " + urlPath);
                    String response = hRequest.sendPost("https://gamefaqs.gamespot.com/ajax/forum_topic_control", formVars);
                    if (response != null) {
                        try {
                            Gson gson = new Gson();
                            ResponseAction resObj = gson.fromJson(response, ResponseAction.class);
                            if (resObj.isSuccess()) {
                                Timber.d("Success Close Topic");
                                retVal = SUCCESS;
                            } else {
                                this.errorStr = resObj.error;
                            }
                        } catch (Exception ex) {
                            Timber.e(ex, "Error trying to handle topic close");
                            this.errorStr = "Cannot parse response";
                        }
                    }
                    if (this.errorStr == "") {
                        this.errorStr = "Unknown";
                    }
                } else if (this.action == ACT_QUOTE_POST && this.passVar != -1) {
                    this.retStr = "";
                    HttpGfRequest hRequest = new HttpGfRequest(activity);
                    // Fetches the post form with the quote parameter, then takes the text inside
                    // the textarea that follows name="messagetext".
                    String URL_POST = "https://gamefaqs.gamespot.com/boards/post?board=" + this.boardId + "&topic=" + this.threadId + "&quote=" + passVar;
                    String ret = hRequest.sendPost(URL_POST);
                    if (ret != null) {
                        String blockStr = "name=\"messagetext\"";
                        int openIndex = ret.indexOf(blockStr);
                        if (openIndex != -1) { // -1 = we still haven't found the block
                            int closeIndex = ret.indexOf("</textarea>", openIndex);
                            openIndex = ret.indexOf(">", openIndex) + 1;
                            String msgBuffer = ret.substring(openIndex, closeIndex);
                            // Html.fromHtml treats line breaks as spaces, so CRLF pairs become a
                            // placeholder before entities are decoded and turn into '\n'
                            // afterwards.
                            msgBuffer = msgBuffer.replaceAll("\r\n", "%|newline|%");
                            msgBuffer = Html.fromHtml(msgBuffer).toString();
                            msgBuffer = msgBuffer.replace("%|newline|%", "\n");
                            this.retStr = msgBuffer;
                        }

                        if (this.retStr != "") {
                            retVal = SUCCESS;
                        }
                    }
                } else if (this.action == ACT_EDIT_POST && this.passVar != -1) {
                    this.retStr = "";
                    // The post id is stored on postBtn here so the later 'Post Edit' submission
                    // can send it.
                    activity.postBtn.setTag(R.id.MENU_ITEM_ID, this.passVar);
                    User currentUserObj = new User(activity);
                    HashMap<String, String> formVars = new HashMap<String, String>();
                    formVars.put("board", this.boardId);
                    formVars.put("topic", this.threadId);
                    formVars.put("message", String.valueOf(this.passVar));

                    formVars.put("key", currentUserObj.getOnlineKey());
                    HttpGfRequest hRequest = new HttpGfRequest(activity);
                    String response = hRequest.sendPost("https://gamefaqs.gamespot.com/ajax/forum_get_edit_message", formVars);
                    if (response != null) {
                        // The first textarea in the reply holds the current post text; DOTALL lets
                        // it span lines. The same newline placeholder keeps its line breaks.
                        Pattern p = Pattern.compile("<textarea.*?>(.*?)<\\/textarea>", Pattern.DOTALL);
                        Matcher m = p.matcher(response);
                        if (m.find()) {
                            this.retStr = m.group(1);
                            this.retStr = this.retStr.replaceAll("\r\n", "%|newline|%");
                            this.retStr = Html.fromHtml(this.retStr).toString();
                            this.retStr = this.retStr.replace("%|newline|%", "\n");
                        }
                        if (this.retStr != "") {
                            retVal = SUCCESS;
                        }
                    }
                } else if (this.action == ACT_POLL_VOTE && this.pollItem != null) {
                    // A negative selectedPos means no option is chosen, so no request is sent.
                    if (this.pollItem.selectedPos < 0) {
                        this.errorStr = "Please Select an Option";
                    } else {
                        User currentUserObj = new User(activity);
                        String userOnline = "";
                        // Logged-in users vote with the online key and others with the offline
                        // key.
                        if (currentUserObj.isLoggedIn()) {
                            userOnline = currentUserObj.getOnlineKey();
                        } else {
                            userOnline = currentUserObj.getOfflineKey();
                        }

                        HashMap<String, String> formVars = new HashMap<String, String>();
                        // selectedPos is 0-based and the form field 1-based. Example: position 2
                        // sends '3'.
                        formVars.put("poll_vote", "" + (this.pollItem.selectedPos + 1));
                        formVars.put("key", userOnline);
                        HttpGfRequest hRequest = new HttpGfRequest(activity);
                        String response = hRequest.sendPost("https://gamefaqs.gamespot.com" + activity.threadUrl, formVars);
                        if (response == null) {
                            this.errorStr = "Null Vote Code: 1024";
                        } else if (response.indexOf("<div class=\"poll_foot_left\">Vote accepted</div>") != -1) {
                            Timber.d("Vote Accepted");
                            retVal = SUCCESS;
                        } else if (response.indexOf("<div class=\"poll_foot_left\">A vote from this IP address has already been recorded for this poll.</div>") != -1) {
                            Timber.d("Vote already recorded (duplicate)");
                            this.errorStr = "A Vote has already been recorded from this IP address";
                            retVal = VOTE_DUPLICATE;
                        } else {
                            Timber.d("Nothing Found at All");
                        }
                    }
                } else if (this.action == ACT_POLL_RESULTS && this.pollItem != null) {
                    Timber.d("Getting Poll Results");
                    // Results already loaded are not fetched again. VOTE_SKIP makes onPostExecute
                    // just refresh the poll view.
                    if (this.pollItem.loadedResultsState) {
                        Timber.d("Skipping reQuery for poll results");
                        retVal = VOTE_SKIP;
                    } else {
                        HttpGfRequest hRequest = new HttpGfRequest(activity);
                        String response = hRequest.sendPost("https://gamefaqs.gamespot.com" + activity.threadUrl + "?results=1");
                        if (response == null) {
                            this.errorStr = "Null Vote Code: 30";
                        } else {
                            String blockStr = "class=\"poll_body";
                            int openIndex = response.indexOf(blockStr, 0);
                            if (openIndex != -1) {
                                int tCount = 0;
                                // Each 'row' in the results page is one option in order. A bold
                                // tag right after 'poll_opt' marks voteCompletePos, and each
                                // 'poll_votes' value sets that option's count, 0 when not numeric.
                                while (true) {
                                    //Row LOOP Checker
                                    openIndex = response.indexOf("class=\"row", openIndex);
                                    if (openIndex == -1) break;
                                    openIndex = response.indexOf("class=\"poll_opt\">", openIndex);
                                    if (openIndex != -1) {
                                        String checkBold = "class=\"poll_opt\"><b>";
                                        int openIndex2 = response.indexOf(checkBold, openIndex);
                                        if (openIndex == openIndex2) {
                                            this.pollItem.voteCompletePos = tCount;
                                        }
                                    }
                                    openIndex = response.indexOf("class=\"poll_votes", openIndex);
                                    if (openIndex != -1) {
                                        openIndex = response.indexOf(">", openIndex);
                                        String voteString = response.substring(openIndex + 1, response.indexOf("</div>", openIndex));
                                        int voteInt = 0;
                                        try {
                                            voteInt = Integer.parseInt(voteString);
                                        } catch (Exception rr) {
                                            Timber.w(rr, "Exception Vote Parse: %s, for Pos: %s ", voteString, tCount);
                                        }
                                        this.pollItem.setVoteCount(tCount, voteInt);
                                        Timber.d("setting Vote (" + voteInt + ") for Pos: " + tCount);
                                    }

                                    tCount++;
                                }
                                retVal = SUCCESS;
                            }
                        }
                    }
                } else if (this.action == ACT_REPORT_POST && this.passVar != -1 && !this.passStr.contentEquals("")) {
                    int selItem = -1;
                    String rOther = "";
                    try {
                        // Example: '123;rude' gives selItem 123 and notes 'rude'. Without a ';'
                        // the notes stay empty. A non-numeric id ends the action with 'Can't Parse
                        // Selection'.
                        String[] rS = this.passStr.split(";", 2);
                        selItem = Integer.valueOf(rS[0]);
                        try { //the reason text may be missing
                            rOther = rS[1];
                        } catch (Exception j) {
                            Timber.w(j, "Failed to assume reasonPass 1");
                        }
                    } catch (Exception er) {
                        Timber.e(er, "Failed to parse selection");
                        this.errorStr = "Can't Parse Selection";
                        // Cannot work with the passed in report string
                        return retVal;
                    }
                    // Map each radio button to its report reason code
                    SparseIntArray rPosList = new SparseIntArray();
                    rPosList.append(R.id.radioButtonOffensive, 1);
                    rPosList.append(R.id.radioButtonAdvertising, 5);
                    rPosList.append(R.id.radioButtonIllegal, 6);
                    rPosList.append(R.id.radioButtonSpoiler, 18);
                    rPosList.append(R.id.radioButtonHarassment, 22);
                    rPosList.append(R.id.radioButtonCensor, 2);
                    rPosList.append(R.id.radioButtonTrolling, 3);
                    rPosList.append(R.id.radioButtonFlaming, 4);
                    rPosList.append(R.id.radioButtonDisruptive, 20);
                    rPosList.append(R.id.radioButtonOther, 8);
                    // SparseIntArray.get returns 0 for a missing key, so an unknown radio id fails
                    // with 'Option Not Found!'. 'Other' also needs non-blank notes.
                    if (rPosList.get(selItem) == 0) {
                        this.errorStr = "Option Not Found!";
                    } else if (selItem == R.id.radioButtonOther && (rOther == null || rOther.trim().length() <= 0)) {
                        this.errorStr = "No reason was supplied";
                    } else {
                        HttpGfRequest hRequest = new HttpGfRequest(activity);
                        User currentUserObj = new User(activity);
                        String userOnline = currentUserObj.getOnlineKey();
                        HashMap<String, String> formVars = new HashMap<String, String>();
                        formVars.put("b", this.boardId);
                        formVars.put("t", this.threadId);
                        formVars.put("m", String.valueOf(this.passVar));
                        formVars.put("r", String.valueOf(rPosList.get(selItem)));
                        formVars.put("rt", rOther);
                        formVars.put("i", "0");
                        formVars.put("key", userOnline);
                        String ajaxBoardMark = "https://gamefaqs.gamespot.com/ajax/board_mark";
                        Timber.d("Sending report to url: " + ajaxBoardMark);
                        String response = hRequest.sendPost(ajaxBoardMark, formVars);
                        Timber.d("Recieved report response: " + response);
                        if (response == null) {
                            this.errorStr = hRequest.respStr;
                        } else {
                            try {
                                JSONObject j = new JSONObject(response);
                                // A non-empty 'error' field wins. Otherwise success needs 'marked
                                // for moderation' in mark_msg, and any other mark_msg becomes the
                                // error text.
                                if (!j.isNull("error") && j.getString("error").length() > 0) {
                                    this.errorStr = j.getString("error");
                                } else if (!j.isNull("mark_msg") && j.getString("mark_msg").toLowerCase().contains("marked for moderation")) {
                                    retVal = SUCCESS;
                                } else {
                                    this.errorStr = j.getString("mark_msg");
                                }
                            } catch (Exception er) {
                                Timber.d(er, "Could not parse report post response: %s", response);
                                this.errorStr = "Malformed Response";
                            }
                        }
                    }
                } else {
                    this.errorStr = "Null Code: 99";
                }
                return retVal;
            }

            @Override
            protected void onPreExecute() {
                // Counts the task in the activity's spinner. For a reply, it disables the form
                // only if the task's topic is still the one shown. For poll actions it saves the
                // three poll button states and then disables them.
                ThreadActivity activity = (ThreadActivity) getActivity();
                if (activity != null) {
                    activity.setLoadingProgress(1);
                }
                if (this.action == ACT_POST_MESSAGE && activity != null) {
                    if (!this.boardId.contentEquals(activity.boardId) || !this.threadId.contentEquals(activity.threadId)) return;
                    activity.postMsg.setEnabled(false);
                    activity.postBtn.setEnabled(false);
                    activity.cancelBtn.setEnabled(false);
                } else if ((this.action == ACT_POLL_VOTE || this.action == ACT_POLL_RESULTS) && activity != null) {
                    if (this.pollItem == null) return;
                    if (!this.boardId.contentEquals(activity.boardId) || !this.threadId.contentEquals(activity.threadId)) return;
                    this.pollBtnState[0] = this.pollItem.btnVote.isEnabled();
                    this.pollBtnState[1] = this.pollItem.btnShowResult.isEnabled();
                    this.pollBtnState[2] = this.pollItem.btnShowOptions.isEnabled();
                    this.pollItem.btnVote.setEnabled(false);
                    this.pollItem.btnShowResult.setEnabled(false);
                    this.pollItem.btnShowOptions.setEnabled(false);
                }
            }

            @Override
            protected void onProgressUpdate(String... vals) {
                // The first value of each progress update becomes the progress dialog's message.
                if (vals.length > 0) {
                    setProgressDialog(vals[0]);
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                Timber.d("onPostExecute; action:" + this.action + " ,result: " + result);
                ThreadActivity activity = (ThreadActivity) getActivity();
                closeProgressDialog();

                // Records whether a branch showed its own error message. Branches that showed
                // nothing set it to false so the generic toast can appear.
                boolean didErrorMsg = true;
                if (this.action == ACT_ADD_FAV) {
                    if (result == SUCCESS && activity != null) {
                        Timber.d("Setting favoriteStatus to TRUE");
                        activity.setFavoriteStatus(this.boardId, this.threadId, STATUS_TRUE);
                        Toast.makeText(activity.getApplicationContext(), R.string.track_added, Toast.LENGTH_SHORT).show();
                    } else {
                        didErrorMsg = false;
                    }
                } else if (this.action == ACT_REMOVE_FAV) {
                    if (result == SUCCESS && activity != null) {
                        Timber.d("Setting favoriteStatus to FALSE");
                        activity.setFavoriteStatus(this.boardId, this.threadId, STATUS_FALSE);
                        Toast.makeText(activity.getApplicationContext(), R.string.track_removed, Toast.LENGTH_SHORT).show();
                    } else {
                        didErrorMsg = false;
                    }
                } else if (this.action == ACT_POST_MESSAGE || this.action == ACT_POST_EDIT) {
                    if (result == POST_SUCCESS && activity != null) {
                        // The form is reset and a page reloaded only when the task's topic is
                        // still the one shown.
                        if (this.boardId.contentEquals(activity.boardId) && this.threadId.contentEquals(activity.threadId)) {
                            Timber.d("Post Successful; Now removing postDialog and reloading Page");
                            activity.postDialog.setVisibility(View.GONE);
                            activity.postMsg.setEnabled(false);
                            activity.postMsg.setText("");
                            activity.postBtn.setText("Post");
                            int currItem = activity.mPager.getCurrentItem();
                            ThreadFragment mFrag = ((ThreadFragment) activity.mPagerAdapter.getRegisteredFragment(currItem));
                            // If we're editing, don't move the page anywhere, stay on the same page and reload
                            if (this.action == ACT_POST_EDIT) {
                                ListView mCurrListView = mFrag == null ? null : mFrag.getListView();
                                if (!(mFrag == null || mCurrListView == null)) {
                                    mFrag.jumpToPost = mCurrListView.getFirstVisiblePosition();
                                    View v = mCurrListView.getChildAt(0);
                                    mFrag.topPos = (v == null) ? 0 : v.getTop();
                                    activity.totalPagesStatus = STATUS_INI;
                                    mFrag.lastLoadPage = -1;
                                    mFrag.loadPage();
                                }
                            } else if (this.action == ACT_POST_MESSAGE && mFrag != null) {
                                // Marking the count unknown and setting gotoLastPost makes the
                                // reload re-read the page count, move to the new last page and
                                // scroll to the newest post.
                                activity.totalPagesStatus = STATUS_INI;
                                activity.gotoLastPost = true;
                                mFrag.lastLoadPage = -1;
                                mFrag.loadPage();
                            }
                        }
                        Timber.d("Showing Message 'Post Successful'");
                        if (this.action == ACT_POST_EDIT) {
                            Toast.makeText(activity.getApplicationContext(), "Edit Successful", Toast.LENGTH_SHORT).show();
                        } else {
                            // After a new reply, the topic is recorded in the database as 'active'
                            // for the user, using the same ignore-default rule as tracking.
                            if (activity.dbAdapter != null) {
                                User currentUserObj = new User(activity);
                                activity.dbAdapter.addTopicT(
                                        currentUserObj.getGfUsername(),
                                        Integer.parseInt(this.boardId),
                                        Integer.parseInt(this.threadId),
                                        -1,
                                        (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("ignoreTopicDefault", false) ? 0 : 1),
                                        "active",
                                        String.valueOf(1)
                                );
                            }
                            Toast.makeText(activity.getApplicationContext(), "Post Successful", Toast.LENGTH_SHORT).show();
                        }
                    } else if (result != POST_SUCCESS && activity != null) {
                        // On failure the form is enabled again for the same topic, and the error
                        // text is always shown.
                        if (this.boardId.contentEquals(activity.boardId) && this.threadId.contentEquals(activity.threadId)) {
                            activity.postMsg.setEnabled(true);
                            activity.postBtn.setEnabled(true);
                            activity.cancelBtn.setEnabled(true);
                        }
                        Toast.makeText(activity.getApplicationContext(), "Error: " + this.errorStr, Toast.LENGTH_LONG).show();
                    } else {
                        didErrorMsg = false;
                    }
                } else if (this.action == ACT_DELETE_TOPIC && activity != null) {
                    if (result == SUCCESS) {
                        // MyApplication.reloadPage is set before finishing so screens that check
                        // it reload when shown again.
                        MyApplication.reloadPage = true;
                        Toast.makeText(activity.getApplicationContext(), "Topic Deleted", Toast.LENGTH_SHORT).show();
                        activity.finish();
                    } else if (result == FAILURE) {
                        Toast.makeText(activity.getApplicationContext(), "Error: " + this.errorStr, Toast.LENGTH_SHORT).show();
                    } else {
                        didErrorMsg = false;
                    }
                } else if (this.action == ACT_DELETE_POST && activity != null) {
                    if (result == SUCCESS) {
                        Toast.makeText(activity.getApplicationContext(), "Post Deleted", Toast.LENGTH_SHORT).show();
                        // The current page reloads and returns to the position the user was
                        // reading.
                        ThreadFragment mFrag = ((ThreadFragment) activity.mPagerAdapter.getRegisteredFragment(activity.mPager.getCurrentItem()));
                        if (mFrag != null) {
                            try {
                                ListView mCurrListView = mFrag.getListView();
                                mFrag.jumpToPost = mCurrListView.getFirstVisiblePosition();
                                View v = mCurrListView.getChildAt(0);
                                mFrag.topPos = (v == null) ? 0 : v.getTop();
                            } catch (Exception err) {
                                Timber.w(err, "Failed to get current page and post");
                            }
                            mFrag.loadPage();
                        }

                    } else if (result == FAILURE) {
                        Toast.makeText(activity.getApplicationContext(), "Error: " + this.errorStr, Toast.LENGTH_SHORT).show();
                    } else {
                        didErrorMsg = false;
                    }
                } else if (this.action == ACT_CLOSE_TOPIC && activity != null) {
                    if (result == SUCCESS) {
                        int currItem = activity.mPager.getCurrentItem();
                        ThreadFragment mFrag = ((ThreadFragment) activity.mPagerAdapter.getRegisteredFragment(currItem));
                        if (mFrag != null) {
                            // The topic is marked closed and posting blocked before the reload,
                            // even though the reload parses these again.
                            activity.createPostStatus = STATUS_FALSE;
                            activity.topicStatus = STATUS_CLOSED;
                            mFrag.loadPage();
                        }
                        Toast.makeText(activity.getApplicationContext(), "Topic Closed", Toast.LENGTH_SHORT).show();
                    } else if (result == FAILURE) {
                        Toast.makeText(activity.getApplicationContext(), "Could not Close Topic. Try waiting 5 minutes", Toast.LENGTH_LONG).show();
                    } else {
                        didErrorMsg = false;
                    }
                } else if (this.action == ACT_QUOTE_POST && activity != null) {
                    if (result == SUCCESS && !this.retStr.contentEquals("")) {
                        // The quote fills the form as a reply: the label becomes 'Post' and the
                        // cursor goes to the end so the user types below the quote.
                        activity.postBtn.setText("Post");
                        activity.postMsg.setText(this.retStr);
                        activity.postMsg.setEnabled(true);
                        activity.postBtn.setEnabled(true);
                        activity.cancelBtn.setEnabled(true);
                        activity.postDialog.setVisibility(View.VISIBLE);
                        activity.btnBold.setEnabled(activity.postMsg.isFocused());
                        activity.btnItalic.setEnabled(activity.postMsg.isFocused());
                        activity.btnSpoiler.setEnabled(activity.postMsg.isFocused());
                        activity.btnCite.setEnabled(activity.postMsg.isFocused());
                        activity.btnQuote.setEnabled(activity.postMsg.isFocused());
                        activity.btnCode.setEnabled(activity.postMsg.isFocused());
                        //position cursor at end of text
                        int pos = activity.postMsg.length();
                        Editable etext = activity.postMsg.getText();
                        Selection.setSelection(etext, pos);
                        didErrorMsg = false;
                    } else {
                        Toast.makeText(activity.getApplicationContext(), "Could not fetch Quote", Toast.LENGTH_SHORT).show();
                    }
                } else if (this.action == ACT_EDIT_POST && activity != null) {
                    if (result == SUCCESS && !this.retStr.contentEquals("")) {
                        // The 'Post Edit' label switches the form to edit mode, which the post
                        // button and cancel handler check.
                        activity.postBtn.setText("Post Edit");
                        activity.postMsg.setText(this.retStr);
                        activity.postMsg.setEnabled(true);
                        activity.postBtn.setEnabled(true);
                        activity.cancelBtn.setEnabled(true);
                        activity.postDialog.setVisibility(View.VISIBLE);
                        activity.btnBold.setEnabled(activity.postMsg.isFocused());
                        activity.btnItalic.setEnabled(activity.postMsg.isFocused());
                        activity.btnSpoiler.setEnabled(activity.postMsg.isFocused());
                        activity.btnCite.setEnabled(activity.postMsg.isFocused());
                        activity.btnQuote.setEnabled(activity.postMsg.isFocused());
                        activity.btnCode.setEnabled(activity.postMsg.isFocused());
                        //position cursor at end of text
                        int pos = activity.postMsg.length();
                        Editable etext = activity.postMsg.getText();
                        Selection.setSelection(etext, pos);
                        didErrorMsg = false;
                    } else {
                        Toast.makeText(activity.getApplicationContext(), "Could not fetch Edited Post", Toast.LENGTH_SHORT).show();
                    }
                } else if (this.action == ACT_POLL_VOTE && activity != null) {
                    // The poll buttons get their saved states back only if the task's topic is
                    // still the one shown.
                    if (this.pollItem != null) {
                        if (this.boardId.contentEquals(activity.boardId) && this.threadId.contentEquals(activity.threadId)) {
                            this.pollItem.btnVote.setEnabled(this.pollBtnState[0]);
                            this.pollItem.btnShowResult.setEnabled(this.pollBtnState[1]);
                            this.pollItem.btnShowOptions.setEnabled(this.pollBtnState[2]);
                        }
                    }
                    if (result == FAILURE) {
                        if (this.errorStr.contentEquals("")) this.errorStr = "Null Vote Code: 1";
                        Toast.makeText(activity.getApplicationContext(), this.errorStr, Toast.LENGTH_LONG).show();
                    } else if (result == SUCCESS) {
                        //set vote state flag to allow result refresh (within activity)
                        if (this.pollItem != null) {
                            // A vote, or a duplicate-vote notice, switches the poll to results and
                            // clears loadedResultsState. The results fetch that follows then runs
                            // instead of being skipped.
                            this.pollItem.alreadyVotedState = true;
                            this.pollItem.loadedResultsState = false;
                            this.pollItem.setViewState(PollItem.VIEW_RESULTS);
                        }
                        if (this.boardId.contentEquals(activity.boardId) && this.threadId.contentEquals(activity.threadId)) {
                            activity.startPollAction(ACT_POLL_RESULTS, pollItem);
                        }
                        Toast.makeText(activity.getApplicationContext(), "Vote Successful", Toast.LENGTH_SHORT).show();
                    } else if (result == VOTE_DUPLICATE) {
                        if (this.pollItem != null) {
                            this.pollItem.alreadyVotedState = true;
                            this.pollItem.loadedResultsState = false;
                            this.pollItem.setViewState(PollItem.VIEW_RESULTS);
                        }
                        if (this.boardId.contentEquals(activity.boardId) && this.threadId.contentEquals(activity.threadId)) {
                            activity.startPollAction(ACT_POLL_RESULTS, pollItem);
                        }
                        Toast.makeText(activity.getApplicationContext(), this.errorStr, Toast.LENGTH_LONG).show();
                    } else {
                        didErrorMsg = false;
                    }
                } else if (this.action == ACT_POLL_RESULTS && activity != null) {
                    if (this.pollItem != null) {
                        if (this.boardId.contentEquals(activity.boardId) && this.threadId.contentEquals(activity.threadId)) {
                            this.pollItem.btnVote.setEnabled(this.pollBtnState[0]);
                            this.pollItem.btnShowResult.setEnabled(this.pollBtnState[1]);
                            this.pollItem.btnShowOptions.setEnabled(this.pollBtnState[2]);
                        }
                    }
                    if (result == FAILURE) {
                        if (this.errorStr.contentEquals("")) this.errorStr = "Null Vote Code: 37";
                        Toast.makeText(activity.getApplicationContext(), this.errorStr, Toast.LENGTH_LONG).show();
                    } else {
                        if (result == SUCCESS) {
                            //mark results as loaded so the view is rebuilt
                            if (this.pollItem != null) {
                                // Clearing the result view makes the next bind build it from the
                                // new counts.
                                this.pollItem.loadedResultsState = true;
                                this.pollItem.clearResultView();
                            }
                            activity.pollViewNotifyChange();
                        } else if (result == VOTE_SKIP) {
                            activity.pollViewNotifyChange();
                        }
                        didErrorMsg = false;
                    }
                } else if (this.action == ACT_REPORT_POST && activity != null) {
                    // byteValue equals the int code for these small values, so this matches
                    // FAILURE and SUCCESS.
                    if (result.byteValue() == FAILURE) {
                        if (this.errorStr.contentEquals("")) this.errorStr = "Null Response; GameFlux Report Code: 98";
                        Toast.makeText(activity.getApplicationContext(), this.errorStr, Toast.LENGTH_LONG).show();
                    } else if (result.byteValue() == SUCCESS) {
                        Toast.makeText(activity.getApplicationContext(), "Successfully Reported", Toast.LENGTH_SHORT).show();
                    } else {
                        didErrorMsg = false;
                    }
                } else {
                    didErrorMsg = false;
                }
                //If we have an error, but didn't show a message, then show a default message
                if (result.byteValue() == FAILURE && activity != null) {
                    if (!didErrorMsg) Toast.makeText(activity.getApplicationContext(), R.string.FAILED_ACTION, Toast.LENGTH_SHORT).show();
                }
                if (activity != null) {
                    // Every task that ends with an activity attached gives back the slot taken in
                    // onPreExecute and rebuilds the menu.
                    activity.setLoadingProgress(-1);
                    activity.supportInvalidateOptionsMenu();
                }
            }
        }
    }

    /**
     * Layout types known to DownloadFile. It sets DISPLAY_ABOVE for every task and returns no rows
     * for any other value.
     */
    public enum DisplayType {
        DISPLAY_ABOVE
    }
}
