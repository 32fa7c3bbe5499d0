/*
 * Starts the process: sets up file logging, then keeps process-wide static state (context,
 * database adapter, theme id, reload flags, reporting and debug flags) that other code reads
 * through static members. onCreate must store the context before isDebuggable and reloadTheme run,
 * because getThemePos reads it. It then opens the database and replays per-version migration steps
 * from the stored upgrade version up to the installed version code. After that it starts a
 * settings and profile refresh at most once a day and counts app use once per calendar day. Static
 * helpers swap ampersands for a marker token and back, and fill a feedback template.
 */
package com.ixnenor.gameflux;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.preference.PreferenceManager;

import com.ixnenor.gameflux.utils.Logger;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

import timber.log.Timber;

public class MyApplication extends Application {

    /**
     * Set in onCreate; getThemePos and generateFeedbackBody read it, so they depend on onCreate
     * having run first.
     */
    private static Context ctx;
    private static DbAdapter dbAdapter;
    /**
     * Read-and-clear flag consumed by reloadPage().
     */
    public static boolean reloadPage;
    /**
     * Set when reloadTheme replaces one chosen theme with a different one; nothing in this class
     * clears it.
     */
    public static boolean reloadTheme;
    /**
     * 0 means no theme chosen yet, which keeps the first reloadTheme call from raising the reload
     * flag.
     */
    private static int themeId;
    public static boolean googleAnalyticsReporting;
    public static boolean DEBUG_MODE;

    /**
     * Round trip with addAmpersand: "a=1&b=2" becomes "a=1%|AND|%b=2" and back again.
     */
    public static String removeAmpersand(String url) {
        return url.replace("&", "%|AND|%");
    }

    public static String addAmpersand(String url) {
        return url.replace("%|AND|%", "&");
    }

    public static int getThemeId() {
        return themeId;
    }

    /**
     * Preference "0" picks the dark Material theme and "1" the light one with a dark action bar;
     * any other value leaves themeId as it was.
     */
    public static void reloadTheme() {
        String THEMEPOS = getThemePos();
        if (THEMEPOS.equals("0")) {
            if (themeId != 0 && themeId != android.R.style.Theme_Material) {
                reloadTheme = true;
            }
            themeId = android.R.style.Theme_Material;
        } else if (THEMEPOS.equals("1")) {
            //Light theme
            if (themeId != 0 && themeId != android.R.style.Theme_Material_Light_DarkActionBar) {
                reloadTheme = true;
            }
            themeId = android.R.style.Theme_Material_Light_DarkActionBar;
        }
    }

    public static String getThemePos() {
        // Stored as a string under "themeId", defaulting to "0".
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString("themeId", "0");
    }

    /**
     * Returns true at most once for each time the flag is set, because it clears the flag as it
     * reports it.
     */
    public static boolean reloadPage() {
        if (reloadPage) {
            reloadPage = false;
            return true;
        }
        return false;
    }

    /**
     * Any failed lookup leaves an empty string in the body. The activity is reported as the first
     * six characters of its SHA-256 hex digest, or unchanged if hashing fails.
     */
    public static String generateFeedbackBody(String bodyTemplate, String activity) {
        // A null activity becomes empty, and the empty string is hashed like any other value.
        if (activity == null) {
            activity = "";
        }

        String versionName = "";
        String appID = "";
        try {
            versionName = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        try {
            appID = UniqueID.id(ctx);
        } catch (Exception e) {
        }

        try {
            activity = ObjectCrypter.sha256(activity).substring(0, 6);
        } catch (Exception e) {
        }

        // String.replace substitutes every occurrence of each placeholder, not just the first.
        return bodyTemplate.replace("%APPID%", appID)
                .replace("%APPVERSION%", versionName)
                .replace("%ANDROIDVERSION%", Build.VERSION.RELEASE)
                .replace("%ACTIVITY%", activity);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The stored file log level wins; the resource integer is only the default.
        int level = Logger.getFileLogLevel(this, this.getResources().getInteger(R.integer.DEBUG_LEVEL_DEFAULT));
        Logger.plantFileLogger(Logger.getLogDir(this), level);

        //theme initialization
        themeId = 0;
        // Must come before isDebuggable and reloadTheme, which read the static context.
        ctx = this;
        isDebuggable(ctx);
        reloadTheme();
        reloadPage = false;

        // Opens the adapter and keeps it in the static field used by the migration steps below.
        dbAdapter = getDbAdapter();


        SharedPreferences prefGlobal = PreferenceManager.getDefaultSharedPreferences(this);
        googleAnalyticsReporting = prefGlobal.getBoolean("googleAnalyticsReporting", true);

        if (ctx != null) {
            final String CURR_UPGRADE_VERSION = "CURR_UPGRADE_VERSION";

            SharedPreferences prefs = ctx.getSharedPreferences("GFPrefs", Context.MODE_PRIVATE);
            User user = new User(ctx);
            try {
                Timber.d("Checking if need to upgrade initial Version Code specifics");
                int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                // A fresh install reads 1, so every step up to the installed code runs. The loop
                // visits codes in ascending order, whatever the case order in the switch, so
                // stored 40 with current 45 runs step 41 and then step 44.
                int userVersion = prefs.getInt(CURR_UPGRADE_VERSION, 1);
                // Check to see if we have used the upgrader prior
                if (userVersion < versionCode) {
                    Timber.d("Version is out of Date. Running through Update Loops");
                    for (int i = userVersion + 1; i <= versionCode; i++) {
                        switch (i) {
                            case 83: {
                                prefs.edit().putInt("SHOW_PRIVACY_DIALOG", 1).commit();
                                prefs.edit().putInt("SHOW_TERMS_DIALOG", 1).commit();
                                Timber.d("version 83 settings upgraded");
                                break;
                            }
                            case 69: {
                                user = new User(ctx);
                                user.setCookie("gf_auth", "");
                                Timber.d("version 69 settings upgraded");
                                break;
                            }
                            case 44: {
                                String defaultTopFavBoardsPos = "0";
                                try {
                                    //migrate current navi draw top fav boards setting
                                    defaultTopFavBoardsPos = (prefGlobal.getBoolean("naviDrawerTopFavBoards", true)) ? getString(R.string.topFavBoardsDefault) : "0";
                                } catch (Exception ce) {
                                    //setting was already string. we really hope so
                                    defaultTopFavBoardsPos = getString(R.string.topFavBoardsDefault);
                                }
                                // Rewritten as a string so later reads of this key get a string.
                                prefGlobal.edit().putString("naviDrawerTopFavBoards", defaultTopFavBoardsPos).commit();
                                Timber.d("version 44 settings upgraded");

                                break;
                            }
                            case 41: {
                                // If the user has previously logged in then migrate the legacy user
                                user = new User(ctx);
                                user.setDefaultUser("");
                                UserObj newgfUser = null;
                                if (user.isLoggedIn()) {
                                    // Legacy user is present.
                                    String gfUsername = prefs.getString("gfUsername", null);
                                    String gfEmail = prefs.getString("EMAILADDR", null);
                                    String gfPassword = prefs.getString("PASSWORD", null);
                                    // Only migrate when username, e-mail and password are all stored
                                    if (gfUsername != null && gfEmail != null && gfPassword != null && !gfUsername.contentEquals("") && !gfEmail.contentEquals("") && !gfPassword.contentEquals("")) {
                                        // One timestamp serves as both first and last login of the
                                        // migrated account.
                                        long curEpochTime = System.currentTimeMillis() / 1000L;
                                        // transfer the prefs to the DB
                                        UserObj gfUser = new UserObj();
                                        gfUser.gfUser = gfUsername;
                                        gfUser.gfBoardUser = prefs.getString("gfBoardUsername", null);
                                        gfUser.userLogin = gfEmail;
                                        gfUser.userPassEnc = gfPassword;
                                        gfUser.level = prefs.getInt("gfLevel", -1);
                                        gfUser.cookieAuth = prefs.getString("cookie-gf_auth", null);
                                        gfUser.cookieGeo = prefs.getString("cookie-gf_geo2", null);
                                        gfUser.keyOffline = prefs.getString("gfKey-offline", null);
                                        gfUser.keyOnline = prefs.getString("gfKey-online", null);
                                        gfUser.lastLogin = curEpochTime;
                                        gfUser.firstLogin = curEpochTime;
                                        gfUser.lastSig = -1;
                                        gfUser.sigMode = User.SIG_MODE_RANDOM;
                                        gfUser.timeDiff = prefs.getString("GF_SETTINGS_GMT", User.DEF_GMT_DIFF);
                                        try { //topics per page
                                            // A value that is not a number leaves the UserObj
                                            // default untouched.
                                            gfUser.topicsPerP = Integer.valueOf(prefs.getString("SETTINGS_TOPP", String.valueOf(User.DEF_TOPICS_PERP)));
                                        } catch (Exception e) {
                                        }
                                        try { //messages per page
                                            gfUser.postsPerP = Integer.valueOf(prefs.getString("SETTINGS_MSGP", String.valueOf(User.DEF_POSTS_PERP)));
                                        } catch (Exception e) {
                                        }

                                        // add to database local settings
                                        if (dbAdapter.addUser(gfUser) != -1) {
                                            newgfUser = dbAdapter.getUser(gfUsername, true);

                                            //migrate custom sig
                                            String currCustomSig = prefs.getString("CUSTOM_SIG", "");
                                            if (currCustomSig != null && !currCustomSig.contentEquals("")) {
                                                SigItem sigItem = new SigItem(newgfUser.gfUser, currCustomSig);
                                                sigItem.enabled = true;
                                                sigItem.removeable = true;
                                                dbAdapter.addCustomSig(sigItem);
                                            }
                                        }
                                    }
                                }

                                // The legacy user data is cleared either way; only a successful
                                // migration switches to the stored account and makes it the
                                // default.
                                user.clearUser();
                                if (newgfUser != null) {
                                    user.switchLogin(newgfUser);
                                    user.setDefaultUser(newgfUser.gfUser);
                                }

                                Timber.d("version 41 settings upgraded");
                                break;
                            }
                            case 38: {
                                SharedPreferences.Editor editor = prefGlobal.edit();
                                editor.putBoolean("pollingActiveThread", true);
                                editor.putBoolean("pollingTrackedThread", true);
                                editor.putBoolean("pollingPM", true);
                                editor.commit();
                                // The old keys are removed only after the new booleans have been
                                // committed.
                                prefGlobal.edit().remove("polling").remove("polling-tracked").remove("polling-pm").commit();
                                Timber.d("version 38 settings upgraded");
                                break;
                            }
                            case 35: {
                                prefGlobal.edit().putBoolean("naviDrawerManualOpen", false).commit();
                                prefs.edit().putInt("SHOW_PRIVACY_DIALOG", 1).commit();
                                Timber.d("version 35 settings upgraded");
                                break;
                            }
                            case 24: {
                                user = new User(ctx);
                                user.clearUser();
                                Timber.d("version 24 settings upgraded");
                                break;
                            }
                            case 2: {
                                //clear the stored password
                                user = new User(ctx);
                                user.setPassword("");
                                user.clearUser();
                                Timber.d("version 2 settings upgraded");
                                break;
                            }
                        }
                    }
                    // Update the prefs version to the latest value for update checking
                    prefs.edit().putInt(CURR_UPGRADE_VERSION, versionCode).commit();
                } else {
                    Timber.d("Nope detected up to date version specifics");
                }
            } catch (Exception e) {
                Timber.e("There was an error trying to upgrade this: " + e.getLocalizedMessage());
            }

            // Find out if we have run through a update for the user specifics
            final String LastUserUpdateCheck = "LastUserUpdateCheck";
            // Seconds are stored as an int; 86400 seconds is one day.
            int LastUserUpdate = prefs.getInt(LastUserUpdateCheck, 0);
            if ((System.currentTimeMillis() / 1000L) > LastUserUpdate + 86400) {
                new GfSettings(ctx).execute();
                // If there is no gfBoardUsername and only gfUsername try updating it via initial profile
                if (!user.getGfUsername().contentEquals("") && user.getGfBoardUsername().contentEquals("")) {
                    new GfProfile(ctx, user.getGfUsername()).execute();
                }
                // Update the timestamp
                prefs.edit().putInt(LastUserUpdateCheck, (int) (System.currentTimeMillis() / 1000L)).commit();
            }
        }

        // count unique usage by day
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        // Calendar date in the device's default zone; the count rises only when this string
        // differs from the one stored last.
        String currDay = sdf.format(new Date());
        if (!prefGlobal.getString("rateLastUsageDate", "").contentEquals(currDay)) {
            SharedPreferences.Editor editor = prefGlobal.edit();
            editor.putString("rateLastUsageDate", currDay);
            editor.putInt("rateUsageCount", prefGlobal.getInt("rateUsageCount", 0) + 1);
            editor.commit();
            Timber.d("Incremented Usage Counter | Unique by day");
        }

    }

    /**
     * Creates the adapter on first use and calls open on every call.
     */
    public DbAdapter getDbAdapter() {
        if (dbAdapter == null) {
            dbAdapter = new DbAdapter(getApplicationContext());
        }
        dbAdapter.open();
        return (dbAdapter);
    }

    public void closeDatabase() {
        dbAdapter.close();
    }

    /**
     * DEBUG_MODE is set from the first signing certificate whose subject equals the standard
     * Android debug certificate subject. The assignment inside the if both stores and tests, and
     * break keeps a later non-matching certificate from resetting it. A lookup or certificate
     * error leaves the last stored value, which is false when no certificate has matched.
     */
    private boolean isDebuggable(Context context) {
        DEBUG_MODE = false;
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature signatures[] = pinfo.signatures;
            for (int i = 0; i < signatures.length; i++) {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
                X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
                X500Principal principal = new X500Principal("CN=Android Debug,O=Android,C=US");
                if (DEBUG_MODE = cert.getSubjectX500Principal().equals(principal)) {
                    break;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (CertificateException e) {
        }
        return DEBUG_MODE;
    }
}
