/*
 * Backend replacement (see Backend): the chat relay. The app's chat SDK stand-in (io.rong) sends each
 * message here and polls for the ones addressed to its user, so a message sent by one user reaches
 * another. A message is stored once per recipient:
 *   GET  chat/connect                 → {user_id} (the token's user: the chat id, = LoginResult.ry_userId)
 *   POST chat/messages {target_type: private|group, target_id, object_name, content: base64 of the bytes}
 *        private: to the target user; group: to every other member of the group → {id, sent_time}
 *   GET  chat/messages?since=<id>     → {messages: [{id, target_type, target_id, sender, object_name,
 *        content, sent_time}]} addressed to the token's user with an id above since, oldest first;
 *        target_* name the conversation as the recipient sees it (private: the sender).
 * Other modules send system cards and commands with Chat.send(store, toUserId, objectName, json)
 * (or Chat.sendToSessions, for the apps logged in now: a message with a "to_token"),
 * and tell a user who left groups with Chat.leaveGroups (the delGroup command).
 * A group is a record of the "groups" table ({name, type, member_ids: [user ids]}; project groups are
 * made by Projects, others with Chat.createGroup) or a department (its people and those under it).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static backend.Store.str;

class Chat {

    static final String MESSAGES = "chat_messages";
    static final String GROUPS = "groups";
    static final String SYS_USERS = "sys_users";

    Chat(Backend backend) {
        Store store = backend.store;
        backend.route("GET", "chat/connect", req -> {
            JsonObject answer = new JsonObject();
            answer.addProperty("user_id", str(req.user(), "id"));
            return answer;
        });
        backend.route("POST", "chat/messages", req -> {
            String sender = str(req.user(), "id");
            String type = req.param("target_type");
            String target = req.param("target_id");
            String objectName = req.param("object_name");
            String content = req.param("content");
            if (target == null || objectName == null || content == null) {
                throw new Backend.Fail(422, "消息不完整");
            }
            byte[] data;
            try {
                data = Base64.getDecoder().decode(content);
            } catch (IllegalArgumentException e) {
                throw new Backend.Fail(422, "消息内容无效");
            }
            long time = System.currentTimeMillis();
            JsonObject last;
            if ("private".equals(type)) {
                if (store.get("users", target) == null) {
                    throw new Backend.Fail(404, "用户不存在");
                }
                last = store(store, target, "private", sender, sender, objectName, data, time);
            } else if ("group".equals(type)) {
                List<String> members = groupMembers(store, target);
                if (!members.contains(sender)) {
                    throw new Backend.Fail(403, "不是该群组成员");
                }
                last = null;
                for (String member : members) {
                    if (!member.equals(sender)) {
                        last = store(store, member, "group", target, sender, objectName, data, time);
                    }
                }
            } else {
                throw new Backend.Fail(422, "不支持的会话类型");
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("id", last == null ? 0 : last.get("id").getAsInt());
            answer.addProperty("sent_time", time);
            return answer;
        });
        backend.route("GET", "chat/messages", req -> {
            String me = str(req.user(), "id");
            int since;
            try {
                since = req.param("since") == null ? 0 : Integer.parseInt(req.param("since"));
            } catch (NumberFormatException e) {
                throw new Backend.Fail(422, "since 无效");
            }
            JsonArray messages = new JsonArray();
            for (JsonObject m : store.find(MESSAGES, m -> me.equals(str(m, "to")) && m.get("id").getAsInt() > since
                    && (!m.has("to_token") || str(m, "to_token").equals(req.token)))) {
                JsonObject out = m.deepCopy();
                out.remove("to");
                out.remove("to_token");
                messages.add(out);
            }
            JsonObject answer = new JsonObject();
            answer.add("messages", messages);
            return answer;
        });
        backend.route("GET", "api/v1/tokens", req -> {
            req.user();
            JsonArray users = new JsonArray();
            users.add(systemUser(store));
            JsonObject answer = new JsonObject();
            answer.add("sys_users", users);
            return answer;
        });
    }

    private static JsonObject store(Store store, String to, String type, String target, String sender,
                                    String objectName, byte[] data, long time) {
        JsonObject m = new JsonObject();
        m.addProperty("to", to);
        m.addProperty("target_type", type);
        m.addProperty("target_id", target);
        m.addProperty("sender", sender);
        m.addProperty("object_name", objectName);
        m.addProperty("content", Base64.getEncoder().encodeToString(data));
        m.addProperty("sent_time", time);
        return store.insert(MESSAGES, m);
    }

    /**
     * Sends a message from the system user to a user (a card such as "CalbeLio:SysMsg" with its JSON
     * content, or "RC:CmdMsg" with {"name", "data"}); it reaches the user's app on its next poll.
     */
    static JsonObject send(Store store, String toUserId, String objectName, JsonObject json) {
        String sender = str(systemUser(store), "uniq_id");
        return store(store, toUserId, "system", sender, sender, objectName,
                json.toString().getBytes(StandardCharsets.UTF_8), System.currentTimeMillis());
    }

    /**
     * As send, to the user's login sessions but the one given (a message for those apps only, such
     * as "enforceOffline"): a later login does not get it.
     */
    static void sendToSessions(Store store, String userId, String exceptToken, String objectName, JsonObject json) {
        for (java.util.Map.Entry<String, JsonObject> session : new ArrayList<>(store.sessions.entrySet())) {
            if (!session.getKey().startsWith("upload:") && !session.getKey().equals(exceptToken)
                    && userId.equals(str(session.getValue(), "id"))) {
                send(store, userId, objectName, json).addProperty("to_token", session.getKey());
            }
        }
    }

    /** The system user that system messages come from ({id, nickname, head_image, uniq_id}). */
    static JsonObject systemUser(Store store) {
        JsonObject user = store.first(SYS_USERS, u -> true);
        if (user == null) {
            user = new JsonObject();
            user.addProperty("nickname", "系统消息");
            user.addProperty("head_image", "");
            store.insert(SYS_USERS, user);
            user.addProperty("uniq_id", "sys" + str(user, "id"));
        }
        return user;
    }

    /** Makes a chat group of the given users; its id is the group's chat target id. */
    static JsonObject createGroup(Store store, String name, List<String> memberIds) {
        JsonObject group = new JsonObject();
        group.addProperty("name", name);
        group.addProperty("type", "chat");
        group.addProperty("created_at", Backend.now());
        JsonArray members = new JsonArray();
        for (String id : new LinkedHashSet<>(memberIds)) {
            members.add(id);
        }
        group.add("member_ids", members);
        return store.insert(GROUPS, group);
    }

    /** The ids of the groups (chat groups and departments) the user is a member of. */
    static List<String> groupsOf(Store store, String userId) {
        List<String> ids = new ArrayList<>();
        for (JsonObject g : store.find(GROUPS, g -> true)) {
            ids.add(str(g, "id"));
        }
        for (JsonObject d : store.find(Org.DEPARTMENTS, d -> true)) {
            ids.add(str(d, "id"));
        }
        ids.removeIf(id -> !groupMembers(store, id).contains(userId));
        return ids;
    }

    /** The user has left these groups: their conversations go ("RC:CmdMsg" delGroup {group_ids}). */
    static void leaveGroups(Store store, String userId, List<String> groupIds) {
        if (userId == null || groupIds.isEmpty()) {
            return;
        }
        JsonArray ids = new JsonArray();
        groupIds.forEach(ids::add);
        JsonObject data = new JsonObject();
        data.add("group_ids", ids);
        send(store, userId, "RC:CmdMsg", Org.command("delGroup", data));
    }

    /** The user ids of a group's members: a chat group's list, or a department's people. */
    static List<String> groupMembers(Store store, String groupId) {
        JsonObject group = store.get(GROUPS, groupId);
        if (group != null && group.has("member_ids") && group.get("member_ids").isJsonArray()) {
            List<String> ids = new ArrayList<>();
            for (JsonElement e : group.getAsJsonArray("member_ids")) {
                ids.add(e.getAsString());
            }
            return ids;
        }
        Set<String> ids = new LinkedHashSet<>();
        if (store.get(Org.DEPARTMENTS, groupId) != null) {
            for (JsonObject member : Org.membersUnder(store, groupId)) {
                ids.add(str(member, "user_id"));
            }
        }
        return new ArrayList<>(ids);
    }
}
