/*
 * Loads the city list from the network and regroups it into a current-city group, a hot-city group
 * and one group per index letter. It shows these groups in an always-expanded list with a letter
 * sidebar and a substring search. mCityDatas and mSideBarTitle are built once and shared by
 * browsing, search and sidebar jumps. Picking a city takes one of two paths chosen by
 * mIsInitedApp: when false, the city is stored under "city" and community selection starts; when
 * true, the name is sent back to "main_change_community". Network results arrive through
 * onSuccess/onFail, and a negative message in handleMessage is also handled as a failed load.
 */
package com.jalbenex.app.biotope;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalbenex.app.Constance;
import com.jalbenex.app.DialogHelper;
import com.jalbenex.app.NetRequestCenter;
import com.jalbenex.app.widget.ChooseCitySideBar;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.BaseActivity;
import com.torterio.androidcore.HandlerHelper;
import com.torterio.androidcore.annotation.BundleType;
import com.torterio.androidcore.annotation.HABundle;
import com.torterio.androidcore.annotation.HAFindView;
import com.torterio.androidcore.annotation.HAInstanceState;
import com.torterio.androidcore.annotation.HALayout;
import com.torterio.androidcore.annotation.HASetListener;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.net.NetHelper;
import com.torterio.androidcore.net.NetRequestListener;
import com.torterio.androidcore.util.CommHelper;
import com.torterio.androidcore.util.IntentHelper;

import java.util.ArrayList;
import java.util.List;

@HALayout(layout = R.layout.activity_choosecity)
public class ChooseCityActivity extends BaseActivity implements
		View.OnClickListener, ExpandableListView.OnChildClickListener,
		ExpandableListView.OnGroupClickListener,
		ChooseCitySideBar.OnTouchingLetterChangedListener, NetRequestListener {

	@HASetListener(Id = R.id.left, listeners = { "setOnClickListener" }, listenersClass = { View.OnClickListener.class })
	private ImageView mLeft;
	/**
	 * Chooses what a city pick does, and whether backing out or cancelling a failed load may leave
	 * normally (true) or exits the app (false). It is read from the launch bundle and kept across
	 * saved state.
	 */
	@HABundle(name = "isInitedApp", type = BundleType.BOOLEAN)
	@HAInstanceState(name = "isInitedApp", type = BundleType.BOOLEAN)
	private boolean mIsInitedApp = true;

	/**
	 * Only passed on to community selection in the bundle, when mIsInitedApp is false.
	 */
	@HABundle(name = "isReChoose", type = BundleType.BOOLEAN)
	@HAInstanceState(name = "isReChoose", type = BundleType.BOOLEAN)
	private boolean mIsReChoose = false;

	/**
	 * When not empty, it becomes the first list group. That group has no sidebar entry, so
	 * onTouchingLetterChanged shifts indexes by one.
	 */
	@HABundle(name = "currentCityName")
	@HAInstanceState(name = "currentCityName")
	private String mCurrentCityName = "";

	@HAFindView(Id = R.id.city_search_font)
	private TextView mSelectFont;

	@HASetListener(Id = R.id.city_search_sidebar, listeners = { "setOnTouchingLetterChangedListener" }, listenersClass = { ChooseCitySideBar.OnTouchingLetterChangedListener.class })
	private ChooseCitySideBar mSideBar;

	@HASetListener(Id = R.id.city_search_button, listeners = { "setOnClickListener" }, listenersClass = { View.OnClickListener.class })
	private ImageView mSearchButton;

	@HASetListener(Id = R.id.city_search_list, listeners = {
			"setOnChildClickListener", "setOnGroupClickListener" }, listenersClass = {
			ExpandableListView.OnChildClickListener.class,
			ExpandableListView.OnGroupClickListener.class })
	private ExpandableListView mList;

	@HAFindView(Id = R.id.city_search_container)
	private ViewFlipper mViewFlipper;

	@HAFindView(Id = R.id.city_search_progress)
	private View mProgress;

	@HAFindView(Id = R.id.city_search_title)
	private TextView mSearchTitle;

	@HAFindView(Id = R.id.city_search_txt)
	private EditText mSearchText;

	@HAFindView(Id = R.id.city_search_listcontainer)
	private View mlistContainer;

	/**
	 * Grouped data of the form [{title, data:[names]}], kept in saved state. While it is null,
	 * initCityData rebuilds it from the response.
	 */
	@HAInstanceState(name = "cityData", type = BundleType.JSONARRAY)
	private JSONArray mCityDatas;

	@HAInstanceState(name = "sideBarTitle", type = BundleType.STRING_ARRAY)
	private String[] mSideBarTitle;

	/**
	 * Replaced on every initCityData and refreshData call, so onChildClick and explanAllGroup
	 * always read whatever the list currently shows.
	 */
	private ChooseCityAdapter mListAdapter;

	@Override
	protected void init() {
		// The list stays hidden and search disabled until initCityData has valid data, so search
		// never runs over a null mCityDatas.
		this.mlistContainer.setVisibility(View.INVISIBLE);
		this.mSearchButton.setEnabled(false);
		this.onRequestCityData();
		this.mSelectFont.setVisibility(View.GONE);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			this.onLeftButtonClick();
			break;
		case R.id.city_search_button:
			this.dealSearchButton();
			break;
		default:
			break;
		}
	}

	private void onRequestCityData() {
		this.mProgress.setVisibility(View.VISIBLE);
		NetRequestCenter.community_app_getCityList(this);
	}

	private void onRequestCityDataFail() {
		this.mProgress.setVisibility(View.INVISIBLE);
		// The two branches differ only in the second button: cancel just closes the dialog, while
		// exit shuts down the whole app.
		if (this.mIsInitedApp) {
			DialogHelper.createHintDialog(this, null, "获取城市数据失败！",
					"重试", "取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							ChooseCityActivity.this.onRequestCityData();
						}
					}, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		} else {
			DialogHelper.createHintDialog(this, null, "获取城市数据失败！",
					"重试", "退出", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							ChooseCityActivity.this.onRequestCityData();
						}
					}, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							IntentHelper.ShutDownAPP();
						}
					});
		}
	}

	private void onLeftButtonClick() {
		// Leaves search mode. Because mCityDatas is already built, initCityData only rebuilds the
		// adapter over the full grouped data and drops the search results.
		this.mLeft.setVisibility(View.INVISIBLE);
		this.mSearchText.setVisibility(View.INVISIBLE);
		this.mSearchTitle.setVisibility(View.VISIBLE);
		this.mSideBar.setVisibility(View.VISIBLE);
		this.initCityData(this.mCityDatas);
	}

	private void dealSearchButton() {
		// mLeft's visibility doubles as the mode flag: invisible means browsing, so the first
		// press opens the search box, and a press while it shows runs the search.
		if (this.mLeft.getVisibility() == View.INVISIBLE) {
			this.mLeft.setVisibility(View.VISIBLE);
			this.mSearchText.setVisibility(View.VISIBLE);
			this.mSearchText.setText("");
			this.mSideBar.setVisibility(View.INVISIBLE);
			this.mSearchTitle.setVisibility(View.INVISIBLE);
		} else {
			String v_searchKey = this.mSearchText.getText().toString();
			// An empty key shows a toast and keeps the current list.
			if (CommHelper.checkNull(v_searchKey)) {
				DialogHelper.showToast(this, "请输入搜索关键字！", 2);
			} else {
				CommHelper.hideKeyBord(this, this.mSearchText);
				this.refreshData(this.doSearchByKey(v_searchKey));
			}
		}
	}

	/**
	 * Linear scan returning the first group whose title equals letter, or null. The current-city
	 * and hot-city groups are scanned too.
	 */
	private JSONObject findCityDataByLetter(JSONArray data, String letter) {
		JSONObject v_group = null;
		for (int i = 0; i < data.length(); i++) {
			v_group = data.optJSONObject(i);
			if (v_group.optString("title").equals(letter))
				return v_group;
		}
		return null;
	}

	/**
	 * Expects data's first object to carry "hotCity" (objects with "cityName") and "cityData"
	 * (objects with "cityIndex" and "cityName"). Null or empty data goes to the failure dialog
	 * instead.
	 */
	private void initCityData(JSONArray data) {
		if ((data == null) || (data.length() == 0)) {
			this.onRequestCityDataFail();
		} else {
			// The grouped structure and its sidebar titles are built only once. Later calls, such
			// as leaving search or restoring saved state, reuse mCityDatas and mSideBarTitle and
			// ignore the passed data except for the empty check.
			if (this.mCityDatas == null) {
				// 分析数据并构造结构
				JSONObject v_outdata = data.optJSONObject(0);
				// Groups appear in the order the data gives: the current city, then the hot cities
				// if any, then letter groups in the order each index first appears. Nothing is
				// sorted.
				JSONArray v_hotcityData = v_outdata.optJSONArray("hotCity");
				JSONArray v_cityData = v_outdata.optJSONArray("cityData");
				// 构造新的数据
				JSONArray v_resultJson = new JSONArray();
				List<String> v_sidebarTitle = new ArrayList<String>();
				// 添加当前城市
				if (!CommHelper.checkNull(this.mCurrentCityName)) {
					JSONObject v_t_city = new JSONObject();
					JSONArray v_t_cityData = new JSONArray();
					v_t_cityData.put(this.mCurrentCityName);
					v_t_city.put("title", "当前城市");
					v_t_city.put("data", v_t_cityData);
					v_resultJson.put(v_t_city);
				}
				// 添加热门城市
				JSONArray v_t_hotcity_data = new JSONArray();
				// Only the names are kept. When there are no hot cities, neither the group nor its
				// sidebar entry is added.
				for (int i = 0; i < v_hotcityData.length(); i++) {
					v_t_hotcity_data.put(v_hotcityData.optJSONObject(i)
							.optString("cityName"));
				}
				if (v_t_hotcity_data.length() > 0) {
					JSONObject v_t_hotcity = new JSONObject();
					v_t_hotcity.put("title", "热门城市");
					v_t_hotcity.put("data", v_t_hotcity_data);
					v_resultJson.put(v_t_hotcity);
					v_sidebarTitle.add("热门");
				}
				//通过字母进行数据整理
				for (int i = 0; i < v_cityData.length(); i++) {
					JSONObject v_city = v_cityData.optJSONObject(i);
					JSONObject v_group = this.findCityDataByLetter(v_resultJson,
							v_city.optString("cityIndex"));
					if (v_group == null) {
						v_group = new JSONObject();
						v_group.put("title", v_city.optString("cityIndex"));
						v_sidebarTitle.add(v_city.optString("cityIndex"));
						JSONArray v_tempcitys = new JSONArray();
						v_tempcitys.put(v_city.optString("cityName"));
						v_group.put("data", v_tempcitys);
						v_resultJson.put(v_group);
					} else {
						v_group.optJSONArray("data").put(
								v_city.optString("cityName"));
					}
				}
				// The sidebar titles list one entry per hot and letter group but none for the
				// current-city group.
				this.mSideBarTitle = v_sidebarTitle.toArray(new String[0]);
				this.mCityDatas = v_resultJson;
			}
			this.mSideBar.setTilte(this.mSideBarTitle);
			this.mSideBar.setVisibility(View.VISIBLE);
			// 显示
			this.mSearchButton.setEnabled(true);
			// Takes the progress view out of the flipper. Later calls find it already removed.
			this.mViewFlipper.removeView(this.mProgress);
			this.mlistContainer.setVisibility(View.VISIBLE);
			// 显示
			this.mListAdapter = new ChooseCityAdapter(this, this.mCityDatas);
			this.mList.setAdapter(this.mListAdapter);
			this.mList.setGroupIndicator(null);
			// Expanded every time because onGroupClick blocks collapsing.
			this.explanAllGroup();
		}
	}

	/**
	 * Shows the results as a single group and makes it the adapter that onChildClick reads.
	 * mCityDatas is left unchanged, so leaving search restores the full list.
	 */
	private void refreshData(JSONArray citys) {
		JSONArray v_groups = new JSONArray();
		JSONObject v_group = new JSONObject();
		v_group.put("title", "搜索结果");
		v_group.put("data", citys);
		v_groups.put(v_group);
		this.mList.setAdapter(this.mListAdapter = new ChooseCityAdapter(this, v_groups));
		this.mList.setGroupIndicator(null);
		this.explanAllGroup();
	}

	/**
	 * Case-sensitive substring match over every group, current and hot cities included.
	 * List.contains drops names seen before, so a city shown both as current city and under its
	 * letter appears once, at its first position.
	 */
	private JSONArray doSearchByKey(String key) {
		List<String> v_list = new ArrayList<String>();
		for (int i = 0; i < this.mCityDatas.length(); i++) {
			JSONArray v_data = this.mCityDatas.optJSONObject(i).optJSONArray(
					"data");
			for (int n = 0; n < v_data.length(); n++) {
				String v_value = v_data.optString(n);
				if ((v_value.indexOf(key) >= 0) && (!v_list.contains(v_value)))
					v_list.add(v_value);
			}
		}
		JSONArray v_ret = new JSONArray();
		for (String city : v_list)
			v_ret.put(city);
		return v_ret;
	}

	/**
	 * Expands each group the current adapter reports.
	 */
	private void explanAllGroup() {
		int len = this.mListAdapter.getGroupCount();
		for (int i = 0; i < len; i++)
			this.mList.expandGroup(i);
	}

	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		String v_cityName = this.mListAdapter.getChild(groupPosition,
				childPosition);
		// First-run path: later screens read the chosen city from GlobalDataHelper under "city"
		// instead of from the bundle.
		if (!this.mIsInitedApp) {
			// 保存城市数据到缓存中
			GlobalDataHelper.getInstance().put("city", v_cityName);
			// 重新启动选择小区
			Bundle v_bundle = new Bundle();
			v_bundle.putBoolean("isReChoose", this.mIsReChoose);
			IntentHelper.startIntent2Activity(this, "start_choose_biotope",
					v_bundle);
		} else {
			Bundle v_bundle = new Bundle();
			v_bundle.putString("cityName", v_cityName);
			IntentHelper.backIntent2Activity(this, "main_change_community",
					v_bundle);
		}
		// Returning false leaves default click handling in place once navigation has been started.
		return false;
	}

	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		// Consuming group clicks keeps every group expanded.
		return true;
	}

	/**
	 * index refers to sidebar entries, which skip the current-city group. Example: with a current
	 * city and hot cities, the sidebar is [hot, A, B] and the groups are [current, hot, A, B];
	 * touching A (index 1) selects group 2.
	 */
	public void onTouchingLetterChanged(int index) {
		int v_index = index;
		String v_title = this.mSideBar.getTitle(index);
		// 当前城市分组不在侧边栏中，需要偏移一位
		if (!CommHelper.checkNull(this.mCurrentCityName))
			v_index += 1;
		// The letter overlay is shown now and hidden again when handleMessage receives
		// Constance.H_show_city_name from the delayed message below.
		this.mSelectFont.setVisibility(View.VISIBLE);
		this.mSelectFont.setText(v_title);
		// 延时隐藏字母提示
		HandlerHelper.getInstance().sendMessage(true, 2800, Constance.H_show_city_name);
		this.mList.setSelectedGroup(v_index);
	}

	public void onSuccess(String url, JSONArray data, int total) {
		// Only the city-list response is handled. Its data goes straight to initCityData, which
		// also treats an empty result as a failure.
		if (url.equals("community_app/getCityList")) {
			this.initCityData(data);
		}
	}

	public void onFail(String url, String code, String msg) {
		if (url.equals("community_app/getCityList")) {
			this.onRequestCityDataFail();
		}
	}

	public void onBackPressed() {
		// While the search box is open, back leaves search instead of the screen.
		if (this.mLeft.getVisibility() == View.VISIBLE)
			this.onLeftButtonClick();
		else {
			if (this.mIsInitedApp)
				super.onBackPressed();
			else
				DialogHelper.showShutDownAPpDialog(this);
		}
	}

	@Override
	public void handleMessage(Message msg, boolean mainThread) {
		// A negative message code resets the session flag and shows the same failure dialog as a
		// failed request.
		if (msg.what < 0) {
			NetHelper.getInstance().setInitSession(false);
			this.onRequestCityDataFail();
		} else {
			if (msg.what == Constance.H_show_city_name) {
				this.mSelectFont.setVisibility(View.GONE);
			}
		}
	}

}
