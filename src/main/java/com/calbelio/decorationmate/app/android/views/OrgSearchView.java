/*
 * Full-screen search popup over an organisation picker's employees. initViews inflates the layout
 * and wires up the list, the buttons and a text watcher. show wraps the view in a PopupWindow and
 * raises the keyboard. Each text change schedules search, which filters the controller's employees
 * into results and refreshes the list; the list's adapter reads results directly. Tapping a row
 * acts according to the controller's mode, and either button closes the popup. The context must be
 * an Activity, and orgSelector must be set before initViews runs, as the first constructor does.
 */
package com.calbelio.decorationmate.app.android.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.controls.UserHeader;
import com.calbelio.decorationmate.app.android.controls.org.OrgPickerController;
import com.calbelio.decorationmate.app.restful.model.Employee;
import com.calbelio.decorationmate.app.util.KeyboardUtils;

import java.util.ArrayList;
import java.util.List;

import roboguice.util.Strings;

public class OrgSearchView extends LinearLayout implements View.OnClickListener, AdapterView.OnItemClickListener {
    private PopupWindow popupWindow;
    private ImageButton backButton;
    private TextView rightButton;
    private EditText searchEdit;
    private ListView listView;
    /**
     * Supplies the employee pool, the current mode and the check and select callbacks.
     */
    private OrgPickerController orgSelector;
    /**
     * Current matches. It is null until the first search, and the adapter treats null as zero
     * rows.
     */
    private List<Employee> results;

    public OrgSearchView(Context context, OrgPickerController orgSelector) {
        super(context);
        this.orgSelector = orgSelector;
        initViews();
    }

    public OrgSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public OrgSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initViews() {
        inflate(getContext(), R.layout.layout_org_search_view, this);

        //bind view
        backButton = (ImageButton) findViewById(R.id.btnBack);
        listView = (ListView) findViewById(R.id.lv_org);
        searchEdit = (EditText) findViewById(R.id.edit_search);
        rightButton=(TextView)findViewById(R.id.right_btn);

        //init data
        if(orgSelector.isMultiSelectMode()){
            // Shown only in multi-select mode; otherwise it keeps whatever visibility the layout
            // gives it.
            rightButton.setVisibility(VISIBLE);
        }

        //connect callbacks
        listView.setAdapter(new SearchResultAdapter());
        listView.setOnItemClickListener(this);
        backButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so typing five characters queues five searches.
                scheduleSearch();
            }
        });


        //clear toolbar content insets
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Removes the toolbar's default start and end content insets so its content begins at the
        // edges.
        toolbar.setContentInsetsRelative(0, 0);
    }

    private void scheduleSearch() {
        // Each call posts its own delayed run and none is cancelled. Every run reads the text as
        // it stands 500 ms later, so queued runs after the last edit all see the same key.
        searchEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                search();
            }
        }, 500);
    }

    public void show() {
        // A new PopupWindow is built on each call. It fills the screen, has a transparent
        // background and is focusable so the EditText can take input.
        popupWindow = new PopupWindow(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(getContext().getResources().getDrawable(android.R.color.transparent));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.popwindow_anim_style);
        // A freshly built window is not yet showing, so this branch runs on every call.
        if (!popupWindow.isShowing()) {
            final Activity activity = (Activity) getContext();
            final Window window = activity.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // Sets the activity window fully opaque now, and again when the popup is dismissed.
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

            //set keyboard
            searchEdit.post(new Runnable() {
                @Override
                public void run() {
                    // Runs via post so that focus and the soft keyboard are requested after the
                    // popup has been attached.
                    searchEdit.requestFocus();
                    KeyboardUtils.showSoftInput(((Activity) getContext()), searchEdit);
                }
            });
        }
    }

    private void search() {
        // A new list is made each time, so an empty key leaves zero rows.
        results = new ArrayList<Employee>();
        String key = searchEdit.getText().toString();
        if (TextUtils.isEmpty(key)) {
            refreshList();
        } else {
            for (Employee employee : orgSelector.getAllEmployees()) {
                // Employees without a name never match. The name test is case-sensitive, while the
                // pinyin test lower-cases both sides: the key "Zh" misses a name but matches the
                // pinyin "zhangsan".
                if (!TextUtils.isEmpty(employee.getName())
                        && (employee.getName().contains(key)
                        || (employee.getPinYin() != null && employee.getPinYin().toLowerCase().contains(key.toLowerCase())))) {
                    results.add(employee);
                }
            }
            refreshList();
        }
    }

    private void refreshList() {
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Both the back button and the right button land here, and each simply closes the popup.
        popupWindow.dismiss();
        popupWindow = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes results, which is the list the adapter showed.
        Employee employee = results.get(position);
        // Browse and view-only modes open the employee. Multi-select toggles the employee's check,
        // reports it to the controller and redraws both this list and OrgView. Single-select hands
        // the employee to the controller.
        if (orgSelector.isBrowseMode() || orgSelector.isViewOnlyMode()) {
            orgSelector.openEmployee(employee);
        }
        else if (orgSelector.isMultiSelectMode()){
            employee.setChecked(!employee.isChecked());
            orgSelector.setEmployeeChecked(employee,employee.isChecked());
            refreshList();
            OrgView.postRefresh();
        }
        else if(orgSelector.isSingleSelectMode()){
            orgSelector.selectSingleEmployee(employee);
        }

    }

    /**
     * Reads the outer results field on every call, so replacing results and notifying the adapter
     * is enough to show a new search.
     */
    class SearchResultAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return results != null ? results.size() : 0;
        }

        public Employee getEmployee(int position) {
            return results.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getEmployee(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycles rows: a new row is inflated only when none is offered, and its holder is
            // kept in the row's tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_org_item, parent, false);
                convertView.setTag(new SearchViewHolder(convertView));
            }

            SearchViewHolder holder = (SearchViewHolder) convertView.getTag();
            Employee e = getEmployee(position);
            // The row layout also holds header and item sections; only the employee section is
            // shown here.
            showEmployeeRow(holder);
            holder.nameView.setText(e.getName());
            if (Strings.isEmpty(e.getHeadImage())) {
                holder.headerView.setDefaultText(e.getName());
            } else {
                holder.headerView.loadImage(e.getHeadImage());
            }

            // Checkbox visibility is set on every bind, in both branches, so a recycled row never
            // keeps the previous row's state.
            if (orgSelector.isMultiSelectMode()){
                holder.checkBox.setVisibility(VISIBLE);
                bindCheckbox(holder,e);
            }
            else {
                holder.checkBox.setVisibility(GONE);
            }

            return convertView;
        }

        private void bindCheckbox(SearchViewHolder holder, Employee e) {
            holder.checkBox.setImageResource(e.isChecked()? R.mipmap.check_yes:R.mipmap.check_no);
        }

        private void showEmployeeRow(SearchViewHolder holder) {
            holder.headerLayout.setVisibility(GONE);
            holder.itemLayout.setVisibility(GONE);
            holder.employeeLayout.setVisibility(VISIBLE);
        }

        /**
         * Caches the row's subviews so getView avoids repeated findViewById lookups.
         */
        class SearchViewHolder {
            private TextView nameView;
            private UserHeader headerView;
            private LinearLayout headerLayout;
            private LinearLayout itemLayout;
            private LinearLayout employeeLayout;
            private ImageView checkBox;

            public SearchViewHolder(View view) {
                nameView = (TextView) view.findViewById(R.id.tv_employee_name);
                headerView = (UserHeader) view.findViewById(R.id.uh_user_header);
                headerLayout = (LinearLayout) view.findViewById(R.id.ll_header);
                itemLayout = (LinearLayout) view.findViewById(R.id.ll_item);
                employeeLayout = (LinearLayout) view.findViewById(R.id.ll_employee);
                checkBox= (ImageView) view.findViewById(R.id.iv_user_checkbox);
            }
        }
    }
}
