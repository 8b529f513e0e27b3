/*
 * Loads a paged list of JSON objects. loadData starts a LoadPageTask whose doRequest calls
 * requestPage on a background thread. onSuccess then adds the parsed array to items and moves page
 * on, and ItemAdapter draws rows from items through itemLayout and bindItem. The page field is
 * shared by the subclass's requestPage and onSuccess, so a request always asks for the page that
 * onSuccess will next store. A new load cancels the one still running.
 */
package com.calbelio.decorationmate.app.android.activity.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.controls.LoadingDialog;
import com.calbelio.decorationmate.app.commons.TaskUtils;
import com.calbelio.decorationmate.app.commons.http.HttpAsyncTask;
import com.calbelio.decorationmate.app.commons.http.HttpResponse;
import com.calbelio.decorationmate.app.components.PullToRefreshSwipeMenuListView;
import com.calbelio.decorationmate.app.components.pulltorefresh.listener.PullRefreshListener;
import com.calbelio.decorationmate.app.restful.api.ProjectApi;
import com.calbelio.decorationmate.app.restful.service.impl.ProjectRestClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * A list of JSON objects loaded ten at a time into the layout's R.id.listView, with
 * pull-to-refresh and load-more; R.id.txtNoneResult shows while the list is empty
 * (NoticeListActivity, SmsHistoryListActivity). After setContentView a subclass calls setupList,
 * then loadData(true, true); it names the request, the array in its answer and the row.
 */
public abstract class PagedListActivity extends ToolBarActivity implements PullRefreshListener {
    @InjectView(R.id.listView)
    protected PullToRefreshSwipeMenuListView listView;
    /**
     * Shown only after an answer has been parsed and the list is still empty; it stays as laid out
     * before the first answer.
     */
    @InjectView(R.id.txtNoneResult)
    private TextView emptyView;

    protected ProjectApi api;
    private LoadingDialog loadingDialog;
    private LoadPageTask loadTask;
    /**
     * Owned by this activity and read by the adapter. Only onSuccess changes it, so rows change
     * only when a page arrives.
     */
    protected List<JSONObject> items = new ArrayList<JSONObject>();
    protected ItemAdapter adapter = new ItemAdapter();
    /**
     * The next page to ask for, counted from 1. loadData(true) puts it back to 1, and only a
     * parsed answer moves it on.
     */
    protected int page = 1;
    /**
     * An answer shorter than this is taken as the last page, and the load-more footer is hidden.
     */
    protected int pageSize = 10;

    /** Requests the page {@link #page} of {@link #pageSize} items of the list named key. */
    protected abstract String requestPage(String key) throws Exception;

    /** The name of the array of items in the answer. */
    protected abstract String itemsName();

    /**
     * Inflated only when the list has no row view to recycle.
     */
    protected abstract int itemLayout();

    /**
     * Called for new and for recycled rows alike, so it must set every field of the row, not just
     * the ones that differ from a blank row.
     */
    protected abstract void bindItem(View view, JSONObject item);

    /** Which list is shown now; an answer that comes for another one is dropped. */
    protected String listKey() {
        // In the base class every answer matches, since the key sent and the key compared are both
        // empty.
        return "";
    }

    /**
     * Needs the injected views, so it must run after setContentView and before the first loadData,
     * which uses loadingDialog. The footer starts hidden until a full page shows there may be
     * more.
     */
    protected void setupList() {
        api = new ProjectRestClient();
        loadingDialog = new LoadingDialog(this);

        listView.setAdapter(adapter);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setRefreshListener(this);
        listView.getFooterView().setVisibility(View.GONE);
    }

    /**
     * A reset only sets page to 1. The old rows stay on screen until the new first page arrives
     * and onSuccess clears them.
     */
    protected void loadData(boolean reset, boolean showLoading) {
        if (reset) {
            page = 1;
        }
        if (showLoading) {
            loadingDialog.show();
        }
        // Cancelling the task still running stops an older, slower answer from landing after a
        // newer one.
        TaskUtils.cancelTask(loadTask);
        loadTask = new LoadPageTask();
        loadTask.execute(listKey());
    }

    /**
     * Runs on both success and error, so the dialog and both pull indicators always end, whichever
     * one started the load.
     */
    private void stopLoading() {
        loadingDialog.dismiss();
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    @Override
    public void onRefresh() {
        loadData(true, false);
    }

    @Override
    public void onLoadMore() {
        loadData(false, false);
    }

    class LoadPageTask extends HttpAsyncTask<String, Integer, String> {
        private String key;

        @Override
        protected String doRequest(String... params) throws Exception {
            // The key is kept from the start of the request so onSuccess can tell whether the list
            // changed in the meantime.
            key = params[0];
            return requestPage(key);
        }

        @Override
        protected void onSuccess(String result) {
            stopLoading();
            // The list was switched while loading: this answer belongs to the old one.
            if (!key.equals(listKey())) {
                return;
            }
            try {
                JSONArray array = new JSONObject(result).getJSONArray(itemsName());
                // Example: with page 1 the list is replaced. With page 2, a 10-item answer is
                // appended, the footer stays visible and page becomes 3. A 4-item answer is
                // appended and hides the footer.
                if (page == 1) {
                    items.clear();
                }
                for (int i = 0; i < array.length(); i++) {
                    items.add(array.getJSONObject(i));
                }
                listView.getFooterView().setVisibility(array.length() < pageSize ? View.GONE : View.VISIBLE);
                emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                adapter.notifyDataSetChanged();
                // Bad JSON skips this step, so page stays put and the next load asks for the same
                // page again.
                page++;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onError(HttpResponse<String> response, Exception e) {
            // An error leaves items and page as they were, so load-more retries the same page.
            stopLoading();
            DialogUtils.handleError(PagedListActivity.this, e);
        }
    }

    protected class ItemAdapter extends BaseAdapter {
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
            // Row ids are simply positions and change when the list is reset.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(PagedListActivity.this).inflate(itemLayout(), parent, false);
            }
            bindItem(convertView, items.get(position));
            return convertView;
        }
    }
}
