/*
 * Adds the JVM http.agent property as a User-Agent header to each OkHttp request; requests pass
 * unchanged when the property is unset.
 */
package com.ixnenor.gameflux.http;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class GfHeaderInterceptor implements Interceptor {
    @Override public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String ua = System.getProperty("http.agent");
        if (ua != null) { request = request.newBuilder().addHeader("User-Agent", ua).build(); }
        return chain.proceed(request);
    }
}
