/*
 * Test base: starts the stand-in server (stubs/server) in process on 127.0.0.1 with a free port,
 * points the app's ServerPrefs at it, and gives HttpURLConnection the PATCH that Android's accepts.
 */
package com.lanrarex.child;

import android.content.Context;
import java.net.URL;
import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected static StubServer server;
    private static boolean handlerInstalled;

    @BeforeClass
    public static void startServer() throws Exception {
        if (!handlerInstalled) {
            handlerInstalled = true;
            try {
                URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
            } catch (Error alreadySet) {
                // Another sandbox of this JVM installed it already.
            }
        }
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAppAtServer() throws Exception {
        ServerPrefs.INSTANCE.setServerUrl(context(), server.baseUrl());
        // FileProvider keeps the roots it first read for good, and an earlier test's data dir is gone.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs in through the server's login and stores the child token as the app does. */
    protected static JSONObject loginChild(String username, String password) throws Exception {
        JSONObject reply = postJson("/api/auth/login",
                new JSONObject().put("username", username).put("password", password));
        ServerPrefs.INSTANCE.setChildToken(context(), reply.getString("token"));
        return reply;
    }

    protected static JSONObject postJson(String path, JSONObject body) throws Exception {
        java.net.HttpURLConnection conn =
                (java.net.HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.getOutputStream().write(body.toString().getBytes("UTF-8"));
        try (java.io.InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** Runs the main looper until the condition holds, as the app's callbacks arrive there. */
    protected static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
