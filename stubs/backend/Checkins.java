/*
 * Backend replacement (see Backend): attendance. A company's check-in rule (workdays, on/off times,
 * excluded people, WiFi networks and addresses with a range, reminder flag), punches whose status the
 * server works out from the rule, the place and the time, and the personal and company statistics.
 * People are company users (Companies' "company_users"); departments are Org's.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static backend.Store.str;

class Checkins {

    static final String RULES = "checkin_rules";
    static final String MODES = "checkin_modes";
    static final String RECORDS = "checkin_records";

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DAY_PARAM = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");

    /** Statuses: 0 normal, +1 out of range; 2 late, 4 early, 8 overtime (a punch on a rest day). */
    private static final int OUT_OF_RANGE = 1;
    private static final int LATE = 2;
    private static final int EARLY = 4;
    private static final int OVERTIME = 8;

    private final Store store;

    Checkins(Backend backend) {
        this.store = backend.store;
        backend.route("GET", "api/v1/companies/:company_id/checkin_rules", req -> {
            JsonObject me = staff(req);
            return ruleView(ruleOf(str(me, "company_id"), true));
        });
        backend.route("POST", "api/v1/companies/:company_id/checkin_rules", req -> {
            JsonObject me = manager(req);
            JsonObject rule = ruleOf(str(me, "company_id"), true);
            editRule(rule, req.wrapped("checkin_rule"));
            remind(rule);
            return ruleView(rule);
        });
        backend.route("POST", "api/v1/checkin_rules/:checkin_rule_id/modes", req -> {
            JsonObject rule = ownRule(req);
            return addMode(rule, req.wrapped("checkin_mode"));
        });
        backend.route("DELETE", "api/v1/checkin_rules/:checkin_rule_id/modes/:id", req -> {
            JsonObject rule = ownRule(req);
            JsonObject mode = store.get(MODES, req.param("id"));
            if (mode == null || !str(rule, "id").equals(str(mode, "checkin_rule_id"))) {
                throw new Backend.Fail(404, "考勤方式不存在");
            }
            store.table(MODES).remove(mode.get("id").getAsInt());
            return ruleView(rule);
        });
        backend.route("GET", "api/v1/companies/:company_id/checkin_records", this::records);
        backend.route("POST", "api/v1/companies/:company_id/checkin_records", req -> {
            JsonObject me = staff(req);
            return recordView(punch(me, req.wrapped("checkin_record")));
        });
        backend.route("POST", "api/v1/checkin_records/:id/audit", req -> {
            JsonObject me = Work.staffOf(store, req.user());
            JsonObject record = store.get(RECORDS, req.param("id"));
            if (record == null || me == null || !Work.sameCompany(record, me)) {
                throw new Backend.Fail(404, "考勤记录不存在");
            }
            String audit = req.param("audit");
            if (Work.isEmpty(audit)) {
                throw new Backend.Fail(422, "audit 不能为空");
            }
            record.addProperty("audit", audit);
            record.addProperty("audit_cuser_id", str(me, "id"));
            record.addProperty("audited_at", Backend.now());
            return recordView(record);
        });
    }

    // ---- rules ----

    private JsonObject staff(Backend.Req req) {
        JsonObject me = Work.staffOf(store, req.user());
        if (me == null) {
            throw new Backend.Fail(403, "请先加入公司");
        }
        if (req.param("company_id") != null && !req.param("company_id").equals(str(me, "company_id"))) {
            throw new Backend.Fail(403, "不是该公司的员工");
        }
        return me;
    }

    /** The caller, who must hold operate_checkins (rule settings, company statistics, others' records). */
    private JsonObject manager(Backend.Req req) {
        JsonObject me = staff(req);
        if (!Work.may(store, me, "operate_checkins")) {
            throw new Backend.Fail(403, "没有考勤管理权限");
        }
        return me;
    }

    /** The company's rule; made empty on first use when create is set. */
    private JsonObject ruleOf(String companyId, boolean create) {
        JsonObject rule = store.first(RULES, r -> companyId.equals(str(r, "company_id")));
        if (rule == null && create) {
            rule = new JsonObject();
            rule.addProperty("company_id", companyId);
            rule.addProperty("workday", "");
            rule.addProperty("addr_range", 0);
            rule.addProperty("is_remind", 0);
            rule.addProperty("no_checkins", "");
            store.insert(RULES, rule);
        }
        return rule;
    }

    private JsonObject ownRule(Backend.Req req) {
        JsonObject me = manager(req);
        JsonObject rule = store.get(RULES, req.param("checkin_rule_id"));
        if (rule == null || !Work.sameCompany(rule, me)) {
            throw new Backend.Fail(404, "考勤规则不存在");
        }
        return rule;
    }

    /** With reminders on, the company's people who check in are reminded of the times (a CkinMsg card). */
    private void remind(JsonObject rule) {
        if (rule.get("is_remind").getAsInt() != 1 || !effective(rule)) {
            return;
        }
        String text = "请按时考勤签到：上班" + str(rule, "on_time") + "，下班" + str(rule, "off_time");
        for (JsonObject cu : Work.companyUsers(store, str(rule, "company_id"))) {
            if (str(cu, "user_id") != null && !excluded(rule).contains(str(cu, "id"))) {
                JsonObject card = new JsonObject();
                card.addProperty("content", text);
                Chat.send(store, str(cu, "user_id"), "CalbeLio:CkinMsg", card);
            }
        }
    }

    /** Partial update: only the keys given change. */
    private void editRule(JsonObject rule, JsonObject form) {
        if (form.has("workday")) {
            String workday = Work.nvl(str(form, "workday"));
            Set<String> days = new LinkedHashSet<>();
            for (String d : Work.splitIds(workday)) {
                if (!d.matches("[0-6]")) {
                    throw new Backend.Fail(422, "工作日无效");
                }
                days.add(d);
            }
            rule.addProperty("workday", String.join(",", days));
        }
        for (String key : new String[] {"on_time", "off_time"}) {
            if (form.has(key)) {
                String time = Work.nvl(str(form, key));
                try {
                    rule.addProperty(key, LocalTime.parse(time, HM).format(HM));
                } catch (RuntimeException e) {
                    throw new Backend.Fail(422, "时间格式应为HH:mm");
                }
            }
        }
        if (form.has("addr_range")) {
            int range;
            try {
                range = Integer.parseInt(Work.nvl(str(form, "addr_range")).trim());
            } catch (NumberFormatException e) {
                range = -1;
            }
            if (range <= 0) {
                throw new Backend.Fail(422, "考勤范围无效");
            }
            rule.addProperty("addr_range", range);
        }
        if (form.has("is_remind")) {
            rule.addProperty("is_remind", "1".equals(str(form, "is_remind")) || "true".equals(str(form, "is_remind")) ? 1 : 0);
        }
        if (form.has("no_checkins")) {
            rule.addProperty("no_checkins", String.join(",", Work.splitIds(str(form, "no_checkins"))));
        }
        if (effective(rule) && !rule.has("effective_from")) {
            rule.addProperty("effective_from", LocalDate.now().format(DAY));
        }
        rule.addProperty("updated_at", Backend.now());
    }

    private JsonObject addMode(JsonObject rule, JsonObject form) {
        String type = str(form, "mode_type");
        if (!"1".equals(type) && !"2".equals(type)) {
            throw new Backend.Fail(422, "考勤方式无效");
        }
        String detail = Work.required(form, "detail");
        JsonObject mode = new JsonObject();
        mode.addProperty("checkin_rule_id", str(rule, "id"));
        mode.addProperty("mode_type", Integer.parseInt(type));
        mode.addProperty("name", Work.nvl(str(form, "name")));
        mode.addProperty("detail", detail);
        if ("1".equals(type)) {
            for (JsonObject m : modes(rule, 1)) {
                if (detail.equalsIgnoreCase(str(m, "detail"))) {
                    throw new Backend.Fail(422, "该WIFI已添加");
                }
            }
        } else {
            double[] point = point(str(form, "coordinate"));
            if (point == null) {
                throw new Backend.Fail(422, "坐标无效");
            }
            mode.addProperty("coordinate", str(form, "coordinate").trim());
        }
        return Work.pick(store.insert(MODES, mode), "id", "name", "detail", "coordinate", "mode_type");
    }

    private List<JsonObject> modes(JsonObject rule, int type) {
        return store.find(MODES, m -> str(rule, "id").equals(str(m, "checkin_rule_id")) && m.get("mode_type").getAsInt() == type);
    }

    /** A rule can be punched against once it names workdays and both times. */
    private static boolean effective(JsonObject rule) {
        return rule != null && !Work.isEmpty(str(rule, "workday")) && rule.has("on_time") && rule.has("off_time");
    }

    /** The rule as the app reads it: flat, arrays always present, no_checkins as the people it excludes. */
    private JsonObject ruleView(JsonObject rule) {
        JsonObject view = Work.pick(rule, "id", "workday", "on_time", "off_time", "addr_range", "is_remind");
        JsonArray excluded = new JsonArray();
        for (String id : excluded(rule)) {
            excluded.add(id);
        }
        view.add("no_checkins", excluded);
        JsonArray wifi = new JsonArray();
        for (JsonObject m : modes(rule, 1)) {
            wifi.add(Work.pick(m, "id", "name", "detail"));
        }
        view.add("wifi", wifi);
        JsonArray gps = new JsonArray();
        for (JsonObject m : modes(rule, 2)) {
            gps.add(Work.pick(m, "id", "name", "detail", "coordinate"));
        }
        view.add("gps", gps);
        return view;
    }

    private List<String> excluded(JsonObject rule) {
        return Work.expandPeople(store, str(rule, "company_id"), str(rule, "no_checkins"));
    }

    // ---- punches ----

    private JsonObject punch(JsonObject me, JsonObject form) {
        String type = str(form, "checkin_type");
        String mode = str(form, "checkin_mode");
        if (!"1".equals(type) && !"2".equals(type) && !"3".equals(type)) {
            throw new Backend.Fail(422, "打卡类型无效");
        }
        if (!"1".equals(mode) && !"2".equals(mode)) {
            throw new Backend.Fail(422, "打卡方式无效");
        }
        String addr = Work.nvl(str(form, "checkin_addr")).trim();
        if (addr.isEmpty() || "2".equals(mode) && point(addr) == null) {
            throw new Backend.Fail(422, "没有打卡位置");
        }
        JsonObject rule = ruleOf(str(me, "company_id"), false);
        if (!"3".equals(type) && !effective(rule)) {
            throw new Backend.Fail(422, "未设置考勤规则，暂无法打卡");
        }
        LocalDateTime now = LocalDateTime.now();
        String day = now.toLocalDate().format(DAY);
        List<JsonObject> today = recordsOf(str(me, "id"), day, day);
        for (JsonObject r : today) {
            if ("1".equals(type) && r.get("checkin_type").getAsInt() == 1) {
                throw new Backend.Fail(422, "今天已打过上班卡");
            }
            if (!"3".equals(type) && r.get("checkin_type").getAsInt() == 2) {
                throw new Backend.Fail(422, "今天已打过下班卡");
            }
        }
        int status = 0;
        boolean inRange = rule != null && inRange(rule, mode, addr);
        if (!inRange) {
            status += OUT_OF_RANGE;
        }
        if (!"3".equals(type)) {
            LocalTime time = now.toLocalTime().withSecond(0).withNano(0);
            if (!isWorkday(rule, now.toLocalDate())) {
                status += OVERTIME;
            } else if ("1".equals(type) && time.isAfter(LocalTime.parse(str(rule, "on_time"), HM))) {
                status += LATE;
            } else if ("2".equals(type) && time.isBefore(LocalTime.parse(str(rule, "off_time"), HM))) {
                status += EARLY;
            }
        }
        JsonObject record = new JsonObject();
        record.addProperty("company_id", str(me, "company_id"));
        record.addProperty("cuser_id", str(me, "id"));
        record.addProperty("checkin_type", Integer.parseInt(type));
        record.addProperty("checkin_mode", Integer.parseInt(mode));
        record.addProperty("checkin_addr", addr);
        record.addProperty("notes", Work.nvl(str(form, "notes")));
        JsonArray images = new JsonArray();
        for (String url : Work.splitIds(str(form, "notes_img"))) {
            images.add(url);
        }
        record.add("notes_img", images);
        record.addProperty("serial_number", Work.nvl(str(form, "serial_number")));
        record.addProperty("status", status);
        record.addProperty("checkin_time", Backend.now());
        record.addProperty("checkin_date", day);
        return store.insert(RECORDS, record);
    }

    /** WiFi: the network is one of the rule's; GPS: within the rule's range of one of its addresses. */
    private boolean inRange(JsonObject rule, String mode, String addr) {
        if ("1".equals(mode)) {
            for (JsonObject m : modes(rule, 1)) {
                if (addr.equalsIgnoreCase(str(m, "detail"))) {
                    return true;
                }
            }
            return false;
        }
        double[] here = point(addr);
        int range = rule.get("addr_range").getAsInt();
        for (JsonObject m : modes(rule, 2)) {
            double[] there = point(str(m, "coordinate"));
            if (here != null && there != null && distance(here, there) <= range) {
                return true;
            }
        }
        return false;
    }

    /** "lat,lng" (as the app's range check reads it) → {lat, lng}, or null. */
    private static double[] point(String s) {
        String[] parts = Work.nvl(s).split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance in metres. */
    private static double distance(double[] a, double[] b) {
        double r = 6378137;
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static boolean isWorkday(JsonObject rule, LocalDate day) {
        String weekday = String.valueOf(day.getDayOfWeek().getValue() % 7);
        return Work.splitIds(str(rule, "workday")).contains(weekday);
    }

    private JsonObject recordView(JsonObject r) {
        return Work.pick(r, "id", "checkin_type", "checkin_mode", "status", "checkin_time", "checkin_date",
                "checkin_addr", "notes", "notes_img", "audit");
    }

    private List<JsonObject> recordsOf(String cuserId, String from, String to) {
        return store.find(RECORDS, r -> cuserId.equals(str(r, "cuser_id"))
                && str(r, "checkin_date").compareTo(from) >= 0 && str(r, "checkin_date").compareTo(to) <= 0);
    }

    // ---- records and statistics ----

    /**
     * company_user_id (or the caller) with rule=1: the server time, the rule and the punches of the range
     * (today without begin/end) by day, and the person's counts; stats=1 without a person: the company's.
     */
    private Object records(Backend.Req req) {
        JsonObject me = staff(req);
        String companyId = str(me, "company_id");
        LocalDate today = LocalDate.now();
        LocalDate begin = day(req.param("begin_date"), today);
        LocalDate end = day(req.param("end_date"), begin.isAfter(today) ? begin : today);
        if (end.isBefore(begin)) {
            throw new Backend.Fail(422, "日期范围无效");
        }
        JsonObject rule = ruleOf(companyId, false);
        JsonObject answer = new JsonObject();
        answer.addProperty("current_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        if (req.param("rule") != null) {
            answer.add("rule", effective(rule) ? ruleView(rule) : JsonNull.INSTANCE);
        }
        if (req.param("stats") != null && req.param("company_user_id") == null) {
            manager(req);
            companyStats(answer, companyId, rule, begin, end);
            return answer;
        }
        JsonObject person = req.param("company_user_id") == null ? me : store.get("company_users", req.param("company_user_id"));
        if (person == null || !Work.sameCompany(person, me)) {
            throw new Backend.Fail(404, "员工不存在");
        }
        if (person != me) {
            manager(req);
        }
        JsonObject byDay = new JsonObject();
        for (JsonObject r : recordsOf(str(person, "id"), begin.format(DAY), end.format(DAY))) {
            String key = str(r, "checkin_date");
            if (!byDay.has(key)) {
                byDay.add(key, new JsonArray());
            }
            byDay.getAsJsonArray(key).add(recordView(r));
        }
        answer.add("records", byDay);
        JsonArray stats = new JsonArray();
        JsonArray counts = new JsonArray();
        for (int n : personCounts(person, rule, begin, end)) {
            counts.add(n);
        }
        stats.add(counts);
        answer.add("stats", stats);
        return answer;
    }

    private static LocalDate day(String param, LocalDate defaultDay) {
        if (param == null) {
            return defaultDay;
        }
        try {
            return LocalDate.parse(param.trim(), DAY_PARAM);
        } catch (RuntimeException e) {
            throw new Backend.Fail(422, "日期格式应为yyyyMMdd");
        }
    }

    /** The days of the range that count: workdays since the rule took effect, up to today. */
    private List<LocalDate> countedDays(JsonObject rule, LocalDate begin, LocalDate end) {
        List<LocalDate> days = new ArrayList<>();
        if (!effective(rule)) {
            return days;
        }
        LocalDate from = begin;
        LocalDate since = LocalDate.parse(str(rule, "effective_from"), DAY);
        if (from.isBefore(since)) {
            from = since;
        }
        LocalDate to = end.isAfter(LocalDate.now()) ? LocalDate.now() : end;
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            if (isWorkday(rule, d)) {
                days.add(d);
            }
        }
        return days;
    }

    /** A day's missing punches count once the day is over, today once off_time has passed. */
    private static boolean due(JsonObject rule, LocalDate d) {
        LocalDate today = LocalDate.now();
        return d.isBefore(today)
                || d.equals(today) && !LocalTime.now().isBefore(LocalTime.parse(str(rule, "off_time"), HM));
    }

    /** [late, early, out of range, missing a punch, absent] for one person over the range. */
    private int[] personCounts(JsonObject cu, JsonObject rule, LocalDate begin, LocalDate end) {
        int[] counts = new int[5];
        if (!effective(rule)) {
            return counts;
        }
        List<JsonObject> records = recordsOf(str(cu, "id"), begin.format(DAY), end.format(DAY));
        for (JsonObject r : records) {
            int status = r.get("status").getAsInt();
            if (status == 2 || status == 3) {
                counts[0]++;
            }
            if (status == 4 || status == 5) {
                counts[1]++;
            }
            if ((status & OUT_OF_RANGE) != 0) {
                counts[2]++;
            }
        }
        if (excluded(rule).contains(str(cu, "id"))) {
            return counts;
        }
        for (LocalDate d : countedDays(rule, begin, end)) {
            if (!due(rule, d)) {
                continue;
            }
            boolean in = false;
            boolean out = false;
            for (JsonObject r : records) {
                if (d.format(DAY).equals(str(r, "checkin_date"))) {
                    in |= r.get("checkin_type").getAsInt() == 1;
                    out |= r.get("checkin_type").getAsInt() == 2;
                }
            }
            if (!in && !out) {
                counts[4]++;
            } else if (in != out) {
                counts[3]++;
            }
        }
        return counts;
    }

    /**
     * user_stats: [[the five counts over everyone who takes part], [for each count the people it concerns]];
     * dept_stats: per department, person-days expected (should) and with a punch (actual).
     */
    private void companyStats(JsonObject answer, String companyId, JsonObject rule, LocalDate begin, LocalDate end) {
        List<JsonObject> staff = Work.companyUsers(store, companyId);
        List<String> excluded = effective(rule) ? excluded(rule) : new ArrayList<>();
        staff.removeIf(cu -> str(cu, "user_id") == null || excluded.contains(str(cu, "id")));
        int[] totals = new int[5];
        JsonArray people = new JsonArray();
        for (int i = 0; i < 5; i++) {
            people.add(new JsonArray());
        }
        for (JsonObject cu : staff) {
            int[] counts = personCounts(cu, rule, begin, end);
            for (int i = 0; i < 5; i++) {
                totals[i] += counts[i];
                if (counts[i] > 0) {
                    people.get(i).getAsJsonArray().add(Work.person(store, cu));
                }
            }
        }
        JsonArray totalArray = new JsonArray();
        for (int n : totals) {
            totalArray.add(n);
        }
        JsonArray userStats = new JsonArray();
        userStats.add(totalArray);
        userStats.add(people);
        answer.add("user_stats", userStats);

        List<LocalDate> days = countedDays(rule, begin, end);
        JsonArray deptStats = new JsonArray();
        for (JsonObject dept : store.find(Org.DEPARTMENTS, d -> companyId.equals(str(d, "company_id")))) {
            int should = 0;
            int actual = 0;
            for (JsonObject cu : Org.membersUnder(store, str(dept, "id"))) {
                if (!Work.active(cu) || excluded.contains(str(cu, "id"))) {
                    continue;
                }
                should += days.size();
                for (LocalDate d : days) {
                    if (!recordsOf(str(cu, "id"), d.format(DAY), d.format(DAY)).isEmpty()) {
                        actual++;
                    }
                }
            }
            JsonObject row = new JsonObject();
            row.addProperty("id", str(dept, "id"));
            row.addProperty("name", str(dept, "name"));
            row.addProperty("should", should);
            row.addProperty("actual", actual);
            deptStats.add(row);
        }
        answer.add("dept_stats", deptStats);
    }
}
