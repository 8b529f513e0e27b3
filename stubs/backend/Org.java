/*
 * Backend replacement (see Backend): the organisation — a company's department tree, its employees
 * (company users), roles and chat groups — and the message category lists.
 *
 * Tables: "departments" {company_id, parent_id ("" for the root, which is named after the company),
 * name, description}; "company_users" {company_id, user_id (the platform user, once there is one),
 * name, mobile_number, department_id, role_id, gender, manager_mode, status, admin, created_at};
 * "roles" {company_id, name, ...}; "messages" {user_id, category, created_at, ...the row's keys}.
 * An employee's "id" is the company user id, its "uniq_id" the platform user id (its chat id).
 * Other modules add message rows with Org.recordMessage(store, userId, category, json).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static backend.Store.str;

class Org {

    static final String DEPARTMENTS = "departments";
    static final String STAFF = "company_users";
    static final String ROLES = "roles";
    static final String MESSAGES = "messages";
    /** The message categories, as the last part of the list paths (api/v1/messages/<category>). */
    static final String[] CATEGORIES = {"company", "users", "system", "attachments", "journals", "checks", "images"};
    /** The roles a company starts with when it has none: name, alias_name, category. */
    private static final String[][] DEFAULT_ROLES = {
            {"总经理", "manager", "1"}, {"项目经理", "project_manager", "2"}, {"设计师", "designer", "2"},
            {"工长", "foreman", "2"}, {"质检员", "project_checker", "2"}, {"业务员", "salesman", "3"},
            {"员工", "staff", "3"}};

    private final Store store;

    Org(Backend backend) {
        this.store = backend.store;

        // ---- departments ----
        backend.route("GET", "api/v1/companies/:company_id/departments", req -> {
            String companyId = myCompany(req);
            return tree(root(store, companyId));
        });
        backend.route("POST", "api/v1/companies/:company_id/departments", req -> {
            String companyId = myCompany(req);
            checkManager(req, companyId);
            JsonObject form = req.wrapped("department");
            JsonObject parent = department(companyId, nonEmpty(str(form, "parent_id"), str(root(store, companyId), "id")));
            String name = checkName(companyId, str(form, "name"), str(parent, "id"), null);
            JsonObject dept = new JsonObject();
            dept.addProperty("company_id", companyId);
            dept.addProperty("parent_id", str(parent, "id"));
            dept.addProperty("name", name);
            dept.addProperty("description", nvl(str(form, "description")));
            dept.addProperty("created_at", Backend.now());
            store.insert(DEPARTMENTS, dept);
            return obj("id", str(dept, "id"));
        });
        backend.route("PUT", "api/v1/departments/:id", req -> {
            String companyId = myCompany(req);
            checkManager(req, companyId);
            JsonObject dept = department(companyId, req.param("id"));
            JsonObject form = req.wrapped("department");
            String parentId = str(form, "parent_id");
            boolean isRoot = isEmpty(str(dept, "parent_id"));
            if (!isRoot && !isEmpty(parentId) && !parentId.equals(str(dept, "parent_id"))) {
                JsonObject parent = department(companyId, parentId);
                for (JsonObject p = parent; p != null; p = parentOf(p)) {
                    if (str(p, "id").equals(str(dept, "id"))) {
                        throw new Backend.Fail(422, "不能移动到自己或下级部门之下");
                    }
                }
                dept.addProperty("parent_id", str(parent, "id"));
            }
            if (form.has("name")) {
                dept.addProperty("name", checkName(companyId, str(form, "name"), str(dept, "parent_id"), str(dept, "id")));
            }
            if (form.has("description")) {
                dept.addProperty("description", nvl(str(form, "description")));
            }
            return tree(dept);
        });
        backend.route("DELETE", "api/v1/departments/:id", req -> {
            String companyId = myCompany(req);
            checkManager(req, companyId);
            JsonObject dept = department(companyId, req.param("id"));
            if (isEmpty(str(dept, "parent_id"))) {
                throw new Backend.Fail(422, "不能删除根部门");
            }
            if (!children(dept).isEmpty()) {
                throw new Backend.Fail(422, "请先删除该部门下的子部门");
            }
            if (!store.find(STAFF, cu -> str(dept, "id").equals(str(cu, "department_id")) && listed(cu)).isEmpty()) {
                throw new Backend.Fail(422, "请先移出该部门下的员工");
            }
            store.table(DEPARTMENTS).remove(dept.get("id").getAsInt());
            return obj("id", str(dept, "id"));
        });

        // ---- employees ----
        backend.route("GET", "api/v1/p/users", req -> {
            JsonObject cu = staffOf(store, req.user());
            if (cu == null) {
                throw new Backend.Fail(403, "请先加入企业");
            }
            String companyId = str(cu, "company_id");
            if (req.param("company_id") != null && !req.param("company_id").isEmpty() && !companyId.equals(req.param("company_id"))) {
                throw new Backend.Fail(403, "无权查看该企业");
            }
            if ("project".equals(req.param("src"))) {
                return roleMembers(companyId, req.param("role_id"));
            }
            JsonArray users = new JsonArray();
            for (JsonObject staff : store.find(STAFF, s -> companyId.equals(str(s, "company_id")) && listed(s))) {
                users.add(employee(staff));
            }
            return obj("users", users);
        });
        backend.route("POST", "api/v1/companies/:company_id/users", this::addUser);
        backend.route("PUT", "api/v1/p/users/:id", req -> {
            String companyId = myCompany(req);
            checkManager(req, companyId);
            JsonObject staff = staff(companyId, req.param("id"));
            JsonObject form = req.wrapped("user");
            String name = str(form, "name");
            if (form.has("name")) {
                if (isEmpty(name)) {
                    throw new Backend.Fail(422, "真实姓名不能为空");
                }
                staff.addProperty("name", name);
            }
            String mobile = str(form, "mobile_number");
            if (!isEmpty(mobile) && !mobile.equals(mobileOf(staff))) {
                if (store.get("users", str(staff, "user_id")) != null && active(staff)) {
                    throw new Backend.Fail(422, "已激活员工的手机号不能修改");
                }
                checkMobile(companyId, mobile, str(staff, "id"));
                staff.addProperty("mobile_number", mobile);
                JsonObject user = store.first("users", u -> mobile.equals(str(u, "mobile_number")));
                if (user == null) {
                    staff.remove("user_id");
                } else {
                    staff.addProperty("user_id", str(user, "id"));
                }
            }
            List<String> groupsLeft = Chat.groupsOf(store, str(staff, "user_id"));
            java.util.Set<String> rights = Companies.permissions(store, staff);
            if (!isEmpty(str(form, "department_id"))) {
                staff.addProperty("department_id", str(department(companyId, str(form, "department_id")), "id"));
            }
            if (!isEmpty(str(form, "role_id"))) {
                staff.addProperty("role_id", str(role(companyId, str(form, "role_id")), "id"));
            }
            if (form.has("gender")) {
                staff.addProperty("gender", intOf(str(form, "gender"), 1));
            }
            if (form.has("manager_mode")) {
                staff.addProperty("manager_mode", intOf(str(form, "manager_mode"), 0));
            }
            if (str(staff, "user_id") != null) {
                groupsLeft.removeAll(Chat.groupsOf(store, str(staff, "user_id")));
                Chat.leaveGroups(store, str(staff, "user_id"), groupsLeft);
                Chat.send(store, str(staff, "user_id"), "RC:CmdMsg", command("updateUsr", new JsonObject()));
                if (!rights.equals(Companies.permissions(store, staff))) {
                    Chat.send(store, str(staff, "user_id"), "RC:CmdMsg", command("updateAuth", new JsonObject()));
                }
            }
            return employee(staff);
        });
        backend.route("DELETE", "api/v1/p/users/:id", req -> {
            String companyId = myCompany(req);
            checkManager(req, companyId);
            JsonObject staff = staff(companyId, req.param("id"));
            if (str(staff, "id").equals(str(staffOf(store, req.user()), "id"))) {
                throw new Backend.Fail(422, "不能删除自己");
            }
            if (bool(staff, "admin")) {
                throw new Backend.Fail(422, "不能删除企业管理员");
            }
            // the record stays (projects and records name it), out of every list
            staff.addProperty("status", "disabled");
            staff.addProperty("disabled", true);
            staff.addProperty("ended", "deleted");
            staff.addProperty("ended_at", Backend.now());
            if (str(staff, "user_id") != null) {
                Chat.send(store, str(staff, "user_id"), "RC:CmdMsg", command("delCUser", obj("id", str(staff, "id"))));
            }
            return obj("id", str(staff, "id"));
        });
        backend.route("GET", "api/v1/company_users", req -> {
            JsonObject me = staffOf(store, req.user());
            if (me == null) {
                throw new Backend.Fail(403, "请先加入企业");
            }
            String companyId = str(me, "company_id");
            List<String> depts = null;
            if (!isEmpty(req.param("department_id"))) {
                JsonObject dept = department(companyId, req.param("department_id"));
                depts = "all".equals(req.param("dept")) ? subtree(dept) : Collections.singletonList(str(dept, "id"));
            }
            String status = req.param("status");
            boolean auditing = "auditing".equals(status);
            if (auditing) {
                checkManager(req, companyId);
            }
            List<String> inDepts = depts;
            List<JsonObject> found = store.find(STAFF, s -> companyId.equals(str(s, "company_id"))
                    && (inDepts == null || inDepts.contains(str(s, "department_id")))
                    && (auditing ? "auditing".equals(str(s, "status")) : listed(s)));
            Collections.reverse(found);
            JsonArray users = new JsonArray();
            for (JsonObject staff : page(found, req)) {
                users.add(employee(staff));
            }
            JsonObject answer = obj("users", users);
            answer.addProperty("total", found.size());
            return answer;
        });
        backend.route("POST", "api/v1/company_users/:id/approve", req -> {
            JsonObject me = staffOf(store, req.user());
            String companyId = me == null ? null : str(me, "company_id");
            checkManager(req, companyId);
            JsonObject staff = staff(companyId, req.param("id"));
            if (!"auditing".equals(str(staff, "status"))) {
                throw new Backend.Fail(422, "该申请已处理");
            }
            boolean yes = "yes".equals(req.param("status"));
            staff.addProperty("status", yes ? "active" : "rejected");
            staff.addProperty("audited_at", Backend.now());
            if (str(staff, "user_id") != null) {
                JsonObject data = new JsonObject();
                data.addProperty("new_join_user", true);
                data.addProperty("result", yes ? "yes" : "no");
                Chat.send(store, str(staff, "user_id"), "RC:CmdMsg", command("auditUsrResult", data));
            }
            if (yes) {
                JsonObject view = employee(staff);
                view.addProperty("new_join_user", false);
                for (JsonObject colleague : store.find(STAFF, s -> companyId.equals(str(s, "company_id")) && listed(s))) {
                    if (str(colleague, "user_id") != null && colleague != staff) {
                        Chat.send(store, str(colleague, "user_id"), "RC:CmdMsg", command("auditUsrResult", view));
                    }
                }
            }
            return employee(staff);
        });

        // ---- roles ----
        backend.route("GET", "api/v1/companies/:company_id/roles", req -> {
            String companyId = myCompany(req);
            boolean noSuper = "1".equals(req.param("nosuper"));
            JsonArray roles = new JsonArray();
            for (JsonObject role : roles(store, companyId)) {
                if (noSuper && intOf(str(role, "superuser"), 0) == 1) {
                    continue;
                }
                roles.add(roleView(role));
            }
            return obj("roles", roles);
        });

        // ---- chat groups ----
        backend.route("GET", "api/v1/groups", req -> {
            JsonObject user = req.user();
            String userId = str(user, "id");
            JsonArray groups = new JsonArray();
            if ("project".equals(req.param("type"))) {
                JsonArray owners = new JsonArray();
                for (JsonObject group : store.find(Chat.GROUPS, g -> "project".equals(str(g, "type"))
                        && Chat.groupMembers(store, str(g, "id")).contains(userId))) {
                    groups.add(obj("id", str(group, "id"), "name", str(group, "name")));
                    JsonObject project = store.get("projects", str(group, "project_id"));
                    JsonObject owner = project == null || !bool(project, "is_bundled") ? null
                            : store.first("users", u -> str(project, "customer_mobile").equals(str(u, "mobile_number")));
                    if (owner != null) {
                        owners.add(obj("id", str(owner, "id"), "head_image", nvl(str(owner, "head_image")),
                                "customer_name", nvl(str(project, "customer_name")), "uniq_id", str(owner, "id"),
                                "mobile_number", str(owner, "mobile_number")));
                    }
                }
                JsonObject answer = obj("groups", groups);
                answer.add("users", owners);
                return answer;
            }
            JsonObject me = staffOf(store, user);
            if (me != null) {
                // the departments the user belongs to: their own and the ones above it
                JsonObject dept = store.get(DEPARTMENTS, str(me, "department_id"));
                if (dept == null) {
                    dept = root(store, str(me, "company_id"));
                }
                List<JsonObject> chain = new ArrayList<>();
                for (JsonObject d = dept; d != null; d = parentOf(d)) {
                    chain.add(0, d);
                }
                for (JsonObject d : chain) {
                    groups.add(obj("id", str(d, "id"), "name", str(d, "name")));
                }
            }
            // and the other chat groups the user is in (not the project ones: type=project lists those)
            for (JsonObject group : store.find(Chat.GROUPS, g -> !"project".equals(str(g, "type"))
                    && Chat.groupMembers(store, str(g, "id")).contains(userId))) {
                groups.add(obj("id", str(group, "id"), "name", str(group, "name")));
            }
            return obj("groups", groups);
        });

        // ---- message lists ----
        backend.route("GET", "api/v1/messages/:category", req -> {
            String userId = str(req.user(), "id");
            String category = req.param("category");
            boolean common = "common".equals(category);
            if (!common && !java.util.Arrays.asList(CATEGORIES).contains(category)) {
                throw new Backend.Fail(404, "no message list " + category);
            }
            List<JsonObject> found = store.find(MESSAGES, m -> userId.equals(str(m, "user_id"))
                    && (common || category.equals(str(m, "category"))));
            Collections.reverse(found);
            JsonArray messages = new JsonArray();
            for (JsonObject m : page(found, req)) {
                JsonObject out = m.deepCopy();
                out.remove("user_id");
                if (!common) {
                    out.remove("category");
                }
                messages.add(out);
            }
            JsonObject answer = obj("messages", messages);
            answer.addProperty("total", found.size());
            return answer;
        });
    }

    /**
     * Adds a row to a user's message list of a category (company 公告通知, users 人员变更, system 系统消息,
     * attachments 工程附件, journals 项目说说, checks 工程验收, images 工程图片) with the keys its list
     * shows; "created_at" is set to now when the row has none. Lists show the newest first.
     */
    static JsonObject recordMessage(Store store, String userId, String category, JsonObject json) {
        JsonObject row = json.deepCopy();
        row.addProperty("user_id", userId);
        row.addProperty("category", category);
        if (!row.has("created_at")) {
            row.addProperty("created_at", Backend.now());
        }
        return store.insert(MESSAGES, row);
    }

    // ---- employees ----

    /** POST companies/:company_id/users: a manager adds an employee by mobile; without one the caller applies to join. */
    private Object addUser(Backend.Req req) {
        JsonObject user = req.user();
        String companyId = req.param("company_id");
        JsonObject company = store.get("companies", companyId);
        if (company == null || bool(company, "deleted")) {
            throw new Backend.Fail(404, "企业不存在");
        }
        JsonObject form = req.wrapped("user");
        String name = str(form, "name");
        if (isEmpty(name)) {
            throw new Backend.Fail(422, "真实姓名不能为空");
        }
        String mobile = str(form, "mobile_number");
        JsonObject staff = new JsonObject();
        staff.addProperty("company_id", companyId);
        staff.addProperty("name", name);
        if (isEmpty(mobile)) {
            // the caller applies to join; a manager approves it (company_users/:id/approve)
            if (staffOf(store, user) != null) {
                throw new Backend.Fail(422, "您已加入企业");
            }
            String userId = str(user, "id");
            for (JsonObject old : store.find(STAFF, s -> userId.equals(str(s, "user_id")) && "auditing".equals(str(s, "status")))) {
                store.table(STAFF).remove(old.get("id").getAsInt());
            }
            staff.addProperty("user_id", userId);
            staff.addProperty("mobile_number", str(user, "mobile_number"));
            staff.addProperty("status", "auditing");
        } else {
            checkManager(req, companyId);
            if (!mobile.matches("1\\d{10}")) {
                throw new Backend.Fail(422, "请输入正确的手机号");
            }
            checkMobile(companyId, mobile, null);
            JsonObject invited = store.first("users", u -> mobile.equals(str(u, "mobile_number")));
            if (invited != null && staffOf(store, invited) != null) {
                throw new Backend.Fail(422, "该手机号已加入其他企业");
            }
            staff.addProperty("mobile_number", mobile);
            if (invited != null) {
                staff.addProperty("user_id", str(invited, "id"));
            }
            staff.addProperty("status", "unactivated");
            staff.addProperty("invited_by", str(staffOf(store, user), "id"));
        }
        String deptId = str(form, "department_id");
        staff.addProperty("department_id", str(isEmpty(deptId) ? root(store, companyId) : department(companyId, deptId), "id"));
        if (!isEmpty(str(form, "role_id"))) {
            staff.addProperty("role_id", str(role(companyId, str(form, "role_id")), "id"));
        } else if (!isEmpty(mobile)) {
            throw new Backend.Fail(422, "请选择职务");
        }
        staff.addProperty("gender", intOf(str(form, "gender"), 1));
        staff.addProperty("manager_mode", intOf(str(form, "manager_mode"), 0));
        staff.addProperty("admin", false);
        staff.addProperty("created_at", Backend.now());
        store.insert(STAFF, staff);
        if (!isEmpty(mobile) && str(staff, "user_id") != null) {
            Chat.send(store, str(staff, "user_id"), "RC:CmdMsg", command("createUsr", obj("id", str(staff, "id"))));
        }
        if (isEmpty(mobile)) {
            // the managers get a card that opens the applications
            JsonObject view = employee(staff);
            JsonObject card = obj("content", name + "申请加入企业", "department", view.get("department").getAsString(),
                    "role", view.get("role").getAsString(), "id", str(staff, "id"));
            for (JsonObject manager : store.find(STAFF, s -> companyId.equals(str(s, "company_id")) && listed(s))) {
                if (str(manager, "user_id") != null && isManager(store, manager)) {
                    Chat.send(store, str(manager, "user_id"), "CalbeLio:JoinMsg", obj("content", card));
                }
            }
        }
        return obj("id", str(staff, "id"));
    }

    /** The keys of the app's Employee. */
    JsonObject employee(JsonObject staff) {
        JsonObject user = userOf(store, staff);
        JsonObject dept = store.get(DEPARTMENTS, str(staff, "department_id"));
        JsonObject role = store.get(ROLES, str(staff, "role_id"));
        JsonObject e = new JsonObject();
        e.addProperty("id", str(staff, "id"));
        e.addProperty("company_user_id", str(staff, "id"));
        e.addProperty("name", nvl(str(staff, "name")));
        e.addProperty("nickname", user == null ? "" : nvl(str(user, "nickname")));
        e.addProperty("mobile_number", mobileOf(staff));
        e.addProperty("head_image", user == null ? "" : nvl(str(user, "head_image")));
        e.addProperty("uniq_id", user == null ? "" : str(user, "id"));
        e.addProperty("department", dept == null ? "" : str(dept, "name"));
        e.addProperty("department_id", dept == null ? "" : str(dept, "id"));
        e.addProperty("role", role == null ? nvl(str(staff, "role")) : str(role, "name"));
        e.addProperty("role_id", role == null ? "" : str(role, "id"));
        e.addProperty("gender", intOf(str(staff, "gender"), user == null ? 1 : intOf(str(user, "gender"), 1)));
        e.addProperty("intro", user == null ? "" : nvl(str(user, "intro")));
        e.addProperty("manager_mode", intOf(str(staff, "manager_mode"), 0));
        e.addProperty("admin", bool(staff, "admin"));
        e.addProperty("active", user != null && active(staff));
        e.addProperty("created_at", nvl(str(staff, "created_at")));
        return e;
    }

    /** getRoleMembers: the company's people of a role, grouped by department name. */
    private JsonObject roleMembers(String companyId, String roleId) {
        Map<String, JsonArray> byDept = new LinkedHashMap<>();
        for (JsonObject staff : store.find(STAFF, s -> companyId.equals(str(s, "company_id")) && listed(s)
                && (isEmpty(roleId) || roleId.equals(str(s, "role_id"))))) {
            JsonObject e = employee(staff);
            byDept.computeIfAbsent(e.get("department").getAsString(), k -> new JsonArray()).add(e);
        }
        JsonObject answer = new JsonObject();
        byDept.forEach(answer::add);
        return answer;
    }

    // ---- the caller and the company ----

    /** The caller's company (the path's or body's company_id must be it); 403 without one. */
    private String myCompany(Backend.Req req) {
        JsonObject cu = staffOf(store, req.user());
        if (cu == null) {
            throw new Backend.Fail(403, "请先加入企业");
        }
        String companyId = str(cu, "company_id");
        String asked = req.param("company_id");
        if (!isEmpty(asked) && !companyId.equals(asked)) {
            throw new Backend.Fail(403, "无权操作该企业");
        }
        return companyId;
    }

    /** Organisation changes need the operate_departments_users right (the admin holds every right). */
    private void checkManager(Backend.Req req, String companyId) {
        JsonObject cu = staffOf(store, req.user());
        if (cu == null || !str(cu, "company_id").equals(companyId) || !isManager(store, cu)) {
            throw new Backend.Fail(403, "没有权限");
        }
    }

    static boolean isManager(Store store, JsonObject cu) {
        return Companies.permissions(store, cu).contains("operate_departments_users");
    }

    /** The user's company-user record that counts (not waiting, refused or disabled), or null. */
    static JsonObject staffOf(Store store, JsonObject user) {
        String userId = str(user, "id");
        JsonObject cu = store.first(STAFF, s -> userId.equals(str(s, "user_id")) && listed(s));
        if (cu == null && str(user, "mobile_number") != null) {
            // an employee added by mobile before the account existed: link it now
            cu = store.first(STAFF, s -> str(s, "user_id") == null && listed(s)
                    && str(user, "mobile_number").equals(str(s, "mobile_number")));
            if (cu != null) {
                cu.addProperty("user_id", userId);
            }
        }
        return cu;
    }

    /** Shown in the company's lists: neither waiting for approval, refused nor disabled. */
    static boolean listed(JsonObject cu) {
        String status = str(cu, "status");
        return !bool(cu, "disabled") && !"auditing".equals(status) && !"rejected".equals(status) && !"disabled".equals(status);
    }

    /** Activated: the person has confirmed the invitation (or joined and was approved). */
    private static boolean active(JsonObject cu) {
        return listed(cu) && !"unactivated".equals(str(cu, "status"));
    }

    static JsonObject userOf(Store store, JsonObject staff) {
        return store.get("users", str(staff, "user_id"));
    }

    private String mobileOf(JsonObject staff) {
        JsonObject user = userOf(store, staff);
        return user != null ? str(user, "mobile_number") : nvl(str(staff, "mobile_number"));
    }

    private void checkMobile(String companyId, String mobile, String exceptId) {
        for (JsonObject s : store.find(STAFF, s -> companyId.equals(str(s, "company_id")) && listed(s))) {
            if (mobile.equals(mobileOf(s)) && !str(s, "id").equals(exceptId)) {
                throw new Backend.Fail(422, "该手机号已是本企业员工");
            }
        }
    }

    private JsonObject staff(String companyId, String id) {
        JsonObject staff = store.get(STAFF, id);
        if (staff == null || !str(staff, "company_id").equals(companyId)
                || !(listed(staff) || "auditing".equals(str(staff, "status")))) {
            throw new Backend.Fail(404, "员工不存在");
        }
        return staff;
    }

    // ---- departments ----

    /** The company's root department (named after the company), made when there is none. */
    static JsonObject root(Store store, String companyId) {
        JsonObject root = store.first(DEPARTMENTS, d -> companyId.equals(str(d, "company_id")) && isEmpty(str(d, "parent_id")));
        if (root == null) {
            JsonObject company = store.get("companies", companyId);
            root = new JsonObject();
            root.addProperty("company_id", companyId);
            root.addProperty("parent_id", "");
            root.addProperty("name", company == null ? "" : nonEmpty(str(company, "name"), ""));
            root.addProperty("description", "");
            root.addProperty("created_at", Backend.now());
            store.insert(DEPARTMENTS, root);
        }
        return root;
    }

    private JsonObject department(String companyId, String id) {
        JsonObject dept = store.get(DEPARTMENTS, id);
        if (dept == null || !str(dept, "company_id").equals(companyId)) {
            throw new Backend.Fail(404, "部门不存在");
        }
        return dept;
    }

    private JsonObject parentOf(JsonObject dept) {
        return isEmpty(str(dept, "parent_id")) ? null : store.get(DEPARTMENTS, str(dept, "parent_id"));
    }

    private List<JsonObject> children(JsonObject dept) {
        return children(store, str(dept, "id"));
    }

    private static List<JsonObject> children(Store store, String deptId) {
        return store.find(DEPARTMENTS, d -> deptId.equals(str(d, "parent_id")));
    }

    private List<String> subtree(JsonObject dept) {
        return subtree(store, str(dept, "id"));
    }

    private static List<String> subtree(Store store, String deptId) {
        List<String> ids = new ArrayList<>();
        ids.add(deptId);
        for (int i = 0; i < ids.size(); i++) {
            for (JsonObject child : children(store, ids.get(i))) {
                ids.add(str(child, "id"));
            }
        }
        return ids;
    }

    /** The company users in a department and the departments under it (a department's chat group). */
    static List<JsonObject> membersUnder(Store store, String deptId) {
        List<String> depts = subtree(store, deptId);
        return store.find(STAFF, s -> depts.contains(str(s, "department_id")) && listed(s) && str(s, "user_id") != null);
    }

    private String checkName(String companyId, String name, String parentId, String exceptId) {
        if (isEmpty(name) || name.trim().isEmpty()) {
            throw new Backend.Fail(422, "部门名称不能为空");
        }
        String trimmed = name.trim();
        if (store.first(DEPARTMENTS, d -> companyId.equals(str(d, "company_id")) && parentId.equals(str(d, "parent_id"))
                && trimmed.equals(str(d, "name")) && !str(d, "id").equals(exceptId)) != null) {
            throw new Backend.Fail(422, "已有同名部门");
        }
        return trimmed;
    }

    /** The keys of the app's OrgInfo: the department, its people (userList) and sub-departments. */
    private JsonObject tree(JsonObject dept) {
        JsonObject org = new JsonObject();
        org.addProperty("id", str(dept, "id"));
        org.addProperty("name", str(dept, "name"));
        org.addProperty("description", nvl(str(dept, "description")));
        org.addProperty("parent_id", nvl(str(dept, "parent_id")));
        JsonArray people = new JsonArray();
        for (JsonObject staff : store.find(STAFF, s -> str(dept, "id").equals(str(s, "department_id")) && listed(s))) {
            people.add(employee(staff));
        }
        org.add("userList", people);
        JsonArray children = new JsonArray();
        int count = people.size();
        for (JsonObject child : children(dept)) {
            JsonObject sub = tree(child);
            count += sub.get("users").getAsInt();
            children.add(sub);
        }
        org.addProperty("users", count);
        org.add("children", children);
        return org;
    }

    // ---- roles ----

    /** The company's roles; a company without any gets the usual ones. */
    static List<JsonObject> roles(Store store, String companyId) {
        List<JsonObject> roles = store.find(ROLES, r -> companyId.equals(str(r, "company_id")));
        if (roles.isEmpty()) {
            for (String[] r : DEFAULT_ROLES) {
                JsonObject role = new JsonObject();
                role.addProperty("company_id", companyId);
                role.addProperty("name", r[0]);
                role.addProperty("role_name", r[1]);
                role.addProperty("alias_name", r[0]);
                role.addProperty("description", "");
                role.addProperty("category", Integer.parseInt(r[2]));
                role.addProperty("superuser", 0);
                role.addProperty("allow_modify", true);
                role.addProperty("allow_disable", true);
                role.addProperty("disabled", false);
                role.addProperty("parent_role_id", "");
                roles.add(store.insert(ROLES, role));
            }
        }
        return roles;
    }

    private JsonObject role(String companyId, String id) {
        roles(store, companyId);
        JsonObject role = store.get(ROLES, id);
        if (role == null || !str(role, "company_id").equals(companyId)) {
            throw new Backend.Fail(404, "职务不存在");
        }
        return role;
    }

    /** The keys of the app's RoleInfo. */
    private static JsonObject roleView(JsonObject role) {
        JsonObject r = new JsonObject();
        r.addProperty("id", str(role, "id"));
        r.addProperty("name", nvl(str(role, "name")));
        r.addProperty("description", nvl(str(role, "description")));
        r.addProperty("category", intOf(str(role, "category"), 0));
        r.addProperty("alias_name", nvl(str(role, "alias_name")));
        r.addProperty("role_name", nvl(str(role, "role_name")));
        r.addProperty("superuser", intOf(str(role, "superuser"), 0));
        r.addProperty("allow_modify", !role.has("allow_modify") || bool(role, "allow_modify"));
        r.addProperty("allow_disable", !role.has("allow_disable") || bool(role, "allow_disable"));
        r.addProperty("disabled", bool(role, "disabled"));
        r.addProperty("parent_role_id", nvl(str(role, "parent_role_id")));
        return r;
    }

    // ---- small helpers ----

    /** One page (page from 1, per_page, default 10) of a list. */
    static List<JsonObject> page(List<JsonObject> all, Backend.Req req) {
        int page = Math.max(1, intOf(req.param("page"), 1));
        int perPage = Math.max(1, intOf(req.param("per_page"), 10));
        int from = Math.min(all.size(), (page - 1) * perPage);
        return all.subList(from, Math.min(all.size(), from + perPage));
    }

    static JsonObject command(String name, JsonObject data) {
        JsonObject cmd = new JsonObject();
        cmd.addProperty("name", name);
        cmd.addProperty("data", data.toString());
        return cmd;
    }

    static JsonObject obj(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    static JsonObject obj(String... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            o.addProperty(keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    static boolean bool(JsonObject o, String key) {
        String value = str(o, key);
        return "true".equals(value) || "1".equals(value);
    }

    static int intOf(String value, int fallback) {
        try {
            return value == null || value.isEmpty() ? fallback : (int) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    static String nvl(String s) {
        return s == null ? "" : s;
    }

    static String nonEmpty(String s, String fallback) {
        return isEmpty(s) ? fallback : s;
    }
}
