/*
 * Shows one project message from the JSON string passed in the "messageObject" extra, then fetches
 * its comments and thumb-ups through ProjectApi and renders them below the message. onCreate
 * parses the extra into message, fills the header views from it and starts LoadMessageDetailTask.
 * Each successful load replaces the comments and thumbups arrays and rebuilds the reply list, the
 * praise line and the thumb-up button. Thumb-up and delete run as inner HttpAsyncTask subclasses
 * that share loadingDialog and post EventBus events, and a REFRESH_PROJECT_MESSAGE_INFO event
 * triggers a reload. Tapping an avatar or a praised name looks the user up through UserService and
 * opens a customer or an employee profile screen.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.DisplayUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.util.PraiseText;
import com.calbelio.decorationmate.app.util.UserService;
import com.calbelio.decorationmate.app.commons.activity.GalleryActivity;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.model.Employee;
import com.calbelio.decorationmate.app.ui.ImageBox;
import com.calbelio.decorationmate.commons.controller.FilterImageView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.util.Strings;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

/**
 * One click listener serves goodLayout, replyLayout, deleteButton, headImage and addressText;
 * onClick tells them apart by comparing the view reference.
 */
public class ProjectMessageViewInfoActivity extends ToolBarActivity implements View.OnClickListener {
    private LayoutInflater layoutInflater;
    @InjectView(R.id.layToReply)
    private View replyLayout;
    @InjectView(R.id.layToGood)
    private View goodLayout;
    @InjectView(R.id.imgToGood)
    private ImageView goodIcon;
    @InjectView(R.id.txtGoodStatus)
    private TextView goodStatusText;
    @InjectView(R.id.head_img)
    private RoundedImageView headImage;
    @InjectView(R.id.txtUserName)
    private TextView userNameText;
    @InjectView(R.id.txtDateTime)
    private TextView dateTimeText;
    @InjectView(R.id.txtMessageContent)
    private TextView messageContentText;
    @InjectView(R.id.imageBox)
    private ImageBox imageBox;
    @InjectView(R.id.btnDelete)
    private Button deleteButton;
    @InjectView(R.id.layReplies)
    private LinearLayout repliesLayout;
    @InjectView(R.id.layGoods)
    private LinearLayout goodsLayout;
    //点赞的人
    @InjectView(R.id.txtGoods)
    private TextView goodsText;
    //添加位置
    @InjectView(R.id.txtAddress)
    private TextView addressText;
    @InjectView(R.id.layAddress)
    private View addressLayout;
    @InjectView(R.id.txtHeadText)
    private TextView headText;


    /**
     * Raw JSON of the message; onCreate parses it once into message, which every other method
     * reads.
     */
    @InjectExtra(value = "messageObject", optional = true)
    private String messageObject;
    /**
     * Parsed header of the message; openReplyEditor also forwards it as a string to
     * PublishReplyViewActivity.
     */
    private JSONObject message;
    private LoadingDialog loadingDialog;

    private ProjectApi messageApi;
    /**
     * Both arrays start empty so the show methods have something to iterate;
     * LoadMessageDetailTask.onSuccess replaces them whole instead of merging.
     */
    private JSONArray comments = new JSONArray();
    private JSONArray thumbups = new JSONArray();

    /**
     * One reference is kept per task kind; each starter cancels the previous instance through
     * TaskUtils.cancelTask before creating a new one, so only the latest request of a kind is
     * meant to deliver results.
     */
    private ThumbUpTask thumbUpTask;
    private LoadMessageDetailTask loadTask;
    private DeleteMessageTask deleteTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_projectmessage_info);
        layoutInflater = LayoutInflater.from(this);

        showBackButton();
        setTitle("项目说说");

        // Parsing must come before setupClickListeners and fillViews, because both read message; a
        // JSONException is only logged.
        try {
            this.message = new JSONObject(this.messageObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        loadingDialog = new LoadingDialog(this);
        messageApi = new ProjectRestClient();
        setupClickListeners();
        // The header is drawn from the extra right away, while replies, praises and the thumb-up
        // state appear only after loadDetail returns.
        fillViews();
        loadDetail();
        // Registration here is paired with unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    private void setupClickListeners() {
        goodLayout.setOnClickListener(this);
        replyLayout.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        headImage.setOnClickListener(this);
        // The delete button shows only when the message carries can_delete set to true; a missing
        // flag defaults to hidden.
        if (JsonUtils.optBoolean(this.message, "can_delete", false)) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }
    }

    private void fillViews() {
        try {
            userNameText.setText(JsonUtils.optNonEmptyString(this.message.getJSONObject("created_user"), "name", ""));
            // headText is the text fallback inside the avatar: the last two characters of the
            // name, e.g. "ABCD" gives "CD", and a name of two characters or fewer is shown whole.
            if (userNameText.getText().toString().length() > 2) {
                headText.setText(userNameText.getText().toString().substring(userNameText.getText().toString().length() - 2));
            } else {
                headText.setText(userNameText.getText().toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // The second header line is the author's role, a space, then created_at formatted as
            // yyyy-MM-dd HH:mm.
            String userTypeName = JsonUtils.optNonEmptyString(this.message.getJSONObject("created_user"), "role", "");
            String strDate = JsonUtils.getFormattedDate(this.message, "created_at", "", "yyyy-MM-dd HH:mm");
            dateTimeText.setText(userTypeName + " " + strDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        messageContentText.setText(JsonUtils.optNonEmptyString(this.message, "content", ""));

        String location = JsonUtils.optNonEmptyString(this.message, "location", "");
        // An empty or missing location hides the whole address row; otherwise the text becomes
        // clickable and onClick sends it to openLocation.
        if (location.equals("")) {
            addressLayout.setVisibility(View.GONE);
        } else {
            addressLayout.setVisibility(View.VISIBLE);
            addressText.setText(location);
            addressText.setOnClickListener(this);
        }

        try {
            // The same query suffix is appended to every avatar URL on this screen; Picasso then
            // center-crops to 200x200, and onSuccess clears headText so the name characters do not
            // sit over the loaded picture, while on error they stay visible.
            String headImageUrl = JsonUtils.optNonEmptyString(this.message.getJSONObject("created_user"), "head_image", "") + "?imageView2/1/w/200/h/200";
            Picasso.with(this).load(headImageUrl).placeholder(R.color.user_header_default_background).resize(200, 200).centerCrop().into(headImage, new Callback() {
                @Override
                public void onSuccess() {
                    headText.setText("");
                }

                @Override
                public void onError() {
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // A missing "images" key is logged and leaves imageList null, which hides the image grid
        // below.
        JSONArray imageList = null;
        try {
            imageList = this.message.getJSONArray("images");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        List<String> imageUrls = new ArrayList<String>();
        if (imageList != null && imageList.length() > 0) {
            imageBox.setVisibility(View.VISIBLE);
            // An entry that fails getString is logged and skipped, so imageUrls can be shorter
            // than the array.
            for (int i = 0; i < imageList.length(); ++i) {
                try {
                    imageUrls.add(imageList.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The adapter keeps this list itself, and the gallery launched from a cell receives
            // all of its URLs.
            ImageGridAdapter adapter = new ImageGridAdapter(imageUrls);
            imageBox.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } else {
            imageBox.setVisibility(View.GONE);
        }
    }

    /**
     * Callers pass the whole message, so latitude and longitude are read from its top level; a
     * missing or empty value becomes the string "0", and both go to AddressInMapActivity as
     * strings.
     */
    private void openLocation(JSONObject locationObject) {

        String latitude = JsonUtils.optNonEmptyString(locationObject, "latitude", "0");
        String longitude = JsonUtils.optNonEmptyString(locationObject, "longitude", "0");
        Intent intent = new Intent(this, AddressInMapActivity.class);
        intent.putExtra("lat", latitude);
        intent.putExtra("lng", longitude);
        intent.putExtra("titleText", "定位地址");
        startActivity(intent);
    }

    /**
     * Builds a comma-joined list of the praising users' names, with no comma after the last, e.g.
     * three users A, B and C give "A,B,C".
     */
    private void showThumbUps() {
        goodsText.setText("");
        String praises = "";
        for (int i = 0; i < thumbups.length(); ++i) {
            try {
                JSONObject user = thumbups.getJSONObject(i).getJSONObject("created_user");
                if (i < thumbups.length() - 1)
                    praises += JsonUtils.optNonEmptyString(user, "name", "") + ",";
                else
                    praises += JsonUtils.optNonEmptyString(user, "name", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // LinkMovementMethod is required for the clickable name spans built by PraiseText to
        // receive taps.
        if (thumbups.length() > 0) {
            goodsLayout.setVisibility(View.VISIBLE);
            goodsText.setMovementMethod(LinkMovementMethod.getInstance());
            goodsText.setText(PraiseText.buildPraiseText(praises, this, new PraiseText.OnNameClickListener() {
                @Override
                public void onNameClick(int position) {
                    try {
                        // position is used directly as an index into thumbups, the same array that
                        // produced the names.
                        JSONObject item = thumbups.getJSONObject(position);
                        JSONObject user = item.getJSONObject("created_user");
                        String userId = user.getString("id");
                        openUserProfile(userId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }), TextView.BufferType.SPANNABLE);
            // Sets the colour a tapped name briefly takes while pressed.
            goodsText.setHighlightColor(getResources().getColor(R.color.DEFAULT_GRAY));
        } else {
            goodsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * removeAllViews comes first so each reload replaces the reply rows instead of appending a
     * second copy.
     */
    private void showReplies() {
        repliesLayout.removeAllViews();
        for (int i = 0; i < comments.length(); ++i) {
            try {
                JSONObject item = comments.getJSONObject(i);
                View view;
                // A comment whose parent has a non-empty name gets the "@name" row; a comment with
                // no parent, or with a parent whose name is empty, gets the plain row.
                if (item.has("parent"))
                    if (!(JsonUtils.optNonEmptyString(item.getJSONObject("parent"), "name", "").equals("")))
                        view = createReplyItemView(item);
                    else
                        view = createSimpleReplyItemView(item);
                else
                    view = createSimpleReplyItemView(item);

                repliesLayout.addView(view);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private View createReplyItemView(final JSONObject object) {
        View view = layoutInflater.inflate(R.layout.project_message_reply_item, null);
        RoundedImageView headImage = (RoundedImageView) view.findViewById(R.id.head_img);
        TextView userNameText = (TextView) view.findViewById(R.id.txtUserName);
        TextView dateTimeText = (TextView) view.findViewById(R.id.txtDateTime);
        TextView contentText = (TextView) view.findViewById(R.id.txtMessageContent);
        final TextView headText = (TextView) view.findViewById(R.id.txtHeadText);
        try {
            String userName = JsonUtils.optNonEmptyString(object.getJSONObject("created_user"), "name", "");
            // The name line reads name, an underscore, then role.
            userNameText.setText(userName + "_" + JsonUtils.optNonEmptyString(object.getJSONObject("created_user"), "role", ""));
            dateTimeText.setText(JsonUtils.getFormattedDate(object, "created_at", "", "yyyy-MM-dd HH:mm"));

            // reply to each other
            String nameStr = "@" + JsonUtils.optNonEmptyString(object.getJSONObject("parent"), "name", "") + " ";
            // For parent "Li" and content "ok" the text becomes "@Li ok", and nameStr ("@Li ", 4
            // characters) sets the span length.
            String mystr = nameStr + JsonUtils.optNonEmptyString(object, "content", "");

            if (userName.length() > 2) {
                headText.setText(userName.substring(userName.length() - 2));
            } else {
                headText.setText(userName);
            }

            String headImageUrl = JsonUtils.optNonEmptyString(object.getJSONObject("created_user"), "head_image", "") + "?imageView2/1/w/200/h/200";
            if (!Strings.isEmpty(headImageUrl)) {
                Picasso.with(this).load(headImageUrl).placeholder(R.color.user_header_default_background).resize(200, 200).centerCrop().into(headImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        headText.setText("");
                    }

                    @Override
                    public void onError() {
                    }
                });
            }
            SpannableStringBuilder style = new SpannableStringBuilder(mystr);
            // This span is used only for its look: updateDrawState drops the underline and applies
            // nameColor over the "@name " part, and onClick does nothing.
            style.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    //点击事件
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(getResources().getColor(R.color.nameColor));
                }
            }, 0, nameStr.length(), 0);

            contentText.setText(style);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The reply action passes this comment as replyObject, so the editor opens as a reply to
        // it rather than to the message.
        TextView toReply = (TextView) view.findViewById(R.id.txtToReply);

        toReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openReplyEditor(object);
            }
        });
        // Tapping a row's avatar opens the profile of that comment's author, not the message
        // author.
        headImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String userId = object.getJSONObject("created_user").getString("id");
                    openUserProfile(userId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


        return view;
    }

    /**
     * The message is always sent; replyObject is added only for a comment, and replyLayout passes
     * null to reply to the message itself.
     */
    private void openReplyEditor(JSONObject object) {
        Intent intent = new Intent(ProjectMessageViewInfoActivity.this, PublishReplyViewActivity.class);
        intent.putExtra("messageObject", message.toString());
        if (object != null)
            intent.putExtra("replyObject", object.toString());
        startActivity(intent);
    }

    private View createSimpleReplyItemView(final JSONObject object) {
        View view = layoutInflater.inflate(R.layout.project_message_reply_item, null);
        RoundedImageView headImage = (RoundedImageView) view.findViewById(R.id.head_img);
        TextView nameText = (TextView) view.findViewById(R.id.txtUserName);
        TextView dateTimeText = (TextView) view.findViewById(R.id.txtDateTime);
        TextView contentText = (TextView) view.findViewById(R.id.txtMessageContent);
        final TextView headText = (TextView) view.findViewById(R.id.txtHeadText);
        try {
            String userName = JsonUtils.optNonEmptyString(object.getJSONObject("created_user"), "name", "");
            nameText.setText(userName + "_" + JsonUtils.optNonEmptyString(object.getJSONObject("created_user"), "role", ""));
            dateTimeText.setText(JsonUtils.getFormattedDate(object, "created_at", "", "yyyy-MM-dd HH:mm"));
            contentText.setText(JsonUtils.optNonEmptyString(object, "content", ""));


            if (userName.length() > 2) {
                headText.setText(userName.substring(userName.length() - 2));
            } else {
                headText.setText(userName);
            }

            String headImageUrl = JsonUtils.optNonEmptyString(object.getJSONObject("created_user"), "head_image", "") + "?imageView2/1/w/200/h/200";
            if (!Strings.isEmpty(headImageUrl)) {
                Picasso.with(this).load(headImageUrl).placeholder(R.color.user_header_default_background).resize(200, 200).centerCrop().into(headImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        headText.setText("");
                    }

                    @Override
                    public void onError() {
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextView toReply = (TextView) view.findViewById(R.id.txtToReply);

        toReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openReplyEditor(object);
            }
        });

        headImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String userId = object.getJSONObject("created_user").getString("id");
                    openUserProfile(userId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        return view;
    }

    /**
     * Called from onCreate, after a successful thumb-up and on a refresh event; the message id
     * falls back to "" when missing.
     */
    private void loadDetail() {
        loadingDialog.show();
        TaskUtils.cancelTask(loadTask);
        loadTask = null;
        loadTask = new LoadMessageDetailTask();
        loadTask.execute(JsonUtils.optNonEmptyString(this.message, "id", ""));

    }

    /**
     * Deletion starts only from the positive button; the negative button has a null listener and
     * just closes the dialog.
     */
    private void confirmDelete() {
        AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(this);
        confirmDialogBuilder.setTitle("系统提示");
        confirmDialogBuilder.setMessage("删除后不可恢复,确定删除吗??");
        confirmDialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadingDialog.show();
                TaskUtils.cancelTask(deleteTask);
                deleteTask = null;
                deleteTask = new DeleteMessageTask();
                deleteTask.execute(JsonUtils.optNonEmptyString(message, "id", ""));
            }
        });
        confirmDialogBuilder.setNegativeButton("取消", null);
        confirmDialogBuilder.show();
    }

    /**
     * goodLayout stays disabled until ThumbUpTask ends, and both onSuccess and onError enable it
     * again, which blocks double taps while a request is pending.
     */
    private void toggleThumbUp() {
        goodLayout.setEnabled(false);
        loadingDialog.show();
        TaskUtils.cancelTask(thumbUpTask);
        thumbUpTask = null;
        thumbUpTask = new ThumbUpTask();
        // messageId, statusText
        thumbUpTask.execute(JsonUtils.optNonEmptyString(message, "id", ""), goodStatusText.getText().toString());
    }

    @Override
    public void onClick(View v) {
        if (v == deleteButton) {
            confirmDelete();
        } else if (v == goodLayout) {
            toggleThumbUp();
        } else if (v == replyLayout) {
            openReplyEditor(null);
        } else if (v == headImage) {
            // The header avatar opens the message author's profile.
            try {
                String userId = message.getJSONObject("created_user").getString("id");
                openUserProfile(userId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (v == addressText) {
            // openLocation reads coordinates from message itself, not from the location text
            // shown.
            openLocation(message);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Any event name other than REFRESH_PROJECT_MESSAGE_INFO is ignored.
     */
    @Subscribe
    public void onEvent(Event event) {
        if (event.getName().equals(Event.REFRESH_PROJECT_MESSAGE_INFO)) {
            loadDetail();
        }
    }


    /**
     * Sends a thumb-up change for one message; the id and the label captured in doRequest are kept
     * in fields so onSuccess can build the change event.
     */
    class ThumbUpTask extends HttpAsyncTask<String, Integer, String> {
        String messageId;
        String statusText;

        @Override
        protected String doRequest(String... args) throws Exception {
            messageId = args[0];
            statusText = args[1];
            // The boolean is true when the passed label equals the escaped literal, and it is
            // handed to thumbUpJournal along with the id.
            return messageApi.thumbUpJournal(messageId, statusText.equals("\u5df2\u8d5e"));
        }

        @Override
        protected void onSuccess(String result) {
            goodLayout.setEnabled(true);
            loadingDialog.dismiss();
            // The detail is reloaded so the label, icon and praise list reflect the server state
            // after the change.
            loadDetail();
            Event event = new Event(Event.PROJECT_MESSAGE_GOODS_CHANGED);
            JSONObject diffJSONObject = new JSONObject();
            try {
                diffJSONObject.put("id", messageId);
                // "已赞" is the label LoadMessageDetailTask sets when has_thumbup is true, so
                // tapping from that state posts diffCount -1 and any other label posts +1.
                if (statusText.equals("已赞"))
                    diffJSONObject.put("diffCount", -1);
                else
                    diffJSONObject.put("diffCount", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            event.setData(diffJSONObject);

            EventBus.getDefault().post(event);
        }

        /**
         * On failure nothing is reloaded, so the label and icon keep their state from before the
         * tap.
         */
        @Override
        protected void onError(HttpResponse<String> response, Exception e) {
            goodLayout.setEnabled(true);
            loadingDialog.dismiss();
            DialogUtils.handleError(ProjectMessageViewInfoActivity.this, e);
        }
    }

    /**
     * Fetches the comments and thumb-ups of one message by id and redraws the lower part of the
     * screen.
     */
    class LoadMessageDetailTask extends HttpAsyncTask<String, Integer, String> {
        @Override
        protected String doRequest(String... args) throws Exception {
            return messageApi.getJournalComments(args[0]);
        }

        @Override
        protected void onSuccess(String result) {
            loadingDialog.dismiss();
            try {
                // The response must have both "comments" and "thumbups" arrays; if "thumbups" is
                // missing, comments is already replaced but neither list is redrawn, and the
                // exception is only logged.
                JSONObject messageDetail = new JSONObject(result);
                comments = messageDetail.getJSONArray("comments");
                thumbups = messageDetail.getJSONArray("thumbups");
                showReplies();
                showThumbUps();
                // has_thumbup sets the icon, the label and its colour; that label is what
                // toggleThumbUp sends on the next tap.
                if (JsonUtils.optBoolean(messageDetail, "has_thumbup", false)) {
                    goodIcon.setImageResource(R.mipmap.message_good_foucs);
                    goodStatusText.setText("已赞");
                    goodStatusText.setTextColor(getResources().getColor(R.color.goodedColor));
                } else {
                    goodIcon.setImageResource(R.mipmap.message_good_normal);
                    goodStatusText.setText("点赞");
                    goodStatusText.setTextColor(getResources().getColor(R.color.DEFAULT_GRAY));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception e) {
            loadingDialog.dismiss();
            DialogUtils.handleError(ProjectMessageViewInfoActivity.this, e);
        }
    }

    /**
     * Deletes the message by id; on success it posts DELETE_PROJECT_MESSAGE with the id and closes
     * the screen, and on error the screen stays open.
     */
    class DeleteMessageTask extends HttpAsyncTask<String, Integer, String> {
        @Override
        protected String doRequest(String... args) throws Exception {
            return messageApi.deleteJournal(args[0]);
        }

        @Override
        protected void onSuccess(String result) {
            loadingDialog.dismiss();
            Event event = new Event(Event.DELETE_PROJECT_MESSAGE, JsonUtils.optNonEmptyString(message, "id", ""));
            EventBus.getDefault().post(event);
            finish();
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception e) {
            loadingDialog.dismiss();
            DialogUtils.handleError(ProjectMessageViewInfoActivity.this, e);
        }
    }

    /**
     * Feeds the message's image URLs to imageBox as square thumbnails; each cell opens the full
     * set in GalleryActivity.
     */
    class ImageGridAdapter extends BaseAdapter {
        List<String> imageUrls = new ArrayList<String>();

        ImageGridAdapter(List<String> imageUrls) {
            this.imageUrls = imageUrls;
        }

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public Object getItem(int position) {
            return imageUrls.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Three cells share the screen width minus 24dp, e.g. a 1080px screen at density 3
            // gives (1080 - 72) / 3 = 336px per cell.
            int itemWidth = (DisplayUtils.getScreenWidth(ProjectMessageViewInfoActivity.this) - DisplayUtils.dpToPx(ProjectMessageViewInfoActivity.this, 24)) / 3;
            View view = convertView;
            // Layout parameters and scale type are set only when a new FilterImageView is created;
            // a recycled view already has them.
            if (view == null) {
                view = new FilterImageView(ProjectMessageViewInfoActivity.this);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemWidth);
                view.setLayoutParams(params);
                ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            Picasso.with(ProjectMessageViewInfoActivity.this).load(getItem(position).toString() + "?imageView2/1/w/200/h/200").placeholder(R.color.LINE_GRAY).resize(itemWidth, itemWidth).centerCrop().into((ImageView) view);
            // The position goes into the tag so the listener reads the position the view currently
            // shows, even after it has been recycled.
            view.setTag(position);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) v.getTag();
                    Intent intent = new Intent(ProjectMessageViewInfoActivity.this, GalleryActivity.class);
                    String[] imageUrlArray = new String[imageUrls.size()];
                    // The gallery gets every URL plus the tapped one as currentSrc, marked as
                    // remote and without delete.
                    intent.putExtra("images", imageUrls.toArray(imageUrlArray));
                    intent.putExtra("currentSrc", imageUrls.get(pos));
                    intent.putExtra("isLocal", false);
                    intent.putExtra("delete", false);

                    ProjectMessageViewInfoActivity.this.startActivity(intent);
                    ProjectMessageViewInfoActivity.this.overridePendingTransition(
                            android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });

            return view;
        }
    }

    /**
     * Looks up a user by id through UserService and opens a profile screen; onStart shows the
     * loading dialog and every outcome dismisses it.
     */
    private void openUserProfile(String userId) {
        UserService userService = new UserService();
        userService.resetPassword(null, userId, new UserService.ResultCallback() {

            @Override
            public void onStart() {
                loadingDialog.show();
            }

            @Override
            public void onSuccess(Object result) {
                loadingDialog.dismiss();
                try {
                    // The result is parsed from its string form as the user's JSON object.
                    JSONObject user = new JSONObject(result.toString());
                    Employee employee = new Employee();
                    // A disabled user gets only a toast and no profile screen is opened.
                    if (JsonUtils.optBoolean(user, "disabled", false)) {
                        DialogUtils.displayToast(ProjectMessageViewInfoActivity.this, "当前人员已离职，无法查看详细信息", true);
                    } else if (!user.has("company") || user.isNull("company")) { // 业主
                        employee.setName("业主" + JsonUtils.optNonEmptyString(user, "nickname", ""));
                        employee.setHeadImage(JsonUtils.optNonEmptyString(user, "head_image", ""));
                        employee.setMobileNumber(JsonUtils.optNonEmptyString(user, "mobile_number", ""));
                        employee.setIntro(JsonUtils.optNonEmptyString(user, "intro", ""));
                        employee.setUniqId(JsonUtils.optNonEmptyString(user, "uniq_id", ""));

                        Intent intent = new Intent(ProjectMessageViewInfoActivity.this, CustomerInfoActivity.class);
                        intent.putExtra("user", employee);
                        startActivity(intent);
                    } else { // 员工
                        // Otherwise the display name, role, department and manager_mode (default
                        // 0) come from the company object, while avatar, mobile number, intro and
                        // uniq_id come from the user object.
                        JSONObject company = user.getJSONObject("company");
                        String employeeName = JsonUtils.optNonEmptyString(company, "name", "");
                        String avatarUrl = JsonUtils.optNonEmptyString(user, "head_image", "");
                        int managerMode = JsonUtils.optInt(company, "manager_mode", 0);
                        String phoneNumber = JsonUtils.optNonEmptyString(user, "mobile_number", "");
                        String desc = JsonUtils.optNonEmptyString(user, "intro", "");
                        String role = JsonUtils.optNonEmptyString(company, "role", "");
                        String department = JsonUtils.optNonEmptyString(company, "department", "");
                        String uniqId = JsonUtils.optNonEmptyString(user, "uniq_id", "");

                        employee.setName(employeeName);
                        employee.setHeadImage(avatarUrl);
                        employee.setManager_mode(managerMode);
                        employee.setMobileNumber(phoneNumber);
                        employee.setIntro(desc);
                        employee.setRole(role);
                        employee.setDepartment(department);
                        employee.setUniqId(uniqId);

                        Intent intent = new Intent(ProjectMessageViewInfoActivity.this, ContactInfoActivity.class);
                        intent.putExtra("user", employee);
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Exception e) {
                loadingDialog.dismiss();
                DialogUtils.handleError(ProjectMessageViewInfoActivity.this, e);
            }
        });
    }
}
