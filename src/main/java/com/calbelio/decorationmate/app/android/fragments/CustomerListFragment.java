/*
 * Shows a paged, pull-to-refresh list of customer bookings for the logged-in company, filtered by
 * the public status value, with call and delete actions on each row. Loading works like the
 * approval list: loadData cancels any running LoadCustomersTask, and the task fetches the current
 * page, appends the "customers" array and advances page. A delete goes through a confirmation
 * dialog and DeleteCustomerTask. On success the matching row is removed locally instead of
 * reloading, and the cached total is adjusted so the unassigned badge updates without a new
 * request. Tapping a row opens BusinessInfoActivity with that row's JSON.
 */
package com.calbelio.decorationmate.app.android.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.BusinessInfoActivity;
import com.calbelio.decorationmate.app.android.activity.BusinessListActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.components.PullToRefreshSwipeMenuListView;
import com.calbelio.decorationmate.app.components.pulltorefresh.listener.PullRefreshListener;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.JsonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class CustomerListFragment extends CachedViewFragment implements
		PullRefreshListener {

	protected LoadingDialog loadingDialog;

	@InjectView(R.id.listView)
	private PullToRefreshSwipeMenuListView listView;

	@InjectView(R.id.txtNoneResult)
	private TextView emptyView;

	private ProjectApi projectApi;

	private LayoutInflater inflater;
	private LoadCustomersTask loadTask;
	private DeleteCustomerTask deleteTask;
	// true, if the fragment has been initialized
	private boolean initialized = false;

	// 状态，未指派或者已指派。
	public String status;

	private List<JSONObject> customers = new ArrayList<JSONObject>();
	private CustomerAdapter adapter = new CustomerAdapter();

	private int page = 1;
	private int pageSize = 10;
	/**
	 * Last server total for the "未指派" list, decreased locally on each successful delete. It is
	 * only refreshed from a response when status is "未指派" and a count listener is set.
	 */
	private int total = 0;

	private BusinessListActivity.CountListener countListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Setup and the first load run only once, even if onActivityCreated is called again on a
		// reused cached view.
		if (!initialized) {
			initialized = true;

			this.inflater = LayoutInflater.from(getActivity());
			this.projectApi = new ProjectRestClient();
			this.loadingDialog = new LoadingDialog(getActivity());
			
			initListView();
			// status must already be set, since both the request and the result handling read it.
			loadData(true, true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return createFragmentView(inflater, container, savedInstanceState,
				R.layout.fragment_notice_list);
	}

	private void initListView() {
		listView.setAdapter(adapter);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setRefreshListener(this);
		listView.getFooterView().setVisibility(View.GONE);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {

				// Click positions are one ahead of the adapter index, so position 1 opens the
				// first customer.
				JSONObject jsonObject = (JSONObject) adapter
						.getItem(position - 1);

				Intent intent = new Intent(getActivity(),
						BusinessInfoActivity.class);
				intent.putExtra("businessObject", jsonObject.toString());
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

	class LoadCustomersTask extends HttpAsyncTask<String, Integer, String> {

		@Override
		protected String doRequest(String... params) throws Exception {

			// The company id is read from the session in the background at request time, so a
			// login result must exist before any load.
			String companyId = SessionCache.getInstance().getLoginResult()
					.getCompany_id();

			return projectApi.getDispatchList(companyId, "" + page,
					"" + pageSize, status);
		}

		@Override
		protected void onSuccess(String data) {
			finishLoading();

			try {
				// A page-1 result replaces the list, which is how pull-to-refresh discards old
				// rows.
				if (page == 1)
					customers.clear();

				JSONObject object = new JSONObject(data);

				JSONArray contacts = object.getJSONArray("customers");

				// With pageSize 10, a reply of 6 rows hides the load-more footer, while a full 10
				// keeps it visible.
				if (contacts.length() < pageSize) {
					listView.getFooterView().setVisibility(View.GONE);
				} else {
					listView.getFooterView().setVisibility(View.VISIBLE);
				}

				for (int i = 0; i < contacts.length(); i++) {
					JSONObject contactObj = contacts.getJSONObject(i);
					customers.add(contactObj);
				}

				adapter.notifyDataSetChanged();
				// page only advances after a successful parse, so a failed load-more asks for the
				// same page again.
				page++;

				if (status.equals("未指派")) {
					if (countListener != null) {

						int total = JsonUtils.optInt(object, "total", 0);
						// Stored so that DeleteCustomerTask can recompute the badge after removing
						// rows.
						CustomerListFragment.this.total = total;

						// A total of 230 is shown as "99+", 15 as "15", and zero or a missing
						// total as "0".
						if (total > 0) {
							if (total > 99) {
								CustomerListFragment.this.countListener
										.onCountChanged("99+");
							} else {
								CustomerListFragment.this.countListener
										.onCountChanged("" + total);
							}
						} else {
							CustomerListFragment.this.countListener
									.onCountChanged("0");
						}
					}
				}

				if (customers.size() == 0) {
					emptyView.setVisibility(View.VISIBLE);
					// Only the two known status values set a message. Any other value shows the
					// empty view with its existing text.
					if (status.equals("未指派")) {
						emptyView.setText("无未指派数据");
					} else if (status.equals("已指派")) {
						emptyView.setText("无已指派数据");
					}

				} else {
					emptyView.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A malformed reply still refreshes the adapter with whatever the list holds at
				// this point, then reports the error. That list is already cleared if this was
				// page 1.
				adapter.notifyDataSetChanged();
				DialogUtils.handleError(getActivity(), e);
			}
		}

		@Override
		protected void onError(HttpResponse<String> response, Exception e) {
			finishLoading();
			DialogUtils.handleError(getActivity(), e);
		}
	}

	/**
	 * reset or refresh restarts at page 1, and only refresh shows the blocking dialog. The pull
	 * and load-more gestures pass false, so no dialog appears for them.
	 */
	public void loadData(boolean reset, boolean refresh) {
		if (reset || refresh) {
			page = 1;
		}

		if (refresh) {
			loadingDialog.show();
		}

		// Cancelling the earlier task stops a stale response from appending to or clearing the
		// list after a newer request.
		TaskUtils.cancelTask(this.loadTask);
		this.loadTask = null;

		this.loadTask = new LoadCustomersTask();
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

	class CustomerAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return customers.size();
		}

		@Override
		public Object getItem(int position) {
			return customers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Final so the delete listener below can capture the row that is bound at this moment.
			final JSONObject customer = (JSONObject) getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.business_list_item,
						parent, false);
				convertView.setTag(new ViewHolder(convertView));
			}

			ViewHolder viewHolder = (ViewHolder) convertView.getTag();

			String contactName = JsonUtils.optNonEmptyString(customer,
					"contact_name", "");
			viewHolder.name.setText(contactName);

			final String mobileNumber = JsonUtils.optNonEmptyString(customer,
					"mobile_number", "");
			viewHolder.phone.setText(mobileNumber);

			String strCreatedAt = JsonUtils.getFormattedDate(customer,
					"created_at", "", "yyyy-MM-dd HH:mm:ss");

			viewHolder.dateTime.setText("预约时间:" + strCreatedAt);

			// Listeners are set again on every bind, because a recycled row view would otherwise
			// keep the handlers of a previous customer.
			viewHolder.callView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callPhone(mobileNumber);
				}
			});

			viewHolder.deleteView
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									getActivity());
							builder.setTitle("系统提示");
							builder.setMessage("确认删除当前预约客户吗？");
							builder.setPositiveButton("确认",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int whichButton) {

											// Deletes the customer object that was captured when
											// this row was last bound.
											deleteCustomer(customer);
										}
									});
							builder.setNegativeButton("取消", null);
							builder.show();
						}
					});

			return convertView;
		}

		class ViewHolder {
			TextView name;
			TextView phone;
			TextView dateTime;
			View callView;
			View deleteView;

			public ViewHolder(View convertView) {
				name = (TextView) convertView.findViewById(R.id.txtName);
				phone = (TextView) convertView.findViewById(R.id.txtPhone);
				dateTime = (TextView) convertView
						.findViewById(R.id.txtDateTime);
				callView = convertView.findViewById(R.id.callPhone);
				deleteView = convertView.findViewById(R.id.layDelete);
			}
		}
	}

	public void setCountListener(BusinessListActivity.CountListener countListener) {
		this.countListener = countListener;
	}

	private void callPhone(final String phone) {
		// optNonEmptyString defaults to "" above, so a customer without a mobile_number gets this
		// toast instead of a call attempt.
		if (phone.equals("")) {
			DialogUtils.showToast(getActivity(), "电话号码为空,无法拨打电话");
		} else {
			String strCallPhone = "将呼叫“" + phone + "”,您确认继续吗?";
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("系统提示");
			builder.setMessage(strCallPhone);
			builder.setPositiveButton("继续",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Intent intent = new Intent(Intent.ACTION_CALL,
									Uri.parse("tel:" + phone));
							// Permission is checked only at the moment the user confirms. Without
							// CALL_PHONE a toast is shown and no permission request is made.
							if (ActivityCompat.checkSelfPermission(
									getActivity(),
									Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)

								DialogUtils.showToast(getActivity(), "授权失败");
							else
								startActivity(intent);
						}
					});
			builder.setNegativeButton("取消", null);
			builder.show();

		}

	}

	// 删除客户申请
	private void deleteCustomer(JSONObject jsonObject) {
		String customerId = JsonUtils.optNonEmptyString(jsonObject, "id", "");

		// A new delete cancels any delete still running, so only the row confirmed last is removed
		// locally.
		TaskUtils.cancelTask(this.deleteTask);
		this.deleteTask = null;

		this.deleteTask = new DeleteCustomerTask();
		this.deleteTask.execute(customerId);

		// Shown after the task starts and dismissed in either onSuccess or onError.
		this.loadingDialog.show();
	}

	class DeleteCustomerTask extends HttpAsyncTask<String, Integer, String> {

		/**
		 * Kept from doRequest so onSuccess knows which local row to drop, since the response body
		 * is not inspected.
		 */
		String customerId = null;

		@Override
		protected String doRequest(String... params) throws Exception {

			customerId = params[0];
			return projectApi.deleteShareRecord(params[0]);
		}

		@Override
		protected void onSuccess(String data) {
			loadingDialog.dismiss();

			Iterator<JSONObject> iterator = customers.iterator();
			// Removes only the first row with a matching id and decreases total once, keeping the
			// badge in step with one server-side delete.
			while (iterator.hasNext()) {
				JSONObject jsonObj = iterator.next();
				String cid = JsonUtils.optNonEmptyString(jsonObj, "id", "");

				if (customerId.equals(cid)) {
					iterator.remove();
					total--;
					break;
				}
			}

			adapter.notifyDataSetChanged();

			// The badge is recomputed from the locally decreased total, with the same cap as after
			// a load: 100 remaining shows "99+", 3 shows "3".
			if (status.equals("未指派")) {

				if (countListener != null) {

					if (total > 0) {
						if (total > 99) {
							CustomerListFragment.this.countListener
									.onCountChanged("99+");
						} else {
							CustomerListFragment.this.countListener
									.onCountChanged("" + total);
						}
					} else {
						CustomerListFragment.this.countListener
								.onCountChanged("0");
					}
				}
			}
			
			// After the last row is removed the empty view appears, just as after a load that
			// returns nothing.
			if (customers.size() == 0) {
				emptyView.setVisibility(View.VISIBLE);
				if (status.equals("未指派")) {
					emptyView.setText("无未指派数据");
				} else if (status.equals("已指派")) {
					emptyView.setText("无已指派数据");
				}
			} else {
				emptyView.setVisibility(View.GONE);
			}
			
		}

		@Override
		protected void onError(HttpResponse<String> response, Exception e) {
			loadingDialog.dismiss();
			DialogUtils.handleError(getActivity(), e);

		}
	}
}
