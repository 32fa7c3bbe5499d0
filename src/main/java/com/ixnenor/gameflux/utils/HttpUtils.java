/*
 * Logging helpers for OkHttp traffic, written through Timber at verbose level. Cookie values pass
 * through StringUtils.safeRedact before being logged.
 */
package com.ixnenor.gameflux.utils;

import okhttp3.Headers;

import timber.log.Timber;

public class HttpUtils {

    public static void logRedirects() {
        Timber.v("Redirects are followed by the client; the final host is checked by the caller");
    }

    /**
     * Logs each header, with the values of Cookie and Set-Cookie masked.
     */
    public static void logSafeHttpHeaders(Headers headers) {
        // The loop walks by index, so a repeated header name is logged once for each value.
        for (int i = 0; i < headers.size(); i++) {
            String name = headers.name(i);
            String value = headers.value(i);
            // Header names are compared case-insensitively, so "cookie" is masked as well.
            if (name.equalsIgnoreCase("Cookie") || name.equalsIgnoreCase("Set-Cookie")) {
                value = StringUtils.safeRedact(value);
            }
            Timber.v("   %s: %s", name, value);
        }
    }
}
