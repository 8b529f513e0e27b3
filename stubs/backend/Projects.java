/*
 * Backend replacement (see Backend): projects, their life cycle (draft, audit, work, stop, delays),
 * members and member changes, the owner binding, the project group, and the project lists.
 * The project's parts (attachments, albums, journals, checks, sales records, stories, statistics,
 * tech albums, camera token) are in ProjectParts.
 *
 * Project status: 1 draft, 2 auditing, 3 passed, 4 doing, 5 done, 6 stopped, 7 rejected.
 * A member's "id" is the company user id (the login's cuser_id), "user_id" the platform user id.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static backend.Store.str;

class Projects {

    static final String[] STATUS_NAMES = {"", "draft", "auditing", "passed", "doing", "done", "stopped", "rejected"};
    static final String[] STATUS_LABELS = {"", "", "待审核", "审核通过", "施工中", "已竣工", "停工", "审核未通过"};
    /** The business stages of a draft (sale_status 1..6), as the app's business_progress labels. */
    static final String[] SALE_STAGES = {"潜在客户", "意向客户", "已量房", "方案洽谈", "已签约", "已流失"};
    /** The staff slots of a project: type (the field "<type>_id" sets it) and the role name shown. */
    static final String[] MEMBER_TYPES = {"project_manager", "designer", "foreman", "project_checker"};
    static final String[] MEMBER_LABELS = {"项目经理", "设计师", "工长", "质检员"};
    /** Fields a project update may set, as the app sends them. */
    private static final String[] EDITABLE = {"name", "src", "sale_status", "customer_name", "customer_mobile",
            "gender", "customer_addr", "locate_addr", "start_date", "duration", "house_size", "contract_number",
            "total_price", "description", "house_style_id", "second_customer_name", "second_customer_mobile",
            "third_customer_name", "third_customer_mobile"};

    final Backend backend;
    final Store store;

    Projects(Backend backend) {
        this.backend = backend;
        this.store = backend.store;
        new ProjectParts(this);

        backend.route("GET", "api/v1/projects", this::list);
        backend.route("GET", "api/v1/projects/:id", req -> view(project(req, "id"), req.user()));
        backend.route("POST", "api/v2/projects", this::create);
        backend.route("PUT", "api/v1/projects/:id", this::update);
        backend.route("POST", "api/v1/projects/:project_id/sticky_top", req -> stick(req, true));
        backend.route("DELETE", "api/v1/projects/:project_id/remove_top", req -> stick(req, false));
        backend.route("PUT", "api/v1/projects/:project_id/submit", this::submit);
        backend.route("PUT", "api/v1/projects/:project_id/audit", this::audit);
        backend.route("PUT", "api/v1/projects/:project_id/delay", this::delay);
        backend.route("PUT", "api/v1/projects/:project_id/stop", req -> stopOrRestart(req, true));
        backend.route("PUT", "api/v1/projects/:project_id/restart", req -> stopOrRestart(req, false));
        backend.route("GET", "api/v1/projects/:project_id/logs/duration", req -> logs(req, "duration", null));
        backend.route("GET", "api/v1/projects/:project_id/logs", req -> logs(req, "member", req.param("role_id")));
        backend.route("POST", "api/v2/projects/:project_id/bind", this::bind);
        backend.route("GET", "api/v1/projects/:project_id/users", this::members);
        backend.route("POST", "api/v1/projects/:project_id/group", this::group);
        backend.route("GET", "api/v1/house_styles", req -> {
            req.user();
            JsonArray styles = new JsonArray();
            for (JsonObject style : houseStyles()) {
                styles.add(obj("id", style.get("id"), "name", style.get("name")));
            }
            return obj("house_styles", styles);
        });
    }

    // ---- the caller, the company and its people (the tables of Accounts and Companies) ----

    /** The caller's company-user record (Org's), or null without a company. */
    JsonObject staffOf(JsonObject user) {
        return Org.staffOf(store, user);
    }

    /** Adds a row to the message list of a category for each of the project's people but the actor. */
    void notify(JsonObject project, JsonObject actor, String category, JsonObject row) {
        row.addProperty("project_id", str(project, "id"));
        row.addProperty("project_name", nvl(str(project, "name")));
        row.addProperty("created_user", nameOf(actor));
        JsonObject card = row.deepCopy();
        card.addProperty("content", cardText(category, row));
        for (String userId : chatUsers(project)) {
            if (!userId.equals(str(actor, "id"))) {
                Org.recordMessage(store, userId, category, row);
                Chat.send(store, userId, CARDS[java.util.Arrays.asList(CARD_CATEGORIES).indexOf(category)], obj("content", card));
            }
        }
    }

    /** The chat card each message-list category is also sent as (the app's CalbeLio:Prj*Msg types). */
    private static final String[] CARD_CATEGORIES = {"attachments", "images", "journals", "checks", "users"};
    private static final String[] CARDS = {"CalbeLio:PrjAtchMsg", "CalbeLio:PrjImgMsg", "CalbeLio:PrjTxtMsg",
            "CalbeLio:PrjRcdMsg", "CalbeLio:PrjPersMsg"};
    private static final String[] ATTACHMENT_LABELS = {"", "工程预算", "施工图纸", "效果图", "合同附件"};

    /** What a project event's card says, from its message-list row. */
    private static String cardText(String category, JsonObject row) {
        String who = nvl(str(row, "created_user"));
        switch (category) {
            case "attachments":
                return who + "上传了" + str(row, "count") + "个" + ATTACHMENT_LABELS[row.get("attachment_type").getAsInt()];
            case "images":
                return who + "上传了" + str(row, "count") + "张图片到" + str(row, "album_name");
            case "journals":
                return who + ("17".equals(str(row, "type")) ? "评论了说说：" : "发表了说说：") + str(row, "content");
            case "checks":
                return who + "验收了" + str(row, "check_node") + "，合格" + str(row, "ok_rate");
            default:
                JsonElement value = row.get("value");
                return who + "把" + str(row, "role") + "变更为" + (value != null && value.isJsonObject()
                        ? nvl(str(value.getAsJsonObject(), "name")) : "空缺");
        }
    }

    /** Sends a project's card to its people but the actor (and to others given). */
    void card(JsonObject project, JsonObject actor, String objectName, JsonObject content, String... others) {
        content.addProperty("project_id", str(project, "id"));
        content.addProperty("project_name", nvl(str(project, "name")));
        Set<String> to = new LinkedHashSet<>(chatUsers(project));
        to.addAll(java.util.Arrays.asList(others));
        to.remove(str(actor, "id"));
        for (String userId : to) {
            if (userId != null) {
                Chat.send(store, userId, objectName, obj("content", content));
            }
        }
    }

    String companyOf(JsonObject user) {
        JsonObject cu = staffOf(user);
        return cu == null ? null : str(cu, "company_id");
    }

    /** The name a person is shown under: the staff name in the company, else the nickname or mobile. */
    String nameOf(JsonObject user) {
        JsonObject cu = user == null ? null : staffOf(user);
        if (cu != null && !isEmpty(str(cu, "name"))) {
            return str(cu, "name");
        }
        if (user == null) {
            return "";
        }
        return !isEmpty(str(user, "nickname")) ? str(user, "nickname") : nvl(str(user, "mobile_number"));
    }

    /** The role shown beside a person: the company role's name, else 业主 for a bound owner. */
    String roleOf(JsonObject user) {
        JsonObject cu = user == null ? null : staffOf(user);
        if (cu == null) {
            return "业主";
        }
        JsonObject role = store.get("roles", str(cu, "role_id"));
        return role == null ? nvl(str(cu, "role")) : nvl(str(role, "name"));
    }

    /** {id, name, role, head_image} of a platform user. */
    JsonObject person(String userId) {
        JsonObject user = store.get("users", userId);
        return obj("id", userId, "name", nameOf(user), "role", roleOf(user),
                "head_image", user == null ? "" : nvl(str(user, "head_image")));
    }

    JsonObject userOfStaff(JsonObject cu) {
        return cu == null ? null : store.get("users", str(cu, "user_id"));
    }

    // ---- projects ----

    /** The project named by a path parameter, which the caller may see; 404 / 403 otherwise. */
    JsonObject project(Backend.Req req, String key) {
        JsonObject project = store.get("projects", req.param(key));
        if (project == null) {
            throw new Backend.Fail(404, "项目不存在");
        }
        JsonObject user = req.user();
        if (!str(project, "company_id").equals(companyOf(user)) && !isOwner(project, user)) {
            throw new Backend.Fail(403, "无权查看该项目");
        }
        advance(project);
        return project;
    }

    boolean isOwner(JsonObject project, JsonObject user) {
        return project.get("is_bundled").getAsBoolean()
                && str(user, "mobile_number").equals(str(project, "customer_mobile"));
    }

    /** The caller's role in the project: customer, a member type, or "" (none). */
    String projectRole(JsonObject project, JsonObject user) {
        if (isOwner(project, user)) {
            return "customer";
        }
        JsonObject cu = staffOf(user);
        if (cu != null) {
            JsonObject members = project.getAsJsonObject("members");
            for (String type : MEMBER_TYPES) {
                if (str(cu, "id").equals(str(members, type))) {
                    return type;
                }
            }
        }
        return "";
    }

    /** Whether the user made the project or holds one of its places. */
    boolean related(JsonObject project, JsonObject user) {
        return str(user, "id").equals(str(project, "created_user_id")) || !projectRole(project, user).isEmpty();
    }

    /** A passed project whose start date has come is under way. */
    void advance(JsonObject project) {
        int status = status(project);
        LocalDate start = date(str(project, "start_date"));
        if (status == 3 && start != null && !start.isAfter(LocalDate.now())) {
            project.addProperty("status", 4);
        }
    }

    static int status(JsonObject project) {
        return project.get("status").getAsInt();
    }

    void touch(JsonObject project, JsonObject user) {
        project.addProperty("updated_at", Backend.now());
        project.addProperty("last_modified_user", nameOf(user));
    }

    /** The project as the app reads it. */
    JsonObject view(JsonObject project, JsonObject user) {
        advance(project);
        JsonObject p = new JsonObject();
        int status = status(project);
        p.addProperty("id", str(project, "id"));
        for (String key : new String[] {"name", "src", "customer_name", "customer_mobile", "customer_addr",
                "locate_addr", "start_date", "house_size", "house_style_id", "house_style_name", "contract_number",
                "total_price", "description", "created_at", "updated_at", "last_modified_user", "reject_reason",
                "second_customer_name", "second_customer_mobile", "third_customer_name", "third_customer_mobile",
                "group_id"}) {
            p.add(key, project.has(key) ? project.get(key) : JsonNull.INSTANCE);
        }
        p.add("gender", project.get("gender"));
        p.add("sale_status", project.get("sale_status"));
        p.addProperty("status", status);
        p.addProperty("status_name", STATUS_NAMES[status]);
        p.addProperty("current_node", currentNode(project));
        p.addProperty("duration", project.get("duration").getAsInt());
        p.addProperty("passed_duration", passedDuration(project));
        p.addProperty("done_ratio", doneRatio(project));
        p.add("house_type", project.get("house_type"));
        p.addProperty("is_bundled", project.get("is_bundled").getAsBoolean());
        p.addProperty("sticky_top", project.getAsJsonObject("sticky").has(str(user, "id")));
        p.addProperty("related", related(project, user));
        JsonObject creator = person(str(project, "created_user_id"));
        p.add("created_user", obj("id", creator.get("id"), "name", creator.get("name")));
        if (project.has("submit_user_id")) {
            JsonObject submitter = person(str(project, "submit_user_id"));
            p.add("submit_user", obj("id", submitter.get("id"), "name", submitter.get("name"),
                    "role", submitter.get("role")));
        } else {
            p.add("submit_user", JsonNull.INSTANCE);
        }
        JsonObject camera = store.first("cameras", c -> str(project, "id").equals(str(c, "project_id")));
        if (camera == null) {
            p.add("camera", JsonNull.INSTANCE);
        } else {
            LocalDate deadline = date(str(camera, "deadline"));
            p.add("camera", obj("serial", str(camera, "serial"),
                    "deadline", deadline != null && deadline.isBefore(LocalDate.now())));
        }
        return p;
    }

    /** The label of where a project stands: its business stage as a draft, else its status or node. */
    String currentNode(JsonObject project) {
        int status = status(project);
        if (status == 1) {
            int sale = project.get("sale_status").isJsonNull() ? 1 : project.get("sale_status").getAsInt();
            return SALE_STAGES[Math.max(1, Math.min(sale, SALE_STAGES.length)) - 1];
        }
        if (status == 4) {
            String node = parts().nodeInWork(project);
            return node != null ? node : STATUS_LABELS[4];
        }
        return STATUS_LABELS[status];
    }

    int passedDuration(JsonObject project) {
        LocalDate start = date(str(project, "start_date"));
        int status = status(project);
        if (start == null || status == 1 || status == 2 || status == 7) {
            return 0;
        }
        LocalDate end = LocalDate.now();
        if (status == 5 && project.has("done_at")) {
            end = date(str(project, "done_at"));
        } else if (status == 6 && project.has("stopped_at")) {
            end = date(str(project, "stopped_at"));
        }
        long days = ChronoUnit.DAYS.between(start, end) + 1 - project.get("stopped_days").getAsLong();
        return (int) Math.max(0, days);
    }

    int doneRatio(JsonObject project) {
        if (status(project) == 5) {
            return 100;
        }
        return parts().doneRatio(project);
    }

    ProjectParts parts;

    ProjectParts parts() {
        return parts;
    }

    // ---- the lists ----

    private Object list(Backend.Req req) {
        JsonObject user = req.user();
        String companyId = companyOf(user);
        JsonObject cu = staffOf(user);
        Set<Integer> statuses = new LinkedHashSet<>();
        for (String value : multi(req.rawQuery, "status[]")) {
            statuses.add(statusOf(value));
        }
        String status = req.param("status");
        if (status != null && !status.isEmpty() && !status.equals("all")) {
            statuses.add(statusOf(status));
        }
        String saleStatus = req.param("sale_status");
        if (saleStatus != null && !saleStatus.isEmpty()) {
            statuses.add(1);
        }
        String name = req.param("filters[name]") != null ? req.param("filters[name]") : req.param("name");
        String type = req.param("filters[type]");
        String mine = req.param("user_id");
        String userId = str(user, "id");
        String department = cu == null ? null : str(cu, "department_id");

        List<JsonObject> found = new ArrayList<>();
        for (JsonObject project : store.table("projects").values()) {
            advance(project);
            boolean visible = str(project, "company_id").equals(companyId) || isOwner(project, user);
            if (!visible || (!statuses.isEmpty() && !statuses.contains(status(project)))) {
                continue;
            }
            if (saleStatus != null && !saleStatus.isEmpty() && !saleStatus.equals("all")
                    && !saleStatus.equals(str(project, "sale_status"))) {
                continue;
            }
            if (name != null && !name.isEmpty() && !nvl(str(project, "name")).contains(name)
                    && !nvl(str(project, "customer_name")).contains(name)) {
                continue;
            }
            if (mine != null && !related(project, user)) {
                continue;
            }
            if ("department".equals(type) && (department == null || !inDepartment(project, department))) {
                continue;
            }
            found.add(project);
        }
        found.sort((a, b) -> {
            long sa = stickTime(a, userId);
            long sb = stickTime(b, userId);
            if (sa != sb) {
                return Long.compare(sb, sa);
            }
            int byTime = str(b, "updated_at").compareTo(str(a, "updated_at"));
            return byTime != 0 ? byTime : Integer.compare(b.get("id").getAsInt(), a.get("id").getAsInt());
        });
        JsonArray projects = new JsonArray();
        for (JsonObject project : page(found, req)) {
            projects.add(view(project, user));
        }
        JsonObject answer = obj("projects", projects);
        // The audit lists read the company's pending count under "2".
        int pending = 0;
        for (JsonObject project : store.table("projects").values()) {
            if (status(project) == 2 && str(project, "company_id").equals(companyId)) {
                pending++;
            }
        }
        answer.addProperty("2", pending);
        return answer;
    }

    private static long stickTime(JsonObject project, String userId) {
        JsonObject sticky = project.getAsJsonObject("sticky");
        return sticky.has(userId) ? sticky.get(userId).getAsLong() : 0;
    }

    /** Whether the project's maker or one of its staff is in the department. */
    private boolean inDepartment(JsonObject project, String department) {
        JsonObject creator = store.get("users", str(project, "created_user_id"));
        JsonObject cu = creator == null ? null : staffOf(creator);
        if (cu != null && department.equals(str(cu, "department_id"))) {
            return true;
        }
        JsonObject members = project.getAsJsonObject("members");
        for (String type : MEMBER_TYPES) {
            JsonObject member = store.get("company_users", str(members, type));
            if (member != null && department.equals(str(member, "department_id"))) {
                return true;
            }
        }
        return false;
    }

    static int statusOf(String name) {
        for (int i = 1; i < STATUS_NAMES.length; i++) {
            if (STATUS_NAMES[i].equals(name) || String.valueOf(i).equals(name)) {
                return i;
            }
        }
        throw new Backend.Fail(422, "未知的项目状态: " + name);
    }

    /** Every value of a key given more than once in a raw query. */
    static List<String> multi(String rawQuery, String key) {
        List<String> values = new ArrayList<>();
        if (rawQuery == null) {
            return values;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && decode(pair.substring(0, eq)).equals(key)) {
                values.add(decode(pair.substring(eq + 1)));
            }
        }
        return values;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One page of a list by the page / per_page parameters (page 1 and all rows without them). */
    static <T> List<T> page(List<T> all, Backend.Req req) {
        int page = intParam(req, "page", 1);
        int perPage = intParam(req, "per_page", 0);
        if (perPage <= 0) {
            return all;
        }
        int from = Math.max(0, (page - 1) * perPage);
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + perPage));
    }

    static int intParam(Backend.Req req, String name, int otherwise) {
        try {
            return Integer.parseInt(req.param(name).trim());
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private Object stick(Backend.Req req, boolean on) {
        JsonObject project = project(req, "project_id");
        String userId = str(req.user(), "id");
        if (on) {
            project.getAsJsonObject("sticky").addProperty(userId, System.nanoTime());
        } else {
            project.getAsJsonObject("sticky").remove(userId);
        }
        return obj("sticky_top", on);
    }

    // ---- create, update, submit, audit ----

    private Object create(Backend.Req req) {
        JsonObject user = req.user();
        JsonObject cu = staffOf(user);
        if (cu == null) {
            throw new Backend.Fail(403, "请先加入企业");
        }
        JsonObject form = req.wrapped("project");
        if (isEmpty(str(form, "name"))) {
            throw new Backend.Fail(422, "项目名称不能为空");
        }
        if (isEmpty(str(form, "src"))) {
            throw new Backend.Fail(422, "请选择客户来源");
        }
        JsonObject project = new JsonObject();
        project.addProperty("company_id", str(cu, "company_id"));
        project.addProperty("created_user_id", str(user, "id"));
        project.addProperty("status", 1);
        project.add("sale_status", JsonNull.INSTANCE);
        project.add("gender", JsonNull.INSTANCE);
        project.addProperty("duration", 0);
        project.addProperty("stopped_days", 0);
        project.add("house_type", JsonNull.INSTANCE);
        project.addProperty("is_bundled", false);
        project.add("members", new JsonObject());
        project.add("sticky", new JsonObject());
        project.addProperty("created_at", Backend.now());
        for (String key : EDITABLE) {
            if (form.has(key) && !form.get(key).isJsonNull()) {
                set(project, key, form.get(key).getAsString());
            }
        }
        touch(project, user);
        store.insert("projects", project);
        return view(project, user);
    }

    private Object update(Backend.Req req) {
        JsonObject project = project(req, "id");
        JsonObject user = req.user();
        if (status(project) == 5) {
            throw new Backend.Fail(422, "项目已竣工，不能修改");
        }
        JsonObject form = req.wrapped("project");
        String notes = str(form, "notes");
        for (String key : form.keySet()) {
            JsonElement value = form.get(key);
            if (key.equals("notes")) {
                continue;
            }
            if (key.equals("house_type_attributes")) {
                JsonObject houseType = value.isJsonObject() ? value.getAsJsonObject()
                        : JsonParser.parseString(value.getAsString()).getAsJsonObject();
                JsonObject clean = new JsonObject();
                for (String part : new String[] {"room", "hall", "kitchen", "bathroom", "balcony"}) {
                    clean.addProperty(part, houseType.has(part) ? houseType.get(part).getAsInt() : 0);
                }
                project.add("house_type", clean);
            } else if (key.endsWith("_id") && memberIndex(key.substring(0, key.length() - 3)) >= 0) {
                changeMember(project, user, key.substring(0, key.length() - 3),
                        value.isJsonNull() ? null : value.getAsString(), notes);
            } else if (contains(EDITABLE, key)) {
                set(project, key, value.isJsonNull() ? null : value.getAsString());
            } else {
                throw new Backend.Fail(422, "不能修改的字段: " + key);
            }
        }
        touch(project, user);
        return view(project, user);
    }

    /** Sets one field from the text the app sends, checking what must be a number or a date. */
    private void set(JsonObject project, String key, String value) {
        if (value == null || value.isEmpty()) {
            if (key.equals("name")) {
                throw new Backend.Fail(422, "项目名称不能为空");
            }
            project.add(key, JsonNull.INSTANCE);
            return;
        }
        switch (key) {
            case "gender":
            case "sale_status":
            case "duration":
                int number;
                try {
                    number = Integer.parseInt(value.trim());
                } catch (NumberFormatException e) {
                    throw new Backend.Fail(422, key + " 必须是整数");
                }
                if (key.equals("gender") && number != 1 && number != 2
                        || key.equals("sale_status") && (number < 1 || number > SALE_STAGES.length)
                        || key.equals("duration") && (number < 0 || number > 9999)) {
                    throw new Backend.Fail(422, key + " 的值不正确");
                }
                project.addProperty(key, number);
                return;
            case "house_size":
            case "total_price":
                try {
                    Double.parseDouble(value.trim());
                } catch (NumberFormatException e) {
                    throw new Backend.Fail(422, key + " 必须是数字");
                }
                project.addProperty(key, value.trim());
                return;
            case "start_date":
                if (date(value) == null) {
                    throw new Backend.Fail(422, "开工日期格式不正确");
                }
                if (status(project) != 1 && status(project) != 7 && !value.equals(str(project, key))) {
                    throw new Backend.Fail(422, "项目提交后不能修改开工日期");
                }
                project.addProperty(key, date(value).toString());
                return;
            case "customer_mobile":
                if (project.get("is_bundled").getAsBoolean() && !value.equals(str(project, key))) {
                    throw new Backend.Fail(422, "已关联业主，手机号不能修改");
                }
                project.addProperty(key, value);
                return;
            case "house_style_id":
                JsonObject style = store.get("house_styles", value);
                if (style == null) {
                    throw new Backend.Fail(422, "装修风格不存在");
                }
                project.addProperty(key, str(style, "id"));
                project.addProperty("house_style_name", str(style, "name"));
                return;
            default:
                project.addProperty(key, value);
        }
    }

    private Object submit(Backend.Req req) {
        JsonObject project = project(req, "project_id");
        JsonObject user = req.user();
        int status = status(project);
        if (status != 1 && status != 7) {
            throw new Backend.Fail(422, "只有草稿或未通过的项目可以提交");
        }
        if (isEmpty(str(project, "start_date")) || project.get("duration").getAsInt() <= 0) {
            throw new Backend.Fail(422, "请先填写开工日期和工期");
        }
        project.addProperty("status", 2);
        project.addProperty("submit_user_id", str(user, "id"));
        project.remove("reject_reason");
        touch(project, user);
        // the company's approvers get the submit card
        for (JsonObject approver : Work.companyUsers(store, str(project, "company_id"))) {
            if (str(approver, "user_id") != null && !str(approver, "user_id").equals(str(user, "id"))
                    && Work.may(store, approver, "audit_project")) {
                Chat.send(store, str(approver, "user_id"), "CalbeLio:PrjSmtMsg", obj("content", obj("user_name", nameOf(user),
                        "project_id", str(project, "id"), "project_name", nvl(str(project, "name")))));
            }
        }
        return view(project, user);
    }

    private Object audit(Backend.Req req) {
        JsonObject project = project(req, "project_id");
        JsonObject user = req.user();
        if (staffOf(user) == null) {
            throw new Backend.Fail(403, "无权审核");
        }
        if (status(project) != 2) {
            throw new Backend.Fail(422, "项目不在审核中");
        }
        JsonObject form = req.wrapped("project");
        String verdict = str(form, "status");
        if ("yes".equals(verdict)) {
            project.addProperty("status", 3);
            project.remove("reject_reason");
        } else if ("no".equals(verdict)) {
            if (isEmpty(str(form, "reject_reason"))) {
                throw new Backend.Fail(422, "请填写不通过的原因");
            }
            project.addProperty("status", 7);
            project.addProperty("reject_reason", str(form, "reject_reason"));
        } else {
            throw new Backend.Fail(422, "审核结果不正确");
        }
        project.addProperty("audit_user_id", str(user, "id"));
        project.addProperty("audited_at", Backend.now());
        touch(project, user);
        card(project, user, "CalbeLio:PrjAudMsg", obj("content", "yes".equals(verdict) ? "项目审核通过" : "项目审核未通过",
                "notes", nvl(str(project, "reject_reason"))), str(project, "submit_user_id"));
        return view(project, user);
    }

    // ---- duration, stop, restart, logs ----

    private Object delay(Backend.Req req) {
        JsonObject project = project(req, "project_id");
        JsonObject user = req.user();
        JsonObject form = req.wrapped("project");
        int days;
        try {
            days = Integer.parseInt(nvl(str(form, "delay_days")).trim());
        } catch (NumberFormatException e) {
            throw new Backend.Fail(422, "延期天数必须是整数");
        }
        if (days < 1 || days > 999) {
            throw new Backend.Fail(422, "延期天数为1-999天");
        }
        if (isEmpty(str(form, "notes"))) {
            throw new Backend.Fail(422, "请填写延期原因");
        }
        if (status(project) == 5) {
            throw new Backend.Fail(422, "项目已竣工");
        }
        project.addProperty("duration", project.get("duration").getAsInt() + days);
        log(project, user, "duration", "延期", String.valueOf(days), str(form, "notes"));
        touch(project, user);
        return view(project, user);
    }

    private Object stopOrRestart(Backend.Req req, boolean stop) {
        JsonObject project = project(req, "project_id");
        JsonObject user = req.user();
        String notes = str(req.wrapped("project"), "notes");
        if (isEmpty(notes)) {
            throw new Backend.Fail(422, stop ? "请填写停工原因" : "请填写复工原因");
        }
        int status = status(project);
        if (stop) {
            if (status != 3 && status != 4) {
                throw new Backend.Fail(422, "只有施工中的项目可以停工");
            }
            project.addProperty("status", 6);
            project.addProperty("status_before_stop", status);
            project.addProperty("stopped_at", LocalDate.now().toString());
            log(project, user, "duration", "停工", "", notes);
        } else {
            if (status != 6) {
                throw new Backend.Fail(422, "项目没有停工");
            }
            LocalDate stoppedAt = date(str(project, "stopped_at"));
            if (stoppedAt != null) {
                long stopped = ChronoUnit.DAYS.between(stoppedAt, LocalDate.now());
                project.addProperty("stopped_days", project.get("stopped_days").getAsLong() + stopped);
            }
            project.addProperty("status", 4);
            project.remove("stopped_at");
            log(project, user, "duration", "复工", "", notes);
        }
        touch(project, user);
        card(project, user, "CalbeLio:PrjStatMsg", obj("content", stop ? "项目已停工" : "项目已复工", "notes", notes));
        return view(project, user);
    }

    void log(JsonObject project, JsonObject user, String kind, String action, String value, String notes) {
        JsonObject log = obj("project_id", str(project, "id"), "kind", kind, "edit_action", action,
                "value", value, "notes", notes, "create_user_id", str(user, "id"), "created_at", Backend.now());
        store.insert("project_logs", log);
    }

    private Object logs(Backend.Req req, String kind, String roleId) {
        JsonObject project = project(req, "project_id");
        List<JsonObject> found = store.find("project_logs", l -> str(project, "id").equals(str(l, "project_id"))
                && kind.equals(str(l, "kind"))
                && (roleId == null || roleId.isEmpty() || roleId.equals(str(l, "role_id"))));
        JsonArray logs = new JsonArray();
        for (int i = found.size() - 1; i >= 0; i--) {
            JsonObject l = found.get(i).deepCopy();
            JsonObject creator = person(str(l, "create_user_id"));
            l.add("create_user", obj("id", creator.get("id"), "name", creator.get("name")));
            l.remove("kind");
            logs.add(l);
        }
        return obj("logs", logs);
    }

    // ---- members ----

    static int memberIndex(String type) {
        for (int i = 0; i < MEMBER_TYPES.length; i++) {
            if (MEMBER_TYPES[i].equals(type)) {
                return i;
            }
        }
        return -1;
    }

    /** The company role that stands for a member type: by alias_name, role_name or name. */
    JsonObject roleFor(String companyId, String type) {
        String label = MEMBER_LABELS[memberIndex(type)];
        return store.first("roles", r -> companyId.equals(str(r, "company_id"))
                && (type.equals(str(r, "alias_name")) || type.equals(str(r, "role_name"))
                || label.equals(str(r, "name"))));
    }

    private void changeMember(JsonObject project, JsonObject user, String type, String cuId, String notes) {
        JsonObject members = project.getAsJsonObject("members");
        String old = str(members, type);
        JsonObject cu = null;
        if (cuId != null && !cuId.isEmpty()) {
            cu = store.get("company_users", cuId);
            if (cu == null || !str(project, "company_id").equals(str(cu, "company_id"))) {
                throw new Backend.Fail(422, "该人员不在本企业");
            }
        }
        if (old != null && old.equals(cuId)) {
            return;
        }
        if (old != null && isEmpty(notes)) {
            throw new Backend.Fail(422, "变更原因不能为空");
        }
        if (cu == null) {
            members.remove(type);
        } else {
            members.addProperty(type, str(cu, "id"));
        }
        JsonObject role = roleFor(str(project, "company_id"), type);
        JsonObject log = obj("project_id", str(project, "id"), "kind", "member", "type", type,
                "role", MEMBER_LABELS[memberIndex(type)], "role_id", role == null ? "" : str(role, "id"),
                "notes", nvl(notes), "create_user_id", str(user, "id"), "created_at", Backend.now());
        log.add("old_value", staffBrief(store.get("company_users", old)));
        log.add("value", staffBrief(cu));
        store.insert("project_logs", log);
        JsonObject row = obj("role", str(log, "role"), "notes", nvl(notes), "create_user", nameOf(user));
        row.add("old_value", log.get("old_value"));
        row.add("value", log.get("value"));
        notify(project, user, "users", row);
        // the project group follows the project's people
        JsonObject group = project.has("group_id") ? store.get(Chat.GROUPS, str(project, "group_id")) : null;
        if (group != null) {
            JsonArray ids = new JsonArray();
            chatUsers(project).forEach(ids::add);
            for (String left : Chat.groupMembers(store, str(group, "id"))) {
                if (!chatUsers(project).contains(left)) {
                    Chat.leaveGroups(store, left, java.util.Collections.singletonList(str(group, "id")));
                }
            }
            group.add("member_ids", ids);
            for (String userId : chatUsers(project)) {
                Chat.send(store, userId, "RC:CmdMsg", Org.command("refreshGroup", obj("id", str(group, "id"))));
            }
        }
    }

    private JsonObject staffBrief(JsonObject cu) {
        if (cu == null) {
            return obj("name", "", "mobile", "");
        }
        JsonObject user = userOfStaff(cu);
        return obj("name", !isEmpty(str(cu, "name")) ? str(cu, "name") : nameOf(user),
                "mobile", user == null ? nvl(str(cu, "mobile_number")) : str(user, "mobile_number"));
    }

    private Object members(Backend.Req req) {
        JsonObject project = project(req, "project_id");
        JsonArray users = new JsonArray();
        JsonObject owner = project.get("is_bundled").getAsBoolean()
                ? store.first("users", u -> str(project, "customer_mobile").equals(str(u, "mobile_number"))) : null;
        users.add(obj("id", owner == null ? "" : str(owner, "id"), "user_id", owner == null ? null : str(owner, "id"),
                "type", "customer", "role_name", "业主", "name", nvl(str(project, "customer_name")),
                "mobile_number", nvl(str(project, "customer_mobile"))));
        for (String which : new String[] {"second", "third"}) {
            String name = str(project, which + "_customer_name");
            if (!isEmpty(name)) {
                String mobile = nvl(str(project, which + "_customer_mobile"));
                users.add(obj("id", "", "user_id", null, "type", "other_customer", "role_name", "业主",
                        "name", name, "mobile_number", mobile));
            }
        }
        JsonObject members = project.getAsJsonObject("members");
        for (int i = 0; i < MEMBER_TYPES.length; i++) {
            String type = MEMBER_TYPES[i];
            JsonObject cu = store.get("company_users", str(members, type));
            JsonObject user = userOfStaff(cu);
            JsonObject role = roleFor(str(project, "company_id"), type);
            users.add(obj("id", cu == null ? "" : str(cu, "id"), "user_id", user == null ? null : str(user, "id"),
                    "type", type, "role_name", role == null ? MEMBER_LABELS[i] : str(role, "name"),
                    "role_id", role == null ? "" : str(role, "id"),
                    "name", cu == null ? "" : staffBrief(cu).get("name").getAsString(),
                    "mobile_number", user == null ? "" : str(user, "mobile_number")));
        }
        JsonObject answer = obj("users", users);
        answer.add("group_id", project.has("group_id") ? project.get("group_id") : JsonNull.INSTANCE);
        return answer;
    }

    /** The platform user ids of the people of a project who can chat: bound owner, maker, staff. */
    List<String> chatUsers(JsonObject project) {
        Set<String> ids = new LinkedHashSet<>();
        ids.add(str(project, "created_user_id"));
        JsonObject members = project.getAsJsonObject("members");
        for (String type : MEMBER_TYPES) {
            JsonObject user = userOfStaff(store.get("company_users", str(members, type)));
            if (user != null) {
                ids.add(str(user, "id"));
            }
        }
        if (project.get("is_bundled").getAsBoolean()) {
            JsonObject owner = store.first("users", u -> str(project, "customer_mobile").equals(str(u, "mobile_number")));
            if (owner != null) {
                ids.add(str(owner, "id"));
            }
        }
        return new ArrayList<>(ids);
    }

    /** The project's group chat: made once, with the project's people; a second call answers the same. */
    private Object group(Backend.Req req) {
        JsonObject project = project(req, "project_id");
        JsonObject user = req.user();
        if (!related(project, user) && !isOwner(project, user)) {
            throw new Backend.Fail(403, "只有项目成员可以发起群聊");
        }
        JsonObject group = project.has("group_id") ? store.get(Chat.GROUPS, str(project, "group_id")) : null;
        if (group == null) {
            List<String> people = chatUsers(project);
            if (people.size() < 3) {
                throw new Backend.Fail(422, "群聊必须要人数达到3人或3人以上");
            }
            group = Chat.createGroup(store, str(project, "name"), people);
            group.addProperty("type", "project");
            group.addProperty("project_id", str(project, "id"));
            group.addProperty("company_id", str(project, "company_id"));
            group.addProperty("owner_id", str(user, "id"));
            group.addProperty("created_at", Backend.now());
            project.addProperty("group_id", str(group, "id"));
            for (String userId : people) {
                Chat.send(store, userId, "RC:CmdMsg", Org.command("newPrjGroup", obj("id", str(group, "id"))));
            }
        }
        return obj("id", str(group, "id"), "name", str(group, "name"));
    }

    // ---- the owner ----

    private Object bind(Backend.Req req) {
        JsonObject project = project(req, "project_id");
        JsonObject user = req.user();
        String mobile = str(req.wrapped("project"), "mobile_number");
        if (mobile == null || !mobile.matches("1\\d{10}")) {
            throw new Backend.Fail(422, "手机号码格式不正确");
        }
        if (project.get("is_bundled").getAsBoolean()) {
            throw new Backend.Fail(422, "该项目已关联业主");
        }
        if (isEmpty(str(project, "customer_name"))) {
            throw new Backend.Fail(422, "请先填写业主姓名");
        }
        project.addProperty("customer_mobile", mobile);
        project.addProperty("is_bundled", true);
        project.addProperty("bound_at", Backend.now());
        touch(project, user);
        return view(project, user);
    }

    // ---- house styles (the platform's list, made once) ----

    List<JsonObject> houseStyles() {
        if (store.table("house_styles").isEmpty()) {
            for (String name : new String[] {"现代简约", "北欧", "新中式", "欧式", "美式", "地中海", "日式", "田园", "混搭"}) {
                store.insert("house_styles", obj("name", name));
            }
        }
        return new ArrayList<>(store.table("house_styles").values());
    }

    // ---- small helpers ----

    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            if (value == null) {
                o.add(key, JsonNull.INSTANCE);
            } else if (value instanceof JsonElement) {
                o.add(key, (JsonElement) value);
            } else if (value instanceof Number) {
                o.addProperty(key, (Number) value);
            } else if (value instanceof Boolean) {
                o.addProperty(key, (Boolean) value);
            } else {
                o.addProperty(key, value.toString());
            }
        }
        return o;
    }

    static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String nvl(String s) {
        return s == null ? "" : s;
    }

    static boolean contains(String[] all, String one) {
        for (String s : all) {
            if (s.equals(one)) {
                return true;
            }
        }
        return false;
    }

    /** A "yyyy-MM-dd" date (the leading part of a longer stamp too), or null. */
    static LocalDate date(String value) {
        if (value == null || value.length() < 10) {
            return null;
        }
        try {
            return LocalDate.parse(value.substring(0, 10));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A stored stamp (Backend.DATE_FORMAT) as "yyyy-MM-dd HH:mm", for the answers shown raw. */
    static String shortDate(String stamp) {
        try {
            Date date = new SimpleDateFormat(Backend.DATE_FORMAT).parse(stamp);
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
        } catch (ParseException | NullPointerException e) {
            return nvl(stamp);
        }
    }

    static List<String> splitUrls(String urls) {
        List<String> list = new ArrayList<>();
        if (urls != null) {
            for (String url : urls.split(",")) {
                if (!url.trim().isEmpty()) {
                    list.add(url.trim());
                }
            }
        }
        return list;
    }

    static String utf8(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
