/*
 * Robolectric tests of ThreadActivity, the topic screen, run against SiteServer, which @Before
 * starts ahead of each test before AppDriver.main supplies the MainActivity. Each test opens a
 * topic through an Intent whose "url" extra is a site path. It then works the screen as a user
 * would: page buttons, options items through menu, a post's context menu built over that post's
 * row, and the dialogs these open. Results are read back from the loaded page's adapter, the page
 * label, toasts and dialogs, and some are checked on the site itself with SiteServer.Browser
 * requests. Every test except spoilersRevealOnTap logs in first.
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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.TextPaint;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

@RunWith(RobolectricTestRunner.class)
public class ThreadTest {
    /**
     * The main activity from AppDriver.main; tests use it as the Context for User and for the
     * tracked-list Intent.
     */
    private MainActivity main;

    @Before
    public void startSiteAndApp() throws Exception {
        SiteServer.start();
        main = AppDriver.main();
    }

    private void login() throws Exception {
        AppDriver.loginAs(main, "tester@example.com", "secret1");
    }

    /**
     * The extra is set only for a Boolean (putExtra(String, boolean)) or an Integer
     * (putExtra(String, int)); the null from open(url) matches neither branch, so only "url" goes
     * in. For example, open(url, "GoToPostNum", 11) adds the int 11.
     */
    private static ThreadActivity open(String url, String extra, Object value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThreadActivity.class).putExtra("url", url);
        if (value instanceof Boolean) {
            intent.putExtra(extra, (Boolean) value);
        } else if (value instanceof Integer) {
            intent.putExtra(extra, (Integer) value);
        }
        return AppDriver.start(ThreadActivity.class, intent);
    }

    private static ThreadActivity open(String url) {
        return open(url, "", null);
    }

    /**
     * Keeps only the PostItem entries, dropping others such as the PollItem the vote test reads at
     * position 0, so an index here can differ from the adapter position.
     */
    private static List<PostItem> posts(ThreadActivity thread) {
        ListAdapter adapter = loadedPage(thread);
        List<PostItem> posts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof PostItem) {
                posts.add((PostItem) adapter.getItem(i));
            }
        }
        return posts;
    }

    /**
     * The "current / total" text, e.g. "1 / 2" on topic 1030's first page.
     */
    private static String label(ThreadActivity thread) {
        return ((TextView) thread.findViewById(R.id.pageNum)).getText().toString();
    }

    /** The row of post number n on the shown page, as the list draws it. */
    private static View row(ThreadActivity thread, int n) {
        // Takes the first PostItem whose postNum is n and asks the adapter for a new row (null
        // convertView), not the child the ListView is showing; no such post fails the test.
        ListAdapter adapter = loadedPage(thread);
        ListView list = AppDriver.page(thread).getListView();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof PostItem && ((PostItem) adapter.getItem(i)).postNum == n) {
                return adapter.getView(i, null, list);
            }
        }
        throw new AssertionError("no post " + n);
    }

    /** Opens the post menu of post number n, as its menu button does. */
    private static ContextMenuBuilder postMenu(ThreadActivity thread, int n) {
        // The row's postMenuBtn is passed as the view, so onCreateContextMenu sees the view a tap
        // on that button would give; menuInfo is null.
        ContextMenuBuilder menu = new ContextMenuBuilder(thread);
        thread.onCreateContextMenu(menu, row(thread, n).findViewById(R.id.postMenuBtn), null);
        return menu;
    }

    private static void choose(ThreadActivity thread, int n, int item) {
        ContextMenuBuilder menu = postMenu(thread, n);
        assertNotNull("no menu item", menu.findItem(item));
        thread.onContextItemSelected(menu.findItem(item));
        idle(0);
    }

    /**
     * Clicks the positive button of the latest dialog, which must be an AlertDialog or the cast
     * fails.
     */
    private static void pressOk() {
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private static void writeReply(ThreadActivity thread, String text) {
        // menu(...) comes before && inside the condition, so it is invoked whenever until tests
        // it; the wait ends only once it returns true and postDialog is visible.
        until(() -> menu(thread, R.id.MENU_ITEM_POST) && thread.findViewById(R.id.postDialog).getVisibility() == View.VISIBLE);
        ((EditText) thread.findViewById(R.id.eTxtName)).setText(text);
        idle(100);
    }

    @Test
    public void topicPagesJumpsTitleAuthorsAndPostStates() throws Exception {
        login();
        ThreadActivity thread = open("/boards/123-test-board/1030");
        // Page 1 holds 10 posts; page 2 holds posts 11 and 12 only, since one more post later
        // makes its size 3.
        List<PostItem> first = posts(thread);
        assertEquals("1 / 2", label(thread));
        assertEquals("Long talk", ((TextView) thread.findViewById(R.id.topicName)).getText().toString());
        assertEquals(10, first.size());
        assertEquals("OtherUser", first.get(0).getAuthor());
        assertTrue(first.get(0).topicCreator);
        assertEquals("(Author Removed)", first.get(3).getAuthor());
        assertTrue(first.get(4).edited);
        assertEquals("6/1/2024 3:00:00PM", first.get(0).timestamp_fmt);

        thread.findViewById(R.id.lastPage).performClick();
        idle(0);
        assertEquals("2 / 2", label(thread));
        assertEquals(List.of(11, 12), List.of(posts(thread).get(0).postNum, posts(thread).get(1).postNum));
        thread.findViewById(R.id.firstPage).performClick();
        idle(0);
        assertEquals("1 / 2", label(thread));

        // Both extras land on page 2, as post 11 is its first post; waitForPage reads the posts
        // first, so the label is read only after loadedPage has returned for that new activity.
        assertEquals("2 / 2", label(waitForPage(open("/boards/123-test-board/1030", "GoToLastPost", true))));
        assertEquals("2 / 2", label(waitForPage(open("/boards/123-test-board/1030", "GoToPostNum", 11))));

        // Spinner position 1 picks the second page, shown after as "2 / 2".
        menu(thread, R.string.MENU_ITEM_JUMPPAGE);
        ((android.widget.Spinner) latestDialog().findViewById(R.id.spinnerPoll)).setSelection(1);
        idle(0);
        assertEquals("2 / 2", label(thread));

        // Another user posts straight to the site, so after the refresh page 2 grows from two
        // posts to three.
        SiteServer.Browser.login("other@example.com", "secret2").post("/ajax/forum_post_message",
                new FormBody.Builder().add("board", "123").add("topic", "1030").add("message", "Thirteen"));
        AppDriver.page(thread).onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.string.MENU_ITEM_REFRESH));
        until(() -> posts(thread).size() == 3);
    }

    private static ThreadActivity waitForPage(ThreadActivity thread) {
        posts(thread);
        return thread;
    }

    @Test
    public void spoilersRevealOnTap() throws Exception {
        ThreadActivity thread = open("/boards/691087-console-one/1002");
        TextView message = row(thread, 1).findViewById(R.id.message);
        Spanned text = (Spanned) message.getText();
        SpoilerSpan spoiler = null;
        // Keeps the last SpoilerSpan that covers at least one character, passing over empty ones.
        for (SpoilerSpan span : text.getSpans(0, text.length(), SpoilerSpan.class)) {
            spoiler = text.getSpanEnd(span) > text.getSpanStart(span) ? span : spoiler;
        }
        assertEquals("secret", text.subSequence(text.getSpanStart(spoiler), text.getSpanEnd(spoiler)).toString());
        TextPaint paint = new TextPaint();
        spoiler.updateDrawState(paint);
        assertEquals(Color.GRAY, paint.getColor());
        // Nothing calls updateDrawState again, so the tap itself must turn the same paint from
        // gray to white.
        spoiler.onClick(message);
        assertEquals(Color.WHITE, paint.getColor());
    }

    @Test
    public void replyWithFormattingShowsOnTheLastPage() throws Exception {
        login();
        ThreadActivity thread = open("/boards/123-test-board/456789");
        posts(thread);
        writeReply(thread, "bold words");
        EditText box = thread.findViewById(R.id.eTxtName);
        box.requestFocus();
        // Selects "bold" (characters 0 to 4), so btnBold wraps only that word.
        box.setSelection(0, 4);
        thread.findViewById(R.id.btnBold).performClick();
        assertEquals("<b>bold</b> words", box.getText().toString());
        thread.findViewById(R.id.postBtn).performClick();
        pressOk();
        until(() -> latestToast().equals("Post Successful"));
        until(() -> posts(thread).size() == 3);
        Spanned posted = (Spanned) posts(thread).get(2).getHtmlMessage();
        assertEquals("bold words", posted.toString());
        // The posted HTML comes back as plain "bold words" with one StyleSpan in its first four
        // characters, from the <b> tag.
        assertEquals(1, posted.getSpans(0, 4, android.text.style.StyleSpan.class).length);
    }

    @Test
    public void emptyRepliesAreRefusedAndSiteErrorsShown() throws Exception {
        login();
        ThreadActivity thread = open("/boards/123-test-board/456789");
        posts(thread);
        writeReply(thread, "");
        thread.findViewById(R.id.postBtn).performClick();
        // An empty box is refused in the app, before any confirm dialog; three spaces get past
        // that check, and the site's own error comes back as a toast.
        assertEquals("Topic Message cannot be blank", latestToast());
        ((EditText) thread.findViewById(R.id.eTxtName)).setText("   ");
        thread.findViewById(R.id.postBtn).performClick();
        pressOk();
        until(() -> latestToast().equals("Error: Messages cannot be blank."));
    }

    @Test
    public void quoteAPostAndEditYourOwn() throws Exception {
        login();
        ThreadActivity thread = open("/boards/691087-console-one/1002");
        posts(thread);
        choose(thread, 1, R.string.CONTEXT_MENU_ITEM_QUOTE);
        EditText box = thread.findViewById(R.id.eTxtName);
        until(() -> box.getText().toString().contains("<quote>"));
        // Post 1's raw markup, spoiler tag included, is wrapped in <cite> and <quote>.
        assertEquals("<cite>OtherUser</cite><quote>Which one do you like best? <spoiler>secret</spoiler></quote>", box.getText().toString());

        // Choosing Edit on post 2 loads its text into the reply box and renames the send button
        // "Post Edit".
        choose(thread, 2, R.string.CONTEXT_MENU_ITEM_EDIT);
        until(() -> box.getText().toString().equals("Reply text"));
        assertEquals("Post Edit", ((Button) thread.findViewById(R.id.postBtn)).getText().toString());
        box.setText("Changed reply");
        thread.findViewById(R.id.postBtn).performClick();
        pressOk();
        until(() -> latestToast().equals("Edit Successful"));
        until(() -> posts(thread).get(1).getHtmlMessage().toString().equals("Changed reply"));
        assertTrue(posts(thread).get(1).edited);
    }

    @Test
    public void deleteAPostDeleteAOnePostTopicAndCloseATopic() throws Exception {
        login();
        ThreadActivity thread = open("/boards/691087-console-one/1002");
        posts(thread);
        // A deleted post keeps its row, now with "(Author Removed)" as author.
        choose(thread, 2, R.string.CONTEXT_MENU_ITEM_DELETE);
        pressOk();
        until(() -> latestToast().equals("Post Deleted"));
        until(() -> posts(thread).get(1).getAuthor().equals("(Author Removed)"));

        SiteServer.Browser me = SiteServer.Browser.of(new User(main));
        // Board 124 gets two one-post topics from the logged-in user; the test opens them as 5032
        // and 5034.
        for (String title : new String[]{"Delete me please", "Close me please"}) {
            me.post("/ajax/forum_post_topic", new FormBody.Builder().add("board", "124").add("topic", title).add("message", "x"));
        }
        ThreadActivity doomed = open("/boards/124-quiet-board/5032");
        assertEquals(1, posts(doomed).size());
        // A one-post topic offers no plain Delete item, only Delete Topic.
        assertNull(postMenu(doomed, 1).findItem(R.string.CONTEXT_MENU_ITEM_DELETE));
        choose(doomed, 1, R.string.CONTEXT_MENU_ITEM_DELETE_TOPIC);
        pressOk();
        until(() -> latestToast().equals("Topic Deleted"));

        ThreadActivity closing = open("/boards/124-quiet-board/5034");
        posts(closing);
        choose(closing, 1, R.string.CONTEXT_MENU_ITEM_CLOSE_TOPIC);
        pressOk();
        until(() -> latestToast().equals("Topic Closed"));
        // The close is checked on the site: the topic page fetched as the same user lists "Topic
        // Closed".
        assertTrue(me.send("/boards/124-quiet-board/5034", null).contains("<li>Topic Closed</li>"));
    }

    /**
     * Returns the dialog so a caller can check whether it stayed open after button1.
     */
    private Dialog report(ThreadActivity thread, int radio, String notes) {
        choose(thread, 1, R.string.CONTEXT_MENU_ITEM_REPORT_FIRST_POST);
        Dialog dialog = latestDialog();
        ((RadioGroup) dialog.findViewById(R.id.radioGroup1)).check(radio);
        ((TextView) dialog.findViewById(R.id.editText1)).setText(notes);
        dialog.findViewById(R.id.button1).performClick();
        idle(0);
        return dialog;
    }

    @Test
    public void reportAPostWithAReasonOrOtherWithNotes() throws Exception {
        login();
        ThreadActivity thread = open("/boards/691087-console-one/1002");
        posts(thread);
        report(thread, R.id.radioButtonOffensive, "");
        until(() -> latestToast().equals("Successfully Reported"));

        Dialog blank = report(thread, R.id.radioButtonOther, "");
        assertTrue(blank.isShowing());
        // Other with blank notes keeps the dialog up, with an error on the notes field.
        assertEquals("Cannot be Blank", ((TextView) blank.findViewById(R.id.editText1)).getError().toString());
        blank.dismiss();
        // Clears the toasts, so the first report's "Successfully Reported" cannot end the wait
        // below.
        org.robolectric.shadows.ShadowToast.reset();
        report(thread, R.id.radioButtonOther, "Spam links");
        assertFalse(latestDialog().isShowing());
        until(() -> latestToast().equals("Successfully Reported"));
    }

    @Test
    public void trackAndUntrackTheTopic() throws Exception {
        login();
        ThreadActivity thread = open("/boards/123-test-board/456789");
        posts(thread);
        // Opening the topic and pressing the track item gives two tracked topics; the untrack
        // below asks for confirmation and leaves one after a refresh.
        until(() -> menu(thread, R.id.MENU_ITEM_FAV) && latestToast().equals("Topic tracked"));
        ListActivity tracked = AppDriver.start(ListActivity.class,
                new Intent(main, ListActivity.class).putExtra("itemType", R.id.TYPE_TRACKEDLIST));
        until(() -> tracked.getListAdapter().getCount() == 2);

        menu(thread, R.id.MENU_ITEM_FAV);
        pressOk();
        until(() -> latestToast().equals("Topic no longer tracked"));
        menu(tracked, R.string.MENU_ITEM_REFRESH);
        until(() -> tracked.getListAdapter().getCount() == 1);
    }

    /** The poll's view as the list shows it. */
    private static LinearLayout pollView(ThreadActivity thread) {
        // Unlike row, this returns the ListView's first drawn child, after idle(100) gives the
        // list time to lay out.
        loadedPage(thread);
        idle(100);
        return (LinearLayout) AppDriver.page(thread).getListView().getChildAt(0);
    }

    /**
     * Collects every Button under view, depth first in child order; a Button's own children are
     * not searched.
     */
    private static List<Button> buttons(View view) {
        List<Button> found = new ArrayList<>();
        if (view instanceof Button) {
            found.add((Button) view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                found.addAll(buttons(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    @Test
    public void voteOnThePollThenSeeResultsAndASecondVoteRefused() throws Exception {
        login();
        ThreadActivity thread = open("/boards/691087-console-one/1002");
        PollItem poll = (PollItem) loadedPage(thread).getItem(0);
        List<Button> controls = buttons(pollView(thread));
        View fresh = loadedPage(thread).getView(0, null, AppDriver.page(thread).getListView());
        // Views compare by identity, so this passes only if a fresh getView for position 0 returns
        // the very Button objects already drawn.
        assertEquals(controls, buttons(fresh));
        // Button 0 opens the option list, item 1 picks Option B (shown on the button), and button
        // 2 sends the vote.
        controls.get(0).performClick();
        idle(0);
        ((ListView) latestDialog().findViewById(R.id.listView1)).performItemClick(null, 1, 1);
        idle(0);
        assertEquals("Option: Option B", controls.get(0).getText().toString());
        controls.get(2).performClick();
        until(() -> latestToast().equals("Vote Successful"));
        until(() -> poll.loadedResultsState);

        SiteServer.Browser me = SiteServer.Browser.of(new User(main));
        // A second vote sent straight to the site is refused, and the results page shows Option B
        // with 1 vote.
        assertTrue(me.post("/boards/691087-console-one/1002", new FormBody.Builder().add("poll_vote", "1"))
                .contains("A vote from this IP address has already been recorded for this poll."));
        String results = me.send("/boards/691087-console-one/1002?results=1", null);
        assertTrue(results.contains("<div class=\"poll_opt\"><b>Option B</b></div><div class=\"poll_votes\">1</div>"));
    }

    @Test
    public void userDetailsSendPmTopicListAndBrowser() throws Exception {
        login();
        ThreadActivity thread = open("/boards/691087-console-one/1002");
        posts(thread);
        choose(thread, 1, R.string.CONTEXT_MENU_USER_DETAIL);
        Dialog details = latestDialog();
        // Waits until the user details table has 8 or more rows.
        until(() -> ((TableLayout) details.findViewById(R.id.userTable)).getChildCount() >= 8);

        choose(thread, 1, R.string.CONTEXT_MENU_ITEM_PM);
        // The PM dialog comes with post 1's author in its name field.
        assertEquals("OtherUser", ((EditText) latestDialog().findViewById(R.id.eTxtName)).getText().toString());

        menu(thread, R.string.MENU_ITEM_TOPIC_LIST);
        // The Intent from next(thread) must name BoardActivity for the topic list item and carry
        // the topic's full site address for the browser item.
        assertEquals(BoardActivity.class.getName(), next(thread).getComponent().getClassName());
        menu(thread, R.string.MENU_ITEM_BROWSER);
        assertEquals("https://gamefaqs.gamespot.com/boards/691087-console-one/1002", next(thread).getDataString());
    }

    private static String emptyText(ThreadActivity thread) {
        return ((TextView) AppDriver.page(thread).getView().findViewById(R.id.empty)).getText().toString();
    }

    @Test
    public void goneMissingClosedAndArchivedTopics() throws Exception {
        login();
        // A one-post topic (5032) is posted and then deleted through the topic control call, so
        // opening it shows "No Longer Available".
        SiteServer.Browser.of(new User(main)).post("/ajax/forum_post_topic",
                new FormBody.Builder().add("board", "124").add("topic", "Short lived").add("message", "x"));
        SiteServer.Browser.of(new User(main)).post("/ajax/forum_topic_control",
                new FormBody.Builder().add("board_id", "124").add("topic_id", "5032").add("action", "delete").add("target_id", "0"));
        ThreadActivity gone = open("/boards/124-quiet-board/5032");
        // The page can be null at first, so it is checked before emptyText reads it.
        until(() -> AppDriver.page(gone) != null && emptyText(gone).contains("No Longer Available"));
        ThreadActivity missing = open("/boards/123-test-board/99999");
        until(() -> AppDriver.page(missing) != null && emptyText(missing).contains("404"));

        // Both topics refuse the post menu item with a toast.
        for (String url : new String[]{"/boards/123-test-board/1000", "/boards/123-test-board/1001"}) {
            ThreadActivity locked = open(url);
            posts(locked);
            menu(locked, R.id.MENU_ITEM_POST);
            assertEquals("You cannot post in this topic", latestToast());
        }
    }
}
