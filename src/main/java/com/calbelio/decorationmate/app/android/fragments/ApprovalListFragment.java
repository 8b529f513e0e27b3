/*
 * Shows a paged, pull-to-refresh list of approval records fetched from ProjectApi, filtered by the
 * public from value, and opens ApprovalTaskInfoActivity for a tapped row. onActivityCreated builds
 * the helpers once and starts the first load. Each LoadApprovalsTask reads the shared page and
 * pageSize, appends its "applies" array to items and then advances page. Pull-to-refresh and
 * load-more both go through loadData, which first cancels any task still running, so only one load
 * is in flight. When from equals "待审批", the server total is also passed to the count listener as
 * badge text.
 */
package com.calbelio.decorationmate.app.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.ApprovalTaskInfoActivity;
import com.calbelio.decorationmate.app.android.activity.ApprovalTaskListActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.components.PullToRefreshSwipeMenuListView;
import com.calbelio.decorationmate.app.components.pulltorefresh.listener.PullRefreshListener;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.AuditStatus;
import com.calbelio.decorationmate.app.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class ApprovalListFragment extends CachedViewFragment implements
		PullRefreshListener {

	protected LoadingDialog loadingDialog;

	/**
	 * Optional JSON of approval types. It is passed on to the detail screen and used by
	 * AuditStatus to turn a numeric apply_type into display text.
	 */
	@InjectExtra(value = "jsonTypes", optional = true)
	private String jsonTypes;

	/**
	 * Parsed form of jsonTypes. An absent or malformed extra leaves it as an empty object rather
	 * than null, so the adapter and the click handler can always read it.
	 */
	private JSONObject typesJson;

	@InjectView(R.id.listView)
	private PullToRefreshSwipeMenuListView listView;

	@InjectView(R.id.txtNoneResult)
	private TextView emptyView;

	private ProjectApi projectApi;

	private LayoutInflater inflater;
	private JSONObject resultJson;
	private LoadApprovalsTask loadTask;
	// true, if the fragment has been initialized
	private boolean initialized = false;

	// 审批类型，待审批或者已指派。
	public String from;

	private List<JSONObject> items = new ArrayList<JSONObject>();
	private ApprovalAdapter adapter = new ApprovalAdapter();

	/**
	 * Next page to request, starting at 1. It only moves forward after a successful load, so a
	 * failed load-more asks for the same page again.
	 */
	private int page = 1;
	private int pageSize = 10;

	private ApprovalTaskListActivity.OnCountChangedListener countListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps setup and the first load from running again when onActivityCreated is called for a
		// fragment whose cached view is reused.
		if (!initialized) {
			initialized = true;

			try {
				typesJson = new JSONObject(jsonTypes != null ? jsonTypes : "{}");
			} catch (JSONException e) {
				e.printStackTrace();
				typesJson = new JSONObject();
			}

			this.inflater = LayoutInflater.from(getActivity());
			this.projectApi = new ProjectRestClient();
			this.loadingDialog = new LoadingDialog(getActivity());
			
			initListView();
			// reset and refresh are both true here, so the first load starts at page 1 and shows
			// the loading dialog. from must already be set, since the task reads it.
			loadData(true, true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return createFragmentView(inflater, container, savedInstanceState,
				R.layout.fragment_approval_list);
	}

	private void initListView() {
		listView.setAdapter(adapter);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setRefreshListener(this);
		// The load-more footer stays hidden until a page comes back full.
		listView.getFooterView().setVisibility(View.GONE);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {

				// Click positions are one ahead of the items index, so position 1 opens
				// items.get(0).
				JSONObject jsonObject = items.get(position - 1);
				
				Intent intent = new Intent(getActivity(),
						ApprovalTaskInfoActivity.class);
				intent.putExtra("from", from);
				intent.putExtra("approvalObject", jsonObject.toString());
				intent.putExtra("jsonTypes", typesJson.toString());
				startActivity(intent);
			}
		});
	}

	private void finishLoading() {
		// close the loading dialog
		loadingDialog.dismiss();

		// close the refresh element of list view
		listView.stopRefresh();

		// close the load more element of list view
		listView.stopLoadMore();
	}

	class LoadApprovalsTask extends HttpAsyncTask<String, Integer, String> {

		@Override
		protected String doRequest(String... params) throws Exception {

			// page and pageSize are read when the request runs in the background, so it uses
			// whatever values the fields hold at that moment.
			return projectApi.getAuditedRecords("" + page, "" + pageSize, from);
		}

		@Override
		protected void onSuccess(String data) {
			finishLoading();

			try {
				// A result for page 1 replaces the list instead of appending to it, which is how a
				// refresh drops old rows.
				if (page == 1){
					items.clear();
				}

				resultJson = new JSONObject(data);
				JSONArray array = resultJson.getJSONArray("applies");

				// A short page means there is no more data. With pageSize 10, a reply of 7 rows
				// hides the footer, while exactly 10 rows keeps it visible even if nothing
				// follows.
				if (array.length() < pageSize) {
					listView.getFooterView().setVisibility(View.GONE);
				} else {
					listView.getFooterView().setVisibility(View.VISIBLE);
				}

				for (int i = 0; i < array.length(); i++) {
					JSONObject jsonObject = array.getJSONObject(i);
					items.add(jsonObject);
				}

				adapter.notifyDataSetChanged();
				// Advanced only after the rows are added, so the next load-more asks for the
				// following page.
				page++;

				if (from.equals("待审批")){
					if (countListener != null){

						int total = JsonUtils.optInt(resultJson, "total", 0);
						
						// Badge text is capped: a total of 150 is sent as "99+", 42 as "42", and a
						// missing or non-positive total as "0".
						if (total > 0) {
							if (total > 99) {
								ApprovalListFragment.this.countListener
										.onCountChanged("99+");
							} else {
								ApprovalListFragment.this.countListener
										.onCountChanged("" + total);
							}
						} else {
							ApprovalListFragment.this.countListener
									.onCountChanged("0");
						}
					}
				}
				
				if (items.size() == 0) {
					emptyView.setVisibility(View.VISIBLE);
					// For any from value other than the two checked, the empty view is shown with
					// whatever text it already has.
					if (from.equals("待审批")){
						emptyView.setText("无待审批数据");
					} else if (from.equals("已审批")){
						emptyView.setText("无已审批数据");
					}
					
				} else {
					emptyView.setVisibility(View.GONE);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				// On a parse failure page is not advanced. If this was page 1, the list was
				// already cleared, so the refresh shows it empty.
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onError(HttpResponse<String> response, Exception e) {
			finishLoading();
			DialogUtils.handleError(getActivity(), e);
		}
	}

	/**
	 * reset or refresh restarts at page 1, and only refresh shows the blocking dialog. onRefresh
	 * and onLoadMore pass false, so the gestures bring up no dialog.
	 */
	public void loadData(boolean reset, boolean refresh) {
		if (reset || refresh) {
			page = 1;
		}

		if (refresh) {
			loadingDialog.show();
		}

		// Cancelling the previous task keeps an older response from arriving after a newer request
		// and mixing pages.
		TaskUtils.cancelTask(this.loadTask);
		this.loadTask = null;

		this.loadTask = new LoadApprovalsTask();
		this.loadTask.execute();
	}

	@Override
	public void onRefresh() {
		loadData(true, false);
	}

	@Override
	public void onLoadMore() {
		loadData(false, false);
	}

	class ApprovalAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			JSONObject applyObj = (JSONObject) getItem(position);
			
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.apply_item, parent,
						false);
				convertView.setTag(new ViewHolder(convertView));
			}

			ViewHolder viewHolder = (ViewHolder) convertView.getTag();

			String userName = JsonUtils.optNonEmptyString(applyObj, "created_user_name","");
			int applyType = JsonUtils.optInt(applyObj, "apply_type", 0);
			// Looks up the display text for apply_type in typesJson. The same text is used in the
			// title and in the type label.
			String typeValStr = AuditStatus.findStatusKey(applyType, typesJson);
			viewHolder.title.setText(userName + "的" + typeValStr + "审批");
			viewHolder.type.setText(typeValStr);
			
			String strCreatedAt = JsonUtils.getFormattedDate(applyObj, "created_at", "", "yyyy-MM-dd HH:mm");
			viewHolder.dateTime.setText(strCreatedAt);
			
			// Every row shows the list's from value as its status, not a field of the record.
			String strStatus = from;
			viewHolder.status.setText(strStatus);

			return convertView;
		}

		class ViewHolder {
			TextView type;
			TextView title;
			TextView dateTime;
			TextView status;

			public ViewHolder(View convertView) {
				type = (TextView)convertView.findViewById(R.id.txtType);
				title = (TextView) convertView.findViewById(R.id.txtTitle);
				dateTime = (TextView) convertView.findViewById(R.id.txtDateTime);
				status = (TextView) convertView.findViewById(R.id.txtStatus);
			}
		}
	}

	/**
	 * The badge is only updated if a listener has been set before a load finishes. A null listener
	 * just skips the count.
	 */
	public void setCountListener(ApprovalTaskListActivity.OnCountChangedListener countListener) {
		this.countListener = countListener;
	}

}
