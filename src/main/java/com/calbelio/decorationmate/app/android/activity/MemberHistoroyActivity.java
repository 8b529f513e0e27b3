/*
 * Shows the change history of one project member role. onCreate parses the member JSON passed in
 * and calls loadHistory, which runs LoadHistoryTask with the projectId and the role_id. The task's
 * onSuccess replaces logs and notifies HistoryAdapter. The adapter renders each entry's date,
 * acting user, notes and the before and after name and phone. Tapping a non-empty phone goes
 * through callPhone, which asks for confirmation and starts a call only if CALL_PHONE is already
 * granted. logs is the only data shared by the task and the adapter.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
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

public class MemberHistoroyActivity extends ToolBarActivity{
    @InjectView(R.id.list_view)
    private ListView listView;
    @InjectView(R.id.txtNoneResult)
    private TextView noneResultText;
    @InjectExtra(value = "memberObject", optional = true)
    private String memberObject;
    @InjectExtra(value = "projectId", optional = true)
    private String projectId;
    /**
     * Starts as an empty object rather than null, so loadHistory always has an object to read
     * role_id from.
     */
    private JSONObject member = new JSONObject();
    private LoadingDialog loadingDialog;
    private ProjectApi restService;
    private LoadHistoryTask loadTask;

    /**
     * Replaced as a whole by LoadHistoryTask.onSuccess; starting empty makes getCount return 0
     * before any response arrives.
     */
    private JSONArray logs = new JSONArray();
    private HistoryAdapter historyAdapter = new HistoryAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memberhistory);

        showBackButton();
        setTitle("历史");

        // The adapter is attached before any data exists, so the list stays blank until
        // notifyDataSetChanged runs in onSuccess.
        listView.setAdapter(historyAdapter);

        try {
            // If memberObject is absent or malformed, member stays empty and the role_id lookup
            // falls back to its default.
            if (memberObject != null) member = new JSONObject(memberObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        restService = new ProjectRestClient();
        loadingDialog = new LoadingDialog(this);

        // Must come after restService and loadingDialog are created, because loadHistory shows the
        // dialog and the task calls restService.
        loadHistory();

    }

    /**
     * Any earlier task is passed to TaskUtils.cancelTask before a new one is started. The
     * arguments go in the order doRequest reads them: projectId as params[0], then role_id as
     * params[1]. projectId may be null because its extra is optional.
     */
    private void loadHistory(){
        loadingDialog.show();

        // 取消上一次的加载任务
        TaskUtils.cancelTask(loadTask);
        loadTask = null;

        // 开始加载任务
        loadTask = new LoadHistoryTask();
        // A missing or empty role_id is sent as "".
        loadTask.execute(projectId, JsonUtils.optNonEmptyString(member, "role_id", ""));
    }

    // 拨打电话
    private void callPhone(final String phone){
        if (phone.equals("")) {
            DialogUtils.showToast(MemberHistoroyActivity.this, "电话号码为空,无法拨打电话");
            return;
        }

        String message = "将呼叫手机" + phone + ",您确认继续吗?";
        AlertDialog.Builder builder = new AlertDialog.Builder(MemberHistoroyActivity.this);
        builder.setTitle("系统提示");
        builder.setMessage(message);
        builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dis, int which) {
                // The CALL action places the call directly instead of opening the dialer, which is
                // why CALL_PHONE is checked before starting it.
                Intent phoneIntent = new Intent("android.intent.action.CALL",
                        Uri.parse("tel:" + phone));

                if (ActivityCompat.checkSelfPermission(MemberHistoroyActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    DialogUtils.showToast(MemberHistoroyActivity.this,"授权失败");
                    return;
                }

                startActivity(phoneIntent);
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    // 成员变更历史适配器
    class HistoryAdapter extends BaseAdapter{
        @Override
        public int getCount() {return logs.length();}
        @Override
        public Object getItem(int position) {
            JSONObject item = null;
            try{ item = logs.getJSONObject(position);}
            catch (JSONException e){ e.printStackTrace();}
            return item;
        }
        @Override
        public long getItemId(int position) {return position;}
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final JSONObject log = (JSONObject)getItem(position);

            // Rows are recycled, so every text and listener below is set again for each position.
            if (convertView == null) {
                convertView = LayoutInflater.from(MemberHistoroyActivity.this).
                        inflate(R.layout.member_history_item, parent, false);
            }

            TextView txtDateTime = (TextView) convertView.findViewById(R.id.txtDateTime);
            TextView txtActionUser = (TextView) convertView.findViewById(R.id.txtActionUser);
            TextView txtReason = (TextView) convertView.findViewById(R.id.txtReason);
            TextView txtBeforeUserName = (TextView) convertView.findViewById(R.id.txtBeforeUserName);
            TextView txtBeforeUserPhone = (TextView) convertView.findViewById(R.id.txtBeforeUserPhone);
            TextView txtAfterName = (TextView) convertView.findViewById(R.id.txtAfterName);
            TextView txtAfterPhone = (TextView) convertView.findViewById(R.id.txtAfterPhone);

            // setFlags replaces all paint flags, which clears anti-aliasing; the following
            // setAntiAlias call turns it back on.
            txtBeforeUserPhone.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            txtBeforeUserPhone.getPaint().setAntiAlias(true);
            txtAfterPhone.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            txtAfterPhone.getPaint().setAntiAlias(true);

            // Formats created_at with minute precision and falls back to "" when the field is
            // absent.
            txtDateTime.setText(JsonUtils.getFormattedDate(log,"created_at","","yyyy-MM-dd HH:mm"));
            try{
                // A missing or non-object create_user throws here, so the actor text is not set
                // for this row.
                JSONObject createUser = log.getJSONObject("create_user");
                txtActionUser.setText(JsonUtils.optNonEmptyString(createUser,"name",""));
            }catch (JSONException e){ e.printStackTrace();}
            txtReason.setText(JsonUtils.optNonEmptyString(log,"notes",""));
            try{
                // old_value holds the person before the change. If it is missing, the name, phone
                // and listener for the before side are all left unset.
                JSONObject before = log.getJSONObject("old_value");
                final String beforePhone = JsonUtils.optNonEmptyString(before,"mobile","");
                txtBeforeUserName.setText(JsonUtils.optNonEmptyString(before,"name",""));
                txtBeforeUserPhone.setText(beforePhone);

                // The listener captures the final beforePhone, so each row dials its own number.
                if (!beforePhone.equals("")) {
                    txtBeforeUserPhone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            callPhone(beforePhone);
                        }
                    });
                } else {
                    // 复用的视图可能带着上一条记录的监听
                    txtBeforeUserPhone.setOnClickListener(null);
                }
            }catch (JSONException e){ e.printStackTrace(); }
            try{
                // value holds the person after the change and is handled the same way as
                // old_value.
                JSONObject after = log.getJSONObject("value");
                final String afterPhone = JsonUtils.optNonEmptyString(after,"mobile","");
                txtAfterName.setText(JsonUtils.optNonEmptyString(after, "name", ""));
                txtAfterPhone.setText(afterPhone);

                if (!afterPhone.equals("")) {
                    txtAfterPhone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            callPhone(afterPhone);
                        }
                    });
                } else {
                    // Clears any listener left on a recycled view by an earlier row.
                    txtAfterPhone.setOnClickListener(null);
                }
            }catch (JSONException e){ e.printStackTrace();}

            return convertView;
        }
    }

    // 获取日志的异步任务
    class LoadHistoryTask  extends HttpAsyncTask<String,Integer,String> {

        @Override
        protected String doRequest(String... params) throws Exception {
            return restService.getProjectLogs(params[0], params[1]);
        }

        @Override
        protected void onSuccess(String result) {
            loadingDialog.dismiss();

            try {
                // Expects an object with a "logs" array. If parsing fails, logs keeps its previous
                // value, which is the empty array on first load.
                JSONObject jsonResult = new JSONObject(result);
                logs = jsonResult.getJSONArray("logs");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Runs even after a parse failure, so the list simply shows whatever logs still holds.
            historyAdapter.notifyDataSetChanged();

            if (logs == null || logs.length() == 0) {
                noneResultText.setVisibility(View.VISIBLE);
            } else {
                noneResultText.setVisibility(View.GONE);
            }

        }

        @Override
        protected void onError(HttpResponse<String> httpResponse, Exception e) {
            // On failure logs and the list stay unchanged; showing the error is left to
            // DialogUtils.handleError.
            loadingDialog.dismiss();
            DialogUtils.handleError(MemberHistoroyActivity.this,e);
        }
    }

}
