/*
 * Backend replacement (see Backend): the parts of a project (see Projects): attachments and their
 * counts, albums and images, journals with comments and likes, check nodes and check records,
 * sales records, live stories with their page, shares and statistics (all stat types), the
 * company's tech albums, the camera service's access token, and the map places the place pickers
 * ask for (reverse geocoding with nearby places, and place search), answered from the data file
 * stubs/backend/places.csv (setting "backend.places" for another file). Events of a project go to its
 * people's message lists (Org.recordMessage). The staff of a role (p/users?src=project) is Org's.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static backend.Projects.isEmpty;
import static backend.Projects.nvl;
import static backend.Projects.obj;
import static backend.Projects.splitUrls;
import static backend.Store.str;

class ProjectParts {

    static final String[] CHECK_ROLES = {"customer", "designer", "foreman", "project_checker", "project_manager"};

    private final Projects projects;
    private final Store store;

    ProjectParts(Projects projects) {
        this.projects = projects;
        this.store = projects.store;
        projects.parts = this;
        Backend backend = projects.backend;

        // attachments (types 1 budget, 2 drawings, 3 renderings, 4 contracts)
        backend.route("GET", "api/v1/projects/:project_id/status", this::attachmentCounts);
        backend.route("GET", "api/v1/projects/:project_id/attachments", this::attachments);
        backend.route("POST", "api/v1/projects/:project_id/attachments", this::addAttachment);
        backend.route("DELETE", "api/v1/projects/attachments/:id", this::deleteAttachment);

        // albums and images
        backend.route("GET", "api/v1/projects/:project_id/albums", this::albums);
        backend.route("POST", "api/v1/projects/:project_id/albums", this::createAlbum);
        backend.route("PUT", "api/v1/projects/albums/:id", this::updateAlbum);
        backend.route("DELETE", "api/v1/projects/albums/:id", this::deleteAlbum);
        backend.route("GET", "api/v1/projects/albums/:project_album_id/images", this::albumImages);
        backend.route("POST", "api/v1/projects/albums/:project_album_id/images", this::addAlbumImages);
        backend.route("DELETE", "api/v1/projects/albums/images/:id", this::deleteAlbumImage);

        // journals
        backend.route("GET", "api/v1/projects/:project_id/journals", this::journals);
        backend.route("POST", "api/v1/projects/:project_id/journals", this::createJournal);
        backend.route("DELETE", "api/v1/projects/journals/:id", this::deleteJournal);
        backend.route("GET", "api/v1/projects/journals/:project_journal_id/comments", this::journalDetail);
        backend.route("POST", "api/v1/projects/journals/:project_journal_id/comments", req -> comment(req, null));
        backend.route("POST", "api/v1/projects/journals/comments/:id/comment", req -> {
            JsonObject parent = store.get("journal_comments", req.param("id"));
            if (parent == null) {
                throw new Backend.Fail(404, "评论不存在");
            }
            return comment(req, parent);
        });
        backend.route("POST", "api/v1/projects/journals/:project_journal_id/thumbup", this::thumbUp);

        // acceptance checks
        backend.route("GET", "api/v1/projects/:project_id/check_nodes", this::checkNodes);
        backend.route("POST", "api/v1/projects/:project_id/check_nodes", this::orderCheckNodes);
        backend.route("GET", "api/v1/projects/:project_id/check_nodes/:company_check_node_id/records", this::checkItems);
        backend.route("POST", "api/v1/projects/:project_id/check_nodes/:company_check_node_id/records", this::checkRecord);
        backend.route("GET", "api/v1/projects/:project_id/check_nodes/:company_check_node_id/records/:id", this::itemRecords);

        // sales follow-ups
        backend.route("GET", "api/v1/projects/:project_id/sales_records", this::salesRecords);
        backend.route("POST", "api/v1/projects/:project_id/sales_records", this::createSalesRecord);

        // live stories, their page, shares and statistics
        backend.route("GET", "api/v1/stories", this::stories);
        backend.route("POST", "api/v1/stories", this::createStory);
        backend.route("GET", "live_projects/:id", this::livePage);
        backend.route("POST", "api/v1/shares", this::share);
        backend.route("GET", "api/v1/statistics", this::statistics);

        // the company's tech albums
        backend.route("GET", "api/v1/companies/:company_id/tech_albums", this::techAlbums);
        backend.route("GET", "api/v1/p/tech_albums/:company_tech_album_id/images", this::techImages);

        // the camera service's access token (the app's setting api.ezviz_token points here)
        backend.route("POST", "api/lapp/token/get", this::cameraToken);
        backend.route("GET", "api/lapp/token/get", this::cameraToken);

        // the map places (the app's settings api.geocoder and api.place_search point here)
        backend.route("GET", "geocoder/v2", this::geocode);
        backend.route("GET", "place/search", this::searchPlaces);
    }

    // ---- attachments ----

    private Object attachmentCounts(Backend.Req req) {
        JsonObject project = projects.project(req, "project_id");
        JsonObject counts = new JsonObject();
        for (int type = 1; type <= 4; type++) {
            counts.addProperty(String.valueOf(type), 0);
        }
        for (JsonObject a : store.find("project_attachments", a -> str(project, "id").equals(str(a, "project_id")))) {
            String type = str(a, "attachment_type");
            counts.addProperty(type, counts.get(type).getAsInt() + a.getAsJsonArray("url").size());
        }
        // The screens read "data" with getString and parse it again: a JSON text.
        return obj("data", counts.toString());
    }

    private Object attachments(Backend.Req req) {
        JsonObject project = projects.project(req, "project_id");
        String type = req.param("type");
        List<JsonObject> found = store.find("project_attachments", a -> str(project, "id").equals(str(a, "project_id"))
                && (isEmpty(type) || type.equals(str(a, "attachment_type"))));
        JsonArray list = new JsonArray();
        for (int i = found.size() - 1; i >= 0; i--) {
            JsonObject a = found.get(i);
            JsonObject item = obj("id", str(a, "id"), "attachment_type", str(a, "attachment_type"),
                    "category", str(a, "category"), "name", str(a, "name"), "url", a.get("url"),
                    "created_user", projects.person(str(a, "created_user_id")).get("name"),
                    "created_user_id", str(a, "created_user_id"), "created_at", str(a, "created_at"));
            list.add(item);
        }
        return obj("attachments", list);
    }

    private Object addAttachment(Backend.Req req) {
        JsonObject project = projects.project(req, "project_id");
        JsonObject user = req.user();
        editable(project);
        JsonObject form = req.wrapped("project_attachment");
        String type = str(form, "attachment_type");
        if (type == null || !type.matches("[1-4]")) {
            throw new Backend.Fail(422, "附件类型不正确");
        }
        List<String> urls = splitUrls(str(form, "url"));
        if (urls.isEmpty()) {
            throw new Backend.Fail(422, "没有上传的文件");
        }
        JsonArray url = new JsonArray();
        urls.forEach(url::add);
        String last = urls.get(urls.size() - 1);
        String name = !isEmpty(str(form, "name")) ? str(form, "name") : last.substring(last.lastIndexOf('/') + 1);
        JsonObject a = obj("project_id", str(project, "id"), "attachment_type", type,
                "category", isEmpty(str(form, "category")) ? "image" : str(form, "category"), "name", name,
                "created_user_id", str(user, "id"), "created_at", Backend.now());
        a.add("url", url);
        store.insert("project_attachments", a);
        projects.touch(project, user);
        projects.notify(project, user, "attachments", obj("attachment_type", type, "count", urls.size()));
        return obj("id", str(a, "id"));
    }

    private Object deleteAttachment(Backend.Req req) {
        JsonObject a = store.get("project_attachments", req.param("id"));
        if (a == null) {
            throw new Backend.Fail(404, "附件不存在");
        }
        req.path.put("project_id", str(a, "project_id"));
        JsonObject project = projects.project(req, "project_id");
        editable(project);
        if (projects.staffOf(req.user()) == null) {
            throw new Backend.Fail(403, "无权删除附件");
        }
        store.table("project_attachments").remove(a.get("id").getAsInt());
        projects.touch(project, req.user());
        return obj("id", str(a, "id"));
    }

    /** A done project takes no more uploads or deletions. */
    private static void editable(JsonObject project) {
        if (Projects.status(project) == 5) {
            throw new Backend.Fail(422, "项目已竣工，不能修改");
        }
    }

    // ---- albums ----

    private List<JsonObject> imagesOf(String albumId) {
        return store.find("album_images", i -> albumId.equals(str(i, "album_id")));
    }

    private JsonObject albumView(JsonObject album) {
        List<JsonObject> images = imagesOf(str(album, "id"));
        return obj("id", str(album, "id"), "name", str(album, "name"), "description", nvl(str(album, "description")),
                "count", images.size(), "cover", images.isEmpty() ? "" : str(images.get(images.size() - 1), "url"),
                "created_at", str(album, "created_at"));
    }

    private Object albums(Backend.Req req) {
        JsonObject project = projects.project(req, "project_id");
        JsonArray list = new JsonArray();
        for (JsonObject album : store.find("project_albums", a -> str(project, "id").equals(str(a, "project_id")))) {
            list.add(albumView(album));
        }
        return obj("project_albums", list);
    }

    private Object createAlbum(Backend.Req req) {
        JsonObject project = projects.project(req, "project_id");
        editable(project);
        JsonObject form = req.wrapped("project_album");
        String name = str(form, "name");
        checkAlbumName(project, name, null);
        JsonObject album = obj("project_id", str(project, "id"), "name", name.trim(),
                "description", nvl(str(form, "description")), "created_user_id", str(req.user(), "id"),
                "created_at", Backend.now());
        store.insert("project_albums", album);
        return albumView(album);
    }

    private void checkAlbumName(JsonObject project, String name, String except) {
        if (isEmpty(name)) {
            throw new Backend.Fail(422, "相册名称不能为空");
        }
        if (store.first("project_albums", a -> str(project, "id").equals(str(a, "project_id"))
                && name.trim().equals(str(a, "name")) && !str(a, "id").equals(except)) != null) {
            throw new Backend.Fail(422, "相册名称已存在");
        }
    }

    /** The album of a path parameter, in a project the caller may see. */
    private JsonObject album(Backend.Req req, String key) {
        JsonObject album = store.get("project_albums", req.param(key));
        if (album == null) {
            throw new Backend.Fail(404, "相册不存在");
        }
        req.path.put("project_id", str(album, "project_id"));
        projects.project(req, "project_id");
        return album;
    }

    private Object updateAlbum(Backend.Req req) {
        JsonObject album = album(req, "id");
        JsonObject project = projects.project(req, "project_id");
        editable(project);
        JsonObject form = req.wrapped("project_album");
        checkAlbumName(project, str(form, "name"), str(album, "id"));
        album.addProperty("name", str(form, "name").trim());
        album.addProperty("description", nvl(str(form, "description")));
        return albumView(album);
    }

    private Object deleteAlbum(Backend.Req req) {
        JsonObject album = album(req, "id");
        editable(projects.project(req, "project_id"));
        for (JsonObject image : imagesOf(str(album, "id"))) {
            store.table("album_images").remove(image.get("id").getAsInt());
        }
        store.table("project_albums").remove(album.get("id").getAsInt());
        return obj("id", str(album, "id"));
    }

    /** The album's images by upload, newest upload first. */
    private Object albumImages(Backend.Req req) {
        JsonObject album = album(req, "project_album_id");
        Map<String, JsonObject> uploads = new LinkedHashMap<>();
        for (JsonObject image : imagesOf(str(album, "id"))) {
            JsonObject upload = uploads.computeIfAbsent(str(image, "upload"), k -> {
                JsonObject u = obj("user_name", projects.person(str(image, "created_user_id")).get("name"),
                        "created_user_id", str(image, "created_user_id"),
                        "created_date", Projects.shortDate(str(image, "created_at")), "created_at", str(image, "created_at"));
                u.add("images", new JsonArray());
                return u;
            });
            upload.getAsJsonArray("images").add(obj("id", str(image, "id"), "url", str(image, "url")));
        }
        JsonArray list = new JsonArray();
        List<JsonObject> all = new ArrayList<>(uploads.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            list.add(all.get(i));
        }
        return obj("album_images", list);
    }

    private Object addAlbumImages(Backend.Req req) {
        JsonObject album = album(req, "project_album_id");
        JsonObject project = projects.project(req, "project_id");
        editable(project);
        List<String> urls = splitUrls(str(req.wrapped("album_image"), "name"));
        if (urls.isEmpty()) {
            throw new Backend.Fail(422, "没有上传的图片");
        }
        String upload = UUID.randomUUID().toString();
        String now = Backend.now();
        for (String url : urls) {
            store.insert("album_images", obj("album_id", str(album, "id"), "project_id", str(project, "id"),
                    "upload", upload, "url", url, "created_user_id", str(req.user(), "id"), "created_at", now));
        }
        projects.touch(project, req.user());
        projects.notify(project, req.user(), "images", obj("album_id", str(album, "id"), "album_name", str(album, "name"),
                "description", nvl(str(album, "description")), "count", urls.size()));
        return albumView(album);
    }

    private Object deleteAlbumImage(Backend.Req req) {
        JsonObject image = store.get("album_images", req.param("id"));
        if (image == null) {
            throw new Backend.Fail(404, "图片不存在");
        }
        req.path.put("project_id", str(image, "project_id"));
        editable(projects.project(req, "project_id"));
        store.table("album_images").remove(image.get("id").getAsInt());
        return obj("id", str(image, "id"));
    }

    // ---- journals ----

    private JsonObject journalView(JsonObject journal, JsonObject user) {
        String id = str(journal, "id");
        JsonObject j = obj("id", id, "project_id", str(journal, "project_id"), "content", str(journal, "content"),
                "images", journal.get("images"), "location", nvl(str(journal, "location")),
                "location_detail", nvl(str(journal, "location_detail")),
                "longitude", nvl(str(journal, "longitude")), "latitude", nvl(str(journal, "latitude")),
                "comment_count", store.find("journal_comments", c -> id.equals(str(c, "journal_id"))).size(),
                "thumbup_count", store.find("journal_thumbups", t -> id.equals(str(t, "journal_id"))).size(),
                "can_delete", str(user, "id").equals(str(journal, "created_user_id")),
                "created_at", str(journal, "created_at"));
        j.add("created_user", projects.person(str(journal, "created_user_id")));
        return j;
    }

    private Object journals(Backend.Req req) {
        JsonObject project = projects.project(req, "project_id");
        String only = req.param("project_journal_id");
        List<JsonObject> found = store.find("journals", j -> str(project, "id").equals(str(j, "project_id"))
                && (isEmpty(only) || only.equals(str(j, "id"))));
        JsonArray list = new JsonArray();
        for (int i = found.size() - 1; i >= 0; i--) {
            list.add(journalView(found.get(i), req.user()));
        }
        return obj("journals", list);
    }

    private Object createJournal(Backend.Req req) {
        JsonObject project = projects.project(req, "project_id");
        JsonObject form = req.wrapped("journal");
        if (isEmpty(str(form, "content"))) {
            throw new Backend.Fail(422, "内容不能为空");
        }
        JsonArray images = new JsonArray();
        splitUrls(str(form, "images")).forEach(images::add);
        JsonObject journal = obj("project_id", str(project, "id"), "content", str(form, "content").trim(),
                "location", str(form, "location"), "location_detail", str(form, "location_detail"),
                "longitude", str(form, "longitude"), "latitude", str(form, "latitude"),
                "created_user_id", str(req.user(), "id"), "created_at", Backend.now());
        journal.add("images", images);
        store.insert("journals", journal);
        projects.notify(project, req.user(), "journals", obj("type", 16, "journal_id", str(journal, "id"),
                "content", str(journal, "content")));
        return journalView(journal, req.user());
    }

    private JsonObject journal(Backend.Req req, String key) {
        JsonObject journal = store.get("journals", req.param(key));
        if (journal == null) {
            throw new Backend.Fail(404, "说说不存在");
        }
        req.path.put("project_id", str(journal, "project_id"));
        projects.project(req, "project_id");
        return journal;
    }

    private Object deleteJournal(Backend.Req req) {
        JsonObject journal = journal(req, "id");
        if (!str(req.user(), "id").equals(str(journal, "created_user_id"))) {
            throw new Backend.Fail(403, "只能删除自己发布的说说");
        }
        String id = str(journal, "id");
        for (String table : new String[] {"journal_comments", "journal_thumbups"}) {
            for (JsonObject r : store.find(table, r -> id.equals(str(r, "journal_id")))) {
                store.table(table).remove(r.get("id").getAsInt());
            }
        }
        store.table("journals").remove(journal.get("id").getAsInt());
        return obj("id", id);
    }

    private Object journalDetail(Backend.Req req) {
        JsonObject journal = journal(req, "project_journal_id");
        String id = str(journal, "id");
        String me = str(req.user(), "id");
        JsonArray comments = new JsonArray();
        for (JsonObject c : store.find("journal_comments", c -> id.equals(str(c, "journal_id")))) {
            JsonObject item = obj("id", str(c, "id"), "content", str(c, "content"), "created_at", str(c, "created_at"));
            item.add("created_user", projects.person(str(c, "created_user_id")));
            if (c.has("parent_user_id")) {
                JsonObject parent = projects.person(str(c, "parent_user_id"));
                item.add("parent", obj("id", str(c, "parent_id"), "name", parent.get("name")));
            }
            comments.add(item);
        }
        JsonArray thumbups = new JsonArray();
        boolean mine = false;
        for (JsonObject t : store.find("journal_thumbups", t -> id.equals(str(t, "journal_id")))) {
            JsonObject who = projects.person(str(t, "created_user_id"));
            thumbups.add(obj("created_user", obj("id", who.get("id"), "name", who.get("name"))));
            mine |= me.equals(str(t, "created_user_id"));
        }
        JsonObject answer = obj("comments", comments, "thumbups", thumbups, "has_thumbup", mine);
        answer.add("journal", journalView(journal, req.user()));
        return answer;
    }

    private Object comment(Backend.Req req, JsonObject parent) {
        if (parent != null) {
            req.path.put("project_journal_id", str(parent, "journal_id"));
        }
        JsonObject journal = journal(req, "project_journal_id");
        String content = str(req.wrapped("comment"), "content");
        if (isEmpty(content)) {
            throw new Backend.Fail(422, "评论内容不能为空");
        }
        JsonObject c = obj("journal_id", str(journal, "id"), "content", content.trim(),
                "created_user_id", str(req.user(), "id"), "created_at", Backend.now());
        if (parent != null) {
            c.addProperty("parent_id", str(parent, "id"));
            c.addProperty("parent_user_id", str(parent, "created_user_id"));
        }
        store.insert("journal_comments", c);
        req.path.put("project_id", str(journal, "project_id"));
        projects.notify(projects.project(req, "project_id"), req.user(), "journals", obj("type", 17,
                "journal_id", str(journal, "id"), "content", content.trim()));
        return obj("id", str(c, "id"));
    }

    private Object thumbUp(Backend.Req req) {
        JsonObject journal = journal(req, "project_journal_id");
        String me = str(req.user(), "id");
        JsonObject mine = store.first("journal_thumbups",
                t -> str(journal, "id").equals(str(t, "journal_id")) && me.equals(str(t, "created_user_id")));
        boolean cancel = "true".equals(req.param("cancel"));
        if (cancel && mine != null) {
            store.table("journal_thumbups").remove(mine.get("id").getAsInt());
        } else if (!cancel && mine == null) {
            store.insert("journal_thumbups", obj("journal_id", str(journal, "id"), "created_user_id", me,
                    "created_at", Backend.now()));
        }
        return obj("has_thumbup", !cancel);
    }

    // ---- acceptance checks ----

    /** The company's acceptance nodes; a company without any gets the usual set once. */
    private List<JsonObject> companyNodes(String companyId) {
        List<JsonObject> nodes = store.find("company_check_nodes", n -> companyId.equals(str(n, "company_id")));
        if (nodes.isEmpty()) {
            String[][] template = {
                    {"开工交底", "现场保护到位", "原始结构复核", "施工图纸交底"},
                    {"水电验收", "管线走向符合图纸", "打压试验合格", "强弱电分开敷设"},
                    {"泥木验收", "墙地砖空鼓率达标", "吊顶平整牢固", "防水闭水试验合格"},
                    {"油漆验收", "墙面平整无裂纹", "漆面颜色均匀"},
                    {"竣工验收", "门窗开关灵活", "洁具安装牢固", "现场清洁"}};
            for (int i = 0; i < template.length; i++) {
                JsonObject node = store.insert("company_check_nodes", obj("company_id", companyId,
                        "name", template[i][0], "position", i + 1,
                        "is_customer_check", 1, "is_designer_check", i == 0 || i == 4 ? 1 : 0,
                        "is_foreman_check", 0, "is_project_checker_check", 1, "is_project_manager_check", 1));
                for (int k = 1; k < template[i].length; k++) {
                    store.insert("company_check_items", obj("node_id", str(node, "id"), "name", template[i][k]));
                }
                nodes.add(node);
            }
        }
        return nodes;
    }

    /** The project's nodes in its order (the company's nodes until the project sets its own order). */
    List<JsonObject> projectNodes(JsonObject project) {
        List<JsonObject> nodes = new ArrayList<>();
        if (project.has("check_node_ids")) {
            for (JsonElement id : project.getAsJsonArray("check_node_ids")) {
                JsonObject node = store.get("company_check_nodes", id.getAsString());
                if (node != null) {
                    nodes.add(node);
                }
            }
        } else {
            nodes.addAll(companyNodes(str(project, "company_id")));
        }
        return nodes;
    }

    private List<JsonObject> itemsOf(JsonObject node) {
        return store.find("company_check_items", i -> str(node, "id").equals(str(i, "node_id")));
    }

    /** The latest verdict (1 pass, 0 fail) of a role on an item of a project, or null. */
    private JsonObject verdict(JsonObject project, String itemId, String role) {
        List<JsonObject> found = store.find("check_details", d -> str(project, "id").equals(str(d, "project_id"))
                && itemId.equals(str(d, "company_check_item_id")) && role.equals(str(d, "role")));
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    private JsonObject nodeView(JsonObject project, JsonObject node) {
        JsonObject view = obj("id", str(node, "id"), "name", str(node, "name"));
        List<JsonObject> items = itemsOf(node);
        view.addProperty("total_count", items.size());
        for (String role : CHECK_ROLES) {
            view.addProperty("is_" + role + "_check", node.get("is_" + role + "_check").getAsInt());
            boolean checked = false;
            int ok = 0;
            for (JsonObject item : items) {
                JsonObject v = verdict(project, str(item, "id"), role);
                if (v != null) {
                    checked = true;
                    ok += v.get("status").getAsInt() == 1 ? 1 : 0;
                }
            }
            if (checked) {
                view.addProperty(role + "_ok_count", ok);
            }
        }
        return view;
    }

    /** Whether every checking role has passed every item of the node. */
    private boolean accepted(JsonObject project, JsonObject node) {
        boolean anyRole = false;
        for (String role : CHECK_ROLES) {
            if (node.get("is_" + role + "_check").getAsInt() != 1) {
                continue;
            }
            anyRole = true;
            for (JsonObject item : itemsOf(node)) {
                JsonObject v = verdict(project, str(item, "id"), role);
                if (v == null || v.get("status").getAsInt() != 1) {
                    return false;
                }
            }
        }
        return anyRole;
    }

    /** The name of the first node not yet accepted, or null (no nodes / all accepted). */
    String nodeInWork(JsonObject project) {
        for (JsonObject node : projectNodes(project)) {
            if (!accepted(project, node)) {
                return str(node, "name");
            }
        }
        return null;
    }

    int doneRatio(JsonObject project) {
        List<JsonObject> nodes = projectNodes(project);
        if (nodes.isEmpty() || Projects.status(project) < 3 || Projects.status(project) == 7) {
            return 0;
        }
        int done = 0;
        for (JsonObject node : nodes) {
            done += accepted(project, node) ? 1 : 0;
        }
        return Math.round(done * 100f / nodes.size());
    }

    private Object checkNodes(Backend.Req req) {
        JsonObject project = projects.project(req, "project_id");
        JsonArray list = new JsonArray();
        for (JsonObject node : projectNodes(project)) {
            list.add(nodeView(project, node));
        }
        return obj("check_nodes", list);
    }

    /** Sets the order of the project's nodes; a node left out is dropped unless it was checked already. */
    private Object orderCheckNodes(Backend.Req req) {
        JsonObject project = projects.project(req, "project_id");
        JsonObject user = req.user();
        String role = checkingRoleOfCompany(user);
        List<JsonObject> current = projectNodes(project);
        boolean allowed = false;
        for (JsonObject node : current) {
            allowed |= role != null && node.get("is_" + role + "_check").getAsInt() == 1;
        }
        if (!allowed) {
            throw new Backend.Fail(403, "无权修改验收节点");
        }
        JsonArray ids = new JsonArray();
        for (String id : splitUrls(req.param("check_nodes"))) {
            JsonObject node = store.get("company_check_nodes", id);
            if (node == null || !str(project, "company_id").equals(str(node, "company_id"))) {
                throw new Backend.Fail(422, "验收节点不存在: " + id);
            }
            ids.add(id);
        }
        for (JsonObject node : current) {
            JsonObject view = nodeView(project, node);
            boolean checked = false;
            for (String r : CHECK_ROLES) {
                checked |= view.has(r + "_ok_count");
            }
            if (checked && !ids.contains(new com.google.gson.JsonPrimitive(str(node, "id")))) {
                throw new Backend.Fail(422, "已验收或验收中的节点不能删除: " + str(node, "name"));
            }
        }
        project.add("check_node_ids", ids);
        projects.touch(project, user);
        return checkNodes(req);
    }

    /** The login's company role as a check role (alias_name / role_name of the role), or null. */
    private String checkingRoleOfCompany(JsonObject user) {
        JsonObject cu = projects.staffOf(user);
        JsonObject role = cu == null ? null : store.get("roles", str(cu, "role_id"));
        for (String r : CHECK_ROLES) {
            if (role != null && (r.equals(str(role, "alias_name")) || r.equals(str(role, "role_name")))) {
                return r;
            }
        }
        return null;
    }

    private JsonObject node(JsonObject project, Backend.Req req) {
        for (JsonObject node : projectNodes(project)) {
            if (str(node, "id").equals(req.param("company_check_node_id"))) {
                return node;
            }
        }
        throw new Backend.Fail(404, "验收节点不存在");
    }

    private Object checkItems(Backend.Req req) {
        JsonObject project = projects.project(req, "project_id");
        JsonObject node = node(project, req);
        JsonArray items = new JsonArray();
        for (JsonObject item : itemsOf(node)) {
            JsonObject view = obj("company_check_item_id", str(item, "id"), "name", str(item, "name"));
            for (String role : CHECK_ROLES) {
                JsonObject v = verdict(project, str(item, "id"), role);
                if (v != null) {
                    view.addProperty(role + "_ok", v.get("status").getAsInt());
                }
            }
            items.add(view);
        }
        return obj("current_role", projects.projectRole(project, req.user()), "check_items", items,
                "check_node", nodeView(project, node));
    }

    private Object checkRecord(Backend.Req req) {
        JsonObject project = projects.project(req, "project_id");
        JsonObject node = node(project, req);
        JsonObject user = req.user();
        String role = projects.projectRole(project, user);
        if (role.isEmpty() || node.get("is_" + role + "_check").getAsInt() != 1) {
            throw new Backend.Fail(403, "你不是该节点的验收人");
        }
        int status = Projects.status(project);
        if (status != 3 && status != 4) {
            throw new Backend.Fail(422, "项目不在施工中");
        }
        JsonElement details = req.wrapped("check_record").get("details_attributes");
        List<JsonObject> verdicts = new ArrayList<>();
        if (details != null && details.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : details.getAsJsonObject().entrySet()) {
                verdicts.add(e.getValue().getAsJsonObject());
            }
        } else if (details != null && details.isJsonArray()) {
            details.getAsJsonArray().forEach(e -> verdicts.add(e.getAsJsonObject()));
        }
        if (verdicts.isEmpty()) {
            throw new Backend.Fail(422, "没有验收结果");
        }
        List<JsonObject> items = itemsOf(node);
        String now = Backend.now();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject v : verdicts) {
            String itemId = str(v, "company_check_item_id");
            if (items.stream().noneMatch(i -> str(i, "id").equals(itemId))) {
                throw new Backend.Fail(422, "验收项不存在: " + itemId);
            }
            int ok = v.has("status") && v.get("status").getAsInt() == 1 ? 1 : 0;
            if (ok == 0 && isEmpty(str(v, "reject_reason"))) {
                throw new Backend.Fail(422, "请填写不通过的原因");
            }
            rows.add(obj("project_id", str(project, "id"), "node_id", str(node, "id"), "company_check_item_id", itemId,
                    "role", role, "status", ok, "reject_reason", ok == 1 ? "" : str(v, "reject_reason"),
                    "created_user_id", str(user, "id"), "created_at", now));
        }
        rows.forEach(r -> store.insert("check_details", r));
        long passed = rows.stream().filter(r -> r.get("status").getAsInt() == 1).count();
        projects.notify(project, user, "checks", obj("check_node", str(node, "name"),
                "ok_rate", passed + "/" + rows.size()));
        // Work starts with the first check; the last node accepted finishes the project.
        if (status == 3) {
            project.addProperty("status", 4);
        }
        if (nodeInWork(project) == null) {
            project.addProperty("status", 5);
            project.addProperty("done_at", java.time.LocalDate.now().toString());
        }
        projects.touch(project, user);
        return nodeView(project, node);
    }

    private Object itemRecords(Backend.Req req) {
        JsonObject project = projects.project(req, "project_id");
        JsonObject node = node(project, req);
        String itemId = req.param("id");
        List<JsonObject> found = store.find("check_details", d -> str(project, "id").equals(str(d, "project_id"))
                && str(node, "id").equals(str(d, "node_id")) && itemId.equals(str(d, "company_check_item_id")));
        JsonArray list = new JsonArray();
        for (int i = found.size() - 1; i >= 0; i--) {
            JsonObject d = found.get(i);
            JsonObject who = projects.person(str(d, "created_user_id"));
            list.add(obj("status", d.get("status"), "role", str(d, "role"), "reject_reason", str(d, "reject_reason"),
                    "created_at", str(d, "created_at"), "created_user", obj("id", who.get("id"), "name", who.get("name"))));
        }
        return obj("record_details", list);
    }

    // ---- sales follow-ups ----

    private Object salesRecords(Backend.Req req) {
        JsonObject project = projects.project(req, "project_id");
        List<JsonObject> found = store.find("sales_records", r -> str(project, "id").equals(str(r, "project_id")));
        JsonArray list = new JsonArray();
        for (int i = found.size() - 1; i >= 0; i--) {
            JsonObject r = found.get(i);
            // created_user is the maker's name and created_at is shown as it stands.
            list.add(obj("id", str(r, "id"), "content", str(r, "content"), "images", r.get("images"),
                    "sale_status", r.get("sale_status"),
                    "created_user", projects.person(str(r, "created_user_id")).get("name").getAsString(),
                    "created_at", Projects.shortDate(str(r, "created_at"))));
        }
        return obj("sales_records", list);
    }

    private Object createSalesRecord(Backend.Req req) {
        JsonObject project = projects.project(req, "project_id");
        JsonObject form = req.wrapped("sales_record");
        if (Projects.status(project) != 1) {
            throw new Backend.Fail(422, "只有跟进中的项目可以添加业务跟进");
        }
        if (isEmpty(str(form, "content"))) {
            throw new Backend.Fail(422, "跟进内容不能为空");
        }
        int stage;
        try {
            stage = Integer.parseInt(nvl(str(form, "sale_status")).trim());
        } catch (NumberFormatException e) {
            throw new Backend.Fail(422, "请选择业务进度");
        }
        if (stage < 1 || stage > Projects.SALE_STAGES.length) {
            throw new Backend.Fail(422, "业务进度不正确");
        }
        JsonArray images = new JsonArray();
        splitUrls(str(form, "images")).forEach(images::add);
        JsonObject record = obj("project_id", str(project, "id"), "content", str(form, "content").trim(),
                "sale_status", stage, "created_user_id", str(req.user(), "id"), "created_at", Backend.now());
        record.add("images", images);
        store.insert("sales_records", record);
        project.addProperty("sale_status", stage);
        projects.touch(project, req.user());
        return obj("id", str(record, "id"), "current_node", projects.currentNode(project));
    }

    // ---- live stories ----

    /** The story of a project (one a project): is_public "2" public, "1" internal, "0" withdrawn. */
    private JsonObject storyOf(String projectId) {
        return store.first("stories", s -> projectId.equals(str(s, "project_id")));
    }

    private Object createStory(Backend.Req req) {
        JsonObject user = req.user();
        JsonObject form = req.wrapped("story");
        req.path.put("project_id", nvl(str(form, "project_id")));
        JsonObject project = projects.project(req, "project_id");
        String isPublic = isEmpty(str(form, "is_public")) ? "2" : str(form, "is_public");
        if (!isPublic.matches("[012]")) {
            throw new Backend.Fail(422, "公开设置不正确");
        }
        JsonObject story = storyOf(str(project, "id"));
        if (isPublic.equals("0")) {
            // Withdraws the story from the lists (the list's "delete").
            if (story == null) {
                throw new Backend.Fail(404, "直播不存在");
            }
            if (!str(user, "id").equals(str(story, "created_user_id"))) {
                throw new Backend.Fail(403, "只能删除自己的直播");
            }
            story.addProperty("is_public", "0");
            return obj("id", str(project, "id"), "is_public", "0");
        }
        if (isEmpty(str(form, "content"))) {
            throw new Backend.Fail(422, "直播内容不能为空");
        }
        JsonArray images = new JsonArray();
        splitUrls(str(form, "images")).forEach(images::add);
        if (story == null) {
            story = store.insert("stories", obj("project_id", str(project, "id"), "company_id", str(project, "company_id")));
        }
        story.addProperty("content", str(form, "content").trim());
        story.add("images", images);
        story.addProperty("is_public", isPublic);
        story.addProperty("created_user_id", str(user, "id"));
        story.addProperty("created_at", Backend.now());
        return obj("id", str(project, "id"), "is_public", isPublic);
    }

    /** A story as the lists read it: its project's keys, counts, first image and content. */
    private JsonObject storyView(JsonObject story, JsonObject user) {
        JsonObject project = store.get("projects", str(story, "project_id"));
        JsonObject view = projects.view(project, user);
        JsonArray images = story.getAsJsonArray("images");
        view.addProperty("images", images.size() == 0 ? "" : images.get(0).getAsString());
        view.add("image_list", images);
        view.addProperty("content", str(story, "content"));
        view.addProperty("is_public", str(story, "is_public"));
        view.addProperty("view_count", count("1", str(project, "id"), "view", null));
        view.addProperty("shared_count", count("1", str(project, "id"), "share", null));
        return view;
    }

    private Object stories(Backend.Req req) {
        JsonObject user = req.user();
        String companyId = projects.companyOf(user);
        boolean mine = "me".equals(req.param("filter"));
        List<JsonObject> found = store.find("stories", s -> !"0".equals(str(s, "is_public"))
                && (mine ? str(user, "id").equals(str(s, "created_user_id")) : str(s, "company_id").equals(companyId)));
        found.sort((a, b) -> str(b, "created_at").compareTo(str(a, "created_at")));
        JsonArray list = new JsonArray();
        for (JsonObject story : Projects.page(found, req)) {
            list.add(storyView(story, user));
        }
        return obj("projects", list);
    }

    /** The story's public page (the app's live page): shows the story and counts a view for the sharer. */
    private Object livePage(Backend.Req req) {
        JsonObject story = storyOf(req.param("id"));
        if (story == null || "0".equals(str(story, "is_public"))) {
            throw new Backend.Fail(404, "直播不存在");
        }
        JsonObject project = store.get("projects", str(story, "project_id"));
        String sharer = req.param("user_id");
        store.insert("stat_events", obj("stat_type", "1", "object_id", str(project, "id"), "kind", "view",
                "user_id", store.get("users", sharer) == null ? null : sharer,
                "company_id", str(project, "company_id"), "created_at", Backend.now()));
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(str(project, "name"))).append("</title></head><body><h1>")
                .append(escape(str(project, "name"))).append("</h1><p>")
                .append(escape(projects.currentNode(project))).append("</p><p>")
                .append(escape(str(story, "content"))).append("</p>");
        for (JsonElement image : story.getAsJsonArray("images")) {
            html.append("<img src=\"").append(escape(image.getAsString())).append("\" width=\"100%\"/>");
        }
        return html.append("</body></html>").toString();
    }

    private static String escape(String s) {
        return nvl(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- shares and statistics (stat_type 1 project stories, 2 activity pages, 3 company pages) ----

    private Object share(Backend.Req req) {
        JsonObject user = req.user();
        String type = req.param("type");
        String shareTo = req.param("share_to");
        if (isEmpty(type) || isEmpty(shareTo)) {
            throw new Backend.Fail(422, "分享参数不完整");
        }
        String objectId = req.param("project_id") != null ? req.param("project_id")
                : req.param("company_id") != null ? req.param("company_id") : req.param("custom_page_id");
        if (isEmpty(objectId)) {
            throw new Backend.Fail(422, "分享对象不能为空");
        }
        if (type.equals("1")) {
            req.path.put("project_id", objectId);
            projects.project(req, "project_id");
        }
        JsonObject event = store.insert("stat_events", obj("stat_type", type, "object_id", objectId, "kind", "share",
                "share_to", shareTo, "user_id", str(user, "id"), "company_id", projects.companyOf(user),
                "created_at", Backend.now()));
        return obj("id", str(event, "id"));
    }

    private int count(String statType, String objectId, String kind, String userId) {
        return store.find("stat_events", e -> statType.equals(str(e, "stat_type")) && kind.equals(str(e, "kind"))
                && (objectId == null || objectId.equals(str(e, "object_id")))
                && (userId == null || userId.equals(str(e, "user_id")))).size();
    }

    private Object statistics(Backend.Req req) {
        JsonObject user = req.user();
        String companyId = projects.companyOf(user);
        String statType = isEmpty(req.param("stat_type")) ? "1" : req.param("stat_type");
        String statPage = req.param("stat_page");
        List<JsonObject> events = store.find("stat_events", e -> statType.equals(str(e, "stat_type"))
                && (isEmpty(statPage) || statPage.equals(str(e, "object_id")))
                && (companyId != null && companyId.equals(str(e, "company_id"))));
        JsonObject myself = new JsonObject();
        List<JsonObject> rows = new ArrayList<>();
        if ("page".equals(req.param("stat_by"))) {
            Map<String, JsonObject> byObject = new LinkedHashMap<>();
            if (statType.equals("1")) {
                for (JsonObject story : store.find("stories", s -> str(s, "company_id").equals(companyId)
                        && !"0".equals(str(s, "is_public")))) {
                    byObject.put(str(story, "project_id"), storyView(story, user));
                }
            }
            if (statType.equals("2")) {
                // promotion pages: Work's rows with their counts
                for (JsonObject row : Work.pageRows(projects.backend, companyId)) {
                    byObject.put(str(row, "id"), row);
                }
            }
            for (JsonObject e : statType.equals("1") || statType.equals("2") ? new ArrayList<JsonObject>() : events) {
                JsonObject company = store.get(Companies.COMPANIES, str(e, "object_id"));
                byObject.computeIfAbsent(str(e, "object_id"), id -> obj("id", id,
                        "name", company == null ? id : nvl(str(company, "name")),
                        "view_count", count(statType, id, "view", null), "shared_count", count(statType, id, "share", null)));
            }
            rows.addAll(byObject.values());
        } else {
            // People: the shares each made and the views those shares brought.
            Map<String, JsonObject> byUser = new LinkedHashMap<>();
            for (JsonObject e : events) {
                String userId = str(e, "user_id");
                if (userId == null) {
                    continue;
                }
                JsonObject row = byUser.computeIfAbsent(userId, id -> {
                    JsonObject who = projects.person(id);
                    return obj("id", id, "name", who.get("name"), "head_image", who.get("head_image"),
                            "view_count", 0, "shared_count", 0);
                });
                String key = "share".equals(str(e, "kind")) ? "shared_count" : "view_count";
                row.addProperty(key, row.get(key).getAsInt() + 1);
            }
            rows.addAll(byUser.values());
        }
        rows.sort((a, b) -> {
            int byViews = Integer.compare(b.get("view_count").getAsInt(), a.get("view_count").getAsInt());
            return byViews != 0 ? byViews : Integer.compare(b.get("shared_count").getAsInt(), a.get("shared_count").getAsInt());
        });
        if (!"page".equals(req.param("stat_by"))) {
            for (int i = 0; i < rows.size(); i++) {
                if (str(user, "id").equals(str(rows.get(i), "id"))) {
                    myself = rows.get(i).deepCopy();
                    myself.addProperty("rank", i + 1);
                }
            }
        }
        JsonArray stats = new JsonArray();
        for (JsonObject row : Projects.page(rows, req)) {
            stats.add(row);
        }
        return obj("myself", myself, "stats", stats);
    }

    // ---- the company's tech albums ----

    private Object techAlbums(Backend.Req req) {
        JsonObject user = req.user();
        String companyId = req.param("company_id");
        if (!companyId.equals(projects.companyOf(user))) {
            throw new Backend.Fail(403, "无权查看");
        }
        JsonArray list = new JsonArray();
        for (JsonObject album : store.find("tech_albums", a -> companyId.equals(str(a, "company_id")))) {
            List<JsonObject> images = store.find("tech_images", i -> str(album, "id").equals(str(i, "album_id")));
            list.add(obj("id", str(album, "id"), "name", str(album, "name"), "count", images.size(),
                    "cover", images.isEmpty() ? "" : str(images.get(0), "name")));
        }
        return obj("tech_albums", list);
    }

    private Object techImages(Backend.Req req) {
        JsonObject user = req.user();
        JsonObject album = store.get("tech_albums", req.param("company_tech_album_id"));
        if (album == null || !str(album, "company_id").equals(projects.companyOf(user))) {
            throw new Backend.Fail(404, "相册不存在");
        }
        JsonArray list = new JsonArray();
        for (JsonObject image : store.find("tech_images", i -> str(album, "id").equals(str(i, "album_id")))) {
            list.add(obj("id", str(image, "id"), "name", str(image, "name")));
        }
        return obj("tech_images", list);
    }

    // ---- the camera service's access token ----

    private Object cameraToken(Backend.Req req) {
        String key = req.param("appKey");
        String secret = req.param("appSecret");
        String wantKey = System.getProperty("ezviz.app_id");
        String wantSecret = System.getProperty("ezviz.app_secret");
        // Unless the settings ezviz.app_id and ezviz.app_secret are given, any non-empty appKey
        // and appSecret pass here, unlike the camera service, which issues a token only for a key
        // and secret registered with it.
        if (isEmpty(key) || isEmpty(secret) || wantKey != null && !wantKey.equals(key)
                || wantSecret != null && !wantSecret.equals(secret)) {
            return obj("code", "10017", "msg", "appKey或appSecret错误", "data", JsonNull.INSTANCE);
        }
        String token = "at." + UUID.randomUUID().toString().replace("-", "");
        long expire = System.currentTimeMillis() + 7L * 24 * 3600 * 1000;
        store.insert("camera_tokens", obj("token", token, "app_key", key, "expire_time", expire));
        return obj("code", "200", "msg", "操作成功!", "data", obj("accessToken", token, "expireTime", expire));
    }

    // ---- map places ----

    /** The places of the data file: name, address, city, province, latitude, longitude. */
    private static List<String[]> places() throws IOException {
        List<String[]> places = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("backend.places", "stubs/backend/places.csv")),
                StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                places.add(line.split(","));
            }
        }
        return places;
    }

    /** Metres between two points (haversine). */
    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(a));
    }

    /** The places within 2 km of "lat,lng", nearest first, with the province and city of the nearest. */
    private Object geocode(Backend.Req req) throws IOException {
        String[] at = nvl(req.param("location")).split(",");
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(at[0].trim());
            lng = Double.parseDouble(at[1].trim());
        } catch (RuntimeException e) {
            return obj("status", 2, "message", "Parameter Invalid");
        }
        List<String[]> near = new ArrayList<>();
        // Only the rows of the data file are known. A point with no row within 2000 m therefore
        // gets an empty pois list and empty province, city and formatted_address, whereas a map
        // service's reverse geocoding resolves any point to an address.
        for (String[] place : places()) {
            if (metres(lat, lng, Double.parseDouble(place[4]), Double.parseDouble(place[5])) <= 2000) {
                near.add(place);
            }
        }
        near.sort((a, b) -> Double.compare(metres(lat, lng, Double.parseDouble(a[4]), Double.parseDouble(a[5])),
                metres(lat, lng, Double.parseDouble(b[4]), Double.parseDouble(b[5]))));
        JsonArray pois = new JsonArray();
        for (String[] place : near.subList(0, Math.min(10, near.size()))) {
            pois.add(obj("name", place[0], "addr", place[1], "point", obj("x", place[5], "y", place[4]),
                    "distance", String.valueOf(Math.round(metres(lat, lng, Double.parseDouble(place[4]),
                            Double.parseDouble(place[5]))))));
        }
        JsonObject component = near.isEmpty() ? obj("province", "", "city", "")
                : obj("province", near.get(0)[3], "city", near.get(0)[2]);
        JsonObject result = obj("location", obj("lat", lat, "lng", lng),
                "formatted_address", near.isEmpty() ? "" : near.get(0)[1], "addressComponent", component, "pois", pois);
        return obj("status", 0, "result", result);
    }

    /** The places whose name or address holds the query, in the region (city) when one is given. */
    private Object searchPlaces(Backend.Req req) throws IOException {
        String query = nvl(req.param("query")).trim();
        String region = nvl(req.param("region")).trim();
        JsonArray results = new JsonArray();
        // Search here is a plain substring match of the query against a row's name or address,
        // over the data file only and without paging, whereas a map service's place search covers
        // its whole place base and pages its results.
        for (String[] place : places()) {
            if (!query.isEmpty() && (place[0].contains(query) || place[1].contains(query))
                    && (region.isEmpty() || place[2].startsWith(region) || region.startsWith(place[2]))) {
                results.add(obj("name", place[0], "address", place[1],
                        "location", obj("lat", Double.parseDouble(place[4]), "lng", Double.parseDouble(place[5]))));
            }
        }
        return obj("status", 0, "message", "ok", "results", results);
    }
}
