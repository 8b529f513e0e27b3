/*
 * Shows a project's summary, passed in as a JSON text extra, above a grid of menu cells that open
 * the project's sub-screens. onCreate parses the extra into projectJson and picks the menu label
 * array from two facts: whether a camera is present and whether the logged-in user is a salesman.
 * It then binds the header text and sets up the grid. MenuAdapter draws the labels, and
 * onItemClick dispatches on the same label strings. From onCreate until onDestroy the activity
 * listens on EventBus, so other screens can replace or patch projectJson, after which the header
 * is re-bound on the UI thread; the submit and attachment-count tasks share one LoadingDialog,
 * shown before each request and dismissed in both callbacks.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.CheckUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.util.Permissions;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * 项目详情
 */
public class ProjectDetailActivity extends ToolBarActivity implements AdapterView.OnItemClickListener
{
    @InjectView(R.id.txtProjectName)
    private TextView projectNameView;

    @InjectView(R.id.txtCreateAt)
    private TextView createAtView;

    @InjectView(R.id.txtSourceFrom)
    private TextView sourceFromView;

    @InjectView(R.id.txtUpdate)
    private TextView updateView;

    @InjectView(R.id.txtCurrentNode)
    private TextView currentNodeView;

    @InjectView(R.id.grid_view)
    private GridView gridView;

    /**
     * Optional extra that is passed on unchanged to most sub-screens; the end of onCreate replaces
     * a missing value with "".
     */
    @InjectExtra(value = "displayCategory", optional = true)
    private String displayCategory;

    /**
     * Current project state, read by every menu action and by both tasks. onEvent replaces or
     * patches it, and a successful submit changes its status.
     */
    private JSONObject projectJson;

    /**
     * Held so that a second submission cancels the previous task before a new one starts.
     */
    private SubmitProjectTask submitTask;

    private LoadingDialog loadingDialog;

    private ProjectApi projectService;

    /**
     * Held for the same cancel-then-replace pattern that loadAttachmentCount uses.
     */
    private AttachmentCountTask attachmentTask;

    /**
     * Drives both the adapter's cell count and the click dispatch. "none" entries are
     * placeholders: they draw an empty cell layout and match no click branch.
     */
    private String menuItems[] = new String[] {};

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_detail);
        showBackButton();

        loadingDialog = new LoadingDialog(this);
        projectService = new ProjectRestClient();

        try
        {
            // The caller must put the project JSON text under the projectObject extra; every later
            // step reads projectJson.
            projectJson = new JSONObject(getIntent().getStringExtra("projectObject"));

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // A camera counts as present only when the key exists and is not JSON null, and only then
        // does the online-video label appear; salesmen never get the attachments label. Each of
        // the four arrays holds nine entries, padded with "none". For example, a salesman without
        // a camera gets seven real labels plus two "none".
        if (projectJson.has("camera") && !projectJson.isNull("camera"))
        {
            if (SessionCache.getInstance().getLoginResult().is_salesman())
            {
                menuItems = new String[] { "基本信息", "项目人员", "项目说说", "工程验收", "工程图片", "业务跟进",
                        "在线视频", "工艺展示", "none" };
            }
            else
            {
                menuItems = new String[] { "基本信息", "项目人员", "工程附件", "项目说说", "工程验收", "工程图片", "业务跟进",
                        "在线视频", "工艺展示" };
            }
        }
        else
        {
            if (SessionCache.getInstance().getLoginResult().is_salesman())
            {
                menuItems = new String[] { "基本信息", "项目人员", "项目说说", "工程验收", "工程图片", "业务跟进", "工艺展示",
                        "none", "none" };
            }
            else
            {
                // Eight real entries plus one "none" make 9 cells.
                menuItems = new String[] { "基本信息", "项目人员", "工程附件", "项目说说", "工程验收", "工程图片", "业务跟进",
                        "工艺展示", "none" };
            }
        }

        // View.setElevation exists only from API 21, so the app bar shadow is removed only on
        // those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            findViewById(R.id.appbar).setElevation(0);
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Clears the toolbar's default start and end insets so its content is not pushed in from
        // the edges.
        toolbar.setContentInsetsRelative(0, 0);

        // The submit action is decided only here and cleared after a successful submit; onEvent
        // does not re-evaluate it.
        refreshSubmitAction();
        setTitle("项目详情");

        bindProjectInfo();

        gridView.setOnItemClickListener(this);
        MenuAdapter adapter = new MenuAdapter();
        gridView.setAdapter(adapter);

        // Paired with unregister in onDestroy.
        EventBus.getDefault().register(this);
        if (displayCategory == null)
        {
            displayCategory = "";
        }
    }

    /**
     * Fills the header views from projectJson; runs from onCreate and again after each refresh
     * event. The customer name is added in brackets when present: name "A" with customer_name "B"
     * gives "A(B)", and without a customer it gives just "A".
     */
    private void bindProjectInfo()
    {
        String name = JsonUtils.optNonEmptyString(projectJson, "name", "");
        String customerName = JsonUtils.optNonEmptyString(projectJson, "customer_name", null);

        String projectName;
        if (customerName != null)
        {
            projectName = name + "(" + customerName + ")";
        }
        else
        {
            projectName = name;
        }
        projectNameView.setText(projectName);

        String creator = "";
        try
        {
            // getJSONObject throws when "created_user" is missing or is not an object. In that
            // case creator stays "" and the line starts directly with the label.
            JSONObject createdUser = projectJson.getJSONObject("created_user");
            if (createdUser != null)
            {
                creator = JsonUtils.optNonEmptyString(createdUser, "name", "");
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        String createdAt = JsonUtils.getFormattedDate(projectJson, "created_at", "--",
                "yyyy-MM-dd HH:mm:ss");
        String content = creator + "创建于：" + createdAt;
        createAtView.setText(content);

        String src = JsonUtils.optNonEmptyString(projectJson, "src", "--");
        content = "客户来自于：" + src;
        sourceFromView.setText(content);

        String updatedAt = JsonUtils.getFormattedDate(projectJson, "updated_at", "--",
                "yyyy-MM-dd HH:mm:ss");
        String lastModifiedUser = JsonUtils
                .optNonEmptyString(projectJson, "last_modified_user", "");
        content = lastModifiedUser + "最后更新于：" + updatedAt;
        updateView.setText(content);

        String currentNode = JsonUtils.optNonEmptyString(projectJson, "current_node", "--");
        currentNodeView.setText(currentNode);
        // A missing status counts as 0. Only STATE_6 or STATE_7 gets the red badge background;
        // every other value gets the normal one.
        int status = JsonUtils.optInt(projectJson, "status", 0);
        if (status == CheckUtils.STATE_6 || status == CheckUtils.STATE_7)
        {
            currentNodeView.setBackgroundResource(R.drawable.draw_project_status_red_new);
        }
        else
        {
            currentNodeView.setBackgroundResource(R.drawable.draw_project_status_new);
        }

    }

    /**
     * The right-side toolbar text serves as the submit button. It is labelled only when all three
     * hold: related is true, status is STATE_1 or STATE_7, and the user has the submitProject
     * permission. Otherwise it is set to "".
     */
    private void refreshSubmitAction()
    {
        int status = JsonUtils.optInt(projectJson, "status", 0);
        boolean related = JsonUtils.optBoolean(projectJson, "related", false);
        if (related && (status == CheckUtils.STATE_1 || status == CheckUtils.STATE_7)
                && Permissions.getInstance().hasPermission(Permissions.submitProject))
        {
            setRightText("提交项目");
        }
        else
        {
            setRightText("");
        }

    }

    /**
     * Before any confirmation, requires a start_date and a non-zero duration, checked in that
     * order. A missing duration defaults to 0 and gets the same toast. Both values come from
     * projectJson, so an update received through onEvent counts.
     */
    private void confirmSubmitProject()
    {
        String startDate = JsonUtils.optNonEmptyString(projectJson, "start_date", null);
        if (startDate == null)
        {
            DialogUtils.showToast(this, "未设置开工时间，请设置开工时间");
        }
        else
        {
            int duration = JsonUtils.optInt(projectJson, "duration", 0);
            if (duration == 0)
            {
                DialogUtils.showToast(this, "未设置工期天数，请设置工期天数");
            }
            else
            {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("系统提示");
                builder.setMessage("您确认要提交此项目吗?");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        loadingDialog.show();
                        // Any earlier submission is passed to TaskUtils.cancelTask and a fresh
                        // task object runs with the project id, which is "" when absent.
                        TaskUtils.cancelTask(submitTask);
                        submitTask = null;
                        submitTask = new SubmitProjectTask();
                        String projectId = JsonUtils.optNonEmptyString(projectJson, "id", "");
                        submitTask.execute(projectId);
                    }
                });
                builder.setNegativeButton("取消", null);
                builder.show();
            }
        }
    }

    @Override
    protected void onRightTextClicked()
    {
        super.onRightTextClicked();
        // Every right-text click, after the base class handling, leads to the submit confirmation.
        confirmSubmitProject();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Dispatch compares label text with equals, so these strings must match the arrays in
        // onCreate exactly. A tapped "none" cell matches no branch and does nothing.
        if (menuItems[position].equals("基本信息"))
        {
            Intent intent = new Intent(this, ProjectBasicInfoActivity.class);
            intent.putExtra("projectObject", projectJson.toString());
            intent.putExtra("displayCategory", displayCategory);
            startActivity(intent);
        }
        else if (menuItems[position].equals("项目人员"))
        {
            Intent intent = new Intent(this, ProjectMemberActivity.class);
            String projectId = JsonUtils.optNonEmptyString(projectJson, "id", "");
            intent.putExtra("projectId", projectId);
            intent.putExtra("projectObject", projectJson.toString());
            intent.putExtra("displayCategory", displayCategory);
            startActivity(intent);
        }
        else if (menuItems[position].equals("工程附件"))
        {
            // The attachments screen opens only after the count request succeeds;
            // AttachmentCountTask starts it.
            loadAttachmentCount();

        }
        else if (menuItems[position].equals("工程图片"))
        {
            Intent intent = new Intent(this, ProjectImageAlbumActivity.class);
            intent.putExtra("projectObject", projectJson.toString());
            intent.putExtra("displayCategory", displayCategory);
            startActivity(intent);
        }
        else if (menuItems[position].equals("项目说说"))
        {
            Intent intent = new Intent(this, ProjectMessageListActivity.class);
            intent.putExtra("projectObject", projectJson.toString());
            intent.putExtra("displayCategory", displayCategory);
            startActivity(intent);
        }
        else if (menuItems[position].equals("工程验收"))
        {
            Intent intent = new Intent(this, ProjectCheckActivity.class);
            intent.putExtra("projectObject", projectJson.toString());
            intent.putExtra("displayCategory", displayCategory);
            startActivity(intent);
        }
        else if (menuItems[position].equals("在线视频"))
        {
            // Online video needs a camera object with a non-blank serial and deadline false. Any
            // exception while reading them, such as a missing "deadline" key, falls to the catch
            // and shows the serial-not-found toast.
            if (projectJson.has("camera") && !projectJson.isNull("camera"))
            {
                try
                {
                    String serial = projectJson.getJSONObject("camera").getString("serial");
                    if (serial == null || serial.trim().length() == 0)
                    {
                        DialogUtils.showToast(this, "找不到设备序列号");
                        return;
                    }
                    if (projectJson.getJSONObject("camera").getBoolean("deadline"))
                    {
                        DialogUtils.showToast(this, "摄像头已到使用期限");
                        return;
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    DialogUtils.showToast(this, "找不到设备序列号");
                    return;
                }

            }
            else
            {
                DialogUtils.showToast(this, "找不到设备序列号");
                return;
            }
            
            // The video screen receives only the project JSON, not displayCategory.
            Intent intent = new Intent(this, VideoRealPlayActivity.class);
            intent.putExtra("projectObject", projectJson.toString());
            startActivity(intent);
        }
        else if (menuItems[position].equals("业务跟进"))
        {
            Intent intent = new Intent(this, ProjectSalesRecordsActivity.class);
            intent.putExtra("projectObject", projectJson.toString());
            intent.putExtra("displayCategory", displayCategory);
            startActivity(intent);
        }
        else if (menuItems[position].equals("工艺展示"))
        {
            // The technology screen is started without any extras.
            startActivity(new Intent(this, ProjectTechnologyActivity.class));
        }
    }

    /**
     * Uses the same pattern as submission: show the dialog, cancel any earlier count task, and run
     * a new one with the project id.
     */
    private void loadAttachmentCount()
    {
        loadingDialog.show();

        TaskUtils.cancelTask(attachmentTask);
        attachmentTask = null;
        attachmentTask = new AttachmentCountTask();
        String projectId = JsonUtils.optNonEmptyString(projectJson, "id", "");
        attachmentTask.execute(projectId);
    }

    /**
     * Serves menuItems directly: the count is the array length, each item is the label, and each
     * id is the position.
     */
    class MenuAdapter extends BaseAdapter
    {

        @Override
        public int getCount()
        {
            return menuItems.length;
        }

        @Override
        public Object getItem(int position)
        {
            return menuItems[position];
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            String menuText = menuItems[position];

            // A fresh view is inflated on every call instead of reusing convertView, so real and
            // placeholder cells never share a recycled view. A label with no matching icon branch
            // keeps the layout's default image.
            if (!menuText.equals("none"))
            {
                convertView = LayoutInflater.from(ProjectDetailActivity.this).inflate(
                        R.layout.gridview_menu_item, parent, false);
                TextView menuView = (TextView) convertView.findViewById(R.id.txtMenu);
                menuView.setText(menuText);

                ImageView menuImg = (ImageView) convertView.findViewById(R.id.menuImg);
                if (menuText.equals("基本信息"))
                {
                    menuImg.setImageResource(R.mipmap.projectdetail);
                }
                else if (menuText.equals("项目人员"))
                {
                    menuImg.setImageResource(R.mipmap.projectmembers);
                }
                else if (menuText.equals("工程附件"))
                {
                    menuImg.setImageResource(R.mipmap.projectattachment);
                }
                else if (menuText.equals("项目说说"))
                {
                    menuImg.setImageResource(R.mipmap.projectlog);
                }
                else if (menuText.equals("工程验收"))
                {
                    menuImg.setImageResource(R.mipmap.projectcheck);
                }
                else if (menuText.equals("工程图片"))
                {
                    menuImg.setImageResource(R.mipmap.projectphoto);
                }
                else if (menuText.equals("工艺展示"))
                {
                    menuImg.setImageResource(R.mipmap.projecttech);
                }
                else if (menuText.equals("在线视频"))
                {
                    menuImg.setImageResource(R.mipmap.monitor);
                }
                else if (menuText.equals("业务跟进"))
                {
                    menuImg.setImageResource(R.mipmap.sale_record);
                }
            }
            else
            {
                convertView = LayoutInflater.from(ProjectDetailActivity.this).inflate(
                        R.layout.gridview_menu_item_none, parent, false);
            }

            return convertView;
        }

    }

    @Subscribe
    public void onEvent(Event event)
    {
        if (event.getName().equals(Event.REFRESH_PROJECT_DETAIL))
        {

            try
            {
                projectJson = new JSONObject(event.getData().toString());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    bindProjectInfo();
                }
            });

        }
        else if (event.getName().equals(Event.REFRESH_SALE_STATUS))
        {
            try
            {
                // REFRESH_SALE_STATUS patches only current_node, using the data's string form, and
                // leaves the rest of the project as it was.
                projectJson.put("current_node", event.getData().toString());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    bindProjectInfo();
                }
            });
        }

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Without this, the bus would keep a reference to the destroyed activity and keep
        // delivering events to it.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Sends params[0] as the project id to getProjectStatus. onSuccess parses the reply and
     * forwards its "data" member, as a string under countObject, along with the project JSON and
     * displayCategory. If the reply is not JSON or lacks "data", the exception is only logged and
     * no screen opens; the dialog is already dismissed by then.
     */
    class AttachmentCountTask extends HttpAsyncTask<String, Integer, String>
    {

        @Override
        protected String doRequest(String... params) throws Exception
        {
            String projectId = params[0];
            return projectService.getProjectStatus(projectId);
        }

        @Override
        protected void onSuccess(String result)
        {
            loadingDialog.dismiss();

            try
            {
                JSONObject dataJson = new JSONObject(result);
                Intent intent = new Intent(ProjectDetailActivity.this,
                        ProjectAttachmentActivity.class);
                intent.putExtra("projectObject", projectJson.toString());
                intent.putExtra("countObject", dataJson.getString("data"));
                intent.putExtra("displayCategory", displayCategory);
                startActivity(intent);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

        }

        @Override
        protected void onError(HttpResponse<String> response, Exception ex)
        {
            loadingDialog.dismiss();
            DialogUtils.handleError(ProjectDetailActivity.this, ex);
        }

    }

    /**
     * On success, sets status to STATE_2 locally and posts REFRESH_PROJECT_LIST so list screens
     * reload. It also clears the right text so the project cannot be submitted again from this
     * screen. The error path dismisses the dialog and hands the exception to
     * DialogUtils.handleError.
     */
    class SubmitProjectTask extends HttpAsyncTask<String, Integer, String>
    {

        @Override
        protected String doRequest(String... params) throws Exception
        {
            String projectId = params[0];
            return projectService.submitProject(projectId);
        }

        @Override
        protected void onSuccess(String result)
        {
            loadingDialog.dismiss();
            DialogUtils.showToast(ProjectDetailActivity.this, "提交项目成功!");
            try
            {
                projectJson.put("status", CheckUtils.STATE_2);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            Event event = new Event(Event.REFRESH_PROJECT_LIST);
            EventBus.getDefault().post(event);
            setRightText(null);
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception ex)
        {
            loadingDialog.dismiss();
            DialogUtils.handleError(ProjectDetailActivity.this, ex);
        }

    }

}
