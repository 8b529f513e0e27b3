/*
 * Stand-in for the RongCloud IM SDK (io.rong.*), which can't be had here: the client's Transport to
 * the chat relay of the backend replacement (stubs/backend/Chat.java), over HTTP. The relay's base
 * URL is the app's API setting (system property "api.base", e.g. "http://127.0.0.1:8088/oa/"), as it is
 * at connect(), so that polling stays with the relay it connected to; the
 * connect token is the login token (LoginResult.ry_token), sent as the app sends it
 * ("Authorization: Token token=..."). connect() asks the relay for the user's chat id; receive()
 * starts a background thread that polls chat/messages?since=<last id> (from the start for another
 * user) and hands each new message to RongIMClient.deliver(...) on the main thread; send() posts a
 * message to chat/messages.
 */
package io.rong.imlib;

import android.util.Base64;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

public class RelayTransport implements RongIMClient.Transport {

    /** The setting that holds the API base (the same one the app's ApiConfig reads). */
    public static final String BASE_URL_KEY = "api.base";

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final long pollMillis;
    private volatile String token;
    private volatile String base;
    private volatile Thread poller;
    private volatile String pendingToken;
    private String userId;
    private int lastId;

    public RelayTransport() {
        this(500);
    }

    public RelayTransport(long pollMillis) {
        this.pollMillis = pollMillis;
    }

    @Override
    public String connect(String token) throws Exception {
        base = System.getProperty(BASE_URL_KEY);
        JSONObject answer = new JSONObject(request("GET", "chat/connect", token, null));
        String userId = answer.optString("user_id", null);
        if (userId == null || userId.length() == 0) {
            return null;
        }
        pendingToken = token;
        return userId;
    }

    @Override
    public void receive(String userId) {
        startPolling(pendingToken, userId);
    }

    @Override
    public void send(Message message) throws Exception {
        JSONObject body = new JSONObject();
        body.put("target_type", message.getConversationType().getName());
        body.put("target_id", message.getTargetId());
        body.put("object_name", message.getObjectName());
        body.put("content", Base64.encodeToString(message.getRawData(), Base64.NO_WRAP));
        body.put("sender", message.getSenderUserId());
        request("POST", "chat/messages", token, body.toString());
    }

    /** Stops polling (the user signed out or another user connected). */
    public synchronized void disconnect() {
        Thread old = poller;
        poller = null;
        token = null;
        if (old != null) {
            old.interrupt();
        }
    }

    private synchronized void startPolling(String newToken, String newUserId) {
        if (newToken == null || poller != null && newToken.equals(token)) {
            return;
        }
        disconnect();
        token = newToken;
        if (!newUserId.equals(userId)) {
            userId = newUserId;
            lastId = 0;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                poll(Thread.currentThread());
            }
        }, "rong-relay-poll");
        thread.setDaemon(true);
        poller = thread;
        thread.start();
    }

    private void poll(Thread self) {
        while (poller == self) {
            String currentToken = token;
            try {
                JSONObject answer = new JSONObject(request("GET", "chat/messages?since=" + lastId, currentToken, null));
                JSONArray messages = answer.getJSONArray("messages");
                for (int i = 0; i < messages.length() && poller == self; i++) {
                    final JSONObject m = messages.getJSONObject(i);
                    lastId = Math.max(lastId, m.getInt("id"));
                    final Conversation.ConversationType type = Conversation.ConversationType.fromName(m.getString("target_type"));
                    if (type == null) {
                        continue;
                    }
                    final byte[] data = Base64.decode(m.getString("content"), Base64.NO_WRAP);
                    RongIMClient.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            RongIMClient.getInstance().deliver(type, m.optString("target_id"), m.optString("sender"),
                                    m.optString("object_name"), data, m.optLong("sent_time", System.currentTimeMillis()));
                        }
                    });
                }
            } catch (Exception e) {
                // the relay is unreachable for now: try again on the next round
            }
            try {
                Thread.sleep(pollMillis);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private String request(String method, String path, String token, String json) throws IOException {
        if (base == null || base.length() == 0) {
            throw new IOException("no " + BASE_URL_KEY + " setting");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            if (token != null) {
                connection.setRequestProperty("Authorization", "Token token=" + token);
            }
            if (json != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(json.getBytes(UTF8));
                out.close();
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : readAll(in);
            if (status < 200 || status >= 300) {
                throw new IOException("relay " + method + " " + path + ": " + status + " " + body);
            }
            return body;
        } finally {
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        in.close();
        return new String(bytes.toByteArray(), UTF8);
    }
}
