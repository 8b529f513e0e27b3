/*
 * Shows the technique albums of the logged-in user's company in a two-column grid, and opens a
 * gallery of an album's images when it is tapped. onCreate builds the adapter, loading dialog and
 * API client, then starts LoadAlbumsTask, which fills the shared albums list and refreshes the
 * grid. A tap on a cell takes that album's id into LoadImagesTask, which collects the image names
 * and passes them to GalleryActivity. Both tasks show the loading dialog before they start and
 * dismiss it on success and on error.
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
import com.calbelio.decorationmate.app.util.DisplayUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.activity.GalleryActivity;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class ProjectTechnologyActivity extends ToolBarActivity implements AdapterView.OnItemClickListener {

    @InjectView(R.id.grid_view)
    private GridView gridView;
    /**
     * Reads the shared albums list directly; it holds no data of its own.
     */
    private AlbumAdapter adapter;
    private LoadingDialog loadingDialog;
    private ProjectApi api;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_technology);
        showBackButton();
        setTitle("工艺展示");
        // The adapter, dialog and client must all exist before loadAlbums runs, because the task's
        // request and callbacks use api, loadingDialog and adapter.
        adapter = new AlbumAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        loadingDialog = new LoadingDialog(this);
        api = new ProjectRestClient();
        loadAlbums();
    }

    /**
     * Holds the current album task so that a new request can cancel the previous one first.
     */
    private LoadAlbumsTask loadAlbumsTask;

    private void loadAlbums () {
        loadingDialog.show();
        // The field is null on the first call, before any task has been created.
        TaskUtils.cancelTask(loadAlbumsTask);
        loadAlbumsTask = null;
        loadAlbumsTask = new LoadAlbumsTask();
        // Albums are scoped by the company id from the cached login result, which is passed to
        // doRequest as params[0].
        loadAlbumsTask.execute(SessionCache.getInstance().getLoginResult().getCompany_id());
    }

    class LoadAlbumsTask extends HttpAsyncTask<String,Integer,String> {

        @Override
        protected String doRequest (String... params) throws Exception {
            return api.getTechAlbums(params[0]);
        }

        @Override
        protected void onSuccess (String json) {
            loadingDialog.dismiss();
            try {
                // Each object in "tech_albums" is appended to albums without clearing the list
                // first. A missing key or malformed JSON goes to the catch below: the error is
                // only logged and the grid stays as it was.
                JSONArray temp = new JSONObject(json).getJSONArray("tech_albums");
                for (int i = 0; i < temp.length(); i++) {
                    albums.add(temp.getJSONObject(i));
                }
                // Without this call the grid would not show the new rows, because the adapter
                // reads albums.size() only when it is notified.
                adapter.notifyDataSetChanged();
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onError (HttpResponse<String> response, Exception e) {
            loadingDialog.dismiss();
            DialogUtils.handleError(ProjectTechnologyActivity.this, e);
        }
    }

    /**
     * Same single-task pattern as loadAlbumsTask, applied to image lists.
     */
    private LoadImagesTask loadImagesTask;

    private void loadImages (String albumId) {
        loadingDialog.show();
        TaskUtils.cancelTask(loadImagesTask);
        loadImagesTask = null;
        loadImagesTask = new LoadImagesTask();
        loadImagesTask.execute(albumId);
    }

    class LoadImagesTask extends HttpAsyncTask<String,Integer,String> {

        @Override
        protected String doRequest (String... params) throws Exception {
            return api.getTechAlbumImages(params[0]);
        }

        @Override
        protected void onSuccess (String json) {
            loadingDialog.dismiss();
            try {
                JSONArray temp = new JSONObject(json).getJSONArray("tech_images");
                // The array is sized to the number of entries, and each slot gets that entry's
                // "name", or "" when it has none. For example, three entries with one nameless
                // gives a length-3 array with one empty string.
                String[] images = new String[temp.length()];
                for (int i = 0; i < temp.length(); i++) {
                    images[i] = JsonUtils.optNonEmptyString(temp.getJSONObject(i), "name", "");
                }

                // An album with no images shows a toast instead of opening an empty gallery.
                if (images.length == 0) {
                    DialogUtils.showToast(ProjectTechnologyActivity.this, "该相册暂无图片");
                }
                else{

                    Intent intent = new Intent(ProjectTechnologyActivity.this, GalleryActivity.class);
                    intent.putExtra("images", images);
                    // The gallery starts on the first image. The images are remote, and deletion
                    // is turned off.
                    intent.putExtra("currentSrc", images[0]);
                    intent.putExtra("isLocal", false);
                    intent.putExtra("delete", false);
                    startActivity(intent);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onError (HttpResponse<String> response, Exception e) {
            loadingDialog.dismiss();
            DialogUtils.handleError(ProjectTechnologyActivity.this, e);
        }
    }

    @Override
    public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
        // Position indexes albums directly, as getItem does. If the album has no "id", "" is sent
        // as the album id.
        loadImages(JsonUtils.optNonEmptyString(albums.get(position), "id", ""));
    }

    /**
     * Shared between LoadAlbumsTask, which fills it, and the adapter and onItemClick, which read
     * it by position.
     */
    private List<JSONObject> albums = new ArrayList<>();

    class AlbumAdapter extends BaseAdapter {

        /**
         * Caches the child-view lookups. It is stored as the cell's tag, so recycled cells skip
         * findViewById.
         */
        class ViewHolder {

            private View addLayout;
            private View imageLayout;
            private ImageView coverView;
            private TextView countText;
            private TextView nameText;

            public ViewHolder (View view) {
                addLayout = view.findViewById(R.id.add_layout);
                imageLayout = view.findViewById(R.id.image_layout);
                coverView = (ImageView) view.findViewById(R.id.image_view);
                countText = (TextView) view.findViewById(R.id.txtCount);
                nameText = (TextView) view.findViewById(R.id.txtAlbumName);
            }
        }

        @Override
        public int getCount () {
            return albums.size();
        }

        @Override
        public Object getItem (int position) {
            return albums.get(position);
        }

        @Override
        public long getItemId (int position) {
            // The item id is the list position, because the album objects have no numeric key
            // here.
            return position;
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent) {
            JSONObject album = albums.get(position);

            // Cell side = (screen width − 20dp − twice the vertical margin) / 2, using integer
            // division. For example, on a 1080px screen at density 3 with a 48px margin: (1080 −
            // 60 − 96) / 2 = 462px.
            int padding = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin) * 2;
            final int size = (DisplayUtils.getScreenWidth(ProjectTechnologyActivity.this) -
                DisplayUtils.dpToPx(ProjectTechnologyActivity.this, 20) - padding) / 2;

            if (convertView == null) {
                convertView = LayoutInflater.from(ProjectTechnologyActivity.this)
                    .inflate(R.layout.gridview_project_album_item, parent, false);
                // The square size is set only when a cell is inflated. Recycled cells keep the
                // layout params they were given then.
                convertView.setLayoutParams(new AbsListView.LayoutParams(size, size));
                convertView.setTag(new ViewHolder(convertView));
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();

            // Visibility is reset on every bind, so a recycled cell always shows the image layout
            // and never the add layout.
            holder.addLayout.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.VISIBLE);

            // A "count" of 0 or a missing count uses the built-in cover. Otherwise the cover is
            // resized to size × (size − 20dp), for example 462 × 402px, and centre-cropped.
            if (JsonUtils.optInt(album, "count", 0) == 0) {
                // Load default cover.
                holder.coverView.setImageResource(R.mipmap.no_photos);
            }
            else {
                // Request a 200x200 thumbnail of the cover.
                Picasso.with(ProjectTechnologyActivity.this)
                    .load(JsonUtils.optNonEmptyString(album, "cover", "") + "?imageView2/1/w/200/h/200")
                    .placeholder(R.color.LINE_GRAY)
                    .resize(size, size - DisplayUtils.dpToPx(ProjectTechnologyActivity.this, 20))
                    .centerCrop()
                    .into(holder.coverView);
            }

            holder.nameText.setText(JsonUtils.optNonEmptyString(album, "name", ""));
            // The count is shown with a unit suffix; a missing count shows as 0.
            holder.countText.setText(JsonUtils.optInt(album, "count", 0) + "张");

            return convertView;
        }
    }
}
