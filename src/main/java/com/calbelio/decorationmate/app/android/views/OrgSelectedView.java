/*
 * Full-screen popup listing the departments and employees chosen in an organisation picker,
 * grouped under pinned section headers. show opens the PopupWindow, populateItems flattens the two
 * lists into items, and updateSummary writes the counts into the back bar. Each delete button
 * unchecks its department or employee in the controller and removes it from the stored list. It
 * then asks OrgView to refresh and rebuilds the items and the summary; once both lists are empty,
 * the popup is dismissed. The back button closes the popup, and the context must be an Activity.
 */
package com.calbelio.decorationmate.app.android.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.controls.UserHeader;
import com.calbelio.decorationmate.app.android.controls.org.OrgPickerController;
import com.calbelio.decorationmate.app.restful.model.Employee;
import com.calbelio.decorationmate.app.restful.model.OrgInfo;

import de.halfbit.pinnedsection.PinnedSectionListView;

import java.util.ArrayList;
import java.util.List;

import roboguice.util.Strings;

public class OrgSelectedView extends LinearLayout implements View.OnClickListener {
    private PopupWindow popupWindow;
    private PinnedSectionListView listView;
    private LinearLayout backButton;
    private TextView backIcon;
    private TextView backText;
    /**
     * Icon font from assets; the back icon is drawn as a glyph from it.
     */
    private Typeface typeface;
    private OrgPickerController orgSelector;
    /**
     * Holds the same lists that were passed to show, so deletions here also remove entries from
     * the caller's lists.
     */
    private List<OrgInfo> selectedDepartments;
    private List<Employee> selectedEmployees;
    /**
     * Flat adapter rows, where each header row is followed by its departments or employees.
     */
    private List<OrgItem> items;


    public OrgSelectedView(Context context, OrgPickerController orgSelector) {
        super(context);
        this.orgSelector = orgSelector;
        initViews();
    }


    public OrgSelectedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public OrgSelectedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initViews() {
        // The font is read from assets in every initViews, so each instance loads its own copy.
        typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/iconfont.ttf");

        inflate(getContext(), R.layout.layout_org_selected_view, this);

        //bind view
        backButton = (LinearLayout) findViewById(R.id.back_btn);
        backIcon = (TextView) findViewById(R.id.back_icon);
        listView = (PinnedSectionListView) findViewById(R.id.lv_org);
        backText= (TextView) findViewById(R.id.txtBack);

        //init values
        listView.setAdapter(new SelectedAdapter());
        // Hides the pinned-section list's shadow.
        listView.setShadowVisible(false);
        backIcon.setTypeface(typeface);

        //connect callback
        backButton.setOnClickListener(this);

        //clear toolbar content insets
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setContentInsetsRelative(0, 0);
    }

    public void show(List<OrgInfo> selectedDepartments, List<Employee> selectedEmployees) {
        // A new window is built on each call: focusable, full-screen and transparent.
        popupWindow = new PopupWindow(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(getContext().getResources().getDrawable(android.R.color.transparent));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.popwindow_anim_style);
        // A freshly built window is never showing yet, so the list is always filled after the
        // window is displayed.
        if (!popupWindow.isShowing()) {
            final Activity activity = (Activity) getContext();
            final Window window = activity.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // Keeps the activity window fully opaque, and restores that setting on dismiss.
            params.alpha = 1.0f;
            window.setAttributes(params);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                public void onDismiss() {
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.alpha = 1.0f;
                    window.setAttributes(params);
                }
            });
            popupWindow.showAtLocation(window.getDecorView(), Gravity.TOP, 0, 0);

            // Items are built before updateSummary runs, because updateSummary may dismiss the
            // popup when both lists are empty.
            populateItems(selectedDepartments, selectedEmployees);
            updateSummary();
        }
    }

    /**
     * Rebuilds the rows from scratch each time. Example: 2 departments and 1 employee give 5 rows:
     * the department header, 2 departments, the employee header and 1 employee. An empty or null
     * list adds no header.
     */
    private void populateItems(List<OrgInfo> selectedDepartments, List<Employee> selectedEmployees) {
        this.selectedDepartments = selectedDepartments;
        this.selectedEmployees = selectedEmployees;

        //init items
        items = new ArrayList<OrgItem>();
        //子部门
        if (selectedDepartments != null && selectedDepartments.size() > 0) {
            items.add(new OrgItem(true,"子部门"));
            for (OrgInfo org : selectedDepartments) {
                items.add(new OrgItem(false, org));
            }
        }
        //成员
        if (selectedEmployees != null && selectedEmployees.size() > 0) {
            items.add(new OrgItem(true,"员工"));
            for (Employee e : selectedEmployees) {
                items.add(new OrgItem(false, e));
            }
        }

        refreshList();
    }

    private void updateSummary() {
        // Calls size on both lists, so neither may be null here. Example: 2 departments and 0
        // employees produce the department-only count.
        if (selectedDepartments.size() > 0 && selectedEmployees.size() > 0) {
            backText.setText(String.format("已选择:%d个部门,%d个员工", selectedDepartments.size(), selectedEmployees.size()));
        } else if (selectedDepartments.size() > 0) {
            backText.setText(String.format("已选择:%d个部门", selectedDepartments.size()));
        } else if (selectedEmployees.size() > 0) {
            backText.setText(String.format("已选择:%d个员工", selectedEmployees.size()));
        } else {
            // Nothing is left to show, for example after the last delete, so the popup closes.
            popupWindow.dismiss();
        }
    }

    private void refreshList() {
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Only the back button registers this listener.
        popupWindow.dismiss();
        popupWindow = null;
    }


    class SelectedAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

        /**
         * Shared by all delete buttons. The view's id tells which kind of button was tapped, and
         * its tag, set in getView, carries the item.
         */
        private View.OnClickListener deleteListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.tv_org_delete) {
                    OrgInfo org = (OrgInfo) v.getTag();
                    org.setChecked(false);
                    orgSelector.setOrgChecked(org,false);
                    selectedDepartments.remove(org);
                } else {
                    // Any id other than the department delete button is treated as an employee
                    // delete button.
                    Employee e = (Employee) v.getTag();
                    e.setChecked(false);
                    orgSelector.setEmployeeChecked(e,false);
                    selectedEmployees.remove(e);
                }

                OrgView.postRefresh();
                // Rebuilds from the shrunk lists and refreshes the summary; the summary step
                // dismisses the popup once both lists are empty.
                populateItems(selectedDepartments, selectedEmployees);
                updateSummary();
            }
        };

        @Override
        public Object getItem(int position) {
            return getEntry(position);
        }

        @Override
        public int getViewTypeCount() {
            // The list recycles rows between two layouts: type 0 for departments and employees,
            // type 1 for headers.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            OrgItem entry = getEntry(position);
            // Headers are type 1, which isItemViewTypePinned marks as pinned, so a header stays at
            // the top while its section scrolls.
            return entry.isHeader() ? 1 : 0;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            return viewType == 1;
        }

        @Override
        public int getCount() {
            // There are zero rows until populateItems has run.
            return items == null || items == null ? 0 : items.size();
        }

        public OrgItem getEntry(int postionion) {
            return items.get(postionion);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_org_selected_item, parent, false);
                convertView.setTag(new SelectedViewHolder(convertView));
            }

            SelectedViewHolder holder = (SelectedViewHolder) convertView.getTag();
            OrgItem entry = getEntry(position);
            // One row layout serves all three kinds of row. Each branch shows its own section and
            // hides the others, which also resets recycled rows.
            if (entry.isHeader()) {
                showHeaderRow(holder);
                holder.headerText.setText(entry.getLabel());
            } else if (isDepartment(entry)) {
                showDepartmentRow(holder);
                OrgInfo org = entry.getDepartment();
                // Department rows read like "Sales(12)": the name, then the user count in
                // brackets.
                holder.orgName.setText(org.getName() + "(" + org.getUserCount() + ")");
                // The tag and listener are set again on every bind, so a recycled delete button
                // acts on the current row's item.
                holder.orgDeleteButton.setTag(org);
                holder.orgDeleteButton.setOnClickListener(deleteListener);
            } else {
                showEmployeeRow(holder);
                Employee e = entry.getEmployee();
                holder.employeeName.setText(e.getName());
                // Without a head image, the header shows default text built from the name instead.
                if (Strings.isEmpty(e.getHeadImage())) {
                    holder.userHeader.setDefaultText(e.getName());
                } else {
                    holder.userHeader.loadImage(e.getHeadImage());
                }
                holder.userDeleteButton.setTag(e);
                holder.userDeleteButton.setOnClickListener(deleteListener);
            }

            return convertView;
        }

        /**
         * A non-header item with a department is a department row; any other non-header item is
         * treated as an employee.
         */
        private boolean isDepartment(OrgItem entry) {
            return entry.getDepartment() != null;
        }

        private void showDepartmentRow(SelectedViewHolder holder) {
            holder.headerLayout.setVisibility(GONE);
            holder.departmentLayout.setVisibility(VISIBLE);
            holder.employeeLayout.setVisibility(GONE);
        }

        private void showHeaderRow(SelectedViewHolder holder) {
            holder.headerLayout.setVisibility(VISIBLE);
            holder.departmentLayout.setVisibility(GONE);
            holder.employeeLayout.setVisibility(GONE);
        }

        private void showEmployeeRow(SelectedViewHolder holder) {
            holder.headerLayout.setVisibility(GONE);
            holder.departmentLayout.setVisibility(GONE);
            holder.employeeLayout.setVisibility(VISIBLE);
        }

        /**
         * Caches the row's subviews for all three sections so getView skips repeated lookups.
         */
        class SelectedViewHolder {
            private TextView headerText;
            private TextView orgName;
            private TextView orgDeleteButton;
            private TextView employeeName;
            private TextView userDeleteButton;
            private UserHeader userHeader;
            private LinearLayout headerLayout;
            private LinearLayout departmentLayout;
            private LinearLayout employeeLayout;

            public SelectedViewHolder(View view) {
                orgName = (TextView) view.findViewById(R.id.tv_org_name);
                orgDeleteButton = (TextView) view.findViewById(R.id.tv_org_delete);
                userDeleteButton = (TextView) view.findViewById(R.id.tv_user_delete);
                headerText = (TextView) view.findViewById(R.id.tv_header);
                employeeName = (TextView) view.findViewById(R.id.tv_employee_name);
                userHeader = (UserHeader) view.findViewById(R.id.uh_user_header);
                headerLayout = (LinearLayout) view.findViewById(R.id.ll_header);
                departmentLayout = (LinearLayout) view.findViewById(R.id.ll_item);
                employeeLayout = (LinearLayout) view.findViewById(R.id.ll_employee);
            }
        }
    }
}
