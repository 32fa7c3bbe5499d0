/*
 * Logs in to GameFAQs and sends page requests through an OkHttp client whose cookie jar holds the
 * session. Login has two steps. doFirstPass empties the jar, loads /boards and collects a form key
 * plus two cookies. doSecondPass then posts the stored login and that key to /user/login, and
 * reads the auth cookie and the account settings from the reply. sendPost first calls initUser,
 * which builds userObj from the current User or a database entry, restores saved cookies through
 * initCookie, and runs whichever passes are missing. Each network step drops a reply whose final
 * host is not RESPONSE_HOST and leaves a message for the user in respStr.
 */
package com.ixnenor.gameflux;

import android.app.AlertDialog;
import android.content.Context;
import android.provider.Settings;
import android.text.Html;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.ixnenor.gameflux.utils.HttpUtils;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

public class HttpGfRequest {
    /**
     * Base for every URL built here; initCookie also binds the restored cookies to it.
     */
    public final static String GFURL = "https://gamefaqs.gamespot.com";
    /**
     * Compared, ignoring case, with the host of the final request after redirects. Any other host
     * means the reply came from elsewhere, and its body is dropped.
     */
    public final static String RESPONSE_HOST = "gamefaqs.gamespot.com";
    /**
     * Result codes. doFirstPass returns only RESP_SUCCESS or RESP_FAIL_END_FIRST. doSecondPass
     * returns RESP_FAIL_INI_SEC when userObj is null, when the first-pass values are missing, or
     * when the credentials are blank.
     */
    public static final int RESP_UNKNOWN = -1;
    public static final int RESP_NOTSET = 0;            // Default/not set
    public static final int RESP_FAIL_INI_FIRST = 1;
    public static final int RESP_FAIL_END_FIRST = 2;    // First Pass failed
    public static final int RESP_FAIL_INI_SEC = 3;
    public static final int RESP_FAIL_END_SEC = 4;      // Second Pass failed
    public static final int RESP_SUCCESS = 5;           // Success
    public static final int RESP_BADLOGIN = 6;          // Incorrect Login credentials
    public static final int RESP_CAPTCHA_FOUND = 7;     // Access denied too many login failures. need wait 1 hour, or captcha. (gfaqs)
    public static final int RESP_NO_GFUSER = 8;         // GFUsername error
    public static final int RESP_FAIL_DECRYPT = 9;      // Password decrypt
    public static final int RESP_BLANK_CREDENTIALS = 10;// Missing/blank username/password
    /**
     * Message for the user about the last login pass or request. It is reset to an empty string
     * when a call starts and filled in on failure or on the login result.
     */
    public String respStr;
    /**
     * Account that initUser uses. Null or empty means the current User account; any other name is
     * looked up in the database.
     */
    public String gfUser;
    /**
     * Read by index in initUser and initCookie: 0 goes with cookieAuth, 1 with cookieGeo and 2
     * with cookieDvi.
     */
    private final String[] cookieListName = new String[]{"gf_auth", "gf_geo2", "gf_dvi"};
    private final Context ctx;
    /**
     * When true, the next initCookie call reloads userObj's cookie strings into the jar.
     * initCookie resets it; the constructor and each login pass in initUser set it.
     */
    private boolean reEvalCookies;
    private final DbAdapter dbAdapter;
    private OkHttpClient httpClient;
    /**
     * Login state shared by the passes, initUser and initCookie; doFirstPass replaces it with a
     * new object.
     */
    UserObj userObj;
    /**
     * Body of the last login-pass reply, or null when the call failed or the reply came from
     * another host.
     */
    private String respBody;
    /**
     * Final URL of the last sendPost reply after any redirects; it stays null until sendPost has
     * read a reply.
     */
    private String lastRedirectLocation;

    /**
     * The client's cookie jar must be a PersistentCookieJar, because the login code casts it to
     * ClearableCookieJar and initCookie casts it to PersistentCookieJar. reEvalCookies starts
     * true, so the first initCookie call loads the saved cookies.
     */
    public HttpGfRequest(Context ctx, DbAdapter da) {
        Timber.d("HttpReq Start");
        this.ctx = ctx;
        this.dbAdapter = da;
        reEvalCookies = true;
        httpClient = GfHttpClient.getInstance(ctx);
        Timber.d("HttpReq Finish");
    }

    /**
     * The application context must be a MyApplication, which supplies the DbAdapter.
     */
    public HttpGfRequest(Context cx) {
        this(cx, ((MyApplication) cx.getApplicationContext()).getDbAdapter());
    }

    /**
     * The key that login passwords are encrypted and decrypted with: ANDROID_ID, UniqueID.id and
     * a fixed suffix.
     */
    static String passwordKey(Context ctx) {
        // Encryption and decryption must build the same string. If ANDROID_ID, UniqueID.id or the
        // suffix changes, stored passwords would no longer decrypt; doSecondPass reports a decrypt
        // that throws as RESP_FAIL_DECRYPT.
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID)
                + UniqueID.id(ctx) + "Tf#6d]A9\"a@+wd::h^^gQtFJ4vF2~}tW/#r!";
    }

    public int doFirstPass() {
        Timber.d("Login Starting First Pass; for token");
        // Starting from a new UserObj drops the old auth cookie, online key and login fields;
        // doSecondPass fills them in next.
        userObj = new UserObj();
        userObj.keyOffline = null;
        userObj.cookieGeo = null;
        userObj.cookieDvi = null;

        ((ClearableCookieJar)httpClient.cookieJar()).clear();
        // With the jar just emptied, the cookies read back after this call can come only from this
        // reply and its redirects.
        Request request = new Request.Builder()
            .url(GFURL + "/boards")
            .build();
        
        respBody = null;
        respStr = "";
        Timber.d("About to execute first pass HTTP: %s", request.url());
        // try-with-resources closes the response. A network error or a failed body read goes to
        // the catch and leaves respBody null.
        try (Response response = httpClient.newCall(request).execute()) {
            respBody = response.body().string();
            Timber.d("Response HTTP code: %s", response.code());
            HttpUtils.logRedirects();
            Timber.v("Response: %s", respBody);
            // response.request() is the last request after redirects, so this checks where the
            // reply finally came from.
            if (!response.request().url().host().equalsIgnoreCase(RESPONSE_HOST)) {
                Timber.w("Http response host did not come from: %s", RESPONSE_HOST);
                respBody = null;
                respStr = "Cannot connect to GameFAQs. Blocked by Gateway/Proxy";
            }
        } catch (Exception e) {
            respBody = null;
            respStr = "Cannot connect to GameFAQs. " + e.getLocalizedMessage();
            Timber.e(e, "Failure on first pass HTTP");
        }

        Timber.d("Parsing for first pass token");
        if (respBody != null) {
            int iTagStart;
            int iKeyOffline = respBody.indexOf("name=\"key\"");
            if (iKeyOffline != -1) {
                // Steps back to the start of the tag that holds name="key", so the value attribute
                // is found even when it comes before the name. For <input value="ab12"
                // name="key">, the search from '<' finds value=" and the key becomes ab12.
                iTagStart = respBody.lastIndexOf("<", iKeyOffline);
                int iMatchOfflineKey = respBody.indexOf("value=\"", iTagStart);
                // 7 is the length of value=" ; the key runs up to the next double quote.
                userObj.keyOffline = respBody.substring(
                        iMatchOfflineKey + 7, respBody.indexOf("\"", iMatchOfflineKey + 7));
            }
            try {
                // Cookies are read from the jar rather than the headers, so cookies set on
                // redirects count too. toString keeps the Set-Cookie form, which initCookie later
                // parses back with Cookie.parse.
                List<Cookie> cookies = ((ClearableCookieJar)httpClient.cookieJar()).loadForRequest(request.url());
                for (Cookie cookie : cookies) {
                    if (cookie.name().contentEquals("gf_geo2")) {
                        userObj.cookieGeo = cookie.toString();
                    } else if (cookie.name().contentEquals("gf_dvi")) {
                        userObj.cookieDvi = cookie.toString();
                    }
                    Timber.d("doFirstPass(): getting cookie: " + cookie.name());
                }
            } catch (Exception e) {
                Timber.e(e, "Failed to get cookies");
            }
        }
        userObj.logClass();
        // All three values must be present and non-empty. Otherwise all three are nulled, so
        // doSecondPass sees a missing first pass.
        if (userObj.keyOffline == null || userObj.cookieGeo == null || userObj.cookieDvi == null
                || userObj.keyOffline.contentEquals("")|| userObj.cookieGeo.contentEquals("")|| userObj.cookieDvi.contentEquals("")) {
            userObj.keyOffline = null;
            userObj.cookieGeo = null;
            userObj.cookieDvi = null;
            Timber.d("First Pass return: RESP_FAIL_END_FIRST");
            return RESP_FAIL_END_FIRST;
        } else {
            Timber.d("First Pass return: RESP_SUCCESS");
            return RESP_SUCCESS;
        }
    }

    /**
     * password is the stored encrypted form and is decrypted here with passwordKey. userObj must
     * come from doFirstPass or initUser and hold the offline key and both first-pass cookies.
     */
    public int doSecondPass(String username, String password) {
        Timber.d("Login Starting Second Pass; to login and get auth cookie");
        // ret holds any error found along the way and stays RESP_NOTSET while all is well;
        // passResult is the value returned.
        int ret = RESP_NOTSET;
        int passResult = RESP_FAIL_INI_SEC;
        // Data sanity checks
        if (username == null || password == null || username.contentEquals("")|| password.contentEquals("")) {
            // Blank input sets ret, which skips the whole login block below.
            ret = RESP_BLANK_CREDENTIALS;
        }
        
        if (userObj != null) {
            userObj.gfUser = null;
            userObj.keyOnline = null;
            userObj.cookieAuth = null;
            userObj.userLogin = username;
            // Kept encrypted on userObj; only the decrypted copy goes into the form.
            userObj.userPassEnc = password;
            if (ret == RESP_NOTSET && userObj.keyOffline != null && userObj.cookieGeo != null && userObj.cookieDvi != null) {
                Timber.d("Set up Login Variables");

                // path is set to the settings URL, and the reply body is parsed below as settings.
                FormBody.Builder formBuilder = new FormBody.Builder()
                        .add("key", userObj.keyOffline)
                        .add("EMAILADDR", userObj.userLogin)
                        .add("path", GfSettings.GF_SETTINGS_BASIC_URL);

                try {
                    String encryptKey = passwordKey(ctx);
                    String decryptedPass =
                            ObjectCrypter.simpleDecrypt(
                                    encryptKey,
                                    userObj.userPassEnc
                            );
                    formBuilder.add("PASSWORD", decryptedPass);
                } catch (Exception e) {
                    Timber.e(e, "Error trying to decrypt password");
                    // The form is still built, but because ret is no longer RESP_NOTSET the
                    // request is never sent, and this code is returned.
                    ret = RESP_FAIL_DECRYPT;
                    respStr = "Failed to Decrypt Password";
                }

                Request request = new Request.Builder()
                    .url(GFURL + "/user/login")
                    .post(formBuilder.build())
                    .build();
                
                respBody = null;
                respStr = "";
                if (ret == RESP_NOTSET) {
                    Timber.d("About to execute second pass HTTP: %s", request.url());
                    try (Response response = httpClient.newCall(request).execute()) {
                        respBody = response.body().string();
                        Timber.d("Response HTTP code: %s", response.code());
                        HttpUtils.logRedirects();
                        Timber.v("Response: %s", respBody);
                        if (!response.request().url().host().equalsIgnoreCase(RESPONSE_HOST)) {
                            Timber.w("Http response host did not come from: %s", RESPONSE_HOST);
                            respBody = null;
                            respStr = "Cannot connect to GameFAQs. Blocked by Gateway/Proxy";
                        }
                    } catch (Exception e) {
                        respBody = null;
                        respStr = "Cannot connect to GameFAQs. " + e.getLocalizedMessage();
                        Timber.e(e, "Second Pass Failure");
                    }
                }
                if (respBody != null) {
                    Timber.d("Going to parse and get Auth Cookie");

                    try {
                        // Same jar lookup as in the first pass; finding a gf_auth cookie here is
                        // what marks the login as accepted.
                        List<Cookie> cookies = ((ClearableCookieJar)httpClient.cookieJar()).loadForRequest(request.url());
                        for (Cookie cookie : cookies) {
                            if (cookie.name().contentEquals("gf_auth")) {
                                userObj.cookieAuth = cookie.toString();
                            }
                            Timber.d("SecondPass result cookies: " + cookie.name());
                        }
                    } catch (Exception e) {
                        Timber.e(e, "Failed to get cookies");
                    }

                    if (userObj.cookieAuth != null) {
                        Timber.d("Getting Account Details");
                        // The login reply body supplies the account name, level, online key, time
                        // offset and page sizes.
                        HashMap<String, String> settingsMap = GfSettings.processSource(respBody);
                        userObj.gfUser = settingsMap.get("gf_user");
                        userObj.level = Integer.valueOf(settingsMap.get("level"));
                        userObj.keyOnline = settingsMap.get("keyOnline");
                        userObj.timeDiff = settingsMap.get("time_diff");
                        userObj.topicsPerP = Integer.valueOf(settingsMap.get("topics_perp"));
                        userObj.postsPerP = Integer.valueOf(settingsMap.get("posts_perp"));
                    } else {
                        // Error text is searched for only after the first <div class="body">. With
                        // no such div, only the unknown-error case can apply.
                        Timber.e("Login Error Detected!");
                        // Couldn't match auth cookie (username/password bad login e.g.), captcha requried, username blank, other(unknown), etc..
                        int iError = respBody.indexOf("<div class=\"body\">");
                        // Check if there is an error
                        if (ret == RESP_NOTSET && respStr.contentEquals("") && iError != -1) {
                            // The first bold text after that div is taken as the error, with inner
                            // tags stripped. For <b>Wrong <i>password</i></b>, respStr becomes
                            // "Wrong password" and the code is RESP_BADLOGIN.
                            int iMatchCharStart = respBody.indexOf("<b>", iError);
                            if (iMatchCharStart != -1) {
                                Timber.d(respBody.substring(
                                        iMatchCharStart + 3, respBody.indexOf("</b>", iMatchCharStart)));
                                respStr = respBody.substring(
                                        iMatchCharStart + 3, respBody.indexOf("</b>", iMatchCharStart));
                                respStr = respStr.replaceAll("<(.*?)\\>", "");
                                ret = RESP_BADLOGIN;
                            }
                        }
                        // Check for captcha
                        if (respStr.contentEquals("") && iError != -1) {
                            // Captcha markers are checked only when no bold message was found.
                            // Either the CAPTCHA_GUID field or the captcha_response label gives
                            // RESP_CAPTCHA_FOUND.
                            int iMatchCharStart = respBody.indexOf("name=\"CAPTCHA_GUID\"", iError);
                            if (ret == RESP_NOTSET && iMatchCharStart != -1 && respStr.contentEquals("")) {
                                Timber.d("Captcha Required");
                                respStr = "Too many login failures. Try again in 1 hour.";
                                ret = RESP_CAPTCHA_FOUND;
                            }
                            iMatchCharStart = respBody.indexOf("for=\"captcha_response\"", iError);
                            if (ret == RESP_NOTSET && iMatchCharStart != -1 && respStr.contentEquals("")) {
                                Timber.d("Captcha Required");
                                respStr = "Too many login failures. Try again in 1 hour.";
                                ret = RESP_CAPTCHA_FOUND;
                            }
                        }
                        // If none of the checks above matched, the failure is reported as
                        // RESP_UNKNOWN with a generic message.
                        if (ret == RESP_NOTSET && respStr.contentEquals("")) {
                            respStr = "Unknown Error";
                            ret = RESP_UNKNOWN;
                        }
                    }
                }
                // We're missing a key value
                if (ret == RESP_NOTSET && (userObj.keyOnline == null || userObj.cookieAuth == null)) {
                    // With no earlier error, a missing online key or auth cookie gives
                    // RESP_FAIL_END_SEC, and then a missing account name gives RESP_NO_GFUSER.
                    // Otherwise ret, which may still be RESP_NOTSET, is carried on.
                    passResult = RESP_FAIL_END_SEC;
                } else if (ret == RESP_NOTSET && userObj.gfUser == null) {
                    respStr = "Missing GFname.";
                    passResult = RESP_NO_GFUSER;
                } else {
                    passResult = ret;
                }
            } else {
                respStr = "Missing first pass";
            }
        } else {
            respStr = "User is Null";
        }
        if (userObj != null) {
            userObj.logClass();
        }

        // RESP_NOTSET at this point means no check failed; success also needs all six login
        // values.
        if (passResult == RESP_NOTSET && userObj.keyOffline != null && userObj.cookieGeo != null && userObj.cookieDvi != null &&
                userObj.keyOnline != null && userObj.cookieAuth != null && userObj.gfUser != null) {
            respStr = "Login Success";
            Timber.d("Second Pass return: RESP_SUCCESS");
            return RESP_SUCCESS;
        } else if (passResult == RESP_NOTSET ) {
            respStr = "End of Response";
            Timber.d("Second Pass return: RESP_UNKNOWN");
            return RESP_UNKNOWN;
        }
        Timber.d("Second Pass return: %s", passResult);
        return passResult;
    }

    /**
     * Runs only while userObj is null. This method and doFirstPass both set it, so later sendPost
     * calls reuse the existing session.
     */
    private void initUser() {
        if (userObj == null) {
            int ret = RESP_NOTSET;
            // Supplies the current account's saved login, cookies and keys.
            User gfUserObj = new User(ctx);
            userObj = new UserObj();
            if (gfUser == null) gfUser = "";
            if (gfUser.contentEquals("")) {
                gfUser = gfUserObj.getGfUsername();
                userObj.gfUser = gfUser;
                userObj.userLogin = gfUserObj.getUsername();
                userObj.userPassEnc = gfUserObj.getPasswordEnc();
                userObj.cookieAuth = gfUserObj.getCookie(cookieListName[0]);
                userObj.cookieGeo = gfUserObj.getCookie(cookieListName[1]);
                userObj.cookieDvi = gfUserObj.getCookie(cookieListName[2]);
                userObj.keyOffline = gfUserObj.getOfflineKey();
                userObj.keyOnline = gfUserObj.getOnlineKey();
            } else {    // lookup database
                // For a named account, its stored record replaces userObj.
                userObj = dbAdapter.getUser(gfUser, true);
                if (userObj == null) {      // gfUser does not exist
                    // Alert user user not found in list
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle("Can't initialize User");
                        builder.setMessage(gfUser + " does not exist. Please visit account manager.");
                        if (MyApplication.getThemePos().contentEquals("0")) {
                            builder.setPositiveButton("OK", (dialog, which) -> {});
                        } else {
                            builder.setPositiveButton("OK", (dialog, which) -> {});
                        }
                        builder.show();
                    } catch (Exception e)
                    {
                        // do blank
                    }
                    // For an unknown account, every field becomes an empty string. That makes the
                    // first pass below run, and the empty login then skips the second pass.
                    gfUser = "";
                    userObj = new UserObj();
                    userObj.gfUser = "";
                    userObj.userLogin = "";
                    userObj.userPassEnc = "";
                    userObj.cookieAuth = "";
                    userObj.cookieGeo = "";
                    userObj.cookieDvi = "";
                    userObj.keyOffline = "";
                    userObj.keyOnline = "";
                }
            }

            // Loads the saved cookies into the jar and blanks any that are expired or unreadable,
            // so the checks below rerun the passes that produced them.
            initCookie();
            // LOGIN TASK(S)
            String userLogin = userObj.userLogin;
            // userLogin and userPassEnc are copied out because doFirstPass replaces userObj, and
            // these fields go with it.
            String userPassEnc = userObj.userPassEnc;
            if (userObj.keyOffline == null || userObj.cookieGeo == null || userObj.cookieDvi == null ||
                    userObj.keyOffline.contentEquals("") || userObj.cookieGeo.contentEquals("") || userObj.cookieDvi.contentEquals("")) {
                // Makes the initCookie call at the end reload the cookies that this pass collects.
                reEvalCookies = true;
                ret = doFirstPass();
                if (ret == RESP_SUCCESS) {
                    // Only the current User account saves the new key and cookies here. A named
                    // account is written to the database only after a successful second pass.
                    if (gfUser.contentEquals("")) {
                        gfUserObj.setOfflineKey(userObj.keyOffline);
                        gfUserObj.setCookie(cookieListName[1], userObj.cookieGeo);
                        gfUserObj.setCookie(cookieListName[2], userObj.cookieDvi);
                    }
                } else {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle("Login Error");
                        // Shows respStr from the failed pass. Any exception from building or
                        // showing the dialog is ignored.
                        builder.setMessage(Html.fromHtml(respStr + "<br><br>Could not auto login. Please visit login manager."));
                        if (MyApplication.getThemePos().contentEquals("0")) {
                            builder.setPositiveButton("OK", (dialog, which) -> {});
                        } else {
                            builder.setPositiveButton("OK", (dialog, which) -> {});
                        }
                        builder.show();
                    } catch (Exception e) {
                        // do blank
                    }
                }
            }
            // The second pass runs after a fresh first pass, or when the first pass was skipped
            // (ret still RESP_NOTSET) but the auth cookie or online key is missing. It also needs a
            // non-empty stored login and encrypted password.
            if (!userLogin.contentEquals("") && !userPassEnc.contentEquals("") && (ret == RESP_SUCCESS || (ret == RESP_NOTSET && (userObj.keyOnline == null || userObj.cookieAuth == null || userObj.keyOnline.contentEquals("") ||  userObj.cookieAuth.contentEquals(""))))) {
                reEvalCookies = true;
                // Passes the encrypted password; doSecondPass decrypts it.
                ret = doSecondPass(userLogin, userPassEnc);
                if (ret == RESP_SUCCESS) {
                    // userObj.gfUser is non-null here, because the second pass reports success
                    // only when it is set. When it names the current User account, switchLogin is
                    // called with the new login.
                    if (userObj.gfUser.contentEquals(gfUserObj.getGfUsername())) {
                        gfUserObj.switchLogin(userObj);
                    }
                    if (userObj.gfUser != null && !userObj.gfUser.contentEquals("")) {
                        // Last login time, in seconds since the epoch.
                        userObj.lastLogin = System.currentTimeMillis() / 1000;
                        dbAdapter.addUser(userObj);
                    }
                } else {
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                        builder.setTitle("Login Error");
                        builder.setMessage(Html.fromHtml(respStr + "<br><br>Could not auto login. Please visit login manager."));
                        if (MyApplication.getThemePos().contentEquals("0")) {
                            builder.setPositiveButton("OK", (dialog, which) -> {});
                        } else {
                            builder.setPositiveButton("OK", (dialog, which) -> {});
                        }
                        builder.show();
                    } catch (Exception e)
                    {
                        // do blank
                    }
                }
            }
            // Does nothing unless a pass ran. Otherwise it loads the cookie strings that the
            // passes left on userObj into the jar.
            initCookie();
            // Don't save in Application
            userObj.userPassEnc = null;
        }
    }

    /**
     * Turns userObj's stored cookie strings back into jar cookies for GFURL, at most once each
     * time reEvalCookies is set. Only readable, unexpired cookies are saved into the jar.
     */
    private void initCookie() {
        if (this.reEvalCookies) {
            this.reEvalCookies = false;

            List<Cookie> cList = new ArrayList<>();
            long tNow = System.currentTimeMillis();
            HttpUrl url = HttpUrl.parse(GFURL);
            Cookie authCookie = null;
            Cookie geoCookie = null;
            Cookie dviCookie = null;
            try {
                // Cookie.parse returns null for text it can't read, so the expiresAt call then
                // throws. The catch leaves the cookie null, the same as an expired one.
                authCookie = Cookie.parse(url, userObj.cookieAuth);
                if (authCookie.expiresAt() <= tNow) {
                    Timber.d("Cookie %s is expired! Going to set to NULL", this.cookieListName[0]);
                    authCookie = null;
                } else {
                    cList.add(authCookie);
                }
            } catch (Exception e) {
                Timber.w(e, "Cookie %s could not be parsed!", this.cookieListName[0]);
                // do blank
            }
            try {
                geoCookie = Cookie.parse(url, userObj.cookieGeo);
                if (geoCookie.expiresAt() <= tNow) {
                    Timber.d("Cookie %s is expired! Going to set to NULL", this.cookieListName[1]);
                    geoCookie = null;
                } else {
                    cList.add(geoCookie);
                }
            } catch (Exception e) {
                Timber.w(e, "Cookie %s could not be parsed!", this.cookieListName[1]);
                // do blank
            }
            try {
                dviCookie = Cookie.parse(url, userObj.cookieDvi);
                if (dviCookie.expiresAt() <= tNow) {
                    Timber.d("Cookie %s is expired! Going to set to NULL", this.cookieListName[2]);
                    dviCookie = null;
                } else {
                    cList.add(dviCookie);
                }
            } catch (Exception e) {
                Timber.w(e, "Cookie %s could not be parsed!", this.cookieListName[2]);
                // do blank
            }

            // Clear the stored values of cookies that are expired or unparsable
            if (authCookie == null) {
                // A missing auth cookie also voids the online key, so initUser's second-pass check
                // runs again.
                userObj.cookieAuth = "";
                userObj.keyOnline = "";
            }

            // A missing geo or dvi cookie voids everything, because a new first pass starts with
            // an empty jar and needs a fresh login after it.
            if (geoCookie == null || dviCookie == null) {
                userObj.cookieAuth = "";
                userObj.keyOnline = "";
                userObj.cookieGeo = "";
                userObj.cookieDvi = "";
                userObj.keyOffline = "";
            }
            ((PersistentCookieJar)httpClient.cookieJar()).saveFromResponse(url, cList);
        }
    }

    public String getLastRedirectLocation() {
        return lastRedirectLocation;
    }

    /**
     * With no parameters, the request goes out as a GET.
     */
    public String sendPost(String url) {
        return sendPost(url, null);
    }
    
    /**
     * Logs in first, if needed, through initUser. A non-empty map is sent as a form POST;
     * otherwise the request is a GET. Returns the trimmed body, or null on a network error or a
     * reply from another host, with the reason in respStr.
     */
    public String sendPost(String url, HashMap<String, String> urlParameters) {
        initUser();
        respStr = "";
        Request.Builder requestBuilder = new Request.Builder();

        Request request;
        requestBuilder = requestBuilder.url(url);
        if (urlParameters != null && !urlParameters.isEmpty()) {
            FormBody.Builder formBuilder = new FormBody.Builder();
            for (Map.Entry<String, String> entry : urlParameters.entrySet()) {
                formBuilder = formBuilder.add(entry.getKey(), entry.getValue());
            }
            requestBuilder = requestBuilder.post(formBuilder.build());
            Timber.d("Creating POST request to URL: %s, number of vars posted: %s", url, urlParameters.size());
        } else {
            Timber.d("Creating GET request to URL: %s", url);
        }

        request = requestBuilder.build();
        Timber.v("Show request http headers");
        HttpUtils.logSafeHttpHeaders(request.headers());

        try (Response response = httpClient.newCall(request).execute()) {
            String respBodyStr = response.body().string();
            // Recorded even when the host check below rejects the body.
            lastRedirectLocation = response.request().url().toString();
            Timber.d("Last Http Redirection set: %s", lastRedirectLocation);
            Timber.d("Response HTTP code: %s", response.code());
            HttpUtils.logRedirects();
            Timber.v("Response: %s", respBodyStr);
            Timber.v("Show response http headers");
            HttpUtils.logSafeHttpHeaders(response.headers());

            if (!response.request().url().host().equalsIgnoreCase(RESPONSE_HOST)) {
                Timber.w("Http response host did not come from: %s", RESPONSE_HOST);
                respBodyStr = null;
                respStr = "Cannot connect to GameFAQs. Blocked by Gateway/Proxy";
            }
            
            // A blank body is returned untrimmed and leaves respStr unchanged.
            if (respBodyStr != null && !respBodyStr.trim().isEmpty()) {
                respBodyStr = respBodyStr.trim();
            } else {
                respStr = respStr == null ? "Unknown Error" : respStr;
            }
            Timber.d("Request result: %s", respStr);
            return respBodyStr;
        } catch (Exception e) {
            Timber.e(e, "Error trying to load URL: " + url);
            // SocketTimeoutException is a subclass of InterruptedIOException, so it must be tested
            // first to get its own message.
            if (e instanceof SocketTimeoutException) {
                respStr = "Connection Timeout.";
            } else if (e instanceof InterruptedIOException) {
                respStr = "Fatal Connection Timeout.";
            } else if (e instanceof UnknownHostException) {
                respStr = "Unable to Resolve Host.";
            } else {
                respStr = "Unknown Connection Error.";
            }
            Timber.w("Error going to respond with: %s", respStr);
            return null;
        }
    }
}
