/*
 * Pages through the company's sent SMS records by filling in PagedListActivity's hooks.
 * requestPage fetches one page for the logged-in company, itemsName names the array in each
 * answer, and bindItem fills a row with the number, send time, template name and text. The first
 * load starts from onCreate once the list is set up.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.PagedListActivity;
import com.calbelio.decorationmate.app.util.AppCache;
import com.calbelio.decorationmate.app.util.JsonUtils;

import org.json.JSONObject;

/**
 * The SMS the company has sent (BusinessHelperActivity "已发送历史"), newest first, ten a page
 * with pull-to-refresh and load-more.
 */
public class SmsHistoryListActivity extends PagedListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_history_list);
        showBackButton();
        setTitle("已发送历史");
        setupList();
        loadData(true, true);
    }

    @Override
    protected String requestPage(String key) throws Exception {
        // The key argument is ignored: this list has a single view, so each request depends only
        // on the company, page and pageSize.
        return api.getSmsRecords(AppCache.getLoginResult().getCompany_id(), page + "", pageSize + "");
    }

    @Override
    protected String itemsName() {
        // Names the array in each page's JSON that holds the records.
        return "sms_records";
    }

    @Override
    protected int itemLayout() {
        return R.layout.sms_history_item;
    }

    @Override
    protected void bindItem(View view, JSONObject record) {
        ((TextView) view.findViewById(R.id.txtPhone)).setText(JsonUtils.optNonEmptyString(record, "mobile_number", ""));
        ((TextView) view.findViewById(R.id.txtDateTime)).setText(
                JsonUtils.getFormattedDate(record, "created_at", "", "yyyy-MM-dd HH:mm"));
        ((TextView) view.findViewById(R.id.txtTemplateName)).setText(JsonUtils.optNonEmptyString(record, "sms_template_name", ""));
        ((TextView) view.findViewById(R.id.txtContent)).setText(JsonUtils.optNonEmptyString(record, "content", ""));
    }
}
