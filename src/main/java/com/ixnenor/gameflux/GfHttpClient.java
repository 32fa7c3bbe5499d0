/*
 * Builds one shared OkHttpClient on first use, with cookies persisted in shared preferences, and
 * gives each caller a client derived from it that has fixed timeouts and a GfHeaderInterceptor.
 */
package com.ixnenor.gameflux;

import android.content.Context;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.ixnenor.gameflux.http.GfHeaderInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;

public class GfHttpClient {

    private static OkHttpClient httpClient;

    private GfHttpClient(){}

    public static OkHttpClient getInstance(Context applicationContext) {
        // Built only on the first call; that call's context supplies the preferences that store
        // the cookies.
        if (httpClient == null) {
            CookieJar cookieJar = new PersistentCookieJar(
                    new SetCookieCache(),
                    new SharedPrefsCookiePersistor(applicationContext)
            );

            httpClient = new OkHttpClient.Builder()
                    .cookieJar(cookieJar)
                    .build();
        }

        // newBuilder copies the base configuration without changing it, so each returned client
        // gets its own interceptor and they do not pile up on the shared one. Connects, reads and
        // writes time out after 10 seconds, and a call timeout of 0 means no overall limit.
        return httpClient.newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .callTimeout(0, TimeUnit.SECONDS)
                .addInterceptor(new GfHeaderInterceptor())
                .build();
    }

}
