/*
 * Robolectric tests of game search, started from the Games tab of MainActivity. Setup stores tab
 * position 1, opens the main screen and keeps its HomeGames fragment; a search there starts an
 * intent that next(main) returns and AppDriver.start opens as GameSearchActivity. The games helper
 * reads only the GameItem rows of that activity's adapter, skipping rows of any other type.
 * SiteServer.start resets the site before each test, so the results are the same every run.
 */
package com.ixnenor.gameflux;

import static com.ixnenor.gameflux.AppDriver.idle;
import static com.ixnenor.gameflux.AppDriver.menu;
import static com.ixnenor.gameflux.AppDriver.next;
import static com.ixnenor.gameflux.AppDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private MainActivity main;
    private HomeGames gamesTab;

    @Before
    public void openGamesTab() throws Exception {
        SiteServer.start();
        // Written with a synchronous commit before AppDriver.main() so the main screen opens on
        // the Games tab.
        RuntimeEnvironment.getApplication().getSharedPreferences("GFPrefs", Context.MODE_PRIVATE).edit().putInt("MainActivityPos", 1).commit();
        main = AppDriver.main();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeGames) {
                gamesTab = (HomeGames) f;
            }
        }
    }

    private EditText box() {
        return gamesTab.getView().findViewById(R.id.searchBox);
    }

    /**
     * Formats each GameItem as "title | platform | boardUrl"; rows of any other type in the
     * adapter are left out of the list and the count.
     */
    private static List<String> games(GameSearchActivity search) {
        List<String> games = new ArrayList<>();
        ListAdapter adapter = search.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof GameItem) {
                GameItem game = (GameItem) adapter.getItem(i);
                games.add(game.title + " | " + game.platform + " | " + game.boardUrl);
            }
        }
        return games;
    }

    @Test
    public void searchListsMatchingGamesAndOpensTheirBoards() throws Exception {
        box().setText("sample");
        // The keyboard's done action starts the search just as the search button does.
        box().onEditorAction(EditorInfo.IME_ACTION_DONE);
        GameSearchActivity search = AppDriver.start(GameSearchActivity.class, next(main));
        until(() -> games(search).size() == 2);
        assertEquals(List.of("Sample Game | Platform A | /boards/363815-sample-game",
                "Sample Game & More | Platform B | /boards/200010-sample-game-more"), games(search));

        // Finds the first GameItem row, since the adapter can hold other rows before it; the
        // earlier wait for two games makes sure one exists.
        int row = 0;
        while (!(search.getListAdapter().getItem(row) instanceof GameItem)) {
            row++;
        }
        // Clicking a game starts BoardActivity with that game's board path in the "url" extra.
        search.onListItemClick(search.getListView(), null, row, row);
        Intent board = next(search);
        assertEquals(BoardActivity.class.getName(), board.getComponent().getClassName());
        assertEquals("/boards/363815-sample-game", board.getStringExtra("url"));

        menu(search, R.string.MENU_ITEM_BROWSER);
        // The browser item opens the site's advanced search page with the typed query as the game
        // parameter.
        assertEquals("https://gamefaqs.gamespot.com/search_advanced?game=sample", next(search).getDataString());
        menu(search, R.string.MENU_ITEM_REFRESH);
        until(() -> games(search).size() == 2);

        // A second refresh while the first is still loading: both finish, the rows stay single.
        search.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.string.MENU_ITEM_REFRESH));
        search.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.string.MENU_ITEM_REFRESH));
        // SERIAL_EXECUTOR runs its tasks one at a time in the order they were queued, so this
        // latch only counts down after the work of both refreshes has run.
        java.util.concurrent.CountDownLatch loaded = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        assertTrue(loaded.await(20, java.util.concurrent.TimeUnit.SECONDS));
        // Lets the results of both loads reach the list before it is counted.
        idle(0);
        // Two rows and not four: the second load did not add its results on top of the first.
        assertEquals(2, games(search).size());
    }

    @Test
    public void noMatchShowsTheEmptyMessageAndABlankBoxStartsNothing() {
        // A box holding only spaces starts no search activity, so next(main) finds no intent.
        box().setText("   ");
        gamesTab.getView().findViewById(R.id.searchBtn).performClick();
        assertNull(next(main));

        box().setText("zzz");
        gamesTab.getView().findViewById(R.id.searchBtn).performClick();
        GameSearchActivity search = AppDriver.start(GameSearchActivity.class, next(main));
        // No game matches this query, so the activity shows its no-data text.
        until(() -> ((TextView) search.findViewById(R.id.empty)).getText().toString().equals("No Data to Display"));
        idle(0);
        assertEquals(0, games(search).size());
    }
}
