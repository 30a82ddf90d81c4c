/*
 * Paged list adapter: pages are requested by writing pageIndex and pageSize into the shared
 * request JSON. The pageIndex left there is read back to decide whether more pages exist and
 * whether a response is the first page. First loads and pull-to-refresh replace the rows, while
 * load-more appends, and NetHelper reports back through onSuccess or onFail for the matching URL.
 */
package com.jalbenex.app;

import android.content.Context;
import android.widget.BaseAdapter;

import com.jalbenex.app.widget.RefreshListView;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.net.NetHelper;
import com.torterio.androidcore.net.NetRequestListener;

/**
 * 分页列表：按 pageIndex/pageSize 请求 mRequestUrl，下拉刷新第一页，上拉加载下一页直到 mTotal
 */
public abstract class BaseListViewPageAdapter extends BaseAdapter implements NetRequestListener,
		RefreshListView.OnRefreshListener {

	public interface OnPageListViewListener {
		void loadFirstPageFail();

		void loadFirstPageOk();

		void loadFirstPageZero();
	}

	protected Context mContext;
	/**
	 * Starts empty, so getCount is zero before the first response.
	 */
	protected JSONArray mData = new JSONArray();
	protected RefreshListView mListView;
	protected int mTotal;
	/**
	 * Set by requestFirstPage and consumed by the next response, which then clears the list before
	 * adding.
	 */
	protected boolean mIsRefresh;
	/**
	 * Guards onLoadMore so that a second page is not requested while one is in flight.
	 */
	protected boolean isLoadingData;
	protected String mRequestUrl;
	protected JSONObject mRequstData;
	protected OnPageListViewListener mListener;

	public BaseListViewPageAdapter(Context context, RefreshListView listView, String requestUrl,
			JSONObject requestData) {
		mContext = context;
		mListView = listView;
		mRequestUrl = requestUrl;
		mRequstData = requestData;
		mListView.setOnRefreshListener(this);
	}

	public void setOnPageListViewListener(OnPageListViewListener listener) {
		mListener = listener;
	}

	public void requestFirstPage() {
		mIsRefresh = true;
		// 加载完成后按 mTotal 决定是否保留加载更多
		mListView.setLoadMoreEnabled(true);
		requestPage(1);
	}

	private void requestPage(int pageIndex) {
		isLoadingData = true;
		// The request object is the one passed to the constructor, so the caller's JSONObject is
		// changed in place.
		mRequstData.put("pageIndex", pageIndex);
		mRequstData.put("pageSize", Constance.PAGE_SIZE);
		NetHelper.getInstance().request(mRequestUrl, mRequstData.toString(), this);
	}

	private boolean hasMore() {
		// With a page size of 20 and a total of 45, page 2 gives 40 < 45 so more exist, while page
		// 3 gives 60 and loading stops.
		return mRequstData.optInt("pageIndex", 1) * Constance.PAGE_SIZE < mTotal;
	}

	/**
	 * 加入一页数据，clear 时替换原数据；listener 不为空且为第一页时回调结果
	 */
	protected void addData(JSONArray data, boolean clear, OnPageListViewListener listener) {
		if (clear)
			mData = new JSONArray();
		for (int i = 0; data != null && i < data.length(); i++)
			mData.put(data.opt(i));
		notifyDataSetChanged();
		if (listener != null && mRequstData.optInt("pageIndex", 1) == 1) {
			if (mData.length() == 0)
				listener.loadFirstPageZero();
			else
				listener.loadFirstPageOk();
		}
	}

	@Override
	public void onSuccess(String url, JSONArray data, int total) {
		if (url.equals(mRequestUrl)) {
			isLoadingData = false;
			mTotal = total;
			// Captured before the flag is reset, so that addData knows whether this response
			// replaces the list.
			boolean v_clear = mIsRefresh;
			mIsRefresh = false;
			mListView.onRefreshFinish();
			// hasMore runs after mTotal has been updated from this response.
			mListView.setLoadMoreEnabled(hasMore());
			addData(data, v_clear, mListener);
		}
	}

	@Override
	public void onFail(String url, String code, String msg) {
		if (url.equals(mRequestUrl)) {
			isLoadingData = false;
			mIsRefresh = false;
			mListView.onRefreshFinish();
			int v_pageIndex = mRequstData.optInt("pageIndex", 1);
			// A failed first page is reported to the listener; a failed later page keeps the rows
			// already loaded.
			if (v_pageIndex == 1) {
				if (mListener != null)
					mListener.loadFirstPageFail();
			} else {
				// 下次重新加载这一页
				mRequstData.put("pageIndex", v_pageIndex - 1);
			}
		}
	}

	@Override
	public void onRefresh() {
		requestFirstPage();
	}

	@Override
	public void onLoadMore() {
		if (isLoadingData)
			return;
		if (hasMore()) {
			// The next page is the last requested index plus one.
			requestPage(mRequstData.optInt("pageIndex", 1) + 1);
		} else {
			mListView.onRefreshFinish();
			mListView.setLoadMoreEnabled(false);
		}
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.length();
	}

	@Override
	public Object getItem(int position) {
		return mData.optJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
