/*
 * Backend replacement (see Backend): companies — creating one (its creator becomes its admin), the
 * company code search, the company's page, settings and deletion, certification, and a person's own
 * membership: accepting or refusing an invitation, and quitting.
 *
 * Tables: "companies" {name, shortname, contact, address, addr_province, addr_city, coordinate,
 * logo_url, uuid (the 6-digit company code the join dialog asks for), status (1 uncertified,
 * 2 reviewing, 3 certified, 4 failed), owner_id (the creator's user id), certify {...}, deleted,
 * created_at}. Departments, company users and roles are Org's tables; a membership's status is
 * "auditing" (applied, waiting for approval), "unactivated" (added by a manager, not yet accepted),
 * "active", "rejected" or "disabled" (quit, refused or the company was deleted).
 *
 * For the app side: the other company calls are served elsewhere, on the paths ProjectRestClient
 * builds — Org: POST api/v1/companies/:company_id/users (join without mobile_number, manager adds
 * with one), listUsers = GET api/v1/company_users?company_id&status=auditing&page&per_page →
 * {users:[{id, name, gender, department, role, mobile_number, created_at, ...}], total},
 * approveUser = POST api/v1/company_users/:id/approve with status=yes|no; ProjectParts: shares and
 * statistics. Certification is reviewed by the platform, not the app: POST
 * api/v1/companies/:company_id/certify/review {result: pass|fail} (no token).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static backend.Org.bool;
import static backend.Org.intOf;
import static backend.Org.isEmpty;
import static backend.Org.nvl;
import static backend.Store.str;

class Companies {

    static final String COMPANIES = "companies";

    /** Every permission the app checks (util.Permissions); a company's admin holds them all. */
    static final String[] ALL_PERMISSIONS = {"company_settings", "operate_departments_users", "operate_roles",
            "show_my_projects", "create_project", "submit_project", "update_project", "update_project_duration",
            "assign_project_users", "delete_project_attachments", "upload_project_images", "delete_project_images",
            "operate_company_tech", "operate_check_nodes", "audit_project", "operate_checkins",
            "operate_client_services", "operate_company_announce", "upload_project_attachments",
            "delete_all_projects_images", "delete_all_project_attachments", "assign_all_projects_users",
            "assign_department_projects_users", "update_all_projects_duration", "update_all_project",
            "show_department_projects", "show_all_projects", "update_department_project",
            "update_department_projects_duration", "delete_department_project_attachments",
            "delete_department_projects_images", "show_customers"};

    private static final String[] PROJECT_WORK = {"show_my_projects", "upload_project_images",
            "upload_project_attachments"};
    private static final String[] PROJECT_LEAD = {"show_my_projects", "show_department_projects", "create_project",
            "submit_project", "update_project", "update_project_duration", "assign_project_users",
            "upload_project_images", "delete_project_images", "upload_project_attachments",
            "delete_project_attachments", "show_customers"};
    private static final String[] PROJECT_DESIGN = {"show_my_projects", "create_project", "submit_project",
            "update_project", "upload_project_images", "delete_project_images", "upload_project_attachments",
            "delete_project_attachments", "show_customers"};

    /** The certification choices: company size and business mode (the app sends the index). */
    static final String[] USER_AMOUNTS = {"1-20人", "21-50人", "51-100人", "101-500人", "500人以上"};
    static final String[] BIZ_MODES = {"家装", "公装", "家装和公装", "软装", "其他"};

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Store store;

    Companies(Backend backend) {
        this.store = backend.store;

        backend.route("POST", "api/v1/companies", this::create);
        backend.route("GET", "api/v1/companies", req -> {
            req.user();
            String code = req.param("en") == null ? "" : req.param("en").trim();
            JsonObject company = store.first(COMPANIES, c -> !bool(c, "deleted") && code.equals(str(c, "uuid")));
            if (company == null) {
                throw new Backend.Fail(404, "企业号不存在");
            }
            String companyId = str(company, "id");
            JsonObject answer = Org.obj("id", companyId, "name", str(company, "name"),
                    "shortname", str(company, "shortname"), "uuid", str(company, "uuid"),
                    "logo_url", nvl(str(company, "logo_url")));
            JsonArray departments = new JsonArray();
            List<String> order = new ArrayList<>();
            order.add(str(Org.root(store, companyId), "id"));
            for (int i = 0; i < order.size(); i++) {
                JsonObject dept = store.get(Org.DEPARTMENTS, order.get(i));
                departments.add(pair(str(dept, "name"), str(dept, "id")));
                String parent = order.get(i);
                for (JsonObject child : store.find(Org.DEPARTMENTS, d -> parent.equals(str(d, "parent_id")))) {
                    order.add(str(child, "id"));
                }
            }
            JsonArray roles = new JsonArray();
            for (JsonObject role : Org.roles(store, companyId)) {
                if (intOf(str(role, "superuser"), 0) != 1 && !bool(role, "disabled")) {
                    roles.add(pair(str(role, "name"), str(role, "id")));
                }
            }
            answer.add("departments", departments);
            answer.add("roles", roles);
            return answer;
        });
        backend.route("GET", "api/v1/current_company", req -> {
            JsonObject cu = Org.staffOf(store, req.user());
            if (cu == null) {
                throw new Backend.Fail(404, "您还没有加入企业");
            }
            return view(store.get(COMPANIES, str(cu, "company_id")));
        });
        backend.route("GET", "api/v1/companies/:id", req -> view(mine(req, "id")));
        backend.route("PUT", "api/v1/companies/:id", req -> {
            JsonObject company = mine(req, "id");
            checkSettings(req, company);
            JsonObject form = req.wrapped("company");
            String name = str(form, "name");
            if (form.has("name")) {
                if (isEmpty(name) || name.trim().isEmpty()) {
                    throw new Backend.Fail(422, "企业名称不能为空");
                }
                int status = intOf(str(company, "status"), 1);
                if (!name.trim().equals(str(company, "name")) && (status == 2 || status == 3)) {
                    throw new Backend.Fail(422, status == 2 ? "企业认证审核中，不能修改企业名称" : "企业已认证，不能修改企业名称");
                }
                checkUniqueName(name.trim(), str(company, "id"));
                company.addProperty("name", name.trim());
                Org.root(store, str(company, "id")).addProperty("name", name.trim());
            }
            if (form.has("shortname")) {
                String shortname = str(form, "shortname");
                if (isEmpty(shortname) || shortname.trim().isEmpty()) {
                    throw new Backend.Fail(422, "企业简称不能为空");
                }
                company.addProperty("shortname", shortname.trim());
            }
            for (String key : new String[] {"address", "logo_url", "addr_province", "addr_city", "coordinate"}) {
                if (form.has(key)) {
                    company.addProperty(key, nvl(str(form, key)));
                }
            }
            company.addProperty("updated_at", Backend.now());
            return view(company);
        });
        backend.route("DELETE", "api/v1/companies/:id", req -> {
            JsonObject company = mine(req, "id");
            JsonObject user = req.user();
            JsonObject me = Org.staffOf(store, user);
            if (!bool(me, "admin") && !str(user, "id").equals(str(company, "owner_id"))) {
                throw new Backend.Fail(403, "只有企业管理员可以注销企业");
            }
            String companyId = str(company, "id");
            company.addProperty("deleted", true);
            company.addProperty("deleted_at", Backend.now());
            for (JsonObject cu : store.find(Org.STAFF, s -> companyId.equals(str(s, "company_id")))) {
                boolean wasListed = Org.listed(cu);
                end(cu, "company_deleted", null, null);
                String userId = str(cu, "user_id");
                if (wasListed && userId != null && !userId.equals(str(user, "id"))) {
                    Chat.send(store, userId, "RC:CmdMsg", Org.command("delCUser", Org.obj("id", str(cu, "id"))));
                }
            }
            return Org.obj("id", companyId);
        });

        // ---- certification ----
        backend.route("GET", "api/v1/companies/:company_id/certify", req -> {
            JsonObject company = mine(req, "company_id");
            return certifyView(company);
        });
        backend.route("POST", "api/v1/companies/:company_id/certify", req -> {
            JsonObject company = mine(req, "company_id");
            checkSettings(req, company);
            int status = intOf(str(company, "status"), 1);
            if (status == 2) {
                throw new Backend.Fail(422, "企业认证审核中");
            }
            if (status == 3) {
                throw new Backend.Fail(422, "企业已认证");
            }
            JsonObject certify = certify(company);
            JsonObject form = req.wrapped("certify");
            for (String key : new String[] {"name", "shortname", "addr", "contact", "mobile_number", "org_code",
                    "org_image", "applicant_image_a", "applicant_image_b", "applicant_name", "applicant_code"}) {
                if (form.has(key)) {
                    certify.addProperty(key, nvl(str(form, key)).trim());
                }
            }
            if (form.has("user_amount")) {
                certify.addProperty("user_amount", choice(str(form, "user_amount"), USER_AMOUNTS, "企业规模"));
            }
            if (form.has("biz_mode")) {
                certify.addProperty("biz_mode", choice(str(form, "biz_mode"), BIZ_MODES, "企业类型"));
            }
            if ("1".equals(req.param("submit"))) {
                for (String key : new String[] {"name", "shortname", "addr", "contact", "mobile_number", "org_code"}) {
                    if (isEmpty(str(certify, key))) {
                        throw new Backend.Fail(422, "请先完善企业信息");
                    }
                }
                for (String key : new String[] {"applicant_name", "applicant_code", "org_image", "applicant_image_a",
                        "applicant_image_b"}) {
                    if (isEmpty(str(certify, key))) {
                        throw new Backend.Fail(422, "请完善认证资料");
                    }
                }
                certify.addProperty("submitted_at", Backend.now());
                company.addProperty("status", 2);
            }
            return certifyView(company);
        });
        backend.route("POST", "api/v1/companies/:company_id/certify/review", req -> {
            JsonObject company = store.get(COMPANIES, req.param("company_id"));
            if (company == null || bool(company, "deleted")) {
                throw new Backend.Fail(404, "企业不存在");
            }
            if (intOf(str(company, "status"), 1) != 2) {
                throw new Backend.Fail(422, "该企业没有待审核的认证");
            }
            boolean pass = "pass".equals(req.param("result"));
            JsonObject certify = certify(company);
            certify.addProperty("reviewed_at", Backend.now());
            certify.addProperty("review_notes", nvl(req.param("reason")));
            company.addProperty("status", pass ? 3 : 4);
            if (pass) {
                company.addProperty("name", str(certify, "name"));
                company.addProperty("shortname", str(certify, "shortname"));
                Org.root(store, str(company, "id")).addProperty("name", str(certify, "name"));
            }
            return certifyView(company);
        });

        // ---- the caller's own membership ----
        backend.route("POST", "api/v1/users/activate", req -> {
            JsonObject user = req.user();
            JsonObject cu = Org.staffOf(store, user);
            if (cu == null || !"unactivated".equals(str(cu, "status"))) {
                throw new Backend.Fail(422, "没有待确认的企业邀请");
            }
            JsonObject form = req.wrapped("user");
            String answer = str(form, "status");
            if ("yes".equals(answer)) {
                cu.addProperty("status", "active");
                cu.addProperty("activated_at", Backend.now());
            } else if ("no".equals(answer)) {
                end(cu, "refused", str(form, "reason"), str(form, "notes"));
            } else {
                throw new Backend.Fail(422, "status 须为 yes 或 no");
            }
            return Org.obj("id", str(cu, "id"), "status", str(cu, "status"));
        });
        backend.route("POST", "api/v1/users/unbind", req -> {
            JsonObject user = req.user();
            JsonObject form = req.wrapped("user");
            if (!str(user, "password").equals(str(form, "password"))) {
                throw new Backend.Fail(422, "密码错误");
            }
            JsonObject cu = Org.staffOf(store, user);
            if (cu == null) {
                throw new Backend.Fail(422, "您还没有加入企业");
            }
            end(cu, "quit", str(form, "reason"), str(form, "notes"));
            return Org.obj("id", str(cu, "id"), "status", str(cu, "status"));
        });

        // the company's home page (the app's setting api.company_home points here) and its intro page
        backend.route("GET", "page.html", req -> page(req, backend.baseUrl()));
    }

    /**
     * The company home page (?a=company id) or its intro page (?b=company code), as a plain web page;
     * each visit counts a view (stat_type 3) for the sharer named by user_id, as a share of the same
     * page records it (ProjectParts: company_id, or custom_page_id = the code).
     */
    private Object page(Backend.Req req, String base) {
        String code = req.param("b");
        JsonObject company = code == null ? store.get(COMPANIES, req.param("a"))
                : store.first(COMPANIES, c -> code.equals(str(c, "uuid")));
        if (company == null || bool(company, "deleted")) {
            throw new Backend.Fail(404, "企业不存在");
        }
        String sharer = req.param("user_id");
        store.insert("stat_events", Org.obj("stat_type", "3", "object_id", code == null ? str(company, "id") : code,
                "kind", "view", "user_id", store.get("users", sharer) == null ? null : sharer,
                "company_id", str(company, "id"), "created_at", Backend.now()));
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(str(company, "shortname"))).append("</title></head><body>");
        if (!isEmpty(str(company, "logo_url"))) {
            html.append("<img src=\"").append(escape(str(company, "logo_url"))).append("\" width=\"80\"/>");
        }
        html.append("<h1>").append(escape(str(company, "name"))).append("</h1><p>")
                .append(escape(nvl(str(company, "addr_province")) + nvl(str(company, "addr_city"))
                        + nvl(str(company, "address")))).append("</p><p>联系人：")
                .append(escape(str(company, "contact"))).append("</p>");
        if (code == null) {
            html.append("<p><a href=\"").append(base).append("page.html?b=").append(escape(str(company, "uuid")))
                    .append("\">企业介绍</a></p>");
        }
        return html.append("</body></html>").toString();
    }

    private static String escape(String s) {
        return nvl(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- creating a company ----

    private Object create(Backend.Req req) {
        JsonObject user = req.user();
        if (Org.staffOf(store, user) != null) {
            throw new Backend.Fail(422, "您已加入企业");
        }
        if (auditing(store, user) != null) {
            throw new Backend.Fail(422, "您的入职申请正在审核中");
        }
        JsonObject form = req.wrapped("company");
        String name = nvl(str(form, "name")).trim();
        String shortname = nvl(str(form, "shortname")).trim();
        String contact = nvl(str(form, "contact")).trim();
        if (name.isEmpty()) {
            throw new Backend.Fail(422, "企业名称不能为空");
        }
        if (shortname.isEmpty()) {
            throw new Backend.Fail(422, "企业简称不能为空");
        }
        if (contact.isEmpty()) {
            throw new Backend.Fail(422, "真实姓名不能为空");
        }
        checkUniqueName(name, null);
        JsonObject company = new JsonObject();
        company.addProperty("name", name);
        company.addProperty("shortname", shortname);
        company.addProperty("contact", contact);
        for (String key : new String[] {"address", "addr_province", "addr_city", "coordinate"}) {
            company.addProperty(key, nvl(str(form, key)));
        }
        company.addProperty("logo_url", "");
        company.addProperty("uuid", newCode());
        company.addProperty("status", 1);
        company.addProperty("owner_id", str(user, "id"));
        company.addProperty("created_at", Backend.now());
        store.insert(COMPANIES, company);
        String companyId = str(company, "id");

        JsonObject root = Org.root(store, companyId);
        JsonObject adminRole = null;
        for (JsonObject role : Org.roles(store, companyId)) {
            if (!role.has("permissions")) {
                JsonArray permissions = new JsonArray();
                for (String p : defaultPermissions(str(role, "role_name"))) {
                    permissions.add(p);
                }
                role.add("permissions", permissions);
            }
            if (adminRole == null || intOf(str(role, "category"), 9) < intOf(str(adminRole, "category"), 9)) {
                adminRole = role;
            }
        }
        JsonObject cu = new JsonObject();
        cu.addProperty("company_id", companyId);
        cu.addProperty("user_id", str(user, "id"));
        cu.addProperty("name", contact);
        cu.addProperty("mobile_number", str(user, "mobile_number"));
        cu.addProperty("department_id", str(root, "id"));
        cu.addProperty("role_id", str(adminRole, "id"));
        cu.addProperty("gender", intOf(str(user, "gender"), 1));
        cu.addProperty("manager_mode", 0);
        cu.addProperty("status", "active");
        cu.addProperty("admin", true);
        cu.addProperty("created_at", Backend.now());
        store.insert(Org.STAFF, cu);
        return view(company);
    }

    private String newCode() {
        while (true) {
            String code = String.valueOf(100000 + RANDOM.nextInt(900000));
            if (store.first(COMPANIES, c -> code.equals(str(c, "uuid"))) == null) {
                return code;
            }
        }
    }

    private void checkUniqueName(String name, String exceptId) {
        if (store.first(COMPANIES, c -> !bool(c, "deleted") && name.equals(str(c, "name"))
                && !str(c, "id").equals(exceptId)) != null) {
            throw new Backend.Fail(422, "该企业名称已被使用");
        }
    }

    // ---- the caller's company ----

    /** The company of a path parameter, which must be the caller's; 404 / 403 otherwise. */
    private JsonObject mine(Backend.Req req, String key) {
        JsonObject company = store.get(COMPANIES, req.param(key));
        if (company == null || bool(company, "deleted")) {
            throw new Backend.Fail(404, "企业不存在");
        }
        JsonObject cu = Org.staffOf(store, req.user());
        if (cu == null || !str(company, "id").equals(str(cu, "company_id"))) {
            throw new Backend.Fail(403, "您不是该企业的成员");
        }
        return company;
    }

    /** Settings and certification need the admin or the company_settings permission. */
    private void checkSettings(Backend.Req req, JsonObject company) {
        JsonObject cu = Org.staffOf(store, req.user());
        if (!permissions(store, cu).contains("company_settings")
                && !str(req.user(), "id").equals(str(company, "owner_id"))) {
            throw new Backend.Fail(403, "没有权限");
        }
    }

    /** The company page: its fields and its people counted (active, and added but not yet accepted). */
    JsonObject view(JsonObject company) {
        String companyId = str(company, "id");
        JsonObject answer = new JsonObject();
        answer.addProperty("id", companyId);
        for (String key : new String[] {"name", "shortname", "uuid", "logo_url", "contact", "address",
                "addr_province", "addr_city", "coordinate", "created_at"}) {
            answer.addProperty(key, nvl(str(company, key)));
        }
        answer.addProperty("status", intOf(str(company, "status"), 1));
        int active = 0;
        int inactive = 0;
        for (JsonObject cu : store.find(Org.STAFF, s -> companyId.equals(str(s, "company_id")) && Org.listed(s))) {
            if ("unactivated".equals(str(cu, "status"))) {
                inactive++;
            } else {
                active++;
            }
        }
        JsonObject users = new JsonObject();
        users.addProperty("total", active + inactive);
        users.addProperty("active", active);
        users.addProperty("no_active", inactive);
        answer.add("users", users);
        return answer;
    }

    // ---- certification ----

    /** The company's certification data, started from the company's own fields. */
    private JsonObject certify(JsonObject company) {
        if (!company.has("certify")) {
            JsonObject certify = new JsonObject();
            certify.addProperty("name", nvl(str(company, "name")));
            certify.addProperty("shortname", nvl(str(company, "shortname")));
            certify.addProperty("addr", nvl(str(company, "address")));
            certify.addProperty("contact", nvl(str(company, "contact")));
            JsonObject owner = store.get("users", str(company, "owner_id"));
            certify.addProperty("mobile_number", owner == null ? "" : nvl(str(owner, "mobile_number")));
            certify.addProperty("user_amount", 0);
            certify.addProperty("biz_mode", 0);
            certify.addProperty("org_code", "");
            company.add("certify", certify);
        }
        return company.getAsJsonObject("certify");
    }

    private JsonObject certifyView(JsonObject company) {
        JsonObject certify = certify(company).deepCopy();
        certify.addProperty("status", intOf(str(company, "status"), 1));
        JsonObject answer = new JsonObject();
        answer.add("certify", certify);
        answer.add("biz_mode", array(BIZ_MODES));
        answer.add("user_amount", array(USER_AMOUNTS));
        return answer;
    }

    private static int choice(String value, String[] choices, String what) {
        int index = intOf(value, -1);
        if (index < 0 || index >= choices.length) {
            throw new Backend.Fail(422, "请选择" + what);
        }
        return index;
    }

    // ---- memberships, for Accounts (login result, user info) and the others ----

    /** The user's application waiting for approval, or null. */
    static JsonObject auditing(Store store, JsonObject user) {
        String userId = str(user, "id");
        return store.first(Org.STAFF, s -> userId.equals(str(s, "user_id")) && "auditing".equals(str(s, "status")));
    }

    /** Ends a membership (quit, refused invitation, deleted company), keeping the why. */
    private static void end(JsonObject cu, String why, String reason, String notes) {
        cu.addProperty("status", "disabled");
        cu.addProperty("disabled", true);
        cu.addProperty("ended", why);
        cu.addProperty("end_reason", nvl(reason));
        cu.addProperty("end_notes", nvl(notes));
        cu.addProperty("ended_at", Backend.now());
    }

    /**
     * The permissions of a company user: all for the company's admin or a super role, else the
     * role's own list ("permissions" or "auth"), else the usual ones for the role's kind.
     */
    static Set<String> permissions(Store store, JsonObject cu) {
        Set<String> result = new LinkedHashSet<>();
        if (cu == null) {
            return result;
        }
        JsonObject role = store.get(Org.ROLES, str(cu, "role_id"));
        if (bool(cu, "admin") || (role != null && intOf(str(role, "superuser"), 0) == 1)) {
            result.addAll(Arrays.asList(ALL_PERMISSIONS));
            return result;
        }
        for (String key : new String[] {"permissions", "auth"}) {
            if (role != null && role.has(key) && role.get(key).isJsonArray()) {
                for (JsonElement p : role.getAsJsonArray(key)) {
                    result.add(p.getAsString());
                }
                return result;
            }
        }
        result.addAll(Arrays.asList(defaultPermissions(role == null ? null : str(role, "role_name"))));
        return result;
    }

    /** The permissions a company's usual roles start with (by role_name). */
    static String[] defaultPermissions(String roleName) {
        if ("manager".equals(roleName)) {
            return ALL_PERMISSIONS;
        }
        if ("project_manager".equals(roleName)) {
            return PROJECT_LEAD;
        }
        if ("designer".equals(roleName)) {
            return PROJECT_DESIGN;
        }
        return PROJECT_WORK;
    }

    /** Fills a LoginResult's company keys for the user's membership (all empty without one). */
    static void fillLogin(Store store, JsonObject user, JsonObject result) {
        JsonObject cu = Org.staffOf(store, user);
        JsonObject company = cu == null ? null : store.get(COMPANIES, str(cu, "company_id"));
        JsonArray auth = new JsonArray();
        if (company == null) {
            result.add("cuser_id", JsonNull.INSTANCE);
            result.add("company_id", JsonNull.INSTANCE);
            result.add("current_role", JsonNull.INSTANCE);
            result.addProperty("is_salesman", false);
            result.add("auth", auth);
            result.add("company", JsonNull.INSTANCE);
            return;
        }
        for (String p : permissions(store, cu)) {
            auth.add(p);
        }
        JsonObject role = store.get(Org.ROLES, str(cu, "role_id"));
        String roleName = role == null ? "" : nvl(str(role, "role_name"));
        result.addProperty("cuser_id", str(cu, "id"));
        result.addProperty("company_id", str(company, "id"));
        result.addProperty("current_role", roleName);
        result.addProperty("is_salesman", "salesman".equals(roleName));
        result.add("auth", auth);
        JsonObject c = new JsonObject();
        c.addProperty("name", nvl(str(company, "name")));
        c.addProperty("shortname", nvl(str(company, "shortname")));
        c.addProperty("logo_url", nvl(str(company, "logo_url")));
        boolean unactivated = "unactivated".equals(str(cu, "status"));
        c.addProperty("user_unactivated", unactivated);
        // An invitation shows who sent it: the admin who added the person (else the company's owner).
        JsonObject inviter = unactivated ? store.get(Org.STAFF, str(cu, "invited_by")) : cu;
        if (inviter == null) {
            String ownerId = str(company, "owner_id");
            inviter = store.first(Org.STAFF, s -> str(company, "id").equals(str(s, "company_id"))
                    && ownerId != null && ownerId.equals(str(s, "user_id")));
        }
        JsonObject inviterUser = inviter == null ? null : store.get("users", str(inviter, "user_id"));
        c.addProperty("user_name", inviter == null ? "" : nvl(str(inviter, "name")));
        c.addProperty("user_mobile", inviterUser != null ? str(inviterUser, "mobile_number")
                : inviter == null ? "" : nvl(str(inviter, "mobile_number")));
        result.add("company", c);
    }

    /** Fills a UserInfo's is_admin, auditing and company keys. */
    static void fillUserInfo(Store store, JsonObject user, JsonObject info) {
        JsonObject cu = Org.staffOf(store, user);
        JsonObject company = cu == null ? null : store.get(COMPANIES, str(cu, "company_id"));
        info.addProperty("auditing", company == null && auditing(store, user) != null);
        info.addProperty("is_admin", company != null
                && (bool(cu, "admin") || str(user, "id").equals(str(company, "owner_id"))));
        if (company == null) {
            info.add("company", JsonNull.INSTANCE);
            return;
        }
        info.add("company", staffCompany(store, cu, company, user));
    }

    /** A member's company as user lookups show it. */
    static JsonObject staffCompany(Store store, JsonObject cu, JsonObject company, JsonObject user) {
        JsonObject dept = store.get(Org.DEPARTMENTS, str(cu, "department_id"));
        JsonObject role = store.get(Org.ROLES, str(cu, "role_id"));
        JsonObject c = new JsonObject();
        c.addProperty("id", str(company, "id"));
        c.addProperty("company_name", nvl(str(company, "name")));
        c.addProperty("name", nvl(str(cu, "name")));
        c.addProperty("department", dept == null ? "" : nvl(str(dept, "name")));
        c.addProperty("role", role == null ? nvl(str(cu, "role")) : nvl(str(role, "name")));
        c.addProperty("mobile_number", user != null ? str(user, "mobile_number") : nvl(str(cu, "mobile_number")));
        c.addProperty("qq", nvl(str(cu, "qq")));
        c.addProperty("manager_mode", intOf(str(cu, "manager_mode"), 0));
        c.addProperty("status", intOf(str(company, "status"), 1));
        return c;
    }

    private static JsonArray pair(String name, String id) {
        JsonArray pair = new JsonArray();
        pair.add(nvl(name));
        pair.add(id);
        return pair;
    }

    private static JsonArray array(String[] values) {
        JsonArray array = new JsonArray();
        for (String v : values) {
            array.add(v);
        }
        return array;
    }
}
