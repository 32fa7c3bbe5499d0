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
        Request request = new Request.Builder().url(HttpGfRequest.GFURL + path).post(form).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }
}
