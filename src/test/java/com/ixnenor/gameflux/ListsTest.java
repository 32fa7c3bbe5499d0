/*
 * Robolectric tests for list screens: active messages, tracked topics, popular items, split-board
 * lists and the navigation drawer. Setup starts the local site and a main screen. Tests then log
 * in and open ListActivity with an item type and an optional url. MenuItemAt drives context-menu
 * actions by reporting a chosen row through getMenuInfo, as a long press would. Titles are
 * compared exactly as the adapter holds them, so some lists show &amp; while the popular list
 * shows a plain &.
 */
package com.ixnenor.gameflux;

import static com.ixnenor.gameflux.AppDriver.idle;
import static com.ixnenor.gameflux.AppDriver.latestToast;
import static com.ixnenor.gameflux.AppDriver.menu;
import static com.ixnenor.gameflux.AppDriver.next;
import static com.ixnenor.gameflux.AppDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    /**
     * Main screen from setup; it is also the context for every list intent.
     */
    private MainActivity main;

    @Before
    public void startSiteAndApp() throws Exception {
        SiteServer.start();
        main = AppDriver.main();
    }

    private ListActivity openList(int type, String url) {
        Intent intent = new Intent(main, ListActivity.class).putExtra("itemType", type).putExtra("url", url);
        return AppDriver.start(ListActivity.class, intent);
    }

    /**
     * Waits for at least count rows, then returns every row's title, with rows that are neither
     * threads nor boards given as "-"; rows beyond count are included.
     */
    private static List<String> loaded(ListActivity list, int count) {
        until(() -> list.getListAdapter().getCount() >= count);
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = list.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            titles.add(item instanceof ThreadItem ? ((ThreadItem) item).threadTitle
                    : item instanceof BoardItem ? ((BoardItem) item).boardTitle : "-");
        }
        return titles;
    }

    private static MenuItemAt contextItem(int id, int position) {
        return new MenuItemAt(id, position);
    }

    /** A long-press menu item chosen on one row. */
    static class MenuItemAt extends RoboMenuItem {
        /**
         * Row index the menu item claims to come from.
         */
        final int position;

        MenuItemAt(int id, int position) {
            super(id);
            this.position = position;
        }

        @Override
        public ContextMenu.ContextMenuInfo getMenuInfo() {
            // The view is null, and the position also serves as the row id.
            return new AdapterView.AdapterContextMenuInfo(null, position, position);
        }
    }

    @Test
    public void activeMessagesWatchUnwatchAndOpen() throws Exception {
        AppDriver.loginAs(main, "tester@example.com", "secret1");
        ListActivity active = openList(R.id.TYPE_ACTIVELIST, null);
        assertEquals(List.of("Hello &amp; welcome", "Long talk", "Best RPG &amp; why?"), loaded(active, 3));
        ThreadItem first = (ThreadItem) active.getListAdapter().getItem(0);

        // The first action picks the label that fits the current state, so it always toggles. The
        // second toggles back and is checked: starting from watched 0, the toast reads Now
        // Watching Topic and watched becomes 1.
        active.onContextItemSelected(contextItem(first.watched == 1 ? R.string.CONTEXT_MENU_ITEM_UNWATCH : R.string.CONTEXT_MENU_ITEM_WATCH, 0));
        int watched = first.watched;
        active.onContextItemSelected(contextItem(watched == 1 ? R.string.CONTEXT_MENU_ITEM_UNWATCH : R.string.CONTEXT_MENU_ITEM_WATCH, 0));
        assertEquals(watched == 1 ? "Now Ignoring Topic" : "Now Watching Topic", latestToast());
        assertEquals(1 - watched, first.watched);

        // Clicking an active-messages row opens its topic at the last post.
        active.onListItemClick(active.getListView(), null, 0, 0);
        Intent topic = next(active);
        assertEquals("/boards/123-test-board/456789", topic.getStringExtra("url"));
        assertTrue(topic.getBooleanExtra("GoToLastPost", false));
    }

    @Test
    public void newRepliesCountInTheDrawerUntilCleared() throws Exception {
        AppDriver.loginAs(main, "tester@example.com", "secret1");
        ListActivity active = openList(R.id.TYPE_ACTIVELIST, null);
        loaded(active, 2);
        // Another user replies through a separate site session, and after refresh the first
        // topic's post count reaches 3.
        SiteServer.Browser.login("other@example.com", "secret2").post("/ajax/forum_post_message",
                new FormBody.Builder().add("board", "123").add("topic", "456789").add("message", "A new reply"));
        menu(active, R.string.MENU_ITEM_REFRESH);
        until(() -> ((ThreadItem) active.getListAdapter().getItem(0)).getPostCnt() == 3);

        DrawerLayout drawerLayout = active.findViewById(R.id.drawer_layout);
        // With the drawer open, the Active Topics row at index 2 counts that one new reply.
        drawerLayout.openDrawer(GravityCompat.START, false);
        idle(1000);
        SlideMenuItemModel activeRow = (SlideMenuItemModel) AppDriver.drawer(active).getAdapter().getItem(2);
        assertEquals("Active Topics", activeRow.title);
        assertEquals(1, activeRow.counter);

        // Clear Messages resets the counter, which reads 0 after the drawer is closed and opened
        // again.
        menu(active, R.string.MENU_CLEAR_MESSAGE);
        assertEquals("Cleared New Active Messages", latestToast());
        drawerLayout.closeDrawer(GravityCompat.START, false);
        idle(1000);
        drawerLayout.openDrawer(GravityCompat.START, false);
        idle(1000);
        assertEquals(0, activeRow.counter);
    }

    @Test
    public void trackedAndPopularLists() throws Exception {
        AppDriver.loginAs(main, "tester@example.com", "secret1");
        assertEquals(List.of("Best RPG &amp; why?"), loaded(openList(R.id.TYPE_TRACKEDLIST, null), 1));
        // The popular list starts with a separator and holds both a topic and a board row.
        List<String> popular = loaded(openList(R.id.TYPE_POPULAR, null), 3);
        assertEquals("-", popular.get(0));
        assertTrue(popular.contains("Hello & welcome"));
        assertTrue(popular.contains("Console One"));
    }

    @Test
    public void splitBoardListOpensBoardsAndRefusesLockedOnes() throws Exception {
        AppDriver.loginAs(main, "newbie@example.com", "secret3");
        ListActivity list = openList(R.id.TYPE_BOARDLIST, "/boards/200-split-board");
        // A low-level user sees the locked board's requirement in its title; tapping it only shows
        // a toast, while row 0 opens its board.
        assertEquals(List.of("Split News", "Split Chat", "Split Secret (User Level 15 required)"), loaded(list, 3));
        list.onListItemClick(list.getListView(), null, 2, 2);
        assertEquals("User Level 15 Required", latestToast());
        list.onListItemClick(list.getListView(), null, 0, 0);
        Intent board = next(list);
        assertEquals(BoardActivity.class.getName(), board.getComponent().getClassName());
        assertEquals("/boards/201-split-news", board.getStringExtra("url"));
    }

    @Test
    public void activeAndTrackedListsNeedLevelTwenty() throws Exception {
        AppDriver.loginAs(main, "newbie@example.com", "secret3");
        for (int type : new int[]{R.id.TYPE_ACTIVELIST, R.id.TYPE_TRACKEDLIST}) {
            ListActivity list = openList(type, null);
            // For this user both lists stay empty, and the empty view states the level needed.
            assertEquals("User Level 20 Required to use this Feature", ((TextView) list.findViewById(R.id.empty)).getText().toString());
            assertEquals(0, list.getListAdapter().getCount());
        }
    }

    @Test
    public void drawerOpensEveryScreen() throws Exception {
        AppDriver.loginAs(main, "tester@example.com", "secret1");
        MainActivity home = AppDriver.main();
        // The home screen's drawer must have rows before the tracked list is opened.
        until(() -> AppDriver.drawer(home).getAdapter().getCount() > 0);
        ListActivity tracked = openList(R.id.TYPE_TRACKEDLIST, null);
        ListAdapter rows = AppDriver.drawer(tracked).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            titles.add(((SlideMenuItemModel) rows.getItem(i)).title);
        }
        assertEquals(List.of("TestUser", "Home", "Active Topics", "Tracked Topics", "Private Message", "Art & Music"), titles);
        // Each pair is a drawer index and the screen it opens: 1 Home to MainActivity, 2 Active
        // Topics to ListActivity, 4 Private Message to MainActivity, 5 a favourite board to
        // BoardActivity.
        String[][] expected = {{"1", MainActivity.class.getName()}, {"2", ListActivity.class.getName()},
                {"4", MainActivity.class.getName()}, {"5", BoardActivity.class.getName()}};
        for (String[] row : expected) {
            AppDriver.tapDrawer(tracked, Integer.parseInt(row[0]));
            assertEquals(row[1], next(tracked).getComponent().getClassName());
        }
        AppDriver.tapDrawer(tracked, 4);
        // Private Message opens the main screen at tab position 2.
        assertEquals(2, next(tracked).getIntExtra("MainActivityPos", -1));
        AppDriver.tapDrawer(tracked, 3);
        // Tapping index 3, Tracked Topics, from the tracked screen itself starts nothing, so next
        // returns null.
        assertEquals(null, next(tracked));
    }
}
