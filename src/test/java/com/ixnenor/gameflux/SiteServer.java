package com.ixnenor.gameflux;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Starts the site replacement of stubs/site in its own java process (once per JVM, on
 * 127.0.0.1:443) and resets its state to the seed data.
 */
public class SiteServer {
    private static Process process;

    public static synchronized void start() throws Exception {
        if (!listening()) {
            String java = ProcessHandle.current().info().command().orElse("java");
            process = new ProcessBuilder(java, "-cp", "target/site-classes", "site.GameFaqsSite",
                    "stubs/site/site-data.txt", "target/site/site.p12", "changeit")
                    .redirectErrorStream(true).redirectOutput(new File("target/site/server.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            for (int i = 0; i < 100 && !listening(); i++) {
                Thread.sleep(100);
            }
        }
        post("/_test/reset", new FormBody.Builder().build());
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Sends a request to the site as a browser would and returns the body. */
    public static String post(String path, FormBody form) throws IOException {
        return new Browser("", "").send(path, form);
    }

    /** A browser on the site, logged in when it has a gf_auth cookie; forms carry its key. */
    public static class Browser {
        final String cookie, key;

        Browser(String cookie, String key) {
            this.cookie = cookie;
            this.key = key;
        }

        /** The browser of the app's current user, with that user's cookie and key. */
        public static Browser of(User user) {
            return new Browser(user.getCookie("gf_auth").split(";")[0], user.getOnlineKey());
        }

        /** Logs in on the site's login form. */
        public static Browser login(String email, String password) throws IOException {
            FormBody form = new FormBody.Builder().add("key", "x").add("EMAILADDR", email).add("PASSWORD", password).build();
            Request request = new Request.Builder().url(HttpGfRequest.GFURL + "/user/login").post(form).build();
            try (Response response = new OkHttpClient.Builder().followRedirects(false).build().newCall(request).execute()) {
                String cookie = response.header("Set-Cookie").split(";")[0];
                return new Browser(cookie, LoginHelper.parseKey(new Browser(cookie, "").send("/user/settings_basic", null)));
            }
        }

        public String post(String path, FormBody.Builder form) throws IOException {
            return send(path, form.add("key", key).build());
        }

        String send(String path, FormBody form) throws IOException {
            Request.Builder request = new Request.Builder().url(HttpGfRequest.GFURL + path).header("Cookie", cookie);
            if (form != null) {
                request.post(form);
            }
            try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
                return response.body().string();
            }
        }
    }
}
