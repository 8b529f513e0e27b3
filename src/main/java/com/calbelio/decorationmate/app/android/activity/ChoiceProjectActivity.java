/*
 * Shows a paged, pull-to-refresh list of projects in four tabs (all, business, construction,
 * search) and returns the tapped project to the caller as JSON through the result intent. Tab
 * clicks, the title scope popup, the search screen's result and the list's refresh and load-more
 * gestures all go through loadProjects. loadProjects sets the status, sale-status and name filters
 * from currentTab and starts a ProjectLoadTask. The task builds request options from those
 * filters, the tab's page counter and the title's scope, then merges the returned projects into
 * that tab's list, skipping ids already present, and advances its page. The adapter always renders
 * currentList, so code that swaps that reference must call notifyDataSetChanged afterwards.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.controls.CircleProgressBar;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.components.CategoryPopupWindow;
import com.calbelio.decorationmate.app.components.PullToRefreshSwipeMenuListView;
import com.calbelio.decorationmate.app.components.refreshtime.RefreshTimeUtil;
import com.calbelio.decorationmate.app.components.pulltorefresh.listener.PullRefreshListener;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.CheckUtils;
import com.calbelio.decorationmate.app.util.DisplayUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.util.Permissions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.activity.RoboActionBarActivity;
import roboguice.inject.InjectView;

/**
 * 选择项目界面
 */
public class ChoiceProjectActivity extends RoboActionBarActivity implements
		View.OnClickListener, PullRefreshListener {

	@InjectView(R.id.listView)
	private PullToRefreshSwipeMenuListView projectList;

	@InjectView(R.id.txtNoneResult)
	private TextView emptyView;

	@InjectView(R.id.abl_appbar)
	private AppBarLayout appBar;

	@InjectView(R.id.title)
	private TextView title;

	@InjectView(R.id.imgMore)
	private ImageView moreImage;

	@InjectView(R.id.toolbar)
	private Toolbar toolbar;

	@InjectView(R.id.txtAll)
	private TextView allTab;

	@InjectView(R.id.txtBusiness)
	private TextView businessTab;

	@InjectView(R.id.txtConstruction)
	private TextView constructionTab;

	@InjectView(R.id.txtSearch)
	private TextView searchTab;

	@InjectView(R.id.btnBack)
	private View backButton;

	/**
	 * Latest load task; loadProjects hands the previous one to TaskUtils.cancelTask before
	 * replacing it.
	 */
	private ProjectLoadTask loadTask;

	private LoadingDialog progressDialog;

	private ProjectApi projectApi;

	/**
	 * Per-tab page counters hold the next page to request: reset to 1 on a clearing or resetting
	 * load, and incremented after each successful load of that tab.
	 */
	private int allPage = 1;

	private int businessPage = 1;

	private int constructionPage = 1;

	private int searchPage = 1;

	/**
	 * Sent as per_page and also used as the threshold for showing the load-more footer.
	 */
	private int pageSize = 10;

	/**
	 * Per-tab caches, kept apart so switching tabs shows what was already loaded; entries are
	 * deduplicated by id in onProjectsLoaded.
	 */
	private LinkedList<JSONObject> allProjects = new LinkedList<JSONObject>();

	private LinkedList<JSONObject> businessProjects = new LinkedList<JSONObject>();

	private LinkedList<JSONObject> constructionProjects = new LinkedList<JSONObject>();

	private LinkedList<JSONObject> searchProjects = new LinkedList<JSONObject>();

	private ProjectAdapter adapter = new ProjectAdapter();

	/**
	 * The one list the adapter and the item click read; it always points at one of the four tab
	 * lists.
	 */
	private LinkedList<JSONObject> currentList = allProjects;

	/**
	 * Only strings are assigned: "all", a query-string fragment for the construction tab, or a
	 * status value from search; sent as the "status" option when non-null.
	 */
	private Object statusFilter = "all";

	private String saleStatusFilter = null;

	/**
	 * Sent inside the "filters" object as "name"; set only by a name search.
	 */
	private String projectNameFilter = null;

	/**
	 * Tab label compared throughout; the values used are "全部", "业务", "施工" and "筛选".
	 */
	private String currentTab = "全部";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choice_project);
		this.progressDialog = new LoadingDialog(this);
		this.projectApi = new ProjectRestClient();
		setupViews();
		// The first load clears every tab and resets all page counters, with the loading dialog
		// shown.
		loadProjects(true, true, true);
	}

	private void setupViews() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			appBar.setElevation(0);
		}
		this.projectList.setAdapter(adapter);
		this.projectList.setPullRefreshEnable(true);
		this.projectList.setPullLoadEnable(true);
		this.projectList.setRefreshListener(this);
		// The footer stays hidden until a full page arrives; onProjectsLoaded toggles it.
		this.projectList.getFooterView().setVisibility(View.GONE);

		projectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// 列表带有下拉刷新头部，位置需减一
				JSONObject project = currentList.get(position - 1);
				Intent intent = new Intent();
				// The caller gets the project's JSON text, including the passedDuration key that
				// onProjectsLoaded adds.
				intent.putExtra("projectObject", project.toString());
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		// The title opens the scope menu only for users who may see department or all projects;
		// otherwise the arrow is hidden and taps do nothing.
		if (!Permissions.getInstance().hasPermission(
				Permissions.showDepartmentProjects)
				&& !Permissions.getInstance().hasPermission(
						Permissions.showAllProjects)) {
			moreImage.setVisibility(View.GONE);
			title.setOnClickListener(null);
		} else {
			moreImage.setVisibility(View.VISIBLE);
			title.setOnClickListener(this);
		}

		allTab.setOnClickListener(this);
		businessTab.setOnClickListener(this);
		constructionTab.setOnClickListener(this);
		searchTab.setOnClickListener(this);
		backButton.setOnClickListener(this);
	}

	private void showFilterMenu() {
		CategoryPopupWindow window = new CategoryPopupWindow(this);

		int width = DisplayUtils.getScreenWidth(this) / 3 + 60;
		// Centres the popup under the toolbar: on a 1080px-wide screen, width is 1080/3+60 = 420,
		// so xoff is (1080-420)/2 = 330.
		int xoff = (DisplayUtils.getScreenWidth(this) - width) / 2;

		window.showAsDropDown(toolbar, xoff,
				DisplayUtils.dpToPx(this, -7));
		window.setOnProjectItemListener(new CategoryPopupWindow.OnCategorySelectedListener() {
			@Override
			public void onItemSelected(String text) {
				// requestProjects reads the title text to pick the request scope, so setting it
				// here is what changes the scope; other texts keep the old title but still reload.
				if (text.equals("我的项目")) {
					title.setText("我的项目");
				} else if (text.equals("部门项目")) {
					title.setText("部门项目");
				} else if (text.equals("公司项目")) {
					title.setText("公司项目");
				}
				// A scope change resets all tabs, since every cached list belongs to the old
				// scope.
				ChoiceProjectActivity.this.loadProjects(true, true, true);

			}
		});
	}

	/**
	 * clearExisting empties the requesting tab's list before adding results; reset clears all four
	 * lists and page counters; showLoading shows the dialog. The search tab is not matched here,
	 * so its filters stay as onClick or onActivityResult set them.
	 */
	private void loadProjects(boolean clearExisting, boolean reset,
			boolean showLoading) {
		if (currentTab.equals("全部")) {
			statusFilter = "all";
			projectNameFilter = null;
			saleStatusFilter = null;
		} else if (currentTab.equals("业务")) {
			saleStatusFilter = "all";
			statusFilter = null;
			projectNameFilter = null;
		} else if (currentTab.equals("施工")) {
			// For construction the status value is a query-string fragment, passed as is under the
			// "status" option.
			statusFilter = "?status[]=passed&status[]=doing&status[]=stopped";
			saleStatusFilter = null;
			projectNameFilter = null;
		}
		if (showLoading)
			this.progressDialog.show();
		TaskUtils.cancelTask(loadTask);
		loadTask = null;
		loadTask = new ProjectLoadTask();
		// requestProjects reads these four arguments by position, so their order must stay tab,
		// clearExisting, reset, showLoading.
		loadTask.execute(currentTab, clearExisting, reset, showLoading);
	}

	@Override
	public void onRefresh() {
		// On the search tab before any criteria are chosen, a pull-to-refresh only stops the
		// indicators and sends no request.
		if (currentTab.equals("筛选") && saleStatusFilter == null
				&& projectNameFilter == null && statusFilter == null) {
			hideLoading();
			return;
		}
		// The stored refresh time is text of the form month-day hour:minute in the device locale.
		SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm",
				Locale.getDefault());
		String description = format.format(new Date());
		RefreshTimeUtil.saveRefreshTime(this, description);

		// A refresh clears only the current tab's list; the other tabs keep their caches.
		loadProjects(true, false, false);
	}

	@Override
	public void onLoadMore() {
		// Load-more appends the current tab's next page without clearing anything.
		loadProjects(false, false, false);
	}

	private void hideLoading() {
		// Stops the dialog and both list indicators; called on success, on error and by the empty
		// search refresh.
		this.progressDialog.dismiss();
		this.projectList.stopRefresh();
		this.projectList.stopLoadMore();
	}

	@Override
	public void onClick(View v) {
		if (v == title) {
			showFilterMenu();
		} else if (v == allTab) {
			selectTab(allTab);
			// currentTab must be set before loadProjects, which derives the filters and page
			// counter from it; currentList is switched right after, so cached rows show while the
			// request runs.
			currentTab = "全部";
			loadProjects(false, false, false);
			currentList = allProjects;
			adapter.notifyDataSetChanged();
		} else if (v == businessTab) {
			selectTab(businessTab);
			currentTab = "业务";
			loadProjects(false, false, false);
			currentList = businessProjects;
			adapter.notifyDataSetChanged();
		} else if (v == constructionTab) {
			selectTab(constructionTab);
			currentTab = "施工";
			loadProjects(false, false, false);
			currentList = constructionProjects;
			adapter.notifyDataSetChanged();

		} else if (v == searchTab) {
			selectTab(searchTab);
			// Entering search clears every filter and empties the search list; the criteria come
			// back through onActivityResult with request code 1.
			currentTab = "筛选";
			projectNameFilter = null;
			saleStatusFilter = null;
			statusFilter = null;
			Intent intent = new Intent(this, ProjectSearchActivity.class);
			startActivityForResult(intent, 1);
			searchProjects.clear();
			currentList = searchProjects;
			adapter.notifyDataSetChanged();
		} else if (v == backButton) {
			finish();
		}
	}

	private void selectTab(TextView tab) {
		// Every child of layTxt is cast to TextView; the selected tab turns blue and the rest
		// gray.
		LinearLayout layTxt = (LinearLayout) findViewById(R.id.layTxt);
		int childCount = layTxt.getChildCount();
		TextView temp = null;
		for (int i = 0; i < childCount; i++) {
			temp = (TextView) layTxt.getChildAt(i);
			if (temp == tab) {
				temp.setTextColor(getResources().getColor(
						R.color.DEFAULT_BLUE_NORMAL));
			} else {
				temp.setTextColor(getResources()
						.getColor(R.color.DEFAULT_GRAY));
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 matches the search screen launched from onClick.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			projectNameFilter = data.getStringExtra("projectName");
			// A name search asks for all statuses and drops the sale-status filter.
			if (projectNameFilter != null) {
				statusFilter = "all";
				saleStatusFilter = null;
				loadProjects(true, false, false);
			} else {
				// Otherwise the result carries a status object: a "draft" value filters by its
				// sale_status, and any other value is sent as the status filter.
				String statusStr = data.getStringExtra("statusObject");
				JSONObject status;
				try {
					status = new JSONObject(statusStr);
					String value = status.getString("value");
					if (value.equals("draft")) {
						statusFilter = null;
						projectNameFilter = null;
						saleStatusFilter = status.getString("sale_status");
						loadProjects(true, false, false);
					} else {
						saleStatusFilter = null;
						projectNameFilter = null;
						statusFilter = value;
						loadProjects(true, false, false);
					}
				} catch (JSONException e) {
					// Unparseable status JSON only prints the trace; no load starts.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Linear scan comparing ids as strings; a missing or empty id reads as "", so two projects
	 * without ids count as the same project.
	 */
	private boolean containsProject(List<JSONObject> projects, JSONObject other) {
		String otherId = JsonUtils.optNonEmptyString(other, "id", "");
		for (JSONObject project : projects) {
			String id = JsonUtils.optNonEmptyString(project, "id", "");
			if (id.equals(otherId))
				return true;
		}
		return false;
	}

	/**
	 * doRequest builds and sends the request through requestProjects, and onSuccess passes the
	 * response text to onProjectsLoaded.
	 */
	class ProjectLoadTask extends HttpAsyncTask<Object, Integer, String> {

		/**
		 * Copies of the arguments taken at execute time, so the response is filed under the tab
		 * that requested it even if the user has switched tabs since.
		 */
		private String currentTab;

		private boolean clearExisting, resetPage, showLoading;

		@Override
		protected String doRequest(Object... params) throws Exception {
			return requestProjects(params);
		}

		@Override
		protected void onSuccess(String response) {
			onProjectsLoaded(response);
		}

		protected String requestProjects(Object... params) throws Exception {
			this.currentTab = (String) params[0];
			this.clearExisting = (Boolean) params[1];
			this.resetPage = (Boolean) params[2];
			this.showLoading = (Boolean) params[3];
			
			JSONObject defaultFilters =new JSONObject();
			
			JSONObject options =new JSONObject();
			
			// Only the requesting tab's counter is reset here; onProjectsLoaded resets all four
			// when resetPage is set.
			if (clearExisting || resetPage) {
				if (currentTab.equals("全部"))
					allPage = 1;
				else if (currentTab.equals("业务"))
					businessPage = 1;
				else if (currentTab.equals("施工"))
					constructionPage = 1;
				else if (currentTab.equals("筛选")) {
					searchPage = 1;
				}
			}

			// org.json drops a key put with a null value, so without a name search the filters
			// object has no "name".
			defaultFilters.put("name", projectNameFilter); // 项目名称
			options.put("per_page", "" + pageSize);
			if (currentTab.equals("全部"))
				options.put("page", "" + allPage);
			else if (currentTab.equals("业务"))
				options.put("page", "" + businessPage);
			else if (currentTab.equals("施工"))
				options.put("page", "" + constructionPage);
			else if (currentTab.equals("筛选"))
				options.put("page", "" + searchPage);
			// 重新判断项目列表标签
			if (title.getText().toString().equals("我的项目")) {
				// "我的项目" sends the logged-in user id, "部门项目" adds type=department to the filters,
				// "公司项目" sends company_id; any other title adds no scope.
				options.put("user_id",
						SessionCache.getInstance()
								.getLoginResult().getUser_id());
			} else if (title.getText().toString().equals("部门项目")) {
				defaultFilters.put("type", "department"); // 部门项目
			} else if (title.getText().toString().equals("公司项目")) {
				options.put("company_id", SessionCache.getInstance()
						.getLoginResult().getCompany_id());
			}
			options.put("filters",defaultFilters);
			// The tab label goes out with the request as currentDisplay.
			options.put("currentDisplay", currentTab);
			if (statusFilter != null) {
				options.put("status", statusFilter);
			}
			if (saleStatusFilter != null) {
				options.put("sale_status", saleStatusFilter);
			}
			// The company id of the logged-in user is also passed as a separate argument, whatever
			// scope is chosen.
			return projectApi.getProjectList(
					SessionCache.getInstance().getLoginResult()
							.getCompany_id(), options);

		}

		protected void onProjectsLoaded(String response) {
			// Dismisses the dialog and stops the indicators before parsing, so they also stop when
			// parsing fails.
			hideLoading();
			try {
				JSONObject result = new JSONObject(response);
				JSONArray projects = result.getJSONArray("projects");
				// Only a full page may have more after it, so only then the load-more footer shows.
				projectList.getFooterView().setVisibility(projects.length() < pageSize ? View.GONE : View.VISIBLE);
				// The full reset runs before the tab's own page++, so after a reset load of "全部"
				// allPage is 2 while the other counters stay 1.
				if (resetPage) {
					allProjects.clear();
					businessProjects.clear();
					constructionProjects.clear();
					searchProjects.clear();
					allPage = 1;
					businessPage = 1;
					constructionPage = 1;
					searchPage = 1;
				}
				if (currentTab.equals("全部")) {
					if (clearExisting)
						allProjects.clear();
					currentList = allProjects;
					allPage++; // 加载更多使用
				} else if (currentTab.equals("业务")) {
					if (clearExisting)
						businessProjects.clear();
					currentList = businessProjects;
					businessPage++; // 加载更多使用
				} else if (currentTab.equals("施工")) {
					if (clearExisting)
						constructionProjects.clear();
					currentList = constructionProjects;
					constructionPage++;
				} else if (currentTab.equals("筛选")) {
					if (clearExisting)
						searchProjects.clear();
					currentList = searchProjects;
					searchPage++;
				}
				// Each project's passed_duration (default 0) is copied under passedDuration, which
				// the adapter reads.
				for (int i = 0; i < projects.length(); i++) {
					JSONObject project = projects.getJSONObject(i);
					int passedDuration = JsonUtils.optInt(project,
							"passed_duration", 0);
					project.put("passedDuration", passedDuration);
					if (currentTab.equals("全部")) {
						if (!containsProject(allProjects, project)) {
							allProjects.addLast(project);
						}
					} else if (currentTab.equals("业务")) {
						if (!containsProject(businessProjects, project)) {
							businessProjects.addLast(project);
						}
					} else if (currentTab.equals("施工")) {
						if (!containsProject(constructionProjects, project)) {
							constructionProjects.addLast(project);
						}
					} else if (currentTab.equals("筛选")) {
						if (!containsProject(searchProjects, project)) {
							searchProjects.addLast(project);
						}
					}
				}
				adapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
				// On a malformed response the lists keep what they had and a toast asks the user
				// to try later.
				DialogUtils.showToast(ChoiceProjectActivity.this, "查询出错,请稍后再试!");
			}

			// The empty view reflects currentList after this load, even when parsing failed.
			if (currentList == null || currentList.size() == 0) {
				emptyView.setVisibility(View.VISIBLE);
			} else {
				emptyView.setVisibility(View.GONE);
			}
		}

		@Override
		protected void onError(HttpResponse<String> response,
				Exception error) {
			hideLoading();
			DialogUtils.handleError(ChoiceProjectActivity.this, error);
		}

	}

	/**
	 * Reads currentList on every call, so it follows whichever tab list is current.
	 */
	class ProjectAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return currentList.size();
		}

		@Override
		public Object getItem(int position) {
			return currentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject project = currentList.get(position);

			// Rows are inflated once and their child views cached in a ProjectViewHolder tag;
			// recycled rows are only rebound.
			if (convertView == null) {
				convertView = LayoutInflater.from(ChoiceProjectActivity.this)
						.inflate(R.layout.listview_project_item_new, parent,
								false);
				CircleProgressBar progressBar = (CircleProgressBar) convertView
						.findViewById(R.id.progress_bar);
				TextView nameText = (TextView) convertView
						.findViewById(R.id.txtProjectName);
				TextView nodeText = (TextView) convertView
						.findViewById(R.id.txtCurrentNode);
				TextView scaleText = (TextView) convertView
						.findViewById(R.id.txtScale);
				ImageView cameraIcon = (ImageView) convertView
						.findViewById(R.id.iv_camera);
				ProjectViewHolder holder = new ProjectViewHolder(progressBar,
						nameText, nodeText, scaleText, cameraIcon);
				convertView.setTag(holder);
			}

			ProjectViewHolder holder = (ProjectViewHolder) convertView.getTag();
			String customerName = JsonUtils.optNonEmptyString(project,
					"customer_name", null);
			// With a customer, the row reads name(customer), such as "A(B)"; a missing name shows
			// "--".
			if (customerName != null) {
				holder.nameText.setText(JsonUtils.optNonEmptyString(project,
						"name", "--")
						+ "(" + customerName + ")");
			} else {
				holder.nameText.setText(JsonUtils.optNonEmptyString(project,
						"name", "--"));
			}
			holder.nodeText.setText(JsonUtils.optNonEmptyString(project,
					"current_node", "--"));
			int passedDuration = JsonUtils.optInt(project, "passedDuration", 0);
			int duration = JsonUtils.optInt(project, "duration", 0);
			// Overdue projects show the day part in red: passedDuration 35 with duration 30 gives
			// a red "第35天" followed by "/共30天".
			if (passedDuration > duration) {
				holder.scaleText.setText(Html
						.fromHtml("<font color='#eb6055'>" + "第"
								+ passedDuration + "天</font>" + "/" + "共"
								+ duration + "天"));
			} else {
				holder.scaleText.setText("第" + passedDuration + "天" + "/" + "共"
						+ duration + "天");
			}
			int status = JsonUtils.optInt(project, "status", 0);
			// Projects in CheckUtils.STATE_6 or STATE_7 get the red node badge; every other status
			// gets the normal one.
			if (status == CheckUtils.STATE_6 || status == CheckUtils.STATE_7)
				holder.nodeText
						.setBackgroundResource(R.drawable.draw_project_status_red_new);
			else
				holder.nodeText
						.setBackgroundResource(R.drawable.draw_project_status_new);

			// done_ratio is parsed as decimal text and rounded, so "66.5" shows 67%; a missing or
			// empty value gives 0.
			int ratio = (int) Math.round(Double.parseDouble(JsonUtils
					.optNonEmptyString(project, "done_ratio", "0")));
			holder.progressBar.setMax(100);
			holder.progressBar.setProgressText(ratio + "%");
			holder.progressBar.setProgress(ratio);

			if (project.has("camera") && !project.isNull("camera")) {
				holder.cameraIcon.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the icon's space, so rows stay aligned.
				holder.cameraIcon.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}

		class ProjectViewHolder {
			public ProjectViewHolder(CircleProgressBar progressBar,
					TextView nameText, TextView nodeText, TextView scaleText,
					ImageView cameraIcon) {
				this.progressBar = progressBar;
				this.nameText = nameText;
				this.nodeText = nodeText;
				this.scaleText = scaleText;
				this.cameraIcon = cameraIcon;
			}

			TextView nameText, nodeText, scaleText;
			CircleProgressBar progressBar;
			ImageView cameraIcon;
		}

	}

}
