/*
 * Loads the company's SMS templates once and lists their names; tapping one returns that
 * template's JSON to the caller under "templateObject" with RESULT_OK. onCreate sets up the list,
 * then starts LoadTemplatesTask, whose onSuccess appends the parsed templates to the list the
 * adapter reads and toggles the empty view.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.AppCache;
import com.calbelio.decorationmate.app.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * 选择短信模板界面
 */
public class ChoiceSmsTemplateActivity extends ToolBarActivity {

	@InjectView(R.id.listView)
	private ListView templateList;

	@InjectView(R.id.txtNoneResult)
	private TextView emptyView;

	/**
	 * Created in onCreate and used by the adapter to inflate rows.
	 */
	private LayoutInflater inflater;

	private LoadingDialog progressDialog;

	private ProjectApi templateApi;

	private LoadTemplatesTask loadTask;

	/**
	 * Filled only by LoadTemplatesTask.onSuccess, which appends without clearing; the item click
	 * indexes into it directly.
	 */
	private List<JSONObject> templates = new ArrayList<JSONObject>();

	private TemplateAdapter adapter = new TemplateAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choice_sms_template);
		setTitle("选择模板");
		showBackButton();

		this.inflater = LayoutInflater.from(this);

		this.progressDialog = new LoadingDialog(this);
		this.templateApi = new ProjectRestClient();

		setupListView();
		loadTemplates();
	}

	private void setupListView() {
		templateList.setAdapter(adapter);
		templateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The ListView has no header, so the click position is the template index.
				JSONObject template = templates.get(position);
				Intent intent = new Intent();
				intent.putExtra("templateObject", template.toString());
				setResult(Activity.RESULT_OK, intent);
				finish();

			}
		});
	}

	private void loadTemplates() {
		this.progressDialog.show();
		// The previous task, if any, is handed to TaskUtils.cancelTask before a new one starts.
		TaskUtils.cancelTask(loadTask);
		loadTask = null;
		loadTask = new LoadTemplatesTask();
		loadTask.execute();
	}

	class LoadTemplatesTask extends HttpAsyncTask<String, Integer, String> {

		@Override
		protected String doRequest(String... params) throws Exception {
			// Requests the templates of the logged-in user's company, passing "index" as the
			// second argument.
			return templateApi.getSmsTemplates(AppCache.getLoginResult()
					.getCompany_id(), "index");
		}

		@Override
		protected void onSuccess(String response) {
			// The dialog is dismissed before parsing, so it also closes when parsing fails.
			progressDialog.dismiss();
			JSONObject result;
			try {
				result = new JSONObject(response);
				JSONArray array = result.getJSONArray("templates");
				for (int i = 0; i < array.length(); i++) {
					JSONObject template = array.getJSONObject(i);
					templates.add(template);
				}
				adapter.notifyDataSetChanged();
				if (templates.size() == 0) {
					emptyView.setVisibility(View.VISIBLE);
				} else
					emptyView.setVisibility(View.GONE);
			} catch (JSONException e) {
				// On malformed JSON the trace is only printed; the list and the empty view keep
				// their state.
				e.printStackTrace();
			}
		}

		@Override
		protected void onError(HttpResponse<String> response,
				Exception error) {
			progressDialog.dismiss();
			DialogUtils.handleError(ChoiceSmsTemplateActivity.this, error);
		}

	}

	class TemplateAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return templates.size();
		}

		@Override
		public Object getItem(int position) {
			return templates.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject template = templates.get(position);

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.sms_template_item,
						parent, false);
				TemplateViewHolder holder = new TemplateViewHolder(convertView);
				convertView.setTag(holder);
			}

			TemplateViewHolder holder = (TemplateViewHolder) convertView
					.getTag();
			// The description and delete icon are hidden on every bind, so rows show only the
			// name, or an empty string when it is missing.
			holder.descText.setVisibility(View.GONE);
			holder.deleteIcon.setVisibility(View.GONE);
			String name = JsonUtils.optNonEmptyString(template, "name", "");
			holder.nameText.setText(name);

			return convertView;
		}

		class TemplateViewHolder {
			TextView nameText, descText;
			ImageView deleteIcon;

			public TemplateViewHolder(View view) {
				this.nameText = (TextView) view
						.findViewById(R.id.txtTemplateName);
				this.descText = (TextView) view.findViewById(R.id.txtDesc);
				this.deleteIcon = (ImageView) view
						.findViewById(R.id.imgDelete);
			}
		}

	}

}
