package com.calbelio.decorationmate;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import backend.Backend;

/**
 * What the job tests share: one backend replacement on 127.0.0.1 that the app's API setting points
 * at, waiting on the main looper for the app's answers, and the calls a test makes to the backend
 * itself to set up data.
 */
public final class Jobs {

    private static Backend backend;

    private Jobs() {
    }

    /** Starts the backend replacement once and points the app at it. */
    public static synchronized Backend backend() throws Exception {
        if (backend == null) {
            backend = Backend.start(0);
        }
        System.setProperty("api.base", backend.baseUrl());
        return backend;
    }

    /**
     * Waits until every task the app queued on AsyncTask's serial executor has finished, so that none
     * is left waiting on the main looper for the next test.
     */
    public static void settle() throws Exception {
        java.util.concurrent.atomic.AtomicBoolean drained = new java.util.concurrent.atomic.AtomicBoolean();
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> drained.set(true));
        waitFor(drained::get);
    }

    /** Idles the main looper until the condition holds (at most 20 s). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting; last toast: "
                        + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits for the activity to start another one and returns that intent. */
    public static Intent nextStarted(Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the activity that the intent names, as the app started it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws Exception {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** Calls the backend as a plain HTTP client; returns the answer's text (throws on non-2xx). */
    public static String call(String method, String path, String json) throws Exception {
        return callAs(null, method, path, json);
    }

    /** The same as call, as the user of the login token (null: no token). */
    public static String callAs(String token, String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend().baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "Token token=" + token);
        }
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        InputStream in = status < 300 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        if (status >= 300) {
            throw new AssertionError(status + " " + text);
        }
        return text;
    }

    /** Registers an account through the backend's own calls (send code, register). */
    public static void register(String mobile, String password) throws Exception {
        String code = new org.json.JSONObject(call("POST", "api/v1/codes",
                "{\"mobile_number\":\"" + mobile + "\"}")).getString("verify_code");
        call("POST", "api/v1/users", "{\"user\":{\"mobile_number\":\"" + mobile + "\",\"password\":\""
                + password + "\",\"password_confirmation\":\"" + password + "\",\"verify_code\":\"" + code + "\"}}");
    }

    /**
     * Registers the mobile, makes it the admin of a new company through the backend's own calls and
     * logs it in through the app (the login lands in the app's session); returns the login token.
     */
    public static String logInAsAdmin(String mobile) throws Exception {
        register(mobile, "secret1");
        String token = new org.json.JSONObject(call("POST", "api/v2/sessions", "{\"session\":{\"mobile_number\":\""
                + mobile + "\",\"password\":\"secret1\"}}")).getString("token");
        callAs(token, "POST", "api/v1/companies", "{\"company\":{\"name\":\"装饰" + mobile + "\",\"shortname\":\"装"
                + mobile + "\",\"contact\":\"张工\"}}");
        java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        Thread.sleep(1000); // the app refuses the same call (a login) again within a second
        new com.calbelio.decorationmate.app.util.UserService().login(mobile, "secret1",
                new com.calbelio.decorationmate.app.util.UserService.ResultCallback() {
                    public void onStart() {
                    }

                    public void onSuccess(Object data) {
                        done.set(true);
                    }

                    public void onError(Exception e) {
                        throw new AssertionError(e);
                    }
                });
        waitFor(done::get);
        return token;
    }
}
