/*
 * Shows a paged list of stats requested through UserService.updateProfile with "page" and "2".
 * Each row shows a title, a description, a cover image, and view and share counts. Tapping a row
 * opens SaleDetailUserListActivity for that row's id. The flow matches the ranking list: setup
 * runs once in onActivityCreated, refresh and load-more go through loadData, and the callback
 * appends to items and advances page, which the adapter reads by position.
 */
package com.calbelio.decorationmate.app.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.SaleDetailUserListActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.components.PullToRefreshSwipeMenuListView;
import com.calbelio.decorationmate.app.components.pulltorefresh.listener.PullRefreshListener;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.DisplayUtils;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.util.UserService;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class ActivityDataDetailFragment extends CachedViewFragment implements PullRefreshListener{

    @InjectView(R.id.listView)
    private PullToRefreshSwipeMenuListView listView;
    @InjectView(R.id.txtNoneResult)
    private TextView emptyText;
    private LayoutInflater inflater;
    private ProjectApi restApi;
    private LoadingDialog loadingDialog;
    private List<JSONObject> items = new ArrayList<>();
    private ActivityListAdapter adapter = new ActivityListAdapter();
    private int page = 1;
    private int pageSize = 10;
    /**
     * The flag makes listener and adapter setup and the first load happen only once per instance.
     */
    private boolean loaded = false;

    public ActivityDataDetailFragment()
    {

    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if (!loaded) {
            loaded = true;
            inflater = LayoutInflater.from(getActivity());
            restApi = new ProjectRestClient();
            loadingDialog = new LoadingDialog(getActivity());
            listView.setAdapter(adapter);
            listView.setPullRefreshEnable(true);
            listView.setPullLoadEnable(true);
            listView.setRefreshListener(this);
            listView.getFooterView().setVisibility(View.GONE);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Subtracting one maps clicked position 1 to items index 0, so this relies on
                    // one row coming before the data in the list view's positions.
                    JSONObject object = items.get(position - 1);
                    Intent intent = new Intent(getActivity(), SaleDetailUserListActivity.class);
                    // The next screen gets stat_type "2", the row's id (an empty string when
                    // missing) and stat_by "user".
                    intent.putExtra("stat_type", "2");
                    intent.putExtra("objectId", JsonUtils.optNonEmptyString(object, "id", ""));
                    intent.putExtra("stat_by", "user");
                    startActivity(intent);
                }
            });

            loadData(true, true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return createFragmentView(inflater, container, savedInstanceState, R.layout.fragment_activities_data_detail);
    }

    private void loadData(boolean reset, final boolean showLoading) {
        // Refresh and the first load restart at page 1; only load-more keeps the page that the
        // last success advanced to.
        if (reset || showLoading) {
            page = 1;
        }

        if (showLoading) {
            loadingDialog.show();
        }
        UserService userService = new UserService();
        userService.updateProfile("page", "2", "" + page, "" + pageSize, null, new UserService.ResultCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(Object t) {
                // Indicators stop before parsing, so they end even if the response is malformed.
                hideLoading();
                try {
                    // Page 1 replaces the list; later pages append to it.
                    if (page == 1) {
                        items.clear();
                    }
                    JSONObject returnValue = new JSONObject(t.toString());
                    JSONArray stats = returnValue.getJSONArray("stats");
                    if (stats.length() < pageSize) {
                        listView.getFooterView().setVisibility(View.GONE);
                    } else {
                        listView.getFooterView().setVisibility(View.VISIBLE);
                    }
                    for (int i = 0; i < stats.length(); i++) {
                        JSONObject item = stats.getJSONObject(i);
                        items.add(item);
                    }
                    adapter.notifyDataSetChanged();
                    page++;
                    if (items.size() == 0) {
                        emptyText.setVisibility(View.VISIBLE);
                    } else {
                        emptyText.setVisibility(View.GONE);
                    }
                    // Fewer than pageSize rows means the last page, so the load-more footer is
                    // hidden.
                    if (stats.length() < pageSize) {
                        listView.getFooterView().setVisibility(View.GONE);
                    } else {
                        listView.getFooterView().setVisibility(View.VISIBLE);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Exception ex) {
                hideLoading();
                DialogUtils.handleError(getActivity(), ex);
            }
        });
    }

    @Override
    public void onRefresh()
    {
        loadData(true, false);
    }

    @Override
    public void onLoadMore() {
        loadData(false, false);
    }

    class ActivityListAdapter extends BaseAdapter{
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
            JSONObject activity = (JSONObject) getItem(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_list_item, parent, false);
                convertView.setTag(new ActivityViewHolder(convertView));
            }

            ActivityViewHolder holder = (ActivityViewHolder) convertView.getTag();
            holder.titleText.setText(JsonUtils.optNonEmptyString(activity, "title", ""));
            holder.descText.setText(JsonUtils.optNonEmptyString(activity, "desc", ""));
            // The w/220 and h/160 in the appended query are twice the 110 by 80 dp size used
            // below. A missing cover_image leaves a URL made of only the query.
            String imageUrl = JsonUtils.optNonEmptyString(activity, "cover_image", "") + "?imageView2/1/w/220/h/160";
            // These are the pixel sizes for Picasso's resize, derived from 110 by 80 dp for the
            // current screen.
            int width = DisplayUtils.dpToPx(getActivity(), 110);
            int height = DisplayUtils.dpToPx(getActivity(), 80);
            Picasso.with(getActivity()).load(imageUrl).resize(width, height).centerCrop().into(holder.logoImage);
            int viewCount = JsonUtils.optInt(activity, "view_count", 0);
            int sharedCount = JsonUtils.optInt(activity, "shared_count", 0);
            // The counts default to 0 when their keys are missing.
            holder.viewCountText.setText("浏览 " + viewCount);
            holder.shareCountText.setText("分享 " + sharedCount);
            return convertView;
        }

        class ActivityViewHolder {
            ImageView logoImage;
            TextView titleText;
            TextView descText;
            TextView shareCountText;
            TextView viewCountText;

            public ActivityViewHolder(View view) {
                logoImage = (ImageView) view.findViewById(R.id.activityLogo);
                titleText = (TextView) view.findViewById(R.id.activityTitle);
                descText = (TextView) view.findViewById(R.id.activityContent);
                shareCountText = (TextView) view.findViewById(R.id.txtShareCount);
                viewCountText = (TextView) view.findViewById(R.id.txtViewCount);
            }
        }
    }

    /**
     * Used by both callbacks to end the dialog and both list indicators.
     */
    private void hideLoading() {
        loadingDialog.dismiss();
        listView.stopRefresh();
        listView.stopLoadMore();
    }
}
