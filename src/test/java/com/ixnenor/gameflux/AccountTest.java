/*
 * Robolectric tests that drive the account features against SiteServer, a local test site. Each
 * test starts the site and the main screen, then works through the account dialogs,
 * LoginAction.LoginDetails or HttpGfRequest directly. The tests then check the DbAdapter rows, the
 * current User and the toasts or dialogs shown. AppDriver's idle and until let the main looper and
 * the background login tasks run between steps.
 */
package com.ixnenor.gameflux;

import static com.ixnenor.gameflux.AppDriver.editTexts;
import static com.ixnenor.gameflux.AppDriver.idle;
import static com.ixnenor.gameflux.AppDriver.latestDialog;
import static com.ixnenor.gameflux.AppDriver.latestToast;
import static com.ixnenor.gameflux.AppDriver.message;
import static com.ixnenor.gameflux.AppDriver.tapDialogItem;
import static com.ixnenor.gameflux.AppDriver.tapDrawer;
import static com.ixnenor.gameflux.AppDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import okhttp3.FormBody;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /** Failed logins after which the site asks for a captcha. */
    private static final int CAPTCHA_AFTER = 5;
    private MainActivity main;
    private DbAdapter db;

    @Before
    public void startSiteAndApp() throws Exception {
        // The site must be up before the main screen starts, since the activity may contact it
        // while starting.
        SiteServer.start();
        main = AppDriver.main();
        db = ((MyApplication) main.getApplication()).getDbAdapter();
    }

    private LoginActivity modifyAccounts() {
        tapDrawer(main, 0);
        tapDialogItem("Modify Accounts");
        // The drawer row starts the accounts activity, and follow builds that started activity.
        return (LoginActivity) AppDriver.follow(main);
    }

    private void tapRow(LoginActivity accounts, int row) {
        ((ListView) accounts.findViewById(android.R.id.list)).performItemClick(null, row, 0);
        // Lets the tap's dialog appear before the caller reads latestDialog.
        idle(0);
    }

    private static void typeLogin(String email, String password) {
        // Expects the login dialog to be the latest one, with the e-mail field first and the
        // password field second.
        AlertDialog dialog = (AlertDialog) latestDialog();
        editTexts(dialog).get(0).setText(email);
        editTexts(dialog).get(1).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private User user() {
        return new User(main);
    }

    @Test
    public void addAccountStoresListsAndShowsItInTheDrawer() {
        // In these tests row 0 opens the add dialog. After one account is added the list holds 2
        // rows, with the account at row 1.
        LoginActivity accounts = modifyAccounts();
        tapRow(accounts, 0);
        typeLogin("tester@example.com", "secret1");
        ListView list = accounts.findViewById(android.R.id.list);
        // The login runs in the background, so the test waits for the list refresh instead of
        // checking right away.
        until(() -> list.getAdapter().getCount() == 2);
        assertEquals("TestUser", ((UserItem) list.getAdapter().getItem(1)).title);
        assertEquals("TestUser", user().getGfUsername());
        assertEquals(30, user().getUserLevel());
        assertTrue(user().isLoggedIn());
        // Collects the log lines that mention the online key. There must be some, and none may
        // contain the key itself, so the key is masked in logs.
        List<String> keyLines = org.robolectric.shadows.ShadowLog.getLogs().stream().map(line -> line.msg)
                .filter(msg -> msg.contains("hashMap<keyOnline>")).collect(java.util.stream.Collectors.toList());
        assertFalse(keyLines.isEmpty());
        assertFalse(keyLines.toString().contains(user().getOnlineKey()));
        // A new main screen reads the current login, so its drawer header shows the account.
        MainActivity after = AppDriver.main();
        SlideMenuItemModel header = (SlideMenuItemModel) AppDriver.drawer(after).getAdapter().getItem(0);
        assertEquals("TestUser", header.title);
    }

    @Test
    public void wrongPasswordShowsTheSiteMessage() {
        tapRow(modifyAccounts(), 0);
        typeLogin("tester@example.com", "wrong");
        // The error dialog shows the site's respStr text.
        until(() -> message(latestDialog()).equals("Your e-mail address or password was incorrect."));
        // A failed login stores no row and sets no current login.
        assertEquals(0, db.getUserList().length);
        assertFalse(user().isLoggedIn());
    }

    @Test
    public void blankFieldsAreRefused() {
        tapRow(modifyAccounts(), 0);
        // A blank password stops the click at the toast, so no login task runs.
        typeLogin("tester@example.com", "");
        assertEquals("Enter your e-mail address and password", latestToast());
        assertEquals(0, db.getUserList().length);
    }

    @Test
    public void repeatedFailuresReachTheCaptchaMessage() throws Exception {
        // Five failed logins through LoginDetails reach the site's failure limit.
        for (int i = 0; i < CAPTCHA_AFTER; i++) {
            AppDriver.loginAs(main, "other@example.com", "wrong");
        }
        HttpGfRequest request = new HttpGfRequest(main, db);
        assertEquals(HttpGfRequest.RESP_SUCCESS, request.doFirstPass());
        String passEnc = ObjectCrypter.simpleEncrypt(HttpGfRequest.passwordKey(main), "secret2");
        // After the limit, even the right password returns RESP_CAPTCHA_FOUND, with the site's
        // message in respStr.
        assertEquals(HttpGfRequest.RESP_CAPTCHA_FOUND, request.doSecondPass("other@example.com", passEnc));
        assertEquals("Too many login failures. Try again in 1 hour.", request.respStr);
    }

    @Test
    public void storedAccountCanBeChangedAndRemoved() throws Exception {
        AppDriver.loginAs(main, "tester@example.com", "secret1");
        // Saved to check that logging in again keeps the first-login time.
        long firstLogin = db.getUser("TestUser", false).firstLogin;
        LoginActivity accounts = modifyAccounts();
        tapRow(accounts, 1);
        // The stored account's dialog starts with its e-mail filled in.
        assertEquals("tester@example.com", editTexts(latestDialog()).get(0).getText().toString());
        typeLogin("tester@example.com", "secret1");
        until(() -> latestToast().equals("Logged in as TestUser"));
        // The row already exists, so LoginDetails does not set firstLogin again.
        assertEquals(firstLogin, db.getUser("TestUser", false).firstLogin);

        tapRow(accounts, 1);
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertEquals(0, db.getUserList().length);
        // Only row 0 remains after removal. The removed account was the current login, so the User
        // is cleared.
        assertEquals(1, ((ListView) accounts.findViewById(android.R.id.list)).getAdapter().getCount());
        assertFalse(user().isLoggedIn());
    }

    @Test
    public void switchAccountFromTheDrawerThenLogOut() throws Exception {
        AppDriver.loginAs(main, "tester@example.com", "secret1");
        // With switchUser set, the last login becomes the current one.
        AppDriver.loginAs(main, "other@example.com", "secret2");
        assertEquals("OtherUser", user().getGfUsername());

        tapDrawer(main, 0);
        tapDialogItem("Switch Account");
        tapDialogItem("TestUser");
        until(() -> latestToast().equals("Logged in as TestUser"));
        assertEquals("TestUser", user().getGfUsername());
        assertTrue(user().isLoggedIn());
        // TestUser's topics-per-page value of 20 is loaded on the switch.
        assertEquals(20, user().getTopicsPerP());

        tapDrawer(main, 0);
        tapDialogItem("Switch Account");
        tapDialogItem("Logout");
        assertEquals("Logging Out", latestToast());
        // Logout clears the login and leaves an empty user name.
        assertFalse(user().isLoggedIn());
        assertEquals("", user().getGfUsername());
    }

    /** Changes the logged-in user's settings on the site, as the user would in a browser. */
    private void changeSiteSettings(String tz, String msgp) throws Exception {
        // Posts the form as the current user would on the site. topp is always 20, and msgp and tz
        // vary by test.
        String page = SiteServer.Browser.of(user()).post("/user/settings_basic",
                new FormBody.Builder().add("tz", tz).add("topp", "20").add("msgp", msgp));
        // The returned page must show msgp as selected, which confirms that the site kept the
        // change.
        assertTrue(page.contains("value=\"" + msgp + "\" selected"));
    }

    @Test
    public void accountSettingsSetDefaultSignatureModeAndSync() throws Exception {
        AppDriver.loginAs(main, "tester@example.com", "secret1");
        Intent intent = new Intent(main, AcctSettingsActivity.class).putExtra("VAR_GFUSER", "TestUser");
        AcctSettingsActivity settings = Robolectric.buildActivity(AcctSettingsActivity.class, intent).setup().get();

        // Choosing the radio button asks for confirmation, and the positive button makes TestUser
        // the default user.
        settings.findViewById(R.id.radioButton1).performClick();
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("TestUser", user().getDefaultUser());

        ((Spinner) settings.findViewById(R.id.sigModeSpinner)).setSelection(1);
        idle(0);
        assertEquals(1, db.getUser("TestUser", false).sigMode);

        // The site settings change first, so the sync has new values to bring back.
        changeSiteSettings("4", "30");
        settings.findViewById(R.id.gamefaqSettings).performClick();
        until(() -> latestToast().equals("Settings Sync Success"));
        // The test expects tz "4" to come back as America/Chicago, and msgp 30 as 30 posts per
        // page.
        assertEquals("America/Chicago", db.getUser("TestUser", false).timeDiff);
        assertEquals(30, user().getPostsPerP());
    }

    @Test
    public void dailySyncAtStartRunsAgainstTheSite() throws Exception {
        AppDriver.loginAs(main, "tester@example.com", "secret1");
        changeSiteSettings("5", "40");
        Context app = RuntimeEnvironment.getApplication();
        // Resetting the last check time to 0 makes the next application start treat the daily
        // check as due.
        app.getSharedPreferences("GFPrefs", Context.MODE_PRIVATE).edit().putInt("LastUserUpdateCheck", 0).commit();
        ((MyApplication) app).onCreate();
        until(() -> user().getPostsPerP() == 40 && user().getGfBoardUsername().equals("TestUser"));
        // The test expects tz "5" to come back as America/New_York.
        assertEquals("America/New_York", user().getUserGMT());
    }
}
