/*
 * Backend replacement (see Backend): accounts, SMS codes, sessions, user info (with the company state
 * from Companies), profile, password and mobile changes, feedback, the user lookup, the app's version
 * check, upload tokens and the upload store.
 */
package backend;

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
    /** The target each upload token was asked for (api_v1_user_head: the user's avatar). */
    private final java.util.Map<String, String> uploadTargets = new java.util.HashMap<>();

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
            // the apps logged in with the old password go offline
            Chat.sendToSessions(store, str(user, "id"), null, "RC:CmdMsg", Org.command("enforceOffline", new JsonObject()));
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
        // Log out: ends the token's session; :id is the user's own id.
        backend.route("DELETE", "api/v2/sessions/:id", req -> {
            JsonObject user = req.user();
            if (!str(user, "id").equals(req.param("id"))) {
                throw new Backend.Fail(403, "无权操作");
            }
            store.sessions.remove(req.token);
            return new JsonObject();
        });
        backend.route("GET", "api/v1/users/info", req -> userInfo(req.user()));
        backend.route("PUT", "api/v1/users/update", req -> {
            JsonObject user = req.user();
            JsonObject form = req.wrapped("user");
            if (form.has("gender")) {
                String gender = str(form, "gender");
                if (!"1".equals(gender) && !"2".equals(gender)) {
                    throw new Backend.Fail(422, "性别无效");
                }
                user.addProperty("gender", Integer.parseInt(gender));
            }
            for (String key : new String[] {"nickname", "intro"}) {
                if (form.has(key)) {
                    user.addProperty(key, str(form, key) == null ? "" : str(form, key).trim());
                }
            }
            return userInfo(user);
        });
        // changePassword {old_password, password, password_confirmation} or changeMobile
        // {password, new_mobile, code}; the app leaves ":id" unfilled: the token names the user.
        backend.route("PUT", "api/v1/users/:id", req -> {
            JsonObject user = req.user();
            JsonObject form = req.wrapped("user");
            String newMobile = str(form, "new_mobile");
            if (newMobile != null) {
                if (!str(user, "password").equals(str(form, "password"))) {
                    throw new Backend.Fail(422, "密码错误");
                }
                if (!newMobile.matches("1\\d{10}")) {
                    throw new Backend.Fail(422, "手机号码格式不正确");
                }
                if (byMobile(newMobile) != null) {
                    throw new Backend.Fail(422, "该手机号已注册");
                }
                checkCode(newMobile, str(form, "code"));
                String oldMobile = str(user, "mobile_number");
                user.addProperty("mobile_number", newMobile);
                store.codes.remove(newMobile);
                for (JsonObject cu : store.find("company_users", c -> str(user, "id").equals(str(c, "user_id"))
                        && oldMobile.equals(str(c, "mobile_number")))) {
                    cu.addProperty("mobile_number", newMobile);
                }
            } else {
                if (!str(user, "password").equals(str(form, "old_password"))) {
                    throw new Backend.Fail(422, "原密码错误");
                }
                checkPassword(str(form, "password"), str(form, "password_confirmation"));
                user.addProperty("password", str(form, "password"));
                Chat.sendToSessions(store, str(user, "id"), req.token, "RC:CmdMsg", Org.command("enforceOffline", new JsonObject()));
            }
            return userInfo(user);
        });
        backend.route("POST", "api/v1/users/verify", req -> {
            JsonObject user = req.user();
            if (!str(user, "password").equals(req.param("password"))) {
                throw new Backend.Fail(422, "密码错误");
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("verified", true);
            return answer;
        });
        backend.route("POST", "api/v1/feedbacks", req -> {
            JsonObject user = req.user();
            JsonObject form = req.wrapped("feedback");
            String content = str(form, "content");
            if (content == null || content.trim().isEmpty()) {
                throw new Backend.Fail(422, "反馈内容不能为空");
            }
            JsonObject feedback = new JsonObject();
            feedback.addProperty("user_id", str(user, "id"));
            feedback.addProperty("contact_info", str(form, "contact_info") == null ? "" : str(form, "contact_info"));
            feedback.addProperty("content", content.trim());
            feedback.addProperty("src", str(form, "src") == null ? "" : str(form, "src"));
            feedback.addProperty("created_at", Backend.now());
            store.insert("feedbacks", feedback);
            JsonObject answer = new JsonObject();
            answer.addProperty("id", str(feedback, "id"));
            return answer;
        });
        // A person by mobile number, platform user id (the chat id) or company user id.
        backend.route("GET", "api/v1/users/:user/search", req -> {
            JsonObject me = req.user();
            String key = req.param("user");
            JsonObject user = key.matches("1\\d{10}") ? byMobile(key) : store.get("users", key);
            if (user == null && store.get("company_users", key) != null) {
                user = store.get("users", str(store.get("company_users", key), "user_id"));
            }
            if (user == null) {
                throw new Backend.Fail(404, "用户不存在");
            }
            return person(user, me);
        });
        // The app's version check: the latest version and its apk come from the settings
        // backend.app.version and backend.app.apk_url.
        backend.route("GET", "api/v1/versions/check", req -> {
            String current = req.param("version") == null ? "" : req.param("version");
            String latest = System.getProperty("backend.app.version", "");
            boolean newer = !latest.isEmpty() && compareVersions(latest, current) > 0;
            JsonObject answer = new JsonObject();
            answer.addProperty("status", newer ? 1 : 0);
            answer.addProperty("version", newer ? latest : current);
            answer.addProperty("url", newer ? System.getProperty("backend.app.apk_url", "") : "");
            return answer;
        });
        backend.route("GET", "api/v1/uptoken", req -> {
            req.user();
            String token = UUID.randomUUID().toString();
            store.sessions.put("upload:" + token, req.user());
            uploadTargets.put(token, req.param("target") == null ? "" : req.param("target"));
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
            if ("api_v1_user_head".equals(uploadTargets.get(form.field("token")))) {
                store.sessions.get("upload:" + form.field("token")).addProperty("head_image", str(answer, "url"));
            }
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
        Companies.fillLogin(store, user, result);
        return result;
    }

    /** The keys of the app's UserInfo. */
    JsonObject userInfo(JsonObject user) {
        JsonObject info = new JsonObject();
        for (String key : new String[] {"nickname", "gender", "head_image", "intro", "mobile_number"}) {
            info.add(key, user.get(key));
        }
        Companies.fillUserInfo(store, user, info);
        return info;
    }

    /** A person as user lookups show them; disabled = former staff of the caller's company. */
    private JsonObject person(JsonObject user, JsonObject caller) {
        JsonObject answer = new JsonObject();
        answer.addProperty("id", str(user, "id"));
        answer.addProperty("uniq_id", str(user, "id"));
        for (String key : new String[] {"nickname", "gender", "head_image", "intro", "mobile_number"}) {
            answer.add(key, user.get(key));
        }
        JsonObject cu = Org.staffOf(store, user);
        JsonObject company = cu == null ? null : store.get(Companies.COMPANIES, str(cu, "company_id"));
        JsonObject mine = Org.staffOf(store, caller);
        String myCompany = mine == null ? null : str(mine, "company_id");
        boolean former = company == null && myCompany != null && store.first("company_users",
                c -> myCompany.equals(str(c, "company_id")) && str(user, "id").equals(str(c, "user_id"))
                        && "disabled".equals(str(c, "status")) && !"refused".equals(str(c, "ended"))) != null;
        answer.addProperty("disabled", former);
        answer.add("company", company == null ? JsonNull.INSTANCE : Companies.staffCompany(store, cu, company, user));
        return answer;
    }

    /** Compares dotted version names part by part, numerically where both parts are numbers. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("[.-]");
        String[] y = b.split("[.-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0";
            String q = i < y.length ? y[i] : "0";
            int c = p.matches("\\d+") && q.matches("\\d+")
                    ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
            if (c != 0) {
                return c;
            }
        }
        return 0;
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
