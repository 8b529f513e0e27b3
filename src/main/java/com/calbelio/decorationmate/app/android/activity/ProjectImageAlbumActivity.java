/*
 * Shows a project's photo albums as a two-column grid of cover tiles and sends each tap either to
 * album creation or to that album's images. onCreate parses the projectObject extra into project
 * and status, wires the adapter, then calls loadAlbums, which cancels any running LoadAlbumsTask
 * before starting a new one. LoadAlbumsTask.onSuccess rebuilds the shared albums list, which
 * AlbumAdapter and onItemClick both read by position. Unless status equals CheckUtils.STATE_5, the
 * list starts with a placeholder object holding an "addalbum" key, and the toolbar gets an add
 * button that leads through the multi-image picker to the upload page. A REFRESH_PROJECT_ALBUMS
 * event on the EventBus reloads the grid while the activity is registered, between onCreate and
 * onDestroy.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.CheckUtils;
import com.calbelio.decorationmate.app.util.DisplayUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class ProjectImageAlbumActivity extends ToolBarActivity implements AdapterView.OnItemClickListener {
    @InjectView(R.id.grid_view)
    private GridView gridView;

    /**
     * Raw JSON text of the project, parsed once in onCreate; if parsing throws JSONException,
     * project stays null and status stays 0.
     */
    @InjectExtra(value = "projectObject", optional = true)
    private String projectObject;

    private JSONObject project;

    /**
     * Not used on this page; it is only forwarded to ProjectImagesActivity, which derives its
     * management rights from it.
     */
    @InjectExtra(value ="displayCategory",optional = true)
    private String displayCategory;

    /**
     * Read from the project's "status" key with 0 as default; the value CheckUtils.STATE_5 hides
     * both the add button and the new-album placeholder.
     */
    private int status;

    private AlbumAdapter albumAdapter;

    private LoadingDialog loadingDialog;
    private ProjectApi projectApi;

    private LoadAlbumsTask loadAlbumsTask;

    /**
     * Backing list for AlbumAdapter in display order: the optional placeholder first, then the
     * server's albums in response order. Grid positions index straight into it.
     */
    private List<JSONObject> albums = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_image_album);
        showBackButton();
        setTitle("工程图片");
        albumAdapter = new AlbumAdapter();
        gridView.setAdapter(albumAdapter);
        gridView.setOnItemClickListener(this);

        // status must be set before the add-button check below and before any LoadAlbumsTask
        // result decides whether to add the placeholder.
        try {
            project = new JSONObject(projectObject);
            status = JsonUtils.optInt(project,"status",0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(status!= CheckUtils.STATE_5) {
            showRightImageButton(R.drawable.bar_addbtn_bg);
        }

        loadingDialog = new LoadingDialog(this);
        projectApi = new ProjectRestClient();

        // The dialog and projectApi must be created before this call, since loadAlbums shows the
        // dialog and the task calls projectApi.
        loadAlbums();

        EventBus.getDefault().register(this);
    }

    private void loadAlbums(){
        loadingDialog.show();

        // Any earlier load is cancelled through TaskUtils before a new task is created, so each
        // call issues one fresh request for the project id.
        TaskUtils.cancelTask(loadAlbumsTask);
        loadAlbumsTask = null;
        loadAlbumsTask = new LoadAlbumsTask();
        loadAlbumsTask.execute(JsonUtils.optNonEmptyString(project,"id",""));
    }

    @Override
    protected void onRightTextClicked() {
        // the first entry is the "new album" placeholder, so a real album is needed first
        if(albums==null || albums.size()==0 || albums.size()==1){
            DialogUtils.showToast(this,"请先新建一个相册");
        }else {
            openImagePicker();
        }
    }

    /**
     * Request code 999 ties this launch to the check in onActivityResult; up to 9 pictures can be
     * chosen, with the camera offered.
     */
    private void openImagePicker() {
        Intent intent = new Intent(this, MultiImageSelectorActivity.class);
        intent.putExtra("show_camera", true);
        intent.putExtra("max_select_count", 9);
        intent.putExtra("select_count_mode", 1);
        startActivityForResult(intent, 999);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and other request codes are ignored; the chosen file paths are handed to
        // the upload page together with the project id.
        if (requestCode == 999 && resultCode == RESULT_OK) {
            ArrayList<String> selected = data.getStringArrayListExtra("select_result");
            Intent intent = new Intent(this, UploadProjectImagesActivity.class);
            intent.putExtra("selectPath", selected);
            intent.putExtra("projectId", JsonUtils.optNonEmptyString(project, "id", ""));
            startActivity(intent);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = null  ;
        // The placeholder is recognised by its "addalbum" key rather than by position, so this
        // works whether or not it is present.
        if(albums.get(position).has("addalbum")) {
            intent =new Intent(this, AddProjectAlbumActivity.class);
            intent.putExtra("projectId",JsonUtils.optNonEmptyString(project,"id",""));
        } else {
            JSONObject album = albums.get(position);
            intent = new Intent(this, ProjectImagesActivity.class);
            intent.putExtra("projectObject",project.toString());
            intent.putExtra("albumObject", album.toString());
            intent.putExtra("displayCategory",displayCategory);
        }

        startActivity(intent);
    }

    class AlbumAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return albums.size();
        }

        @Override
        public Object getItem(int position) {
            return albums.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Tile side is half of the screen width after removing 20dp and twice the vertical
            // margin. For example, take a 1080px screen where 20dp is 60px and the margin is 48px:
            // (1080 - 60 - 96) / 2 = 462px.
            int w = (getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin) * 2);
            int photoSize = ((DisplayUtils.getScreenWidth(ProjectImageAlbumActivity.this) - DisplayUtils.dpToPx(ProjectImageAlbumActivity.this, 20)) - w) / 2;
            JSONObject album = albums.get(position);
            // Size and holder are set only when a view is first inflated; recycled views keep
            // them, because every tile has the same size.
            if(convertView==null){
                convertView = LayoutInflater.from(ProjectImageAlbumActivity.this).inflate(R.layout.gridview_project_album_item,parent,false);
                convertView.setLayoutParams(new AbsListView.LayoutParams(photoSize, photoSize));
                convertView.setTag(new AlbumViewHolder(convertView));
            }

            AlbumViewHolder albumViewHolder = (AlbumViewHolder)convertView.getTag();
            // Both layouts are set on every bind because a recycled view may last have shown the
            // other kind of entry.
            if(album.has("addalbum")){
                albumViewHolder.addLayout.setVisibility(View.VISIBLE);
                albumViewHolder.imageLayout.setVisibility(View.GONE);
            } else {
                albumViewHolder.addLayout.setVisibility(View.GONE);
                albumViewHolder.imageLayout.setVisibility(View.VISIBLE);
                // Empty albums show a local image instead of requesting a cover. Otherwise the
                // cover URL is loaded and cropped to the tile width, with a height 20dp less than
                // the tile.
                if(JsonUtils.optInt(album,"count",0)==0){

                    albumViewHolder.coverView.setImageResource(R.mipmap.no_photos);
                }else {
                    Picasso.with(ProjectImageAlbumActivity.this)
                            .load(JsonUtils.optNonEmptyString(album,"cover","") + "?imageView2/1/w/200/h/200")
                            .placeholder(R.color.LINE_GRAY)
                            .resize(photoSize, photoSize - DisplayUtils.dpToPx(ProjectImageAlbumActivity.this, 20))
                            .centerCrop()
                            .into(albumViewHolder.coverView);
                }
                albumViewHolder.nameView.setText(JsonUtils.optNonEmptyString(album,"name",""));
                albumViewHolder.countView.setText(JsonUtils.optInt(album,"count", 0) + "张");
            }
            return convertView;
        }

        /**
         * Looks up the tile's views once per inflated view so later binds reuse them.
         */
        class AlbumViewHolder {
            private View addLayout;
            private View imageLayout;
            private ImageView coverView;
            private TextView countView;
            private TextView nameView;

            public AlbumViewHolder(View view) {
                addLayout = view.findViewById(R.id.add_layout);
                imageLayout = view.findViewById(R.id.image_layout);
                coverView = (ImageView)view.findViewById(R.id.image_view);
                countView = (TextView)view.findViewById(R.id.txtCount);
                nameView = (TextView)view.findViewById(R.id.txtAlbumName);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate so this activity stops receiving refresh events
        // once destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(Event event) {
        // Only REFRESH_PROJECT_ALBUMS reloads; ProjectImagesActivity posts it after an image is
        // deleted.
        if(event.getName().equals(Event.REFRESH_PROJECT_ALBUMS))
            loadAlbums();
    }


    class LoadAlbumsTask extends HttpAsyncTask<String,Integer,String>{

        @Override
        protected String doRequest(String... params) throws Exception {
            return projectApi.getProjectAlbums(params[0]);
        }

        @Override
        protected void onSuccess(String s) {
            // The list is cleared before parsing. If the JSON is malformed, the grid is redrawn
            // with only the entries added before the failure, possibly just the placeholder.
            loadingDialog.dismiss();
            albums.clear();
            try {
                // placeholder entry that opens the new-album page
                if(status!= CheckUtils.STATE_5)
                    albums.add(new JSONObject().put("addalbum","新建相册"));
                JSONObject json = new JSONObject(s);
                JSONArray array = json.getJSONArray("project_albums");
                for(int i=0;i<array.length();i++){
                    albums.add(array.getJSONObject(i));
                }
                albumAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
                albumAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onError(HttpResponse<String> r, Exception e) {
            // On failure the list is left untouched, so the grid keeps its previous contents.
            loadingDialog.dismiss();
            DialogUtils.handleError(ProjectImageAlbumActivity.this,e);
        }
    }
}
