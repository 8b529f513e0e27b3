/*
 * Runs the app's HTTP stack against an in-process com.sun HttpServer. setUp points ApiConfig's
 * base URL at that server and resets the session. Each test then sends requests through a service,
 * an HttpClient builder or an HttpAsyncTask, and the server's handler records the last request for
 * the assertions. Blocking calls run on a worker thread while the test thread idles the
 * Robolectric main looper, where responses are delivered.
 */
package com.calbelio.decorationmate.commons.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpClient;
import com.calbelio.decorationmate.app.commons.http.HttpException;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.config.ApiConfig;
import com.calbelio.decorationmate.app.restful.model.LoginResult;
import com.calbelio.decorationmate.app.restful.model.RoleInfo;
import com.calbelio.decorationmate.app.restful.service.impl.CodeServiceImpl;
import com.calbelio.decorationmate.app.restful.service.impl.RoleServiceImpl;
import com.calbelio.decorationmate.cache.SparseCache;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The HTTP stack as the services use it (HttpClient, VolleyHttpRequest, the Volley queue that
 * delivers on the main looper) against a small server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpStackTest {

    /**
     * Recreated for every test on a port the system picks. Its handler runs on the server's own
     * threads, which is why the recorded request fields are volatile.
     */
    private HttpServer server;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    // the last request the server saw
    private volatile String method, path, query, body, contentType, authorization;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        // Services build their URLs from this base, which is why every asserted path starts with
        // /oa/; tearDown clears it again.
        System.setProperty(ApiConfig.BASE_URL_KEY, "http://127.0.0.1:" + server.getAddress().getPort() + "/oa/");

        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getCacheDir(), "session-" + System.nanoTime());
        // A new directory per test (nanoTime in the name), so nothing an earlier test wrote to
        // disk is found.
        SessionCache.init(dir, 1);
        // Drops any login left in memory, so each test starts logged out; the logged-out POST test
        // relies on this when it asserts that no Authorization header is sent.
        SparseCache.getInstance().remove(SessionCache.KEY_LOGIN_RESULT);
        HttpClient.init(app);
    }

    @After
    public void tearDown() {
        System.clearProperty(ApiConfig.BASE_URL_KEY);
        // shutdownNow interrupts a worker still blocked on a request after a timeout, and stop(0)
        // closes the server without a grace period.
        worker.shutdownNow();
        server.stop(0);
        SparseCache.getInstance().remove(SessionCache.KEY_LOGIN_RESULT);
    }

    /**
     * Records the request, then answers by path: .../roles gives two roles, .../codes a verify
     * code, any path containing /fail a 422 with an error, and anything else {"id":"5"}. The
     * endsWith checks come first, so a path ending in /roles wins even if it contains /fail.
     */
    private void serve(HttpExchange ex) throws java.io.IOException {
        method = ex.getRequestMethod();
        path = ex.getRequestURI().getRawPath();
        query = ex.getRequestURI().getRawQuery();
        contentType = ex.getRequestHeaders().getFirst("Content-Type");
        authorization = ex.getRequestHeaders().getFirst("Authorization");
        // Read in full before the response is sent, so body is already set when the client
        // receives its answer and the test reads it.
        body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        int status = 200;
        String answer;
        if (path.endsWith("/roles")) {
            answer = "{\"roles\":[{\"id\":\"3\",\"name\":\"设计师\"},{\"id\":\"4\",\"name\":\"项目经理\"}]}";
        } else if (path.endsWith("/codes")) {
            answer = "{\"verify_code\":\"4321\"}";
        } else if (path.contains("/fail")) {
            status = 422;
            answer = "{\"error\":\"名称已存在\"}";
        } else {
            answer = "{\"id\":\"5\"}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // Sends the byte length, not the character count, which differs for the Chinese text;
        // closing the stream below ends the exchange.
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Runs a blocking call off the main thread, idling the main looper (Volley's delivery) meanwhile. */
    private <T> T call(Callable<T> c) throws Exception {
        Future<T> f = worker.submit(c);
        long deadline = System.currentTimeMillis() + 30000;
        while (!f.isDone()) {
            // Runs what Volley has posted to the main looper, including the delivery the worker's
            // blocking call waits for; without this step f would never complete.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
            if (System.currentTimeMillis() > deadline) {
                fail("request did not finish");
            }
        }
        try {
            return f.get();
        } catch (ExecutionException e) {
            // Unwraps the worker's exception, so tests catch RequestException itself rather than
            // an ExecutionException.
            throw (Exception) e.getCause();
        }
    }

    private void login(String token) {
        // Builds the LoginResult with Gson and stores it under KEY_LOGIN_RESULT. Its token comes
        // back to the server as the Authorization header "Token token=<token>".
        LoginResult lr = new Gson().fromJson("{\"token\":\"" + token + "\",\"user_id\":\"u1\",\"cuser_id\":\"cu1\","
                + "\"company_id\":\"c1\",\"auth\":[\"create_project\"],"
                + "\"company\":{\"name\":\"装修公司\",\"shortname\":\"装修\"}}", LoginResult.class);
        SessionCache.getInstance().put(SessionCache.KEY_LOGIN_RESULT, lr);
    }

    @Test
    public void getFillsPathAndSendsQueryAndTokenAndParsesAnswer() throws Exception {
        login("tok-1");
        // Company id 7 fills the path, giving /oa/api/v1/companies/7/roles; on this GET, s=ab and
        // nosuper=1 travel in the query.
        List<RoleInfo> roles = call(() -> new RoleServiceImpl().listRoles("7"));

        assertEquals("GET", method);
        assertEquals("/oa/api/v1/companies/7/roles", path);
        assertTrue(query, query.contains("s=ab"));
        assertTrue(query, query.contains("nosuper=1"));
        assertEquals("Token token=tok-1", authorization);
        assertEquals(2, roles.size());
        assertEquals("项目经理", roles.get(1).getName());
    }

    @Test
    public void jsonPostSendsBodyAndQueryWithoutTokenWhenLoggedOut() throws Exception {
        // No login was stored, so the request goes out without Authorization; sendCode returns the
        // response text, which is parsed below as JSON.
        Object answer = call(() -> new CodeServiceImpl().sendCode("13800000001"));

        assertEquals("POST", method);
        assertEquals("/oa/api/v1/codes", path);
        assertTrue(query, query.contains("s=ab"));
        assertTrue(contentType, contentType.startsWith("application/json"));
        assertEquals("13800000001", new JSONObject(body).getString("mobile_number"));
        assertNull(authorization);
        assertEquals("4321", new JSONObject((String) answer).getString("verify_code"));
    }

    @Test
    public void formPutSendsParamsInBodyAndEncodesKeys() throws Exception {
        // On a form PUT, the parameters, s=ab included, go in the url-encoded body, so the URL has
        // no query at all. :project_id becomes 5, the key filters[name] is escaped to
        // filters%5Bname%5D, and the value is UTF-8 percent-encoded with its space as +.
        String answer = call(() -> HttpClient.put(ApiConfig.getBaseUrl() + "api/v1/projects/:project_id/submit")
                .setPathParam("project_id", "5").addParam("filters[name]", "李 家").send().getBody());

        assertEquals("PUT", method);
        assertEquals("/oa/api/v1/projects/5/submit", path);
        assertNull(query);
        assertTrue(contentType, contentType.startsWith("application/x-www-form-urlencoded"));
        assertTrue(body, body.contains("s=ab"));
        assertTrue(body, body.contains("filters%5Bname%5D=%E6%9D%8E+%E5%AE%B6"));
        assertEquals("5", new JSONObject(answer).getString("id"));
    }

    @Test
    public void errorStatusBecomesRequestExceptionCarryingStatusAndBody() throws Exception {
        try {
            // A 422 answer to send() arrives as a RequestException holding the status code and the
            // response body text; sendJson() below takes the same path.
            call(() -> HttpClient.get(ApiConfig.getBaseUrl() + "api/v1/fail").send());
            fail("no exception");
        } catch (RequestException e) {
            assertEquals(422, e.getResponse().getStatusCode());
            assertEquals("名称已存在", new JSONObject(e.getResponse().getResponse()).getString("error"));
        }
        try {
            call(() -> HttpClient.post(ApiConfig.getBaseUrl() + "api/v1/fail").addJson("a", "b").sendJson());
            fail("no exception");
        } catch (RequestException e) {
            assertEquals(422, e.getResponse().getStatusCode());
        }
    }

    @Test
    public void sameUrlWithinASecondIsRefusedOtherUrlPasses() {
        // nanoTime makes the URL unique, so no earlier post of it in this JVM can still be inside
        // its one-second window.
        String url = ApiConfig.getBaseUrl() + "api/v1/throttle/" + System.nanoTime();
        assertNotNull(HttpClient.post(url));
        try {
            // HttpClient.post refuses while the request is being built; nothing reaches the
            // server.
            HttpClient.post(url);
            fail("second post of the same URL within 1 s passed");
        } catch (HttpException e) {
            assertEquals("操作过于频繁", e.getMessage());
        }
        assertNotNull(HttpClient.post(url + "/other"));
        // each verb keeps its own window, and GET is never throttled
        assertNotNull(HttpClient.put(url + "/other"));
        assertNotNull(HttpClient.get(url));
        assertNotNull(HttpClient.get(url));
    }

    /** The app's task: a worker blocked on a Volley future, results delivered on the main looper. */
    static class RolesTask extends HttpAsyncTask<String, Void, List<RoleInfo>> {
        List<RoleInfo> result;
        HttpResponse<List<RoleInfo>> errorResponse;
        Exception error;
        /**
         * Both callbacks set done last; runTask polls it while it idles the main looper, where
         * those callbacks are delivered.
         */
        boolean done;

        @Override
        protected List<RoleInfo> doRequest(String... params) throws Exception {
            return new RoleServiceImpl().listRoles(params[0]);
        }

        @Override
        protected void onSuccess(List<RoleInfo> roles) {
            result = roles;
            done = true;
        }

        @Override
        protected void onError(HttpResponse<List<RoleInfo>> response, Exception e) {
            errorResponse = response;
            error = e;
            done = true;
        }
    }

    private void runTask(RolesTask task, String param) throws InterruptedException {
        // execute starts the task. The loop then idles the main looper until onSuccess or onError
        // has run, with the same 30 s limit as call.
        task.execute(param);
        long deadline = System.currentTimeMillis() + 30000;
        while (!task.done) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
            if (System.currentTimeMillis() > deadline) {
                fail("task did not finish");
            }
        }
    }

    @Test
    public void httpAsyncTaskReportsSuccessOrError() throws Exception {
        RolesTask ok = new RolesTask();
        runTask(ok, "9");
        assertEquals("/oa/api/v1/companies/9/roles", path);
        assertEquals(2, ok.result.size());
        assertNull(ok.error);

        // Swaps in a handler that always answers 500 and records nothing, so path still holds the
        // first task's request.
        server.removeContext("/");
        server.createContext("/", ex -> {
            byte[] out = "{\"error\":\"boom\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        RolesTask bad = new RolesTask();
        runTask(bad, "9");
        assertNull(bad.result);
        assertTrue(String.valueOf(bad.error), bad.error instanceof RequestException);
        assertEquals(500, ((RequestException) bad.error).getResponse().getStatusCode());
        // onError also receives the response; its getCode() is 40101 here, while the HTTP status
        // is 500.
        assertEquals(40101, bad.errorResponse.getCode());
    }
}
