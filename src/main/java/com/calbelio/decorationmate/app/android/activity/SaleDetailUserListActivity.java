/*
 * Shows a paged ranking list for one statistic, chosen by the optional stat_type, stat_by and
 * objectId extras, with pull-to-refresh and load-more. loadStats asks util.UserService for one
 * page of JSON, and on success rebuilds or extends the shared items list that RankAdapter renders.
 * On the first page the user's own "myself" entry, when it is not empty, is placed ahead of the
 * ranked stats, and each stat gets a computed rank that drives its number and medal. The page
 * counter advances only after a page is parsed, so a failed request leaves it on the same page.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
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

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class SaleDetailUserListActivity extends ToolBarActivity implements
        PullRefreshListener {

    @InjectView(R.id.txtNoneResult)
    private TextView emptyText;
    @InjectView(R.id.listView)
    private PullToRefreshSwipeMenuListView listView;
    private LayoutInflater inflater;
    private LoadingDialog loadingDialog;

    @InjectExtra(value = "stat_type", optional = true)
    private String statType;
    @InjectExtra(value = "stat_by", optional = true)
    private String statBy;
    @InjectExtra(value = "objectId", optional = true)
    private String objectId;

    private ProjectApi statsService;

    /**
     * The page number of the next request, starting at 1; it is reset on refresh and incremented
     * after each parsed page.
     */
    private int page = 1;
    private int pageSize = 10;
    /**
     * Filled by loadStats and read by RankAdapter for each row.
     */
    private List<JSONObject> items = new ArrayList<>();
    private RankAdapter adapter = new RankAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saledetail_user_list);
        setTitle("榜单详情");
        showBackButton();
        loadingDialog = new LoadingDialog(this);
        inflater = LayoutInflater.from(this);
        statsService = new ProjectRestClient();
        listView.setAdapter(adapter);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setRefreshListener(this);
        // The footer stays hidden until a full page shows there may be more to load.
        listView.getFooterView().setVisibility(View.GONE);
        loadStats(true, true);
    }

    private void loadStats(boolean refresh, boolean showDialog) {
        // Either flag restarts from page 1; only onLoadMore passes both as false and keeps the
        // current page.
        if (refresh || showDialog) {
            page = 1;
        }
        if (showDialog) {
            loadingDialog.show();
        }
        // The arguments go in the order stat_by, stat_type, page, page size, objectId, with page
        // and page size sent as strings.
        new UserService().updateProfile(statBy,
                statType, page + "", pageSize + "", objectId, new UserService.ResultCallback() {
                    @Override
                    public void onStart() {}

                    @Override
                    public void onSuccess(Object result) {
                        // The refresh and load-more indicators are stopped before parsing, so they
                        // end even if parsing throws.
                        finishRefresh();
                        try {
                            // Clearing only for page 1 makes a refresh replace the list while
                            // load-more appends to it.
                            if (page == 1) {
                                items.clear();
                            }
                            JSONObject data = new JSONObject(result.toString());
                            JSONObject myself = data.getJSONObject("myself");//个人
                            // An empty "myself" object adds no row, and on later pages the entry
                            // is skipped so it appears only once.
                            if (myself.keys().hasNext() && page == 1) {
                                items.add(myself);
                            }

                            JSONArray stats = data.getJSONArray("stats");
                            for (int i = 0; i < stats.length(); i++) {
                                JSONObject item = stats.getJSONObject(i);
                                // Rank is the stat's place in the whole ranking, whether or not
                                // "myself" heads the list.
                                item.put("rank", (page - 1) * pageSize + i + 1);
                                items.add(item);
                            }
                            adapter.notifyDataSetChanged();
                            // Incremented only after a successful parse, so the next onLoadMore
                            // asks for the following page; after page 1 with 10 stats, page
                            // becomes 2.
                            page++;
                            if(items.size() == 0){
                                emptyText.setVisibility(View.VISIBLE);
                            }else {
                                emptyText.setVisibility(View.GONE);
                            }
                            // A short page marks the end: 7 stats with pageSize 10 hide the
                            // footer, while exactly 10 keep it shown even if no more exist.
                            if (stats.length() < pageSize) {
                                listView.getFooterView().setVisibility(View.GONE);
                            } else {
                                listView.getFooterView().setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The list may already have been cleared above, so the adapter is told
                            // to redraw to match it.
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        // page is left unchanged, so the next load-more asks for the same page
                        // again.
                        finishRefresh();
                        DialogUtils.handleError(SaleDetailUserListActivity.this, e);
                    }

                }
        );
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads from page 1 without the blocking dialog.
        loadStats(true, false);
    }

    @Override
    public void onLoadMore() {
        // Uses the page number already advanced by the last successful load.
        loadStats(false, false);
    }

    /**
     * Called from both callbacks, so the dialog and both list indicators end on success and on
     * error alike.
     */
    private void finishRefresh() {
        loadingDialog.dismiss();
        listView.stopRefresh();
        listView.stopLoadMore();
    }


    /**
     * Renders items with rows recycled through a RankViewHolder stored as the view's tag, so each
     * bind must set every view or an earlier row's state shows through.
     */
    class RankAdapter extends BaseAdapter {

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
            final JSONObject data = items.get(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_alldata_user_item, parent, false);
                convertView.setTag(new RankViewHolder(convertView));
            }
            final RankViewHolder holder = (RankViewHolder) convertView.getTag();
            // Only the first row shows the separator line; the others hide it explicitly because
            // views are reused.
            if (position == 0) {
                holder.line.setVisibility(View.VISIBLE);
            } else {
                holder.line.setVisibility(View.GONE);
            }

            // The rank is compared as text, so only "1", "2" and "3" get medals; a row without a
            // rank shows the fallback text and no medal.
            String rank = JsonUtils.optNonEmptyString(data, "rank", "无");
            if (rank.equals("1")) {
                holder.medal.setVisibility(View.VISIBLE);
                holder.medal.setImageResource(R.mipmap.gold_medal);
            } else if (rank.equals("2")) {
                holder.medal.setVisibility(View.VISIBLE);
                holder.medal.setImageResource(R.mipmap.silver_medal);
            } else if (rank.equals("3")) {
                holder.medal.setVisibility(View.VISIBLE);
                holder.medal.setImageResource(R.mipmap.bronze_medal);
            } else {
                holder.medal.setVisibility(View.GONE);
            }
            holder.noText.setText("" + rank);
            String name = JsonUtils.optNonEmptyString(data, "name", "");
            holder.userName.setText(name);
            // The initials are the last two characters of the name, so "ABCD" shows "CD", and
            // shorter names are shown whole; they are set on every bind, so a reused row gets its
            // initials back after an earlier image load cleared them.
            if (name.length() > 2) {
                holder.headText.setText(name.substring(name.length() - 2));
            }else {
                holder.headText.setText(name);
            }

            String picture = JsonUtils.optNonEmptyString(data, "head_image", "");
            // Without a picture the image is cleared, so the initials show. The text is cleared
            // only once the image has loaded.
            if (!Strings.isEmpty(picture)) {
                Picasso.with(SaleDetailUserListActivity.this).load(picture)
                        .placeholder(R.color.user_header_default_background)
                        .resize(200, 200).centerCrop()
                        .into(holder.headImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                holder.headText.setText("");
                            }

                            @Override
                            public void onError() {

                            }
                        });
            } else {
                // Cancelling stops a load started for this view by an earlier row from landing
                // after the image has been cleared.
                Picasso.with(SaleDetailUserListActivity.this).cancelRequest(holder.headImage);
                holder.headImage.setImageDrawable(null);
            }
            int count = JsonUtils.optInt(data, "view_count", 0);
            holder.countText.setText("" + count);

            int shareCount = JsonUtils.optInt(data, "shared_count", 0);
            holder.shareCountText.setText("" + shareCount);
            return convertView;
        }

        /**
         * Caches the row's child views, found once at inflation, so getView skips repeated
         * lookups.
         */
        class RankViewHolder {
            TextView noText;
            RoundedImageView headImage;
            TextView headText;
            TextView userName;
            TextView countText;
            View line;
            ImageView medal;
            TextView shareCountText;

            public RankViewHolder(View view) {
                noText = (TextView) view.findViewById(R.id.txtNo);
                headImage = (RoundedImageView) view.findViewById(R.id.head_img);
                headText = (TextView) view.findViewById(R.id.txtHeadText);
                userName = (TextView) view.findViewById(R.id.txtUserName);
                countText = (TextView) view.findViewById(R.id.txtCount);
                line = view.findViewById(R.id.viewLine);
                medal = (ImageView) view.findViewById(R.id.imgMedal);
                shareCountText = (TextView) view.findViewById(R.id.txtShareCount);
            }
        }
    }

}
