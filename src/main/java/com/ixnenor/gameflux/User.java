/*
 * Wraps the app's private SharedPreferences file to store the signed-in account: login name,
 * encrypted password, board names, level, time zone, page sizes, auth cookies and keys. Every
 * setter writes with commit(), so the value is on disk before the setter returns. Login state
 * comes from parsing the stored auth cookie and checking its expiry. switchLogin replaces the
 * whole account: it checks that a UserObj has a board user name and two unexpired cookies, wipes
 * the account with clearUser, then writes each of the object's fields.
 */
package com.ixnenor.gameflux;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.TimeZone;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import timber.log.Timber;

public class User {
    public static final String PREFS_NAME = "GFPrefs";

    public static final String VAR_GFUSER = "VAR_GFUSER";
    public static final String VAR_SWITCH_TO_DEFAULT = "VAR_SWITCH_TO_DEFAULT";

    public static final String DEF_GMT_DIFF = "-0800";
    public static final int DEF_TOPICS_PERP = 10;
    public static final int DEF_POSTS_PERP = 10;

    public static final int SIG_MODE_RANDOM = 0;
    public static final int SIG_MODE_SEQUENTIAL = 1;

    private final SharedPreferences kvStorage;
    private final Context ctx;

    User(Context context) {
        // MODE_PRIVATE limits the file to this app; ctx is kept for deriving the password key.
        kvStorage = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        ctx = context;
    }

    /**
     * Parses the text as a Set-Cookie value for the site's base URL and accepts it only when its
     * expiry is later than now; an unparsable value makes Cookie.parse return null, and the
     * exception that follows is caught and reported as invalid.
     */
    public static boolean isValidCookie(String cookieStr) {
        boolean isValidCookie = false;
        final HttpUrl gfdotcom = HttpUrl.parse("https://gamefaqs.gamespot.com");
        final long nowMillis = System.currentTimeMillis();
        String cookieName = null;
        try {
            Cookie cookieGf = Cookie.parse(gfdotcom, cookieStr);
            cookieName = cookieGf.name();
            if (cookieGf.expiresAt() > nowMillis)
                isValidCookie = true;
        } catch (Exception e) {
            Timber.w(e, "Cookie %s could not be parsed!", "gf_auth");
        }
        Timber.d("isValidCookie; name: %s, result: %s", cookieName, isValidCookie);
        return isValidCookie;
    }

    public boolean isLoggedIn() {
        Timber.d("isLoggedIn() checking if user is currently logged in");
        // A cookie that was never stored reads as empty text, which does not parse, so the user
        // counts as logged out.
        String cookieGf = getCookie("gf_auth");
        return isValidCookie(cookieGf);
    }

    /**
     * True when the name equals either the account name or the board name stored for this user.
     */
    public boolean matchesUsername(String username) {
        return (username.contentEquals(kvStorage.getString("gfUsername", "")) ||
                username.contentEquals(kvStorage.getString("gfBoardUsername", "")));
    }

    public String getGfUsername() {
        return kvStorage.getString("gfUsername", "");
    }

    public void setGfUsername(String gfUsername) {
        final String gfUser = (gfUsername == null ? "" : gfUsername);
        kvStorage.edit().putString("gfUsername", gfUser).commit();
    }

    public String getGfBoardUsername() {
        return kvStorage.getString("gfBoardUsername", "");
    }

    public void setGfBoardUsername(String gfBoardUsername) {
        final String gfBoardUser = (gfBoardUsername == null ? "" : gfBoardUsername);
        kvStorage.edit().putString("gfBoardUsername", gfBoardUser).commit();
    }

    public String getUsername() {
        return kvStorage.getString("EMAILADDR", "");
    }

    public void setUsername(String username) {
        kvStorage.edit().putString("EMAILADDR", username).commit();
    }

    public int getUserLevel() {
        return kvStorage.getInt("gfLevel", 0);
    }

    public void setUserLevel(int userLevel){
        kvStorage.edit().putInt("gfLevel", userLevel).commit();
    }

    public String getUserGMT() {
        return kvStorage.getString("GF_SETTINGS_GMT", "America/Los_Angeles");
    }

    public TimeZone getUserTimezone() {
        try {
            return TimeZone.getTimeZone(kvStorage.getString("GF_SETTINGS_GMT", "America/Los_Angeles"));
        } catch (Exception ex) {
            return TimeZone.getTimeZone("America/Los_Angeles");
        }
    }

    /**
     * Null or empty input stores the default zone ID, which is how clearUser's null resets the
     * zone.
     */
    public void setUserGMT(String gmtDiff) {
        String gmtDif = "America/Los_Angeles";
        if (!(gmtDiff == null || gmtDiff.contentEquals(""))) {
            gmtDif = gmtDiff;
        }
        kvStorage.edit().putString("GF_SETTINGS_GMT", gmtDif).commit();
    }

    public int getTopicsPerP() {
        return kvStorage.getInt("TOPICSPERP", User.DEF_TOPICS_PERP);
    }

    /**
     * Values below the default of 10 are raised to it, so 5 and the -1 written by clearUser both
     * store 10, while 25 stores 25.
     */
    public void setTopicsPerP(int topicsPerP) {
        int topicsPerPage = User.DEF_TOPICS_PERP;
        if (topicsPerP >= User.DEF_TOPICS_PERP)
            topicsPerPage = topicsPerP;
        kvStorage.edit().putInt("TOPICSPERP", topicsPerPage).commit();
    }

    public int getPostsPerP() {
        return kvStorage.getInt("POSTSPERP", User.DEF_POSTS_PERP);
    }

    public void setPostsPerP(int postsPerP) {
        int postsPerPage = User.DEF_POSTS_PERP;
        if (postsPerP >= User.DEF_POSTS_PERP)
            postsPerPage = postsPerP;
        kvStorage.edit().putInt("POSTSPERP", postsPerPage).commit();
    }

    /**
     * Decrypts the stored value with a key from HttpGfRequest.passwordKey; an empty stored value
     * is returned as it is, without fetching the key.
     */
    public String getPassword() {
        String decPass = "";
        String encPass = kvStorage.getString("PASSWORD", "");
        if (!encPass.contentEquals("")) {
            try {
                String passwordGenStr = HttpGfRequest.passwordKey(ctx);
                decPass = ObjectCrypter.simpleDecrypt(passwordGenStr, kvStorage.getString("PASSWORD", ""));
            } catch (Exception e) {
                Timber.e("Error trying to decrypt password");
                // Clearing the stored value on failure means later calls return empty text instead
                // of retrying the same decryption.
                setPassword(""); // Probably this will just keep failing, clear the password since it is an invalid state
            }
        } else {
            decPass = encPass; // Blank password
        }
        return decPass;
    }

    public String getPasswordEnc() {
        return kvStorage.getString("PASSWORD", "");
    }

    public boolean isPasswordEmpty() {
        return getPasswordEnc().contentEquals("");
    }

    /**
     * Empty input is stored without encryption; if encryption fails, the method returns false and
     * the previous stored value stays.
     */
    public boolean setPassword(String password) {
        if (password.contentEquals("")) {
            setPasswordEnc("");
        } else {
            try {
                String passwordGenStr = HttpGfRequest.passwordKey(ctx);
                String encPass = ObjectCrypter.simpleEncrypt(passwordGenStr, password);
                setPasswordEnc(encPass);
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stores already-encrypted text unchanged, which lets switchLogin copy a saved account's
     * password without decrypting it.
     */
    private boolean setPasswordEnc(String encPass) {
        SharedPreferences.Editor editor = kvStorage.edit();
        editor.putString("PASSWORD", encPass);
        editor.commit();
        return true;
    }

    public void clearUser() {
        // Resetting gf_auth to empty also clears the online key inside setCookie; the -1 page
        // sizes below resolve to the defaults.
        setCookie("gf_geo2", "");
        setCookie("gf_auth", "");
        setCookie("gf_dvi", "");
        setOfflineKey("");
        setOnlineKey("");
        setUsername("");
        setPassword("");
        setGfUsername("");
        setGfBoardUsername("");
        setUserLevel(0);
        setUserGMT(null); // Default America/Los_Angeles
        setTopicsPerP(-1);
        setPostsPerP(-1);
        Timber.d("Clearing Login and Resetting Data");
    }

    public String getCookie(String cookieName) {
        return kvStorage.getString("cookie-" + cookieName, "");
    }

    /**
     * Each cookie is stored under its name prefixed with "cookie-"; getCookie reads the same key.
     */
    public void setCookie(String cookieName, String val) {
        if (cookieName.contentEquals("gf_auth") && "".equals(val)) {
            // Force OnlineKey to be empty on log out
            setOnlineKey("");
        }
        kvStorage.edit().putString("cookie-" + cookieName, val).commit();
    }

    public String getOnlineKey() {
        return kvStorage.getString("gfKey-online", "");
    }

    public void setOnlineKey(String key) {
        kvStorage.edit().putString("gfKey-online", key).commit();
    }

    public String getOfflineKey() {
        return kvStorage.getString("gfKey-offline", "");
    }

    public void setOfflineKey(String key) {
        kvStorage.edit().putString("gfKey-offline", key).commit();
    }

    public long getAdTs(){
        return kvStorage.getLong("GF_ADS_TS", 0);
    }

    public void setAdTs(Long adTs){
        kvStorage.edit().putLong("GF_ADS_TS", adTs).commit();
    }

    public void setAd(String ad){
        kvStorage.edit().putString("GF_ADS", ad).commit();
    }

    public String getDefaultUser() {
        return kvStorage.getString("DEFAULT_USER", "");
    }

    public void setDefaultUser(String defaultUser) {
        defaultUser = (defaultUser == null ? "" : defaultUser);
        kvStorage.edit().putString("DEFAULT_USER", defaultUser).commit();
    }

    /**
     * When no default user is stored and no account name is set, both read as empty text and this
     * returns true.
     */
    public boolean isCurrentUserDefault() {
        return getGfUsername().contentEquals(getDefaultUser());
    }

    public boolean switchLogin(UserObj userObj) {
        boolean didLogin = false;
        // Both the geo and auth cookies must parse and be unexpired, or nothing changes and false
        // is returned; the dvi cookie and the keys are not checked.
        if (userObj != null && userObj.gfUser != null && User.isValidCookie(userObj.cookieGeo) && User.isValidCookie(userObj.cookieAuth)) {
            // Clear current login and reset settings
            clearUser();

            // Set the login cookies and keys
            setCookie("gf_geo2", userObj.cookieGeo);
            setCookie("gf_auth", userObj.cookieAuth);
            setCookie("gf_dvi", userObj.cookieDvi);
            setOfflineKey(userObj.keyOffline);
            setOnlineKey(userObj.keyOnline);

            // Set login info
            setUsername(userObj.userLogin);
            // The password is copied in its encrypted form; a null board name or zone and -1 page
            // sizes fall back to the defaults in their setters.
            setPasswordEnc(userObj.userPassEnc);
            setGfUsername(userObj.gfUser);
            setGfBoardUsername(userObj.gfBoardUser);

            setUserLevel(userObj.level);
            setUserGMT(userObj.timeDiff);
            setTopicsPerP(userObj.topicsPerP);
            setPostsPerP(userObj.postsPerP);
            didLogin = true;
        }
        Timber.d("switchLogin() results: " + didLogin);
        return didLogin;
    }
}
