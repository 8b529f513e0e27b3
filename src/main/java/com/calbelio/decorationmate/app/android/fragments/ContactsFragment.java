/*
 * Shows the company contacts screen: a pull-to-refresh list of employees grouped under pinned
 * letter headers, with a header row of shortcuts above it. The state of the logged-in user decides
 * what is visible: the contact list when the user has a company, an approval notice while
 * auditing, or create/join buttons otherwise. Loading goes from loadUserInfo to applyUserInfo to
 * ContactsLoadTask, whose result feeds rebuildSections and then ContactsAdapter through the shared
 * displayItems list. Join-company and add-user events from the EventBus rerun applyUserInfo. The
 * OrgPickerController methods configure the org search view to browse only, opening contact
 * details for a chosen employee.
 */
package com.calbelio.decorationmate.app.android.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.inject.Inject;
import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.AddUserActivity;
import com.calbelio.decorationmate.app.android.activity.AddressBookActivity;
import com.calbelio.decorationmate.app.android.activity.ContactInfoActivity;
import com.calbelio.decorationmate.app.android.activity.CreateCompanyActivity;
import com.calbelio.decorationmate.app.android.activity.InvitedUserActivity;
import com.calbelio.decorationmate.app.android.activity.JoinCompanyActivity;
import com.calbelio.decorationmate.app.android.activity.MyGroupActivity;
import com.calbelio.decorationmate.app.android.activity.OrgManagerActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.android.controls.UserHeader;
import com.calbelio.decorationmate.app.android.controls.org.OrgPickerController;
import com.calbelio.decorationmate.app.android.views.OrgItem;
import com.calbelio.decorationmate.app.android.views.OrgSearchView;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.components.PinnedSectionPullToRefreshSwipeMenuListView;
import com.calbelio.decorationmate.app.components.RightBar;
import com.calbelio.decorationmate.app.components.pulltorefresh.listener.PullRefreshListener;
import com.calbelio.decorationmate.app.restful.api.CompanyApi;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.restful.model.Employee;
import com.calbelio.decorationmate.app.restful.model.OrgInfo;
import com.calbelio.decorationmate.app.restful.model.UserInfo;
import com.calbelio.decorationmate.app.util.AppCache;
import com.calbelio.decorationmate.app.util.DisplayUtils;
import com.calbelio.decorationmate.app.util.KeyboardUtils;
import com.calbelio.decorationmate.app.util.Permissions;
import com.calbelio.decorationmate.app.util.PinYinUtils;
import com.calbelio.decorationmate.app.util.UserService;

import de.halfbit.pinnedsection.PinnedSectionListView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

/**
 * The view comes from the cached-view base class, so lifecycle callbacks can run again on the same
 * views; setup is guarded by the initialized flag.
 */
public class ContactsFragment extends CachedViewFragment implements View.OnClickListener,
        PullRefreshListener, AdapterView.OnItemClickListener, OrgPickerController {

    private View searchLayout;
    private View orgLayout;
    private View adminButton;
    private View invitedLayout;
    private View groupLayout;
    private View mobileContactsLayout;
    /**
     * Set after the first full setup in onActivityCreated, so a later call on this instance does
     * not add a second list header or register on the bus twice.
     */
    private boolean initialized;

    @InjectView(R.id.list_view)
    private PinnedSectionPullToRefreshSwipeMenuListView listView;
    @InjectView(R.id.rb_index)
    private RightBar rightBar;
    @InjectView(R.id.tv_dialog)
    private TextView dialogText;
    @InjectView(R.id.btnAdd)
    private Button addButton;
    @InjectView(R.id.layContacts)
    private View contactsLayout;
    @InjectView(R.id.layNoneCompanyContainer)
    private View noCompanyLayout;
    @InjectView(R.id.layCompanyApprovalContainer)
    private View approvalLayout;

    @InjectView(R.id.btnCreateCompany)
    private Button createCompanyButton;
    @InjectView(R.id.btnJoinCompany)
    private Button joinCompanyButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Everything in this block depends on the injected views being present, so it runs here
        // rather than in onCreate.
        if (initialized == false) {
            progressDialog = new LoadingDialog(getContext());
            companyService = new ProjectRestClient();
            adapter = new ContactsAdapter();
            listView.setAdapter(adapter);
            listView.setPullRefreshEnable(true);
            // The footer is hidden right after load-more is enabled; onLoadMore does nothing, so
            // the footer would otherwise show an unused control.
            listView.setPullLoadEnable(true);
            listView.getFooterView().setVisibility(View.GONE);
            listView.setShadowVisible(false);
            View headerView = LayoutInflater.from(getContext()).inflate(R.layout.listview_header_contacts, listView, false);
            searchLayout = headerView.findViewById(R.id.ll_search);
            orgLayout = headerView.findViewById(R.id.ll_org);
            adminButton = headerView.findViewById(R.id.btn_admin);
            invitedLayout = headerView.findViewById(R.id.ll_invited);
            groupLayout = headerView.findViewById(R.id.ll_group);
            mobileContactsLayout = headerView.findViewById(R.id.ll_mobile_contacts);

            // The header becomes the list's own header row, so positions reported by the list are
            // offset from displayItems indexes; see onItemClick.
            listView.addHeaderView(headerView);
            initialized = true;

            rightBar.setHintView(dialogText);
            rightBar.setListView(listView);

            searchLayout.setOnClickListener(this);
            orgLayout.setOnClickListener(this);
            adminButton.setOnClickListener(this);
            invitedLayout.setOnClickListener(this);
            groupLayout.setOnClickListener(this);
            mobileContactsLayout.setOnClickListener(this);
            addButton.setOnClickListener(this);
            listView.setRefreshListener(this);
            listView.setOnItemClickListener(this);
            createCompanyButton.setOnClickListener(this);
            joinCompanyButton.setOnClickListener(this);

            // Both the header's admin button and the add button are shown only to users holding
            // the operate-departments-users permission.
            if (Permissions.getInstance().hasPermission(Permissions.operateDepartmentsUsers)) {
                adminButton.setVisibility(View.VISIBLE);
                addButton.setVisibility(View.VISIBLE);
            } else {
                adminButton.setVisibility(View.GONE);
                addButton.setVisibility(View.GONE);
            }

            // Loading starts before registering on the bus; both happen only once per fragment
            // instance because of the initialized guard.
            loadUserInfo();
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Both handled events reread the session's user info, so joining a company or adding a user
     * refreshes what is shown and, with a company, reloads the list.
     */
    @Subscribe
    public void onEvent(Event event) {
        if (event.getName().equals(Event.JOIN_COMPANY_RESULT)) {
            applyUserInfo(SessionCache.getInstance().getUserInfo());
        } else if (event.getName().equals(Event.ADD_USER_SUCCESS)) {
            applyUserInfo(SessionCache.getInstance().getUserInfo());
        }
    }

    /**
     * Unregistering here pairs with the single register call in onActivityCreated.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Chooses one of three mutually exclusive layouts: a company wins over the auditing flag, and
     * without either the no-company layout appears.
     */
    private void applyUserInfo(UserInfo userInfo) {
        if (userInfo.getCompany() != null) {
            contactsLayout.setVisibility(View.VISIBLE);
            noCompanyLayout.setVisibility(View.GONE);
            approvalLayout.setVisibility(View.GONE);
            // The task is kept in loadTask so that a pull-to-refresh can cancel it before starting
            // another.
            progressDialog.executeTask(loadTask = new ContactsLoadTask(), new Void[0]);
        } else if (userInfo.isAuditing()) {
            contactsLayout.setVisibility(View.GONE);
            noCompanyLayout.setVisibility(View.GONE);
            approvalLayout.setVisibility(View.VISIBLE);
        } else {
            contactsLayout.setVisibility(View.GONE);
            noCompanyLayout.setVisibility(View.VISIBLE);
            approvalLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createFragmentView(inflater, container, savedInstanceState, R.layout.fragment_contacts);
    }

    @Override
    public void onClick(View v) {
        if (v == orgLayout) {
            openOrgManager(false);
        } else if (v == adminButton) {
            openOrgManager(true);
        } else if (v == invitedLayout) {
            openInvitedUsers();
        } else if (v == groupLayout) {
            openMyGroup();
        } else if (v == addButton) {
            Intent intent = new Intent(getActivity(), AddUserActivity.class);
            intent.putExtra("titleText", "添加员工");
            startActivity(intent);
        } else if (v == mobileContactsLayout) {
            startActivity(new Intent(getActivity(), AddressBookActivity.class));
        } else if (v == createCompanyButton) {
            startActivity(new Intent(getActivity(), CreateCompanyActivity.class));
        } else if (v == joinCompanyButton) {
            showJoinCompanyDialog();
        } else if (v == searchLayout) {
            showOrgSearch();
        }
    }

    /**
     * The search view receives this fragment as its controller, so its behaviour follows the
     * browse-only flags below.
     */
    private void showOrgSearch() {
        OrgSearchView orgSearchView = new OrgSearchView(getActivity(), this);
        orgSearchView.show();
    }

    /**
     * Builds a dialog around the alert_input layout; the positive button checks the entered code
     * and starts the join request.
     */
    private void showJoinCompanyDialog() {
        LinearLayout layContainer = (LinearLayout) ((LayoutInflater) getActivity().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.alert_input, null);
        final EditText txtInput = (EditText) layContainer.findViewById(R.id.txt_input);
        final AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
        dlg.setTitle("请输入星禾企业号").setView(layContainer).setNegativeButton("取消", null);
        dlg.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Surrounding whitespace is trimmed, so input of only spaces counts as empty and
                // shows a toast instead of sending a request.
                String code = txtInput.getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    DialogUtils.showToast(getActivity(), "星禾企业号不能为空");
                } else {
                    joinCompany(code);
                }
            }
        });
        DisplayUtils.focusInput(txtInput);
        dlg.show();
        // Posting defers the keyboard request until after show() has run, so it targets an input
        // that is on screen.
        txtInput.post(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showSoftInput(ContactsFragment.this.getActivity(), txtInput);
            }
        });
    }

    /**
     * Any join request still running is cancelled first, so only the latest code's result opens
     * the join screen.
     */
    private void joinCompany(String code) {
        progressDialog.show();
        TaskUtils.cancelTask(joinTask);
        joinTask = null;
        joinTask = new JoinCompanyTask();
        joinTask.execute(code);
    }

    private void openMyGroup() {
        startActivity(new Intent(getContext(), MyGroupActivity.class));
    }

    private void openInvitedUsers() {
        startActivity(new Intent(getContext(), InvitedUserActivity.class));
    }

    /**
     * Fetches the employee list for the logged-in user's company and rebuilds the sectioned list
     * from it.
     */
    class ContactsLoadTask extends HttpAsyncTask<Void, Void, List<Employee>> {

        @Override
        protected List<Employee> doRequest(Void... params) throws Exception {
            // The company id comes from the cached login result; the second argument is a fixed
            // "contacts" value.
            return contactService.listEmployees(AppCache.getLoginResult().getCompany_id(),"contacts");
        }

        @Override
        protected void onSuccess(List<Employee> result) {
            // Both the pull-refresh indicator and the progress dialog are ended, since the task
            // may come from either a refresh or applyUserInfo.
            listView.stopRefresh();
            progressDialog.dismiss();
            // The result replaces the employee list outright; pinyin is filled before
            // rebuildSections, which reads each name again.
            employees = result;
            for (Employee e : employees) {
                fillPinYin(e);
            }
            rebuildSections();
            // After the list is shown, a second load runs through UserService and posts
            // LOAD_CONTACTS_SUCCESS on the bus when it succeeds; its failure is ignored.
            new UserService().loadEmployees(new UserService.ResultCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(Object result) {
                    Event event = new Event(Event.LOAD_CONTACTS_SUCCESS);
                    EventBus.getDefault().post(event);
                }

                @Override
                public void onError(Exception error) {

                }
            });
        }

        @Override
        protected void onError(HttpResponse<List<Employee>> response, Exception ex) {
            progressDialog.dismiss();
            listView.stopRefresh();
            DialogUtils.handleError(getActivity(), ex);
        }
    }

    /**
     * The same screen opens in admin status from the admin button and in browse status from the
     * org row.
     */
    private void openOrgManager(boolean manage) {
        Intent intent = new Intent(getContext(), OrgManagerActivity.class);
        if (manage) {
            intent.putExtra("status", OrgManagerActivity.Status.Status_Admin);
        } else {
            intent.putExtra("status", OrgManagerActivity.Status.Status_Browser);
        }
        startActivity(intent);
    }

    /**
     * Created in onActivityCreated and shared by the load and join tasks, each of which dismisses
     * it when done.
     */
    private LoadingDialog progressDialog;
    /**
     * Null until the first successful load, which also means getEmployees returns null before
     * then.
     */
    private List<Employee> employees;
    private ContactsLoadTask loadTask;
    private ProjectApi companyService;
    private JoinCompanyTask joinTask;
    private ContactsAdapter adapter;
    /**
     * Injected by the framework rather than created in onActivityCreated like companyService.
     */
    @Inject
    private CompanyApi contactService;
    /**
     * Flattened rows for the adapter: each section's header item followed by that section's
     * employee items.
     */
    private List<OrgItem> displayItems = new ArrayList<>();

    /**
     * Groups employees by the uppercase first letter of the pinyin of their name's first
     * character, then flattens the groups into displayItems.
     */
    private void rebuildSections() {
        displayItems.clear();
        // The TreeMap keeps headers in String order, so "#" (char 35) comes before "A" (65) and
        // the letters run A to Z.
        Map<String, List<Employee>> sections = new TreeMap<String, List<Employee>>(new Comparator<String>() {
            @Override
            public int compare(String s, String t1) {
                return s.compareTo(t1);
            }
        });

        for (Employee e : employees) {
            // An empty name goes straight to the "#" section.
            String header = null;
            if (Strings.isEmpty(e.getName())) {
                header = "#";
            } else {
                header = PinYinUtils.toPinYin(e.getName().substring(0, 1)).toUpperCase();
                char ch = header.charAt(0);
                // Any first letter outside A–Z, such as a digit, also falls under "#"; for example
                // a name whose pinyin starts with "z" becomes "Z" and is kept.
                if (ch < 'A' || ch > 'Z') {
                    header = "#";
                }
            }

            if (sections.containsKey(header) == false) {
                sections.put(header, new ArrayList<Employee>());
            }
            sections.get(header).add(e);
        }

        // Each header row is followed by its employees in the order they arrived from the server.
        for (String header : sections.keySet()) {
            displayItems.add(new OrgItem(true, header));
            for (Employee e : sections.get(header)) {
                displayItems.add(new OrgItem(false, e));
            }
        }


        // Refreshes the list after displayItems has been rebuilt in place; the adapter reads that
        // same list object.
        adapter.notifyDataSetChanged();
    }

    /**
     * Adapts displayItems for the pinned-section list: header rows are view type 1 and pinned,
     * employee rows are type 0.
     */
    class ContactsAdapter extends BaseAdapter implements SectionIndexer, PinnedSectionListView.PinnedSectionListAdapter {

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled rows keep their ViewHolder in the view tag, so findViewById runs only when a
         * row is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_org_item, parent, false);
                convertView.setTag(new ViewHolder(convertView));
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            OrgItem item = getItemAt(position);


            if (item.isHeader()) {
                showHeaderRow(holder);
                holder.headerText.setText(item.getLabel());
            } else {
                showItemRow(holder);
                // Inactive employees get a suffix after their name.
                if (item.getEmployee().getActive()) {
                    holder.employeeNameText.setText(item.getEmployee().getName());
                } else {
                    holder.employeeNameText.setText(item.getEmployee().getName() + "(未激活)");
                }
                // Without a head image URL the avatar falls back to default text built from the
                // name.
                if (Strings.isEmpty(item.getEmployee().getHeadImage())) {
                    holder.userHeader.setDefaultText(item.getEmployee().getName());
                } else {
                    holder.userHeader.loadImage(item.getEmployee().getHeadImage());
                }
            }

            return convertView;
        }

        @Override
        public Object[] getSections() {
            return null;
        }

        /**
         * The index is read as a character code, for example 66 becomes 'B' and matches a header
         * labelled "B" regardless of case.
         */
        @Override
        public int getPositionForSection(int sectionIndex) {
            char front = (char) sectionIndex;
            for (int i = 0; i < getCount(); i++) {
                if (getItemAt(i).isHeader()) {
                    if (getItemAt(i).getLabel().equalsIgnoreCase(front + "")) {
                        return i;
                    }
                }
            }
            // -1 means no section exists for that letter.
            return -1;
        }

        @Override
        public int getSectionForPosition(int position) {
            return 0;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            return viewType == 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (getItemAt(position).isHeader()) {
                return 1;
            } else {
                return 0;
            }
        }

        /**
         * Must match the two values returned by getItemViewType so recycled rows are only reused
         * for the same row kind.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getCount() {
            // Counts rows in displayItems, headers included, so positions line up with getItemAt.
            return displayItems != null ? displayItems.size() : 0;
        }

        private void showHeaderRow(ViewHolder holder) {
            holder.headerLayout.setVisibility(View.VISIBLE);
            holder.itemLayout.setVisibility(View.GONE);
            holder.employeeLayout.setVisibility(View.GONE);
        }

        /**
         * The shared row layout also contains an item area; employee rows hide it along with the
         * header.
         */
        private void showItemRow(ViewHolder holder) {
            holder.headerLayout.setVisibility(View.GONE);
            holder.itemLayout.setVisibility(View.GONE);
            holder.employeeLayout.setVisibility(View.VISIBLE);
        }

        public OrgItem getItemAt(int position) {
            return displayItems.get(position);
        }

        /**
         * Holds every sub-view of listview_org_item; this adapter only uses the header, employee
         * name, avatar and layout views.
         */
        class ViewHolder {
            private TextView orgNameText;
            private TextView numberText;
            private TextView nextText;
            private LinearLayout headerLayout;
            private TextView headerText;
            private TextView employeeNameText;
            private UserHeader userHeader;
            private LinearLayout itemLayout;
            private LinearLayout employeeLayout;
            private ImageView departmentCheckbox;
            private ImageView userCheckbox;

            public ViewHolder(View view) {
                orgNameText = (TextView) view.findViewById(R.id.tv_org_name);
                numberText = (TextView) view.findViewById(R.id.tv_number);
                nextText = (TextView) view.findViewById(R.id.tv_next);
                headerText = (TextView) view.findViewById(R.id.tv_header);
                employeeNameText = (TextView) view.findViewById(R.id.tv_employee_name);
                userHeader = (UserHeader) view.findViewById(R.id.uh_user_header);
                headerLayout = (LinearLayout) view.findViewById(R.id.ll_header);
                itemLayout = (LinearLayout) view.findViewById(R.id.ll_item);
                employeeLayout = (LinearLayout) view.findViewById(R.id.ll_employee);
                departmentCheckbox = (ImageView) view.findViewById(R.id.iv_department_checkbox);
                userCheckbox = (ImageView) view.findViewById(R.id.iv_user_checkbox);
            }
        }
    }

    /**
     * Loads the current user's info and applies it; a failed load leaves the layouts as they are.
     */
    private void loadUserInfo() {
        UserService userService = new UserService();
        userService.loadUserInfo(new UserService.ResultCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(Object result) {
                applyUserInfo((UserInfo) result);
            }

            @Override
            public void onError(Exception error) {
            }
        });
    }

    /**
     * Starts a fresh load without the progress dialog, since the pull-refresh indicator shows
     * progress; the previous load is cancelled first.
     */
    @Override
    public void onRefresh() {
        TaskUtils.cancelTask(loadTask);
        loadTask = new ContactsLoadTask();
        loadTask.execute();
    }

    @Override
    public void onLoadMore() {

    }

    /**
     * The list's position includes rows above the data, and subtracting 2 maps it to displayItems,
     * one of those rows being the header added in onActivityCreated.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterview, View view, int position, long l) {
        final OrgItem item = displayItems.get(position - 2);
        // Taps on letter headers are ignored; only employee rows open the contact info screen.
        if (item.isHeader() == false) {
            Intent intent = new Intent(getContext(), ContactInfoActivity.class);
            intent.putExtra("user", item.getEmployee());
            startActivity(intent);
        }
    }

    /**
     * Names that are null or empty keep whatever pinyin the employee already had.
     */
    private void fillPinYin(Employee employee) {
        String name = employee.getName();
        if (!TextUtils.isEmpty(name)) {
            employee.setPinYin(PinYinUtils.toPinYin(name));
        }
    }

    /**
     * Looks up a company by the code entered in the join dialog and opens the join screen with the
     * result.
     */
    class JoinCompanyTask extends HttpAsyncTask {
        @Override
        protected Object doRequest(Object[] params) throws Exception {
            return requestJoinCompany(params);
        }

        @Override
        protected void onSuccess(Object result) {
            onCompanyJoined((String) result);
        }

        /**
         * The first argument is the code passed to execute in joinCompany.
         */
        protected String requestJoinCompany(Object... args) throws Exception {
            String code = args[0].toString();
            return companyService.searchCompany(code);
        }

        /**
         * The string returned by the lookup is passed on unchanged as the companyObject extra.
         */
        protected void onCompanyJoined(String companyJson) {
            progressDialog.dismiss();
            Intent intent = new Intent(getActivity(), JoinCompanyActivity.class);
            intent.putExtra("companyObject", companyJson);
            startActivity(intent);
        }

        @Override
        protected void onError(HttpResponse response, Exception ex) {
            progressDialog.dismiss();
            DialogUtils.handleError(getActivity(), ex);
        }
    }


    /**
     * These flags set the picker to browse only: employees can be opened, nothing can be selected
     * or deselected, and org rows cannot be checked.
     */
    public boolean isOrgCheckable() {
        return false;
    }

    public boolean isEmployeeCheckable() {
        return true;
    }

    public void onOrgChecked(OrgInfo org, boolean checked) {

    }

    public void onOrgSelected(OrgInfo org) {

    }

    public void onEmployeeChecked(Employee employee, boolean checked) {

    }

    public void onEmployeeSelected(Employee employee) {

    }

    public boolean isMultiSelect() {
        return false;
    }

    public boolean isSearchable() {
        return false;
    }

    public boolean isSelectAllowed() {
        return false;
    }

    public boolean isDeselectAllowed() {
        return false;
    }

    /**
     * Shares the same list loaded by ContactsLoadTask, so the search view sees the current
     * contacts.
     */
    public List<Employee> getEmployees() {
        return employees;
    }

    public void openContactInfo(Employee employee) {
        Intent intent = new Intent(getActivity(), ContactInfoActivity.class);
        intent.putExtra("user", employee);
        startActivity(intent);
    }

    /**
     * With isSelectAllowed false this always returns true.
     */
    @Override
    public boolean isBrowseMode() {
        return !isSelectAllowed();
    }

    /**
     * Both flags are false, so view-only mode is true.
     */
    @Override
    public boolean isViewOnlyMode() {
        return !isSelectAllowed() && !isDeselectAllowed();
    }

    @Override
    public boolean isMultiSelectMode() {
        return isMultiSelect();
    }

    /**
     * False here because isSelectAllowed is false, whatever isMultiSelect returns.
     */
    @Override
    public boolean isSingleSelectMode() {
        return isSelectAllowed() && !isMultiSelect();
    }

    @Override
    public boolean isDepartmentSelectMode() {
        return isOrgCheckable();
    }

    @Override
    public boolean isSingleEmployeeSelectMode() {
        return isSelectAllowed() && !isMultiSelect();
    }

    @Override
    public List<Employee> getAllEmployees() {
        return getEmployees();
    }

    /**
     * Opening an employee from the picker shows the same contact info screen as tapping a list
     * row.
     */
    @Override
    public void openEmployee(Employee employee) {
        openContactInfo(employee);
    }

    /**
     * The remaining picker callbacks forward to the empty handlers above, so department opens and
     * check changes have no effect on this screen.
     */
    @Override
    public void openDepartment(OrgInfo department) {
        onOrgSelected(department);
    }

    @Override
    public void setEmployeeChecked(Employee employee, boolean checked) {
        onEmployeeChecked(employee, checked);
    }

    @Override
    public void setOrgChecked(OrgInfo org, boolean checked) {
        onOrgChecked(org, checked);
    }

    @Override
    public void onDepartmentCheckChanged(OrgInfo department, boolean checked) {
        onOrgChecked(department, checked);
    }

    @Override
    public void selectSingleEmployee(Employee employee) {
        onEmployeeSelected(employee);
    }
}
