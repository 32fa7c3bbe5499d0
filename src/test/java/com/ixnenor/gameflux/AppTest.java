/*
 * Robolectric tests that run the app's screens against a local site, checking the shared overflow
 * menu, first-run dialogs, the rating prompt, the quit confirmation, link routing, the update
 * check and screen logging. SiteServer.start is called before each test. Setup also keeps two
 * preference stores, the "GFPrefs" file and the default preferences, so tests can seed or read
 * state the app keeps between runs. The helpers overflowMenu, dialogTitles and dialogWith find
 * dialogs through ShadowDialog's list of shown dialogs instead of holding references. Screens are
 * opened through AppDriver, and next reads the intents they send.
 */
package com.ixnenor.gameflux;

import static com.ixnenor.gameflux.AppDriver.idle;
import static com.ixnenor.gameflux.AppDriver.latestDialog;
import static com.ixnenor.gameflux.AppDriver.latestToast;
import static com.ixnenor.gameflux.AppDriver.log;
import static com.ixnenor.gameflux.AppDriver.menu;
import static com.ixnenor.gameflux.AppDriver.message;
import static com.ixnenor.gameflux.AppDriver.next;
import static com.ixnenor.gameflux.AppDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.FormBody;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The app's private "GFPrefs" store; the update test reads its AppUpdateChecker_LastCheck key
     * and removes it to get a second check.
     */
    private SharedPreferences gfPrefs;
    /**
     * Default preferences, where the rating counters and the googleAnalyticsReporting switch are
     * set before a screen opens.
     */
    private SharedPreferences prefs;

    @Before
    public void startSite() throws Exception {
        SiteServer.start();
        gfPrefs = RuntimeEnvironment.getApplication().getSharedPreferences("GFPrefs", Context.MODE_PRIVATE);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Chooses each overflow item that every screen shares, and checks what it opens. */
    private static void overflowMenu(Activity screen) {
        // Only the first line of the About message is compared, so any later lines may change
        // freely.
        menu(screen, R.string.MENU_ITEM_ABOUT);
        assertEquals("GameFlux 1.12.6", message(latestDialog()).split("\n")[0]);
        // The shown-dialog count is taken before the loop, so each of the three items must add
        // exactly one new dialog rather than bring back an earlier one.
        int dialogs = ShadowDialog.getShownDialogs().size();
        for (int item : new int[]{R.string.MENU_ITEM_CHANGELOG, R.string.MENU_ITEM_PRIVACY_POLICY, R.string.MENU_ITEM_TERMS_POLICY}) {
            menu(screen, item);
            // Pre-increment moves the expected count up by one per item: a count of N before the
            // loop must read N+1, N+2 and N+3.
            assertEquals(++dialogs, ShadowDialog.getShownDialogs().size());
            assertTrue(latestDialog().isShowing());
        }
        menu(screen, R.string.MENU_ITEM_FEEDBACK);
        // Feedback sends a chooser that wraps a mailto intent, and the body is matched in its
        // encoded form, where spaces appear as %20.
        Intent chooser = next(screen);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri mail = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
        assertEquals("mailto", mail.getScheme());
        assertTrue(mail.toString(), mail.toString().contains("Version:%201.12.6"));
        // The screen is named by the first six characters of a hash of its simple class name, so
        // the expected text is built with sha.
        assertTrue(mail.toString().contains("Screen:%20" + sha(screen.getClass().getSimpleName())));

        // Send-debug asks for confirmation first; the positive button is clicked and idle(0) is
        // called before the send intent is read.
        menu(screen, R.string.MENU_ITEM_SEND_DEBUG);
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent send = next(screen).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The debug text must carry the analytics line logged when the screen started.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Analytics: start"));

        menu(screen, R.string.MENU_ITEM_SETTINGS);
        assertEquals(SettingsActivity.class.getName(), next(screen).getComponent().getClassName());
    }

    /**
     * Returns the first six characters of ObjectCrypter.sha256 for the name, rethrowing any
     * checked exception unchecked so the assertions that call it need no throws clause.
     */
    private static String sha(String name) {
        try {
            return ObjectCrypter.sha256(name).substring(0, 6);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void overflowMenuOfFragmentAndListScreens() {
        // The same menu checks run on the fragment-based main screen and on a list screen, because
        // both offer these items.
        overflowMenu(AppDriver.main());
        overflowMenu(AppDriver.start(ListActivity.class, new Intent(RuntimeEnvironment.getApplication(), ListActivity.class)
                .putExtra("itemType", R.id.TYPE_POPULAR)));
    }

    /**
     * Titles of shown AlertDialogs in ShadowDialog's order; other dialog classes are skipped, and
     * a null title becomes the text "null" through String.valueOf.
     */
    private static java.util.List<String> dialogTitles() {
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                titles.add(String.valueOf(org.robolectric.Shadows.shadowOf((AlertDialog) dialog).getTitle()));
            }
        }
        return titles;
    }

    @Test
    public void firstRunTutorialAndChangelogShowOnceEach() {
        MainActivity main = AppDriver.main();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // On first run the drawer starts open and exactly two titled dialogs appear: the
        // navigation tutorial, then the change log.
        assertTrue(drawer.isDrawerVisible(GravityCompat.START));
        assertEquals(java.util.List.of("Navigation", "GameFlux Change Log"), dialogTitles());

        // Closing and reopening the drawer and then starting the main screen again must add
        // neither dialog, so the count stays at two.
        drawer.closeDrawer(GravityCompat.START, false);
        drawer.openDrawer(GravityCompat.START, false);
        AppDriver.main();
        assertEquals(2, dialogTitles().size());
    }

    /** The dialog that holds the view. */
    private static Dialog dialogWith(int id) {
        // Returns the first dialog that is still showing and holds the view. Dismissed dialogs are
        // skipped, so an earlier rate dialog that was closed is not matched again.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(id) != null) {
                return dialog;
            }
        }
        throw new AssertionError("no dialog with that view");
    }

    @Test
    public void rateDialogButtons() {
        // A usage count of 3 with 5 topics viewed is what this test uses to make the rate dialog
        // appear on start.
        prefs.edit().putInt("rateUsageCount", 3).putInt("rateTopicViewed", 5).commit();
        AppDriver.main();
        Dialog rate = dialogWith(R.id.remindBtn);
        // Remind-later sets rateAskAgain and dismisses the dialog.
        rate.findViewById(R.id.remindBtn).performClick();
        assertTrue(prefs.getBoolean("rateAskAgain", false));
        assertFalse(rate.isShowing());

        // Removing rateLastShownDate and raising both counters brings the dialog back, and with
        // rateAskAgain now set, the same button reads Stop Asking.
        prefs.edit().remove("rateLastShownDate").putInt("rateUsageCount", 6).putInt("rateTopicViewed", 10).commit();
        MainActivity second = AppDriver.main();
        Dialog again = dialogWith(R.id.remindBtn);
        assertEquals("Stop\nAsking", ((TextView) again.findViewById(R.id.remindBtn)).getText().toString());
        // Email stores selection 2 and sends a chooser.
        again.findViewById(R.id.emailBtn).performClick();
        assertEquals(2, prefs.getInt("rateSelection", 0));
        assertEquals(Intent.ACTION_CHOOSER, next(second).getAction());

        // showRateDialog(true) opens the dialog without touching the counters; Rate stores
        // selection 1 and opens the market details link for the app's package.
        second.showRateDialog(true);
        dialogWith(R.id.rateBtn).findViewById(R.id.rateBtn).performClick();
        assertEquals(1, prefs.getInt("rateSelection", 0));
        assertEquals("market://details?id=com.ixnenor.gameflux", next(second).getDataString());
    }

    @Test
    public void backFromTheMainScreenAsksBeforeQuitting() {
        MainActivity main = AppDriver.main();
        // Back on the main screen shows a quit question instead of finishing: No leaves the
        // activity running and Yes finishes it, each after idle(0).
        main.onBackPressed();
        AlertDialog quit = (AlertDialog) latestDialog();
        assertEquals("Are you sure you want to quit?", message(quit));
        quit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(main.isFinishing());
    }

    /**
     * A plain VIEW intent for a link, the form another app would send.
     */
    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    @Test
    public void linksOpenBoardsAndTopics() {
        // Each row holds the link, the expected activity class and the expected url extra. Board
        // links go to BoardActivity and topic links to ThreadActivity; the gameflux scheme is
        // accepted too, and its #2 fragment is not part of the url extra.
        String[][] links = {{"https://gamefaqs.gamespot.com/boards/123-test-board", BoardActivity.class.getName(), "/boards/123-test-board"},
                {"https://gamefaqs.gamespot.com/boards/123-test-board/456789", ThreadActivity.class.getName(), "/boards/123-test-board/456789"},
                {"gameflux://gamefaqs.com/boards/691087-console-one/1002#2", ThreadActivity.class.getName(), "/boards/691087-console-one/1002"}};
        for (String[] link : links) {
            Intent intent = view(link[0]);
            // The manifest must resolve each link to LinkActivity before the test starts it.
            assertEquals(LinkActivity.class.getName(),
                    RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
            LinkActivity activity = AppDriver.start(LinkActivity.class, intent);
            Intent opened = next(activity);
            assertEquals(link[1], opened.getComponent().getClassName());
            assertEquals(link[2], opened.getStringExtra("url"));
            // After forwarding, LinkActivity finishes itself.
            assertTrue(activity.isFinishing());
        }
        // A /boards/popular link is not parsed as a board or topic, so an error toast is shown and
        // the main screen is opened instead.
        LinkActivity bad = AppDriver.start(LinkActivity.class, view("https://gamefaqs.gamespot.com/boards/popular"));
        assertEquals("Error Trying to Parse Link", latestToast());
        assertEquals(MainActivity.class.getName(), next(bad).getComponent().getClassName());
    }

    @Test
    public void updateCheckOffersANewerVersionOnly() throws Exception {
        MainActivity current = AppDriver.main();
        // The first start checks against the site's current version. The test waits for the check
        // time to be recorded, then confirms that no update dialog appeared.
        until(() -> gfPrefs.getInt("AppUpdateChecker_LastCheck", 0) > 0);
        idle(0);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(message(dialog).startsWith("There is a new version"));
        }

        // Raising the served version code to 87 and clearing the last-check time makes the next
        // main screen check again and offer the update, whose positive button opens the market
        // link.
        SiteServer.post("/_test/version", new FormBody.Builder().add("code", "87").build());
        gfPrefs.edit().remove("AppUpdateChecker_LastCheck").commit();
        MainActivity main = AppDriver.main();
        until(() -> message(latestDialog()).startsWith("There is a new version of GameFlux"));
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("market://details?id=com.ixnenor.gameflux", next(main).getDataString());
    }

    @Test
    public void analyticsLogsScreensOnlyWhenReportingIsOn() throws Exception {
        // GameSearchActivity is built, set up and stopped directly; with reporting on by default,
        // both start and stop must be logged.
        org.robolectric.Robolectric.buildActivity(GameSearchActivity.class, new Intent(RuntimeEnvironment.getApplication(), GameSearchActivity.class)
                .putExtra("searchTerm", "sample")).setup().stop();
        assertTrue(log().contains("Analytics: start GameSearchActivity"));
        assertTrue(log().contains("Analytics: stop GameSearchActivity"));

        // With googleAnalyticsReporting set to false, opening a board screen must log no start
        // line for it.
        prefs.edit().putBoolean("googleAnalyticsReporting", false).commit();
        org.robolectric.Robolectric.buildActivity(SettingsActivity.class).setup().stop();
        AppDriver.start(BoardActivity.class, new Intent(RuntimeEnvironment.getApplication(), BoardActivity.class)
                .putExtra("itemType", R.id.TYPE_BOARD).putExtra("url", "/boards/123-test-board"));
        assertFalse(log().contains("Analytics: start BoardActivity"));
    }
}
