/*
 * Shows a paged ranking of user stats requested through UserService.updateProfile with "user" and
 * "2". It supports pull-to-refresh and load-more. onActivityCreated wires the list once and starts
 * the first load. onRefresh and onLoadMore both go through loadData, whose success callback fills
 * the shared items list and advances page. The adapter renders items by position, using each row's
 * rank for the medal images. The own "myself" entry, when present, heads the first page.
 */
package com.calbelio.decorationmate.app.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.components.PullToRefreshSwipeMenuListView;
import com.calbelio.decorationmate.app.components.pulltorefresh.listener.PullRefreshListener;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.util.UserService;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.util.Strings;
import org.json.JSONArray;
import org.json.JSONObject;

import roboguice.inject.InjectView;

public class ActivityDataAllFragment extends CachedViewFragment implements PullRefreshListener{

    @InjectView(R.id.listView)
    private PullToRefreshSwipeMenuListView listView;
    @InjectView(R.id.txtNoneResult)
    private TextView emptyText;
    private LayoutInflater inflater;
    private ProjectApi restApi;
    private LoadingDialog loadingDialog;
    /**
     * The adapter reads this list directly; it is changed only in the load callback, which then
     * calls notifyDataSetChanged.
     */
    private List<JSONObject> items = new ArrayList<>();
    private UserStatsAdapter adapter = new UserStatsAdapter();
    /**
     * Guards setup so the adapter, listener and first load are set up once per fragment instance
     * even if onActivityCreated runs again.
     */
    private boolean loaded = false;

    /**
     * page is the next page to request; it starts at 1 and goes up by one after each successful
     * parse.
     */
    private int page = 1;
    private int pageSize = 10;

    public ActivityDataAllFragment()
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
            loadingDialog = new LoadingDialog(getActivity());
            inflater = LayoutInflater.from(getActivity());
            restApi = new ProjectRestClient();

            listView.setAdapter(adapter);
            listView.setPullRefreshEnable(true);
            listView.setPullLoadEnable(true);
            listView.setRefreshListener(this);
            // The footer stays hidden until a response returns a full page.
            listView.getFooterView().setVisibility(View.GONE);

            loadData(true, true);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return createFragmentView(inflater, container, savedInstanceState, R.layout.fragment_activities_data_all);
    }

    private void loadData(boolean reset, final boolean showLoading) {
        // Only onLoadMore, which passes false for both flags, keeps the current page; the first
        // load and refresh restart at page 1.
        if (reset || showLoading) {
            page = 1;
        }
        if (showLoading) {
            loadingDialog.show();
        }
        UserService userService = new UserService();
        userService.updateProfile("user", "2", "" + page, "" + pageSize, null, new UserService.ResultCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(Object t) {
                // Loading indicators are stopped before parsing, so they end even when parsing
                // throws.
                hideLoading();
                try {
                    // Clearing only for page 1 makes refresh replace the list and load-more append
                    // to it.
                    if (page == 1) {
                        items.clear();
                    }
                    JSONObject returnValue = new JSONObject(t.toString());
                    JSONObject myself = returnValue.getJSONObject("myself");
                    // The own entry is added only when it has at least one key and only on the
                    // first page. A missing "myself" or "stats" key makes getJSONObject or
                    // getJSONArray throw, which lands in the catch below.
                    if (myself.keys().hasNext() && page == 1) {
                        items.add(myself);
                    }
                    JSONArray stats = returnValue.getJSONArray("stats");
                    // With pageSize 10, the first stat of page 2 gets rank (2 - 1) * 10 + 0 + 1 =
                    // 11.
                    for (int i = 0; i < stats.length(); i++) {
                        JSONObject item = stats.getJSONObject(i);
                        // Rank is the stat's place in the whole ranking, whether or not the own
                        // entry heads the list.
                        item.put("rank", (page - 1) * pageSize + i + 1);
                        items.add(item);
                    }
                    adapter.notifyDataSetChanged();
                    page++;
                    if (items.size() == 0) {
                        emptyText.setVisibility(View.VISIBLE);
                    } else {
                        emptyText.setVisibility(View.GONE);
                    }
                    // A page shorter than pageSize hides the footer so no more loads are offered;
                    // a full page of exactly 10 shows it even if nothing follows.
                    if (stats.length() < pageSize) {
                        listView.getFooterView().setVisibility(View.GONE);
                    } else {
                        listView.getFooterView().setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // The adapter is notified even on failure, because items may already have been
                    // cleared or partly appended.
                    adapter.notifyDataSetChanged();
                    DialogUtils.handleError(getActivity(), ex);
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
    public void onRefresh() {
        loadData(true, false);
    }

    @Override
    public void onLoadMore() {
        loadData(false, false);
    }

    class UserStatsAdapter extends BaseAdapter {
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
            final JSONObject item = items.get(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_alldata_user_item, parent, false);
                UserStatsViewHolder holder = new UserStatsViewHolder(convertView);
                convertView.setTag(holder);
            }

            final UserStatsViewHolder vh = (UserStatsViewHolder) convertView.getTag();
            // Only the first row shows the divider; recycled views reset it each time.
            if (position == 0) {
                vh.divider.setVisibility(View.VISIBLE);
            } else {
                vh.divider.setVisibility(View.GONE);
            }
            // Rows without a rank key show the default string and no medal; ranks "1" to "3" get
            // gold, silver and bronze.
            String rank = JsonUtils.optNonEmptyString(item, "rank", "无");
            if (rank.equals("1")) {
                vh.medalImage.setVisibility(View.VISIBLE);
                vh.medalImage.setImageResource(R.mipmap.gold_medal);
            } else if (rank.equals("2")) {
                vh.medalImage.setVisibility(View.VISIBLE);
                vh.medalImage.setImageResource(R.mipmap.silver_medal);
            } else if (rank.equals("3")) {
                vh.medalImage.setVisibility(View.VISIBLE);
                vh.medalImage.setImageResource(R.mipmap.bronze_medal);
            } else {
                vh.medalImage.setVisibility(View.GONE);
            }
            vh.numberText.setText("" + rank);
            String name = JsonUtils.optNonEmptyString(item, "name", "");
            vh.nameText.setText(name);
            // The avatar fallback shows the last two characters of the name; for "ABCDE" that is
            // "DE".
            if (name.length() > 2) {
                vh.headText.setText(name.substring(name.length() - 2));
            } else {
                vh.headText.setText(name);
            }
            final String headImageUrl = JsonUtils.optNonEmptyString(item, "head_image", "");
            // Cancelling any pending load on this recycled image view keeps an earlier row's image
            // from arriving here later.
            Picasso.with(getActivity()).cancelRequest(vh.headImage);
            if (!Strings.isEmpty(headImageUrl)) {
                Picasso picasso = Picasso.with(getActivity());
                picasso.load(headImageUrl)
                        .placeholder(R.color.user_header_default_background)
                        .resize(200, 200)
                        .centerCrop()
                        .into(vh.headImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                // Once the image loads, the text fallback is cleared so it does
                                // not sit on top of the picture.
                                vh.headText.setText("");
                            }

                            @Override
                            public void onError() {

                            }
                        });
            } else {
                // Rows without a URL clear any image left over from a recycled row.
                vh.headImage.setImageDrawable(null);
            }
            int count = JsonUtils.optInt(item, "view_count", 0);
            vh.countText.setText("" + count);

            int shared_count = JsonUtils.optInt(item, "shared_count", 0);
            vh.shareCountText.setText("" + shared_count);

            return convertView;
        }

        class UserStatsViewHolder {
            RoundedImageView headImage;
            TextView headText;
            TextView numberText;
            TextView nameText;
            TextView countText;
            TextView shareCountText;
            View divider;
            ImageView medalImage;

            public UserStatsViewHolder(View view) {
                numberText = (TextView) view.findViewById(R.id.txtNo);
                headImage = (RoundedImageView) view.findViewById(R.id.head_img);
                headText = (TextView) view.findViewById(R.id.txtHeadText);
                nameText = (TextView) view.findViewById(R.id.txtUserName);
                countText = (TextView) view.findViewById(R.id.txtCount);
                divider = view.findViewById(R.id.viewLine);
                medalImage = (ImageView) view.findViewById(R.id.imgMedal);
                shareCountText = (TextView) view.findViewById(R.id.txtShareCount);
            }
        }

    }

    /**
     * Shared by the success and error paths; it stops both the header refresh and the footer
     * load-more, whichever one started the request.
     */
    private void hideLoading() {
        loadingDialog.dismiss();
        listView.stopRefresh();
        listView.stopLoadMore();
    }
}
