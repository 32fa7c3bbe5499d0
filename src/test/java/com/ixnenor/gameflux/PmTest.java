/*
 * Robolectric tests of the PM tab, run against the local site process. openPmTab logs in when
 * given an email, stores tab position 2 as "MainActivityPos" and opens MainActivity, then keeps
 * the HomeMessage fragment in pmTab. Every other helper reads that field, so openPmTab must run
 * first in each test. The helpers read list rows from the fragment's adapter, switch folders
 * through its buttons, open rows into dialogs and fill the compose dialog. SiteServer.start runs
 * before each test and posts the site's reset request, so every test sees the same inbox of two
 * messages.
 */
package com.ixnenor.gameflux;

import static com.ixnenor.gameflux.AppDriver.idle;
import static com.ixnenor.gameflux.AppDriver.latestDialog;
import static com.ixnenor.gameflux.AppDriver.latestToast;
import static com.ixnenor.gameflux.AppDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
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

import okhttp3.FormBody;

@RunWith(RobolectricTestRunner.class)
public class PmTest {
    /**
     * Set only by openPmTab and null until it runs; rows, folder, emptyText and openRow all
     * dereference it.
     */
    private HomeMessage pmTab;

    @Before
    public void startSite() throws Exception {
        // Starts the site process if nothing listens on its port, and resets the site's state
        // either way.
        SiteServer.start();
    }

    /** Logs in and opens the main screen on its PM tab. */
    private void openPmTab(String email, String password) throws Exception {
        // A null email skips the login, which leaves the tab in its logged-out state.
        if (email != null) {
            AppDriver.loginAs(AppDriver.main(), email, password);
        }
        // commit() writes synchronously, so the position is stored before AppDriver.main() builds
        // the activity that reads it; position 2 is the tab titled "PM" in StartPathTest.
        RuntimeEnvironment.getApplication().getSharedPreferences("GFPrefs", Context.MODE_PRIVATE).edit().putInt("MainActivityPos", 2).commit();
        MainActivity main = AppDriver.main();
        // If more than one fragment is a HomeMessage the last one wins; if none is, pmTab keeps
        // whatever value it had before.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeMessage) {
                pmTab = (HomeMessage) f;
            }
        }
    }

    /**
     * Waits until the adapter holds exactly count rows before reading any, then formats each
     * MessageItem as its title plus " (unread)" when its status is STATUS_UNREAD; an unread
     * "Hello" becomes "Hello (unread)".
     */
    private List<String> rows(int count) {
        until(() -> pmTab.getListAdapter().getCount() == count);
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = pmTab.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            MessageItem item = (MessageItem) adapter.getItem(i);
            rows.add(item.messageTitle + (item.status == MessageItem.STATUS_UNREAD ? " (unread)" : ""));
        }
        return rows;
    }

    /**
     * Clicks a folder button in the tab's own view, then calls idle(0) so the click's follow-up
     * work can run before the caller reads the list.
     */
    private void folder(int button) {
        pmTab.getView().findViewById(button).performClick();
        idle(0);
    }

    /**
     * The R.id.empty view holds the tab's status text, such as the login and user-level notices.
     */
    private String emptyText() {
        return ((TextView) pmTab.getView().findViewById(R.id.empty)).getText().toString();
    }

    /**
     * Calls the list click handler directly with a null row view, passing position as both the
     * position and the id, and returns the dialog it opens.
     */
    private Dialog openRow(int position) {
        pmTab.onListItemClick(pmTab.getListView(), null, position, position);
        idle(0);
        return latestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * The compose dialog stays open after a refused send, so callers may call this again on the
     * same dialog with corrected fields.
     */
    private static void compose(Dialog dialog, String to, String subject, String message) {
        ((EditText) dialog.findViewById(R.id.eTxtName)).setText(to);
        ((EditText) dialog.findViewById(R.id.eTxtSubject)).setText(subject);
        ((EditText) dialog.findViewById(R.id.eTxtMessage)).setText(message);
        dialog.findViewById(R.id.btnSend).performClick();
        idle(0);
    }

    @Test
    public void foldersListMessagesMarkUnreadAndRefresh() throws Exception {
        openPmTab("tester@example.com", "secret1");
        assertEquals(List.of("Hello (unread)", "Old one"), rows(2));
        folder(R.id.btnOutbox);
        // The outbox starts empty, so the wait ends once the folder switch has cleared the inbox
        // rows.
        until(() -> pmTab.getListAdapter().getCount() == 0);
        // Sends a message to TestUser as a second user through the site's own form; Browser.post
        // adds that user's form key before sending.
        SiteServer.Browser.login("other@example.com", "secret2").post("/pm/new", new FormBody.Builder()
                .add("to", "TestUser").add("subject", "Fresh").add("message", "Just sent").add("submit", "Send Message"));
        folder(R.id.btnInbox);
        // The refresh item is matched by the string resource id, unlike the post item, which uses
        // R.id.MENU_ITEM_POST.
        pmTab.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.string.MENU_ITEM_REFRESH));
        // The new message is listed first and unread, ahead of the two seeded rows.
        assertEquals(List.of("Fresh (unread)", "Hello (unread)", "Old one"), rows(3));

        SiteServer.start(); // the site forgets the session, so the message can't be fetched
        // After the reset the stored login no longer matches the site, so the dialog shows its
        // error text and hides the action buttons instead of the message.
        Dialog failed = openRow(0);
        until(() -> failed.findViewById(R.id.msg).getVisibility() == View.VISIBLE);
        assertEquals("Error trying to retrieve Data", text(failed, R.id.msg));
        assertEquals(View.GONE, failed.findViewById(R.id.setBtnActions).getVisibility());
    }

    @Test
    public void privateMessagesNeedLoginAndLevel() throws Exception {
        // No login has happened yet in this test, so the tab shows the login notice.
        openPmTab(null, null);
        until(() -> emptyText().equals("Please Login to use this Feature"));
        openPmTab("newbie@example.com", "secret3");
        // This account is logged in but below level 20, so the tab shows the level notice instead
        // of any messages.
        until(() -> emptyText().equals("User Level 20 Required to use this Feature"));
    }

    @Test
    public void openingAMessageShowsItAndItsReadDate() throws Exception {
        openPmTab("tester@example.com", "secret1");
        rows(2);
        Dialog view = openRow(0);
        // Opening a message marks it read, and the dialog shows a "Read: " line once the fetch
        // finishes.
        until(() -> text(view, R.id.txtSeendate).startsWith("Read: "));
        assertEquals("Hi TestUser, how are you?", text(view, R.id.txtMessage).trim());
        assertEquals("OtherUser", text(view, R.id.txtFrom));
        assertEquals("TestUser", text(view, R.id.txtTo));
        assertTrue(text(view, R.id.txtPostdate).startsWith("Sent: "));
        view.cancel();
        idle(0);
        // No wait here: the read date must already show when the same message is opened a second
        // time.
        Dialog again = openRow(0);
        assertTrue(text(again, R.id.txtSeendate).startsWith("Read: "));
        again.cancel();
        idle(0);
        Dialog old = openRow(1);
        until(() -> text(old, R.id.txtSeendate).startsWith("Read: "));
        // The older seeded message was read earlier, so its read date comes from the seed data.
        assertEquals("Read: 3/18/24", text(old, R.id.txtSeendate));
    }

    @Test
    public void writeAMessageAndReplyToOne() throws Exception {
        openPmTab("tester@example.com", "secret1");
        rows(2);
        pmTab.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.MENU_ITEM_POST));
        Dialog create = latestDialog();
        // Each refused send only shows a toast: a blank recipient, then a one-character subject,
        // then a two-character message are each rejected before anything is sent.
        compose(create, "", "Hi", "Hello");
        assertEquals("Recipient Name cannot be blank", latestToast());
        compose(create, "OtherUser", "H", "Hello");
        assertEquals("Subject is too short", latestToast());
        compose(create, "OtherUser", "Hi", "He");
        assertEquals("Message is too short", latestToast());
        compose(create, "NobodyAtAll", "Hi there", "Hello you");
        // The local checks pass here, so the refusal comes from the site, which the test waits
        // for.
        until(() -> latestToast().equals("Error: The user you specified does not exist."));
        compose(create, "OtherUser", "Hi there", "Hello you");
        until(() -> latestToast().equals("Message Sent"));

        folder(R.id.btnOutbox);
        // The sent message shows unread in the outbox because its recipient has not opened it yet.
        assertEquals(List.of("Hi there (unread)"), rows(1));
        // Reads the recipient's inbox page on the site to confirm the message arrived there as a
        // link.
        String inbox = SiteServer.Browser.login("other@example.com", "secret2").send("/pm/", null);
        assertTrue(inbox.contains(">Hi there</a>"));

        folder(R.id.btnInbox);
        rows(2);
        // Row 1 is "Old one"; replying prefills the sender as the recipient and prefixes the
        // subject with "Re: ".
        Dialog view = openRow(1);
        view.findViewById(R.id.imgBtnReply).performClick();
        idle(0);
        Dialog reply = latestDialog();
        assertEquals("OtherUser", ((EditText) reply.findViewById(R.id.eTxtName)).getText().toString());
        assertEquals("Re: Old one", ((EditText) reply.findViewById(R.id.eTxtSubject)).getText().toString());
    }

    @Test
    public void archiveAndDeleteAMessage() throws Exception {
        openPmTab("tester@example.com", "secret1");
        rows(2);
        Dialog view = openRow(0);
        // Waits for the message to load fully, so the dialog's action buttons are in place before
        // archive is tapped.
        until(() -> text(view, R.id.txtSeendate).startsWith("Read: "));
        view.findViewById(R.id.imgBtnArchive).performClick();
        // Archiving closes the view dialog, and the message then moves from the inbox to the
        // archive folder.
        until(() -> !view.isShowing());
        folder(R.id.btnArchive);
        assertTrue(rows(1).get(0).startsWith("Hello"));

        folder(R.id.btnInbox);
        rows(1);
        // The delete button asks first; pressing the confirmation dialog's positive button does
        // the delete.
        openRow(0).findViewById(R.id.imgBtnDelete).performClick();
        idle(0);
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> latestToast().equals("Message Deleted"));
        pmTab.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.string.MENU_ITEM_REFRESH));
        // After the refresh the inbox is empty and the status view shows some text in place of
        // rows.
        until(() -> emptyText().length() > 0 && pmTab.getListAdapter().getCount() == 0);
    }
}
