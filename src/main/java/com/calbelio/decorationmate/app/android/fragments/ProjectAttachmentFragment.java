/*
 * Shows four attachment categories of a project, each with a count, and opens a list screen for a
 * category when its row is tapped. Setup runs once in onActivityCreated: it creates the REST
 * client and loading dialog, tags the four row layouts 1 to 4, registers them for clicks and
 * starts CountLoadTask with the project id. The task's success callback parses the response's
 * "data" field into counts, and showCounts writes each key "1" to "4" into its row. The project
 * field must be set before a row is clicked, because onClick calls project.toString().
 */
package com.calbelio.decorationmate.app.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.AttachmentListActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class ProjectAttachmentFragment extends CachedViewFragment implements View.OnClickListener {
	public JSONObject project;
	@InjectView(R.id.budget_layout)
	private View budgetLayout;
	@InjectView(R.id.shop_drawings_layout)
	private View shopDrawingsLayout;
	@InjectView(R.id.impression_drawing_layout)
	private View impressionDrawingLayout;
	@InjectView(R.id.contract_layout)
	private View contractLayout;
	@InjectView(R.id.txtBudgetCount)
	private TextView budgetCountView;
	@InjectView(R.id.txtDrawingCount)
	private TextView drawingCountView;
	@InjectView(R.id.txtEffectCount)
	private TextView effectCountView;
	@InjectView(R.id.txtContractCount)
	private TextView contractCountView;
	private ProjectApi service;
	/**
	 * Keeps the setup in onActivityCreated to a single run for this fragment instance, so
	 * listeners are not registered again and the count request is not repeated.
	 */
	private boolean initialized = false;
	private CountLoadTask loadTask;
	/**
	 * Server counts keyed by the row tags as strings "1" to "4". It stays null until the first
	 * successful load.
	 */
	private JSONObject counts;
	private LoadingDialog loadingDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!initialized) {
			initialized = true;
			service = new ProjectRestClient();
			loadingDialog = new LoadingDialog(getActivity());
			budgetLayout.setOnClickListener(this);
			// Each tag is used twice: onClick sends it as the "type" extra, and showCounts reads
			// the count under the same key. For example, the budget row has tag 1, sends type "1"
			// and shows counts["1"].
			budgetLayout.setTag(1);
			shopDrawingsLayout.setOnClickListener(this);
			shopDrawingsLayout.setTag(2);
			impressionDrawingLayout.setOnClickListener(this);
			impressionDrawingLayout.setTag(3);
			contractLayout.setOnClickListener(this);
			contractLayout.setTag(4);
			loadCounts();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return createFragmentView(inflater, container, savedInstanceState, R.layout.fragment_project_attachment);
	}

	private void loadCounts() {
		loadingDialog.show();
		// Any earlier task goes to TaskUtils.cancelTask before it is replaced, and every load
		// creates a new task instance.
		TaskUtils.cancelTask(loadTask);
		loadTask = null;
		loadTask = new CountLoadTask();
		loadTask.execute(JsonUtils.optNonEmptyString(project, "id", ""));
	}

	/**
	 * Precondition: counts is non-null. It is called only from onSuccess, after counts has been
	 * parsed. A present value is concatenated as text (5 becomes "5"), and a missing or JSON-null
	 * key shows "0".
	 */
	private void showCounts() throws JSONException {
		if (counts.has("1") && !counts.isNull("1")) {
			budgetCountView.setText("" + counts.get("1"));
		} else {
			budgetCountView.setText("0");
		}
		if (counts.has("2") && !counts.isNull("2")) {
			drawingCountView.setText("" + counts.get("2"));
		} else {
			drawingCountView.setText("0");
		}
		if (counts.has("3") && !counts.isNull("3")) {
			effectCountView.setText("" + counts.get("3"));
		} else {
			effectCountView.setText("0");
		}
		if (counts.has("4") && !counts.isNull("4")) {
			contractCountView.setText("" + counts.get("4"));
		} else {
			contractCountView.setText("0");
		}
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent(getActivity(), AttachmentListActivity.class);
		// Relies on every tagged row being a ViewGroup whose second child is a TextView. That
		// title text becomes the list screen's title, so reordering a row layout breaks this cast.
		TextView title = (TextView)((ViewGroup)view).getChildAt(1);
		intent.putExtra("title", title.getText().toString());
		// The Integer tag becomes "1" to "4".
		intent.putExtra("type", view.getTag().toString());
		intent.putExtra("projectObject", project.toString());
		intent.putExtra("from", "1");
		startActivity(intent);
	}

	class CountLoadTask extends HttpAsyncTask<String, Integer, String> {
		@Override
		protected
		String doRequest(String... param) throws Exception {
			// param[0] is the project id passed in by loadCounts.
			return service.getProjectStatus(param[0]);
		}
		@Override
		protected
		void onSuccess(String result) {
			// The dialog is dismissed before parsing, so it closes even if the JSON below fails.
			loadingDialog.dismiss();
			try {
				JSONObject jsonObject = new JSONObject(result);
				// "data" is read with getString and parsed again, which accepts either a nested
				// object or a string holding one. If parsing fails, the error is only printed and
				// the count views keep their current text.
				counts =  new JSONObject(jsonObject.getString("data"));
				showCounts();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected
		void onError(HttpResponse<String> response, Exception e) {
			loadingDialog.dismiss();
			// Failures go to DialogUtils.handleError after the dialog closes, and the counts stay
			// unchanged.
			DialogUtils.handleError(getActivity(), e);
		}
	}

}
