/*
 * Decorates a ListAdapter so rows can carry a swipe menu, while every data question goes to the
 * wrapped adapter unchanged. For each row, getView gets the content view from the wrapped adapter
 * and asks the subclass to fill a fresh SwipeMenuItem for that row's view type. It then returns
 * the content alone or wraps it with the menu in a new SwipeMenuLayout. Menu taps come back to the
 * subclass through onItemClick.
 */
package com.calbelio.decorationmate.app.components.swipemenu.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import com.calbelio.decorationmate.app.components.swipemenu.bean.SwipeMenuItem;
import com.calbelio.decorationmate.app.components.swipemenu.view.SwipeMenuItemView;
import com.calbelio.decorationmate.app.components.swipemenu.view.SwipeMenuLayout;

/**
 * Wraps a list's adapter: a row whose menu (filled by createMenu) has actions is put in a
 * SwipeMenuLayout; a row without actions is the wrapped adapter's own view.
 */
public abstract class SwipeMenuAdapter implements WrapperListAdapter, SwipeMenuItemView.OnItemClickListener {

    private final Context context;
    /**
     * Source of all counts, items, types and content views.
     */
    private final ListAdapter adapter;

    public SwipeMenuAdapter(Context context, ListAdapter adapter) {
        this.context = context;
        this.adapter = adapter;
    }

    public abstract void createMenu(SwipeMenuItem menu);

    @Override
    public abstract void onItemClick(SwipeMenuItemView view, SwipeMenuItem menu, int index);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled SwipeMenuLayout is unwrapped, so the wrapped adapter sees its own row view as
        // convertView.
        View recycled = convertView instanceof SwipeMenuLayout
                ? ((SwipeMenuLayout) convertView).getContentView() : convertView;
        // A View can have only one parent, and addView throws otherwise, so the content leaves its
        // old layout before reuse.
        if (recycled != null && recycled.getParent() instanceof SwipeMenuLayout) {
            ((ViewGroup) recycled.getParent()).removeView(recycled);
        }
        View content = adapter.getView(position, recycled, parent);

        // Built anew on each call with the row's view type, so createMenu can give each type
        // different actions or none.
        SwipeMenuItem menu = new SwipeMenuItem(context);
        menu.setViewType(adapter.getItemViewType(position));
        createMenu(menu);
        if (menu.getActions().isEmpty()) {
            return content;
        }
        // Detached again because the wrapped adapter may return a view that still has a parent.
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        SwipeMenuItemView menuView = new SwipeMenuItemView(menu);
        menuView.setOnItemClickListener(this);
        SwipeMenuLayout layout = new SwipeMenuLayout(content, menuView);
        layout.setPosition(position);
        return layout;
    }

    @Override
    public ListAdapter getWrappedAdapter() {
        return adapter;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return adapter.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return adapter.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers go to the wrapped adapter, so its notifyDataSetChanged reaches the list
        // directly.
        adapter.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        // Types match the wrapped adapter's, so a wrapped and a plain row of one type can both
        // come back as convertView; the unwrapping in getView handles both.
        return adapter.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return adapter.isEmpty();
    }
}
