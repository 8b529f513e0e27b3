/*
 * Single-choice list of house styles loaded from ProjectApi, which returns the chosen style as
 * JSON. LoadStylesTask parses house_styles into the shared styles list, inserting an empty
 * separator object before every ten styles and preselecting the style whose id matches
 * defaultStyleId. StyleAdapter draws separator rows and style rows with different layouts. Tapping
 * a style row moves both the isSelected flag and selectedIndex to it, and the right-side text
 * returns the selected object as resultText.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

public class ProjectStyleSelectorActivity extends ToolBarActivity {

    @InjectView(R.id.list_view)
    private ListView styleList;
    @InjectExtra(value = "defaultStyleId", optional = true)
    private String defaultStyleId;

    private LayoutInflater inflater;
    private StyleAdapter styleAdapter;
    /**
     * Created in onCreate as a ProjectRestClient.
     */
    private ProjectApi styleService;

    private LoadingDialog loadingDialog;
    private LoadStylesTask loadStylesTask;
    /**
     * Holds both separators, which are empty objects, and style objects, each style carrying an
     * isSelected flag that drives its check icon.
     */
    private List<JSONObject> styles = new ArrayList<>();
    /**
     * Index into styles, which includes separator rows; -1 means nothing is selected yet.
     */
    private int selectedIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_project_style_list);
        showBackButton();
        setTitle("风格");
        setRightText("确定");
        inflater = LayoutInflater.from(this);
        styleAdapter = new StyleAdapter();
        styleList.setAdapter(styleAdapter);
        styleService = new ProjectRestClient();
        loadingDialog = new LoadingDialog(this);

        loadStyles();
    }

    /**
     * Shows the loading dialog and cancels any earlier load before it starts a new one.
     */
    private void loadStyles() {
        loadingDialog.show();

        TaskUtils.cancelTask(loadStylesTask);
        loadStylesTask = null;
        loadStylesTask = new LoadStylesTask();
        loadStylesTask.execute();
    }

    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();

        // The style preselected from defaultStyleId also sets selectedIndex; confirming with
        // nothing selected returns nothing and the screen stays open.
        if(selectedIndex != -1){
            // selectedIndex already counts the separator rows, so it indexes styles directly.
            JSONObject styleObj = styles.get(selectedIndex);
            Intent intent = new Intent();
            intent.putExtra("resultText", styleObj.toString());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    class StyleAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return styles.size();
        }

        @Override
        public Object getItem(int position) {
            return styles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final JSONObject obj = (JSONObject) getItem(position);

            // Entries without id and name are group separators
            if(obj.has("id") && obj.has("name")){
                // Each call inflates a new row, with one layout for style rows and another for
                // separator rows.
                convertView = inflater.inflate(R.layout.listview_project_style_item, parent, false);
                TextView styleName = (TextView) convertView.findViewById(R.id.txtStyleName);
                ImageView chkIcon = (ImageView) convertView.findViewById(R.id.imgCheck);

                // A style without the isSelected flag shows as unchecked.
                if(JsonUtils.optBoolean(obj, "isSelected", false)){
                    chkIcon.setVisibility(View.VISIBLE);
                }else{
                    chkIcon.setVisibility(View.GONE);
                }

                try {
                    styleName.setText(obj.getString("name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if(obj.has("id") && obj.has("name")){
                                selectedIndex = position;

                                // The flag is cleared on every entry, separators included, so only
                                // the tapped style remains selected.
                                int count = styles.size();
                                for (int i = 0; i < count; i++) {
                                    JSONObject temp = styles.get(i);
                                    temp.put("isSelected", false);
                                }

                                obj.put("isSelected", true);
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        // Redraws all rows so the check icon moves to the newly selected style.
                        styleAdapter.notifyDataSetChanged();
                    }
                });

            }else{
                convertView = inflater.inflate(R.layout.listview_project_style_group_item, parent, false);
            }
            return convertView;
        }
    }

    /**
     * Loads the styles JSON, flattens it into styles and ends the loading dialog whether the load
     * succeeds or fails.
     */
    class LoadStylesTask extends HttpAsyncTask<Void, Integer, String> {
        @Override
        protected String doRequest(Void... params) throws Exception {
            return styleService.getHouseStyles();
        }

        @Override
        protected void onSuccess(String result) {
            loadingDialog.dismiss();

            try{
                JSONObject json = new JSONObject(result);
                JSONArray array = json.getJSONArray("house_styles");

                for (int i = 0; i < array.length(); i++) {
                    // A group separator precedes every ten styles
                    if(i % 10 == 0){
                        JSONObject groupObj = new JSONObject();
                        styles.add(groupObj);
                    }

                    JSONObject styleObj = array.getJSONObject(i);
                    String styleId = JsonUtils.optNonEmptyString(styleObj, "id", "");

                    // styles.size() taken before the add is the index the style is about to get.
                    // When no id matches, nothing is preselected; when several ids match, the last
                    // one keeps selectedIndex.
                    if(styleId.equals(defaultStyleId)) {
                        styleObj.put("isSelected", true);
                        selectedIndex = styles.size();
                    } else
                        styleObj.put("isSelected", false);

                    styles.add(styleObj);
                }

                // Shows the rows only after the whole array has been added.
                styleAdapter.notifyDataSetChanged();
            }catch (JSONException e){
                e.printStackTrace();
            }
        }

        @Override
        protected void onError(HttpResponse<String> result, Exception e) {
            loadingDialog.dismiss();
            DialogUtils.handleError(ProjectStyleSelectorActivity.this, e);
        }
    }

    /**
     * Finishes without setting a result.
     */
    @Override
    protected void onBackClicked() {
        finish();
    }
}
