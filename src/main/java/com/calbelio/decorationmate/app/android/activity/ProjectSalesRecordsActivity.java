/*
 * Shows one project's header details and its follow-up records, with each record's images in a
 * grid of thumbnails. The project arrives as a JSON string in the intent. onCreate parses the
 * project and calls populateViews, which fills the labels, builds the adapter and creates the
 * LoadingDialog. onCreate then runs LoadRecordsTask through that dialog, and the task's success
 * handler replaces the shared records list and refreshes the adapter. A REFRESH_SALE_STATUS event
 * from EventBus writes the new current_node into the project, rebuilds the views without adding a
 * second header, and reloads the records. Tapping a thumbnail opens GalleryActivity over all
 * images of that record.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.util.AppLogger;
import com.calbelio.decorationmate.app.util.CheckUtils;
import com.calbelio.decorationmate.app.util.DisplayUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.commons.activity.GalleryActivity;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.model.SalesRecords;
import com.calbelio.decorationmate.commons.controller.FilterImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class ProjectSalesRecordsActivity extends ToolBarActivity  {

    @InjectView(R.id.tv_create)
    private TextView createTimeText;
    @InjectView(R.id.txtProjectName)
    private TextView projectNameText;
    @InjectView(R.id.tv_customer)
    private TextView customerText;
    @InjectView(R.id.tv_source)
    private TextView sourceText;
    @InjectView(R.id.tv_status)
    private TextView statusText;
    @InjectView(R.id.lv_sales_records)
    private ListView recordsList;
    /**
     * JSON text of the project. onCreate parses it into project, and every label, the records
     * request and the extras for the add screen read from that parsed object.
     */
    @InjectExtra(value = "projectObject", optional = true)
    private String projectObject;
    /**
     * Null until the first load succeeds; RecordsAdapter reports zero rows while it is null.
     */
    private List<SalesRecords> records;
    private JSONObject project;
    private RecordsAdapter adapter;
    /**
     * Created inside populateViews, not directly in onCreate, so populateViews must run before any
     * LoadRecordsTask is executed; each later call to populateViews replaces it.
     */
    private LoadingDialog loadingDialog;
    @Inject
    private ProjectApi salesRecordsService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_sales_records);
        setTitle("跟进详情");
        showBackButton();

        try {
            project = new JSONObject(projectObject);
            // A missing status counts as 0; the right image button is shown only when the status
            // equals CheckUtils.STATE_1.
            int status = JsonUtils.optInt(project, "status", 0);

            if (status == CheckUtils.STATE_1) {
                showRightImageButton(R.drawable.publish_button_bg);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // true adds the list header this one time; the refresh path passes false so addHeaderView
        // is not called again on the same list.
        populateViews(true);
        // Must follow populateViews, because that call is what creates loadingDialog.
        loadingDialog.executeTask(new LoadRecordsTask());
        // Paired with the unregister call in onDestroy.
        EventBus.getDefault().register(this);
    }


    /**
     * Fills the header labels from project, using "--" for a missing name or current node and "无"
     * for a missing customer or source.
     */
    private void populateViews(boolean isFromCreate) {
        String projectName = JsonUtils.optNonEmptyString(project, "name", "--");
        projectNameText.setText(projectName);

        String creatorName = getCreatorName();

        // A missing created_at gives an empty string, so the label ends right after " 创建于 ".
        String time = JsonUtils.getFormattedDate(project, "created_at", "", "yyyy-MM-dd HH:mm:ss");
        String createTimeLabel = creatorName + " 创建于 " + time;
        createTimeText.setText(createTimeLabel);

        customerText.setText("业主：" + JsonUtils.optNonEmptyString(project,"customer_name","无"));
        sourceText.setText("客户来源：" + JsonUtils.optNonEmptyString(project,"src","无"));
        statusText.setText(JsonUtils.optNonEmptyString(project, "current_node", "--"));
        int status = JsonUtils.optInt(project, "status", 0);

        // STATE_7 and STATE_6 switch the status badge to the red background; every other status,
        // including a missing one (0), uses the normal background.
        if (status == CheckUtils.STATE_7 || status == CheckUtils.STATE_6) {
            statusText.setBackgroundResource(R.drawable.draw_project_status_red_new);
        } else {
            statusText.setBackgroundResource(R.drawable.draw_project_status_new);
        }

        if (isFromCreate) {
            View headerView = getLayoutInflater().inflate(R.layout.layout_sales_records_header_item, null);
            // The header row gets a fixed height of 60 dp, converted to pixels for this screen's
            // density.
            headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(this, 60)));
            recordsList.addHeaderView(headerView);
        }

        // A new adapter is set on every call; it reads the shared records field, so rows already
        // loaded stay visible until the reload replaces them.
        adapter = new RecordsAdapter();
        recordsList.setAdapter(adapter);
        loadingDialog = new LoadingDialog(this);
    }

    /**
     * Fetches the records for the project's id; project.getString throws a JSONException when id
     * is absent.
     */
    class LoadRecordsTask extends HttpAsyncTask<String, Void, List<SalesRecords>> {

        @Override
        protected List<SalesRecords> doRequest(String... strings) throws Exception {

            return salesRecordsService.getSalesRecords(project.getString("id"));
        }

        @Override
        protected void onSuccess(List<SalesRecords> rs) {
            loadingDialog.dismiss();
            // The list is replaced rather than appended to, so reloads after refresh events do not
            // duplicate rows.
            records = rs;
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onError(HttpResponse<List<SalesRecords>> result, Exception e) {
            loadingDialog.dismiss();
            DialogUtils.handleError(ProjectSalesRecordsActivity.this, e);
        }
    }

    @Override
    protected void onRightTextClicked() {
        Intent intent = new Intent(this, AddProjectSalesRecordsActivity.class);
        intent.putExtra("projectId", JsonUtils.optNonEmptyString(project, "id", ""));
        intent.putExtra("projectObject", project.toString());
        startActivity(intent);
    }

    @Subscribe
    public void onEvent(Event event) {
        if (event.getName().equals(Event.REFRESH_SALE_STATUS)) {

            try {
                project.put("current_node", event.getData().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            populateViews(false);
            loadingDialog.executeTask(new LoadRecordsTask());
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Backs the thumbnail grid of a single record; a null URL list yields zero cells.
     */
    class ImageAdapter extends BaseAdapter {

        List<String> imageUrls = new ArrayList<>();

        ImageAdapter(List<String> imageUrls) {
            this.imageUrls = imageUrls;
        }

        @Override
        public int getCount() {
            return imageUrls == null ? 0 : imageUrls.size();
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

            // Three square thumbnails per row
            int size = (DisplayUtils.getScreenWidth(ProjectSalesRecordsActivity.this) - DisplayUtils.dpToPx(ProjectSalesRecordsActivity.this, 24)) / 3;
            // Example: on a 1080 px wide screen at 3x density, 24 dp is 72 px, so each cell is
            // (1080 - 72) / 3 = 336 px square; that size sets both the cell height and Picasso's
            // resize.
            if (convertView == null) {
                convertView = new FilterImageView(ProjectSalesRecordsActivity.this);
                convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
                ((ImageView) convertView).setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            // Appends a fixed thumbnail query to the URL, then resizes and center-crops to the
            // cell size, showing a gray placeholder while the image loads.
            Picasso.with(ProjectSalesRecordsActivity.this).load(getItem(position).toString() + "?imageView2/1/w/200/h/200")
                    .placeholder(R.color.LINE_GRAY).resize(size, size).centerCrop().into((ImageView) convertView);
            // The position is kept in the tag and read at click time, so a recycled cell opens the
            // image it currently shows.
            convertView.setTag(position);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int p = (Integer) v.getTag();
                    Intent intent = new Intent(ProjectSalesRecordsActivity.this, GalleryActivity.class);
                    // The gallery receives this record's whole image list and starts at the tapped
                    // URL; the images are marked remote and not deletable.
                    intent.putExtra("images", imageUrls.toArray(new String[imageUrls.size()]));
                    intent.putExtra("currentSrc", imageUrls.get(p));
                    intent.putExtra("isLocal", false);
                    intent.putExtra("delete", false);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });
            return convertView;
        }
    }

    /**
     * Renders one row per sales record from the shared records list.
     */
    class RecordsAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getRecord(position);
        }

        @Override
        public int getCount() {
            return records == null ? 0 : records.size();
        }

        /**
         * Called only for positions below getCount, which is zero while records is null.
         */
        public SalesRecords getRecord(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.layout_sales_records_item, parent, false);
                // The holder looks up the row's child views once per inflated row, and recycled
                // rows reuse it.
                convertView.setTag(new RecordViewHolder(convertView));
            }

            SalesRecords record = getRecord(position);
            RecordViewHolder viewHolder = (RecordViewHolder) convertView.getTag();
            viewHolder.nickNameText.setText(record.getCreated_user());
            viewHolder.timeText.setText(record.getCreated_at());
            viewHolder.contentText.setText(record.getContent());

            // A new ImageAdapter is set on every bind, so a recycled row's grid shows the images
            // of the record now bound to it.
            ImageAdapter adapter = new ImageAdapter(record.getImages());
            viewHolder.imageBox.setAdapter(adapter);
            return convertView;
        }

        class RecordViewHolder {
            private GridView imageBox;
            private TextView nickNameText;
            private TextView timeText;
            private TextView contentText;

            public RecordViewHolder(View convertView) {
                imageBox = (GridView) convertView.findViewById(R.id.imageBox);
                nickNameText = (TextView) convertView.findViewById(R.id.tv_nick_name);
                timeText = (TextView) convertView.findViewById(R.id.tv_time);
                contentText = (TextView) convertView.findViewById(R.id.tv_content);
            }
        }
    }

    /**
     * Returns the name inside the created_user object, or an empty string when that object is
     * missing; the JSONException is logged.
     */
    public String getCreatorName(){

        try{
            JSONObject creator = project.getJSONObject("created_user");
            return JsonUtils.optNonEmptyString(creator, "name", "");
        }catch(JSONException e){
            AppLogger.logException("err", e);
            return "";
        }
    }
}
