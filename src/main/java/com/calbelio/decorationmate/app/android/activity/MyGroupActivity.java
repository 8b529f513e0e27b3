/*
 * Keeps one list of groups, rebuilt from AppCache's departments followed by its
 * operate-departments; the inner adapter reads that list directly. The list is drawn from the
 * cache at once and drawn from the cache again after UserService.loadGroups reports success. A tap
 * opens a RongIM group chat, and the right-hand button opens AddGroupActivity.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.restful.model.Group;
import com.calbelio.decorationmate.app.util.AppCache;
import com.calbelio.decorationmate.app.util.UserService;

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * The user's chat groups: the department groups and the project groups from the session cache,
 * reloaded from the server on open. A tap opens the group chat.
 */
public class MyGroupActivity extends ToolBarActivity implements AdapterView.OnItemClickListener {

    @InjectView(R.id.list_view)
    private ListView listView;
    @InjectView(R.id.txtNoneResult)
    private TextView noneResultText;

    /**
     * The adapter's only data source. It is cleared and refilled in place, so the adapter keeps
     * the same reference.
     */
    private final List<Group> groups = new ArrayList<Group>();
    private GroupAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_group);
        setTitle("我的群组");
        showBackButton();
        setRightText("创建群");

        adapter = new GroupAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // Shows whatever is cached before the server answers.
        showGroups();

        new UserService().loadGroups(new UserService.ResultCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(Object data) {
                showGroups();
            }

            // A failed reload leaves the cached list on screen.
            @Override
            public void onError(Exception e) {
            }
        });
    }

    private void showGroups() {
        groups.clear();
        // Either source may be null and is then skipped; department groups come first, then the
        // operate-departments.
        if (AppCache.getDepartments() != null) {
            groups.addAll(AppCache.getDepartments());
        }
        if (AppCache.getOperateDepartments() != null) {
            groups.addAll(AppCache.getOperateDepartments());
        }
        // The empty-result text shows only when both sources add nothing.
        adapter.notifyDataSetChanged();
        noneResultText.setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions map straight into groups, since the list has no header rows.
        Group group = groups.get(position);
        RongIM.getInstance().startGroupChat(this, group.getId(), group.getName());
    }

    @Override
    protected void onRightTextClicked() {
        startActivity(new Intent(this, AddGroupActivity.class));
    }

    @Override
    protected void onBackClicked() {
        // Back just finishes, setting no result.
        finish();
    }

    /**
     * An inner class, not static, so it reads the activity's groups list; item ids are simply
     * positions.
     */
    class GroupAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row the list passes back is reused; the name is set on every call, so a reused row
            // always shows the right group.
            if (convertView == null) {
                convertView = LayoutInflater.from(MyGroupActivity.this).inflate(R.layout.listview_group_item, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.tv_group_name)).setText(groups.get(position).getName());
            return convertView;
        }
    }
}
