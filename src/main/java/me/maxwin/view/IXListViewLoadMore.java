/*
 * Single-method callback contract; implementers put their load-more handling in onLoadMore.
 */
package me.maxwin.view;

public interface IXListViewLoadMore {
    public void onLoadMore();
}
