/*
 * Two no-argument callbacks: one to refresh, one to load more.
 */
package com.calbelio.decorationmate.app.components.pulltorefresh.listener;

public interface PullRefreshListener {
	void onRefresh();
	void onLoadMore();
}
