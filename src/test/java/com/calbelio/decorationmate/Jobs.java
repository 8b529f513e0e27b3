/*
 * Helpers shared by the Robolectric job tests. One backend is started on first use, and its base
 * URL is put in the "api.base" system property. Plain HTTP calls to it set up accounts, companies
 * and members before a screen is opened. Screens are driven on the main looper: waitFor and settle
 * idle it until a condition holds or nothing is pending, offMain runs the app's blocking calls on
 * a second thread while the looper delivers their answers, and nextStarted and start carry one
 * activity's outgoing intent into the next. logIn and logOut move a login into and out of the
 * app's static SessionCache, which outlasts a single test.
 */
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

    /**
     * Set once and then shared by every test in the JVM; only backend() assigns it, under the
     * class lock.
     */
    private static Backend backend;

    private Jobs() {
    }

    /** Starts the backend replacement once and points the app at it. */
    public static synchronized Backend backend() throws Exception {
        // The null check and the start both run inside the synchronized method, so two first
        // callers cannot start two backends.
        if (backend == null) {
            backend = Backend.start(0);
        }
        // Set on every call, not only after the start, so each caller leaves the property pointing
        // at this backend even if it was changed in between.
        System.setProperty("api.base", backend.baseUrl());
        return backend;
    }

    /**
     * Waits until AsyncTask's serial executor has no task running or queued and the main looper has run
     * all that is due (a task's result may queue the next task), so that none is left for the next test,
     * whose main looper would drop the answer that it waits for.
     */
    public static void settle() throws Exception {
        // Reads AsyncTask's private SerialExecutor fields by reflection: mActive holds the task
        // being run and mTasks holds the queued ones.
        java.util.concurrent.Executor serial = android.os.AsyncTask.SERIAL_EXECUTOR;
        java.lang.reflect.Field active = serial.getClass().getDeclaredField("mActive");
        java.lang.reflect.Field queued = serial.getClass().getDeclaredField("mTasks");
        active.setAccessible(true);
        queued.setAccessible(true);
        waitFor(() -> {
            // Read under the executor's own lock, the one its execute and scheduleNext synchronize
            // on, so a task moving from the queue to active is not missed between the two reads.
            synchronized (serial) {
                if (active.get(serial) != null || !((java.util.Collection<?>) queued.get(serial)).isEmpty()) {
                    return false;
                }
            }
            // The looper is checked only once the executor is empty, because a finishing task
            // posts its result to the main looper, which can then still have work.
            return Shadows.shadowOf(Looper.getMainLooper()).isIdle();
        });
    }

    /** Idles the main looper until the condition holds (at most 20 s). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is tried before any idling, so one that already holds returns at once; the
        // limit is 20000 ms from now.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                // The message carries the latest toast text, to show what the screen last
                // reported.
                throw new AssertionError("timed out waiting; last toast: "
                        + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
            // Runs the main looper's due tasks on this thread, then sleeps 10 ms so other threads,
            // such as the backend and AsyncTask workers, can advance.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Grants the app what installing it grants: every permission its manifest asks for when it targets
     * a release below 23; from 23 on, the dangerous ones (all that the app checks) wait for a request at
     * run time, so none is granted here.
     */
    public static void install() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS);
        // requestedPermissions is filled only because GET_PERMISSIONS is passed to the lookup
        // above.
        if (info.applicationInfo.targetSdkVersion < android.os.Build.VERSION_CODES.M) {
            Shadows.shadowOf(app).grantPermissions(info.requestedPermissions);
        }
    }

    /** Waits for the activity to start another one and returns that intent. */
    public static Intent nextStarted(Activity activity) throws Exception {
        // A one-element array is used because the lambda cannot assign a local;
        // getNextStartedActivity removes the intent it returns, so each call yields the next one.
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Starts the activity that the intent names, as the app started it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws Exception {
        // The component's class name picks the activity class; the cast to T is unchecked, so a
        // wrong T only fails where the caller uses the result.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // setup() drives the activity through create, start, post-create, resume and visible, as a
        // normal launch would.
        return controller.setup().get();
    }

    /** The text of the screen's TextView with the id. */
    public static String text(Activity screen, int id) {
        // Throws NullPointerException if the screen has no view with the id, and
        // ClassCastException if that view is not a TextView.
        return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
    }

    /** Calls the backend as a plain HTTP client; returns the answer's text (throws on non-2xx). */
    public static String call(String method, String path, String json) throws Exception {
        return call(method, path, json, null);
    }

    /** As call(method, path, json), as the user whose session token is given. */
    public static String call(String method, String path, String json, String token) throws Exception {
        // backend() is called here so that the backend exists and api.base is set even when no
        // test started it first; path is appended to the base URL as given, with no separator
        // added.
        HttpURLConnection c = (HttpURLConnection) new URL(backend().baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "Token token=" + token);
        }
        if (json != null) {
            // Only a call with a body sets doOutput; with null json, no body and no Content-Type
            // are sent.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request and waits for the status.
        int status = c.getResponseCode();
        // Below 300 the body is on the input stream; from 300 up, HttpURLConnection puts it on the
        // error stream instead.
        InputStream in = status < 300 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Copies in 4096-byte chunks until read returns -1 at the end of the body.
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        // A failure becomes an AssertionError holding the status and then the body; token(mobile)
        // catches this to decide whether to register.
        if (status >= 300) {
            throw new AssertionError(status + " " + text);
        }
        return text;
    }

    /** Registers an account through the backend's own calls (send code, register). */
    public static void register(String mobile, String password) throws Exception {
        // Step one asks the backend for a verify code for the mobile and reads it from the answer;
        // step two registers with that code. The values are pasted into the JSON as they are, so
        // they must need no escaping, as digits and letters don't.
        String code = new org.json.JSONObject(call("POST", "api/v1/codes",
                "{\"mobile_number\":\"" + mobile + "\"}")).getString("verify_code");
        call("POST", "api/v1/users", "{\"user\":{\"mobile_number\":\"" + mobile + "\",\"password\":\""
                + password + "\",\"password_confirmation\":\"" + password + "\",\"verify_code\":\"" + code + "\"}}");
    }

    /** Logs in through the backend's own session call and makes a call with that login's token. */
    public static String callAs(String mobile, String password, String method, String path, String json) throws Exception {
        // Logs in afresh for each call, so every call uses a new session token.
        return call(method, path, json, token(mobile, password));
    }

    /** A fresh session token of the account (password "secret1"), registered first if it is new. */
    public static String token(String mobile) throws Exception {
        // Any non-2xx answer from the login, not only one for an unknown account, leads to a
        // registration attempt; if that fails too, its AssertionError propagates.
        try {
            return session(mobile);
        } catch (AssertionError e) {
            register(mobile, "secret1");
            return session(mobile);
        }
    }

    /**
     * Always uses "secret1", the password token(mobile) registers with.
     */
    private static String session(String mobile) throws Exception {
        return token(mobile, "secret1");
    }

    /** Logs the account (password "secret1", registered first if it is new) in, as logIn(mobile, password). */
    public static com.calbelio.decorationmate.app.restful.model.LoginResult logIn(String mobile) throws Exception {
        // Called only for its side effect of registering a new account; the token it returns is
        // discarded.
        token(mobile);
        return logIn(mobile, "secret1");
    }

    /** Makes a company whose admin is the account (through the backend's routes); returns the company id. */
    public static String company(String adminMobile) throws Exception {
        // The names are built from the mobile; for "13970000001" the contact ends with
        // substring(7), which is "0001". A mobile shorter than 7 characters makes substring throw.
        return new org.json.JSONObject(call("POST", "api/v1/companies", "{\"company\":{\"name\":\"公司" + adminMobile
                + "\",\"shortname\":\"C" + adminMobile + "\",\"contact\":\"管理员" + adminMobile.substring(7)
                + "\"}}", token(adminMobile))).getString("id");
    }

    /** Adds the account to the admin's company under the name, with the company's first role; returns its company user id. */
    public static String member(String adminMobile, String companyId, String mobile, String name) throws Exception {
        // Both tokens are fetched first, and this registers the member if new, because the
        // activation below must be made in the member's own session.
        String admin = token(adminMobile);
        String member = token(mobile);
        // The roles are listed with nosuper=1, and the first role returned is the one given.
        String roleId = new org.json.JSONObject(call("GET", "api/v1/companies/" + companyId + "/roles?nosuper=1", null, admin))
                .getJSONArray("roles").getJSONObject(0).getString("id");
        String id = new org.json.JSONObject(call("POST", "api/v1/companies/" + companyId + "/users", "{\"user\":{\"name\":\""
                + name + "\",\"mobile_number\":\"" + mobile + "\",\"role_id\":\"" + roleId + "\"}}", admin)).getString("id");
        // Sent with the member's token, not the admin's, so the member activates their own
        // account.
        call("POST", "api/v1/users/activate", "{\"user\":{\"status\":\"yes\"}}", member);
        return id;
    }

    /**
     * The app refuses the same POST again within a second: a login waits until a second after the app's
     * last POST (its HttpClient's own record, so the app's logins in an earlier test count too).
     */
    private static void awaitLoginThrottle() throws Exception {
        // HttpClient's throttleState is read by reflection, and get(null) below needs it to be
        // static; its lastTimeOne field holds the time of the last POST, in the milliseconds of
        // currentTimeMillis.
        java.lang.reflect.Field state = com.calbelio.decorationmate.app.commons.http.HttpClient.class.getDeclaredField("throttleState");
        state.setAccessible(true);
        java.lang.reflect.Field lastPost = state.getType().getDeclaredField("lastTimeOne");
        lastPost.setAccessible(true);
        // Sleeps until 1100 ms after the last POST, 100 ms past the second. For a POST made 300 ms
        // ago it sleeps 800 ms; once that time has passed, Math.max keeps the sleep at 0, since
        // Thread.sleep rejects a negative value.
        Thread.sleep(Math.max(0, lastPost.getLong(state.get(null)) + 1100 - System.currentTimeMillis()));
    }

    /** Runs an app call that blocks for its answer on another thread, idling the main looper that delivers it. */
    public static <T> T offMain(Callable<T> call) throws Exception {
        // The call runs on a new thread while this one idles the main looper; called here
        // directly, it would block the very looper that must deliver its answer.
        java.util.concurrent.FutureTask<T> task = new java.util.concurrent.FutureTask<>(call);
        new Thread(task).start();
        waitFor(task::isDone);
        // task.get rethrows a failure of the call wrapped in an ExecutionException.
        return task.get();
    }

    /** As call, as the user of the login token. */
    public static String callAs(String token, String method, String path, String json) throws Exception {
        return call(method, path, json, token);
    }

    /**
     * Registers the mobile, makes it the admin of a new company through the backend's own calls and
     * logs it in through the app (the login lands in the app's session); returns the login token.
     */
    public static String logInAsAdmin(String mobile) throws Exception {
        // token(mobile) registers the account with "secret1" if it is new, so logIn(mobile) below
        // finds it.
        String token = token(mobile);
        call("POST", "api/v1/companies", "{\"company\":{\"name\":\"装饰" + mobile + "\",\"shortname\":\"装"
                + mobile + "\",\"contact\":\"张工\"}}", token);
        // logIn(mobile) opens another backend session before the app's own login, so the token
        // returned here is the first session's.
        logIn(mobile);
        return token;
    }

    /** Logs the registered account in through the backend; returns its token. */
    public static String token(String mobile, String password) throws Exception {
        // Uses the api/v2 session route; a wrong password or an unknown account ends in an
        // AssertionError from call.
        return new org.json.JSONObject(call("POST", "api/v2/sessions", "{\"session\":{\"mobile_number\":\""
                + mobile + "\",\"password\":\"" + password + "\"}}")).getString("token");
    }

    /**
     * Registers the mobile (password "secret1"), makes it the admin of a new company named after it
     * through the backend's own routes, and puts its login into the app's session (a logged-in start).
     * Returns the token.
     */
    public static String logInAdmin(String mobile) throws Exception {
        // Unlike logInAsAdmin, this registers unconditionally, so the mobile is expected to be new
        // to this backend.
        register(mobile, "secret1");
        String token = token(mobile, "secret1");
        // The company is made before the app's login, so the login result the app stores is taken
        // after the account became its admin.
        callAs(token, "POST", "api/v1/companies", "{\"company\":{\"name\":\"公司" + mobile
                + "\",\"shortname\":\"司" + mobile + "\",\"contact\":\"管理员\"}}");
        logIn(mobile, "secret1");
        return token;
    }

    /** Logs the account in through the app's own login call and keeps the login in the app's session. */
    public static com.calbelio.decorationmate.app.restful.model.LoginResult logIn(String mobile, String password) throws Exception {
        // Waits out the app's one-second POST throttle first, or this login could be refused as a
        // repeat.
        awaitLoginThrottle();
        com.calbelio.decorationmate.app.restful.model.LoginResult login =
                offMain(() -> new com.calbelio.decorationmate.app.restful.service.impl.UserServiceImpl().login(mobile, password));
        login.setUser_account(mobile); // as the app's UserService keeps them, for its later logins
        login.setUser_pwd(password);
        com.calbelio.decorationmate.app.commons.SessionCache cache =
                com.calbelio.decorationmate.app.commons.SessionCache.getInstance();
        // Removed so that no user info from an earlier login stays beside the new login result.
        cache.remove(com.calbelio.decorationmate.app.commons.SessionCache.KEY_USER_INFO);
        cache.put(com.calbelio.decorationmate.app.commons.SessionCache.KEY_LOGIN_RESULT, login);
        return login;
    }

    /**
     * Drops the session's login and user info (they live in static caches that outlast a test) and stops
     * the chat stand-in's relay polling, which would otherwise go on calling whatever server comes next.
     */
    public static void logOut() throws Exception {
        // RongIMClient's private transport field is read by reflection; only a RelayTransport is
        // disconnected, and any other value is left as it is.
        java.lang.reflect.Field transport = io.rong.imlib.RongIMClient.class.getDeclaredField("transport");
        transport.setAccessible(true);
        Object relay = transport.get(io.rong.imlib.RongIMClient.getInstance());
        if (relay instanceof io.rong.imlib.RelayTransport) {
            ((io.rong.imlib.RelayTransport) relay).disconnect();
        }
        com.calbelio.decorationmate.app.commons.SessionCache cache = com.calbelio.decorationmate.app.commons.SessionCache.getInstance();
        cache.remove(com.calbelio.decorationmate.app.commons.SessionCache.KEY_LOGIN_RESULT);
        cache.remove(com.calbelio.decorationmate.app.commons.SessionCache.KEY_USER_INFO);
    }

    /**
     * Logs the account in as logIn does, then starts the launcher as a logged-in start: it loads the
     * session's data (user info, people) and goes on.
     */
    public static com.calbelio.decorationmate.app.restful.model.LoginResult logInAndStart(String mobile) throws Exception {
        com.calbelio.decorationmate.app.restful.model.LoginResult login = logIn(mobile);
        // With a login already in the session, the launcher starts the next screen; waiting for
        // that intent shows it went on, but the intent itself is not started.
        nextStarted(Robolectric.buildActivity(com.calbelio.decorationmate.app.android.activity.LoginActivity.class)
                .setup().get());
        // settle drains the loads the launcher began, and one more idle runs what their results
        // posted.
        settle();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    /** A small picture on disk, as the image picker returns it. */
    public static String photo() throws Exception {
        // A temp file deleted when the JVM exits; an 8 by 8 bitmap is enough for the picture the
        // picker would hand over.
        java.io.File file = java.io.File.createTempFile("photo", ".png");
        file.deleteOnExit();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    /** Logs the account in (the app's session) and starts the app: the launcher goes on to the main screen. */
    public static com.calbelio.decorationmate.app.android.activity.MainActivity enter(String mobile) throws Exception {
        // The result is cast to MainActivity through start's T, so a launcher that went to another
        // screen fails here with ClassCastException.
        logIn(mobile);
        return start(nextStarted(Robolectric.buildActivity(com.calbelio.decorationmate.app.android.activity.LoginActivity.class)
                .setup().get()));
    }
}
