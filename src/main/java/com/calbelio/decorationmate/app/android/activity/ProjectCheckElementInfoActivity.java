/*
 * Shows the acceptance-check history for one check element of a project node. onCreate parses the
 * element JSON passed in the intent, shows its index and name, then starts a CheckResultTask. The
 * task fetches the check record through ProjectRestClient using the project id, the node id and
 * the element's check item id. On success, each entry of record_details becomes a row styled as
 * pass or fail. The activity and its inner task share the loading dialog and loadTask, and the
 * dialog is shown before each request.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * 验收细节
 */
public class ProjectCheckElementInfoActivity extends ToolBarActivity {

    @InjectView(R.id.txtElementContent)
    private TextView contentText;
    @InjectView(R.id.layResult)
    private LinearLayout resultLayout;

    @InjectExtra(value = "projectId", optional = true)
    private String projectId;
    @InjectExtra(value = "nodeId", optional = true)
    private String nodeId;
    /**
     * Raw JSON text of the element; it is parsed into elementJson in onCreate.
     */
    @InjectExtra(value = "elementObject", optional = true)
    private String elementObject;
    /**
     * Used only as a display prefix, for example "3" yields "3、" before the element name.
     */
    @InjectExtra(value = "index", optional = true)
    private String index;

    private LoadingDialog loadingDialog;
    private ProjectApi checkElementApi;

    private JSONObject elementJson;

    protected CheckResultTask loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkelement_info);
        showBackButton();
        setTitle("验收详情");

        // A parse failure is only logged, so elementJson stays null and the later reads of name
        // and company_check_item_id receive null.
        try {
            elementJson = new JSONObject(elementObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If the index extra is absent, string concatenation prints "null" before the separator.
        contentText.setText(index + "、" + JsonUtils.optNonEmptyString(elementJson, "name", ""));

        loadingDialog = new LoadingDialog(this);
        checkElementApi = new ProjectRestClient();

        // Both helpers above must exist first, because loadCheckResult uses the dialog and the API
        // client.
        loadCheckResult();
    }

    /**
     * 加载验收结果
     */
    private void loadCheckResult() {
        loadingDialog.show();
        // Any earlier task is passed to TaskUtils.cancelTask before loadTask is replaced, so a
        // repeated load starts from a single fresh task.
        TaskUtils.cancelTask(loadTask);
        loadTask = null;
        loadTask = new CheckResultTask();
        // The parameter order here must match the indexes read in doRequest: project, node,
        // then check item id.
        loadTask.execute(projectId, nodeId, JsonUtils.optNonEmptyString(elementJson, "company_check_item_id", ""));
    }

    class CheckResultTask extends HttpAsyncTask<String, Integer, String> {

        @Override
        protected String doRequest(String... params) throws Exception {
            return checkElementApi.getCheckRecord(params[0], params[1], params[2]);
        }

        @Override
        protected void onSuccess(String result) {
            // Dismiss here and in onError so the dialog closes on both outcomes.
            loadingDialog.dismiss();

            // Clears rows from an earlier load so a reload does not append duplicates.
            resultLayout.removeAllViews();

            try {
                // If record_details is missing, the JSONException is only logged; rows built
                // before the failure stay, and the dialog is already dismissed.
                JSONArray jsonArray = new JSONObject(result).getJSONArray("record_details");
                for (int i = 0; i < jsonArray.length(); i ++){

                    JSONObject itemObject = jsonArray.getJSONObject(i);
                    // Passing resultLayout with attachToRoot false applies its layout params
                    // without attaching; the row is added explicitly at the end of each iteration.
                    LinearLayout layout = (LinearLayout)LayoutInflater.from(ProjectCheckElementInfoActivity.this).inflate(R.layout.check_result_item, resultLayout, false);
                    TextView resultText = (TextView) layout.findViewById(R.id.txtCheckResult);

                    int status = JsonUtils.optInt(itemObject, "status", 0);
                    // getJSONObject throws when created_user is absent, which ends the loop and
                    // leaves the later records unshown.
                    String userName = JsonUtils.optNonEmptyString(itemObject.getJSONObject("created_user"), "name", "");
                    String createdAt = JsonUtils.getFormattedDate(itemObject, "created_at", "", "yyyy-MM-dd HH:mm");

                    // Only status 1 counts as passed; any other value, including the default 0
                    // when status is missing, takes the rejected branch with its reason.
                    if(status == 1){
                        resultText.setText(userName + "于" + createdAt + "验收通过");
                        layout.setBackgroundResource(R.drawable.checkresult_pass_bg);
                        resultText.setTextColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));
                    }
                    else {
                        resultText.setText(userName + "于" + createdAt + "验收不通过，原因是：" +
                                JsonUtils.optNonEmptyString(itemObject, "reject_reason", ""));
                        layout.setBackgroundResource(R.drawable.checkresult_fail_bg);
                        resultText.setTextColor(getResources().getColor(R.color.DELETE_NORMAL_RED));
                    }

                    resultLayout.addView(layout);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception ex) {
            loadingDialog.dismiss();
            // Any error is reported through DialogUtils; the result rows from an earlier load are
            // left as they were.
            DialogUtils.handleError(ProjectCheckElementInfoActivity.this, ex);
        }
    }
}
