/*
 * Loads a company's organization tree and employee list over HTTP and shows it as a stack of
 * OrgView pages inside a FrameLayout, with a tab bar that mirrors the stack. The Status extra
 * picks one mode: browsing, admin editing, or picking one or several departments or employees.
 * onCreate reads the extras and wires the clicks, then LoadOrgTask fetches the tree, assigns
 * employees to departments, marks preselected ids and pushes the root page. In admin mode the
 * activity listens on EventBus, so the static post* methods called from edit screens patch rootOrg
 * and allEmployees in place. Picks are returned through setResult with codes 1 to 4, followed by
 * finish.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.android.controls.org.OrgPickerController;
import com.calbelio.decorationmate.app.android.controls.org.OrgTabBar;
import com.calbelio.decorationmate.app.android.controls.org.OrgTabButton;
import com.calbelio.decorationmate.app.android.views.OrgSearchView;
import com.calbelio.decorationmate.app.android.views.OrgSelectedView;
import com.calbelio.decorationmate.app.android.views.OrgView;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.CompanyApi;
import com.calbelio.decorationmate.app.restful.model.Employee;
import com.calbelio.decorationmate.app.restful.model.OrgInfo;
import com.calbelio.decorationmate.app.util.AppCache;
import com.calbelio.decorationmate.app.util.PinYinUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;
import roboguice.util.Strings;

public class OrgManagerActivity extends ToolBarActivity implements View.OnClickListener, OrgPickerController,
        OrgView.DepartmentSelectListener, OrgView.EmployeeSelectListener {

    /**
     * When the extra is absent this stays false, and the done button is disabled whenever nothing
     * is checked; when true, an empty selection can still be confirmed.
     */
    @InjectExtra(value = "optionalCheck", optional = true)
    private boolean optionalCheck;

    /**
     * The page stack: child 0 is the root department and the last child is the page on screen.
     * Several methods cast the last child to OrgView and read its OrgInfo as the current
     * department.
     */
    @InjectView(R.id.layout_org_views)
    private FrameLayout orgViewContainer;
    @InjectView(R.id.tb_org)
    private OrgTabBar orgTabBar;

    @InjectView(R.id.ll_top)
    private LinearLayout topLayout;
    @InjectView(R.id.ll_admin_bottom)
    private LinearLayout adminBottomLayout;
    @InjectView(R.id.ll_select_bottom)
    private LinearLayout selectBottomLayout;

    @InjectView(R.id.rl_add_employee)
    private View addEmployeeView;
    @InjectView(R.id.rl_add_department)
    private View addDepartmentView;
    @InjectView(R.id.rl_department_setting)
    private View departmentSettingView;

    @InjectView(R.id.btn_check_all)
    private Button checkAllButton;
    @InjectView(R.id.btn_done_mulitple)
    private Button doneButton;
    @InjectView(R.id.tv_selected_text)
    private TextView selectedTextView;

    @InjectView(R.id.btn_search)
    private Button searchButton;

    /**
     * Shared by every push and pop; popOrgView installs a new listener on hideAnimation each time
     * it runs.
     */
    private Animation showAnimation;
    private Animation hideAnimation;

    @Inject
    private CompanyApi orgService;
    private LoadingDialog loadingDialog;
    /**
     * Set once in onCreate from the "status" extra, and Status_Browser when that extra is missing.
     * Every mode predicate below reads it.
     */
    private Status status;

    /**
     * Null until LoadOrgTask succeeds. In single-org mode it is a wrapper node with no id whose
     * only child is the loaded tree. The event handlers and lookups all start their walks here.
     */
    private OrgInfo rootOrg;
    /**
     * Filled only outside the two org-selection modes. It holds the same Employee instances that
     * distributeEmployees places into the department user lists, so changing one found here also
     * changes the tree.
     */
    private List<Employee> allEmployees;

    /**
     * Result of the last refreshOrgSelection; finishWithResult returns it in multiple-org mode.
     */
    private List<OrgInfo> selectedOrgs;
    /**
     * Rebuilt by refreshUserSelection under the keys "orgs" and "users"; returned as a whole in
     * multiple-user mode.
     */
    private Map<String, List> selectedUsersMap;

    /**
     * Preselected ids from the intent; either may be null. They are read only while the tree
     * loads, by markOrgChecked and markEmployeeChecked.
     */
    private List<String> checkedOrgIds;
    private List<String> checkedUserIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_org_manager);
        initToolBar();

        // An empty or missing title falls back to the default organization title.
        String title = getIntent().getStringExtra("title");
        if (TextUtils.isEmpty(title)) {
            setTitle("组织架构");
        } else {
            setTitle(title);
        }
        status = (Status) getIntent().getSerializableExtra("status");
        if (status == null) {
            status = Status.Status_Browser;
        }

        // Unchecked casts of serializable extras; each is null when its extra was not supplied.
        checkedOrgIds = ((List<String>) getIntent().getSerializableExtra("checkedOrgs"));
        checkedUserIds = ((List<String>) getIntent().getSerializableExtra("checkedUsers"));

        loadingDialog = new LoadingDialog(this);

        orgTabBar.setClickListener(this);

        checkAllButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        selectedTextView.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        departmentSettingView.setOnClickListener(this);
        addDepartmentView.setOnClickListener(this);
        addEmployeeView.setOnClickListener(this);

        // Animations must exist before the first pushOrgView, and both layout updates read status,
        // which is already set above.
        initAnimations();
        updateTopLayout();
        updateBottomLayout();

        // Asynchronous: rootOrg and allEmployees stay null until LoadOrgTask.onSuccess runs.
        loadOrgTree();

        // onDestroy unregisters under the same isAdmin() condition, so the two checks must stay in
        // step.
        if (isAdmin()) {
            registerBus();
        }
    }

    private void registerBus() {
        EventBus.getDefault().register(this);
    }

    /**
     * Dispatches on the event name; unknown names are ignored. Events arrive only while an
     * admin-mode instance is registered.
     */
    @Subscribe
    public void onEvent(Event event) {
        if (Event.ORG_MANAGER_ADD_ORG.equals(event.getName())) {
            handleOrgAdded(event);
        } else if (Event.ORG_MANAGER_EDIT_ORG.equals(event.getName())) {
            handleOrgUpdated(event);
        } else if (Event.ORG_MANAGER_REMOVE_ORG.equals(event.getName())) {
            handleOrgDeleted(event);
        } else if (Event.ORG_MANAGER_ADD_USER.equals(event.getName())) {
            handleEmployeeAdded(event);
        } else if (Event.ORG_MANAGER_EDIT_USER.equals(event.getName())) {
            handleEmployeeUpdated(event);
        } else if (Event.ORG_MANAGER_REMOVE_USER.equals(event.getName())) {
            handleEmployeeDeleted(event);
        }
    }

    /**
     * The owning department and the cached instance are both looked up by id, and that cached
     * instance is the one removed from the department list and from allEmployees.
     */
    private void handleEmployeeDeleted(Event event) {
        Employee employee = (Employee) event.getData();
        OrgInfo parentOrg = findOrgByEmployeeId(rootOrg, employee.getId());
        Employee oldEmp = findEmployeeById(employee.getId());

        parentOrg.getUserList().remove(oldEmp);
        allEmployees.remove(oldEmp);
        OrgView.postReload();
    }

    /**
     * Name, gender and mobile number are always copied onto the cached instance; the role and the
     * department are copied only when the event carries them.
     */
    private void handleEmployeeUpdated(Event event) {
        Employee employee = (Employee) event.getData();
        Employee target = findEmployeeById(employee.getId());

        target.setName(employee.getName());
        target.setGender(employee.getGender());
        target.setMobileNumber(employee.getMobileNumber());

        //说明是编辑员工
        if (!Strings.isEmpty(employee.getRole())) {
            target.setRole(employee.getRole());
        }

        //说明是更换部门
        if (!Strings.isEmpty(employee.getDepartmentId())) {
            // The old department is found through target's current departmentId, which is why
            // setDepartmentId runs only after the move. Setting it first would look up the new
            // department twice.
            OrgInfo oldOrg = findOrgById(rootOrg, target.getDepartmentId());
            oldOrg.getUserList().remove(target);

            OrgInfo newOrg = findOrgById(rootOrg, employee.getDepartmentId());
            newOrg.getUserList().add(target);

            target.setDepartmentId(employee.getDepartmentId());
            target.setDepartment(employee.getDepartment());
        }

        OrgView.postReload();
    }

    /**
     * Event data is an Object[] of {new Employee, parent OrgInfo}. Pinyin is filled here just as
     * distributeEmployees does for loaded employees, and the employee goes into both the
     * department list and the flat list.
     */
    private void handleEmployeeAdded(Event event) {
        Object[] attachedParams = (Object[]) event.getData();
        Employee employee = (Employee) attachedParams[0];
        String parentOrgId = ((OrgInfo) attachedParams[1]).getId();

        OrgInfo newOrg = findOrgById(rootOrg, parentOrgId);
        fillPinYin(employee);
        newOrg.getUserList().add(employee);
        allEmployees.add(employee);

        OrgView.postReload();
    }

    /**
     * The parent and the node are both located by id in the cached tree, then the node is
     * unlinked. popOrgView(false) then drops the top page at once, and it keeps the root page when
     * that is the only one.
     */
    private void handleOrgDeleted(Event event) {
        OrgInfo deletedOrg = (OrgInfo) event.getData();
        OrgInfo parentOrg = findParentOrg(rootOrg, deletedOrg);
        OrgInfo child = findOrgById(rootOrg, deletedOrg.getId());

        parentOrg.getChildren().remove(child);

        OrgView.postReload();
        popOrgView(false);
    }

    /**
     * Event data is an Object[] of {new OrgInfo, parent OrgInfo}; the new node is appended to the
     * cached parent found by id.
     */
    private void handleOrgAdded(Event event) {
        Object[] attachedParams = (Object[]) event.getData();
        OrgInfo newOrg = (OrgInfo) attachedParams[0];
        String parentOrgId = ((OrgInfo) attachedParams[1]).getId();

        OrgInfo parent = findOrgById(rootOrg, parentOrgId);
        parent.getChildren().add(newOrg);

        OrgView.postReload();
    }

    /**
     * Name and description are copied onto the existing node; when the parent changes, that node
     * moves under the new parent with its children and users.
     */
    private void handleOrgUpdated(Event event) {
        Object[] attachedParams = (Object[]) event.getData();
        OrgInfo newOrg = (OrgInfo) attachedParams[0];
        OrgInfo parentOrg = (OrgInfo) attachedParams[1];

        OrgInfo target = findOrgById(rootOrg, newOrg.getId());
        target.setName(newOrg.getName());
        target.setDescription(newOrg.getDescription());

        // The old parent is read before any move, by searching the tree for the edited id.
        // postReload is sent only when the node changed parents, while postRefresh always runs.
        OrgInfo oldParentOrg = findParentOrg(rootOrg, newOrg);
        String oldParentId = oldParentOrg.getId();
        String newParentId = parentOrg.getId();
        if (!oldParentId.equals(newParentId)) {
            OrgInfo oldParent = findOrgById(rootOrg, oldParentId);
            oldParent.getChildren().remove(target);

            OrgInfo newParent = findOrgById(rootOrg, newParentId);
            newParent.getChildren().add(target);

            OrgView.postReload();
        }

        OrgView.postRefresh();

        // The tab bar is rebuilt from the pages so that it reflects the new name.
        refreshTabBar();
    }

    /**
     * Preorder depth-first search by id that returns the first match. It returns null for a null
     * root, an empty id, or no match. Example: root R with child A and grandchild B, lookup "B": R
     * fails, A fails, then recursion into B matches.
     */
    private OrgInfo findOrgById(OrgInfo rootOrg, String orgId) {
        OrgInfo target = null;
        if (rootOrg != null && !TextUtils.isEmpty(orgId)) {
            if (orgId.equals(rootOrg.getId())) {
                target = rootOrg;
            } else {
                for (OrgInfo child : rootOrg.getChildren()) {
                    target = findOrgById(child, orgId);
                    if (target != null) {
                        break;
                    }
                }
            }
        }
        return target;
    }

    /**
     * Linear scan of the flat list; returns null for an empty id or when no employee matches.
     */
    private Employee findEmployeeById(String id) {
        if (!Strings.isEmpty(id)) {
            for (Employee e : allEmployees) {
                if (id.equals(e.getId())) {
                    return e;
                }
            }
        }
        return null;
    }

    //将其他页面的修改事件同步到当前对象
    public static void postOrgAdded(Object attachedParams) {
        Event event = new Event(Event.ORG_MANAGER_ADD_ORG);
        event.setData(attachedParams);
        EventBus.getDefault().post(event);
    }

    public static void postOrgUpdated(Object attachedParams) {
        Event event = new Event(Event.ORG_MANAGER_EDIT_ORG);
        event.setData(attachedParams);
        EventBus.getDefault().post(event);
    }

    public static void postOrgDeleted(OrgInfo orgInfo) {
        Event event = new Event(Event.ORG_MANAGER_REMOVE_ORG);
        event.setData(orgInfo);
        EventBus.getDefault().post(event);
    }

    public static void postEmployeeAdded(Object attachedParams) {
        Event event = new Event(Event.ORG_MANAGER_ADD_USER);
        event.setData(attachedParams);
        EventBus.getDefault().post(event);
    }

    public static void postEmployeeUpdated(Employee employee) {
        Event event = new Event(Event.ORG_MANAGER_EDIT_USER);
        event.setData(employee);
        EventBus.getDefault().post(event);
    }

    public static void postEmployeeDeleted(Employee employee) {
        Event event = new Event(Event.ORG_MANAGER_REMOVE_USER);
        event.setData(employee);
        EventBus.getDefault().post(event);
    }

    @Override
    protected void onDestroy() {
        if (isAdmin()) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Both org-selection modes hide the top area; every other mode leaves it as inflated.
     */
    private void updateTopLayout() {
        if (isMultipleOrg() || isSingleOrg()) {
            topLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Admin mode shows the admin bar and the two multi-select modes show the selection bar. Browse
     * and single-select modes get neither bar.
     */
    private void updateBottomLayout() {
        if (isAdmin()) {
            adminBottomLayout.setVisibility(View.VISIBLE);
        } else if (isMultipleOrg() || isMultipleUser()) {//屏蔽单选
            selectBottomLayout.setVisibility(View.VISIBLE);
            updateSelectionHint();
        }
    }

    /**
     * Show: the page starts one own width to the right and slides to 0; fillAfter keeps it at its
     * end position. Hide: it slides from 0 to one full parent width right, with fillBefore. Both
     * take 300 ms.
     */
    private void initAnimations() {
        showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_PARENT, 0);
        showAnimation.setDuration(300);
        showAnimation.setFillAfter(true);
        showAnimation.setFillEnabled(true);

        hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_PARENT, 1,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_PARENT, 0);
        hideAnimation.setDuration(300);
        hideAnimation.setFillBefore(true);
        hideAnimation.setFillEnabled(true);
    }

    @Override
    public void onClick(View v) {
        // Tab buttons are recognized by type because the tab bar creates them; the other views are
        // matched by identity.
        if (v instanceof OrgTabButton) {
            onOrgTabClicked((OrgTabButton) v);
        } else if (v == checkAllButton) {
            toggleCheckAll(checkAllButton);
        } else if (v == doneButton) {
            finishWithResult();
        } else if (v == selectedTextView) {
            openSelectedView();
        } else if (v == searchButton) {
            openSearch();
        } else if (v == addDepartmentView) {
            openAddOrg();
        } else if (v == departmentSettingView) {
            openEditOrg();
        } else if (v == addEmployeeView) {
            openAddUser();
        }
    }

    private void openAddUser() {
        // The page on top gives the department that becomes the new employee's parent.
        int lastViewIndex = orgViewContainer.getChildCount() - 1;
        OrgView orgView = (OrgView) orgViewContainer.getChildAt(lastViewIndex);
        OrgInfo parentOrg = orgView.getOrgInfo();
        Intent intent = new Intent(this, AddUserActivity.class);
        intent.putExtra("selectedOrg", parentOrg);
        startActivity(intent);
    }

    private void openSearch() {
        new OrgSearchView(this, this).show();
    }

    /**
     * Pages above the tapped one are collected top first and reversed, then all but the topmost
     * are removed at once and the topmost slides away. Example: pages [R, A, B, C], tap A gives
     * [C, B], reversed to [B, C]; B is removed, then C animates out, leaving [R, A]. Tapping the
     * top page collects nothing and does nothing.
     */
    private void onOrgTabClicked(OrgTabButton button) {
        OrgView orgView = button.getView();
        int childCount = orgViewContainer.getChildCount();
        List<OrgView> orgViewList = new ArrayList<>();
        for (int i = childCount - 1; i >= 0; i--) {
            OrgView view = (OrgView) orgViewContainer.getChildAt(i);
            if (view == orgView) {
                break;
            } else {
                orgViewList.add(view);
            }
        }

        if (orgViewList.size() != 1) {
            Collections.reverse(orgViewList);
            //noinspection Convert2streamapi
            for (int i = 0; i < orgViewList.size(); i++) {
                if (i == orgViewList.size() - 1) {
                    popOrgView(true);
                    return;
                }
                orgViewContainer.removeView(orgViewList.get(i));
            }
        } else {
            popOrgView(true);
        }
    }

    /**
     * The root page is never popped. With animation, removal waits for onAnimationEnd, so the tab
     * bar and the buttons update only after the slide finishes.
     */
    private void popOrgView(boolean isAni) {
        if (orgViewContainer.getChildCount() > 1) {
            final OrgView orgView = (OrgView) orgViewContainer.getChildAt(orgViewContainer.getChildCount() - 1);
            if (!isAni) {
                orgViewContainer.removeView(orgView);
                refreshTabBar();
                updateActionButtons();
            } else {
                hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        orgViewContainer.removeView(orgView);
                        refreshTabBar();
                        updateActionButtons();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                orgView.startAnimation(hideAnimation);
            }
        }
    }

    /**
     * The new page fills the container and goes on top. The tab bar and the buttons update at
     * once, before the slide-in starts.
     */
    private void pushOrgView(boolean isAni, OrgInfo orgInfo) {
        OrgView orgView = new OrgView(this);
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        orgView.setLayoutParams(frameLayoutParams);
        orgView.setOrgInfo(orgInfo);
        orgViewContainer.addView(orgView);
        orgView.setDepartmentSelectListener(this);
        orgView.setEmployeeSelectListener(this);

        refreshTabBar();
        updateActionButtons();
        if (isAni) {
            orgView.startAnimation(showAnimation);
        }
    }

    private void openAddOrg() {
        int lastViewIndex = orgViewContainer.getChildCount() - 1;
        OrgView orgView = (OrgView) orgViewContainer.getChildAt(lastViewIndex);
        OrgInfo parentOrg = orgView.getOrgInfo();
        Intent intent = new Intent(this, AddOrgViewActivity.class);
        intent.putExtra("parentOrg", parentOrg);
        startActivity(intent);
    }

    /**
     * The parent comes from a tree search. For the root page it would be null, but
     * updateDeptSettingVisibility hides this entry while only the root page is shown.
     */
    private void openEditOrg() {
        int lastViewIndex = orgViewContainer.getChildCount() - 1;
        OrgView orgView = (OrgView) orgViewContainer.getChildAt(lastViewIndex);
        OrgInfo currentOrg = orgView.getOrgInfo();
        OrgInfo parentOrg = findParentOrg(rootOrg, currentOrg);

        Intent intent = new Intent(this, EditOrgViewActivity.class);
        intent.putExtra("parentOrg", parentOrg);
        intent.putExtra("currentOrg", currentOrg);

        startActivity(intent);
    }

    /**
     * Depth-first search for the node that has a direct child with childOrg's id. It returns null
     * when childOrg is the root or absent. Example: R has child A and A has child B; for B, R's
     * child A doesn't match, recursion into A finds B and returns A.
     */
    private OrgInfo findParentOrg(OrgInfo org, OrgInfo childOrg) {
        OrgInfo parentOrg = null;
        if (org != null && childOrg != null) {
            String orgId = childOrg.getId();
            for (OrgInfo orgInfo : org.getChildren()) {
                if (orgId.equals(orgInfo.getId())) {
                    return org;
                } else {
                    parentOrg = findParentOrg(orgInfo, childOrg);
                    if (parentOrg != null) {
                        return parentOrg;
                    }
                }
            }
        }
        return parentOrg;
    }

    /**
     * The org's own user list is checked before its subtree, so the first department that lists
     * the id wins.
     */
    private OrgInfo findOrgByEmployeeId(OrgInfo org, String userId) {
        if (null != org && !Strings.isEmpty(userId)) {
            for (Employee employee : org.getUserList()) {
                if (userId.equals(employee.getId())) {
                    return org;
                }
            }
            OrgInfo targetOrg = null;
            for (OrgInfo orgInfo : org.getChildren()) {
                targetOrg = findOrgByEmployeeId(orgInfo, userId);
                if (targetOrg != null) {
                    break;
                }
            }
            return targetOrg;
        }
        return null;
    }

    private void refreshTabBar() {
        orgTabBar.populate(orgViewContainer);
    }

    private void loadOrgTree() {
        // Runs LoadOrgTask through the loading dialog with an empty parameter array.
        loadingDialog.executeTask(new LoadOrgTask(), new String[0]);
    }

    @Override
    public void onDepartmentSelected(OrgInfo orgInfo) {
        pushOrgView(true, orgInfo);
    }

    public boolean isAdmin() {
        return status == Status.Status_Admin;
    }

    public boolean isBrowser() {
        return status == Status.Status_Browser;
    }

    public boolean isMultipleOrg() {
        return status == Status.Status_MultipleOrg;
    }

    public boolean isSingleOrg() {
        return status == Status.Status_SingleOrg;
    }

    public boolean isMultipleUser() {
        return status == Status.Status_MultipleUser;
    }

    public boolean isSingleUser() {
        return status == Status.Status_SingleUser;
    }

    /**
     * Admin counts as browse mode but not as view-only. Single-user mode is both single-select and
     * single-employee-select.
     */
    @Override
    public boolean isBrowseMode() {
        return isBrowser() || isAdmin();
    }

    @Override
    public boolean isViewOnlyMode() {
        return isBrowser();
    }

    @Override
    public boolean isMultiSelectMode() {
        return isMultipleOrg() || isMultipleUser();
    }

    @Override
    public boolean isSingleSelectMode() {
        return isSingleUser();
    }

    @Override
    public boolean isDepartmentSelectMode() {
        return isSingleOrg() || isMultipleOrg();
    }

    @Override
    public boolean isSingleEmployeeSelectMode() {
        return isSingleUser();
    }

    @Override
    public void openDepartment(OrgInfo department) {
        onDepartmentSelected(department);
    }

    /**
     * In single-org mode a check is a final pick that returns at once; every other mode recounts
     * the selection.
     */
    @Override
    public void onDepartmentCheckChanged(OrgInfo department, boolean checked) {
        if (isSingleOrg()) {
            returnSelectedOrg(department);
        } else {
            onOrgChecked(department, checked);
        }
    }

    @Override
    public void setOrgChecked(OrgInfo org, boolean checked) {
        onOrgChecked(org, checked);
    }

    @Override
    public void setEmployeeChecked(Employee employee, boolean checked) {
        onEmployeeChecked(employee, checked);
    }

    @Override
    public void selectSingleEmployee(Employee employee) {
        returnSelectedUser(employee);
    }

    /**
     * Called after every push and pop: admin mode updates the department-setting entry, and the
     * multi-select modes call updateSelectionState.
     */
    private void updateActionButtons() {
        if (isAdmin()) {
            updateDeptSettingVisibility();
        } else if (isMultipleOrg() || isMultipleUser()) {
            updateSelectionState();
        }
    }

    private void updateSelectionState() {
    }

    /**
     * The department-setting entry appears only while a department page sits above the root.
     */
    private void updateDeptSettingVisibility() {
        if (orgViewContainer.getChildCount() > 1) {
            departmentSettingView.setVisibility(View.VISIBLE);
        } else {
            departmentSettingView.setVisibility(View.GONE);
        }
    }

    /**
     * The prompt shown when nothing is selected depends on the mode; other modes leave the text
     * unchanged.
     */
    private void updateSelectionHint() {
        if (isMultipleUser()) {
            setSelectionText("请选择组织架构或者员工");
        } else if (isMultipleOrg()) {
            setSelectionText("请选择组织架构");
        }
    }

    private void setSelectionText(String text) {
        selectedTextView.setText(text);
    }

    /**
     * Multiple-org mode recounts departments only; any other caller recounts departments and
     * employees together.
     */
    public void onOrgChecked(OrgInfo org, boolean currentChecked) {
        if (isMultipleOrg()) {
            refreshOrgSelection();
        } else {
            refreshUserSelection();
        }
    }

    /**
     * Result code 2 is the single-org pick and 4 the single-user pick; finishWithResult uses 1 and
     * 3 for the multi-select results.
     */
    public void returnSelectedOrg(OrgInfo orgInfo) {
        Intent intent = new Intent();
        intent.putExtra("selectedOrg", orgInfo);
        setResult(2, intent);
        finish();
    }

    public void returnSelectedUser(Employee employee) {
        Intent intent = new Intent();
        intent.putExtra("selectedUser", employee);
        setResult(4, intent);
        finish();
    }

    public void onEmployeeChecked(Employee user, boolean currentChecked) {
        refreshUserSelection();
    }

    /**
     * The counts are rebuilt from the whole tree on every change rather than updated step by step.
     * The done button is enabled first and disabled only when nothing is checked and optionalCheck
     * is false. Example: 2 departments and 3 employees checked gives the combined "2 departments,
     * 3 employees" text.
     */
    private void refreshUserSelection() {
        Map<String, List> checkedMap = new HashMap<>();
        List<OrgInfo> checkedOrgs = new ArrayList<>();
        List<Employee> checkedUsers = new ArrayList<>();
        checkedMap.put("orgs", checkedOrgs);
        checkedMap.put("users", checkedUsers);

        collectCheckedUsers(rootOrg, checkedMap);

        selectedUsersMap = checkedMap;

        doneButton.setEnabled(true);

        if (checkedOrgs.size() > 0 && checkedUsers.size() > 0) {
            String fmt = String.format("已选择:%d个部门,%d个员工", checkedOrgs.size(), checkedUsers.size());
            setSelectionText(fmt);
        } else if (checkedOrgs.size() > 0) {
            String fmt = String.format("已选择:%d个部门", checkedOrgs.size());
            setSelectionText(fmt);
        } else if (checkedUsers.size() > 0) {
            String fmt = String.format("已选择:%d个员工", checkedUsers.size());
            setSelectionText(fmt);
        } else {
            updateSelectionHint();
            if (!optionalCheck) {
                doneButton.setEnabled(false);
            }
        }
    }

    /**
     * A checked department counts as a whole and its subtree is skipped, so employees inside it
     * are not counted separately. The org's own employees are always scanned. Example: root has A
     * checked, holding checked u, and B unchecked, holding checked v; the result is orgs [A] and
     * users [v].
     */
    private void collectCheckedUsers(OrgInfo org, Map<String, List> checkedMap) {

        List<OrgInfo> checkedOrgs = checkedMap.get("orgs");
        List<Employee> checkedUsers = checkedMap.get("users");

        for (OrgInfo orgInfo : org.getChildren()) {
            if (orgInfo.isChecked()) {
                checkedOrgs.add(orgInfo);
            } else {
                collectCheckedUsers(orgInfo, checkedMap);
            }
        }

        for (Employee employee : org.getUserList()) {
            if (employee.isChecked()) {
                checkedUsers.add(employee);
            }
        }

    }

    /**
     * Same rules as refreshUserSelection, but for departments only; selectedOrgs is replaced on
     * every call.
     */
    private void refreshOrgSelection() {
        List<OrgInfo> checkedOrgs = new ArrayList<OrgInfo>();
        collectCheckedOrgs(rootOrg, checkedOrgs);

        selectedOrgs = checkedOrgs;

        if (checkedOrgs.size() == 0) {
            updateSelectionHint();
            if (!optionalCheck) {
                doneButton.setEnabled(false);
            }
        } else {
            String fmt = String.format("已选择:%d个部门", checkedOrgs.size());
            setSelectionText(fmt);
            doneButton.setEnabled(true);
        }
    }

    /**
     * Only children are examined, so the node passed in is never collected, and the subtrees of
     * checked departments are skipped.
     */
    private void collectCheckedOrgs(OrgInfo org, List<OrgInfo> checkedOrgs) {
        for (OrgInfo orgInfo : org.getChildren()) {
            if (orgInfo.isChecked()) {
                checkedOrgs.add(orgInfo);
            } else {
                collectCheckedOrgs(orgInfo, checkedOrgs);
            }
        }
    }

    /**
     * setBounds is needed because setCompoundDrawables draws with the bounds it is given. The new
     * state is applied to the page on top only, and then the mode's counts are rebuilt.
     */
    private void toggleCheckAll(Button checkAllButton) {
        checkAllButton.setSelected(!checkAllButton.isSelected());
        Drawable drawable;
        if (checkAllButton.isSelected()) {
            drawable = getResources().getDrawable(R.mipmap.check_yes);
        } else {
            drawable = getResources().getDrawable(R.mipmap.check_no);
        }
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        checkAllButton.setCompoundDrawables(drawable, null, null, null);
        setCheckAllState(checkAllButton.isSelected());

        if (isMultipleUser()) {
            refreshUserSelection();
        } else {
            refreshOrgSelection();
        }
    }

    private void openSelectedView() {
        // Falls back to empty lists when nothing has been computed yet, so the dialog opens only
        // for a non-empty selection.
        List<Employee> checkedUsers = Collections.emptyList();
        List<OrgInfo> checkedOrgs = Collections.emptyList();
        if (isMultipleOrg() && null != selectedOrgs) {
            checkedOrgs = selectedOrgs;
        } else if (isMultipleUser() && selectedUsersMap != null) {
            checkedOrgs = selectedUsersMap.get("orgs");
            checkedUsers = selectedUsersMap.get("users");
        }
        if (checkedOrgs.size() > 0 || checkedUsers.size() > 0) {
            new OrgSelectedView(this, this).show(checkedOrgs, checkedUsers);
        }
    }

    private void setCheckAllState(boolean checked) {
        OrgView orgView = (OrgView) orgViewContainer.getChildAt(orgViewContainer.getChildCount() - 1);
        orgView.setCheckAll(checked);
    }

    /**
     * The Serializable casts work because the stored values are an ArrayList and a HashMap. In the
     * other modes no result is set before finish.
     */
    @SuppressWarnings("unchecked")
    private void finishWithResult() {
        Intent intent = new Intent();
        if (isMultipleOrg()) {
            intent.putExtra("selectedOrg", (Serializable) selectedOrgs);
            setResult(1, intent);
        } else if (isMultipleUser()) {
            intent.putExtra("selectedUser", (Serializable) selectedUsersMap);
            setResult(3, intent);
        }
        finish();
    }

    /**
     * In single-user mode a tap is the pick; in every other mode it opens the contact page.
     */
    @Override
    public void onEmployeeSelected(Employee employee) {
        if (isSingleUser()) {
            returnSelectedUser(employee);
            return;
        }
        openEmployee(employee);
    }

    @Override
    public void openEmployee(Employee employee) {
        Intent intent = new Intent(this, ContactInfoActivity.class);
        intent.putExtra("user", employee);
        // Editing is allowed on the contact page only in admin mode.
        intent.putExtra("editUser", isAdmin());
        startActivity(intent);
    }

    @Override
    public List<Employee> getAllEmployees() {
        return allEmployees;
    }

    class LoadOrgTask extends HttpAsyncTask<String, Void, OrgInfo> {

        @Override
        protected OrgInfo doRequest(String... params) throws Exception {
            // The org-selection modes skip the employee list and only mark preselected departments
            // across the tree. The other modes fetch the employees and place each one in the
            // department it belongs to.
            OrgInfo rootOrg = orgService.getOrgInfo(AppCache.getLoginResult().getCompany_id());
            if (!isMultipleOrg() && !isSingleOrg()) {
                allEmployees = orgService.listEmployees(AppCache.getLoginResult().getCompany_id(), "contacts");
                // A copy is distributed because distributeEmployees removes placed employees from
                // the list it receives; allEmployees keeps every one.
                List<Employee> newList = new ArrayList<>();
                newList.addAll(allEmployees);
                distributeEmployees(rootOrg, newList);
            } else {
                markOrgsChecked(rootOrg);
            }
            return rootOrg;
        }

        /**
         * Preorder walk that gives each org a new user list of the employees whose departmentId
         * equals its id, marking preselected items along the way. Placed employees leave the
         * working list, so later subtrees scan fewer. An employee whose department id matches no
         * node lands in no user list but stays in allEmployees.
         */
        private void distributeEmployees(OrgInfo org, List<Employee> employees) {
            List<Employee> ownedEmployees = new ArrayList<>();
            String orgId = org.getId();

            markOrgChecked(org);
            for (Employee employee : employees) {
                if (orgId.equals(employee.getDepartmentId())) {
                    markEmployeeChecked(employee);
                    fillPinYin(employee);
                    ownedEmployees.add(employee);
                }
            }

            org.setUserList(ownedEmployees);
            employees.removeAll(ownedEmployees);

            List<OrgInfo> children = org.getChildren();
            if (children != null) {
                for (OrgInfo child : children) {
                    distributeEmployees(child, employees);
                }
            }
        }

        @Override
        protected void onSuccess(OrgInfo orgInfo) {
            loadingDialog.dismiss();

            // Single-org mode wraps the loaded tree under a synthetic root node, so the real top
            // department is a child of the first page's node.
            if (isSingleOrg()) {
                OrgInfo wrap = new OrgInfo();
                wrap.setName("根部门");
                wrap.setChildren(Arrays.asList(orgInfo));
                rootOrg = wrap;
            } else {
                rootOrg = orgInfo;
            }

            // The first page is pushed with the slide-in animation.
            pushOrgView(true, rootOrg);

            // Sets the initial hint and done-button state from the preselected ids. The single-org
            // mode skips this; the selection text there stays as updateBottomLayout left it until
            // something is checked.
            if (!isMultipleOrg() && !isSingleOrg()) {
                refreshUserSelection();
            } else if (isMultipleOrg()) {
                refreshOrgSelection();
            }
        }

        @Override
        protected void onError(HttpResponse<OrgInfo> responseError, Exception exception) {
            // On failure the screen shows a short message and closes.
            loadingDialog.dismiss();
            Toast.makeText(OrgManagerActivity.this, "加载组织架构失败", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void fillPinYin(Employee employee) {
        // Names that are null or empty keep no pinyin.
        String name = employee.getName();
        if (!TextUtils.isEmpty(name)) {
            employee.setPinYin(PinYinUtils.toPinYin(name));
        }
    }

    /**
     * Used only in the org-selection modes, where distributeEmployees does not run, to mark
     * preselected departments across the whole tree.
     */
    private void markOrgsChecked(OrgInfo org) {
        markOrgChecked(org);

        List<OrgInfo> children = org.getChildren();
        if (children != null) {
            for (OrgInfo child : children) {
                markOrgsChecked(child);
            }
        }
    }

    /**
     * Only multiple-user mode marks employees, and markOrgChecked works in both multi-select
     * modes. Each node scans the whole id list, so the cost grows with nodes times ids.
     */
    private void markEmployeeChecked(Employee employee) {
        if (isMultipleUser() && checkedUserIds != null) {
            for (String id : checkedUserIds) {
                if (id.equals(employee.getId())) {
                    employee.setChecked(true);
                    break;
                }
            }
        }
    }

    private void markOrgChecked(OrgInfo org) {
        if ((isMultipleOrg() || isMultipleUser()) && checkedOrgIds != null) {
            for (String id : checkedOrgIds) {
                if (id.equals(org.getId())) {
                    org.setChecked(true);
                    break;
                }
            }
        }
    }

    /**
     * Passed in as the "status" extra; a missing value means Status_Browser.
     */
    public enum Status implements Serializable {
        Status_Browser,
        Status_Admin,
        Status_MultipleOrg,
        Status_SingleOrg,
        Status_MultipleUser,
        Status_SingleUser
    }

}
