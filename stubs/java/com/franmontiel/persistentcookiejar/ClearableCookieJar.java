// Stand-in for the PersistentCookieJar library, which no package registry here serves: a small
// replacement written from this app's calls.
package com.franmontiel.persistentcookiejar;

import okhttp3.CookieJar;

/** A cookie jar that can be emptied. */
public interface ClearableCookieJar extends CookieJar {
    void clear();
}
