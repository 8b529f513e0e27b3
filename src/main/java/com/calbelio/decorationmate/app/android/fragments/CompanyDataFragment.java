/*
 * Shows a paged ranking of company users with view and share counts, and supports pull-to-refresh
 * and load-more. On first activity creation the fragment finds its views in rootView, wires the
 * list to UserRankAdapter and itself, and loads page 1 with the loading dialog. loadData asks
 * UserService for one page. The success callback rebuilds or extends userList, stamps each entry
 * with its overall rank, advances page, and toggles the empty text and the load-more footer.
 * onRefresh restarts from page 1 and onLoadMore fetches the next page, both without the dialog.
 */
package com.calbelio.decorationmate.app.android.fragments;

import android.app.Fragment;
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

/**
 * 企业主页-数据
 */
public class CompanyDataFragment extends Fragment implements PullRefreshListener {

    /**
     * Set in onCreateView and read in onActivityCreated, which relies on the view being created
     * first.
     */
    private View rootView;
    private PullToRefreshSwipeMenuListView listView;
    private TextView emptyText;

    private LayoutInflater layoutInflater;
    private boolean loaded = false;
    private LoadingDialog loadingDialog;
    private ProjectApi apiClient;

    /**
     * Shared by the request callback, which fills it, and the adapter, which draws it.
     */
    private List<JSONObject> userList = new ArrayList<JSONObject>();
    private UserRankAdapter userAdapter = new UserRankAdapter();

    /**
     * The 1-based number of the next page to request. It moves forward only after a reply parses.
     */
    private int page = 1;
    private int pageSize = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs the setup once per instance, so the listener, adapter and first load are not
        // repeated when the activity is re-created.
        if (!loaded) {
            loaded = true;
            emptyText = (TextView) rootView.findViewById(R.id.txtNoneResult);
            listView = (PullToRefreshSwipeMenuListView) rootView.findViewById(R.id.listView);
            loadingDialog = new LoadingDialog(getActivity());
            layoutInflater = LayoutInflater.from(getActivity());

            apiClient = new ProjectRestClient();

            listView.setAdapter(userAdapter);
            listView.setPullRefreshEnable(true);
            listView.setPullLoadEnable(true);
            listView.setRefreshListener(this);
            // The footer stays hidden until a reply brings a full page.
            listView.getFooterView().setVisibility(View.GONE);

            loadData(true, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_companypage_data, null);
        return rootView;
    }

    private void loadData(final boolean refresh, boolean showLoading) {
        // A refresh or the first load starts again at page 1, while load-more keeps the current
        // page. The list is not cleared here; that waits for the page-1 reply, so old rows stay
        // visible until it arrives.
        if (refresh || showLoading) {
            page = 1;
        }

        if (showLoading) {
            loadingDialog.show();
        }

        UserService user = new UserService();

        user.updateProfile("user", "3", "" + page, "" + pageSize, null,
                new UserService.ResultCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(Object result) {
                        // The indicators are stopped before parsing, so they end even if parsing
                        // throws.
                        hideLoading();

                        try {
                            // page still holds the number of the page just received, because it is
                            // advanced only further down.
                            if (page == 1) {
                                userList.clear();
                            }

                            JSONObject jsonObject = new JSONObject(result.toString());
                            // A missing "myself" or "stats" key throws into the catch. page is
                            // then not advanced, so the next load asks for the same page again.
                            JSONObject me = jsonObject.getJSONObject("myself");
                            // 如果最上面的我的信息不为空，添加进列表
                            if (me.keys().hasNext() && page == 1) {
                                userList.add(me);
                            }
                            JSONArray usersArray = jsonObject.getJSONArray("stats");
                            for (int i = 0; i < usersArray.length(); i++) {
                                JSONObject object = usersArray.getJSONObject(i);
                                // The rank is the entry's place in the whole ranking, whether or
                                // not "myself" heads the list.
                                object.put("rank", (page - 1) * pageSize + i + 1);
                                // For example, on page 2 with a pageSize of 10, the entry at i = 2
                                // gets rank 12.
                                userList.add(object);
                            }

                            userAdapter.notifyDataSetChanged();
                            page++;

                            if (userList.size() == 0) {
                                emptyText.setVisibility(View.VISIBLE);
                            } else {
                                emptyText.setVisibility(View.GONE);
                            }

                            // A short page means no more data. When the total is an exact multiple
                            // of pageSize, the footer stays visible until one more request returns
                            // nothing. For example, with 20 users, page 2 shows the footer and
                            // page 3 hides it.
                            if (usersArray.length() < pageSize) {
                                listView.getFooterView().setVisibility(View.GONE);
                            } else {
                                listView.getFooterView().setVisibility(View.VISIBLE);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            // On page 1 the list may already have been cleared, so the adapter is
                            // refreshed to match whatever userList now holds.
                            userAdapter.notifyDataSetChanged();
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

    /**
     * Runs on both success and error. It ends the dialog and both list indicators, whichever of
     * them was started.
     */
    private void hideLoading() {
        loadingDialog.dismiss();
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    class UserRankAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return userList.size();
        }

        @Override
        public Object getItem(int i) {
            return userList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final JSONObject item = (JSONObject) getItem(i);

            if (view == null) {
                view = layoutInflater.inflate(R.layout.activity_alldata_user_item, viewGroup, false);
                view.setTag(new UserRankHolder(view));
            }

            final UserRankHolder holder = (UserRankHolder) view.getTag();

            // Both branches set visibility because recycled rows keep their old state; only the
            // first row shows the line.
            if (i == 0) {
                holder.lineView.setVisibility(View.VISIBLE);
            } else {
                holder.lineView.setVisibility(View.GONE);
            }
            // Entries without a rank show the fallback text. Only ranks 1 to 3 get a medal, and
            // every other row hides it.
            String rank = JsonUtils.optNonEmptyString(item, "rank", "无");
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
            String name = JsonUtils.optNonEmptyString(item, "name", "");
            holder.nameText.setText(name);
            // The head text keeps at most the last two characters. A three-character name shows
            // its last two, and names of two characters or fewer show whole.
            if (name.length() > 2) {
                holder.headText.setText(name.substring(name.length() - 2));
            } else {
                holder.headText.setText(name);
            }
            String headImage = JsonUtils.optNonEmptyString(item, "head_image", "");
            // With no image URL, the image is cleared so the two-character text shows in place of
            // the avatar.
            if (!Strings.isEmpty(headImage)) {
                // The image is decoded at 200 by 200 and cropped to fill, with a plain color shown
                // while it loads.
                Picasso.with(getActivity()).load(headImage)
                        .placeholder(R.color.user_header_default_background)
                        .resize(200, 200).centerCrop()
                        .into(holder.headImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                // Once the picture is in place, the head text is cleared so it
                                // does not draw over the picture. On error the text stays.
                                holder.headText.setText("");
                            }

                            @Override
                            public void onError() {
                            }
                        });
            } else {
                // Cancelling stops a pending load started for this recycled row's earlier user
                // from landing on the current one.
                Picasso.with(getActivity()).cancelRequest(holder.headImage);
                holder.headImage.setImageDrawable(null);
            }
            int viewCount = JsonUtils.optInt(item, "view_count", 0);
            holder.viewCountText.setText("" + viewCount);

            int sharedCount = JsonUtils.optInt(item, "shared_count", 0);
            holder.shareCountText.setText("" + sharedCount);
            return view;
        }

        class UserRankHolder {
            TextView rankText;
            RoundedImageView headImage;
            TextView headText;
            TextView nameText;
            TextView viewCountText;
            View lineView;
            ImageView medalImage;
            TextView shareCountText;

            public UserRankHolder(View view) {
                rankText = (TextView) view.findViewById(R.id.txtNo);
                headImage = (RoundedImageView) view.findViewById(R.id.head_img);
                headText = (TextView) view.findViewById(R.id.txtHeadText);
                nameText = (TextView) view.findViewById(R.id.txtUserName);
                viewCountText = (TextView) view.findViewById(R.id.txtCount);
                lineView = view.findViewById(R.id.viewLine);
                medalImage = (ImageView) view.findViewById(R.id.imgMedal);
                shareCountText = (TextView) view.findViewById(R.id.txtShareCount);
            }
        }
    }
}
