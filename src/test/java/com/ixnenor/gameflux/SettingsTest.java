/*
 * Robolectric tests of the settings screen and the effects of its preferences elsewhere in the
 * app. Setup resets the site, builds SettingsActivity through an ActivityController and keeps the
 * default SharedPreferences, the store the tests read values back from. tap clicks a preference's
 * row by key as a user would, and choose also picks one entry of the list dialog that opens. Some
 * effects only appear once the settings screen is paused, which is why the controller is kept as a
 * field.
 */
package com.ixnenor.gameflux;

import static com.ixnenor.gameflux.AppDriver.idle;
import static com.ixnenor.gameflux.AppDriver.latestDialog;
import static com.ixnenor.gameflux.AppDriver.latestToast;
import static com.ixnenor.gameflux.AppDriver.log;
import static com.ixnenor.gameflux.AppDriver.next;
import static com.ixnenor.gameflux.AppDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Kept so tests can pause the settings screen, the point at which the cache reset takes
     * effect.
     */
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity settings;
    private SharedPreferences prefs;

    @Before
    public void openSettings() throws Exception {
        SiteServer.start();
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = controller.get();
        // The default preferences of the settings activity, the store these assertions read values
        // back from.
        prefs = PreferenceManager.getDefaultSharedPreferences(settings);
    }

    /** Taps the preference's row, as a user does. */
    private void tap(String key) {
        // Only preferences that appear as rows of the top-level list can be found; any other key
        // ends in the AssertionError below.
        ListAdapter rows = settings.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
                settings.getListView().performItemClick(null, i, i);
                idle(0);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Taps a preference and picks one entry of its list. */
    private void choose(String key, int entry) {
        tap(key);
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, entry, entry);
        idle(0);
    }

    @Test
    public void themeChangeRestartsTheAppInTheOtherTheme() {
        // The main screen is built first so it is there to react to the theme change when it
        // resumes.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        choose("themeId", 1);
        assertEquals("1", prefs.getString("themeId", ""));
        assertEquals("Light", settings.findPreference("themeId").getSummary());
        // Changing the theme also resets the colour preferences, which the toast reports.
        assertEquals("Default Colors have been reset", latestToast());
        controller.pause();
        // Resuming the main screen after the change makes it start SplashScreenActivity,
        // restarting the app in the new theme.
        main.pause().resume();
        Intent restart = next(main.get());
        assertEquals(SplashScreenActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(android.R.style.Theme_Material_Light_DarkActionBar, MyApplication.getThemeId());
    }

    @Test
    public void colourPickersPersistTheChosenColour() {
        tap("listDividerColor");
        AlertDialog picker = (AlertDialog) latestDialog();
        // The picker's first text field takes a hex colour; "#FF0000" is stored as the int
        // 0xFFFF0000, with a fully opaque alpha byte added.
        AppDriver.editTexts(picker).get(0).setText("#FF0000");
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(0xFFFF0000, prefs.getInt("listDividerColor", 0));
        assertEquals("#FFFF0000", settings.findPreference("listDividerColor").getSummary());
        // Saving a colour also sets the flag that asks for the theme to be reloaded.
        assertTrue(MyApplication.reloadTheme);
    }

    @Test
    public void logLevelReplantsTheFileLogger() throws Exception {
        // Logged before the change, at the starting level, where a debug line does not reach the
        // log.
        Timber.d("hidden at the default level");
        choose("LOGGER_FILE_LEVEL", 1);
        assertEquals("3", prefs.getString("LOGGER_FILE_LEVEL", ""));
        // After the level is stored as "3" a debug line is written, so only this second message
        // appears in the log.
        Timber.d("shown at debug level");
        assertFalse(log().contains("hidden at the default level"));
        assertTrue(log().contains("shown at debug level"));
    }

    @Test
    public void dateFormatChangesHowPostTimesShow() throws Exception {
        choose("dateFormat", 1);
        ThreadActivity thread = AppDriver.start(ThreadActivity.class,
                new Intent(settings, ThreadActivity.class).putExtra("url", "/boards/123-test-board/1030"));
        // The first post of the loaded thread page has its timestamp formatted with the pattern
        // chosen above.
        PostItem first = (PostItem) AppDriver.loadedPage(thread).getItem(0);
        assertEquals("06/01/2024 03:00:00PM", first.timestamp_fmt);
    }

    @Test
    public void resetCacheEmptiesTheLocalDatabase() {
        MainActivity main = AppDriver.main();
        DbAdapter db = ((MyApplication) main.getApplication()).getDbAdapter();
        // Waits until the main screen has cached at least one board row, so the later count of
        // zero shows that the reset emptied the table.
        until(() -> db.getBoardT("", "M/d/yy h:mma").size() > 0);
        tap("dbResetCache");
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // Confirming only sets the flag; nothing is cleared yet.
        assertTrue(prefs.getBoolean("dbResetCache", false));
        // Pausing the settings screen carries out the reset, which empties the board rows and
        // clears the flag again.
        controller.pause();
        assertEquals(0, db.getBoardT("", "M/d/yy h:mma").size());
        assertFalse(prefs.getBoolean("dbResetCache", true));
    }

    @Test
    public void quitPromptAndPostConfirmationFollowTheirSwitches() throws Exception {
        // Tapping flips the quit prompt switch, so the back press below finishes the main screen
        // without asking.
        tap("askToQuit");
        MainActivity main = AppDriver.main();
        main.onBackPressed();
        assertTrue(main.isFinishing());

        tap("postConfirmation");
        AppDriver.loginAs(main, "tester@example.com", "secret1");
        BoardActivity board = AppDriver.start(BoardActivity.class, new Intent(main, BoardActivity.class)
                .putExtra("itemType", R.id.TYPE_BOARD).putExtra("url", "/boards/123-test-board"));
        // Repeats the post menu action until the board's post form is shown.
        until(() -> AppDriver.menu(board, R.id.MENU_ITEM_POST) && board.findViewById(R.id.postDialog).isShown());
        ((android.widget.EditText) board.findViewById(R.id.postTopicTitle)).setText("No question asked");
        ((android.widget.EditText) board.findViewById(R.id.eTxtName)).setText("Posted at once");
        // Posting turned off its confirmation above, so the post goes through without a dialog and
        // the success toast follows.
        board.findViewById(R.id.postBtn).performClick();
        until(() -> latestToast().equals("Post Successful"));
    }

    @Test
    public void topFavouriteBoardsSettingLimitsTheDrawer() throws Exception {
        MainActivity main = AppDriver.main();
        AppDriver.loginAs(main, "tester@example.com", "secret1");
        MainActivity home = AppDriver.main();
        // The logged-in user has one favourite board stored, which the drawer lists.
        until(() -> ((MyApplication) home.getApplication()).getDbAdapter().getFavBoards("TestUser", 5).size() == 1);
        assertEquals(6, AppDriver.drawer(AppDriver.main()).getAdapter().getCount());
        choose("naviDrawerTopFavBoards", 0);
        // Choosing entry 0 takes one row out of the drawer, the row of that single favourite
        // board.
        assertEquals(5, AppDriver.drawer(AppDriver.main()).getAdapter().getCount());
    }
}
