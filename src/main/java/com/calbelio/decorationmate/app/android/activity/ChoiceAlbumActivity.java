/*
 * Lets the user pick a project album as an upload target and returns it to the calling activity.
 * On creation, LoadAlbumsTask fetches the albums of projectId through ProjectApi, appends each
 * entry of project_albums to albumList and refreshes AlbumAdapter, which lists each album's name
 * and photo count. Tapping an item puts that album's JSON in the resultText extra, sets RESULT_OK
 * and finishes the activity.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class ChoiceAlbumActivity extends ToolBarActivity {
    @InjectExtra(value="projectId",optional=true)
    private String projectId;

    @InjectView(R.id.list_view)
    private ListView albumListView;

    private LoadingDialog loadingDialog;
    private ProjectApi projectApi;
    /**
     * The running request, kept so loadAlbums can cancel it before starting another.
     */
    private LoadAlbumsTask loadTask;
    private List<JSONObject> albumList=new ArrayList<JSONObject>();
    private AlbumAdapter albumAdapter=new AlbumAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_album);

        showBackButton();
        setTitle("上传到");

        loadingDialog=new LoadingDialog(this);
        projectApi=new ProjectRestClient();

        albumListView.setAdapter(albumAdapter);
        albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes albumList directly, since the adapter maps one row to each
                // entry.
                JSONObject data= albumList.get(position);
                Intent intent=new Intent();
                intent.putExtra("resultText", data.toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        loadAlbums();
    }

    /**
     * 加载相册
     */
    private void loadAlbums(){
        // Shows the dialog, cancels any earlier request through TaskUtils and starts a new one.
        // The dialog is dismissed in onSuccess or onError.
        loadingDialog.show();
        TaskUtils.cancelTask(loadTask);
        loadTask=null;
        loadTask=new LoadAlbumsTask();
        loadTask.execute(projectId);
    }

    /**
     * 工地相册列表数据
     */
    class LoadAlbumsTask extends HttpAsyncTask<String,Integer,String>{

        @Override
        protected String doRequest(String... params) throws Exception {
            // params[0] is the projectId passed to execute.
            return projectApi.getProjectAlbums(params[0]);
        }

        @Override
        protected void onSuccess(String result) {
            loadingDialog.dismiss();
            JSONObject object= null;
            try {
                object = new JSONObject(result);
                JSONArray array=object.getJSONArray("project_albums");
                for(int i=0;i<array.length();i++){
                    JSONObject temp=array.getJSONObject(i);
                    albumList.add(temp);
                }
                albumAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        protected void onError(HttpResponse<String> response, Exception e) {
            loadingDialog.dismiss();
            DialogUtils.handleError(ChoiceAlbumActivity.this, e);
        }
    }

    class AlbumAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return albumList.size();
        }

        @Override
        public Object getItem(int position) {
            return albumList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject object= albumList.get(position);
            AlbumViewHolder holder;
            if(convertView==null){
                convertView= LayoutInflater.from(ChoiceAlbumActivity.this).inflate(R.layout.listview_album_item,parent,false);
                holder=new AlbumViewHolder(convertView);
                convertView.setTag(holder);
            }
            holder=(AlbumViewHolder) convertView.getTag();

            //数据绑定
            holder.albumNameText.setText(JsonUtils.optNonEmptyString(object,"name",""));
            // The count is shown with the suffix 张; a missing count reads 0张.
            holder.countText.setText(JsonUtils.optInt(object,"count",0)+"张");

            return convertView;
        }

        class AlbumViewHolder{
            TextView albumNameText;
            TextView countText;

            AlbumViewHolder(View view){
                albumNameText=(TextView) view.findViewById(R.id.txtAlbumName);
                countText=(TextView) view.findViewById(R.id.txtCount);
            }
        }
    }
}
