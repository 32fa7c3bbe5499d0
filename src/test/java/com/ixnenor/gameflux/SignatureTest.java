/*
 * Robolectric tests of the custom signature screen for a logged-in user. Setup logs in, keeps the
 * app's DbAdapter and opens SignatureActivity for "TestUser". The screen is an expandable list:
 * saves made from group 0 are stored under the empty user name and saves from group 1 under
 * "TestUser", as the sigs lookups show. row and tapRow find a child row by its signature text, or
 * the "Add Signature" row for null, and click it through its flat list position; sigs reads the
 * stored signatures straight from the database so the tests check what was saved, not only what is
 * shown.
 */
package com.ixnenor.gameflux;

import static com.ixnenor.gameflux.AppDriver.idle;
import static com.ixnenor.gameflux.AppDriver.latestDialog;
import static com.ixnenor.gameflux.AppDriver.latestToast;
import static com.ixnenor.gameflux.AppDriver.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignatureTest {
    private SignatureActivity signatures;
    /**
     * Taken from the application so tests can read stored signatures straight from the database,
     * bypassing the list.
     */
    private DbAdapter db;

    @Before
    public void openSignatures() throws Exception {
        SiteServer.start();
        MainActivity main = AppDriver.main();
        AppDriver.loginAs(main, "tester@example.com", "secret1");
        // Read after login, from the same application object the signature screen uses.
        db = ((MyApplication) main.getApplication()).getDbAdapter();
        signatures = AppDriver.start(SignatureActivity.class,
                new Intent(main, SignatureActivity.class).putExtra("VAR_GFUSER", "TestUser"));
    }

    private ExpandableListView list() {
        return signatures.findViewById(R.id.expandableListView1);
    }

    /** The row of a group that shows the signature text, or the "Add Signature" row for null. */
    private int row(int group, String text) {
        ExpandableListAdapter adapter = list().getExpandableListAdapter();
        for (int i = 0; i < adapter.getChildrenCount(group); i++) {
            Object child = adapter.getChild(group, i);
            if (text == null ? !(child instanceof SigItem) : child instanceof SigItem && ((SigItem) child).bodyText.equals(text)) {
                return i;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps the row of a group that shows the text, or its "Add Signature" row for null. */
    private Dialog tapRow(int group, String text) {
        int row = row(group, text);
        // performItemClick takes a flat list position, so the group and child are packed and then
        // turned into one; the group must be expanded for that position to be valid.
        int flat = list().getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, row));
        list().performItemClick(null, flat, 0);
        idle(0);
        return latestDialog();
    }

    /** The stored signatures of a user ("" for the global ones). */
    private List<SigItem> sigs(String user) {
        List<SigItem> found = new java.util.ArrayList<>();
        for (SignatureActivity.ListItem item : db.getAllCustomSigs()) {
            if (item instanceof SigItem && ((SigItem) item).user.equals(user)) {
                found.add((SigItem) item);
            }
        }
        return found;
    }

    private static void type(Dialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.sigEdit)).setText(text);
    }

    private static void press(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        idle(0);
    }

    @Test
    public void helpShowsAtFirstAndFromTheMenu() {
        // The help dialog is already open when the screen first starts.
        AlertDialog help = (AlertDialog) latestDialog();
        assertTrue(help.isShowing());
        help.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        // A second start of the screen opens no new dialog, so the help shows only the first time.
        AppDriver.start(SignatureActivity.class, new Intent(signatures, SignatureActivity.class));
        assertTrue(latestDialog() == help);
        // The help menu item opens a fresh help dialog on demand.
        menu(signatures, R.string.MENU_ITEM_HELP);
        assertTrue(latestDialog() != help && latestDialog().isShowing());
    }

    @Test
    public void addEditDefaultClearAndDeleteAnAccountSignature() {
        // Group 1 holds this account's signatures, so the save is stored under "TestUser".
        Dialog add = tapRow(1, null);
        type(add, "My sig");
        press(add, R.id.saveBtn);
        assertEquals("Custom Signature Saved", latestToast());
        List<SigItem> saved = sigs("TestUser");
        assertEquals(1, saved.size());
        assertEquals("My sig", saved.get(0).bodyText);

        Dialog edit = tapRow(1, "My sig");
        assertEquals("My sig", ((EditText) edit.findViewById(R.id.sigEdit)).getText().toString());
        press(edit, R.id.defaultBtn);
        // The default button appends the app's standard signature line to the text already in the
        // box, after one space.
        assertEquals("My sig Posted using <b>GameFlux</b>", ((EditText) edit.findViewById(R.id.sigEdit)).getText().toString());
        press(edit, R.id.clearBtn);
        assertEquals("", ((EditText) edit.findViewById(R.id.sigEdit)).getText().toString());
        type(edit, "Edited sig");
        // Saving from the edit dialog replaces the stored text rather than adding a second
        // signature.
        press(edit, R.id.saveBtn);
        assertEquals("Edited sig", sigs("TestUser").get(0).bodyText);

        Dialog delete = tapRow(1, "Edited sig");
        // Delete asks first, and the signature is removed only after the positive button of that
        // dialog.
        press(delete, R.id.deleteBtn);
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("Custom Signature Deleted", latestToast());
        assertEquals(0, sigs("TestUser").size());
    }

    @Test
    public void signaturesOverTheLineOrCharacterLimitAreRefused() {
        Dialog add = tapRow(0, null);
        type(add, "one\ntwo\nthree");
        // Three lines hold two line breaks, one more than allowed, so the counter reads -1 and the
        // save is refused.
        assertEquals("-1 Line Break(s) Left", ((TextView) add.findViewById(R.id.lineBrTxt)).getText().toString());
        press(add, R.id.saveBtn);
        assertEquals("Custom Signature is Too Big", latestToast());
        // 161 characters is one over the limit of 160, giving -1 left.
        type(add, "x".repeat(161));
        assertEquals("-1 Character(s) Left", ((TextView) add.findViewById(R.id.charLeftTxt)).getText().toString());
        press(add, R.id.saveBtn);
        assertEquals("Custom Signature is Too Big", latestToast());
        type(add, "Global sig");
        press(add, R.id.saveBtn);
        assertEquals("Custom Signature Saved", latestToast());
        // Group 0 stores under the empty user name; the new signature is the last of those rows.
        assertEquals("Global sig", sigs("").get(sigs("").size() - 1).bodyText);
    }

    @Test
    public void aSignatureCanBeDisabledAndEnabled() {
        Dialog add = tapRow(1, null);
        type(add, "Toggle me");
        press(add, R.id.saveBtn);
        // Builds the child view for the row directly to reach its checkbox.
        CheckBox box = list().getExpandableListAdapter().getChildView(1, row(1, "Toggle me"), false, null, list()).findViewById(R.id.checkBox1);
        boolean before = box.isChecked();
        box.performClick();
        // Each click flips the stored enabled flag in the database, and a second click restores
        // it.
        assertEquals(!before, sigs("TestUser").get(0).enabled);
        box.performClick();
        assertEquals(before, sigs("TestUser").get(0).enabled);
    }
}
