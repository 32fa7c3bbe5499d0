/*
 * Robolectric tests for board screens: the Boards tab on the main screen, paging inside a board,
 * search, browser links, empty and missing boards, posting topics and toggling favourites. Setup
 * starts the local site and opens a main screen, which tests pass to loginAs. The helpers flatten
 * adapter rows into strings, with thread and board titles as they are and separators prefixed by
 * "-", so a whole list can be compared at once. Most checks on loaded rows are made inside until,
 * with the adapter read again on each try.
 */
package com.ixnenor.gameflux;

import static com.ixnenor.gameflux.AppDriver.idle;
import static com.ixnenor.gameflux.AppDriver.latestDialog;
import static com.ixnenor.gameflux.AppDriver.latestToast;
import static com.ixnenor.gameflux.AppDriver.loadedPage;
import static com.ixnenor.gameflux.AppDriver.menu;
import static com.ixnenor.gameflux.AppDriver.next;
import static com.ixnenor.gameflux.AppDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

@RunWith(RobolectricTestRunner.class)
public class BoardsTest {
    /**
     * Main screen from setup, used for logging in before other screens open.
     */
    private MainActivity main;

    @Before
    public void startSiteAndApp() throws Exception {
        SiteServer.start();
        main = AppDriver.main();
    }

    /**
     * Opens BoardActivity for a board path with the TYPE_BOARD item type and the fixed title
     * "Board".
     */
    private static BoardActivity openBoard(String url) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), BoardActivity.class)
                .putExtra("itemType", R.id.TYPE_BOARD).putExtra("url", url).putExtra("title", "Board");
        return AppDriver.start(BoardActivity.class, intent);
    }

    private static List<String> titles(ListAdapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Any row that is neither a ThreadItem nor a BoardItem is cast to SeparatorItem, so
            // another row type fails with ClassCastException.
            titles.add(item instanceof ThreadItem ? ((ThreadItem) item).threadTitle
                    : item instanceof BoardItem ? ((BoardItem) item).boardTitle : "-" + ((SeparatorItem) item).getTitle());
        }
        return titles;
    }

    /**
     * Finds the Boards tab among the activity's fragments by type, and fails the test if no
     * fragment is a HomeBoards.
     */
    private HomeBoards homeBoards(MainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeBoards) {
                return (HomeBoards) f;
            }
        }
        throw new AssertionError("no Boards tab");
    }

    /**
     * Returns every title once the expected one is present. The tab and its adapter are looked up
     * again rather than kept from before the wait.
     */
    private List<String> loadedBoards(MainActivity activity, String expected) {
        until(() -> titles(homeBoards(activity).getListAdapter()).contains(expected));
        return titles(homeBoards(activity).getListAdapter());
    }

    @Test
    public void boardsTabListsFavouritesFirstRefreshesAndOpensABoard() throws Exception {
        // After login the tab lists two shortcut rows, the favourites section, then the platforms
        // section; with one favourite, Console One is the sixth row, index 5.
        AppDriver.loginAs(main, "tester@example.com", "secret1");
        MainActivity home = AppDriver.main();
        List<String> rows = loadedBoards(home, "Console One");
        assertEquals(List.of("Active Messages", "Tracked Topics", "-Your Favorite Boards", "Art & Music", "-Platforms", "Console One"),
                rows.subList(0, 6));

        // A favourite is added on the site through a separate browser session for the same user,
        // then Refresh is chosen on the tab so the new board shows up.
        SiteServer.Browser.of(new User(home)).post("/boardaction/123-test-board", new FormBody.Builder().add("action", "addfav"));
        homeBoards(home).onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.string.MENU_ITEM_REFRESH));
        rows = loadedBoards(home, "Quiet Board");
        // Test Board must land at index 4, right after Art & Music.
        until(() -> titles(homeBoards(home).getListAdapter()).indexOf("Test Board") == 4);

        // Console One's position is looked up again because the added favourite moved it down by
        // one, from 5 to 6.
        int consoleOne = titles(homeBoards(home).getListAdapter()).indexOf("Console One");
        homeBoards(home).onListItemClick(homeBoards(home).getListView(), null, consoleOne, consoleOne);
        Intent opened = next(home);
        assertEquals(BoardActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Console One", opened.getStringExtra("title"));
    }

    @Test
    public void boardPagesNavigateAndJump() throws Exception {
        AppDriver.loginAs(main, "other@example.com", "secret2");
        BoardActivity board = openBoard("/boards/691087-console-one");
        // The first page holds ten topics.
        assertEquals(10, loadedPage(board).getCount());
        assertEquals("Best RPG & why?", titles(loadedPage(board)).get(0));
        // A row saved with the page's state comes back with its watch state still unknown.
        android.os.Parcel saved = android.os.Parcel.obtain();
        ((ThreadItem) loadedPage(board).getItem(0)).writeToParcel(saved, 0);
        // Rewinds the parcel before reading it back; otherwise createFromParcel would start
        // reading at the end of what was written.
        saved.setDataPosition(0);
        assertEquals(-1, ThreadItem.CREATOR.createFromParcel(saved).watched);
        TextView label = board.findViewById(R.id.pageNum);
        // The label reads current page / total pages.
        assertEquals("1 / 2", label.getText().toString());

        board.findViewById(R.id.lastPage).performClick();
        idle(0);
        assertEquals("2 / 2", label.getText().toString());
        // The last page holds the two remaining topics in the order the site lists them.
        assertEquals(List.of("Console chat 2", "Console chat 1"), titles(loadedPage(board)));
        board.findViewById(R.id.firstPage).performClick();
        idle(0);
        assertEquals("1 / 2", label.getText().toString());

        // The jump dialog's spinner has one entry per page, and selecting index 1 goes to page 2
        // with no button press.
        menu(board, R.string.MENU_ITEM_JUMPPAGE);
        Spinner pages = latestDialog().findViewById(R.id.spinnerPoll);
        assertEquals(2, pages.getCount());
        pages.setSelection(1);
        idle(0);
        assertEquals("2 / 2", label.getText().toString());
    }

    @Test
    public void searchOpenByTapOrLongPressAndSplitList() throws Exception {
        BoardActivity board = openBoard("/boards/691087-console-one");
        loadedPage(board);
        // A search for "chat 1" matches three topics, because "chat 10" and "chat 11" also contain
        // that text.
        menu(board, R.string.MENU_ITEM_SEARCH);
        Dialog search = latestDialog();
        ((EditText) search.findViewById(R.id.editText1)).setText("chat 1");
        ((Button) search.findViewById(R.id.button1)).performClick();
        // The results open in a new BoardActivity started from the intent the search sent.
        BoardActivity results = AppDriver.start(BoardActivity.class, next(board));
        assertEquals(List.of("Console chat 11", "Console chat 10", "Console chat 1"), titles(loadedPage(results)));

        // Tapping row 2 opens its topic without GoToLastPost, while a long press on the same row
        // sets it.
        AppDriver.page(results).getListView().performItemClick(null, 2, 2);
        Intent topic = next(results);
        assertEquals("/boards/691087-console-one/1010", topic.getStringExtra("url"));
        assertFalse(topic.hasExtra("GoToLastPost"));
        AppDriver.page(results).getListView().getOnItemLongClickListener().onItemLongClick(null, null, 2, 2);
        assertTrue(next(results).getBooleanExtra("GoToLastPost", false));

        // The topic-list item opens ListActivity for the same split-board path; menu's boolean
        // result serves as the condition for until.
        BoardActivity split = openBoard("/boards/200-split-board");
        until(() -> menu(split, R.string.MENU_ITEM_TOPIC_LIST));
        Intent list = next(split);
        assertEquals(ListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("/boards/200-split-board", list.getStringExtra("url"));
    }

    @Test
    public void boardLinksKeepTheWholeSlug() {
        // The browser link must keep the board's full number-and-name path.
        BoardActivity board = openBoard("/boards/123-test-board");
        loadedPage(board);
        menu(board, R.string.MENU_ITEM_BROWSER);
        assertEquals("https://gamefaqs.gamespot.com/boards/123-test-board", next(board).getDataString());
    }

    @Test
    public void emptyAndMissingBoardsSayWhy() {
        BoardActivity quiet = openBoard("/boards/124-quiet-board");
        // An empty board shows text starting "No topics" and a missing one shows text containing
        // 404; page is checked for null first because quietText reads through it.
        until(() -> AppDriver.page(quiet) != null && quietText(quiet).startsWith("No topics"));
        BoardActivity missing = openBoard("/boards/999-nothing");
        until(() -> AppDriver.page(missing) != null && quietText(missing).contains("404"));
    }

    private static String quietText(BoardActivity board) {
        // Reads the empty-list text from the board's page fragment view.
        return ((TextView) AppDriver.page(board).getView().findViewById(R.id.empty)).getText().toString();
    }

    /**
     * Opens the inline post panel through the post menu item, retrying until it is visible, then
     * fills in title and message and presses post. Callers then handle the confirmation dialog or
     * the toast that follows.
     */
    private void writeTopic(BoardActivity board, String title, String message) {
        until(() -> {
            menu(board, R.id.MENU_ITEM_POST);
            return board.findViewById(R.id.postDialog).getVisibility() == android.view.View.VISIBLE;
        });
        ((EditText) board.findViewById(R.id.postTopicTitle)).setText(title);
        ((EditText) board.findViewById(R.id.eTxtName)).setText(message);
        board.findViewById(R.id.postBtn).performClick();
        idle(0);
    }

    @Test
    public void createTopicAppearsFirstOnTheBoard() throws Exception {
        AppDriver.loginAs(main, "tester@example.com", "secret1");
        BoardActivity board = openBoard("/boards/123-test-board");
        loadedPage(board);
        writeTopic(board, "A brand new topic", "First message");
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirmation's positive button sends the topic; success shows as a toast, and the
        // new topic becomes the first row.
        until(() -> latestToast().equals("Post Successful"));
        until(() -> titles(loadedPage(board)).get(0).equals("A brand new topic"));
    }

    @Test
    public void shortTitlesAreRefusedAndSiteErrorsShown() throws Exception {
        AppDriver.loginAs(main, "tester@example.com", "secret1");
        BoardActivity board = openBoard("/boards/123-test-board");
        loadedPage(board);
        // A 4-character title is refused before any confirmation, so the toast can be read at
        // once.
        writeTopic(board, "Hey", "Message");
        assertEquals("Topic Title must be at least 5 characters", latestToast());
        // A message of only spaces gets past the app's own checks, and the site's error text comes
        // back as a toast.
        writeTopic(board, "Only spaces below", "   ");
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> latestToast().equals("Error: Messages cannot be blank."));
    }

    @Test
    public void favouriteABoardThenRemoveIt() throws Exception {
        AppDriver.loginAs(main, "tester@example.com", "secret1");
        BoardActivity board = openBoard("/boards/123-test-board");
        loadedPage(board);
        // Favouriting is retried until the added toast confirms it.
        until(() -> menu(board, R.id.MENU_ITEM_FAV) && latestToast().equals("Board added to favorites"));

        MainActivity home = AppDriver.main();
        // The new favourite appears at index 4 on the Boards tab and also as a drawer row.
        until(() -> titles(homeBoards(home).getListAdapter()).indexOf("Test Board") == 4);
        List<String> drawer = new ArrayList<>();
        ListAdapter menuRows = AppDriver.drawer(AppDriver.main()).getAdapter();
        for (int i = 0; i < menuRows.getCount(); i++) {
            drawer.add(((SlideMenuItemModel) menuRows.getItem(i)).title);
        }
        assertTrue(drawer.toString(), drawer.contains("Test Board"));

        // Choosing the item again asks for confirmation before the board is removed.
        menu(board, R.id.MENU_ITEM_FAV);
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> latestToast().equals("Board removed from favorites"));
        MainActivity after = AppDriver.main();
        until(() -> titles(homeBoards(after).getListAdapter()).contains("Console One"));
        // After removal, index 3 is Art & Music again, and subList(3, 4) checks only that row.
        assertEquals(List.of("Art & Music"), titles(homeBoards(after).getListAdapter()).subList(3, 4));
    }
}
