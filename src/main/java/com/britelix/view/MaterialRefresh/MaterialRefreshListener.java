/*
 * MaterialRefreshLayout calls the first two when a pull passes its trigger, the last two from its
 * finish methods.
 */
package com.britelix.view.MaterialRefresh;

public interface MaterialRefreshListener {
    void onRefresh(MaterialRefreshLayout materialRefreshLayout);

    void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout);

    void onFinishRefresh();

    void onFinishRefreshLoadMore();
}
