/*
 * Backend replacement (see Backend): accounts, SMS codes, sessions, user info, upload tokens and the
 * upload store.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.UUID;

import static backend.Store.str;

class Accounts {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Backend backend;
    private final Store store;

    Accounts(Backend backend) {
        this.backend = backend;
        this.store = backend.store;
        backend.route("GET", "api/v1/users/:user_id/exists", req -> {
            JsonObject answer = new JsonObject();
            answer.addProperty("exists", byMobile(req.param("user_id")) != null);
            return answer;
        });
        backend.route("POST", "api/v1/codes", req -> {
            String mobile = req.param("mobile_number");
            if (mobile == null || !mobile.matches("1\\d{10}")) {
                throw new Backend.Fail(422, "手机号码格式不正确");
            }
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            store.codes.put(mobile, code);
            JsonObject answer = new JsonObject();
            answer.addProperty("verify_code", code);
            return answer;
        });
        backend.route("POST", "api/v1/codes/verify", req -> {
            checkCode(req.param("mobile_number"), req.param("code"));
            return new JsonObject();
        });
        backend.route("POST", "api/v1/users", req -> {
            JsonObject form = req.wrapped("user");
            String mobile = str(form, "mobile_number");
            checkCode(mobile, str(form, "verify_code"));
            if (byMobile(mobile) != null) {
                throw new Backend.Fail(422, "该手机号已注册");
            }
            checkPassword(str(form, "password"), str(form, "password_confirmation"));
            JsonObject user = new JsonObject();
            user.addProperty("mobile_number", mobile);
            user.addProperty("password", str(form, "password"));
            user.addProperty("nickname", "");
            user.addProperty("gender", 1);
            user.addProperty("intro", "");
            user.addProperty("head_image", "");
            store.insert("users", user);
            store.codes.remove(mobile);
            JsonObject answer = new JsonObject();
            answer.addProperty("token", newSession(user));
            return answer;
        });
        backend.route("PUT", "api/v1/users/forgot_pwd", req -> {
            JsonObject form = req.wrapped("user");
            String mobile = str(form, "mobile_number");
            JsonObject user = byMobile(mobile);
            if (user == null) {
                throw new Backend.Fail(404, "该手机号未注册");
            }
            checkCode(mobile, str(form, "code"));
            checkPassword(str(form, "password"), str(form, "password_confirmation"));
            user.addProperty("password", str(form, "password"));
            store.codes.remove(mobile);
            return new JsonObject();
        });
        backend.route("POST", "api/v2/sessions", req -> {
            JsonObject form = req.wrapped("session");
            JsonObject user = byMobile(str(form, "mobile_number"));
            if (user == null || !str(user, "password").equals(str(form, "password"))) {
                throw new Backend.Fail(401, "手机号或密码错误");
            }
            return loginResult(user, newSession(user));
        });
        backend.route("GET", "api/v1/users/info", req -> userInfo(req.user()));
        backend.route("GET", "api/v1/uptoken", req -> {
            req.user();
            String token = UUID.randomUUID().toString();
            store.sessions.put("upload:" + token, req.user());
            JsonObject answer = new JsonObject();
            answer.addProperty("uptoken", token);
            return answer;
        });
        backend.route("POST", "upload", req -> {
            Multipart form = new Multipart(req.contentType, req.body);
            if (form.field("token") == null || !store.sessions.containsKey("upload:" + form.field("token"))) {
                throw new Backend.Fail(401, "上传凭证无效");
            }
            byte[] file = form.file("file");
            if (file == null) {
                throw new Backend.Fail(422, "没有文件");
            }
            String key = form.field("key") != null ? form.field("key") : UUID.randomUUID().toString();
            store.files.put(key, file);
            JsonObject answer = new JsonObject();
            answer.addProperty("key", key);
            answer.addProperty("url", backend.baseUrl() + "files/" + key);
            return answer;
        });
        backend.route("GET", "files/:key", req -> {
            byte[] file = store.files.get(req.param("key"));
            if (file == null) {
                throw new Backend.Fail(404, "no file");
            }
            return file;
        });
    }

    JsonObject byMobile(String mobile) {
        return store.first("users", u -> str(u, "mobile_number").equals(mobile));
    }

    private void checkCode(String mobile, String code) {
        if (mobile == null || code == null || !code.equals(store.codes.get(mobile))) {
            throw new Backend.Fail(422, "验证码错误");
        }
    }

    private static void checkPassword(String password, String confirmation) {
        if (password == null || password.length() < 6 || password.length() > 12) {
            throw new Backend.Fail(422, "密码为6-12位");
        }
        if (!password.equals(confirmation)) {
            throw new Backend.Fail(422, "两次输入的密码不一致");
        }
    }

    String newSession(JsonObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        store.sessions.put(token, user);
        return token;
    }

    /** The keys of the app's LoginResult. */
    JsonObject loginResult(JsonObject user, String token) {
        JsonObject result = new JsonObject();
        result.addProperty("token", token);
        result.addProperty("user_id", str(user, "id"));
        result.addProperty("first_login", !user.has("logged_in"));
        user.addProperty("logged_in", true);
        result.addProperty("ry_token", token);
        result.addProperty("ry_userId", str(user, "id"));
        result.addProperty("is_salesman", false);
        result.add("auth", new JsonArray());
        result.add("company", JsonNull.INSTANCE);
        return result;
    }

    /** The keys of the app's UserInfo. */
    JsonObject userInfo(JsonObject user) {
        JsonObject info = new JsonObject();
        for (String key : new String[] {"nickname", "gender", "head_image", "intro", "mobile_number"}) {
            info.add(key, user.get(key));
        }
        info.addProperty("is_admin", false);
        info.addProperty("auditing", false);
        info.add("company", JsonNull.INSTANCE);
        return info;
    }

    /** A multipart/form-data body: its text fields and files. */
    static class Multipart {
        private final java.util.Map<String, byte[]> parts = new java.util.HashMap<>();

        Multipart(String contentType, byte[] body) {
            int at = contentType.indexOf("boundary=");
            if (at < 0) {
                throw new Backend.Fail(400, "not multipart");
            }
            byte[] boundary = ("--" + contentType.substring(at + 9).replace("\"", "").split(";")[0])
                    .getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, boundary, 0);
            while (start >= 0) {
                int headStart = start + boundary.length + 2;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
                int next = indexOf(body, boundary, headStart);
                if (headEnd < 0 || next < 0) {
                    break;
                }
                String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
                int nameAt = head.indexOf("name=\"");
                if (nameAt >= 0) {
                    String name = head.substring(nameAt + 6, head.indexOf('"', nameAt + 6));
                    parts.put(name, java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2));
                }
                start = next;
            }
        }

        String field(String name) {
            byte[] value = parts.get(name);
            return value == null ? null : new String(value, StandardCharsets.UTF_8);
        }

        byte[] file(String name) {
            return parts.get(name);
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }
}
