/*
 * Shows how many attachments a project has in each of four categories and opens the attachment
 * list for a tapped category. The project and the initial counts arrive as JSON string extras. The
 * counts are keyed "1" to "4", matching the tag stored on each category row. While the screen
 * exists it listens on the default EventBus, and either attachment refresh event reloads the
 * counts from the server through getProjectStatus. The reload then replaces countInfo and redraws
 * the four numbers.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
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
import com.calbelio.decorationmate.app.util.JsonUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class ProjectAttachmentActivity extends ToolBarActivity implements View.OnClickListener{

    @InjectView(R.id.budget_layout)
    private View budgetLayout;

    @InjectView(R.id.shop_drawings_layout)
    private View shopDrawingsLayout;

    @InjectView(R.id.impression_drawing_layout)
    private View impressionLayout;

    @InjectView(R.id.contract_layout)
    private View contractLayout;

    @InjectView(R.id.txtBudgetCount)
    private TextView budgetCountView;

    @InjectView(R.id.txtDrawingCount)
    private TextView drawingCountView;

    @InjectView(R.id.txtEffectCount)
    private TextView effectCountView;

    @InjectView(R.id.txtContractCount)
    private TextView contractCountView;

    @InjectExtra(optional=true, value="projectObject")
    private String projectJson;

    @InjectExtra(optional=true, value="countObject")
    private String countJson;

    @InjectExtra(optional = true, value = "displayCategory")
    private String displayCategory;

    /**
     * Parsed from projectJson in onCreate, then read later for the project id and passed on to the
     * list screen.
     */
    private JSONObject projectInfo;

    /**
     * Maps the category keys "1" to "4" to their counts and is replaced whole after each
     * successful reload.
     */
    private JSONObject countInfo;

    private ProjectApi projectService;

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_attachment);
        showBackButton();

        setTitle("工程附件");

        projectService = new ProjectRestClient();

        loadingDialog = new LoadingDialog(this);

        // the tag is passed on as the attachment type
        budgetLayout.setOnClickListener(this);
        budgetLayout.setTag(Integer.valueOf(1));
        shopDrawingsLayout.setOnClickListener(this);
        shopDrawingsLayout.setTag(Integer.valueOf(2));
        impressionLayout.setOnClickListener(this);
        impressionLayout.setTag(Integer.valueOf(3));
        contractLayout.setOnClickListener(this);
        contractLayout.setTag(Integer.valueOf(4));

        // A parse error is only printed and showCounts is skipped, so the four count views keep
        // whatever text the layout gives them.
        try {
            projectInfo = new JSONObject(projectJson);
            countInfo = new JSONObject(countJson);

            showCounts();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        // Paired with unregister in onDestroy so the bus stops delivering refresh events once the
        // screen is gone.
        EventBus.getDefault().register(this);
    }

    /**
     * Each category falls back to "0" when its key is absent or holds JSON null. Otherwise the
     * value is shown as text, so a count of 5 displays "5".
     */
    private void showCounts() throws JSONException {

        if (countInfo.has("1") && !countInfo.isNull("1")) {
            budgetCountView.setText("" + countInfo.get("1"));
        }
        else {
            budgetCountView.setText("0");
        }

        if (countInfo.has("2") && !countInfo.isNull("2")) {
            drawingCountView.setText("" + countInfo.get("2"));
        }
        else {
            drawingCountView.setText("0");
        }

        if (countInfo.has("3") && !countInfo.isNull("3")) {
            effectCountView.setText("" + countInfo.get("3"));
        }
        else {
            effectCountView.setText("0");
        }

        if (countInfo.has("4") && !countInfo.isNull("4")) {
            contractCountView.setText("" + countInfo.get("4"));
        }
        else {
            contractCountView.setText("0");
        }
    }

    @Subscribe
    public void onEvent(Event event) {

        // Both refresh events lead to the same reload of the counts.
        if (event.getName().equals(Event.REFRESH_ATTACHMENTS_COUNT)) {
            loadCounts();
        }
        else if (event.getName().equals(Event.REFRESH_ATTACHMENTS)) {
            loadCounts();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    private void loadCounts() {

        loadingDialog.show();
        // Cancels a reload that is still running, so only the latest result updates the screen.
        TaskUtils.cancelTask(this.loadTask);
        this.loadTask = null;
        this.loadTask = new LoadCountTask();
        // The project id is the only parameter; an absent or empty id is sent as "".
        this.loadTask.execute(JsonUtils.optNonEmptyString(projectInfo, "id", ""));
    }

    private LoadCountTask loadTask;

    class LoadCountTask extends HttpAsyncTask<String, Integer, String> {

        @Override
        protected String doRequest(String... params) throws Exception {

            return projectService.getProjectStatus(params[0]);
        }

        @Override
        protected void onSuccess(String result) {

            loadingDialog.dismiss();

            try {
                JSONObject resultObject = new JSONObject(result);
                // The response's data field is read as text and parsed again as a JSON object of
                // counts. If either parse fails, the old counts stay on screen and no error is
                // shown.
                countInfo = new JSONObject(resultObject.getString("data"));

                showCounts();
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onError(HttpResponse<String> result, Exception exception) {

            loadingDialog.dismiss();
            DialogUtils.handleError(ProjectAttachmentActivity.this, exception);
        }
    }

    @Override
    public void onClick(View v) {

        Intent intent = new Intent(this, AttachmentListActivity.class);

        // The title is taken from the row's second child, so each category row must keep a
        // TextView at index 1.
        intent.putExtra("title", ((TextView)((ViewGroup)v).getChildAt(1)).getText().toString());

        // The tag set in onCreate becomes the type extra; for example, the shop drawings row sends
        // "2".
        intent.putExtra("type", v.getTag().toString());
        intent.putExtra("projectObject", projectInfo.toString());

        // A missing displayCategory extra is forwarded as "" rather than null, and the field keeps
        // that value for later taps.
        if (displayCategory == null) {
            displayCategory = "";
        }
        intent.putExtra("displayCategory", displayCategory);

        startActivity(intent);
    }
}
