/*
 * Holds one account's login data as plain public fields. User.switchLogin copies its names,
 * encrypted password, cookies, keys, level, zone and page sizes into preferences.
 */
package com.ixnenor.gameflux;

import com.ixnenor.gameflux.utils.StringUtils;

import timber.log.Timber;

public class UserObj {
    public String gfUser;
    public String gfBoardUser;
    public String userLogin;
    public String userPassEnc;
    public int level;
    public String cookieGeo;
    public String cookieAuth;
    public String cookieDvi;
    public String keyOffline;
    public String keyOnline;
    public long lastLogin;
    public long firstLogin;
    public int lastSig;
    public int sigMode;
    public String timeDiff;
    public int topicsPerP;
    public int postsPerP;

    /**
     * Marks every field unset with null or -1; switchLogin rejects an object whose gfUser is still
     * null, and User's setters turn -1 page sizes into defaults.
     */
    public UserObj() {
        gfUser = null;
        gfBoardUser = null;
        userLogin = null;
        userPassEnc = null;
        level = -1;
        cookieGeo = null;
        cookieAuth = null;
        cookieDvi = null;
        keyOffline = null;
        keyOnline = null;
        lastLogin = -1;
        firstLogin = -1;
        lastSig = -1;
        sigMode = -1;
        timeDiff = null;
        topicsPerP = -1;
        postsPerP = -1;
    }

    /**
     * The encrypted password, cookies and keys go through StringUtils.safeRedact before logging,
     * while every other field is logged as it is.
     */
    public void logClass() {
        Timber.d("gfUser:       %s", gfUser);
        Timber.d("gfBoardUser:  %s", gfBoardUser);
        Timber.d("userLogin:    %s", userLogin);
        Timber.d("userPassEnc:  %s", StringUtils.safeRedact(userPassEnc));
        Timber.d("level:        %s", level);
        Timber.d("cookieAuth:   %s", StringUtils.safeRedact(cookieAuth));
        Timber.d("cookieGeo:    %s", StringUtils.safeRedact(cookieGeo));
        Timber.d("cookieDvi:    %s", StringUtils.safeRedact(cookieDvi));
        Timber.d("keyOffline:   %s", StringUtils.safeRedact(keyOffline));
        Timber.d("keyOnline:    %s", StringUtils.safeRedact(keyOnline));
        Timber.d("lastLogin:    %s", lastLogin);
        Timber.d("firstLogin:   %s", firstLogin);
        Timber.d("lastSig:      %s", lastSig);
        Timber.d("sigMode:      %s", sigMode);
        Timber.d("timeDiff:     %s", timeDiff);
        Timber.d("topicsPerP:   %s", topicsPerP);
        Timber.d("postsPerP:    %s", postsPerP);
    }
}
