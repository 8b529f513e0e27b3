/*
 * Builds the work tab, which has a rotating image banner at the top, two three-column menu grids
 * below it, and an add button that opens a popup of create actions. On first activity creation it
 * starts a banner download through `BannerLoadTask`, which fills the shared `banners` array and
 * hands the image URLs to the banner view. In parallel, `refreshMenus` fills `menuItems` and
 * `oaMenuItems` from the session's user info and permissions, and the two adapters render those
 * lists. Grid taps are routed by the item's title string, either to a feature screen or, for a
 * user with no company, to a module brief screen. A join-company event on the EventBus rebuilds
 * the menus.
 */
package com.calbelio.decorationmate.app.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.ActivitiesListActivity;
import com.calbelio.decorationmate.app.android.activity.AddProjectActivity;
import com.calbelio.decorationmate.app.android.activity.AddUserActivity;
import com.calbelio.decorationmate.app.android.activity.ApprovalHomeActivity;
import com.calbelio.decorationmate.app.android.activity.BannerInfoActivity;
import com.calbelio.decorationmate.app.android.activity.BusinessHelperActivity;
import com.calbelio.decorationmate.app.android.activity.BusinessListActivity;
import com.calbelio.decorationmate.app.android.activity.CheckWorkActivity;
import com.calbelio.decorationmate.app.android.activity.CompanyHomeActivity;
import com.calbelio.decorationmate.app.android.activity.HeroListActivity;
import com.calbelio.decorationmate.app.android.activity.ModuleBriefInfoActivity;
import com.calbelio.decorationmate.app.android.activity.NoticeListActivity;
import com.calbelio.decorationmate.app.android.activity.OrgManagerActivity;
import com.calbelio.decorationmate.app.android.activity.PersonApplyActivity;
import com.calbelio.decorationmate.app.android.activity.ProjectApprovalTaskActivity;
import com.calbelio.decorationmate.app.android.activity.ProjectLiveListActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.components.ActionPopup;
import com.calbelio.decorationmate.app.util.AppCache;
import com.calbelio.decorationmate.app.util.DisplayUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.util.Permissions;
import com.calbelio.decorationmate.app.util.UserService;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.commons.SessionCache;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.model.Employee;
import com.calbelio.decorationmate.app.restful.model.UserInfo;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.squareup.picasso.Picasso;
import com.youth.banner.Banner;

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

/**
 * The fragment is its own click listener for the add button and its own item-click listener for
 * both grids. `onItemClick` tells the grids apart by comparing the parent view.
 */
public class WorkFragment extends CachedViewFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    @InjectView(R.id.btnAdd)
    private Button addButton;
    @InjectView(R.id.banner)
    private Banner banner;
    @InjectView(R.id.saleGridView)
    private GridView saleGridView;
    @InjectView(R.id.oaGridView)
    private GridView oaGridView;

    /**
     * Sale grid titles, in display order, padded with "none" entries to a multiple of three. Item
     * positions index straight into this list.
     */
    private List<String> menuItems = new ArrayList<String>();
    private List<String> oaMenuItems = new ArrayList<String>();

    /**
     * The adapters read `menuItems` and `oaMenuItems` on every call, so a list edit only shows up
     * after `notifyDataSetChanged`.
     */
    private MenuAdapter menuAdapter = new MenuAdapter();
    private OaMenuAdapter oaMenuAdapter = new OaMenuAdapter();
    /**
     * Parsed banner objects in the order they were shown. The banner click handler indexes into
     * this array, so it must stay aligned with the URL list built in `showBanners`.
     */
    private JSONArray banners;
    private BannerLoadTask bannerTask;
    private ProjectApi apiService;
    /**
     * Guards the one-time setup in `onActivityCreated`, so the listeners, the REST client and the
     * EventBus registration happen once per fragment instance even when that callback runs again.
     */
    private boolean initialized = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!initialized) {
            // Clears the toolbar's relative content insets so the toolbar content can start at its
            // edges.
            Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
            toolbar.setContentInsetsRelative(0, 0);
            addButton.setOnClickListener(this);
            // `apiService` must exist before `loadBanners` runs, because
            // `BannerLoadTask.doRequest` calls it.
            apiService = new ProjectRestClient();
            setupBanner();
            loadBanners();
            refreshMenus();
            setupGridViews();
            initialized = true;
            // Registered only inside the guarded block, so `onEvent` receives each event once. The
            // matching unregister is in `onDestroy`.
            EventBus.getDefault().register(this);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createFragmentView(inflater, container, savedInstanceState, R.layout.fragment_work);
    }

    private void setupGridViews() {
        saleGridView.setOnItemClickListener(this);
        saleGridView.setAdapter(menuAdapter);
        oaGridView.setOnItemClickListener(this);
        oaGridView.setAdapter(oaMenuAdapter);
    }

    /**
     * Runs when a JOIN_COMPANY_RESULT event is posted and rebuilds both menus, so
     * company-dependent items and the add button's visibility follow the new company state.
     */
    @Subscribe
    public void onEvent(Event event) {
        if (event.getName().equals(Event.JOIN_COMPANY_RESULT)) {
            refreshMenus();
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void refreshMenus() {
        // Button visibility follows the login result's company, while the menu contents below
        // follow the session's `UserInfo` company. The two sources are read independently.
        if (AppCache.getLoginResult().getCompany() == null) {
            addButton.setVisibility(View.GONE);
        } else {
            addButton.setVisibility(View.VISIBLE);
        }
        // Both lists are cleared before any branch runs. When `UserInfo` still has to be loaded,
        // the grids stay stale until the reload succeeds; after a failed load the lists stay empty
        // but the adapters are never notified.
        menuItems.clear();
        oaMenuItems.clear();
        UserInfo userInfo = SessionCache.getInstance().getUserInfo();
        if (userInfo == null) {
            // Asynchronous fallback: on success this method calls itself again, and that second
            // pass takes the else branch if the session now holds a `UserInfo`.
            new UserService().loadUserInfo(new UserService.ResultCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(Object obj) {
                    refreshMenus();
                }

                @Override
                public void onError(Exception e) {

                }
            });
        } else {
            // With a company, the permission-gated entries appear only when `Permissions` grants
            // them. Without a company, every entry is listed, and `onItemClick` then sends each
            // tap to the module brief screen instead of the feature.
            if (userInfo.getCompany() != null) {
                menuItems.add("企业首页");
                menuItems.add("短信营销");
                menuItems.add("裂变推广");
                menuItems.add("工地直播");
                menuItems.add("英雄榜");
                if (Permissions.getInstance().hasPermission(Permissions.showCustomers)) {
                    menuItems.add("预约客户");
                }
                oaMenuItems.add("公告");
                oaMenuItems.add("考勤");
                oaMenuItems.add("审批");
                if (Permissions.getInstance().hasPermission(Permissions.auditProjectAlias)) {
                    oaMenuItems.add("项目审核");
                }
                if (Permissions.getInstance().hasPermission(Permissions.operateDepartmentsUsers)) {
                    oaMenuItems.add("入职审核");
                }
            } else {
                menuItems.add("企业首页");
                menuItems.add("短信营销");
                menuItems.add("裂变推广");
                menuItems.add("工地直播");
                menuItems.add("英雄榜");
                menuItems.add("预约客户");

                oaMenuItems.add("公告");
                oaMenuItems.add("考勤");
                oaMenuItems.add("审批");
                oaMenuItems.add("项目审核");
                oaMenuItems.add("入职审核");
            }
            // Pads each list with "none" placeholders so the last grid row is full. For example,
            // five sale items give 5 % 3 = 2 and 3 − 2 = 1 pad, for six cells. Four OA items give
            // 3 − 1 = 2 pads. A count that is already a multiple of three, such as six, gets none.
            int columns = 3;
            int menuNoneCount = 0;
            if (menuItems.size() % columns != 0) {
                menuNoneCount = columns - (menuItems.size() % columns);
            }
            for (int i = 0; i < menuNoneCount; i++) {
                menuItems.add("none");
            }
            // The counter is reset before the OA list is measured, so padding from the sale list
            // cannot carry over.
            menuNoneCount = 0;
            if (oaMenuItems.size() % columns != 0) {
                menuNoneCount = columns - (oaMenuItems.size() % columns);
            }
            for (int i = 0; i < menuNoneCount; i++) {
                oaMenuItems.add("none");
            }
            menuAdapter.notifyDataSetChanged();
            oaMenuAdapter.notifyDataSetChanged();
        }
    }

    private void setupBanner() {
        //设置图片加载器
        banner.setImageLoader(new BannerImageLoader());
        // 6 is passed to the banner library as its indicator gravity value.
        banner.setIndicatorGravity(6);
        banner.setDelayTime(3000);
        //设置图片点击事件
        banner.setOnBannerClickListener(new com.youth.banner.listener.OnBannerClickListener() {
            @Override
            public void onBannerClick(int position) {
                try {
                    // The click position is treated as one-based, so position 1 reads
                    // `banners[0]`. A position outside the array throws `JSONException`, which is
                    // caught below, and the click is ignored.
                    JSONObject banner = banners.getJSONObject(position - 1);
                    // Banners without a non-empty "url" are display-only. Tapping one does
                    // nothing.
                    if (!Strings.isEmpty(JsonUtils.optNonEmptyString(banner, "url", ""))) {
                        Intent intent = new Intent(getActivity(), BannerInfoActivity.class);
                        intent.putExtra("title", JsonUtils.optNonEmptyString(banner, "name", ""));
                        intent.putExtra("url", JsonUtils.optNonEmptyString(banner, "url", ""));
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Must run only after `banners` is set, which happens in `BannerLoadTask.onSuccess`.
     */
    private void showBanners() {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < banners.length(); i++) {
            try {
                // A missing or empty "image" still adds an empty string, so that URL index i keeps
                // matching `banners[i]` for the click handler.
                urls.add(JsonUtils.optNonEmptyString(banners.getJSONObject(i), "image", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        banner.setImages(urls);
        // `setImages` and then `start` are called on each successful load, so a reload replaces
        // the shown images with the new list.
        banner.start();
    }


    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 4 is read as "a user was selected". Request code 2 comes from the
        // create-chat action in `showCreateMenu`. Both request codes open a private chat with the
        // returned `Employee` in the same way, using its unique id and name.
        if (requestCode == 1 && resultCode == 4) {
            Employee selUser = (Employee) data.getSerializableExtra("selectedUser");
            RongIM.getInstance().startPrivateChat(getActivity(), selUser.getUniqId(), selUser.getName());
        } else if (requestCode == 2 && resultCode == 4) {
            Employee selUser = (Employee) data.getSerializableExtra("selectedUser");
            RongIM.getInstance().startPrivateChat(getActivity(), selUser.getUniqId(), selUser.getName());
        }
    }

    private void showCreateMenu() {
        // Each click builds a new popup anchored at the add button. The choice is dispatched by
        // comparing the selected item's title string, so these literals must match the titles
        // `ActionPopup` offers.
        ActionPopup popup = new ActionPopup(getActivity());
        popup.showAt(addButton);
        popup.setOnAddItemListener(new ActionPopup.ItemSelectListener() {
            @Override
            public void onItemSelected(String itemTitle) {
                if (itemTitle.equals("创建聊天")) {
                    Intent i = new Intent(getActivity(), OrgManagerActivity.class);
                    i.putExtra("status", OrgManagerActivity.Status.Status_SingleUser);
                    i.putExtra("title", "创建聊天");
                    // Started for a result with request code 2, so `onActivityResult` receives the
                    // selected user and opens a chat.
                    startActivityForResult(i, 2);
                } else if (itemTitle.equals("添加员工")) {
                    Intent intent = new Intent(getActivity(), AddUserActivity.class);
                    intent.putExtra("titleText", "添加员工");
                    startActivity(intent);
                } else if (itemTitle.equals("新建项目")) {
                    Intent intent = new Intent(getActivity(), AddProjectActivity.class);
                    startActivity(intent);
                } else if (itemTitle.equals("考勤签到")) {
                    Intent intent = new Intent(getActivity(), CheckWorkActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    private void loadBanners() {
        // Passes any previous task to `TaskUtils.cancelTask` before replacing it, so only the
        // newest task is kept in `bannerTask`. The first `onResume` follows `onActivityCreated`
        // while `banners` is still null, so it replaces the task started there.
        TaskUtils.cancelTask(bannerTask);
        bannerTask = null;
        bannerTask = new BannerLoadTask();
        bannerTask.execute();
    }

    @Override
    public void onClick(View v) {
        showCreateMenu();
    }

    private void openModuleBrief(String moduleName) {
        Intent intent = new Intent(getActivity(), ModuleBriefInfoActivity.class);
        intent.putExtra("moduleName", moduleName);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Retries the download on every resume until a non-empty banner array has arrived. A
        // failed or empty response therefore leads to another request the next time the fragment
        // resumes.
        if (banners == null || banners.length() == 0) {
            loadBanners();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // `itemTitle` is only assigned for the two grids. Padding cells hold "none", which matches
        // no branch below, so tapping them does nothing.
        String itemTitle = null;
        if (parent == saleGridView) {
            itemTitle = menuItems.get(position);
        } else if (parent == oaGridView) {
            itemTitle = oaMenuItems.get(position);
        }
        // Assumes the session `UserInfo` is present. Menus are only filled after it has loaded, so
        // a tappable item implies it exists.
        UserInfo.Company c = SessionCache.getInstance().getUserInfo().getCompany();
        // Each title leads to its feature screen when the user has a company, and otherwise to
        // `openModuleBrief` with that same title. To add a menu entry, add it in `refreshMenus`,
        // in both adapters' icon chains, and here.
        if (itemTitle.equals("裂变推广")) {
            if (c == null) {
                openModuleBrief("裂变推广");
            } else {
                startActivity(new Intent(getActivity(), ActivitiesListActivity.class));
            }
        } else if (itemTitle.equals("公告")) {
            if (c == null) {
                openModuleBrief("公告");
            } else {
                startActivity(new Intent(getActivity(), NoticeListActivity.class));
            }
        } else if (itemTitle.equals("项目审核")) {
            if (c == null) {
                openModuleBrief("项目审核");
            } else {
                startActivity(new Intent(getActivity(), ProjectApprovalTaskActivity.class));
            }
        } else if (itemTitle.equals("预约客户")) {
            if (c == null) {
                openModuleBrief("预约客户");
            } else {
                startActivity(new Intent(getActivity(), BusinessListActivity.class));
            }
        } else if (itemTitle.equals("审批")) {
            if (c == null) {
                openModuleBrief("审批");
            } else {
                startActivity(new Intent(getActivity(), ApprovalHomeActivity.class));
            }
        } else if (itemTitle.equals("考勤")) {
            if (c == null) {
                openModuleBrief("考勤");
            } else {
                startActivity(new Intent(getActivity(), CheckWorkActivity.class));
            }
        } else if (itemTitle.equals("企业首页")) {
            if (c == null) {
                openModuleBrief("企业首页");
            } else {
                startActivity(new Intent(getActivity(), CompanyHomeActivity.class));
            }
        } else if (itemTitle.equals("入职审核")) {
            if (c == null) {
                openModuleBrief("入职审核");
            } else {
                startActivity(new Intent(getActivity(), PersonApplyActivity.class));
            }
        } else if (itemTitle.equals("短信营销")) {
            if (c == null) {
                openModuleBrief("短信营销");
            } else {
                startActivity(new Intent(getActivity(), BusinessHelperActivity.class));
            }
        } else if (itemTitle.equals("工地直播")) {
            if (c == null) {
                openModuleBrief("工地直播");
            } else {
                startActivity(new Intent(getActivity(), ProjectLiveListActivity.class));
            }
        } else if (itemTitle.equals("英雄榜")) {
            if (c == null) {
                openModuleBrief("英雄榜");
            } else {
                startActivity(new Intent(getActivity(), HeroListActivity.class));
            }
        }
    }

    /**
     * Fetches the banner JSON through `apiService`. On success it stores the "banners" array in
     * the fragment's field and shows it; parse failures are only printed. Request errors are
     * passed to `DialogUtils` with the host activity.
     */
    class BannerLoadTask extends HttpAsyncTask<String, Integer, String> {
        @Override
        protected String doRequest(String... params) throws Exception {
            return apiService.getBanners();
        }

        @Override
        protected void onSuccess(String json) {
            JSONObject result;
            try {
                result = new JSONObject(json);
                // A missing "banners" key throws before `banners` is assigned, so the previous
                // array and the current images stay as they were.
                banners = result.getJSONArray("banners");
                showBanners();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception e) {
            DialogUtils.handleError(getActivity(), e);
        }
    }

    /**
     * Renders the sale grid straight from `menuItems`. It inflates a new view for every position
     * and does not reuse `convertView`.
     */
    class MenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return menuItems.size();
        }

        @Override
        public Object getItem(int position) {
            return menuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String itemText = menuItems.get(position);
            View viewItem;
            // Placeholder cells use the separate "none" layout. Real cells get their title text
            // and an icon chosen by matching the title. A title not in the chain keeps the
            // layout's default image.
            if (!itemText.equals("none")) {
                viewItem = LayoutInflater.from(getActivity()).inflate(R.layout.gridview_menu_item, parent, false);
                TextView titleView = (TextView) viewItem.findViewById(R.id.txtMenu);
                titleView.setText(itemText);
                ImageView imageView = (ImageView) viewItem.findViewById(R.id.menuImg);
                if (itemText.equals("公告")) {
                    imageView.setImageResource(R.mipmap.company_notice);
                } else if (itemText.equals("考勤")) {
                    imageView.setImageResource(R.mipmap.check_work);
                } else if (itemText.equals("审批")) {
                    imageView.setImageResource(R.mipmap.work_approval);
                } else if (itemText.equals("预约客户")) {
                    imageView.setImageResource(R.mipmap.business_assign);
                } else if (itemText.equals("项目审核")) {
                    imageView.setImageResource(R.mipmap.project_approval);
                } else if (itemText.equals("裂变推广")) {
                    imageView.setImageResource(R.mipmap.recommend_activities);
                } else if (itemText.equals("企业首页")) {
                    imageView.setImageResource(R.mipmap.homepage);
                } else if (itemText.equals("入职审核")) {
                    imageView.setImageResource(R.mipmap.personapproval);
                } else if (itemText.equals("短信营销")) {
                    imageView.setImageResource(R.mipmap.sms_sale);
                } else if (itemText.equals("工地直播")) {
                    imageView.setImageResource(R.mipmap.project_live);
                } else if (itemText.equals("英雄榜")) {
                    imageView.setImageResource(R.mipmap.sale_data);
                }

            } else {
                viewItem = LayoutInflater.from(getActivity()).inflate(R.layout.gridview_menu_item_none, parent, false);
            }
            return viewItem;
        }
    }

    /**
     * Same rendering as `MenuAdapter`, with the same title-to-icon chain, but backed by
     * `oaMenuItems`. An icon change for a title has to be made in both adapters.
     */
    class OaMenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return oaMenuItems.size();
        }

        @Override
        public Object getItem(int position) {
            return oaMenuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String itemText = oaMenuItems.get(position);
            View viewItem;
            if (!itemText.equals("none")) {
                viewItem = LayoutInflater.from(getActivity()).inflate(R.layout.gridview_menu_item, parent, false);
                TextView titleView = (TextView) viewItem.findViewById(R.id.txtMenu);
                titleView.setText(itemText);
                ImageView imageView = (ImageView) viewItem.findViewById(R.id.menuImg);
                if (itemText.equals("公告")) {
                    imageView.setImageResource(R.mipmap.company_notice);
                } else if (itemText.equals("考勤")) {
                    imageView.setImageResource(R.mipmap.check_work);
                } else if (itemText.equals("审批")) {
                    imageView.setImageResource(R.mipmap.work_approval);
                } else if (itemText.equals("预约客户")) {
                    imageView.setImageResource(R.mipmap.business_assign);
                } else if (itemText.equals("项目审核")) {
                    imageView.setImageResource(R.mipmap.project_approval);
                } else if (itemText.equals("裂变推广")) {
                    imageView.setImageResource(R.mipmap.recommend_activities);
                } else if (itemText.equals("企业首页")) {
                    imageView.setImageResource(R.mipmap.homepage);
                } else if (itemText.equals("入职审核")) {
                    imageView.setImageResource(R.mipmap.personapproval);
                } else if (itemText.equals("短信营销")) {
                    imageView.setImageResource(R.mipmap.sms_sale);
                } else if (itemText.equals("工地直播")) {
                    imageView.setImageResource(R.mipmap.project_live);
                } else if (itemText.equals("英雄榜")) {
                    imageView.setImageResource(R.mipmap.sale_data);
                }

            } else {
                viewItem = LayoutInflater.from(getActivity()).inflate(R.layout.gridview_menu_item_none, parent, false);
            }
            return viewItem;
        }
    }

    /**
     * Loads each banner image with Picasso, shows a colour placeholder while it loads, and resizes
     * the image to the full screen width by 140 dp, converted to pixels. Every slide therefore has
     * the same size whatever the source dimensions.
     */
    class BannerImageLoader extends com.youth.banner.loader.ImageLoader {
        @Override
        public void displayImage(Context context, Object path, ImageView imageView) {
            int width = DisplayUtils.getScreenWidth(getActivity());
            int height = DisplayUtils.dpToPx(getActivity(), 140);
            Picasso.with(getActivity())
                    .load(path.toString())
                    .placeholder(R.color.user_header_default_background)
                    .resize(width, height)
                    .into(imageView);
        }
    }
}
