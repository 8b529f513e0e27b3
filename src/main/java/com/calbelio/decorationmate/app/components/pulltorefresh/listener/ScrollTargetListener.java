/*
 * AbsListView scroll callbacks plus one more that receives a target View.
 */
package com.calbelio.decorationmate.app.components.pulltorefresh.listener;

import android.view.View;
import android.widget.AbsListView;

public interface ScrollTargetListener extends AbsListView.OnScrollListener{
	void onScrollTarget(View target);
}
