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
        return post(path, form, "");
    }

    /**
     * Sends a form as the app's current user would from a browser: with that user's gf_auth
     * cookie, and the user's form key added.
     */
    public static String postAs(User user, String path, FormBody.Builder form) throws IOException {
        return post(path, form.add("key", user.getOnlineKey()).build(), user.getCookie("gf_auth").split(";")[0]);
    }

    private static String post(String path, FormBody form, String cookie) throws IOException {
        Request request = new Request.Builder().url(HttpGfRequest.GFURL + path).header("Cookie", cookie).post(form).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }
}
