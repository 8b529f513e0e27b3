/*
 * Shows a paged ranking of users with their view and share counts, with pull-to-refresh and
 * load-more. Setup runs once in onActivityCreated and then loads page 1 with the dialog. loadData
 * requests a page through UserService.updateProfile. On page 1 its callback puts the "myself"
 * entry first, then adds each "stats" entry stamped with its overall rank. RankAdapter renders the
 * first three ranks with medals, shows an avatar or name text, and adds the two counts.
 */
package com.calbelio.decorationmate.app.android.fragments;

import android.os.Bundle;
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

public class ProjectRankFragment extends CachedViewFragment implements PullRefreshListener {
    @InjectView(R.id.txtNoneResult)
    private TextView emptyView;
    @InjectView(R.id.listView)
    private PullToRefreshSwipeMenuListView listView;
    private LayoutInflater inflater;
    private LoadingDialog loadingDialog;
    private ProjectApi service;
    /**
     * On page 1 this may begin with the current user's own entry, followed by the ranked entries
     * in server order.
     */
    private List<JSONObject> items = new ArrayList<>();
    private RankAdapter adapter = new RankAdapter();
    /**
     * Number of the next page to request. It is reset to 1 by refresh and advanced after each
     * successful parse.
     */
    private int page = 1;
    /**
     * Page size, used both for the request and for computing ranks, so the two must stay equal.
     */
    private int pageSize = 10;
    private boolean initialized = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!initialized) {
            initialized = true;
            loadingDialog = new LoadingDialog(getActivity());
            inflater = LayoutInflater.from(getActivity());
            service = new ProjectRestClient();
            listView.setAdapter(adapter);
            listView.setPullRefreshEnable(true);
            listView.setPullLoadEnable(true);
            listView.setRefreshListener(this);
            // The footer is hidden until a response returns a full page.
            listView.getFooterView().setVisibility(View.GONE);
            loadData(true, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return  createFragmentView(inflater, container,  savedInstanceState,  R.layout.fragment_projectlive_data_all);
    }

    private void loadData(boolean isRefresh, boolean showLoading) {

        // Refresh and the initial load start again from page 1; load-more continues from the
        // current counter.
        if (isRefresh || showLoading) {
            page = 1;
        }
        if (showLoading) {
            loadingDialog.show();
        }
        UserService userService = new UserService();
        // Same call as the project list, with "user" as the first argument and the paging values
        // as strings.
        userService.updateProfile("user", "1", page + "", pageSize + "", null, new UserService.ResultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(Object obj) {
                hideLoading();
                try {
                    // page still holds the requested number, so only a page-1 response replaces
                    // the list.
                    if (page == 1) {
                        items.clear();
                    }
                    JSONObject object = new JSONObject(obj.toString());
                    // "myself" must be present as an object, or getJSONObject throws into the
                    // catch below. It is added only on page 1 and only when it has at least one
                    // key, so it appears once, at the top. No rank is stamped on it here.
                    JSONObject myself = object.getJSONObject("myself");
                    if (myself.keys().hasNext() && page == 1) {
                        items.add(myself);
                    }
                    JSONArray jsonArray = object.getJSONArray("stats");
                    // Ranks come from page and index, not from list position, so the extra
                    // "myself" row does not shift them. For example, page 2 with pageSize 10 gives
                    // (2-1)*10 + i + 1, which is 11 to 20.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object1 = jsonArray.getJSONObject(i);
                        // rank is the item's place in the whole ranking
                        object1.put("rank", (page - 1) * pageSize + i + 1);
                        items.add(object1);
                    }
                    adapter.notifyDataSetChanged();
                    page += 1;
                    if (items.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                    // Fewer entries than pageSize hide the footer, which ends load-more.
                    if (jsonArray.length() < pageSize) {
                        listView.getFooterView().setVisibility(View.GONE);
                    } else {
                        listView.getFooterView().setVisibility(View.VISIBLE);
                    }

                } catch (Exception e) {
                    // Any failure, including a missing "myself" or "stats", is only printed. page
                    // is not advanced, and the list is refreshed to match items.
                    e.printStackTrace();
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Exception e) {
                hideLoading();
                DialogUtils.handleError(getActivity(), e);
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

    class RankAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final JSONObject project = items.get(i);
            if (view == null) {
                view = inflater.inflate(R.layout.activity_alldata_user_item, viewGroup, false);
                view.setTag(new RankViewHolder(view));
            }
            final RankViewHolder holder = (RankViewHolder) view.getTag();
            // Only the first row shows the divider.
            if (i == 0) {
                holder.divider.setVisibility(View.VISIBLE);
            } else {
                holder.divider.setVisibility(View.GONE);
            }
            // The rank is compared as text: "1", "2" and "3" get the gold, silver and bronze
            // medals, and any other rank hides the medal. An entry without a rank, such as the
            // "myself" row if the server sends none, shows "无".
            String rank = JsonUtils.optNonEmptyString(project, "rank", "无");
            if (rank.equals("1")) {
                holder.medalImage.setVisibility(View.VISIBLE);
                holder.medalImage.setImageResource(R.mipmap.gold_medal);
            } else if (rank.equals("2")) {
                holder.medalImage.setVisibility(View.VISIBLE);
                holder.medalImage.setImageResource(R.mipmap.silver_medal);
            } else if (rank.equals("3")) {
                holder.medalImage.setVisibility(View.VISIBLE);
                holder.medalImage.setImageResource(R.mipmap.bronze_medal);
            } else {
                holder.medalImage.setVisibility(View.GONE);
            }
            holder.rankText.setText("" + rank);
            String name = JsonUtils.optNonEmptyString(project, "name", "");
            holder.nameText.setText(name);
            // The head text is the last two characters of the name, so a five-character name shows
            // only its final two. Names of two characters or fewer are shown whole.
            if (name.length() > 2) {
                holder.headText.setText(name.substring(name.length() - 2));
            } else {
                holder.headText.setText(name);
            }
            String imgUrl = JsonUtils.optNonEmptyString(project, "head_image", "");
            // With no image URL the recycled image view is cleared, so it does not show a previous
            // row's picture and the head text shows.
            if (!Strings.isEmpty(imgUrl)) {
                // The image is resized to 200x200 and centre-cropped. On success the head text is
                // cleared so it does not overlay the picture; on error the text set above stays
                // visible.
                Picasso.with(getActivity()).load(imgUrl)
                        .placeholder(R.color.user_header_default_background).resize(200, 200).centerCrop()
                        .into(holder.headImageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                holder.headText.setText("");
                            }

                            @Override
                            public void onError() {

                            }
                        });
            } else {
                Picasso.with(getActivity()).cancelRequest(holder.headImageView);
                holder.headImageView.setImageDrawable(null);
            }

            // countText shows view_count and shareCountText shows shared_count; both default to 0.
            int shareCount = JsonUtils.optInt(project, "view_count",  0);
            holder.countText.setText("" + shareCount);
            int shareProjects = JsonUtils.optInt(project, "shared_count",  0);
            holder.shareCountText.setText("" + shareProjects);
            return view;
        }

        /**
         * Caches the row's subviews once per inflated view, and getView reuses them through the
         * view's tag.
         */
        class RankViewHolder {
            public View divider;
            public ImageView medalImage;
            TextView rankText;
            RoundedImageView headImageView;
            TextView headText;
            TextView nameText;
            TextView countText;
            TextView shareCountText;
            public RankViewHolder(View view) {
                this.rankText = (TextView) view.findViewById(R.id.txtNo);
                this.headImageView = (RoundedImageView) view.findViewById(R.id.head_img);
                this.headText = (TextView) view.findViewById(R.id.txtHeadText);
                this.nameText = (TextView) view.findViewById(R.id.txtUserName);
                this.countText = (TextView) view.findViewById(R.id.txtCount);
                this.divider = view.findViewById(R.id.viewLine);
                this.medalImage = (ImageView) view.findViewById(R.id.imgMedal);
                this.shareCountText = (TextView) view.findViewById(R.id.txtShareCount);
            }
        }
    }
    /**
     * Closes the dialog and ends any pull-refresh or load-more animation, whichever one started
     * the request.
     */
    private void hideLoading() {
        loadingDialog.dismiss();
        listView.stopRefresh();
        listView.stopLoadMore();
    }
}
