/*
 * Single-method callback contract; implementers put their refresh handling in onRefresh.
 */
package me.maxwin.view;

public interface IXListViewRefreshListener {
    public void onRefresh();
}
