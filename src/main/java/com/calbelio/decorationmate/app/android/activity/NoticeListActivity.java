/*
 * Lists company notices one tab at a time on top of PagedListActivity. readState names the
 * selected tab and is what listKey returns; requestPage sends whatever state it is handed as the
 * server's filter. Switching tabs rewrites readState, recolours the three buttons, empties the
 * shown rows and loads again. A tapped row passes its notice JSON to the editor or to the viewer,
 * depending on the tab. The activity stays on the event bus from onCreate to onDestroy, so changes
 * made in those screens reload the current tab.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.PagedListActivity;
import com.calbelio.decorationmate.app.commons.Event;
import com.calbelio.decorationmate.app.util.AppCache;
import com.calbelio.decorationmate.app.util.JsonUtils;
import com.calbelio.decorationmate.app.util.Permissions;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

import roboguice.inject.InjectView;

/**
 * The company's notices (WorkFragment "公告"), in three tabs: 未读, 已读 and, for users who may
 * publish notices (operate_company_announce), 草稿. A draft opens AddNoticeActivity to edit it;
 * any other notice opens NoticeInfoActivity. "新建" (same permission) opens AddNoticeActivity.
 * Lists reload on ADD_NOTICE, DELETE_NOTICE and READ_NOTICE.
 */
public class NoticeListActivity extends PagedListActivity implements View.OnClickListener {
    @InjectView(R.id.btnUnread)
    private Button unreadButton;
    @InjectView(R.id.btnRead)
    private Button readButton;
    @InjectView(R.id.btnDraft)
    private Button draftButton;

    /**
     * Starts on "未读". It must hold one of the three strings listed in updateTabs, or no button is
     * drawn as selected.
     */
    private String readState = "未读";
    private boolean canPublish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_list);
        showBackButton();
        setTitle("公告");
        // Without this permission the draft button is hidden and no "新建" text is set. The buttons
        // then give readState no way to become "草稿".
        canPublish = Permissions.getInstance().hasPermission(Permissions.operateCompanyAnnounce);
        if (canPublish) {
            setRightText("新建");
        } else {
            draftButton.setVisibility(View.GONE);
        }

        unreadButton.setOnClickListener(this);
        readButton.setOnClickListener(this);
        draftButton.setOnClickListener(this);

        setupList();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The pull-to-refresh header is row 0.
                if (position < 1 || position > items.size()) {
                    return;
                }
                // The list position is one ahead of items, so tapping the third row (position 3)
                // opens items.get(2).
                JSONObject notice = items.get(position - 1);
                Intent intent;
                // Drafts open the editor without a type extra. Other tabs pass readState, which
                // NoticeInfoActivity checks before posting READ_NOTICE.
                if (readState.equals("草稿")) {
                    intent = new Intent(NoticeListActivity.this, AddNoticeActivity.class);
                } else {
                    intent = new Intent(NoticeListActivity.this, NoticeInfoActivity.class);
                    intent.putExtra("type", readState);
                }
                // The whole notice travels as a JSON string. The receiving screen parses it back
                // and falls back to an empty object if it cannot.
                intent.putExtra("noticeObject", notice.toString());
                startActivity(intent);
            }
        });

        updateTabs();
        loadData(true, true);
        // Paired with the unregister in onDestroy, which runs before super.onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(Event event) {
        String name = event.getName();
        // Reloads whichever tab is selected now, no matter which notice the event names or which
        // tab it came from.
        if (name.equals(Event.ADD_NOTICE) || name.equals(Event.DELETE_NOTICE) || name.equals(Event.READ_NOTICE)) {
            loadData(true, false);
        }
    }

    @Override
    protected void onRightTextClicked() {
        super.onRightTextClicked();
        startActivity(new Intent(this, AddNoticeActivity.class));
    }

    @Override
    public void onClick(View v) {
        if (v == unreadButton) {
            readState = "未读";
        } else if (v == readButton) {
            readState = "已读";
        } else if (v == draftButton) {
            readState = "草稿";
        }
        updateTabs();
        // Clearing before the request keeps the old tab's rows from showing under the new tab's
        // highlighted button while the first page loads.
        items.clear();
        adapter.notifyDataSetChanged();
        loadData(true, true);
    }

    private void updateTabs() {
        // buttons and states line up by index; reordering one array without the other highlights
        // the wrong tab.
        Button[] buttons = {unreadButton, readButton, draftButton};
        String[] states = {"未读", "已读", "草稿"};
        for (int i = 0; i < buttons.length; i++) {
            boolean selected = states[i].equals(readState);
            // Every segment uses the same left-segment backgrounds; only focus versus normal
            // changes with the selection.
            buttons[i].setBackgroundResource(selected ? R.drawable.segment_checkin_left_focus_bg : R.drawable.segment_checkin_left_normal_bg);
            buttons[i].setTextColor(getResources().getColor(selected ? R.color.WHITE : R.color.DEFAULT_BLUE_NORMAL));
        }
    }

    @Override
    protected String listKey() {
        return readState;
    }

    @Override
    protected String requestPage(String state) throws Exception {
        // page and pageSize come from the base class and are sent as decimal strings, along with
        // the cached company id.
        return api.getCompanyMessages(AppCache.getLoginResult().getCompany_id(), page + "", pageSize + "", state);
    }

    @Override
    protected String itemsName() {
        // Names the array in each page's JSON that holds the notices.
        return "announcements";
    }

    @Override
    protected int itemLayout() {
        return R.layout.notice_item;
    }

    @Override
    protected void bindItem(View view, JSONObject notice) {
        ((TextView) view.findViewById(R.id.txtTitle)).setText(JsonUtils.optNonEmptyString(notice, "name", ""));
        ((TextView) view.findViewById(R.id.txtPublisher)).setText(JsonUtils.optNonEmptyString(notice, "publisher", ""));
        ((TextView) view.findViewById(R.id.txtDateTime)).setText(
                JsonUtils.getFormattedDate(notice, "created_at", "", "yyyy-MM-dd HH:mm"));
        ((TextView) view.findViewById(R.id.txtContent)).setText(JsonUtils.optNonEmptyString(notice, "content", ""));
    }
}
