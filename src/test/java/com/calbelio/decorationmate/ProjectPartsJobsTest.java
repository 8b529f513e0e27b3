/*
 * Drives the app's project screens end to end under Robolectric against a local backend started
 * before each test, covering albums, journals, node checks, sales records, live stories and their
 * rankings, camera video, tech albums and place picking. Each test logs in a fresh admin, often
 * creates a project through the backend API, opens the screens as the app would, and reads results
 * both from the views and back from the API or the backend's store. Small helpers find and tap
 * adapter rows by text, answer pickers, build PNG files and confirm dialogs. The fields token and
 * projectId carry the current login and project from setup helpers into later calls.
 */
package com.calbelio.decorationmate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.ProjectDetailActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The project parts (albums, journals, checks, sales records, live pages, video, places). */
@RunWith(RobolectricTestRunner.class)
public class ProjectPartsJobsTest {

    /**
     * Gives every login a mobile number no earlier test used, so each test works in a new company;
     * the first call formats 1 as 13710100001, the next 13710100002.
     */
    private static final AtomicInteger MOBILES = new AtomicInteger(1);

    /**
     * Set by whichever helper logs in, and read by detail() and story(), so a login must come
     * before either.
     */
    private String token;
    /**
     * Set by detailOfNewProject or by a test itself, and read by detail() and the assertions that
     * query this project through the API.
     */
    private String projectId;

    /**
     * Runs before every test, so each test finds the backend up before it logs in or makes calls.
     */
    @Before
    public void startBackend() throws Exception {
        Jobs.backend();
    }

    /**
     * Clears the system properties some tests set, so a share platform or device location from one
     * test cannot leak into a later test in the same JVM.
     */
    @After
    public void settle() throws Exception {
        System.clearProperty("share.platform");
        System.clearProperty("baidu.location");
        Jobs.settle();
    }

    /** An admin of a new company, logged in, with one new draft project; returns the project's detail. */
    private ProjectDetailActivity detailOfNewProject() throws Exception {
        // The admin and the company are new on every call because MOBILES never hands out the same
        // number twice.
        token = Jobs.logInAsAdmin(String.format("1371010%04d", MOBILES.getAndIncrement()));
        // Creates the draft through the v2 endpoint and keeps only the returned id; detail() then
        // fetches the full record through v1.
        projectId = new JSONObject(Jobs.callAs(token, "POST", "api/v2/projects",
                "{\"project\":{\"name\":\"翠湖苑\",\"src\":\"1\",\"customer_name\":\"李四\"}}")).getString("id");
        return detail();
    }

    /** The project's detail screen as the project list opens it. */
    private ProjectDetailActivity detail() throws Exception {
        // Builds the intent from the project as it is on the backend now, so calling detail()
        // again after API changes picks up the new state.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ProjectDetailActivity.class);
        JSONObject project = new JSONObject(Jobs.callAs(token, "GET", "api/v1/projects/" + projectId, null));
        // optInt yields 0 when passed_duration is absent, so the extra always holds a number.
        project.put("passedDuration", project.optInt("passed_duration")); // as the project list passes it
        intent.putExtra("projectObject", project.toString());
        intent.putExtra("displayCategory", "我的项目");
        return Jobs.start(intent);
    }

    /** Taps the adapter view's item whose data or shown text contains the text; returns its position. */
    private static int tap(AdapterView<?> list, String text) throws Exception {
        // The lambda's position is discarded, so the row is looked up again once it exists.
        Jobs.waitFor(() -> find(list, text) >= 0);
        int position = find(list, text);
        // Clicks with a freshly built cell and the adapter's own id, as a real click on that row
        // would report them.
        list.performItemClick(cell(list, position), position, list.getAdapter().getItemId(position));
        return position;
    }

    /**
     * Returns the first position whose item's string form or whose cell's joined texts contain the
     * text, and -1 when there is none or the adapter is not set yet.
     */
    private static int find(AdapterView<?> list, String text) {
        // The adapter is checked on every pass because a screen may not have set it yet while a
        // waitFor polls.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).contains(text) || texts(cell(list, i)).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    /** The adapter's view of a position, as the list would show it. */
    private static View cell(AdapterView<?> list, int position) {
        // Passing no view to reuse makes a new view every call, so assertions read the adapter's
        // current data rather than a view already on screen.
        return list.getAdapter().getView(position, null, list);
    }

    /** The texts a view shows, joined. */
    private static String texts(View v) {
        // A TextView is a leaf here; its own text is the whole result.
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        // Nested adapter views are skipped, so a row's texts never include the rows of a list or
        // grid inside it; views that are neither text nor groups add nothing.
        if (v instanceof android.view.ViewGroup && !(v instanceof AdapterView)) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                // The separator keeps neighbouring texts apart, so a cell showing the name and a
                // count of 2 gives its name, a separator, 2 and a separator, and contains checks
                // can match each part.
                all.append(texts(((android.view.ViewGroup) v).getChildAt(i))).append('|');
            }
        }
        return all.toString();
    }

    /**
     * Clicks the title bar's right button, which these screens use for their main action such as
     * save, add, upload or share.
     */
    private static void rightText(Activity a) {
        a.findViewById(R.id.right_btn).performClick();
    }

    /** Answers a picker the activity started with the data. */
    private static void answer(Activity caller, Intent data) throws Exception {
        // Takes the intent the caller launched last and hands RESULT_OK with the data back to the
        // caller, as if the picker had returned it.
        Intent asked = Jobs.nextStarted(caller);
        shadowOf(caller).receiveResult(asked, Activity.RESULT_OK, data);
    }

    /**
     * Writes a small 40 by 30 PNG to the temp directory; the nanoTime suffix keeps names distinct
     * when several images share a prefix.
     */
    private static String image(String name) throws Exception {
        File file = new File(System.getProperty("java.io.tmpdir"), name + System.nanoTime() + ".png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * Waits until the newest alert dialog is both made and showing before pressing its positive
     * button, since it may open after a backend reply.
     */
    private static void confirm() throws Exception {
        Jobs.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void albumTakesTwoUploadedImagesAndTheGalleryDeletesOne() throws Exception {
        // Creates the album, uploads two images into it, deletes one through the gallery and
        // renames the album, checking the album grid after each step.
        ProjectDetailActivity detail = detailOfNewProject();
        tap((AdapterView<?>) detail.findViewById(R.id.grid_view), "工程图片");
        // The detail screen only asks for the next activity; Jobs.start launches it so the test
        // can work on it.
        Activity albums = Jobs.start(Jobs.nextStarted(detail));
        AdapterView<?> grid = (AdapterView<?>) albums.findViewById(R.id.grid_view);
        tap(grid, "新建相册");
        Activity add = Jobs.start(Jobs.nextStarted(albums));
        ((EditText) add.findViewById(R.id.txtAlbumName)).setText("水电");
        rightText(add);
        // The new album only reaches the grid after the add screen saves and finishes.
        Jobs.waitFor(add::isFinishing);

        // "上传": the picked images, the album chosen, uploaded
        Jobs.waitFor(() -> find(grid, "水电") > 0);
        rightText(albums);
        ArrayList<String> picked = new ArrayList<>();
        picked.add(image("a"));
        picked.add(image("b"));
        // The grid's right button opens an image picker; answering it with two paths leads the
        // albums screen to start the upload screen.
        answer(albums, new Intent().putStringArrayListExtra("select_result", picked));
        Activity upload = Jobs.start(Jobs.nextStarted(albums));
        upload.findViewById(R.id.select_album_layout).performClick();
        Activity choice = Jobs.start(Jobs.nextStarted(upload));
        tap((AdapterView<?>) choice.findViewById(R.id.list_view), "水电");
        Jobs.waitFor(choice::isFinishing);
        // Robolectric does not carry one activity's result back to the one that started it, so the
        // choice screen's result is handed to the upload screen by hand.
        shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                shadowOf(choice).getResultIntent());
        rightText(upload);
        Jobs.waitFor(upload::isFinishing);
        // The album cell must show the image count; the contains check matches the count's text
        // wherever it appears among the cell's texts.
        Jobs.waitFor(() -> texts(cell(grid, find(grid, "水电"))).contains("2"));

        // the album's images: the gallery's delete removes one
        tap(grid, "水电");
        Activity images = Jobs.start(Jobs.nextStarted(albums));
        AdapterView<?> feed = (AdapterView<?>) images.findViewById(R.id.project_image_list_view);
        // The two uploaded images come back as a single feed row whose inner grid holds both.
        Jobs.waitFor(() -> feed.getAdapter().getCount() == 1);
        AdapterView<?> box = (AdapterView<?>) cell(feed, 0).findViewById(R.id.imageBox);
        assertEquals(2, box.getAdapter().getCount());
        // Opens the second image in the gallery, whose delete is then confirmed through the
        // dialog.
        cell(box, 1).performClick();
        Activity gallery = Jobs.start(Jobs.nextStarted(images));
        gallery.findViewById(R.id.gallery_delete).performClick();
        confirm();
        // The feed row is rebuilt each poll so the inner grid's count reflects the reload after
        // the delete.
        Jobs.waitFor(() -> ((AdapterView<?>) cell(feed, 0).findViewById(R.id.imageBox)).getAdapter().getCount() == 1);
        // The album grid on the earlier screen reloads too, and its count drops from 2 to 1.
        Jobs.waitFor(() -> texts(cell(grid, find(grid, "水电"))).contains("1"));

        // 管理: renamed
        rightText(images);
        Activity manager = Jobs.start(Jobs.nextStarted(images));
        ((EditText) manager.findViewById(R.id.txtAlbumName)).setText("水电改造");
        rightText(manager);
        // Saving the new name closes both the manager and the album's image screen, returning to
        // the album grid.
        Jobs.waitFor(() -> manager.isFinishing() && images.isFinishing());
        Jobs.waitFor(() -> find(grid, "水电改造") > 0);
    }

    /** The journal list of the project, from the detail's 项目说说. */
    private Activity journals() throws Exception {
        // Each call makes a new admin and project, so every journal test starts from an empty
        // list.
        ProjectDetailActivity detail = detailOfNewProject();
        tap((AdapterView<?>) detail.findViewById(R.id.grid_view), "项目说说");
        return Jobs.start(Jobs.nextStarted(detail));
    }

    @Test
    public void journalIsPostedLikedAndCommented() throws Exception {
        Activity list = journals();
        rightText(list);
        Activity add = Jobs.start(Jobs.nextStarted(list));
        ((EditText) add.findViewById(R.id.txtMessageContent)).setText("今天水电开槽");
        rightText(add);
        Jobs.waitFor(add::isFinishing);
        AdapterView<?> rows = (AdapterView<?>) list.findViewById(R.id.listView);
        // The new journal appears in the list only after the add screen finishes and the list
        // reloads.
        Jobs.waitFor(() -> find(rows, "今天水电开槽") >= 0);

        // The newest journal is expected in the first row.
        cell(rows, 0).performClick();
        Activity info = Jobs.start(Jobs.nextStarted(list));
        // Waits for the detail's first load, which shows the not-yet-liked label, before liking.
        Jobs.waitFor(() -> ((TextView) info.findViewById(R.id.txtGoodStatus)).getText().toString().equals("点赞"));
        Thread.sleep(1000); // the detail loads again after the like: not the same call within a second
        info.findViewById(R.id.layToGood).performClick();
        Jobs.waitFor(() -> ((TextView) info.findViewById(R.id.txtGoodStatus)).getText().toString().equals("已赞"));
        info.findViewById(R.id.layToReply).performClick();
        Activity reply = Jobs.start(Jobs.nextStarted(info));
        ((EditText) reply.findViewById(R.id.txtContent)).setText("注意走线");
        rightText(reply);
        Jobs.waitFor(reply::isFinishing);
        // The reply screen's save makes the detail reload so the reply shows among its replies.
        Jobs.waitFor(() -> texts(info.findViewById(R.id.layReplies)).contains("注意走线"));
        // These counts come from the list's own adapter, so they prove the list reloaded after the
        // like and the reply.
        assertEquals("赞(1)", ((TextView) cell(rows, 0).findViewById(R.id.txtGoodCount)).getText().toString());
        assertEquals("评论(1)", ((TextView) cell(rows, 0).findViewById(R.id.txtReplyCount)).getText().toString());
    }

    @Test
    public void emptyJournalIsRefused() throws Exception {
        Activity list = journals();
        rightText(list);
        Activity add = Jobs.start(Jobs.nextStarted(list));
        rightText(add);
        assertEquals("项目说说内容不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(!add.isFinishing());
        // Compared as an exact string, so any extra field in the reply would fail this check too.
        assertEquals("{\"journals\":[]}", Jobs.callAs(token, "GET", "api/v1/projects/" + projectId + "/journals", null));
    }

    @Test
    public void checkIsRecordedForANodeAndShownOnItsItem() throws Exception {
        // The project is made to start three days ago, with a 60-day duration and the logged-in
        // user as manager, then submitted and approved through the API before the detail is
        // reopened.
        detailOfNewProject();
        // The logged-in user's id, used as project manager so this user may record checks.
        String me = com.calbelio.decorationmate.app.commons.SessionCache.getInstance().getLoginResult().getCuser_id();
        Jobs.callAs(token, "PUT", "api/v1/projects/" + projectId, "{\"project\":{\"start_date\":\""
                + java.time.LocalDate.now().minusDays(3) + "\",\"duration\":\"60\",\"project_manager_id\":\"" + me + "\"}}");
        Jobs.callAs(token, "PUT", "api/v1/projects/" + projectId + "/submit", null);
        Jobs.callAs(token, "PUT", "api/v1/projects/" + projectId + "/audit", "{\"project\":{\"status\":\"yes\"}}");
        // Reopened after the API changes, so the detail reflects the approved project.
        ProjectDetailActivity detail = detail();
        tap((AdapterView<?>) detail.findViewById(R.id.grid_view), "工程验收");
        Activity nodes = Jobs.start(Jobs.nextStarted(detail));
        AdapterView<?> nodeList = (AdapterView<?>) nodes.findViewById(R.id.listView);
        tap(nodeList, "开工交底");
        Activity items = Jobs.start(Jobs.nextStarted(nodes));
        AdapterView<?> itemList = (AdapterView<?>) items.findViewById(R.id.listView);
        Jobs.waitFor(() -> find(itemList, "现场保护到位") >= 0);
        // Marks all items at once; saving asks for confirmation and the items screen finishes when
        // the record is stored.
        items.findViewById(R.id.btn_one_key_check).performClick();
        rightText(items);
        confirm();
        Jobs.waitFor(items::isFinishing);

        Thread.sleep(1000); // the node list reloads the same call
        // Opening the node again fetches its items anew, so the chosen item now carries a check
        // record.
        tap(nodeList, "开工交底");
        Activity again = Jobs.start(Jobs.nextStarted(nodes));
        tap((AdapterView<?>) again.findViewById(R.id.listView), "现场保护到位");
        Activity record = Jobs.start(Jobs.nextStarted(again));
        // The record screen fills its result section after loading; both the checker line and the
        // passed status must be there.
        Jobs.waitFor(() -> texts(record.findViewById(R.id.layResult)).contains("张工于"));
        assertTrue(texts(record.findViewById(R.id.layResult)).contains("验收通过"));
    }

    @Test
    public void salesRecordIsAddedWithImageAndStage() throws Exception {
        ProjectDetailActivity detail = detailOfNewProject();
        tap((AdapterView<?>) detail.findViewById(R.id.grid_view), "业务跟进");
        Activity records = Jobs.start(Jobs.nextStarted(detail));
        rightText(records);
        Activity add = Jobs.start(Jobs.nextStarted(records));
        ((EditText) add.findViewById(R.id.txtMessageContent)).setText("客户来店看方案");
        AdapterView<?> grid = (AdapterView<?>) add.findViewById(R.id.grid_view);
        // The first grid cell opens the image picker, which answer then fills with one file.
        cell(grid, 0).performClick();
        ArrayList<String> picked = new ArrayList<>();
        picked.add(image("s"));
        answer(add, new Intent().putStringArrayListExtra("select_result", picked));
        add.findViewById(R.id.layChoiceProgress).performClick();
        // Picks the third option in the stage dialog; the saved record then holds sale_status 3,
        // one more than the item index 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        rightText(add);
        Jobs.waitFor(add::isFinishing);
        AdapterView<?> list = (AdapterView<?>) records.findViewById(R.id.lv_sales_records);
        Jobs.waitFor(() -> find(list, "客户来店看方案") >= 0);
        // The status label on the records screen shows the stage chosen on the add screen.
        assertEquals("已量房", ((TextView) records.findViewById(R.id.tv_status)).getText().toString());
        JSONObject saved = new JSONObject(Jobs.callAs(token, "GET", "api/v1/projects/" + projectId + "/sales_records",
                null)).getJSONArray("sales_records").getJSONObject(0);
        assertEquals(1, saved.getJSONArray("images").length());
        assertEquals(3, saved.getInt("sale_status"));
    }

    @Test
    public void liveStoryIsPublishedSharedAndRanked() throws Exception {
        detailOfNewProject();
        // The page address keeps the :id placeholder, which the app fills with the project id.
        com.calbelio.decorationmate.app.config.ApiConfig.LIVE_PAGE_URL = Jobs.backend().baseUrl() + "live_projects/:id";
        System.setProperty("share.platform", "QQ"); // the platform picked in the share sheet
        Activity lives = Jobs.start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                com.calbelio.decorationmate.app.android.activity.ProjectLiveListActivity.class));
        lives.findViewById(R.id.btnAdd).performClick();
        Activity add = Jobs.start(Jobs.nextStarted(lives));
        ((EditText) add.findViewById(R.id.txtMessageContent)).setText("水电完工，欢迎参观");
        add.findViewById(R.id.laySelectProject).performClick();
        Activity choice = Jobs.start(Jobs.nextStarted(add));
        // The project chooser lists the admin's projects, so the new project can be picked by
        // name.
        tap((AdapterView<?>) choice.findViewById(R.id.listView), "翠湖苑");
        // As in the album test, the chooser's result must be passed to the add screen by hand.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                shadowOf(choice).getResultIntent());
        rightText(add);
        Jobs.waitFor(add::isFinishing);

        // the live page: its address, a visit, a share
        tap((AdapterView<?>) lives.findViewById(R.id.listView), "翠湖苑");
        Activity live = Jobs.start(Jobs.nextStarted(lives));
        // Reads the address the live page's web view loaded last.
        String url = shadowOf(((com.calbelio.decorationmate.app.android.controls.ProgressWebView)
                live.findViewById(R.id.progress_webview)).getWebView()).getLastLoadedUrl();
        String companyId = com.calbelio.decorationmate.app.commons.SessionCache.getInstance().getLoginResult().getCompany_id();
        // The page address sits outside the /oa prefix of the API base, carries the project id,
        // and ends with the company id as parameter a.
        assertTrue(url, url.startsWith(Jobs.backend().baseUrl().replace("/oa", "") + "live_projects/" + projectId + "?")
                && url.endsWith("&a=" + companyId));
        // Fetches the page over HTTP; this fetch is the one visit the rankings later count.
        try (java.io.InputStream page = new java.net.URL(url).openStream()) {
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("水电完工，欢迎参观"));
        }
        rightText(live);
        // The right button shares to the platform set earlier and reports success through a toast.
        Jobs.waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));

        // 英雄榜, 工地直播: the sharer with the share and the visit it brought
        Activity heroes = Jobs.start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                com.calbelio.decorationmate.app.android.activity.HeroListActivity.class));
        // Switches to the live ranking, which then shows in a ProjectRankFragment.
        heroes.findViewById(R.id.btnProjectLiveHero).performClick();
        AdapterView<?> ranking = (AdapterView<?>) fragment(heroes,
                com.calbelio.decorationmate.app.android.fragments.ProjectRankFragment.class).getView().findViewById(R.id.listView);
        Jobs.waitFor(() -> find(ranking, "张工") >= 0);
        View me = cell(ranking, find(ranking, "张工"));
        // The sharer ranks first, with one visit and one share.
        assertEquals("1", ((TextView) me.findViewById(R.id.txtNo)).getText().toString());
        assertEquals("1", ((TextView) me.findViewById(R.id.txtCount)).getText().toString());
        assertEquals("1", ((TextView) me.findViewById(R.id.txtShareCount)).getText().toString());

        // 明细: the story's page, and the people who brought its visits
        heroes.findViewById(R.id.btnDetail).performClick();
        // The detail tab lists each story's page; tapping one opens the people who brought its
        // visits.
        AdapterView<?> pages = (AdapterView<?>) fragment(heroes,
                com.calbelio.decorationmate.app.android.fragments.ProjectLiveDetailFragment.class).getView().findViewById(R.id.listView);
        tap(pages, "翠湖苑");
        Activity people = Jobs.start(Jobs.nextStarted(heroes));
        AdapterView<?> users = (AdapterView<?>) people.findViewById(R.id.listView);
        Jobs.waitFor(() -> find(users, "张工") >= 0);
        View sharer = cell(users, find(users, "张工"));
        assertEquals("1", ((TextView) sharer.findViewById(R.id.txtCount)).getText().toString());
        // Bringing a visit shows a medal on the sharer's row.
        assertEquals(View.VISIBLE, sharer.findViewById(R.id.imgMedal).getVisibility());

        // 我的: a long press takes the story off the lists
        lives.findViewById(R.id.btnMy).performClick();
        AdapterView<?> mine = (AdapterView<?>) lives.findViewById(R.id.listView);
        Jobs.waitFor(() -> find(mine, "翠湖苑") >= 0);
        int row = find(mine, "翠湖苑");
        // The long-click listener is called directly with the row's position as both position and
        // id.
        mine.getOnItemLongClickListener().onItemLongClick(mine, cell(mine, row), row, row);
        // The first option in the long-press menu deletes the story.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Jobs.waitFor(() -> "删除直播成功".equals(ShadowToast.getTextOfLatestToast()));
        // The row is gone from the My list once the deletion succeeds.
        assertEquals(-1, find(mine, "翠湖苑"));
        // The story stays in the store but no longer public, which takes it off the lists.
        assertEquals("0", Jobs.backend().store.first("stories", st -> projectId.equals(st.get("project_id").getAsString()))
                .get("is_public").getAsString());
    }

    /**
     * Polls the activity's support fragments until one of the type has a view; if several match,
     * the last one in the manager's list wins. The array lets the lambda store its result.
     */
    private static android.support.v4.app.Fragment fragment(Activity heroes, Class<?> type) throws Exception {
        android.support.v4.app.Fragment[] found = new android.support.v4.app.Fragment[1];
        Jobs.waitFor(() -> {
            for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) heroes)
                    .getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void cameraVideoPlaysFromTheDetail() throws Exception {
        detailOfNewProject();
        com.calbelio.decorationmate.app.config.ApiConfig.EZVIZ_TOKEN_URL = Jobs.backend().baseUrl() + "api/lapp/token/get";
        com.calbelio.decorationmate.app.config.ApiConfig.ezvizAppId = "app-key-1";
        com.calbelio.decorationmate.app.config.ApiConfig.ezvizAppSecret = "app-secret-1";
        // The camera's deadline is 30 days ahead, so it is still valid when the screen checks it.
        Jobs.backend().store.insert("cameras", new com.google.gson.JsonParser().parse("{\"project_id\":\"" + projectId
                + "\",\"serial\":\"C7788990\",\"deadline\":\"" + java.time.LocalDate.now().plusDays(30) + "\"}")
                .getAsJsonObject());
        ProjectDetailActivity detail = detail();
        tap((AdapterView<?>) detail.findViewById(R.id.grid_view), "在线视频");
        Activity video = Jobs.start(Jobs.nextStarted(detail));
        // The progress bar goes away once loading ends; the screen must still be open after that.
        Jobs.waitFor(() -> video.findViewById(R.id.pb_play).getVisibility() == View.GONE);
        assertTrue(!video.isFinishing());
        // Exactly one token record with the configured key must exist, so the screen fetched a
        // token once.
        assertEquals(1, Jobs.backend().store.find("camera_tokens", t -> "app-key-1".equals(t.get("app_key").getAsString())).size());
    }

    @Test
    public void techAlbumsOfTheCompanyOpenInTheGallery() throws Exception {
        detailOfNewProject();
        String companyId = com.calbelio.decorationmate.app.commons.SessionCache.getInstance().getLoginResult().getCompany_id();
        com.google.gson.JsonObject album = new com.google.gson.JsonObject();
        album.addProperty("company_id", companyId);
        album.addProperty("name", "防水工艺");
        // The store's insert returns the stored object with its new id, which links the images to
        // the album.
        String albumId = Jobs.backend().store.insert("tech_albums", album).get("id").getAsString();
        for (String name : new String[] {"a.png", "b.png"}) {
            com.google.gson.JsonObject image = new com.google.gson.JsonObject();
            image.addProperty("album_id", albumId);
            image.addProperty("name", Jobs.backend().baseUrl() + "files/" + name);
            Jobs.backend().store.insert("tech_images", image);
        }
        ProjectDetailActivity detail = detail();
        tap((AdapterView<?>) detail.findViewById(R.id.grid_view), "工艺展示");
        Activity tech = Jobs.start(Jobs.nextStarted(detail));
        AdapterView<?> grid = (AdapterView<?>) tech.findViewById(R.id.grid_view);
        tap(grid, "防水工艺");
        Intent gallery = Jobs.nextStarted(tech);
        // The gallery is given the album's images as a string array extra.
        assertEquals(2, gallery.getStringArrayExtra("images").length);
        // Starting the gallery checks it opens with those images.
        Jobs.start(gallery);
    }

    @Test
    public void journalPlaceIsPickedNearTheDeviceAndShownOnTheMap() throws Exception {
        // The :location placeholder is filled by the app with the device's coordinates.
        com.calbelio.decorationmate.app.config.ApiConfig.GEOCODER_URL = Jobs.backend().baseUrl()
                + "geocoder/v2/?location=:location&output=json&pois=1";
        System.setProperty("baidu.location", "30.2750,120.1700"); // where the device is
        Activity list = journals();
        rightText(list);
        Activity add = Jobs.start(Jobs.nextStarted(list));
        ((EditText) add.findViewById(R.id.txtMessageContent)).setText("材料进场");
        add.findViewById(R.id.laySelectAddress).performClick();
        Activity picker = Jobs.start(Jobs.nextStarted(add));
        AdapterView<?> places = (AdapterView<?>) picker.findViewById(R.id.list_view);
        assertEquals(0, tap(places, "武林广场")); // the nearest place first
        rightText(picker);
        // The picker finishes as soon as its right button is pressed, with no backend reply to
        // wait for.
        assertTrue(picker.isFinishing());
        // As with the other choosers, the picker's result goes to the add screen by hand.
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                shadowOf(picker).getResultIntent());
        rightText(add);
        Jobs.waitFor(add::isFinishing);

        AdapterView<?> rows = (AdapterView<?>) list.findViewById(R.id.listView);
        Jobs.waitFor(() -> find(rows, "材料进场") >= 0);
        View row = cell(rows, 0);
        assertEquals("武林广场", ((TextView) row.findViewById(R.id.txtAddress)).getText().toString());
        // Tapping the address opens a map screen from the journal list.
        row.findViewById(R.id.txtAddress).performClick();
        Activity map = Jobs.start(Jobs.nextStarted(list));
        com.baidu.mapapi.model.LatLng point = ((com.baidu.mapapi.map.MapView) map.findViewById(R.id.bmapView))
                .getMap().getMapStatus().target;
        // The map centres on the chosen place's coordinates, not on the device position given
        // earlier; tolerance is 1e-6 degrees.
        assertEquals(30.27421, point.latitude, 1e-6);
        assertEquals(120.17012, point.longitude, 1e-6);
    }

    @Test
    public void aPlaceNamedAsAnExistingWorkAddressIsRefused() throws Exception {
        com.calbelio.decorationmate.app.config.ApiConfig.GEOCODER_URL = Jobs.backend().baseUrl()
                + "geocoder/v2/?location=:location&output=json&pois=1";
        token = Jobs.logInAsAdmin(String.format("1371010%04d", MOBILES.getAndIncrement()));
        String companyId = com.calbelio.decorationmate.app.commons.SessionCache.getInstance().getLoginResult().getCompany_id();
        // A check-in rule for weekdays with set times, to which the existing place is attached.
        String ruleId = new JSONObject(Jobs.callAs(token, "POST", "api/v1/companies/" + companyId + "/checkin_rules",
                "{\"checkin_rule\":{\"workday\":\"1,2,3,4,5\",\"on_time\":\"09:00\",\"off_time\":\"18:00\"}}")).getString("id");
        // mode_type 2 with a name, detail and coordinate is the place the picker will offer again.
        Jobs.callAs(token, "POST", "api/v1/checkin_rules/" + ruleId + "/modes", "{\"checkin_mode\":{\"mode_type\":\"2\","
                + "\"name\":\"武林广场\",\"detail\":\"武林广场1号\",\"coordinate\":\"30.27421,120.17012\"}}");
        // The device position is handed to the settings screen as an extra.
        com.baidu.location.BDLocation here = new com.baidu.location.BDLocation();
        here.setLatitude(30.2750);
        here.setLongitude(120.1700);
        Activity settings = Jobs.start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                com.calbelio.decorationmate.app.android.activity.CheckWorkSettingsActivity.class).putExtra("currentLocation", here));
        // The settings screen shows one address once it has loaded the rule.
        Jobs.waitFor(() -> "1个".equals(((TextView) settings.findViewById(R.id.txtAddress)).getText().toString()));
        settings.findViewById(R.id.layAddress).performClick();
        Activity addresses = Jobs.start(Jobs.nextStarted(settings));
        rightText(addresses);
        Activity picker = Jobs.start(Jobs.nextStarted(addresses));
        tap((AdapterView<?>) picker.findViewById(R.id.list_view), "武林广场");
        rightText(picker);
        // After confirming, the duplicate is refused with a toast and the picker stays open.
        confirm();
        Jobs.waitFor(() -> "不能添加重复的地址".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!picker.isFinishing());
    }

    /** A new project of the logged-in admin with a live story published by the token's user; returns the project id. */
    private String story(String storyToken, String name, String images) throws Exception {
        // The project is created with the field token, so the logged-in admin owns it even when
        // storyToken belongs to someone else.
        String id = new JSONObject(Jobs.callAs(token, "POST", "api/v2/projects",
                "{\"project\":{\"name\":\"" + name + "\",\"src\":\"1\",\"customer_name\":\"李四\"}}")).getString("id");
        // images is put into the JSON as given; an empty string means a story with no images.
        Jobs.callAs(storyToken, "POST", "api/v1/stories", "{\"story\":{\"project_id\":\"" + id
                + "\",\"content\":\"水电完工\",\"images\":\"" + images + "\"}}");
        return id;
    }

    private static Activity lives() throws Exception {
        // Opens the live list directly rather than through a project's detail.
        return Jobs.start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                com.calbelio.decorationmate.app.android.activity.ProjectLiveListActivity.class));
    }

    @Test
    public void liveListShowsTheCompanysStoriesUnderAllAndOnlyMineUnderMine() throws Exception {
        String admin = String.format("1371010%04d", MOBILES.getAndIncrement());
        String colleague = String.format("1371010%04d", MOBILES.getAndIncrement());
        // Makes the admin's company and adds the colleague to it under the given name.
        Jobs.member(admin, Jobs.company(admin), colleague, "王工");
        Jobs.logIn(admin);
        token = Jobs.token(admin);
        story(token, "翠湖苑", "");
        story(Jobs.token(colleague), "金色家园", "");
        Activity lives = lives();
        AdapterView<?> list = (AdapterView<?>) lives.findViewById(R.id.listView);
        Jobs.waitFor(() -> find(list, "翠湖苑") >= 0 && find(list, "金色家园") >= 0);
        lives.findViewById(R.id.btnMy).performClick();
        // Waits for the colleague's story to leave the list, then checks the admin's own story is
        // still there.
        Jobs.waitFor(() -> find(list, "金色家园") < 0);
        assertTrue(find(list, "翠湖苑") >= 0);
    }

    /**
     * Robolectric's legacy image decoder lacks the file-descriptor decode of API 31 on, which the
     * gallery's insertImage uses; this reads the file as a stream, as its other decodes do.
     */
    @org.robolectric.annotation.Implements(value = android.graphics.ImageDecoder.class, isInAndroidSdk = false)
    public static class FileImageDecoder extends org.robolectric.shadows.ShadowImageDecoder {
        /**
         * Hands the descriptor to the stream form of nCreate with a 4096-byte buffer.
         */
        @org.robolectric.annotation.Implementation(minSdk = 31)
        protected static android.graphics.ImageDecoder nCreate(java.io.FileDescriptor fd, long length,
                boolean preferAnimation, android.graphics.ImageDecoder.Source src) {
            return nCreate(new java.io.FileInputStream(fd), new byte[4096], preferAnimation, src);
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = FileImageDecoder.class)
    public void aLongPressedImageOnTheLivePageIsSavedToTheDevice() throws Exception {
        // A story whose image is served by the backend; a long press on that image in the live
        // page saves it to the device.
        token = Jobs.logInAsAdmin(String.format("1371010%04d", MOBILES.getAndIncrement()));
        // The nanoTime in the key keeps each run's file apart from earlier ones.
        String key = "live" + System.nanoTime() + ".png";
        byte[] png = java.nio.file.Files.readAllBytes(new File(image("live")).toPath());
        // Served by the backend under the key, so the page's image address can be fetched.
        Jobs.backend().store.files.put(key, png);
        String imageUrl = Jobs.backend().baseUrl() + "files/" + key;
        story(token, "翠湖苑", imageUrl);
        Activity lives = lives();
        tap((AdapterView<?>) lives.findViewById(R.id.listView), "翠湖苑");
        Activity live = Jobs.start(Jobs.nextStarted(lives));
        android.webkit.WebView web = ((com.calbelio.decorationmate.app.android.controls.ProgressWebView)
                live.findViewById(R.id.progress_webview)).getWebView();
        // Makes the web view report an image hit at the image's address, which the long press then
        // acts on.
        shadowOf(web).setHitTestResult(org.robolectric.shadows.ShadowWebView.createHitTestResult(
                android.webkit.WebView.HitTestResult.IMAGE_TYPE, imageUrl));
        shadowOf(web).getOnLongClickListener().onLongClick(web); // the WebView stand-in's own long click does nothing
        // The first option of the long-press menu saves the image.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Jobs.waitFor(() -> "图片保存到图库成功".equals(ShadowToast.getTextOfLatestToast()));
        // The saved file is named after the key under the app's image cache directory.
        File saved = new File(com.calbelio.decorationmate.app.util.StoragePaths.getExternalPath(
                "/CalbeLioBusiness/cache/image"), key);
        // The bytes saved must equal the ones served, so no step re-encoded the image.
        org.junit.Assert.assertArrayEquals(png, java.nio.file.Files.readAllBytes(saved.toPath()));
        java.util.List<Intent> sent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("file://" + saved.getAbsolutePath(), sent.get(sent.size() - 1).getDataString()); // the gallery's scan
    }

    @Test
    public void salesDataLiveTabRanksTheSharerAndListsTheStoryWithItsCounts() throws Exception {
        token = Jobs.logInAsAdmin(String.format("1371010%04d", MOBILES.getAndIncrement()));
        String userId = com.calbelio.decorationmate.app.commons.SessionCache.getInstance().getLoginResult().getUser_id();
        projectId = story(token, "翠湖苑", "");
        // Records a share to QQ of this project by the logged-in user.
        Jobs.callAs(token, "POST", "api/v1/shares?type=1&share_to=qq&project_id=" + projectId, null);
        Jobs.call("GET", "live_projects/" + projectId + "?user_id=" + userId, null); // a visit through the shared link

        Activity heroes = Jobs.start(new Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                com.calbelio.decorationmate.app.android.activity.HeroListActivity.class));
        heroes.findViewById(R.id.btnSaleData).performClick();
        Activity sales = Jobs.start(Jobs.nextStarted(heroes));
        // The title opens a popup whose live entry switches the screen to its live data.
        sales.findViewById(R.id.layTitle).performClick();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.layLive).performClick();
        android.app.Fragment[] found = new android.app.Fragment[1];
        // The last ProjectLiveDataFragment in the framework fragment manager is kept.
        for (android.app.Fragment f : sales.getFragmentManager().getFragments()) {
            if (f instanceof com.calbelio.decorationmate.app.android.fragments.ProjectLiveDataFragment) {
                found[0] = f;
            }
        }
        android.app.Fragment data = found[0];
        // The fragment must be visible before its ranking can be found.
        Jobs.waitFor(data::isVisible);
        AdapterView<?> ranking = (AdapterView<?>) fragment(sales,
                com.calbelio.decorationmate.app.android.fragments.ProjectRankFragment.class).getView().findViewById(R.id.listView);
        Jobs.waitFor(() -> find(ranking, "张工") >= 0);
        View me = cell(ranking, find(ranking, "张工"));
        assertEquals("1", ((TextView) me.findViewById(R.id.txtCount)).getText().toString());
        assertEquals("1", ((TextView) me.findViewById(R.id.txtShareCount)).getText().toString());

        // The detail button turns the pager to its second page, which holds the story list.
        data.getView().findViewById(R.id.btnDetail).performClick();
        assertEquals(1, ((android.support.v4.view.ViewPager) data.getView().findViewById(R.id.viewPager1)).getCurrentItem());
        AdapterView<?> pages = (AdapterView<?>) fragment(sales,
                com.calbelio.decorationmate.app.android.fragments.ProjectLiveDetailFragment.class).getView().findViewById(R.id.listView);
        Jobs.waitFor(() -> find(pages, "翠湖苑") >= 0);
        View row = cell(pages, find(pages, "翠湖苑"));
        // The story's row shows one view and one share, matching the visit and share made at the
        // start.
        assertEquals("浏览 1", ((TextView) row.findViewById(R.id.txtSeeNumber)).getText().toString());
        assertEquals("分享 1", ((TextView) row.findViewById(R.id.txtShareCount)).getText().toString());
    }
}
