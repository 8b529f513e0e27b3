/*
 * Shows the signed-in user's projects as a pull-to-refresh, pageable list split into four tabs
 * (all, business, construction and a search-result tab), each backed by its own row list and page
 * counter. A tab click, refresh or load-more goes through loadProjects, which sets the status and
 * sale-status filters for the tab and starts a ProjectListTask. That task builds the request from
 * the filters, the tab's page counter and the scope named in the title, then appends de-duplicated
 * rows and advances the counter. The adapter always draws whatever list currentProjects points at,
 * so every path that changes rows or switches tabs repoints it and notifies the adapter.
 * Long-press actions pin or unpin a project through StickyTopTask and CancelStickyTopTask, which
 * reorder the shown list locally, while EventBus events and results from ProjectSearchActivity
 * trigger fresh loads.
 */
package com.calbelio.decorationmate.app.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.AddProjectActivity;
import com.calbelio.decorationmate.app.android.activity.ProjectDetailActivity;
import com.calbelio.decorationmate.app.android.activity.ProjectSearchActivity;
import com.calbelio.decorationmate.app.android.controls.CircleProgressBar;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.components.CategoryPopupWindow;
import com.calbelio.decorationmate.app.components.PullToRefreshSwipeMenuListView;
import com.calbelio.decorationmate.app.components.refreshtime.RefreshTimeUtil;
import com.calbelio.decorationmate.app.components.pulltorefresh.listener.PullRefreshListener;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.AppCache;
import com.calbelio.decorationmate.app.util.CheckUtils;
import com.calbelio.decorationmate.app.util.DisplayUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.util.Permissions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * Handles clicks for its own tabs, title and add button and the list's refresh and load-more
 * gestures; the injected views are first used in onActivityCreated.
 */
public class ProjectListFragment extends CachedViewFragment implements View.OnClickListener,PullRefreshListener{

    /**
     * Guards one-time setup in onActivityCreated and is cleared in onDestroy, so a recreated
     * fragment sets up again; it also keeps EventBus registration to one, since EventBus throws
     * when the same subscriber registers twice.
     */
    private boolean initialized;

    @InjectView(R.id.listView)
    private PullToRefreshSwipeMenuListView listView;
    @InjectView(R.id.txtNoneResult)
    private TextView emptyView;
    @InjectView(R.id.abl_appbar)
    private AppBarLayout appBarLayout;
    @InjectView(R.id.title)
    private TextView titleView;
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
    @InjectView(R.id.txtSearch)  //筛选
    private TextView searchTab;
    @InjectView(R.id.btnAdd)
    private Button addButton;

    /**
     * Shown for first loads, title-menu reloads and pin actions; dismissed by stopRefreshing and
     * by the pin tasks' callbacks.
     */
    private LoadingDialog loadingDialog;
    /**
     * At most one instance of each task kind is tracked; starting a new one first cancels the
     * previous one through TaskUtils.
     */
    private ProjectListTask projectListTask;
    private StickyTopTask stickyTopTask;
    private CancelStickyTopTask cancelStickyTopTask;
    private ProjectApi projectService;
    /**
     * Each counter holds the next page to request for its tab: it starts at 1, goes back to 1 when
     * a load clears the list or resets pages, and rises by one after every successful response for
     * that tab.
     */
    private int allPage = 1;
    private int businessPage=1;
    private int constructionPage=1;
    private int searchPage=1;  //筛选
    private int pageSize=10;  //每页数量
    /**
     * Rows are kept per tab, so switching tabs can show the rows already loaded at once, before
     * the new request returns.
     */
    private LinkedList<JSONObject> allProjects = new LinkedList<>();
    private LinkedList<JSONObject> businessProjects = new LinkedList<>();
    private LinkedList<JSONObject> constructionProjects = new LinkedList<>();
    private LinkedList<JSONObject> searchProjects = new LinkedList<>(); //筛选
    private ProjectAdapter adapter = new ProjectAdapter();
    /**
     * An alias of one of the four lists above, never a copy; the adapter, the click handlers and
     * both pin tasks read and edit rows through it.
     */
    private LinkedList<JSONObject> currentProjects = allProjects;
    /**
     * Request filters where null means the key is left out of the request; loadProjects overwrites
     * them for the three fixed tabs, while in the search tab they keep what onActivityResult set.
     */
    private Object statusFilter = "all";
    private String saleStatusFilter = null;
    private String nameFilter = null;
    /**
     * Selects the tab by its label; these exact strings are compared in loadProjects,
     * fetchProjects, handleProjectsResponse and onRefresh, so a new label must be handled in all
     * of them.
     */
    private String currentCategory="全部";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createFragmentView(inflater, container, savedInstanceState, R.layout.fragment_project);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs setup only once per fragment instance: dialog, REST client, views, the first load
        // (clear, reset pages, show dialog) and EventBus registration.
        if (!this.initialized) {
            loadingDialog = new LoadingDialog(getActivity());
            projectService = new ProjectRestClient();
            initViews();
            loadProjects(true, true, true);
            EventBus.getDefault().register(this);
            this.initialized = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        this.initialized = false;
    }

    @Subscribe
    public void onEvent(Event msg){
        // Both events cause the same silent reload: the current tab is cleared and every tab's
        // rows and pages are reset, without the loading dialog.
        if(msg.getName().equals(Event.REFRESH_PROJECT_LIST)){
            loadProjects(true, true, false);
        } else if(msg.getName().equals(Event.REFRESH_SALE_STATUS)){
            loadProjects(true, true, false);
        }
    }

    private void initViews(){
        // setElevation exists only from API 21, so older devices skip it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            appBarLayout.setElevation(0);
        }
        listView.setAdapter(adapter);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setRefreshListener(this);
        // The load-more footer stays hidden until a response returns a full page.
        listView.getFooterView().setVisibility(View.GONE);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long l) {
                // List positions run one ahead of currentProjects, so index - 1 maps the pressed
                // row to its project; position 1 is the first project.
                final JSONObject item = currentProjects.get(index - 1);
                final String[] labels;
                // The menu offers unpin only when sticky_top is true; a missing flag counts as not
                // pinned.
                if (JsonUtils.optBoolean(item, "sticky_top", false)) {
                    labels = new String[]{"取消置顶", "取消"};
                } else {
                    labels = new String[]{"置顶", "取消"};
                }
                new AlertDialog.Builder(getActivity()).setTitle("").setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The action is picked by label text, so these strings must match the
                        // labels built above; 取消 only closes the menu.
                        String label = labels[which];
                        if (label.equals("置顶")) {
                            confirmStickyTop(item);
                        } else if (label.equals("取消置顶")) {
                            confirmCancelStickyTop(item);
                        }
                    }
                }).show();

                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                return true;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                JSONObject projectObject = currentProjects.get(index - 1);
                Intent intent = new Intent(getActivity(), ProjectDetailActivity.class);
                // The project goes to the detail screen as JSON text, together with the current
                // title text.
                intent.putExtra("projectObject", projectObject.toString());
                intent.putExtra("displayCategory", titleView.getText().toString());
                startActivity(intent);
            }
        });
        // Without either project-scope permission the title menu is disabled and its arrow hidden,
        // so requests keep the scope of the initial title.
        if(!Permissions.getInstance().hasPermission(Permissions.showDepartmentProjects) && !Permissions.getInstance().hasPermission(Permissions.showAllProjects)){
            moreImage.setVisibility(View.GONE);
            titleView.setOnClickListener(null);
        } else{
            moreImage.setVisibility(View.VISIBLE);
            titleView.setOnClickListener(this);
            // With company-wide permission the default scope becomes 公司项目, which fetchProjects
            // turns into a company_id parameter.
            if(Permissions.getInstance().hasPermission(Permissions.showAllProjects)){
                this.titleView.setText("公司项目");
            }
        }
        // Adding a project needs both the create permission and a company on the login result.
        if(!Permissions.getInstance().hasPermission(Permissions.createProject)
                || AppCache.getLoginResult().getCompany() == null){
            addButton.setVisibility(View.GONE);
        } else{
            addButton.setVisibility(View.VISIBLE);
        }
        allTab.setOnClickListener(this);
        businessTab.setOnClickListener(this);
        constructionTab.setOnClickListener(this);
        searchTab.setOnClickListener(this);  //筛选
        addButton.setOnClickListener(this);
    }

    private void showCategoryMenu(){
        // The popup is centred under the toolbar: x is half of the screen width left over beside a
        // box of a third of the screen plus 60 px, e.g. on a 1080 px screen the box is 420 and x
        // is 330, and it is lifted by 7 dp.
        CategoryPopupWindow popupWindow = new CategoryPopupWindow(getActivity());
        //设置宽度
        int textWidth = DisplayUtils.getScreenWidth(getActivity())/3+60;
        //计算位移偏移量
        int x = (DisplayUtils.getScreenWidth(getActivity()) - textWidth)/2;
        popupWindow.showAsDropDown(toolbar, x, DisplayUtils.dpToPx(getActivity(), -7));
        popupWindow.setOnProjectItemListener(new CategoryPopupWindow.OnCategorySelectedListener() {
            @Override
            public void onItemSelected(String category) {
                // Any selection reloads from page 1; an unknown label leaves the title, and so the
                // request scope, unchanged.
                if(category.equals("我的项目")){
                    titleView.setText("我的项目");
                } else if(category.equals("部门项目")){
                    titleView.setText("部门项目");
                } else if(category.equals("公司项目")){
                    titleView.setText("公司项目");
                }
                loadProjects(true, true, true);
            }
        });
    }

    /**
     * clearList drops the current tab's rows and restarts its paging, resetPages also empties all
     * four tabs and their counters, and showDialog shows the loading dialog first. The three fixed
     * tabs get preset filters here; for 筛选 no branch matches, so the filters set from the search
     * screen stay in force.
     */
    private void loadProjects(boolean clearList, boolean resetPages, boolean showDialog){
    	if (currentCategory.equals("全部")){
    		statusFilter="all";
        	nameFilter=null;
        	saleStatusFilter=null;
    	}else if (currentCategory.equals("业务")){//业务
    		saleStatusFilter="all";

    		statusFilter=null;
    		nameFilter=null;	
    	}else if (currentCategory.equals("施工")){//施工
    		// The construction filter is a string shaped like query parameters and is put into the
    		// request as the status value unchanged.
    		statusFilter="?status[]=passed&status[]=doing&status[]=stopped";
    		saleStatusFilter=null;
    		nameFilter=null;
    	}
        if(showDialog){
            loadingDialog.show();
        }
        // The previous list request is cancelled before a new one starts, so a quick refresh after
        // a tab click leaves one request tracked.
        TaskUtils.cancelTask(projectListTask);
        projectListTask = null;
        projectListTask = new ProjectListTask();
        // Argument order must match the casts in fetchProjects: category, clearList, resetPages,
        // showDialog.
        projectListTask.execute(currentCategory,clearList, resetPages, showDialog);
    }

    //置顶 showDialog
    private void confirmStickyTop(final JSONObject item){
        // Only the positive button starts StickyTopTask; the project id is sent, or an empty
        // string when the row has none.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("系统提示");
        builder.setMessage("确定对当前项目进行置顶操作吗?");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadingDialog.show();
                TaskUtils.cancelTask(stickyTopTask);
                stickyTopTask = null;
                stickyTopTask = new StickyTopTask();
                stickyTopTask.execute(new String[]{JsonUtils.optNonEmptyString(item, "id", "")});
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    private void confirmCancelStickyTop(final JSONObject item){
        // Same confirmation flow as confirmStickyTop, but it starts CancelStickyTopTask.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("系统提示");
        builder.setMessage("确定对当前项目进行取消置顶操作吗?");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loadingDialog.show();
                TaskUtils.cancelTask(cancelStickyTopTask);
                cancelStickyTopTask = null;
                cancelStickyTopTask = new CancelStickyTopTask();
                cancelStickyTopTask.execute(new String[]{JsonUtils.optNonEmptyString(item, "id", "")});
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRefresh() {
        // In the search tab with no filter chosen there is nothing to query, so the pull gesture
        // is just ended.
        if(currentCategory.equals("筛选")){
            if(this.saleStatusFilter == null && this.nameFilter == null && this.statusFilter == null){
                stopRefreshing();
                return;
            }
        }

        // The current time, formatted as month-day hour:minute in the default locale, is stored
        // through RefreshTimeUtil before reloading.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
        String label = dateFormat.format(new Date());
        RefreshTimeUtil.saveRefreshTime(getActivity(), label);

        // Refresh clears only the current tab and restarts its paging; other tabs keep their rows.
        this.loadProjects(true, false, false);
    }

    @Override
    public void onLoadMore() {
        // Load-more keeps the rows and asks for the page held in the current tab's counter.
        this.loadProjects(false, false, false);
    }

    /**
     * The call arguments are saved as fields while the request is built, so handleProjectsResponse
     * applies the response to the tab that asked for it even if another tab has been chosen since.
     */
    class ProjectListTask extends HttpAsyncTask<Object, String, String>{

        private String category;
        private boolean clearList;
        private boolean resetPages;
        private boolean showDialog;

        @Override
        protected String doRequest(Object... params) throws Exception {
            return fetchProjects(params);
        }

        @Override
        protected void onSuccess(String response) {
            handleProjectsResponse(response);
        }

        /**
         * Builds the list request: a page-size and page pair from the tab's counter, a filters
         * object, the scope from the title, the category label and the status filters, then sends
         * it for the login's company.
         */
        protected String fetchProjects(Object ...params) throws Exception {
            category = (String)params[0];
            clearList = (boolean)params[1];
            resetPages = (boolean)params[2];
            showDialog = (boolean)params[3];
            JSONObject filters = new JSONObject();
            JSONObject requestData = new JSONObject();
            // clearList or resetPages restart the requesting tab at page 1; handleProjectsResponse
            // then moves it on to 2.
            if(clearList || resetPages){
                if(category.equals("全部")){
                    allPage = 1;
                } else if(category.equals("业务")){
                    businessPage = 1;
                } else if(category.equals("施工")){
                    constructionPage = 1;
                }else if(category.equals("筛选")){
                    searchPage = 1;
                }
            }
            // JSONObject.put with a null value removes the key, so without a name filter the
            // filters object has no name entry.
            filters.put("name",nameFilter);
            requestData.put("per_page", "" + pageSize);
            if(category.equals("全部")){
                requestData.put("page", allPage + "");
            } else if(category.equals("业务")){
                requestData.put("page", businessPage + "");
            } else if(category.equals("施工")){
                requestData.put("page", constructionPage + "");
            } else if(category.equals("筛选")){
                requestData.put("page", searchPage + "");
            }
            // Scope comes from the title text: my projects send the user id, department projects
            // add a type filter, company projects send the company id; any other title adds
            // neither.
            if(titleView.getText().toString().equals("我的项目")){
                requestData.put("user_id", SessionCache.getInstance().getLoginResult().getUser_id());
            } else if(titleView.getText().toString().equals("部门项目")){
            	filters.put("type","department");
            } else if(titleView.getText().toString().equals("公司项目")) {
                requestData.put("company_id", SessionCache.getInstance().getLoginResult().getCompany_id());
            }
            requestData.put("filters",filters);
            requestData.put("currentDisplay",category);
            // The status keys are sent only when set, so the business tab sends sale_status and no
            // status.
            if(statusFilter != null){
                requestData.put("status", statusFilter);
            }
            if(saleStatusFilter != null){
                requestData.put("sale_status", saleStatusFilter);
            }
            return projectService.getProjectList(SessionCache.getInstance().getLoginResult().getCompany_id(), requestData);
        }

        /**
         * Ends the refresh state, then parses the response and merges its projects array into the
         * requesting tab's list.
         */
        protected void handleProjectsResponse(String response){
            stopRefreshing();
            try {
                JSONObject projectsResponse = new JSONObject(response);
                JSONArray projects = projectsResponse.getJSONArray("projects");
                // Only a full page may have more after it, so only then the load-more footer shows.
                listView.getFooterView().setVisibility(projects.length() < pageSize ? View.GONE : View.VISIBLE);
                if(resetPages){//重置(包括清空)所有标签页的数据和页码
                    allProjects.clear();
                    businessProjects.clear();
                    constructionProjects.clear();
                    searchProjects.clear();

                    // After this reset the branch below still advances the requesting tab, so its
                    // counter ends at 2 and the others stay at 1.
                    allPage = 1;
                    businessPage = 1;
                    constructionPage = 1;
                    searchPage = 1;
                }
                // The requesting tab's list becomes the shown list here, whichever tab was shown
                // before.
                if(category.equals("全部")){
                    if(clearList){
                        allProjects.clear();
                    }
                    currentProjects = allProjects;
                    allPage++;
                } else if(category.equals("业务")){
                    if(clearList){
                        businessProjects.clear();
                    }
                    currentProjects = businessProjects;
                    businessPage++;
                } else if(category.equals("施工")){
                    if(clearList){
                        constructionProjects.clear();
                    }
                    currentProjects = constructionProjects;
                    constructionPage++;
                }  else if(category.equals("筛选")){
                    if(clearList){
                        searchProjects.clear();
                    }
                    currentProjects = searchProjects;
                    searchPage++;
                }
                for(int i = 0;i < projects.length();i++){
                    // The server's passed_duration is copied under passedDuration, defaulting to
                    // 0; getView reads the day count from that key.
                    JSONObject project = projects.getJSONObject(i);int passedDuration = JsonUtils.optInt(project, "passed_duration", 0);
                    project.put("passedDuration", passedDuration);
                    if(category.equals("全部")){
                        // containsProject compares by id, so a row already in the tab is skipped;
                        // rows lacking an id all compare as empty strings, so only the first of
                        // them is kept.
                        if(!containsProject(allProjects, project)){
                            allProjects.addLast(project);
                        }
                    } else if(category.equals("业务")){
                        if(!containsProject(businessProjects, project)){
                            businessProjects.addLast(project);
                        }
                    } else if(category.equals("施工")){
                        if(!containsProject(constructionProjects, project)){
                            constructionProjects.addLast(project);
                        }
                    } else if(category.equals("筛选")){
                        if(!containsProject(searchProjects, project)){
                            searchProjects.addLast(project);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            } catch (JSONException e){
                // A parse failure stops at the failing step, keeping any clearing or rows already
                // done, and shows a toast.
                e.printStackTrace();
                DialogUtils.showToast(getActivity(), "查询出错,请稍后再试!");
            }
            // Runs after the try block, so the empty view is updated after a parse failure too.
            if(currentProjects == null || currentProjects.size() == 0){
                emptyView.setVisibility(View.VISIBLE);
            } else{
                emptyView.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception ex) {
            // Errors end both pull states and the dialog, then DialogUtils reports the exception.
            stopRefreshing();
            DialogUtils.handleError(getActivity(), ex);
        }
    }

    /**
     * Pins a project on the server, then moves it in the shown list without reloading.
     */
    class StickyTopTask extends HttpAsyncTask<String, Integer, String>{

        private String projectId;

        @Override
        protected String doRequest(String... params) throws Exception {
            // The id is kept for onSuccess to find the row.
            projectId = params[0];
            return projectService.stickProject(projectId);
        }

        @Override
        protected void onSuccess(String s) {
            loadingDialog.dismiss();
            DialogUtils.showToast(getActivity(), "项目置顶成功!");
            // The matching row moves to the head of the shown list flagged as pinned; the loop
            // breaks right after changing the list, since the for-each iterator would throw
            // ConcurrentModificationException on its next step. Only currentProjects changes, so
            // another tab holding the same project keeps its order until reloaded.
            for(JSONObject project : currentProjects){
                if(projectId.equals(JsonUtils.optNonEmptyString(project, "id", ""))){
                    try {
                        currentProjects.remove(project);
                        project.put("sticky_top", true);
                        currentProjects.addFirst(project);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        continue;
                    }
                    break;
                }
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception ex) {
            loadingDialog.dismiss();
            DialogUtils.handleError(getActivity(), ex);
        }
    }

    /**
     * Unpins a project on the server, then moves it locally to just after the pinned rows.
     */
    class CancelStickyTopTask extends HttpAsyncTask<String, Integer, String>{

        private String projectId;

        @Override
        protected String doRequest(String... params) throws Exception {
            projectId = params[0];
            return projectService.removeTopProject(projectId);
        }

        @Override
        protected void onSuccess(String s) {
            loadingDialog.dismiss();
            DialogUtils.showToast(getActivity(), "取消置顶成功!");
            // With several rows the project is removed and reinserted before the first unpinned
            // row; if no row matches the id, nothing moves.
            if(currentProjects.size() > 1) {
                JSONObject stickyProject = null;
                Iterator<JSONObject> iter = currentProjects.iterator();
                while (iter.hasNext()) {
                    JSONObject project = iter.next();
                    if (projectId.equals(JsonUtils.optNonEmptyString(project, "id", ""))) {
                        iter.remove();
                        stickyProject = project;
                        break;
                    }
                }
                // index counts the pinned rows passed; e.g. [A*, B*, C, D] with A unpinned becomes
                // [B*, C, D], the loop stops at C with index 1, giving [B*, A, C, D].
                int index = 0;
                Iterator<JSONObject> iter1 = currentProjects.iterator();
                while (stickyProject != null && iter1.hasNext()) {
                    JSONObject project = iter1.next();
                    if (!JsonUtils.optBoolean(project, "sticky_top", false)) {
                        try {
                            stickyProject.put("sticky_top", false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The loop breaks right after inserting, so the iterator is not advanced
                        // over a changed list.
                        currentProjects.add(index, stickyProject);
                        break;
                    }
                    index++;
                }
                // 其余项目都已置顶时放到列表末尾
                if (stickyProject != null && index == currentProjects.size()) {
                    // index equals the size only when every remaining row was pinned; e.g. [A*,
                    // B*] with A unpinned leaves [B*], index 1, and A goes last.
                    try {
                        stickyProject.put("sticky_top", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    currentProjects.addLast(stickyProject);
                }
            } else if(currentProjects.size() == 1
                    && projectId.equals(JsonUtils.optNonEmptyString(currentProjects.get(0), "id", ""))){
                // With a single matching row, only the flag is cleared, because position does not
                // matter.
                JSONObject stickyProject = currentProjects.get(0);
                try {
                    stickyProject.put("sticky_top", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception ex) {
            loadingDialog.dismiss();
            DialogUtils.handleError(getActivity(), ex);
        }
    }

    /**
     * Matches by id, missing ids read as empty strings; it scans the whole list, so each check
     * grows with the rows already loaded.
     */
    private boolean containsProject(List<JSONObject> items, JSONObject item){
        String id = JsonUtils.optNonEmptyString(item, "id", "");
        for(JSONObject project : items){
            String projectId = JsonUtils.optNonEmptyString(project, "id", "");
            if(projectId.equals(id)){
                return true;
            }
        }
        return false;
    }

    /**
     * Reads currentProjects on every call, so the list it draws changes as soon as that field is
     * repointed and notifyDataSetChanged runs.
     */
    class ProjectAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return currentProjects.size();
        }

        @Override
        public Object getItem(int index) {
            return currentProjects.get(index);
        }

        @Override
        public long getItemId(int i) {
            // The row id is the position, not a project id.
            return i;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup viewGroup) {
            JSONObject projectObject = currentProjects.get(index);
            // A new row view looks up its children once and keeps them in a ViewHolder tag;
            // recycled rows reuse that tag.
            if(convertView == null){
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                convertView = inflater.inflate(R.layout.listview_project_item_new, viewGroup, false);
                CircleProgressBar progressBar = (CircleProgressBar) convertView.findViewById(R.id.progress_bar);
                TextView txtProjectName = (TextView) convertView.findViewById(R.id.txtProjectName);
                TextView txtCurrentNode = (TextView)convertView.findViewById(R.id.txtCurrentNode);
                TextView txtScale = (TextView)convertView.findViewById(R.id.txtScale);
                ImageView cameraImage = (ImageView) convertView.findViewById(R.id.iv_camera);
                convertView.setTag(new ViewHolder(progressBar, txtProjectName, txtCurrentNode, txtScale, cameraImage));
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // The customer name, when present and non-empty, is shown in brackets after the
            // project name; a missing name shows --.
            String customerName = JsonUtils.optNonEmptyString(projectObject, "customer_name", null);
            if(customerName != null){
                holder.nameText.setText(JsonUtils.optNonEmptyString(projectObject, "name", "--")+"("+customerName+")");
            } else {

                holder.nameText.setText(JsonUtils.optNonEmptyString(projectObject, "name", "--"));
            }
            holder.nodeText.setText(JsonUtils.optNonEmptyString(projectObject, "current_node", "--"));
            // Days passed past the planned duration show the day part in red, e.g. day 45 of 40
            // gives a red 第45天 followed by /共40天; day 30 of 40 is plain text.
            int day = JsonUtils.optInt(projectObject, "passedDuration", 0);
            int duration = JsonUtils.optInt(projectObject, "duration", 0);
            if(day > duration){
                holder.durationText.setText(Html.fromHtml("<font color='#eb6055'>第"+day+"天</font>/共"+duration+"天"));
            } else {
                holder.durationText.setText("第"+day+"天/共"+duration+"天");
            }
            int currentNodeStatus=JsonUtils.optInt(projectObject,"status",0);
            // Statuses equal to CheckUtils.STATE_6 or STATE_7 get the red node background; others
            // get the normal one.
            if (currentNodeStatus==CheckUtils.STATE_6||currentNodeStatus==CheckUtils.STATE_7){
                holder.nodeText.setBackgroundResource(R.drawable.draw_project_status_red_new);
            }else {
                holder.nodeText.setBackgroundResource(R.drawable.draw_project_status_new);
            }
            // done_ratio is read as text and rounded to a whole percent, e.g. 62.5 becomes 63; a
            // missing value gives 0.
            int doneRation = (int)Math.round(Double.parseDouble(JsonUtils.optNonEmptyString(projectObject, "done_ratio", "0")));
            holder.progressBar.setMax(100);
            holder.progressBar.setProgressText(doneRation + "%");
            holder.progressBar.setProgress(doneRation);
            // INVISIBLE rather than GONE keeps the icon's space, so rows line up with or without a
            // camera.
            if(projectObject.has("camera") && !projectObject.isNull("camera")){
                holder.cameraIcon.setVisibility(View.VISIBLE);
            } else{
                holder.cameraIcon.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }

        /**
         * Caches one row's child views so getView sets their contents without searching the layout
         * again.
         */
        class ViewHolder{
            CircleProgressBar progressBar;
            TextView nameText;
            TextView nodeText;
            TextView durationText;
            ImageView cameraIcon;
            public ViewHolder(CircleProgressBar progressBar, TextView txtProjectName, TextView txtCurrentNode, TextView txtScale, ImageView cameraImage){
                this.progressBar = progressBar;
                this.nameText = txtProjectName;
                this.nodeText = txtCurrentNode;
                this.durationText = txtScale;
                this.cameraIcon = cameraImage;
            }
        }
    }

    /**
     * Shared by both list-task callbacks: dismisses the dialog and ends both the refresh and
     * load-more states.
     */
    private void stopRefreshing(){
        loadingDialog.dismiss();
        this.listView.stopRefresh();
        this.listView.stopLoadMore();
    }

    @Override
    public void onClick(View view) {
        if(view == this.titleView){
            showCategoryMenu();
        } else if(view == allTab){
            highlightTab(allTab);
            currentCategory = "全部";
            // The tab's next page is requested first, and its cached rows are shown at once while
            // the request runs; handleProjectsResponse points the list at the same tab again when
            // it returns.
            loadProjects(false, false, false);
            currentProjects = allProjects;
            adapter.notifyDataSetChanged();
        } else if(view == businessTab){
            highlightTab(businessTab);
            currentCategory = "业务";
            loadProjects(false, false, false);
            currentProjects = businessProjects;
            adapter.notifyDataSetChanged();
        } else if(view == constructionTab){
            highlightTab(constructionTab);
            currentCategory = "施工";
            loadProjects(false, false, false);
            currentProjects = constructionProjects;
            adapter.notifyDataSetChanged();
        } else if(view == searchTab) {
            highlightTab(searchTab);
            // The previous filters are cleared and the search list emptied, so the tab shows
            // nothing until the search screen returns a choice.
            currentCategory="筛选";
            //这种情况下要把第一次默认查询的条件清空
        	saleStatusFilter=null;
        	nameFilter=null;
        	statusFilter=null;

        	//清空searchProjects 的查询结果
        	Intent intent = new Intent(getActivity(), ProjectSearchActivity.class);
            // Request code 1 is what onActivityResult checks for.
            startActivityForResult(intent,1);
            searchProjects.clear();
            currentProjects = searchProjects;
            adapter.notifyDataSetChanged();

        } else if(view == addButton){
            Intent intent = new Intent(getActivity(), AddProjectActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Every child of the layTxt bar is cast to TextView, so the bar must contain only tabs; the
     * chosen tab turns blue and the rest gray.
     */
    private void highlightTab(TextView currentTab){
        LinearLayout barLayout = (LinearLayout)getActivity().findViewById(R.id.layTxt);
        int count = barLayout.getChildCount();
        for(int i = 0;i < count;i++){
            TextView tab = (TextView) barLayout.getChildAt(i);
            if(tab == currentTab){
                tab.setTextColor(getResources().getColor(R.color.DEFAULT_BLUE_NORMAL));
            } else{
                tab.setTextColor(getResources().getColor(R.color.DEFAULT_GRAY));
            }
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
        case 1:
        	// Cancelling the search screen keeps the cleared filters and the empty list.
        	if (resultCode!=getActivity().RESULT_OK){
        		return;
        	}
        	// A project name takes precedence: it searches by name with all statuses and no
        	// sale-status filter.
        	this.nameFilter=data.getStringExtra("projectName");
        	if (nameFilter!=null){
        		statusFilter="all";
                saleStatusFilter=null;
                //execute task
                this.loadProjects(true, false, false);
        	}else{
        		// Otherwise the result is a status object: the value draft switches to filtering
        		// by its sale_status, and any other value becomes the status filter.
        		String statusObject=data.getStringExtra("statusObject");
            	JSONObject status;
    			try {
    				status = new JSONObject(statusObject);	
                	String value=status.getString("value");
                	if (value.equals("draft")){
                        this.statusFilter=null;
                        this.nameFilter=null;
                        this.saleStatusFilter=status.getString("sale_status");
                    }else{
                        this.saleStatusFilter=null;
                        this.nameFilter=null;
                        this.statusFilter=value;
                    }
                	//execute task
                	this.loadProjects(true, false, false);
				} catch (JSONException e) {
					// A status object that fails to parse is logged and no reload starts.
					e.printStackTrace();
				}

        	}
            break;
        }
    }
    
}
