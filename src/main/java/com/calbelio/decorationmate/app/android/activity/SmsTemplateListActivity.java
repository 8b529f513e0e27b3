/*
 * Lists the SMS templates of the logged-in user's company in two sections. Templates with status 3
 * go to the first section, those with status 1 to the second, and any other status is not shown.
 * Loading and deleting each run as an HttpAsyncTask; both share one loading dialog and the two
 * template lists, and after a successful load or delete refreshViews rebuilds both sections from
 * those lists. Tapping a row opens the edit screen with that template, and onRightTextClicked
 * opens the add screen. The activity registers on the EventBus in onCreate and unregisters in
 * onDestroy, so a template-changed event posted elsewhere reloads the list.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.AppCache;
import com.calbelio.decorationmate.app.util.JsonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class SmsTemplateListActivity extends ToolBarActivity {

    /**
     * Container for rows of status-3 templates; otherContent below holds the rows of status-1
     * templates.
     */
    @InjectView(R.id.layOKContent)
    private LinearLayout okContent;
    @InjectView(R.id.layOtherContent)
    private LinearLayout otherContent;

    private LayoutInflater inflater;

    /**
     * Data that refreshViews renders: LoadTemplatesTask.onSuccess refills these lists and
     * DeleteTemplateTask.onSuccess prunes them.
     */
    private List<JSONObject> okTemplates = new ArrayList<JSONObject>();
    private List<JSONObject> otherTemplates = new ArrayList<JSONObject>();

    /**
     * The last started task of each kind is kept so that starting a new request can first pass the
     * previous one to TaskUtils.cancelTask.
     */
    private DeleteTemplateTask deleteTask;
    private LoadTemplatesTask loadTask;
    private LoadingDialog loadingDialog;
    private ProjectApi api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_smstemplate_settings);

        setTitle("短信模板");
        showBackButton();
        showRightImageButton(R.drawable.top_add_bg);

        inflater = LayoutInflater.from(this);

        loadingDialog = new LoadingDialog(this);
        api = new ProjectRestClient();

        loadTemplates();

        // Registration is paired with the unregister in onDestroy; otherwise the bus would keep a
        // reference to this activity and keep calling onEvent after it is destroyed.
        EventBus.getDefault().register(this);
    }

    /**
     * Called on create and on every template-changed event. The dialog shown here is dismissed in
     * the task's onSuccess or onError.
     */
    private void loadTemplates() {
        TaskUtils.cancelTask(loadTask);
        loadTask = null;
        loadTask = new LoadTemplatesTask();
        loadingDialog.show();
        loadTask.execute();
    }

    /**
     * Removes every row first and then inflates one row per list entry, so each section matches
     * its list exactly; an empty list leaves its section empty.
     */
    private void refreshViews() {
        okContent.removeAllViews();
        for (int i = 0; i < okTemplates.size(); ++i) {
            View itemView = createItemView(okTemplates.get(i), true);
            okContent.addView(itemView);
        }

        otherContent.removeAllViews();
        for (int i = 0; i < otherTemplates.size(); ++i) {
            View itemView = createItemView(otherTemplates.get(i), false);
            otherContent.addView(itemView);
        }
    }

    private View createItemView(final JSONObject template, boolean isOk) {
        View itemView = inflater.inflate(R.layout.sms_template_item, null);
        TextView txtName = (TextView) itemView.findViewById(R.id.txtTemplateName);
        TextView txtDesc = (TextView) itemView.findViewById(R.id.txtDesc);
        ImageView imgDelete = (ImageView) itemView.findViewById(R.id.imgDelete);
        // Rows in the status-3 section get an empty description; the other rows keep the
        // description text from the layout.
        if (isOk) {
            txtDesc.setText("");

        }

        // A missing or empty name falls back to "", so the row shows a blank title.
        String name = JsonUtils.optNonEmptyString(template, "name", "");
        txtName.setText(name);

        // The listeners capture the final template parameter, so each row deletes or opens its own
        // object.
        imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete(template);
            }
        });

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到编辑页面
                Intent intent = new Intent(SmsTemplateListActivity.this, SmsTemplateInfoActivity.class);
                // JSONObject is not Parcelable, so the template is sent as JSON text under the key
                // templateObject.
                intent.putExtra("templateObject", template.toString());
                startActivity(intent);

            }
        });

        return itemView;
    }

    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();

        Intent intent = new Intent(this, AddSmsTemplateActivity.class);
        startActivity(intent);
    }

    private void confirmDelete(final JSONObject template) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                this);
        builder.setTitle("系统提示");
        builder.setMessage("确认删除当前短信模板吗？");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both ids are read when the user confirms. A template without an id sends "" as
                // the id.
                String company_id = AppCache.getLoginResult().getCompany_id();
                String templateId = JsonUtils.optNonEmptyString(template, "id", "");
                TaskUtils.cancelTask(deleteTask);
                deleteTask = null;
                deleteTask = new DeleteTemplateTask();
                loadingDialog.show();
                deleteTask.execute(company_id, templateId);

            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    // Called when an Event is posted on the event bus
    @Subscribe
    public void onEvent(Event event){
        // Only SMS_TEMPLATE_CHANGED triggers a reload; any other event is ignored.
        if (event.getName().equals(Event.SMS_TEMPLATE_CHANGED)) {
            // 刷新模板列表
            loadTemplates();
        }
    }



    class LoadTemplatesTask extends HttpAsyncTask<String, Integer, String> {


        @Override
        protected String doRequest(String... params) throws Exception {
            String company_id = AppCache.getLoginResult().getCompany_id();
            // The varargs passed to execute are ignored; the company id is read from AppCache on
            // the background side, and the second argument is passed as null.
            return api.getSmsTemplates(company_id, null);
        }

        @Override
        protected void onSuccess(String result) {
            loadingDialog.dismiss();
            try {
                // The response must be an object with a "templates" array. On a JSONException the
                // error is only printed and refreshViews is skipped. If the error happens partway
                // through the loop, the lists are already cleared or partly filled while the
                // screen still shows the old rows.
                JSONObject object = new JSONObject(result);
                JSONArray templates = object.getJSONArray("templates");
                okTemplates.clear();
                otherTemplates.clear();
                for (int i = 0; i < templates.length(); ++i) {
                    JSONObject template = templates.getJSONObject(i);
                    // A missing status counts as 0 and is dropped. For example, statuses [3, 1, 2]
                    // put one template in each section, and the status-2 template is not shown.
                    int status = JsonUtils.optInt(template, "status", 0);
                    if (status == 3) {
                        okTemplates.add(template);
                    } else if (status == 1){
                        otherTemplates.add(template);
                    }
                }

                refreshViews();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception e) {
            loadingDialog.dismiss();
            DialogUtils.handleError(SmsTemplateListActivity.this, e);
        }
    }

    class DeleteTemplateTask extends HttpAsyncTask<String, Integer, String> {

        /**
         * Set in doRequest and read in onSuccess, so the success handler knows which template to
         * remove.
         */
        String templateId;

        @Override
        protected String doRequest(String... params) throws Exception {
            String companyId = params[0];
            templateId = params[1];

            return api.deleteSmsTemplate(companyId, templateId);
        }

        @Override
        protected void onSuccess(String result) {
            loadingDialog.dismiss();

            // The deleted template is removed from the local lists instead of being reloaded from
            // the server. Every entry with a matching id is removed from both lists, using the
            // same "" fallback for a missing id.
            Iterator<JSONObject> it1 = okTemplates.iterator();
            while (it1.hasNext()) {
                JSONObject template = it1.next();
                String id = JsonUtils.optNonEmptyString(template, "id", "");
                if (templateId.equals(id)) {
                    it1.remove();
                }
            }

            Iterator<JSONObject> it2 = otherTemplates.iterator();
            while (it2.hasNext()) {
                JSONObject template = it2.next();

                String id = JsonUtils.optNonEmptyString(template, "id", "");
                if (templateId.equals(id)) {
                    it2.remove();
                }
            }

            refreshViews();

            DialogUtils.showToast(SmsTemplateListActivity.this, "删除模板成功");

        }

        @Override
        protected void onError(HttpResponse<String> response, Exception e) {
            loadingDialog.dismiss();
            DialogUtils.handleError(SmsTemplateListActivity.this, e);
        }
    }

}
