/*
 * Shows one approval request fetched from the server and lets the viewer revoke it, approve it, or
 * reject it with a reason. onCreate parses the approvalObject extra into taskJson, whose id drives
 * LoadDetailTask. On success the response becomes detailJson, and bindDetail fills the header,
 * images, status stamp and a timeline of rows built by createAuditView. bindDetail also settles
 * the from label, which decides whether the revoke button or the pass/fail buttons appear. Clicks
 * start RevokeTask or AuditSubmitTask; each shows the shared loading dialog, posts an EventBus
 * event on success and then closes the screen.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.activity.GalleryActivity;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.ui.ImageBox;
import com.calbelio.decorationmate.app.util.DisplayUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.util.KeyboardUtils;
import com.calbelio.decorationmate.commons.controller.FilterImageView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;
import roboguice.util.Strings;

/**
 * 审批流程详情
 */
public class ApprovalTaskInfoActivity extends ToolBarActivity implements View.OnClickListener {

    /**
     * Origin label that picks the action buttons: "我发起的" can show revoke, "待审批" shows pass/fail,
     * and anything else hides both. When the extra is absent, bindDetail derives it from the
     * creator id and the current user's audits.
     */
    @InjectExtra(value = "from", optional = true)
    private String from;
    /**
     * JSON text of the chosen list entry. Only its id field is read, by LoadDetailTask and
     * RevokeTask.
     */
    @InjectExtra(value = "approvalObject", optional = true)
    private String approvalObject;

    @InjectView(R.id.scrollView)
    private ScrollView scrollView;
    @InjectView(R.id.head_img)
    private RoundedImageView headImg;
    @InjectView(R.id.txtHeadText)
    private TextView headText;

    @InjectView(R.id.txtUserName)
    private TextView userName;
    @InjectView(R.id.txtDepart)
    private TextView department;
    @InjectView(R.id.txtRole)
    private TextView role;
    @InjectView(R.id.txtType)
    private TextView type;

    @InjectView(R.id.txtTitle)
    private TextView title;
    @InjectView(R.id.txtContent)
    private TextView content;

    @InjectView(R.id.imageBox)
    private ImageBox imageBox;
    @InjectView(R.id.imgApprovalResult)
    private ImageView resultImage;

    @InjectView(R.id.layRecords)
    private LinearLayout recordsLayout;

    @InjectView(R.id.layButtons)
    private View buttonsLayout;
    @InjectView(R.id.layRevoke)
    private View revokeLayout;
    @InjectView(R.id.layPass)
    private View passLayout;
    @InjectView(R.id.layFail)
    private View failLayout;

    private LayoutInflater inflater;
    private LoadingDialog progressDialog;

    /**
     * Each running request is kept in a field so that starting the same request again first
     * cancels the earlier one through TaskUtils.
     */
    private LoadDetailTask loadTask;
    /**
     * Set once in onCreate from approvalObject. The load and revoke requests take the id from
     * here.
     */
    private JSONObject taskJson;
    /**
     * Server detail, assigned in LoadDetailTask.onSuccess just before bindDetail runs. submitAudit
     * also takes its request id from here, so an audit can only be sent after a successful load.
     */
    private JSONObject detailJson;
    private RevokeTask revokeTask;
    private AuditSubmitTask auditTask;

    private ProjectApi approvalApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_approval_info);

        // Parsed before loadDetail is called, because LoadDetailTask.doRequest reads taskJson.
        try {
            taskJson = new JSONObject(approvalObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        showBackButton();
        setTitle("审批详情");
        progressDialog = new LoadingDialog(this);
        approvalApi = new ProjectRestClient();

        inflater = LayoutInflater.from(this);

        // All three action views share the single onClick below, which tells them apart by view
        // identity.
        revokeLayout.setOnClickListener(this);
        passLayout.setOnClickListener(this);
        failLayout.setOnClickListener(this);

        // Called last so that the loading dialog, API client and inflater it depends on already
        // exist.
        loadDetail();
    }

    /**
     * 加载详情
     */
    private void loadDetail() {
        // Any earlier load is cancelled first so that only one response reaches bindDetail. The
        // dialog is dismissed in either callback of the task.
        progressDialog.show();
        TaskUtils.cancelTask(loadTask);
        loadTask = null;
        loadTask = new LoadDetailTask();
        loadTask.execute();

    }

    /**
     * 绑定详情
     */
    private void bindDetail() {
        // The whole binding sits in one try block. A missing created_user or audits key throws
        // JSONException and stops binding at that point, leaving the later sections unset.
        try {
            JSONObject creatorObject = detailJson.getJSONObject("created_user");
            this.setTitle(JsonUtils.optNonEmptyString(creatorObject, "name", "") + "的审批");

            String uName = JsonUtils.optNonEmptyString(creatorObject, "name", "");
            userName.setText(uName);

            // The avatar placeholder shows the last character of the name, so "张三" gives "三". A
            // one-character or empty name is shown as is.
            if (uName.length() > 1) {
                headText.setText(uName.substring(uName.length() - 1));
            } else {
                headText.setText(uName);
            }

            // 类型
            String typeName = JsonUtils.optNonEmptyString(detailJson, "type_name", "");
            type.setText(typeName);

            String sDepart = JsonUtils.optNonEmptyString(creatorObject, "department", "");
            String sRole = JsonUtils.optNonEmptyString(creatorObject, "role", "");
            department.setText(sDepart);
            role.setText(sRole);

            title.setText(JsonUtils.optNonEmptyString(detailJson, "title", ""));
            content.setText(JsonUtils.optNonEmptyString(detailJson, "content", ""));

            // 头像设置
            int headSize = DisplayUtils.dpToPx(this, 60);

            // The avatar is loaded at 60dp square. The placeholder letter is cleared only once the
            // image loads; on failure the error colour fills the image and the letter stays.
            String headImage = JsonUtils.optNonEmptyString(creatorObject, "head_image", "");
            if (!Strings.isEmpty(headImage)) {
                Picasso.with(this).load(headImage)
                        .error(R.color.user_header_default_background)
                        .resize(headSize, headSize).into(headImg, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        headText.setText("");
                    }

                    @Override
                    public void onError() {
                    }
                });
            }

            // 1 审批中; 2 审批通过; 3 审批拒绝; 0 已撤销
            int status = JsonUtils.optInt(detailJson, "status", 0);
            // Status 1 (in progress) shows no stamp. Statuses 2, 3 and 0 pick the pass, fail and
            // revoke stamps, and any other value makes the image visible without setting a
            // picture.
            if (status != 1) {
                resultImage.setVisibility(View.VISIBLE);
                if (status == 2) {
                    resultImage.setImageResource(R.mipmap.approval_pass);
                } else if (status == 3) {
                    resultImage.setImageResource(R.mipmap.approval_fail);
                } else if (status == 0) {
                    resultImage.setImageResource(R.mipmap.approval_revoke);
                }
            }

            // 图片
            JSONArray approvalImages = detailJson.optJSONArray("images");
            // Entries for which getString throws are skipped, so the adapter can hold fewer URLs
            // than the array has entries.
            List<String> images = new ArrayList<>();
            if (approvalImages != null && approvalImages.length() > 0) {
                imageBox.setVisibility(View.VISIBLE);
                for (int i = 0; i < approvalImages.length(); i++) {
                    try {
                        String imageSrc = approvalImages.getString(i);
                        images.add(imageSrc);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                ImageAdapter adapter = new ImageAdapter(images);
                imageBox.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } else {
                // 隐藏
                imageBox.setVisibility(View.GONE);
            }

            // 各状态详情
            JSONArray auditArray = detailJson.getJSONArray("audits");
            // Timeline rows start with a synthetic row for the creator, followed by one row per
            // audit. Every row is reduced to the same keys (name, head_image, creater, created_at,
            // status, notes) so that createAuditView reads a single shape.
            List<JSONObject> audits = new ArrayList<>();
            JSONObject creator = new JSONObject();
            creator.put("name", JsonUtils.optNonEmptyString(creatorObject, "name", ""));
            creator.put("head_image", JsonUtils.optNonEmptyString(creatorObject, "head_image", ""));
            creator.put("creater", true);
            creator.put("created_at", JsonUtils.optNonEmptyString(detailJson, "created_at", ""));
            // Status 0 sends this row to createAuditView's gray default branch. The creater flag
            // then overrides that with the green "发起的审批" label.
            creator.put("status", 0);
            creator.put("notes", "发起的审批");
            audits.add(creator);

            for (int i = 0; i < auditArray.length(); i++) {
                JSONObject audit = auditArray.getJSONObject(i);
                JSONObject auditUserObject = audit.getJSONObject("audit_user");
                JSONObject item = new JSONObject();
                item.put("name", JsonUtils.optNonEmptyString(auditUserObject, "name", ""));
                item.put("head_image", JsonUtils.optNonEmptyString(auditUserObject, "head_image", ""));
                item.put("creater", false);
                // Audit rows show their updated_at time, whereas the creator row shows the
                // request's created_at.
                item.put("created_at", JsonUtils.optNonEmptyString(audit, "updated_at", ""));
                item.put("status", JsonUtils.optInt(audit, "status", 0));
                item.put("notes", JsonUtils.optNonEmptyString(audit, "notes", ""));
                audits.add(item);
            }

            // The first row hides its upper connector line and the last row its lower one. With no
            // audits, the creator row is both first and last, so both of its lines are hidden.
            for (int i = 0; i < audits.size(); i++) {
                JSONObject audit = audits.get(i);
                View auditView = createAuditView(audit, i == 0, i == audits.size() - 1);
                recordsLayout.addView(auditView);
            }

            // 判断进来的来源
            if (from == null) {
                // 判断流程的状态
                if (JsonUtils.optNonEmptyString(detailJson, "created_user_id", "").equals(
                        SessionCache.getInstance().getLoginResult().getCuser_id())) {
                    from = "我发起的";
                } else {
                    if (hasAudited(detailJson.getJSONArray("audits"))) {
                        from = "已审批的";
                    } else {
                        from = "待审批";
                    }
                }
            }
            // Revoke appears only for an in-progress request viewed as "我发起的", and pass/fail is
            // hidden then. For "我发起的" with any other status, both keep their layout visibility.
            if (from.equals("我发起的")) {
                // 判断是否显示撤销按钮
                if (status == 1) {
                    revokeLayout.setVisibility(View.VISIBLE);
                    buttonsLayout.setVisibility(View.GONE);
                }
            } else {
                // 如果是已审批的或者是待审批的，则隐藏撤销按钮
                revokeLayout.setVisibility(View.GONE);
                if (from.equals("待审批")) {
                    buttonsLayout.setVisibility(View.VISIBLE);
                } else {
                    buttonsLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans the audits for one whose audit_user id equals the logged-in user and whose status is
     * not 1. The first match returns true. Any exception during the scan, such as a missing
     * audit_user, returns false.
     */
    private boolean hasAudited(JSONArray audits) {
        try {
            String cUserId = SessionCache.getInstance().getLoginResult().getCuser_id();
            for (int i = 0; i < audits.length(); i++) {
                JSONObject audit = audits.getJSONObject(i);
                JSONObject userObject = audit.getJSONObject("audit_user");
                String userId = JsonUtils.optNonEmptyString(userObject, "id", "");
                int status = JsonUtils.optInt(audit, "status", 0);
                if (cUserId.equals(userId) && status != 1) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Builds one timeline row from a map shaped as in bindDetail. isTop and isBottom hide the
     * connector lines above and below the row's node.
     */
    private View createAuditView(JSONObject object, boolean isTop, boolean isBottom) {
        // Inflated without a parent, so the root's layout_ attributes from XML are not applied.
        // recordsLayout gives the view default parameters when it is added.
        View view = inflater.inflate(R.layout.approval_audit_item, null);
        View line1 = view.findViewById(R.id.line1);
        View line2 = view.findViewById(R.id.line2);
        View progressView = view.findViewById(R.id.progressView);

        RoundedImageView imgHead = (RoundedImageView) view.findViewById(R.id.head_img);
        // Declared final because the Picasso callback clears it once the avatar has loaded.
        final TextView txtHead = (TextView) view.findViewById(R.id.txtHeadText);
        TextView txtUserName = (TextView) view.findViewById(R.id.txtUserName);
        TextView txtResult = (TextView) view.findViewById(R.id.txtResult);

        String sUserName = JsonUtils.optNonEmptyString(object, "name", "");
        txtUserName.setText(sUserName);

        if (sUserName.length() > 1) {
            txtHead.setText(sUserName.substring(sUserName.length() - 1));
        } else {
            txtHead.setText(sUserName);
        }

        // 设置图片
        final String headImgStr = JsonUtils.optNonEmptyString(object, "head_image", "");

        // Timeline avatars are 45dp, smaller than the 60dp header avatar.
        int headSize = DisplayUtils.dpToPx(this, 45);
        if (!Strings.isEmpty(headImgStr)) {
            Picasso.with(this).load(headImgStr)
                    .error(R.color.user_header_default_background)
                    .resize(headSize, headSize).into(imgHead, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    txtHead.setText("");
                }

                @Override
                public void onError() {
                }
            });
        }

        // 1 审批中; 2 审批通过; 3 审批拒绝; 4 已撤销
        int status = JsonUtils.optInt(object, "status", 0);
        // Statuses 1 and 2 are green and 4 is red. Status 3 is red with the notes appended, so
        // notes "预算超标" gives "审批拒绝(预算超标)". Any other status is gray with the label hidden.
        if (status == 1) {
            progressView.setBackgroundResource(R.drawable.approval_green_bg);
            txtResult.setTextColor(getResources().getColor(R.color.green));
            txtResult.setText("审批中");
        } else if (status == 2) {
            progressView.setBackgroundResource(R.drawable.approval_green_bg);
            txtResult.setTextColor(getResources().getColor(R.color.green));
            txtResult.setText("审批通过");
        } else if (status == 3) {
            progressView.setBackgroundResource(R.drawable.approval_red_bg);
            txtResult.setTextColor(getResources().getColor(R.color.red));
            txtResult.setText("审批拒绝(" + JsonUtils.optNonEmptyString(object, "notes", "") + ")");
        } else if (status == 4) {
            progressView.setBackgroundResource(R.drawable.approval_red_bg);
            txtResult.setTextColor(getResources().getColor(R.color.red));
            txtResult.setText("已撤销");
        } else {
            progressView.setBackgroundResource(R.drawable.approval_gray_bg);
            txtResult.setVisibility(View.GONE);
        }

        // 发起人的记录显示为发起的审批
        if (JsonUtils.optBoolean(object, "creater", false)) {
            // This runs after the status branch, so the creator row always ends green. Visibility
            // is reset because the creator's status 0 had hidden the label.
            progressView.setBackgroundResource(R.drawable.approval_green_bg);
            txtResult.setText("发起的审批");
            txtResult.setVisibility(View.VISIBLE);
        }

        // 如果是第一个, 那么线1隐藏
        if (isTop) {
            line1.setVisibility(View.INVISIBLE);
        }
        // 如果是最后一个,那么线2隐藏
        if (isBottom) {
            line2.setVisibility(View.INVISIBLE);
        }

        return view;

    }


    /**
     * 显示撤销审批的对话框
     */
    private void showRevokeDialog() {
        // Only the confirm button starts RevokeTask; the cancel button passes a null listener and
        // just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("系统提示");
        builder.setMessage("你确认要撤销该申请吗？");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 尝试提交
                progressDialog.show();
                // Cancels any earlier revoke before starting a new one, so a double confirm sends
                // only the latest request.
                TaskUtils.cancelTask(revokeTask);
                revokeTask = null;
                revokeTask = new RevokeTask();
                revokeTask.execute();
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * 提交审批结果(通过或拒绝)
     */
    private void submitAudit(boolean status, String notes) {
        // The id comes from the loaded detail, whereas load and revoke use the id from taskJson.
        // If the detail lacks an id, an empty string is sent.
        String uid = JsonUtils.optNonEmptyString(detailJson, "id", "");

        progressDialog.show();
        TaskUtils.cancelTask(auditTask);
        auditTask = null;
        auditTask = new AuditSubmitTask();
        // Arguments travel as Object varargs in the order AuditSubmitTask.doRequest unpacks them:
        // id, approve flag, notes. The boolean is autoboxed.
        auditTask.execute(uid, status, notes);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by reference against the injected layouts.
        if (v == revokeLayout) {
            showRevokeDialog();
        } else if (v == passLayout) {
            // Approval is sent at once with empty notes, with no confirmation step.
            submitAudit(true, "");
        } else if (v == failLayout) {
            // Rejection first asks for a reason in a dialog built from alert_input.
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.alert_input, null);
            final EditText input = (EditText) layout.findViewById(R.id.txt_input);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("请输入拒绝原因").setView(layout).setNegativeButton("取消", null);
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String content = input.getText().toString().trim();
                    // The reason is trimmed first, so input made only of spaces counts as empty.
                    // In that case a toast is shown and the dialog still closes, since standard
                    // AlertDialog buttons dismiss it; nothing is submitted.
                    if (TextUtils.isEmpty(content)) {
                        DialogUtils.showToast(ApprovalTaskInfoActivity.this, "拒绝原因不能为空");
                    } else {
                        submitAudit(false, content);
                    }
                }
            });

            // 自动弹出键盘
            DisplayUtils.focusInput(input);
            builder.show();

            // The keyboard request is posted to the field so that it runs after the dialog has
            // been shown and the field is attached to a window.
            input.post(new Runnable() {
                @Override
                public void run() {
                    KeyboardUtils.showSoftInput(ApprovalTaskInfoActivity.this, input);
                }
            });
        }
    }

    /**
     * 加载详情
     */
    class LoadDetailTask extends HttpAsyncTask<String, Integer, String> {

        /**
         * Requests the detail for taskJson's id. The returned string is what onSuccess parses into
         * detailJson.
         */
        @Override
        protected String doRequest(String... params) throws Exception {
            String uid = JsonUtils.optNonEmptyString(taskJson, "id", "");
            return approvalApi.getApply(uid);
        }

        @Override
        protected void onSuccess(String json) {
            progressDialog.dismiss();
            // The content is revealed before parsing, so a response that is not valid JSON leaves
            // the views unfilled.
            scrollView.setVisibility(View.VISIBLE);
            try {
                detailJson = new JSONObject(json);
                bindDetail();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception exception) {
            // On failure the dialog is closed and the screen stays open with its content hidden.
            progressDialog.dismiss();
            DialogUtils.handleError(ApprovalTaskInfoActivity.this, exception);
        }

    }

    /**
     * 撤销申请
     */
    class RevokeTask extends HttpAsyncTask<String, Integer, String> {

        @Override
        protected String doRequest(String... params) throws Exception {
            String uid = JsonUtils.optNonEmptyString(taskJson, "id", "");
            // Revocation is sent as a delete of the request with the same id used to load it.
            return approvalApi.deleteApply(uid);
        }

        @Override
        protected void onSuccess(String json) {
            progressDialog.dismiss();
            // Posts REVOKE_APPROVAL_SUCCESS for any subscribers before closing this screen.
            Event event = new Event(Event.REVOKE_APPROVAL_SUCCESS);
            EventBus.getDefault().post(event);
            finish();
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception exception) {
            progressDialog.dismiss();
            DialogUtils.handleError(ApprovalTaskInfoActivity.this, exception);
        }
    }

    /**
     * Grid adapter over image URLs. Each cell opens the full list in GalleryActivity at the tapped
     * image.
     */
    class ImageAdapter extends BaseAdapter {
        List<String> images = new ArrayList<>();

        ImageAdapter(List<String> images) {
            this.images = images;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Each cell is a fifth of the screen width less 24dp of spacing. For example, 1080px
            // at 3x density gives (1080 - 72) / 5 = 201px, used for both the cell height and the
            // Picasso resize.
            int screenWidth = DisplayUtils.getScreenWidth(ApprovalTaskInfoActivity.this);
            // 减去间隙
            int imageWidth = (screenWidth - DisplayUtils.dpToPx(ApprovalTaskInfoActivity.this, 24)) / 5;
            // Only newly created views get layout params and a scale type; recycled views keep
            // theirs.
            if (convertView == null) {
                view = new FilterImageView(ApprovalTaskInfoActivity.this);
                ((ImageView) view).setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, imageWidth));
                ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_CROP);
            }


            // A fixed query suffix is appended to each URL before loading, and the gray
            // placeholder shows until the image arrives.
            Picasso.with(ApprovalTaskInfoActivity.this)
                    .load(getItem(position).toString() + "?imageView2/1/w/200/h/200")
                    .placeholder(R.color.LINE_GRAY)
                    .resize(imageWidth, imageWidth)
                    .centerCrop()
                    .into((ImageView) view);
            // The position is stored in the tag so that the click handler reads the position
            // currently bound to a recycled view.
            view.setTag(position);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    Intent intent = new Intent(ApprovalTaskInfoActivity.this,
                            GalleryActivity.class);
                    // The gallery gets the whole list plus the selected URL, marked as remote and
                    // without a delete option.
                    intent.putExtra("images", images.toArray(new String[images.size()]));
                    intent.putExtra("currentSrc", images.get(position));
                    intent.putExtra("isLocal", false);
                    intent.putExtra("delete", false);
                    startActivity(intent);

                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });

            return view;
        }
    }

    /**
     * 提交审批
     */
    class AuditSubmitTask extends HttpAsyncTask<Object, Integer, String> {

        @Override
        protected String doRequest(Object... params) throws Exception {
            // Unpacks the order set by submitAudit. A missing argument or a non-Boolean second
            // argument fails here, before any request is sent.
            String uid = params[0].toString();
            boolean status = (boolean) params[1];
            String notes = params[2].toString();
            return approvalApi.auditApply(uid, status, notes);
        }

        @Override
        protected void onSuccess(String json) {
            progressDialog.dismiss();
            // 通知UI更新
            Event event = new Event(Event.SUBMIT_APPROVAL_RESULT_SUCCESS);
            // ApprovalTaskListActivity handles this event by reloading both of its lists.
            EventBus.getDefault().post(event);
            finish();
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception exception) {
            progressDialog.dismiss();
            DialogUtils.handleError(ApprovalTaskInfoActivity.this, exception);
        }
    }
}
