/*
 * Backend replacement (see Backend): the work tab's tools. Banners; applies and their approvals (each
 * approver in turn); company notices (drafts, publishing, read marks per reader); customer leads left on
 * shared pages and their assignment; SMS templates (reviewed a few seconds after they are made), sending
 * and the sent list; promotion pages (served as web pages whose visits count as views; shares and the
 * statistics are ProjectParts', over its "stat_events"). People are company users (table "company_users":
 * the ids the app passes as user ids); departments are Org's.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static backend.Store.str;

class Work {

    /** The apply types the app offers (label → apply_type), in the order it shows them. */
    static final Map<String, Integer> APPLY_TYPES = new LinkedHashMap<>();

    static {
        String[] labels = {"请假", "报销", "出差", "加班", "外出", "采购", "其他"};
        for (int i = 0; i < labels.length; i++) {
            APPLY_TYPES.put(labels[i], i + 1);
        }
    }

    /** Milliseconds after which a new SMS template has been reviewed (setting "backend.sms_review_seconds", read when used). */
    static long smsReviewMillis() {
        return 1000L * Long.getLong("backend.sms_review_seconds", 3);
    }
    static final int SMS_MAX_LENGTH = 300;

    private final Backend backend;
    private final Store store;

    Work(Backend backend) {
        this.backend = backend;
        this.store = backend.store;

        // ---- banners (the platform's carousel; POST is the platform's admin side) ----
        backend.route("GET", "api/v1/banners", req -> {
            req.user();
            JsonArray banners = new JsonArray();
            for (JsonObject b : store.table("banners").values()) {
                banners.add(pick(b, "id", "name", "url", "image"));
            }
            return obj("banners", banners);
        });
        backend.route("POST", "api/v1/banners", req -> {
            req.user();
            JsonObject form = req.wrapped("banner");
            JsonObject banner = new JsonObject();
            for (String key : new String[] {"name", "url", "image"}) {
                banner.addProperty(key, required(form, key));
            }
            store.insert("banners", banner);
            // a new banner is a system notice to everyone: a card opening its page, and a row of 系统消息
            JsonObject notice = Projects.obj("name", str(banner, "name"), "content", str(banner, "name"),
                    "created_at", Backend.now(), "url", str(banner, "url"));
            for (JsonObject user : store.find("users", u -> true)) {
                Chat.send(store, str(user, "id"), "CalbeLio:SysMsg", obj("content", notice));
                Org.recordMessage(store, str(user, "id"), "system", Projects.obj("name", str(banner, "name"),
                        "content", str(banner, "name"), "created_user", "系统", "attachments", new JsonArray()));
            }
            return banner;
        });

        // ---- applies ----
        backend.route("POST", ApiPaths.APPLIES, this::createApply);
        backend.route("GET", ApiPaths.APPLIES, this::myApplies);
        backend.route("GET", ApiPaths.APPLY_AUDITS, this::auditList);
        backend.route("GET", ApiPaths.APPLY, req -> applyDetail(visibleApply(req)));
        backend.route("DELETE", ApiPaths.APPLY, this::revokeApply);
        backend.route("POST", ApiPaths.APPLY_RECORDS, this::auditApply);

        // ---- notices ----
        backend.route("GET", ApiPaths.ANNOUNCEMENTS, this::notices);
        backend.route("POST", ApiPaths.ANNOUNCEMENTS, req -> {
            JsonObject me = staffWith(req, req.param("company_id"), "operate_company_announce");
            JsonObject notice = new JsonObject();
            notice.addProperty("company_id", str(me, "company_id"));
            notice.addProperty("created_cuser_id", str(me, "id"));
            notice.addProperty("status", "unpublished");
            notice.add("read_by", new JsonArray());
            notice.addProperty("created_at", Backend.now());
            fillNotice(notice, req);
            store.insert("announcements", notice);
            publishIfAsked(notice, req);
            return noticeView(notice, me);
        });
        backend.route("GET", ApiPaths.ANNOUNCEMENT, req -> {
            JsonObject me = staff(req, null);
            JsonObject notice = notice(req, me);
            if ("published".equals(str(notice, "status")) && receivers(notice).contains(str(me, "id"))) {
                markRead(notice, me);
            }
            return noticeView(notice, me);
        });
        backend.route("POST", ApiPaths.ANNOUNCEMENT_ENABLE, req -> {
            JsonObject me = staff(req, null);
            JsonObject notice = notice(req, me);
            if (!receivers(notice).contains(str(me, "id"))) {
                throw new Backend.Fail(403, "不是该公告的接收人");
            }
            markRead(notice, me);
            return noticeView(notice, me);
        });
        backend.route("PUT", ApiPaths.ANNOUNCEMENT, req -> {
            JsonObject me = staffWith(req, null, "operate_company_announce");
            JsonObject notice = ownNotice(req, me);
            fillNotice(notice, req);
            notice.addProperty("updated_at", Backend.now());
            publishIfAsked(notice, req);
            return noticeView(notice, me);
        });
        backend.route("DELETE", ApiPaths.ANNOUNCEMENT, req -> {
            JsonObject me = staffWith(req, null, "operate_company_announce");
            JsonObject notice = ownNotice(req, me);
            store.table("announcements").remove(notice.get("id").getAsInt());
            return obj("id", str(notice, "id"));
        });

        // ---- customer leads ----
        backend.route("GET", ApiPaths.DISPATCH_LIST, this::leads);
        backend.route("POST", ApiPaths.DISPATCH_BIND, req -> {
            JsonObject me = staffWith(req, null, "show_customers");
            JsonObject lead = lead(req.param("id"), me);
            JsonObject assignee = store.get("company_users", req.param("company_user_id"));
            if (assignee == null || !sameCompany(assignee, me) || !active(assignee)) {
                throw new Backend.Fail(422, "请选择本公司的员工");
            }
            lead.addProperty("assigned_cuser_id", str(assignee, "id"));
            lead.addProperty("status", 1);
            lead.addProperty("assigned_at", Backend.now());
            return leadView(lead);
        });
        backend.route("DELETE", ApiPaths.SHARE_RECORD, req -> {
            JsonObject lead = lead(req.param("id"), staffWith(req, null, "show_customers"));
            store.table("dispatches").remove(lead.get("id").getAsInt());
            return obj("id", str(lead, "id"));
        });
        // A visitor of a shared page leaves a contact (the page's form; no login).
        backend.route("POST", "api/v1/dispatches", req -> {
            String companyId = req.param("company_id");
            if (store.get("companies", companyId) == null && companyUsers(companyId).isEmpty()) {
                throw new Backend.Fail(404, "公司不存在");
            }
            String mobile = req.param("mobile_number");
            if (isEmpty(req.param("contact_name")) || mobile == null || !mobile.matches("1\\d{10}")) {
                throw new Backend.Fail(422, "请填写姓名和正确的手机号码");
            }
            JsonObject lead = new JsonObject();
            lead.addProperty("company_id", companyId);
            lead.addProperty("contact_name", req.param("contact_name"));
            lead.addProperty("mobile_number", mobile);
            lead.addProperty("status", 0);
            lead.addProperty("src", nvl(req.param("s")));
            JsonObject sharer = staffOfUser(req.param("user_id"));
            if (sharer != null && companyId.equals(str(sharer, "company_id"))) {
                lead.addProperty("shared_cuser_id", str(sharer, "id"));
            }
            lead.addProperty("created_at", Backend.now());
            return leadView(store.insert("dispatches", lead));
        });

        // ---- SMS ----
        backend.route("GET", ApiPaths.SMS_TEMPLATES, req -> {
            JsonObject me = staff(req, req.param("company_id"));
            boolean usable = "index".equals(req.param("filter"));
            JsonArray templates = new JsonArray();
            for (JsonObject t : visibleTemplates(me)) {
                if (!usable || t.get("status").getAsInt() == 3) {
                    templates.add(templateView(t));
                }
            }
            return obj("templates", templates);
        });
        backend.route("POST", ApiPaths.SMS_TEMPLATES, req -> {
            JsonObject me = staff(req, req.param("company_id"));
            JsonObject form = req.wrapped("sms_template");
            String name = required(form, "name");
            if (name.length() > 10) {
                throw new Backend.Fail(422, "模板名称不能超过10个字");
            }
            JsonObject t = new JsonObject();
            t.addProperty("company_id", str(me, "company_id"));
            t.addProperty("created_cuser_id", str(me, "id"));
            t.addProperty("name", name);
            t.addProperty("content", required(form, "content"));
            t.addProperty("notes", nvl(str(form, "notes")));
            t.addProperty("sms_type", "2".equals(str(form, "sms_type")) ? 2 : 1);
            t.addProperty("status", 1);
            t.addProperty("created_millis", System.currentTimeMillis());
            t.addProperty("created_at", Backend.now());
            return obj("template", templateView(store.insert("sms_templates", t)));
        });
        backend.route("GET", ApiPaths.SMS_TEMPLATE, req -> obj("template", templateView(template(req))));
        backend.route("DELETE", ApiPaths.SMS_TEMPLATE, req -> {
            JsonObject t = template(req);
            store.table("sms_templates").remove(t.get("id").getAsInt());
            return obj("id", str(t, "id"));
        });
        backend.route("POST", ApiPaths.SMS_SEND, req -> {
            JsonObject me = staff(req, req.param("company_id"));
            String mobile = req.param("mobile_number");
            if (mobile == null || !mobile.matches("1[3-9]\\d{9}")) {
                throw new Backend.Fail(422, "手机号码格式不正确");
            }
            JsonObject t = store.get("sms_templates", req.param("sms_template_id"));
            if (t == null || !visibleTemplates(me).contains(t)) {
                throw new Backend.Fail(404, "短信模板不存在");
            }
            if (t.get("status").getAsInt() != 3) {
                throw new Backend.Fail(422, "短信模板未通过审核");
            }
            JsonObject record = new JsonObject();
            record.addProperty("company_id", str(me, "company_id"));
            record.addProperty("cuser_id", str(me, "id"));
            record.addProperty("mobile_number", mobile);
            record.addProperty("content", str(t, "content"));
            record.addProperty("sms_template_id", str(t, "id"));
            record.addProperty("sms_template_name", str(t, "name"));
            record.addProperty("created_at", Backend.now());
            // Only stores the message in the sent list: this stub delivers nothing to the number,
            // while the real send has the text message actually sent to that phone.
            store.insert("sms_records", record);
            return pick(record, "id", "mobile_number", "content", "created_at", "sms_template_name");
        });
        backend.route("GET", ApiPaths.SMS_SEND, req -> {
            JsonObject me = staff(req, req.param("company_id"));
            List<JsonObject> records = store.find("sms_records", r -> sameCompany(r, me));
            reverse(records);
            JsonArray out = new JsonArray();
            for (JsonObject r : page(records, req)) {
                out.add(pick(r, "id", "mobile_number", "content", "created_at", "sms_template_name"));
            }
            return obj("sms_records", out);
        });

        // ---- promotion pages, shares, statistics ----
        backend.route("GET", ApiPaths.COMPANY_PAGES, req -> {
            JsonObject me = staff(req, req.param("company_id"));
            String type = req.param("page_type");
            String published = req.param("published");
            List<JsonObject> pages = store.find("company_pages", p -> sameCompany(p, me)
                    && (type == null || type.equals(str(p, "page_type")))
                    && (published == null || published.equals(p.get("published").getAsBoolean() ? "1" : "0")));
            reverse(pages);
            JsonArray out = new JsonArray();
            for (JsonObject p : page(pages, req)) {
                out.add(pageView(p));
            }
            return obj("pages", out);
        });
        // The company's web admin side makes the pages.
        backend.route("POST", ApiPaths.COMPANY_PAGES, req -> {
            JsonObject me = staff(req, req.param("company_id"));
            JsonObject form = req.wrapped("page");
            JsonObject p = new JsonObject();
            p.addProperty("company_id", str(me, "company_id"));
            p.addProperty("title", required(form, "title"));
            p.addProperty("desc", nvl(str(form, "desc")));
            p.addProperty("cover_image", nvl(str(form, "cover_image")));
            p.addProperty("content", nvl(str(form, "content")));
            p.addProperty("page_type", str(form, "page_type") == null ? "2" : str(form, "page_type"));
            String published = str(form, "published");
            p.addProperty("published", published == null || "1".equals(published) || "true".equals(published));
            p.addProperty("created_at", Backend.now());
            return pageView(store.insert("company_pages", p));
        });
        backend.route("GET", "pages/:id", this::servePage);
    }

    /** The app's REST paths (ApiConfig) that this module serves. */
    static final class ApiPaths {
        static final String APPLIES = "api/v1/applies";
        static final String APPLY = "api/v1/applies/:id";
        static final String APPLY_AUDITS = "api/v1/apply_audits";
        static final String APPLY_RECORDS = "api/v1/applies/:apply_id/records";
        static final String ANNOUNCEMENTS = "api/v1/companies/:company_id/announcements";
        static final String ANNOUNCEMENT = "api/v1/announcements/:id";
        static final String ANNOUNCEMENT_ENABLE = "api/v1/announcements/:id/enable";
        static final String DISPATCH_LIST = "api/v1/companies/:company_id/dispatches";
        static final String DISPATCH_BIND = "api/v1/dispatches/:id/bind";
        static final String SMS_SEND = "api/v1/companies/:company_id/sms";
        static final String SMS_TEMPLATES = "api/v1/companies/:company_id/sms_templates";
        static final String SMS_TEMPLATE = "api/v1/companies/:company_id/sms_templates/:id";
        static final String COMPANY_PAGES = "api/v1/companies/:company_id/pages";
        static final String SHARE_RECORD = "api/v1/shares/:id";
    }

    // =====================================================================================
    // applies
    // =====================================================================================

    private Object createApply(Backend.Req req) {
        JsonObject me = staff(req, null);
        JsonObject form = req.wrapped("apply");
        int type;
        try {
            type = Integer.parseInt(nvl(str(form, "apply_type")));
        } catch (NumberFormatException e) {
            type = 0;
        }
        if (!APPLY_TYPES.containsValue(type)) {
            throw new Backend.Fail(422, "请选择审批类型");
        }
        String title = required(form, "title");
        String content = required(form, "content");
        List<JsonObject> approvers = new ArrayList<>();
        for (String id : splitIds(str(form, "user_ids"))) {
            JsonObject cu = store.get("company_users", id);
            if (cu == null || !sameCompany(cu, me) || !active(cu)) {
                throw new Backend.Fail(422, "审批人不是本公司员工");
            }
            if (!approvers.contains(cu)) {
                approvers.add(cu);
            }
        }
        if (approvers.isEmpty()) {
            throw new Backend.Fail(422, "请选择审批人");
        }
        JsonObject apply = new JsonObject();
        apply.addProperty("company_id", str(me, "company_id"));
        apply.addProperty("created_cuser_id", str(me, "id"));
        apply.addProperty("apply_type", type);
        apply.addProperty("title", title);
        apply.addProperty("content", content);
        JsonArray images = new JsonArray();
        for (String url : splitIds(str(form, "images"))) {
            images.add(url);
        }
        apply.add("images", images);
        apply.addProperty("status", 1);
        String now = Backend.now();
        apply.addProperty("created_at", now);
        JsonArray audits = new JsonArray();
        for (int i = 0; i < approvers.size(); i++) {
            JsonObject audit = new JsonObject();
            audit.addProperty("cuser_id", str(approvers.get(i), "id"));
            audit.addProperty("status", i == 0 ? 1 : 0);
            audit.addProperty("notes", "");
            audit.addProperty("updated_at", now);
            audits.add(audit);
        }
        apply.add("audits", audits);
        store.insert("applies", apply);
        notifyApply(approvers.get(0), apply, nameOf(me) + "的" + typeName(apply) + "审批待你处理");
        return obj("id", str(apply, "id"), "status", 1);
    }

    private Object myApplies(Backend.Req req) {
        JsonObject me = staff(req, null);
        List<JsonObject> mine = store.find("applies", a -> str(me, "id").equals(str(a, "created_cuser_id")));
        reverse(mine);
        JsonArray applies = new JsonArray();
        for (JsonObject a : page(mine, req)) {
            JsonObject row = pick(a, "id", "apply_type", "status", "title", "created_at");
            JsonObject auditing = currentAudit(a);
            row.addProperty("auditing_user_name", auditing == null ? "" : nameOf(cuser(str(auditing, "cuser_id"))));
            applies.add(row);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("my_audit_count", pendingFor(me).size());
        answer.addProperty("current_user_name", nameOf(me));
        answer.add("apply_types", applyTypes());
        answer.add("applies", applies);
        return answer;
    }

    /** Pending for me (no status) or already handled by me (status=audited). */
    private Object auditList(Backend.Req req) {
        JsonObject me = staff(req, null);
        List<JsonObject> list;
        if ("audited".equals(req.param("status"))) {
            list = store.find("applies", a -> {
                JsonObject audit = auditOf(a, str(me, "id"));
                return audit != null && (audit.get("status").getAsInt() == 2 || audit.get("status").getAsInt() == 3);
            });
        } else {
            list = pendingFor(me);
        }
        reverse(list);
        JsonArray applies = new JsonArray();
        for (JsonObject a : page(list, req)) {
            JsonObject row = pick(a, "id", "apply_type", "status", "title", "created_at");
            row.addProperty("created_user_name", nameOf(cuser(str(a, "created_cuser_id"))));
            row.addProperty("audit_status", auditOf(a, str(me, "id")).get("status").getAsInt());
            applies.add(row);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("total", list.size());
        answer.add("apply_types", applyTypes());
        answer.add("applies", applies);
        return answer;
    }

    private List<JsonObject> pendingFor(JsonObject me) {
        return store.find("applies", a -> a.get("status").getAsInt() == 1 && currentAudit(a) != null
                && str(me, "id").equals(str(currentAudit(a), "cuser_id")));
    }

    private JsonObject visibleApply(Backend.Req req) {
        JsonObject me = staff(req, null);
        JsonObject apply = store.get("applies", req.param("id") != null ? req.param("id") : req.param("apply_id"));
        if (apply == null) {
            throw new Backend.Fail(404, "审批不存在");
        }
        if (!str(me, "id").equals(str(apply, "created_cuser_id")) && auditOf(apply, str(me, "id")) == null) {
            throw new Backend.Fail(403, "无权查看该审批");
        }
        return apply;
    }

    private JsonObject applyDetail(JsonObject apply) {
        JsonObject detail = pick(apply, "id", "apply_type", "title", "content", "status", "created_at");
        detail.addProperty("created_user_id", str(apply, "created_cuser_id"));
        detail.addProperty("type_name", typeName(apply));
        detail.add("images", apply.get("images").deepCopy());
        JsonObject creator = cuser(str(apply, "created_cuser_id"));
        JsonObject created = person(creator);
        created.addProperty("department", departmentName(creator));
        created.addProperty("role", roleName(creator));
        detail.add("created_user", created);
        JsonArray audits = new JsonArray();
        for (JsonElement e : apply.getAsJsonArray("audits")) {
            JsonObject audit = e.getAsJsonObject();
            JsonObject out = pick(audit, "status", "notes", "updated_at");
            out.add("audit_user", person(cuser(str(audit, "cuser_id"))));
            audits.add(out);
        }
        detail.add("audits", audits);
        return detail;
    }

    private Object revokeApply(Backend.Req req) {
        JsonObject me = staff(req, null);
        JsonObject apply = visibleApply(req);
        if (!str(me, "id").equals(str(apply, "created_cuser_id"))) {
            throw new Backend.Fail(403, "只能撤销自己发起的审批");
        }
        if (apply.get("status").getAsInt() != 1) {
            throw new Backend.Fail(422, "该审批已结束，不能撤销");
        }
        JsonObject current = currentAudit(apply);
        if (current != null) {
            current.addProperty("status", 4);
            current.addProperty("updated_at", Backend.now());
        }
        apply.addProperty("status", 0);
        return applyDetail(apply);
    }

    private Object auditApply(Backend.Req req) {
        JsonObject me = staff(req, null);
        JsonObject apply = visibleApply(req);
        JsonObject current = currentAudit(apply);
        if (apply.get("status").getAsInt() != 1 || current == null || !str(me, "id").equals(str(current, "cuser_id"))) {
            throw new Backend.Fail(422, "该审批不在你的待审批中");
        }
        JsonObject form = req.wrapped("record");
        String verdict = str(form, "status");
        String notes = nvl(str(form, "notes"));
        if (!"2".equals(verdict) && !"3".equals(verdict)) {
            throw new Backend.Fail(422, "审批结果无效");
        }
        if ("3".equals(verdict) && notes.trim().isEmpty()) {
            throw new Backend.Fail(422, "请填写拒绝原因");
        }
        String now = Backend.now();
        current.addProperty("status", Integer.parseInt(verdict));
        current.addProperty("notes", notes);
        current.addProperty("updated_at", now);
        JsonObject creator = cuser(str(apply, "created_cuser_id"));
        String what = "你的" + typeName(apply) + "审批";
        if ("3".equals(verdict)) {
            apply.addProperty("status", 3);
            notifyApply(creator, apply, what + "被" + nameOf(me) + "拒绝");
        } else {
            JsonObject next = null;
            for (JsonElement e : apply.getAsJsonArray("audits")) {
                if (e.getAsJsonObject().get("status").getAsInt() == 0) {
                    next = e.getAsJsonObject();
                    break;
                }
            }
            if (next == null) {
                apply.addProperty("status", 2);
                notifyApply(creator, apply, what + "已通过");
            } else {
                next.addProperty("status", 1);
                next.addProperty("updated_at", now);
                notifyApply(cuser(str(next, "cuser_id")), apply, nameOf(creator) + "的" + typeName(apply) + "审批待你处理");
            }
        }
        return applyDetail(apply);
    }

    /** The audit in progress (status 1), or null. */
    private static JsonObject currentAudit(JsonObject apply) {
        for (JsonElement e : apply.getAsJsonArray("audits")) {
            if (e.getAsJsonObject().get("status").getAsInt() == 1) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject auditOf(JsonObject apply, String cuserId) {
        for (JsonElement e : apply.getAsJsonArray("audits")) {
            if (cuserId.equals(str(e.getAsJsonObject(), "cuser_id"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject applyTypes() {
        JsonObject types = new JsonObject();
        APPLY_TYPES.forEach(types::addProperty);
        return types;
    }

    private static String typeName(JsonObject apply) {
        int type = apply.get("apply_type").getAsInt();
        for (Map.Entry<String, Integer> e : APPLY_TYPES.entrySet()) {
            if (e.getValue() == type) {
                return e.getKey();
            }
        }
        return "";
    }

    /** An approval card in the person's chat ("CalbeLio:AlyMsg": content, apply_content, apply_id). */
    private void notifyApply(JsonObject to, JsonObject apply, String text) {
        if (to == null || str(to, "user_id") == null) {
            return;
        }
        JsonObject content = new JsonObject();
        content.addProperty("content", text);
        content.addProperty("apply_content", str(apply, "title"));
        content.addProperty("apply_id", str(apply, "id"));
        Chat.send(store, str(to, "user_id"), "CalbeLio:AlyMsg", obj("content", content));
    }

    // =====================================================================================
    // notices
    // =====================================================================================

    private Object notices(Backend.Req req) {
        JsonObject me = staff(req, req.param("company_id"));
        String read = req.param("read");
        boolean drafts = "unpublished".equals(req.param("status"));
        List<JsonObject> list = store.find("announcements", n -> {
            if (!sameCompany(n, me)) {
                return false;
            }
            if (drafts) {
                return "unpublished".equals(str(n, "status")) && str(me, "id").equals(str(n, "created_cuser_id"));
            }
            if (!"published".equals(str(n, "status")) || !receivers(n).contains(str(me, "id"))) {
                return false;
            }
            return read == null || read.equals(readBy(n, me) ? "1" : "0");
        });
        list.sort(Comparator.comparing((JsonObject n) -> nvl(str(n, drafts ? "created_at" : "published_at"))).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject n : page(list, req)) {
            out.add(noticeView(n, me));
        }
        return obj("announcements", out);
    }

    private void fillNotice(JsonObject notice, Backend.Req req) {
        JsonObject form = req.wrapped("announcement");
        notice.addProperty("name", required(form, "name"));
        notice.addProperty("content", required(form, "content"));
        notice.addProperty("publisher", nvl(str(form, "publisher")));
        String userIds = nvl(str(form, "user_ids"));
        notice.addProperty("user_ids", String.join(",", splitIds(userIds)));
    }

    private void publishIfAsked(JsonObject notice, Backend.Req req) {
        if (!"1".equals(req.param("publish")) || "published".equals(str(notice, "status"))) {
            return;
        }
        Set<String> receivers = receivers(notice);
        if (receivers.isEmpty()) {
            throw new Backend.Fail(422, "请选择接收人");
        }
        notice.addProperty("status", "published");
        notice.addProperty("published_at", Backend.now());
        JsonObject content = new JsonObject();
        content.addProperty("id", str(notice, "id"));
        content.addProperty("name", str(notice, "name"));
        content.addProperty("content", str(notice, "content"));
        content.addProperty("publisher", str(notice, "publisher"));
        content.addProperty("created_at", str(notice, "published_at"));
        for (String cuId : receivers) {
            JsonObject cu = cuser(cuId);
            if (cu != null && str(cu, "user_id") != null && !cuId.equals(str(notice, "created_cuser_id"))) {
                Chat.send(store, str(cu, "user_id"), "CalbeLio:AnncMsg", obj("content", content));
                Org.recordMessage(store, str(cu, "user_id"), "company", Org.obj("name", str(notice, "name"),
                        "content", str(notice, "content"), "created_user", nameOf(cuser(str(notice, "created_cuser_id")))));
            }
        }
    }

    /** The company users a notice goes to: its users and the members of its departments. */
    private Set<String> receivers(JsonObject notice) {
        return new LinkedHashSet<>(expandPeople(store, str(notice, "company_id"), str(notice, "user_ids")));
    }

    private boolean readBy(JsonObject notice, JsonObject me) {
        for (JsonElement e : notice.getAsJsonArray("read_by")) {
            if (e.getAsString().equals(str(me, "id"))) {
                return true;
            }
        }
        return false;
    }

    private void markRead(JsonObject notice, JsonObject me) {
        if (!readBy(notice, me)) {
            notice.getAsJsonArray("read_by").add(str(me, "id"));
        }
    }

    private JsonObject notice(Backend.Req req, JsonObject me) {
        JsonObject notice = store.get("announcements", req.param("id"));
        if (notice == null || !sameCompany(notice, me)) {
            throw new Backend.Fail(404, "公告不存在");
        }
        if (!str(me, "id").equals(str(notice, "created_cuser_id"))
                && (!"published".equals(str(notice, "status")) || !receivers(notice).contains(str(me, "id")))) {
            throw new Backend.Fail(403, "无权查看该公告");
        }
        return notice;
    }

    private JsonObject ownNotice(Backend.Req req, JsonObject me) {
        JsonObject notice = notice(req, me);
        if (!str(me, "id").equals(str(notice, "created_cuser_id"))) {
            throw new Backend.Fail(403, "只能修改自己的公告");
        }
        return notice;
    }

    private JsonObject noticeView(JsonObject notice, JsonObject me) {
        JsonObject view = pick(notice, "id", "name", "content", "publisher", "user_ids", "status");
        boolean published = "published".equals(str(notice, "status"));
        view.addProperty("created_at", published ? str(notice, "published_at") : str(notice, "created_at"));
        view.addProperty("receiver_count", receivers(notice).size());
        view.addProperty("read", readBy(notice, me));
        return view;
    }

    // =====================================================================================
    // customer leads
    // =====================================================================================

    private Object leads(Backend.Req req) {
        JsonObject me = staffWith(req, req.param("company_id"), "show_customers");
        String status = req.param("status");
        List<JsonObject> list = store.find("dispatches", d -> sameCompany(d, me)
                && (status == null || status.equals(str(d, "status"))));
        reverse(list);
        JsonArray customers = new JsonArray();
        for (JsonObject d : page(list, req)) {
            customers.add(leadView(d));
        }
        JsonObject answer = obj("customers", customers);
        answer.addProperty("total", list.size());
        return answer;
    }

    private JsonObject lead(String id, JsonObject me) {
        JsonObject lead = store.get("dispatches", id);
        if (lead == null || !sameCompany(lead, me)) {
            throw new Backend.Fail(404, "客户不存在");
        }
        return lead;
    }

    private JsonObject leadView(JsonObject lead) {
        JsonObject view = pick(lead, "id", "status", "contact_name", "mobile_number", "src", "created_at");
        JsonObject sharer = cuser(str(lead, "shared_cuser_id"));
        if (sharer != null) {
            view.addProperty("shared_user", nameOf(sharer));
        }
        JsonObject assigned = cuser(str(lead, "assigned_cuser_id"));
        view.addProperty("assigned_user", assigned == null ? "" : nameOf(assigned));
        return view;
    }

    // =====================================================================================
    // SMS templates
    // =====================================================================================

    /** The company's public templates and my own, after their review. */
    private List<JsonObject> visibleTemplates(JsonObject me) {
        List<JsonObject> list = store.find("sms_templates", t -> sameCompany(t, me)
                && (t.get("sms_type").getAsInt() == 2 || str(me, "id").equals(str(t, "created_cuser_id"))));
        for (JsonObject t : list) {
            review(t);
        }
        return list;
    }

    /** The SMS provider's review: once it is due, a template passes when its content fits one message set. */
    private static void review(JsonObject t) {
        if (t.get("status").getAsInt() == 1
                && System.currentTimeMillis() - t.get("created_millis").getAsLong() >= smsReviewMillis()) {
            // The review here is decided by length alone (non-blank content of at most 300
            // characters passes, anything else fails) and only when a template is read after the
            // delay. For example, with the default 3 seconds a new template still shows status 1
            // until a lookup at least 3000 ms after it was made. A real provider's review judges
            // the message content itself, not just its length.
            boolean ok = str(t, "content").trim().length() > 0 && str(t, "content").length() <= SMS_MAX_LENGTH;
            t.addProperty("status", ok ? 3 : 2);
        }
    }

    private JsonObject template(Backend.Req req) {
        JsonObject me = staff(req, req.param("company_id"));
        JsonObject t = store.get("sms_templates", req.param("id"));
        if (t == null || !visibleTemplates(me).contains(t)) {
            throw new Backend.Fail(404, "短信模板不存在");
        }
        return t;
    }

    private static JsonObject templateView(JsonObject t) {
        return pick(t, "id", "name", "content", "notes", "sms_type", "status", "created_at");
    }

    // =====================================================================================
    // promotion pages, views, shares and statistics
    // =====================================================================================

    private JsonObject pageView(JsonObject p) {
        return pageView(backend, p);
    }

    /**
     * A promotion page with its counts, from the share and view events that ProjectParts records
     * ("stat_events", stat_type 2); its statistics (stat_by=page, stat_type=2) list these rows.
     */
    static JsonObject pageView(Backend backend, JsonObject p) {
        JsonObject view = pick(p, "id", "title", "desc", "cover_image", "page_type", "published", "created_at");
        view.addProperty("url", backend.baseUrl() + "pages/" + str(p, "id"));
        view.addProperty("view_count", events(backend.store, str(p, "id"), "view"));
        view.addProperty("shared_count", events(backend.store, str(p, "id"), "share"));
        return view;
    }

    /** The company's promotion pages (page_type 2) with their counts. */
    static List<JsonObject> pageRows(Backend backend, String companyId) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject p : backend.store.find("company_pages", p -> companyId != null
                && companyId.equals(str(p, "company_id")) && "2".equals(str(p, "page_type")))) {
            rows.add(pageView(backend, p));
        }
        return rows;
    }

    private static int events(Store store, String pageId, String kind) {
        return store.find("stat_events", e -> "2".equals(str(e, "stat_type")) && kind.equals(str(e, "kind"))
                && pageId.equals(str(e, "object_id"))).size();
    }

    /** A page as the visitor sees it; a visit through a staff member's link counts as that member's view. */
    private Object servePage(Backend.Req req) {
        JsonObject p = store.get("company_pages", req.param("id"));
        if (p == null) {
            throw new Backend.Fail(404, "页面不存在");
        }
        String sharer = req.param("user_id");
        JsonObject view = new JsonObject();
        view.addProperty("stat_type", "2");
        view.addProperty("object_id", str(p, "id"));
        view.addProperty("kind", "view");
        view.addProperty("user_id", store.get("users", sharer) == null ? null : sharer);
        view.addProperty("company_id", str(p, "company_id"));
        view.addProperty("created_at", Backend.now());
        store.insert("stat_events", view);
        String action = backend.baseUrl() + "api/v1/dispatches";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(str(p, "title")) + "</title></head><body>"
                + "<h1>" + html(str(p, "title")) + "</h1>"
                + (isEmpty(str(p, "cover_image")) ? "" : "<img src=\"" + html(str(p, "cover_image")) + "\" style=\"width:100%\">")
                + "<p>" + html(str(p, "desc")) + "</p><div>" + html(str(p, "content")) + "</div>"
                + "<form method=\"post\" action=\"" + html(action) + "\">"
                + "<input type=\"hidden\" name=\"company_id\" value=\"" + html(str(p, "company_id")) + "\">"
                + "<input type=\"hidden\" name=\"user_id\" value=\"" + html(nvl(sharer)) + "\">"
                + "<input type=\"hidden\" name=\"s\" value=\"" + html(nvl(req.param("s"))) + "\">"
                + "<input name=\"contact_name\" placeholder=\"姓名\"><input name=\"mobile_number\" placeholder=\"手机号码\">"
                + "<button type=\"submit\">预约</button></form></body></html>";
    }

    // =====================================================================================
    // people (Companies' company_users, Accounts' users, Org's departments) and small helpers
    // =====================================================================================

    /** The caller's company-user record; 403 without a company (or of another company than companyId). */
    JsonObject staff(Backend.Req req, String companyId) {
        JsonObject cu = staffOf(store, req.user());
        if (cu == null) {
            throw new Backend.Fail(403, "请先加入公司");
        }
        if (companyId != null && !companyId.equals(str(cu, "company_id"))) {
            throw new Backend.Fail(403, "不是该公司的员工");
        }
        return cu;
    }

    static JsonObject staffOf(Store store, JsonObject user) {
        return Org.staffOf(store, user);
    }

    private JsonObject staffOfUser(String userId) {
        JsonObject user = store.get("users", userId);
        return user == null ? null : staffOf(store, user);
    }

    /** A company user counts unless disabled, refused or still waiting for approval. */
    static boolean active(JsonObject cu) {
        return Org.listed(cu);
    }

    /** Whether the company user holds the right (Companies' permissions: the admin holds all). */
    static boolean may(Store store, JsonObject cu, String right) {
        return cu != null && Companies.permissions(store, cu).contains(right);
    }

    /** The caller, who must hold the right; 403 otherwise. */
    JsonObject staffWith(Backend.Req req, String companyId, String right) {
        JsonObject me = staff(req, companyId);
        if (!may(store, me, right)) {
            throw new Backend.Fail(403, "没有权限");
        }
        return me;
    }

    static List<JsonObject> companyUsers(Store store, String companyId) {
        return store.find("company_users", cu -> companyId != null && companyId.equals(str(cu, "company_id")) && active(cu));
    }

    private List<JsonObject> companyUsers(String companyId) {
        return companyUsers(store, companyId);
    }

    private JsonObject cuser(String id) {
        return store.get("company_users", id);
    }

    static boolean sameCompany(JsonObject a, JsonObject b) {
        return str(a, "company_id") != null && str(a, "company_id").equals(str(b, "company_id"));
    }

    /** The name a company user goes by: the staff name, else the account's nickname or mobile. */
    static String nameOf(Store store, JsonObject cu) {
        if (cu == null) {
            return "";
        }
        if (!isEmpty(str(cu, "name"))) {
            return str(cu, "name");
        }
        JsonObject user = store.get("users", str(cu, "user_id"));
        if (user == null) {
            return "";
        }
        return !isEmpty(str(user, "nickname")) ? str(user, "nickname") : nvl(str(user, "mobile_number"));
    }

    private String nameOf(JsonObject cu) {
        return nameOf(store, cu);
    }

    /** {id, name, head_image} of a company user. */
    static JsonObject person(Store store, JsonObject cu) {
        JsonObject user = cu == null ? null : store.get("users", str(cu, "user_id"));
        JsonObject p = new JsonObject();
        p.addProperty("id", cu == null ? "" : str(cu, "id"));
        p.addProperty("name", nameOf(store, cu));
        p.addProperty("head_image", user == null ? "" : nvl(str(user, "head_image")));
        return p;
    }

    private JsonObject person(JsonObject cu) {
        return person(store, cu);
    }

    private String departmentName(JsonObject cu) {
        JsonObject dept = cu == null ? null : store.get(Org.DEPARTMENTS, str(cu, "department_id"));
        return dept == null ? nvl(str(cu, "department")) : nvl(str(dept, "name"));
    }

    private String roleName(JsonObject cu) {
        JsonObject role = cu == null ? null : store.get("roles", str(cu, "role_id"));
        return role == null ? nvl(str(cu, "role")) : nvl(str(role, "name"));
    }

    /** "department_5,3,7" → the company users it names (a department: its members and its sub-departments'). */
    static List<String> expandPeople(Store store, String companyId, String ids) {
        Set<String> people = new LinkedHashSet<>();
        for (String id : splitIds(ids)) {
            if (id.startsWith("department_")) {
                JsonObject dept = store.get(Org.DEPARTMENTS, id.substring("department_".length()));
                if (dept != null && companyId.equals(str(dept, "company_id"))) {
                    for (JsonObject cu : Org.membersUnder(store, str(dept, "id"))) {
                        if (active(cu) && companyId.equals(str(cu, "company_id"))) {
                            people.add(str(cu, "id"));
                        }
                    }
                }
            } else {
                JsonObject cu = store.get("company_users", id);
                if (cu != null && active(cu) && companyId.equals(str(cu, "company_id"))) {
                    people.add(id);
                }
            }
        }
        return new ArrayList<>(people);
    }

    static List<String> splitIds(String s) {
        List<String> ids = new ArrayList<>();
        for (String part : nvl(s).split(",")) {
            if (!part.trim().isEmpty()) {
                ids.add(part.trim());
            }
        }
        return ids;
    }

    /** One page of a list by the request's page (from 1) and per_page (default 10). */
    static <T> List<T> page(List<T> list, Backend.Req req) {
        int page = intParam(req, "page", 1);
        int per = intParam(req, "per_page", 10);
        int from = Math.max(0, (page - 1) * per);
        return from >= list.size() ? new ArrayList<>() : new ArrayList<>(list.subList(from, Math.min(list.size(), from + per)));
    }

    static int intParam(Backend.Req req, String name, int defaultValue) {
        try {
            return req.param(name) == null ? defaultValue : Integer.parseInt(req.param(name).trim());
        } catch (NumberFormatException e) {
            throw new Backend.Fail(422, name + " 无效");
        }
    }

    private static <T> void reverse(List<T> list) {
        java.util.Collections.reverse(list);
    }

    static String required(JsonObject form, String key) {
        String value = str(form, key);
        if (value == null || value.trim().isEmpty()) {
            throw new Backend.Fail(422, key + " 不能为空");
        }
        return value;
    }

    static JsonObject pick(JsonObject from, String... keys) {
        JsonObject out = new JsonObject();
        for (String key : keys) {
            out.add(key, from.has(key) ? from.get(key).deepCopy() : JsonNull.INSTANCE);
        }
        return out;
    }

    static JsonObject obj(String key, Object value) {
        JsonObject o = new JsonObject();
        if (value instanceof JsonElement) {
            o.add(key, (JsonElement) value);
        } else if (value instanceof Number) {
            o.addProperty(key, (Number) value);
        } else {
            o.addProperty(key, value == null ? null : String.valueOf(value));
        }
        return o;
    }

    static JsonObject obj(String k1, Object v1, String k2, Object v2) {
        JsonObject o = obj(k1, v1);
        o.add(k2, obj(k2, v2).get(k2));
        return o;
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    static String nvl(String s) {
        return s == null ? "" : s;
    }

    private static String html(String s) {
        return nvl(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
