/*
 * Runs the account dialog and the login task. showLoginDialog reads the e-mail and password,
 * encrypts the password into userPassEnc and sets userName. It then starts LoginDetails, which
 * uses those two fields to log in over HttpGfRequest in the background. LoginDetails stores the
 * resulting UserObj through DbAdapter and, when asked, makes it the current User. Afterwards
 * refreshList rebuilds listAdapter from the database, if an adapter has been attached.
 */
package com.ixnenor.gameflux;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import timber.log.Timber;

/**
 * Adds, changes, removes and logs in stored accounts. showLoginDialog asks for the e-mail and
 * password; LoginDetails logs in against the site and stores the account.
 */
public class LoginAction {
    private final Context ctx;
    private final DbAdapter dbAdapter;
    /**
     * Set from outside. While it is null, refreshList does nothing, so logins and removals still
     * update the database but no list.
     */
    public LoginActivity.CustomerAdapter listAdapter;
    /**
     * Prefills the dialog's e-mail field. LoginDetails sends it as the login, so it must be set
     * before execute.
     */
    public String userName;
    /**
     * Already encrypted with HttpGfRequest.passwordKey. LoginDetails passes it to doSecondPass
     * unchanged.
     */
    public String userPassEnc;
    public String loginType;

    public LoginAction(Context ctx, DbAdapter dbAdapter) {
        this.ctx = ctx;
        this.dbAdapter = dbAdapter;
        this.userName = "";
        this.userPassEnc = "";
        this.loginType = "new";
    }

    /**
     * gfUser "" adds an account; a stored account's name changes its login or removes it.
     */
    public void showLoginDialog(final String gfUser) {
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText email = new EditText(ctx);
        email.setHint("E-mail address");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // Only the e-mail is prefilled. The password field always starts empty, so changing an
        // account means typing the password again.
        email.setText(userName);
        final EditText password = new EditText(ctx);
        password.setHint("Password");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(email);
        layout.addView(password);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(gfUser.contentEquals("") ? "Add User" : gfUser);
        builder.setView(layout);
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Login", (dialog, which) -> {
            // The e-mail is trimmed but the password is not, so leading or trailing spaces stay
            // part of the password.
            String login = email.getText().toString().trim();
            String pass = password.getText().toString();
            // If either field is blank, for example a password of "", a toast is shown and no
            // login task starts. userName is left unchanged.
            if (login.contentEquals("") || pass.contentEquals("")) {
                Toast.makeText(ctx, "Enter your e-mail address and password", Toast.LENGTH_LONG).show();
                return;
            }
            try {
                // If encryption throws, the method returns before userName is set, so the fields
                // keep their previous values.
                userPassEnc = ObjectCrypter.simpleEncrypt(HttpGfRequest.passwordKey(ctx), pass);
            } catch (Exception e) {
                Timber.e(e, "Error trying to encrypt password");
                Toast.makeText(ctx, "Failed to Encrypt Password", Toast.LENGTH_LONG).show();
                return;
            }
            // Set after encryption so that userName and userPassEnc always describe the same
            // attempt.
            userName = login;
            LoginDetails loginDetails = new LoginDetails();
            // A login from the dialog always becomes the current login.
            loginDetails.switchUser = true;
            loginDetails.execute("");
        });
        if (!gfUser.contentEquals("")) {
            builder.setNeutralButton("Remove", (dialog, which) -> {
                // Removes the database row first. The current User is cleared only when it is the
                // removed account, so removing another account leaves the login alone.
                dbAdapter.removeUser(gfUser);
                User user = new User(ctx);
                if (user.getGfUsername().contentEquals(gfUser)) {
                    user.clearUser();
                }
                refreshList();
                Toast.makeText(ctx, gfUser + " removed", Toast.LENGTH_SHORT).show();
            });
        }
        builder.show();
    }

    /**
     * Rebuilds the adapter from scratch out of dbAdapter.getUserList, so removed accounts
     * disappear and new ones appear in database order.
     */
    private void refreshList() {
        if (listAdapter != null) {
            listAdapter.clearUsers();
            for (String username : dbAdapter.getUserList()) {
                listAdapter.add(new UserItem(username));
            }
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Logs in with userName and userPassEnc, then stores the account and, when switchUser is set,
     * makes it the current login.
     */
    public class LoginDetails extends AsyncTask<String, Void, Integer> {
        /**
         * When set, neither the progress dialog nor the success toast is shown. A login error
         * still opens its dialog.
         */
        public boolean silent = false;
        public boolean switchUser = false;
        /**
         * When set, a successful login asks the calling activity to redraw, but only if it is a
         * GfFragmentActivity or a GfListActivity.
         */
        public boolean refreshScreen = false;
        private ProgressDialog progress;
        private HttpGfRequest request;

        @Override
        protected void onPreExecute() {
            if (!silent) {
                progress = ProgressDialog.show(ctx, "Login", "Logging in to GameFAQs...", true);
            }
        }

        @Override
        protected Integer doInBackground(String... args) {
            request = new HttpGfRequest(ctx, dbAdapter);
            // The second pass runs only when the first one returns RESP_SUCCESS, so ret holds the
            // code of the first failing pass.
            int ret = request.doFirstPass();
            if (ret == HttpGfRequest.RESP_SUCCESS) {
                ret = request.doSecondPass(userName, userPassEnc);
            }
            if (ret == HttpGfRequest.RESP_SUCCESS) {
                UserObj userObj = request.userObj;
                // Time in whole seconds, for example 1700000000123 ms becomes 1700000000.
                long now = System.currentTimeMillis() / 1000L;
                userObj.lastLogin = now;
                // A result of -1 means there is no stored row, so firstLogin is set only on an
                // account's first login.
                if (dbAdapter.getUserRowID(userObj.gfUser) == -1) {
                    userObj.firstLogin = now;
                }
                dbAdapter.addUser(userObj);
                if (switchUser) {
                    // Runs on the background thread, before onPostExecute, so the new login is in
                    // place before any toast or redraw.
                    new User(ctx).switchLogin(userObj);
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Integer ret) {
            // progress is null in silent mode, hence the null check.
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
            // An empty respStr falls back to "Login failed". Otherwise the site's own message is
            // shown.
            if (ret != HttpGfRequest.RESP_SUCCESS) {
                new AlertDialog.Builder(ctx).setTitle("Login Error")
                        .setMessage(request.respStr.contentEquals("") ? "Login failed" : request.respStr)
                        .setPositiveButton("OK", null).show();
                return;
            }
            if (!silent) {
                Toast.makeText(ctx, "Logged in as " + request.userObj.gfUser, Toast.LENGTH_SHORT).show();
            }
            refreshList();
            if (refreshScreen) {
                if (ctx instanceof GfFragmentActivity) {
                    ((GfFragmentActivity) ctx).refreshScreen();
                } else if (ctx instanceof GfListActivity) {
                    ((GfListActivity) ctx).refreshScreen();
                }
            }
        }
    }
}
