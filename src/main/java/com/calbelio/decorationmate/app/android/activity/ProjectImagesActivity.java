/*
 * Shows the image posts of one album as a list, each with its author, date and a box of
 * thumbnails, and lets permitted users upload, manage or delete images. onCreate parses the
 * project and album extras and derives canManage from displayCategory and the Permissions
 * singleton. It then sets the manage text and upload button from status and canManage, and calls
 * loadImages. LoadImagesTask fills albumImages; ImageFeedAdapter renders it and builds a
 * PostImagesAdapter for each post. Tapping a thumbnail stores that post's image array in
 * currentImages and opens GalleryActivity; a later DELETE_PHOTO event indexes that array to choose
 * the image id for DeleteAlbumTask. After a deletion the task posts REFRESH_PROJECT_ALBUMS and
 * reloads this list.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.calbelio.decorationmate.app.restful.model.Employee;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.ui.ImageBox;
import com.calbelio.decorationmate.app.util.CheckUtils;
import com.calbelio.decorationmate.app.util.DisplayUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.util.Permissions;
import com.calbelio.decorationmate.app.util.UserService;
import com.calbelio.decorationmate.commons.controller.FilterImageView;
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

public class ProjectImagesActivity extends ToolBarActivity implements View.OnClickListener {
    @InjectView(R.id.project_image_list_view)
    private ListView imageListView;

    @InjectView(R.id.btnUpload)
    private Button uploadButton;

    /**
     * When absent, projectJson stays null and status stays 0, which hides both the manage text and
     * the upload button.
     */
    @InjectExtra(value = "projectObject", optional = true)
    private String projectObject;

    /**
     * Parsed in onCreate; its "id" selects the images to load, and its JSON text is forwarded to
     * the manager and upload pages.
     */
    @InjectExtra(value = "albumObject", optional = true)
    private String albumObject;


    /**
     * Compared against three category labels in onCreate; null is turned into "" and any other
     * value leaves canManage false.
     */
    @InjectExtra(value = "displayCategory",optional = true)
    private String displayCategory;

    private JSONObject projectJson;

    private JSONObject albumJson;

    private LoadingDialog loadingDialog;

    private ProjectApi projectApi;

    private LoadImagesTask loadImagesTask;

    private DeleteAlbumTask deleteAlbumTask;

    private int status = 0;

    /**
     * One JSONObject per post from the "album_images" array, in response order; ImageFeedAdapter
     * reads positions straight from it.
     */
    private List<JSONObject> albumImages = new ArrayList<>();

    private ImageFeedAdapter imageFeedAdapter = new ImageFeedAdapter();

    /**
     * Image array of the post whose thumbnail was last tapped. DELETE_PHOTO indexes into it, so it
     * has to be the same array the gallery was opened from.
     */
    private JSONArray currentImages = new JSONArray();

    /**
     * Set true only when the permission check in onCreate passes for the current displayCategory;
     * it gates the manage text and the gallery's delete option.
     */
    private boolean canManage = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_images);
        // Both parses share one try block, so a JSONException in the project text skips parsing
        // the album and setting the title.
        try {
            if(projectObject!=null) {
                projectJson = new JSONObject(projectObject);
                status = JsonUtils.optInt(projectJson, "status", 0);
            }
             albumJson = new JSONObject(albumObject);
             setTitle(JsonUtils.optNonEmptyString(albumJson, "name", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(displayCategory == null) displayCategory = "";
        // Broader categories need broader rights. "我的项目" accepts any of the three delete
        // permissions, "部门项目" the department or all-projects one, and "公司项目" only the all-projects
        // one.
        if(displayCategory.equals("我的项目")) {
            if (Permissions.getInstance().hasPermission(Permissions.deleteProjectImages) || Permissions.getInstance().hasPermission(Permissions.deleteDepartmentProjectsImages)
                    || Permissions.getInstance().hasPermission(Permissions.deleteAllProjectsImages)){
                canManage = true;
            } else {
                canManage = false;
            }
        } else  if(displayCategory.equals("部门项目")) {
            if (Permissions.getInstance().hasPermission(Permissions.deleteDepartmentProjectsImages)
                    || Permissions.getInstance().hasPermission(Permissions.deleteAllProjectsImages)){
                canManage = true;
            } else {
                canManage = false;
            }
        } else if(displayCategory.equals("公司项目")) {
            if (Permissions.getInstance().hasPermission(Permissions.deleteAllProjectsImages)) {
                canManage = true;
            } else {
                canManage = false;
            }
        }

        // Status 0 covers both a missing project and one without a status, so neither shows manage
        // or upload; STATE_5 blocks both as well.
        if(status!=0 && status!= CheckUtils.STATE_5 && canManage) {
            setRightText("管理");
        }
        if(status!=0 && status!= CheckUtils.STATE_5) {
            uploadButton.setVisibility(View.VISIBLE);
        } else {
            uploadButton.setVisibility(View.GONE);
        }

        showBackButton();
        imageListView.setAdapter(imageFeedAdapter);
        uploadButton.setOnClickListener(this);
        EventBus.getDefault().register(this);

        loadingDialog = new LoadingDialog(this);
        projectApi = new ProjectRestClient();
        loadImages();
    }

    /**
     * Cancels any running load before starting a new one for the album id, so each refresh event
     * issues one fresh request.
     */
    private void loadImages(){
        loadingDialog.show();

        TaskUtils.cancelTask(loadImagesTask);
        loadImagesTask = null;
        loadImagesTask = new LoadImagesTask();
        loadImagesTask.execute(JsonUtils.optNonEmptyString(albumJson, "id", ""));
    }

    /**
     * Sends one image id to deleteAlbumImage on a new DeleteAlbumTask after cancelling the
     * previous one; DeleteAlbumTask handles the result.
     */
    private void deleteAlbum(String imageId ){
        loadingDialog.show();

        TaskUtils.cancelTask(deleteAlbumTask);
        deleteAlbumTask = null;
        deleteAlbumTask = new DeleteAlbumTask();
        deleteAlbumTask.execute(imageId);
    }

    /**
     * Only shown when canManage is true and the status allows it; just the album JSON is
     * forwarded, not the project.
     */
    @Override
    protected void onRightTextClicked() {
        Intent intent = new Intent(this, ProjectAlbumManagerActivity.class);
        intent.putExtra("albumObject",albumJson.toString());
        startActivity(intent);
    }

    /**
     * Only the upload button is registered with this listener, so any click opens the upload page
     * for this album.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, UploadProjectImagesActivity.class);
        intent.putExtra("albumObject",albumJson.toString());
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(Event event) {
        if(event.getName().equals(Event.CLOSE_ALBUM_INFO)){
            finish();
        } else if(event.getName().equals(Event.DELETE_PHOTO)){
            // the event carries the index of the image in the gallery that was last opened
            int index = (Integer) event.getData();
            // An index outside currentImages makes getJSONObject throw JSONException, which is
            // only logged. Otherwise that image's "id" is sent for deletion.
            try {
                deleteAlbum(JsonUtils.optNonEmptyString(currentImages.getJSONObject(index), "id", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if(event.getName().equals(Event.REFRESH_ALBUM_PHOTOS)){
            loadImages();
        }
    }

    /**
     * Looks the user up through UserService, then opens a contact page for company staff or a
     * customer page otherwise. The dialog is shown in onStart and dismissed in both result
     * callbacks.
     */
    private void showUserInfo(String userId) {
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
                    JSONObject json = new JSONObject(result.toString());
                    Employee user = new Employee();
                    // A disabled user gets a toast and no page is opened.
                    final boolean disabled = JsonUtils.optBoolean(json, "disabled", false);
                    if (disabled) {
                        DialogUtils.displayToast(ProjectImagesActivity.this, "当前人员已离职，无法查看详细信息", true);
                    } else {
                        // A non-null "company" object decides the branch. Staff take name, role,
                        // department and manager mode from it. Customers get a name built from a
                        // fixed prefix plus their nickname.
                        if (json.has("company") && !json.isNull("company")) {
                            JSONObject companyJson = json.getJSONObject("company");
                            user.setName(JsonUtils.optNonEmptyString(companyJson, "name", ""));
                            user.setHeadImage(JsonUtils.optNonEmptyString(json, "head_image", ""));
                            user.setManager_mode(JsonUtils.optInt(companyJson, "manager_mode", 0));
                            user.setMobileNumber(JsonUtils.optNonEmptyString(json, "mobile_number", ""));
                            user.setIntro(JsonUtils.optNonEmptyString(json, "intro", ""));
                            user.setRole(JsonUtils.optNonEmptyString(companyJson, "role", ""));
                            user.setDepartment(JsonUtils.optNonEmptyString(companyJson, "department", ""));
                            user.setUniqId(JsonUtils.optNonEmptyString(json, "uniq_id", ""));

                            Intent intent = new Intent(ProjectImagesActivity.this, ContactInfoActivity.class);
                            intent.putExtra("user", user);
                            ProjectImagesActivity.this.startActivity(intent);
                        } else {
                            user.setName("业主" + JsonUtils.optNonEmptyString(json, "nickname", ""));
                            user.setHeadImage(JsonUtils.optNonEmptyString(json, "head_image", ""));
                            user.setMobileNumber(JsonUtils.optNonEmptyString(json, "mobile_number", ""));
                            user.setIntro(JsonUtils.optNonEmptyString(json, "intro", ""));
                            user.setUniqId(JsonUtils.optNonEmptyString(json, "uniq_id", ""));

                            Intent intent = new Intent(ProjectImagesActivity.this, CustomerInfoActivity.class);
                            intent.putExtra("user", user);
                            ProjectImagesActivity.this.startActivity(intent);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Exception e) {
                loadingDialog.dismiss();
                DialogUtils.handleError(ProjectImagesActivity.this, e);
            }
        });
    }

    class ImageFeedAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return albumImages.size();
        }

        @Override
        public Object getItem(int position) {
            return albumImages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new PostImagesAdapter is built on every bind, so a recycled row always shows the
            // thumbnails of its current post.
            final JSONObject album = albumImages.get(position);
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.grid_view_project_images, parent, false);
                convertView.setTag(new FeedViewHolder(convertView));
            }
            FeedViewHolder imageFeedViewHolder = (FeedViewHolder) convertView.getTag();
            imageFeedViewHolder.userNameView.setText(JsonUtils.optNonEmptyString(album, "user_name", ""));
            imageFeedViewHolder.dateView.setText(JsonUtils.optNonEmptyString(album, "created_date", ""));

            imageFeedViewHolder.imageBox.setVisibility(View.VISIBLE);

            // If "images" is missing, images stays null and the post shows no thumbnails. An entry
            // without "url" ends the loop, keeping the URLs read so far.
            JSONArray images = null;
            List<String> fileUrl = new ArrayList<>();
            try {
                images = album.getJSONArray("images");
                for (int i = 0; i < images.length(); i++) {
                    JSONObject po = images.getJSONObject(i);
                    fileUrl.add(po.getString("url"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            PostImagesAdapter imageAdapter = new PostImagesAdapter(fileUrl, images);
            imageFeedViewHolder.imageBox.setAdapter(imageAdapter);
            imageAdapter.notifyDataSetChanged();

            // The listener is replaced on each bind so a click opens the author of this row's
            // post, not the one the recycled view showed before.
            imageFeedViewHolder.userNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String userId = JsonUtils.optNonEmptyString(album, "created_user_id", "");
                    showUserInfo(userId);
                }
            });

            return convertView;

        }

        class FeedViewHolder {
            private ImageBox imageBox;

            private TextView userNameView;

            private TextView dateView;


            private FeedViewHolder(View view) {
                imageBox = (ImageBox)view.findViewById(R.id.imageBox);
                userNameView = (TextView)view.findViewById(R.id.txtUserName);
                dateView = (TextView)view.findViewById(R.id.txtDate);

            }
        }
    }

    class PostImagesAdapter extends BaseAdapter {

        /**
         * imageUrls and images run in parallel: index i in both refers to the same picture, which
         * the gallery's delete index relies on.
         */
        List<String> imageUrls = new ArrayList<>();
        JSONArray images;


        PostImagesAdapter(List<String> imageUrls,JSONArray images) {
            this.imageUrls = imageUrls;
            this.images = images;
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
            // Four thumbnails per row after 26dp of spacing. For example, 1080px wide at 3px per
            // dp gives (1080 - 78) / 4 = 250px, since integer division drops the .5.
            int itemSize = (DisplayUtils.getScreenWidth(ProjectImagesActivity.this) - DisplayUtils.dpToPx(ProjectImagesActivity.this, 26)) / 4;
            // Recycled views are reused as ImageViews, and only new ones get layout params and
            // crop scaling. Image, tag and listener are reset on every bind.
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new FilterImageView(ProjectImagesActivity.this);
                imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemSize));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            Picasso.with(ProjectImagesActivity.this)
                    .load(getItem(position).toString() + "?imageView2/1/w/200/h/200")
                    .placeholder(R.color.LINE_GRAY)
                    .resize(itemSize, itemSize)
                    .centerCrop()
                    .into(imageView);
            // The tag stores the position so the click listener can tell which thumbnail was
            // tapped.
            imageView.setTag(position);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saving this post's array here lets a later DELETE_PHOTO event map the
                    // gallery's index back to an image id.
                    currentImages = images;
                    int index = (Integer) v.getTag();
                    Intent intent = new Intent(ProjectImagesActivity.this, GalleryActivity.class);
                    intent.putExtra("images", imageUrls.toArray(new String[imageUrls.size()]));
                    intent.putExtra("currentSrc", imageUrls.get(index));
                    intent.putExtra("isLocal", false);
                    // Delete is offered only with manage rights and a status other than STATE_5;
                    // unlike the upload button, this check does not look at status 0.
                    if(canManage && status!= CheckUtils.STATE_5) {
                        intent.putExtra("delete", true);
                    } else {
                        intent.putExtra("delete", false);
                    }
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });

            return imageView;
        }
    }

    class LoadImagesTask extends HttpAsyncTask<String, Integer, String> {

        @Override
        protected String doRequest(String... params) throws Exception {
            return projectApi.getProjectAlbumImages(params[0]);
        }

        @Override
        protected void onSuccess(String s) {
            // The list is cleared before parsing; if the response is malformed, posts added before
            // the error are kept and still drawn.
            loadingDialog.dismiss();
            albumImages.clear();
            try {
                JSONObject json = new JSONObject(s);
                JSONArray array = json.getJSONArray("album_images");
                for(int i=0;i<array.length();i++){
                    albumImages.add(array.getJSONObject(i));
                }
                imageFeedAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
                imageFeedAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onError(HttpResponse<String> r, Exception e) {
            loadingDialog.dismiss();
            DialogUtils.handleError(ProjectImagesActivity.this,e);
        }
    }

    class DeleteAlbumTask extends HttpAsyncTask<String, Integer, String> {

        @Override
        protected String doRequest(String... params) throws Exception {
            return projectApi.deleteAlbumImage(params[0]);
        }

        @Override
        protected void onSuccess(String s) {
            // The response body is not read. The album grid is told to reload so its counts and
            // covers follow the deletion, then this list is reloaded.
            loadingDialog.dismiss();
            Event event = new Event(Event.REFRESH_PROJECT_ALBUMS);
            EventBus.getDefault().post(event);
           loadImages();
        }

        @Override
        protected void onError(HttpResponse<String> r, Exception e) {
            // Nothing is reloaded on failure, so the list keeps showing the image.
            loadingDialog.dismiss();
            DialogUtils.handleError(ProjectImagesActivity.this,e);
        }
    }

}
