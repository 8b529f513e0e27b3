/*
 * Shows a project's journal posts in a list, loaded from the server for the project id read from
 * the JSON passed in the "projectObject" extra. LoadJournalsTask fetches the response and fills
 * the shared journals list, and JournalAdapter renders each entry with author, date, counts,
 * optional location and a nested image grid backed by ImageGridAdapter. While the activity is
 * alive it is registered on EventBus, and events from other screens delete a journal, change its
 * like or comment count in place, or trigger a full reload. Taps on a row, avatar, address or
 * image open detail, profile, map or gallery screens, and the overridden onRightTextClicked opens
 * the screen for posting a new journal.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.activity.GalleryActivity;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.restful.model.Employee;
import com.calbelio.decorationmate.app.ui.ImageBox;
import com.calbelio.decorationmate.app.util.DisplayUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.util.UserService;
import com.calbelio.decorationmate.commons.controller.FilterImageView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class ProjectMessageListActivity extends ToolBarActivity {
    @InjectExtra(value = "projectObject", optional = true)
    private String projectJson;
    /**
     * Parsed form of projectJson; its "id" field is the project id used for both loading journals
     * and posting a new one.
     */
    private JSONObject projectObject;
    @InjectView(R.id.listView)
    private ListView listView;
    private ProjectApi projectApi;
    /**
     * Single list shared by the load task, the EventBus handlers and JournalAdapter; every change
     * to it is followed by notifyDataSetChanged so the list view matches.
     */
    private List<JSONObject> journals = new ArrayList<>();
    private LoadingDialog loadingDialog;
    /**
     * Created with the field, so it exists before onCreate sets it on the list view.
     */
    private JournalAdapter journalAdapter = new JournalAdapter();
    @InjectView(R.id.txtNoneResult)
    private TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_projectmessage_list);

        showBackButton();
        setTitle("项目说说");
        showRightImageButton(R.drawable.publish_button_bg);
        // "projectObject" is an optional extra. If it is missing, projectObject is empty and the
        // project id is read as ""; if it isn't valid JSON, projectObject stays null.
        try {
            projectObject = projectJson == null ? new JSONObject() : new JSONObject(projectJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        projectApi = new ProjectRestClient();
        loadingDialog = new LoadingDialog(this);
        listView.setAdapter(journalAdapter);
        // Loading starts before EventBus registration, so events posted in between are not
        // received by this screen.
        loadJournals();
        // Paired with the unregister call in onDestroy; after that, events no longer reach this
        // activity.
        EventBus.getDefault().register(this);
    }

    /**
     * 加载日志
     */
    private void loadJournals() {
        // The dialog is dismissed by both onSuccess and onError of the task, so each load that
        // finishes closes the dialog it opened.
        loadingDialog.show();
        // Any earlier task is handed to TaskUtils.cancelTask before it is replaced, so loadTask
        // only ever holds the latest load; on the first call it is still null.
        TaskUtils.cancelTask(loadTask);
        loadTask = null;
        loadTask = new LoadJournalsTask();
        // An absent id is sent as "", so the request always gets exactly one parameter, which
        // doRequest reads as params[0].
        loadTask.execute(JsonUtils.optNonEmptyString(projectObject, "id", ""));
    }

    /**
     * The load in progress, kept so a reload started by REFRESH_PROJECT_MESSAGE can cancel it
     * first.
     */
    private LoadJournalsTask loadTask;

    /**
     * Fetches the raw JSON string for one project's journals; the result handlers update the list
     * and the empty-state text.
     */
    class LoadJournalsTask extends HttpAsyncTask<String, Integer, String> {
        @Override
        protected String doRequest(String... params) throws Exception {
            return projectApi.getProjectJournals(params[0]);
        }

        @Override
        protected void onSuccess(String json) {
            loadingDialog.dismiss();
            // The list is cleared before parsing, so a reply with two journals replaces the old
            // list rather than adding to it.
            journals.clear();
            try {
                JSONObject jsonObject = new JSONObject(json);
                // getJSONArray throws when "journals" is missing or not an array; the catch below
                // then refreshes the list with whatever was added, without changing the
                // empty-state text.
                JSONArray array = jsonObject.getJSONArray("journals");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    journals.add(object);
                }
                journalAdapter.notifyDataSetChanged();
                // The empty text is shown only after a successful parse, for example when the
                // server returns "journals": [].
                if (journals == null || journals.size() == 0) {
                    emptyText.setVisibility(View.VISIBLE);
                } else {
                    emptyText.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Still notifies the adapter so the list reflects the cleared or partly filled
                // journals list.
                journalAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onError(HttpResponse<String> httpResponse, Exception exception) {
            loadingDialog.dismiss();
            DialogUtils.handleError(ProjectMessageListActivity.this, exception);
        }
    }

    @Override
    protected void onRightTextClicked() {
        Intent intent = new Intent(this, AddProjectMessageActivity.class);
        // Passes the same project id used for loading, again "" when the extra had no id.
        intent.putExtra("projectId", JsonUtils.optNonEmptyString(projectObject, "id", ""));
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(Event event) {
        // Event data is read with toString in every branch: a plain journal id for deletes, and a
        // JSON string with "id" and "diffCount" for count changes.
        if (event.getName().equals(Event.DELETE_PROJECT_MESSAGE)) {
            String journalId = event.getData().toString();
            // Compares each journal's "id" with the deleted id and removes the matching object
            // from the list.
            for (int i = 0; i < journals.size(); i++) {
                JSONObject object = journals.get(i);
                if (journalId != null && journalId.equals(JsonUtils.optNonEmptyString(object, "id", ""))) {
                    journals.remove(object);
                }
            }
            journalAdapter.notifyDataSetChanged();
        } else if (event.getName().equals(Event.PROJECT_MESSAGE_GOODS_CHANGED)) {
            try {
                JSONObject object = new JSONObject(event.getData().toString());
                for (int i = 0; i < journals.size(); i++) {
                    JSONObject temp = journals.get(i);
                    if (JsonUtils.optNonEmptyString(object, "id", "").equals(JsonUtils.optNonEmptyString(temp, "id", ""))) {
                        // Adds the signed diffCount to the stored count, e.g. thumbup_count 5 with
                        // diffCount -1 becomes 4; a missing count starts from 0, and a missing
                        // diffCount throws and skips the update.
                        temp.put("thumbup_count", JsonUtils.optInt(temp, "thumbup_count", 0) + object.getInt("diffCount"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            journalAdapter.notifyDataSetChanged();
        } else if (event.getName().equals(Event.PROJECT_MESSAGE_REPLIES_CHANGED)) {
            try {
                JSONObject object = new JSONObject(event.getData().toString());
                for (int i = 0; i < journals.size(); i++) {
                    JSONObject temp = journals.get(i);
                    if (JsonUtils.optNonEmptyString(object, "id", "").equals(JsonUtils.optNonEmptyString(temp, "id", ""))) {
                        // Same update as for likes but on comment_count, e.g. 2 plus diffCount 1
                        // gives 3, which the row shows on its next bind.
                        temp.put("comment_count", JsonUtils.optInt(temp, "comment_count", 0) + object.getInt("diffCount"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            journalAdapter.notifyDataSetChanged();
        } else if (event.getName().equals(Event.REFRESH_PROJECT_MESSAGE)) {
            // Discards the local list and loads it again from the server through the same
            // cancel-and-restart path.
            loadJournals();
        }
    }

    //点击头像查看个人信息
    private void showUserProfile(String accountId) {
        // The callback shows the loading dialog on start and dismisses it on success or error; on
        // success the result's string form is parsed as a user object.
        new UserService().resetPassword(null, accountId, new UserService.ResultCallback() {
            @Override
            public void onStart() {
                loadingDialog.show();
            }

            @Override
            public void onSuccess(Object result) {
                loadingDialog.dismiss();
                try {
                    JSONObject userObject = new JSONObject(result.toString());
                    Employee employee = new Employee();
                    // A disabled user only gets a toast and no screen is opened, even when company
                    // data is present.
                    if (JsonUtils.optBoolean(userObject, "disabled", false)) {
                        DialogUtils.displayToast(ProjectMessageListActivity.this, "当前人员已离职，无法查看详细信息", true);
                    } else if (userObject.has("company") && !userObject.isNull("company")) {
                        JSONObject company = userObject.getJSONObject("company");
                        employee.setName(JsonUtils.optNonEmptyString(company, "name", ""));
                        employee.setHeadImage(JsonUtils.optNonEmptyString(userObject, "head_image", ""));
                        employee.setManager_mode(JsonUtils.optInt(company, "manager_mode", 0));
                        employee.setMobileNumber(JsonUtils.optNonEmptyString(userObject, "mobile_number", ""));
                        employee.setIntro(JsonUtils.optNonEmptyString(userObject, "intro", ""));
                        employee.setRole(JsonUtils.optNonEmptyString(company, "role", ""));
                        employee.setDepartment(JsonUtils.optNonEmptyString(company, "department", ""));
                        employee.setUniqId(JsonUtils.optNonEmptyString(userObject, "uniq_id", ""));
                        Intent intent = new Intent(ProjectMessageListActivity.this, ContactInfoActivity.class);
                        intent.putExtra("user", employee);
                        startActivity(intent);
                    } else {
                        // Without company data the display name is the nickname with a fixed
                        // prefix; an empty nickname leaves only the prefix.
                        employee.setName("业主" + JsonUtils.optNonEmptyString(userObject, "nickname", ""));
                        employee.setHeadImage(JsonUtils.optNonEmptyString(userObject, "head_image", ""));
                        employee.setMobileNumber(JsonUtils.optNonEmptyString(userObject, "mobile_number", ""));
                        employee.setIntro(JsonUtils.optNonEmptyString(userObject, "intro", ""));
                        employee.setUniqId(JsonUtils.optNonEmptyString(userObject, "uniq_id", ""));
                        Intent intent = new Intent(ProjectMessageListActivity.this, CustomerInfoActivity.class);
                        intent.putExtra("user", employee);
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Exception exception) {
                loadingDialog.dismiss();
                DialogUtils.handleError(ProjectMessageListActivity.this, exception);
            }
        });
    }

    /**
     * Binds one journal per row; rows are recycled, so every field and listener is set again on
     * each call to getView.
     */
    class JournalAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return journals.size();
        }

        @Override
        public Object getItem(int position) {
            return journals.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Declared final so the click listeners created below capture the journal of this
            // bind, not of an earlier use of the recycled view.
            final JSONObject journal = journals.get(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(ProjectMessageListActivity.this).inflate(R.layout.projectmessage_item, parent, false);
                TextView userName = (TextView) convertView.findViewById(R.id.txtUserName);
                TextView content = (TextView) convertView.findViewById(R.id.txtMessageContent);
                TextView dateTime = (TextView) convertView.findViewById(R.id.txtDateTime);
                // The view found here is an ImageBox, stored as a GridView so it can take
                // ImageGridAdapter.
                GridView imageGrid = (ImageBox) convertView.findViewById(R.id.imageBox);
                RoundedImageView avatar = (RoundedImageView) convertView.findViewById(R.id.head_img);
                TextView commentCount = (TextView) convertView.findViewById(R.id.txtReplyCount);
                TextView goodCount = (TextView) convertView.findViewById(R.id.txtGoodCount);
                View addressLayout = convertView.findViewById(R.id.layAddress);
                TextView addressText = (TextView) convertView.findViewById(R.id.txtAddress);
                TextView initialsText = (TextView) convertView.findViewById(R.id.txtHeadText);
                ViewHolder viewHolder = new ViewHolder(userName, dateTime, content, imageGrid, avatar, commentCount, goodCount, addressLayout, addressText, initialsText);
                convertView.setTag(viewHolder);
            }

            final ViewHolder holder = (ViewHolder) convertView.getTag();
            try {
                holder.userName.setText(JsonUtils.optNonEmptyString(journal.getJSONObject("created_user"), "name", ""));
                // The initials are the last two characters of the name, e.g. "ABCD" gives "CD";
                // names of two characters or fewer are used whole.
                if (holder.userName.getText().toString().length() > 2) {
                    holder.initialsText.setText(holder.userName.getText().toString().substring(holder.userName.getText().toString().length() - 2));
                } else {
                    holder.initialsText.setText(holder.userName.getText());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                String role = JsonUtils.optNonEmptyString(journal.getJSONObject("created_user"), "role", "");
                String date = JsonUtils.getFormattedDate(journal, "created_at", "", "yyyy-MM-dd HH:mm");
                // Role and date are joined with a space, so an empty role still leaves a leading
                // space before the date.
                holder.dateTime.setText(role + " " + date);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            holder.commentCount.setText("评论(" + JsonUtils.optInt(journal, "comment_count", 0) + ")");
            holder.goodCount.setText("赞(" + JsonUtils.optInt(journal, "thumbup_count", 0) + ")");
            String address = JsonUtils.optNonEmptyString(journal, "location", "");
            // The address listener is only set when an address exists; with none the whole address
            // layout is hidden, so a listener left from a recycled row can't be tapped.
            if (address.equals("")) {
                holder.addressLayout.setVisibility(View.GONE);
            } else {
                holder.addressLayout.setVisibility(View.VISIBLE);
                holder.addressText.setText(address);
                //点击地址文字查看日志发布地址
                holder.addressText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLocation(journal);
                    }
                });
            }
            try {
                // The fixed query suffix is appended to every avatar URL, including an empty
                // head_image.
                String head = JsonUtils.optNonEmptyString(journal.getJSONObject("created_user"), "head_image", "") + "?imageView2/1/w/200/h/200";
                int size = 200;
                Picasso.with(ProjectMessageListActivity.this).load(head)
                        .placeholder(R.color.user_header_default_background).resize(size, size).centerCrop().into(holder.avatar, new Callback() {
                    @Override
                    public void onSuccess() {
                        // Initials overlay the placeholder until the image arrives; they are
                        // cleared only on a successful load and kept on error.
                        holder.initialsText.setText("");
                    }

                    @Override
                    public void onError() {

                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
            holder.content.setText(JsonUtils.optNonEmptyString(journal, "content", ""));
            JSONArray images = null;
            try {
                // A journal without "images" throws here, images stays null and the grid is hidden
                // below.
                images = journal.getJSONArray("images");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            List<String> imageArray = new ArrayList<>();
            if (images != null && images.length() > 0) {
                holder.imageGrid.setVisibility(View.VISIBLE);
                for (int i = 0; i < images.length(); i++) {
                    try {
                        // An entry that can't be read as a string is skipped, so the grid can hold
                        // fewer images than the array.
                        imageArray.add(images.getString(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // A new adapter is built on every bind, since a recycled row's grid still holds
                // the previous journal's images.
                ImageGridAdapter imageGridAdapter = new ImageGridAdapter(imageArray);
                holder.imageGrid.setAdapter(imageGridAdapter);
                imageGridAdapter.notifyDataSetChanged();
            } else {
                holder.imageGrid.setVisibility(View.GONE);
            }

            // Each row opens the detail screen with the full journal serialized as a string.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ProjectMessageListActivity.this, ProjectMessageViewInfoActivity.class);
                    intent.putExtra("messageObject", journal.toString());
                    startActivity(intent);
                }
            });

            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // getString throws when the creator has no "id", and the tap then does
                        // nothing.
                        String accountId = journal.getJSONObject("created_user").getString("id");
                        showUserProfile(accountId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
            return convertView;
        }

        /**
         * Caches the row's child views, kept as the convertView tag so findViewById runs only when
         * a row is first inflated.
         */
        class ViewHolder {
            TextView userName;
            TextView dateTime;
            TextView content;
            GridView imageGrid;
            RoundedImageView avatar;
            TextView commentCount;
            TextView goodCount;
            TextView addressText;
            View addressLayout;
            TextView initialsText;

            ViewHolder(TextView userName, TextView dateTime, TextView content, GridView imageGrid, RoundedImageView avatar,
                       TextView commentCount, TextView goodCount, View addressLayout, TextView addressText, TextView initialsText) {
                this.userName = userName;
                this.dateTime = dateTime;
                this.content = content;
                this.imageGrid = imageGrid;
                this.avatar = avatar;
                this.commentCount = commentCount;
                this.goodCount = goodCount;
                this.addressText = addressText;
                this.addressLayout = addressLayout;
                this.initialsText = initialsText;
            }
        }
    }

    /**
     * Shows one journal's image URLs as square tiles; tapping a tile opens the gallery with all of
     * them, starting at the one tapped.
     */
    class ImageGridAdapter extends BaseAdapter {
        List<String> imageUrls = new ArrayList<>();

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
        public View getView(int position, View convertView, ViewGroup parent) {
            // Tiles are a third of the screen width minus 24dp, e.g. a 1080px screen with 24dp
            // converted to 72px gives (1080 - 72) / 3 = 336px per side.
            int itemWidth = (DisplayUtils.getScreenWidth(ProjectMessageListActivity.this) - DisplayUtils.dpToPx(ProjectMessageListActivity.this, 24)) / 3;
            ImageView imageView;
            if (convertView == null) {
                convertView = new FilterImageView(ProjectMessageListActivity.this);
                // Only new tiles get layout params and scale type; recycled tiles already have
                // them.
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemWidth));
                ((ImageView) convertView).setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            imageView = (ImageView) convertView;

            Picasso.with(ProjectMessageListActivity.this).load(getItem(position).toString() + "?imageView2/1/w/200/h/200")
                    .placeholder(R.color.LINE_GRAY).resize(itemWidth, itemWidth).centerCrop().into(imageView);
            // The position is stored as the tag and read in onClick, so a recycled tile opens the
            // image it currently shows.
            convertView.setTag(position);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int) v.getTag();
                    Intent intent = new Intent(ProjectMessageListActivity.this, GalleryActivity.class);
                    // The gallery receives every URL of this journal, without the size suffix used
                    // for the thumbnails.
                    intent.putExtra("images", imageUrls.toArray(new String[imageUrls.size()]));
                    intent.putExtra("currentSrc", imageUrls.get(index));
                    intent.putExtra("isLocal", false);
                    intent.putExtra("delete", false);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });
            return convertView;
        }
    }

    private void openLocation(JSONObject object) {
        // Coordinates stay strings and default to "0" when the journal has no latitude or
        // longitude.
        String lat = JsonUtils.optNonEmptyString(object, "latitude", "0");
        String lng = JsonUtils.optNonEmptyString(object, "longitude", "0");
        Intent intent = new Intent(this, AddressInMapActivity.class);
        intent.putExtra("lat", lat);
        intent.putExtra("lng", lng);
        intent.putExtra("titleText", "定位地址");
        startActivity(intent);
    }
}
