/*
 * Shows one department's sub-departments and employees as a sectioned list with pinned section
 * headers, and routes row taps by the mode the hosting context reports. setOrgInfo flattens the
 * department into OrgItem rows in the shared items list, which the inner adapter reads directly.
 * The view listens on the default EventBus only while attached, so the static postRefresh and
 * postReload calls reach every attached instance. A tap either opens a department or employee
 * through the host, toggles a checked flag on the model object and reports it to the host, or
 * notifies an optional listener. The context must implement OrgPickerController.
 */
package com.calbelio.decorationmate.app.android.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.controls.UserHeader;
import com.calbelio.decorationmate.app.android.controls.org.OrgPickerController;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.restful.model.Employee;
import com.calbelio.decorationmate.app.restful.model.OrgInfo;

import de.halfbit.pinnedsection.PinnedSectionListView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import roboguice.util.Strings;

public class OrgView extends LinearLayout implements AdapterView.OnItemClickListener {
    private PinnedSectionListView listView;
    private OrgInfo orgInfo;
    /**
     * Flat row list built by rebuildItems and indexed directly by list position. It is null until
     * setOrgInfo runs; the adapter then reports zero rows, but onItemClick and setCheckAll expect
     * it to be set.
     */
    private List<OrgItem> items;
    /**
     * Every mode check and every open or check-changed callback goes through this object.
     */
    private OrgPickerController host;

    private DepartmentSelectListener departmentSelectListener;
    private EmployeeSelectListener employeeSelectListener;


    public OrgView(Context context) {
        super(context);
        init();
    }

    public OrgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OrgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(23)
    private void init() {
        // Inflating with this as root attaches the layout to this view, so findViewById below can
        // see the list.
        inflate(getContext(), R.layout.layout_org_view, this);
        listView = (PinnedSectionListView) findViewById(R.id.lv_org);
        listView.setShadowVisible(false);
        listView.setAdapter(new OrgAdapter());
        listView.setOnItemClickListener(this);
        // Throws ClassCastException when the context does not implement OrgPickerController.
        host = (OrgPickerController) getContext();
    }

    /**
     * Registration is tied to attach and detach, so only views on screen receive events and the
     * bus drops its reference once the view leaves the window.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerBus();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterBus();
    }

    private void registerBus() {
        EventBus.getDefault().register(this);
    }

    private void unregisterBus() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * RELOAD only redraws the current rows, for example after a model object's checked flag
     * changed elsewhere. DEEP_RELOAD first rebuilds the rows from orgInfo, which picks up added or
     * removed children and users; it needs setOrgInfo to have run.
     */
    @Subscribe
    public void onEvent(Event event){
        if (event.getName().equals(Event.ORG_MANAGER_LIST_RELOAD)){
            refreshList();
        }else if(event.getName().equals(Event.ORG_MANAGER_LIST_DEEP_RELOAD)){
            rebuildItems();
            refreshList();
        }
    }

    /**
     * The post goes to every subscriber on the default bus, so all attached OrgView instances
     * redraw, not just one.
     */
    public static void postRefresh(){
        Event event = new Event(Event.ORG_MANAGER_LIST_RELOAD);
        EventBus.getDefault().post(event);
    }

    public static void postReload(){
        Event event = new Event(Event.ORG_MANAGER_LIST_DEEP_RELOAD);
        EventBus.getDefault().post(event);
    }

    public void setDepartmentSelectListener(DepartmentSelectListener departmentSelectListener) {
        this.departmentSelectListener = departmentSelectListener;
    }

    public void setEmployeeSelectListener(EmployeeSelectListener employeeSelectListener) {
        this.employeeSelectListener = employeeSelectListener;
    }

    /**
     * Positions map straight to indexes in items because the adapter uses the same index. With
     * rows [header, dept A, header, employee B], a tap at 3 reaches dispatchItemClick for B; taps
     * on headers do nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        OrgItem item = items.get(position);
        if (!item.isHeader() && isDepartment(item)){
            handleDepartmentClick(item);
        }else if(!item.isHeader() && !isDepartment(item)){
            dispatchItemClick(item);
        }
    }

    /**
     * Modes are checked in order. Browse opens the employee, multi-select toggles its check, and
     * any other mode reports it to the employee listener.
     */
    private void dispatchItemClick(OrgItem item){
        if(host.isBrowseMode()){
            openEmployee(item.getEmployee());
        }else if(host.isMultiSelectMode()){
            toggleEmployeeCheck(item.getEmployee());
        }else{
            notifyEmployeeSelected(item.getEmployee());
        }
    }

    /**
     * Department-select and multi-select modes toggle the check. Single-employee mode drills into
     * the department. Every other mode, browse included, reports it to the department listener.
     */
    private void handleDepartmentClick(OrgItem item) {

        if(host.isDepartmentSelectMode() || host.isMultiSelectMode()){
            toggleDepartmentCheck(item.getDepartment());
        }else if(host.isSingleEmployeeSelectMode()){
            openDepartment(item.getDepartment());
        }else{
            notifyDepartmentSelected(item.getDepartment());
        }
    }

    /**
     * The listener is optional; without one the tap has no visible effect.
     */
    private void notifyDepartmentSelected(OrgInfo department){
        if(departmentSelectListener != null){
            departmentSelectListener.onDepartmentSelected(department);
        }
    }

    private void notifyEmployeeSelected(Employee employee){
        if(employeeSelectListener != null){
            employeeSelectListener.onEmployeeSelected(employee);
        }
    }


    private void openDepartment(OrgInfo department) {
        host.openDepartment(department);
    }

    /**
     * The flag lives on the shared model object. The list is redrawn so the checkbox icon and the
     * next button's enabled state update before the host is told the new state.
     */
    private void toggleDepartmentCheck(OrgInfo department) {
        department.setChecked(!department.isChecked());
        refreshList();
        host.onDepartmentCheckChanged(department, department.isChecked());
    }

    private void openEmployee(Employee employee) {
        host.openEmployee(employee);
    }

    private void toggleEmployeeCheck(Employee employee) {
        employee.setChecked(!employee.isChecked());
        refreshList();
        host.setEmployeeChecked(employee, employee.isChecked());
    }

    /**
     * The adapter is always the OrgAdapter set in init.
     */
    private void refreshList() {
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Header and employee rows have a null department, so a non-null department alone marks a
     * department row.
     */
    private boolean isDepartment(OrgItem item){
        return item.getDepartment() != null;
    }

    /**
     * Rebuilds immediately, so orgInfo must be non-null; rebuildItems reads its children and user
     * list.
     */
    public void setOrgInfo(OrgInfo orgInfo){
        this.orgInfo = orgInfo;
        rebuildItems();
    }

    /**
     * A section is added only when its list is non-empty, so a header never appears alone. For
     * example, two children and no users give three rows: one header and two departments.
     */
    private void rebuildItems() {
        items = new ArrayList<>();

        if(orgInfo.getChildren() != null && orgInfo.getChildren().size() > 0){
            items.add(new OrgItem(true, "子部门"));
            for(OrgInfo child : orgInfo.getChildren()){
                items.add(new OrgItem(false, child));
            }
        }

        if(orgInfo.getUserList() != null && orgInfo.getUserList().size() > 0){
            items.add(new OrgItem(true, "员工"));
            //构建子item
            for(Employee employee : orgInfo.getUserList()){
                items.add(new OrgItem(false, employee));
            }
        }

        refreshList();
    }

    public OrgInfo getOrgInfo() {
        return orgInfo;
    }

    /**
     * Changes only the model flags on every department and employee row, then redraws. The host
     * gets no onDepartmentCheckChanged or setEmployeeChecked calls.
     */
    public void setCheckAll(boolean checked){
        for (OrgItem item : items){
            if(!item.isHeader()){
                if(item.getDepartment() != null){
                    item.getDepartment().setChecked(checked);
                }
                if(item.getEmployee() != null){
                    item.getEmployee().setChecked(checked);
                }
            }
        }
        refreshList();
    }



    /**
     * Reads the outer items list and host directly rather than keeping its own copies.
     */
    class OrgAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

        /**
         * One listener serves the next button of every recycled row. The department comes from the
         * tag set in bindDepartmentView, not from the row position.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrgInfo org = (OrgInfo)v.getTag();
                openDepartment(org);
            }
        };

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        /**
         * Two view types keep header rows and content rows in separate recycling pools.
         * PinnedSectionListView pins rows by type.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return getItemAt(position).isHeader() ? 1 : 0;
        }

        // header rows (view type 1) stay pinned
        @Override
        public boolean isItemViewTypePinned(int viewType) {
            return viewType == 1;
        }

        @Override
        public int getCount() {
            return items == null || items == null ? 0 : items.size();
        }

        public OrgItem getItemAt(int position){
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they change whenever rebuildItems reorders rows.
            return position;
        }

        /**
         * One layout serves all three row kinds. A recycled view may have shown another kind, so
         * each branch first sets the visibility of all three sub-layouts.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if(convertView == null){
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_org_item, parent, false);
                // The holder is created once per inflated view and stored as its tag, so later
                // binds skip the findViewById lookups.
                convertView.setTag(new ViewHolder(convertView));
            }

            ViewHolder rowView = (ViewHolder)convertView.getTag();
            OrgItem orgItem = getItemAt(position);

            if(orgItem.isHeader()){
                showHeaderRow(rowView);
                rowView.headerView.setText(orgItem.getLabel());
            }else if(isDepartment(orgItem)){
                showDepartmentRow(rowView);
                OrgInfo orgInfo = orgItem.getDepartment();
                bindDepartmentView(rowView, orgInfo);
                bindDepartmentCheck(rowView, orgInfo);
                bindNextClick(rowView);
            }else{
                showEmployeeRow(rowView);
                Employee employee = orgItem.getEmployee();
                bindEmployeeVisibility(rowView);
                bindEmployeeCheck(rowView, employee);
                rowView.employeeNameView.setText(employee.getName());
                // With no head image, the avatar shows a default built from the employee's name
                // instead of loading a picture.
                if(Strings.isEmpty(employee.getHeadImage())){
                    rowView.avatarView.setDefaultText(employee.getName());
                }else{
                    rowView.avatarView.loadImage(employee.getHeadImage());
                }
            }

            return convertView;
        }

        /**
         * The icon must be set on every bind because a recycled view may carry the previous row's
         * state.
         */
        private void bindEmployeeCheck(ViewHolder viewHolder, Employee employee) {
            viewHolder.employeeCheckBox.setImageResource(employee.isChecked() ? R.mipmap.check_yes : R.mipmap.check_no);
        }

        private void bindEmployeeVisibility(ViewHolder viewHolder) {
            if(host.isMultiSelectMode()){
                viewHolder.employeeCheckBox.setVisibility(VISIBLE);
            }else{
                viewHolder.employeeCheckBox.setVisibility(GONE);
            }
        }

        private void bindDepartmentCheck(ViewHolder viewHolder, OrgInfo orgInfo) {
            viewHolder.departmentCheckBox.setImageResource(orgInfo.isChecked() ? R.mipmap.check_yes : R.mipmap.check_no);
            // The next button is disabled while the department is checked, so a checked department
            // cannot be opened.
            viewHolder.nextView.setEnabled(!orgInfo.isChecked());
        }

        private void bindNextClick(ViewHolder rowView) {
            rowView.nextView.setOnClickListener(clickListener);
        }

        /**
         * Browse mode shows the count and left icon, hides next, and appends the user count, e.g.
         * "Sales(12)". Department-select shows the plain name with next. Single- and
         * multi-employee modes show the name with count plus next. Other modes hide next and show
         * the plain name.
         */
        private void bindDepartmentView(ViewHolder viewHolder, OrgInfo orgInfo) {
            if(host.isBrowseMode()){
                viewHolder.countView.setVisibility(VISIBLE);
                viewHolder.leftIcon.setVisibility(VISIBLE);
                viewHolder.nextView.setVisibility(GONE);
                viewHolder.nameView.setText(orgInfo.getName() + "(" + orgInfo.getUserCount()+")");
            }else if(host.isDepartmentSelectMode()){
                viewHolder.countView.setVisibility(GONE);
                viewHolder.leftIcon.setVisibility(GONE);
                viewHolder.nextView.setVisibility(VISIBLE);
                viewHolder.nameView.setText(orgInfo.getName());
            }else if(host.isSingleEmployeeSelectMode() || host.isMultiSelectMode()){
                viewHolder.countView.setVisibility(GONE);
                viewHolder.leftIcon.setVisibility(GONE);
                viewHolder.nextView.setVisibility(VISIBLE);
                viewHolder.nameView.setText(orgInfo.getName() + "(" + orgInfo.getUserCount()+")");
            }else{
                viewHolder.nextView.setVisibility(GONE);
                viewHolder.nameView.setText(orgInfo.getName());
            }
            // The checkbox is shown only in the modes where handleDepartmentClick toggles the
            // check.
            if(host.isDepartmentSelectMode() || host.isMultiSelectMode()){
                viewHolder.departmentCheckBox.setVisibility(VISIBLE);
            }else{
                viewHolder.departmentCheckBox.setVisibility(GONE);
            }
            // The count text is set whether or not countView is visible.
            viewHolder.countView.setText(""+orgInfo.getUserCount());
            // clickListener reads this tag to know which department to open.
            viewHolder.nextView.setTag(orgInfo);
        }

        private void showDepartmentRow(ViewHolder viewHolder) {
            viewHolder.headerLayout.setVisibility(GONE);
            viewHolder.departmentLayout.setVisibility(VISIBLE);
            viewHolder.employeeLayout.setVisibility(GONE);
        }

        private void showHeaderRow(ViewHolder viewHolder) {
            viewHolder.headerLayout.setVisibility(VISIBLE);
            viewHolder.departmentLayout.setVisibility(GONE);
            viewHolder.employeeLayout.setVisibility(GONE);
        }

        private void showEmployeeRow(ViewHolder viewHolder) {
            viewHolder.headerLayout.setVisibility(GONE);
            viewHolder.departmentLayout.setVisibility(GONE);
            viewHolder.employeeLayout.setVisibility(VISIBLE);
        }

        class ViewHolder {

            private TextView nameView;
            private TextView countView;
            private TextView nextView;
            private TextView headerView;
            private TextView employeeNameView;
            private ImageView departmentCheckBox;
            private ImageView employeeCheckBox;
            private UserHeader avatarView;
            private LinearLayout headerLayout;
            private LinearLayout departmentLayout;
            private LinearLayout employeeLayout;
            private ImageView leftIcon;

            public ViewHolder(View view) {
                nameView = (TextView) view.findViewById(R.id.tv_org_name);
                countView = (TextView) view.findViewById(R.id.tv_number);
                nextView = (TextView) view.findViewById(R.id.tv_next);
                headerView = (TextView) view.findViewById(R.id.tv_header);
                employeeNameView = (TextView) view.findViewById(R.id.tv_employee_name);
                avatarView = (UserHeader) view.findViewById(R.id.uh_user_header);
                headerLayout = (LinearLayout) view.findViewById(R.id.ll_header);
                departmentLayout = (LinearLayout) view.findViewById(R.id.ll_item);
                employeeLayout = (LinearLayout) view.findViewById(R.id.ll_employee);
                departmentCheckBox = (ImageView) view.findViewById(R.id.iv_department_checkbox);
                employeeCheckBox= (ImageView) view.findViewById(R.id.iv_user_checkbox);
                leftIcon = (ImageView) view.findViewById(R.id.iv_left_icon);
            }
        }
    }

    public interface DepartmentSelectListener{
        void onDepartmentSelected(OrgInfo department);
    }

    public interface EmployeeSelectListener{
        void onEmployeeSelected(Employee employee);

    }
}
