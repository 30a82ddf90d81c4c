package com.jalbenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbenex.app.community.service.CommunityDetailActivity;
import com.jalbenex.app.community.service.CommunityServiceActivity;
import com.jalbenex.app.community.service.NoticeDetailActivity;
import com.jalbenex.app.community.service.NoticeListActivity;
import com.jalbenex.app.coupon.ChooseBankCardActivity;
import com.jalbenex.app.coupon.CouponDetail2Activity;
import com.jalbenex.app.coupon.CouponDetailActivity;
import com.jalbenex.app.coupon.MyCouponActivity;
import com.jalbenex.app.start.MainActivity;
import com.jalbenex.app.start.MyRecommendActivity;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.net.NetRequestListener;
import com.torterio.androidcore.util.CommHelper;
import com.torterio.androidcore.util.ZJEncryptionUtil;
import com.torterio.androidcore.views.AsyncImageView;
import com.torterio.androidcore.views.SildeMenu;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntFunction;

import stub.server.StubServer;

/** Issue 8: home, notices, community services and coupons, as a user runs them. */
public class HomeCouponJobsTest extends AppTestBase {

	boolean shown(String tag) {
		// The tab fragment must already exist under this tag; otherwise the call fails instead of
		// returning false.
		return !((MainActivity) top()).getSupportFragmentManager().findFragmentByTag(tag).isHidden();
	}

	/** Taps v and waits until the tab of this tag alone shows. */
	void tab(View v, String tag) {
		v.performClick();
		// Each condition compares a tab's visibility with whether it is the wanted one. The wait
		// ends only when home, coupon and pay show exactly that tab.
		waitUntil(() -> shown(tag) && shown("home") == tag.equals("home") && shown("coupon") == tag.equals("coupon")
				&& shown("pay") == tag.equals("pay"));
	}

	/** Runs for ms, drawing the screen as frames do (a scroll animates while drawn). */
	void drawFor(long ms) {
		long until = SystemClock.uptimeMillis() + ms;
		Canvas c = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		// Each poll draws the whole window, which is what runs an animated scroll forward. The 8×8
		// bitmap size plays no part.
		waitUntil(() -> {
			top().getWindow().getDecorView().draw(c);
			return SystemClock.uptimeMillis() >= until;
		});
	}

	/** Restarts the server on data.json with more seed rows (the paging tests need more than a page). */
	void seed(String key, List<JSONObject> extra) throws Exception {
		// The rows go into the array under key, which must already be in data.json. The result is
		// written to a separate file so the seed file stays unchanged.
		JSONObject d = new JSONObject(Files.readString(Path.of("stubs/server/data.json")));
		for (JSONObject o : extra)
			d.optJSONArray(key).put(o);
		Path f = Path.of("target/issue8-data.json");
		Files.writeString(f, d.toString());
		server.stop();
		// The server restarts on port 18080 to serve the enlarged data.
		server = StubServer.start(18080, f.toString());
	}

	static List<JSONObject> make(int n, IntFunction<JSONObject> row) {
		List<JSONObject> r = new ArrayList<>();
		// Rows are numbered from 1 to n inclusive.
		for (int i = 1; i <= n; i++)
			r.add(row.apply(i));
		return r;
	}

	static View rowView(ListView l, int i) {
		// Without a convertView, the adapter builds a fresh row, so rows scrolled out of view can
		// still be read. The index skips the header rows.
		return l.getAdapter().getView(i + l.getHeaderViewsCount(), null, l);
	}

	/** Scrolls to the list's end, which loads the next page, and waits for n rows. */
	void scrollForMore(ListView l, int n) {
		// Selecting the last data row, not the footer, scrolls to the end, and that starts loading
		// the next page.
		l.setSelection(l.getAdapter().getCount() - 1 - l.getFooterViewsCount());
		waitUntil(() -> rows(l).size() == n);
	}

	/** Presses the dialog's button and returns the intent it started for an outside app (before settle). */
	Intent pressOut(AlertDialog d, int which) {
		d.getButton(which).performClick();
		// Idling the main looper runs the click's posted work, so the started intent is recorded
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app()).getNextStartedActivity();
	}

	/** 20 more coupons in 北京 of a merchant and circle of their own, cheaper than the seed's. */
	static List<JSONObject> moreCoupons() {
		// Prices run 101 to 120, below every seed coupon. Sorted high first, CX20 follows the seed
		// rows and CX1 comes last, at row 27 of 7 + 20.
		return make(20, i -> coupon("CX" + i, "测试券" + i, 100 + i, "20301231235959").put("merchantId", "M09").put("businessCircleId", "BC09"));
	}

	static JSONObject coupon(String id, String name, int price, String endTime) {
		return new JSONObject().put("couponId", id).put("couponName", name).put("couponPrice", price).put("usedTotal", 0)
				.put("couponNaum", 10).put("limitBank", "2").put("cityName", "北京").put("isShowHomePage", "0").put("endTime", endTime);
	}

	ListView couponList() {
		return frag("coupon").findViewById(R.id.listview);
	}

	/** Waits until the coupon tab shows the list with these first ids (and no more when all). */
	void coupons(String... ids) {
		waitUntil(() -> couponList() != null && rows(couponList(), "couponId").equals(List.of(ids)));
	}

	/** Taps a tab of the coupon tab and the row of this name in the list it shows. */
	void choose(int tab, String key, String name) {
		frag("coupon").findViewById(tab).performClick();
		waitUntil(() -> couponList() != null && rows(couponList(), key).contains(name));
		tapRow(couponList(), key, name);
	}

	/** Pulls the list (scrolled to its top) down past its header and lets go. */
	void pull(ListView l) {
		// Pulling only refreshes from the list's top, so the list is scrolled back there first.
		while (l.getFirstVisiblePosition() > 0)
			l.scrollListBy(-300);
		long t = SystemClock.uptimeMillis();
		float y = 50;
		// DOWN and the first MOVE are both at y 50, then MOVE at 650 and UP at 1250. That drags
		// 1200 px, well past the header. All events share one timestamp.
		for (int a : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			l.dispatchTouchEvent(MotionEvent.obtain(t, t, a, 100, y, 0));
			if (a == MotionEvent.ACTION_MOVE)
				y += 600;
		}
	}

	/** The coupon detail on top, once loaded. */
	void detail() {
		waitUntil(() -> top() instanceof CouponDetail2Activity && top().findViewById(R.id.coupondetail_name) != null);
	}

	/** A coupon as the server keeps it. */
	static JSONObject seedCoupon(String id) throws Exception {
		for (JSONObject c : rowsOf(new JSONObject(Files.readString(Path.of("stubs/server/data.json"))).optJSONArray("coupons")))
			if (c.optString("couponId").equals(id))
				return c;
		// An id not in the seed file fails the test at once.
		throw new AssertionError(id);
	}

	static List<JSONObject> rowsOf(JSONArray a) {
		List<JSONObject> r = new ArrayList<>();
		for (int i = 0; i < a.length(); i++)
			r.add(a.optJSONObject(i));
		return r;
	}

	/** Runs one request of the app's and waits for its data. */
	JSONArray call(Consumer<NetRequestListener> request) {
		// The one-slot array lets the callbacks hand back a result. A failure stores its message,
		// so the assertion shows why the request failed.
		Object[] r = new Object[1];
		request.accept(new NetRequestListener() {
			@Override
			public void onSuccess(String url, JSONArray data, int total) {
				r[0] = data;
			}

			@Override
			public void onFail(String url, String code, String msg) {
				r[0] = msg;
			}
		});
		waitUntil(() -> r[0] != null);
		assertTrue(String.valueOf(r[0]), r[0] instanceof JSONArray);
		return (JSONArray) r[0];
	}

	/** The seed user, logged in by the app's requests, takes these coupons with a new card. */
	void take(String... couponIds) {
		// The coupons are taken through the app's requests rather than the UI, so the test starts
		// with them on the server. The password is encrypted with the phone as key, as at login.
		String id = call(l -> NetRequestCenter.community_user_login(PHONE, ZJEncryptionUtil.encrypt("123456", PHONE), "10000", l))
				.optJSONObject(0).optString("customerId");
		call(l -> NetRequestCenter.community_app_addCustomerBankCard(id, "6228480000000001", "", "1", "110101199001011234", "张三", null, "", l));
		// The first card in the list is the one just added, since the seed user has no other card.
		String card = call(l -> NetRequestCenter.community_app_getCustomerBankCardListEx(id, "", 1, 10, l)).optJSONObject(0).optString("bcBindId");
		for (String c : couponIds)
			call(l -> NetRequestCenter.community_app_addCustomerCoupon(id, c, card, l));
	}

	/**
	 * The default selector is kept once so it can be put back after going offline.
	 */
	static final ProxySelector NET = ProxySelector.getDefault();

	/** Takes the network away (every connection goes to a closed port) or gives it back. */
	static void offline(boolean off) {
		ProxySelector.setDefault(!off ? NET : new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Every URI goes through a proxy on port 1 of localhost, where nothing listens, so
				// each connection fails.
				return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
	}

	/**
	 * The selector is process-wide. It is restored after each test so a failure midway cannot
	 * leave later tests offline.
	 */
	@After
	public void online() {
		offline(false);
	}

	/** Waits for the retry dialog, brings the network back and retries. */
	void retry(String msg) {
		AlertDialog d = dialog(msg);
		// The network must be back before retry is pressed, or the retry fails again.
		offline(false);
		press(d, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void home() {
		MainActivity m = toMain();
		View home = frag("home");
		assertEquals("阳光花园", text(home, R.id.title));
		// the banner: the community's two ads and the city's one, moving on by itself every 8 s
		ViewPager ads = home.findViewById(R.id.home_ad_bulletin).findViewById(R.id.start_viewpager);
		assertEquals(3, ads.getAdapter().getCount());
		assertEquals(0, ads.getCurrentItem());
		// 8100 ms is just past one 8 s period, so the banner has moved exactly one page.
		runFor(8100);
		assertEquals(1, ads.getCurrentItem());
		// the coupon strip: the city's home-page coupons; tapping one opens its detail
		View strip = home.findViewById(R.id.home_ad_coupon);
		all(strip, View.class, v -> Integer.valueOf(2).equals(v.getTag())).get(0).performClick(); // pages are tagged with their position
		settle();
		detail();
		assertEquals("电影票立减15元", text(R.id.coupondetail_name));
		top().onBackPressed();
		settle();
		assertTrue(top() == m);
		// the banner's first ad carries a coupon
		all(ads, View.class, v -> Integer.valueOf(0).equals(v.getTag())).get(0).performClick();
		settle();
		detail();
		assertEquals("便利店满30减10元", text(R.id.coupondetail_name));
		top().onBackPressed();
		settle();
		// one step per period, also after coming back
		runFor(8100);
		assertEquals(2, ads.getCurrentItem());
		runFor(8100);
		// With 3 ads, the step after the last one wraps to the first.
		assertEquals(0, ads.getCurrentItem());
		// the bottom bar and the home buttons switch the tabs
		tab(view(R.id.main_bottom_1), "coupon");
		tab(view(R.id.main_bottom_2), "pay");
		tab(view(R.id.main_bottom_0), "home");
		tab(home.findViewById(R.id.home_coupon), "coupon");
		tab(home.findViewById(R.id.home_pay), "pay");
		// the side menu opens from the title's user button and closes again
		SildeMenu menu = m.findViewById(1);
		frag("coupon").findViewById(R.id.right).performClick();
		drawFor(1000);
		assertEquals(2, menu.getShowIndex());
		// Open on the user panel, the menu is scrolled by that panel's 240 dp width.
		assertEquals(CommHelper.dip2px(m, 240), menu.getScrollX());
		home.findViewById(R.id.right).performClick();
		drawFor(1000);
		assertEquals(1, menu.getShowIndex());
		assertEquals(0, menu.getScrollX());
		// laid out again while open, each panel keeps its width and the user panel ends at the edge
		home.findViewById(R.id.right).performClick();
		drawFor(1000);
		menu.requestLayout();
		drawFor(1000);
		View mid = menu.getChildAt(0), user = menu.getChildAt(1);
		assertEquals(mid.getMeasuredWidth(), mid.getWidth());
		assertEquals(CommHelper.dip2px(m, 240), user.getWidth());
		assertEquals(menu.getWidth(), user.getRight() - menu.getScrollX());
	}

	@Test
	public void notices() throws Exception {
		seed("notices", make(20, i -> new JSONObject().put("communityId", "C01").put("msgId", "P" + i).put("title", "通知" + i)
				.put("publishTime", String.format("202401%02d090000", i))));
		toMain();
		click(R.id.home_bulletin);
		NoticeListActivity a = top(NoticeListActivity.class);
		Calendar now = Calendar.getInstance();
		// Calendar months start at 0, hence the +1 for display.
		assertEquals(String.format("%d年%02d月", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1),
				text(R.id.notice_list_year) + "年" + text(R.id.notice_list_month) + "月");
		ListView list = view(R.id.notice_list_list);
		waitUntil(() -> list.getVisibility() == View.VISIBLE);
		assertEquals(List.of("垃圾分类宣传活动", "电梯年检通知", "关于小区停水的通知"), rows(list, "title"));
		// a day is shown once; the next notice of the same day shows a line
		assertEquals("12", text(rowView(list, 0), R.id.notice_list_item_date));
		assertEquals("", text(rowView(list, 1), R.id.notice_list_item_date));
		tapRow(list, 1);
		top(NoticeDetailActivity.class);
		assertEquals("电梯年检通知", text(R.id.notice_detail_title));
		assertEquals(String.format("%d-%02d-12 09:30", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1), text(R.id.notice_detail_date));
		ViewGroup body = view(R.id.notice_details);
		assertTrue(body.getChildAt(0) instanceof AsyncImageView);
		assertEquals("本月15日起各楼电梯依次年检，每部约两小时。", ((TextView) body.getChildAt(1)).getText().toString());
		click(R.id.left);
		assertTrue(top() == a);
		// last month's notices
		now.add(Calendar.MONTH, -1);
		// pickDate takes the 0-based month as Calendar gives it, so no +1 here. Month 0 in 2024 is
		// January.
		pickDate(R.id.notice_list_date, now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1);
		waitUntil(() -> rows(list, "title").equals(List.of("物业费缴纳提醒")));
		// a month with 20 notices: 15, then the next page
		pickDate(R.id.notice_list_date, 2024, 0, 1);
		waitUntil(() -> rows(list).size() == 15);
		// Newest first: 通知20 heads the first page of 15, and 通知1 ends the second.
		assertEquals("通知20", rows(list, "title").get(0));
		scrollForMore(list, 20);
		assertEquals("通知1", rows(list, "title").get(19));
		// After the last page, the load-more footer is removed.
		assertEquals(0, list.getFooterViewsCount());
		// a notice of a title alone
		tapRow(list, 0);
		top(NoticeDetailActivity.class);
		assertEquals("通知20", text(R.id.notice_detail_title));
	}

	@Test
	public void services() {
		toMain();
		click(R.id.home_service);
		top(CommunityServiceActivity.class);
		assertEquals("社区服务", text(R.id.title));
		ListView list = view(R.id.community_service_list);
		waitUntil(() -> list.getChildCount() == 4);
		assertEquals("开锁换锁", text(list.getChildAt(2), R.id.listview_community_service_name));
		assertEquals("13911112222", text(list.getChildAt(2), R.id.listview_community_service_tel));
		// the detail icon shows only for a service with a description
		assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.listview_community_service_more).getVisibility());
		list.getChildAt(0).findViewById(R.id.listview_community_service_more).performClick();
		settle();
		top(CommunityDetailActivity.class);
		assertEquals("备注信息", text(R.id.title));
		assertEquals("物业服务中心", text(R.id.notice_detail_title));
		assertEquals("24小时值班，报修、投诉、咨询请拨打。地址：阳光花园3号楼底商。",
				((TextView) this.<ViewGroup>view(R.id.notice_details).getChildAt(0)).getText().toString());
		click(R.id.left);
		top(CommunityServiceActivity.class);
		// tapping a service offers to call it
		tapRow(list, 1);
		Intent call = pressOut(dialog("拨打社区居委会的电话！"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:010-64705678", call.getDataString());
	}

	@Test
	public void couponTab() throws Exception {
		seed("coupons", moreCoupons());
		toMain();
		tab(view(R.id.main_bottom_1), "coupon");
		// the city's coupons by price, high first, 15 a page
		waitUntil(() -> couponList() != null && rows(couponList()).size() == 15);
		assertEquals(List.of("CP05", "CP03", "CP04", "CP02", "CP08", "CP01", "CP06", "CX20"), rows(couponList(), "couponId").subList(0, 8));
		ListView list = couponList();
		// 27 rows is the 7 seed coupons plus the 20 added.
		scrollForMore(list, 27);
		assertEquals("CX1", rows(list, "couponId").get(26));
		pull(list);
		// A pull reloads only the first page, dropping the second.
		waitUntil(() -> rows(list).size() == 15);
		// by merchant, then sorted low first, then by business circle as well
		choose(R.id.coupon_type_0, "merchantName", "好邻居便利店");
		coupons("CP01", "CP06");
		assertEquals("好邻居便利店", text(frag("coupon"), R.id.coupon_type_text_0));
		frag("coupon").findViewById(R.id.coupon_type_2).performClick();
		frag("coupon").findViewById(R.id.sort_up).performClick();
		coupons("CP06", "CP01");
		assertEquals("升序(价格)", text(frag("coupon"), R.id.coupon_type_text_2));
		choose(R.id.coupon_type_1, "businessCircleName", "中关村商圈");
		coupons("CP06");
		tapRow(couponList(), 0);
		detail();
		assertEquals("便利店早餐券", text(R.id.coupondetail_name));
		assertEquals(View.VISIBLE, view(R.id.coupondetail_get).getVisibility());
	}

	@Test
	public void couponTake() {
		toMain();
		all(frag("home").findViewById(R.id.home_ad_coupon), View.class, v -> Integer.valueOf(1).equals(v.getTag())).get(0).performClick();
		settle();
		detail();
		assertEquals("蛋糕8折券", text(R.id.coupondetail_name));
		assertEquals("人均:25.00元", text(R.id.coupondetail_renjun));
		assertEquals("40 人已获得", text(R.id.coupondetail_yiling));
		assertEquals("剩余 160 张", text(R.id.coupondetail_shengyu));
		assertEquals("生日蛋糕除外", text(R.id.coupondetail_usedesc));
		CouponDetail2Activity d = (CouponDetail2Activity) top();
		// logged out: log in first, and come back
		click(R.id.coupondetail_get);
		press(dialog("您未登录，领取优惠券需要登录！"), DialogInterface.BUTTON_POSITIVE);
		loginPrompted();
		assertTrue(top() == d);
		// no card yet: add one from here, then bind the coupon to it
		click(R.id.coupondetail_get);
		top(ChooseBankCardActivity.class);
		waitUntil(() -> "未绑定银行卡".equals(text(R.id.title)));
		assertEquals("本券支持全部银行卡(借记卡和信用卡)使用\n限银联卡(卡号62开头)持卡人使用", text(R.id.choosebankcard_title));
		click(R.id.choosebankcard_addbankcard);
		addCard("6228480000000001", null);
		top(ChooseBankCardActivity.class);
		waitUntil(() -> "可绑定银行卡".equals(text(R.id.title)));
		assertEquals("当前1张银行卡可使用该券", text(R.id.choosebankcard_title));
		tapRow(view(R.id.choosebankcard_list), 0);
		press(dialog("你确定绑定此银行卡？"), DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> top() == d && "41 人已获得".equals(text(R.id.coupondetail_yiling)));
		assertEquals("优惠券领取成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("剩余 159 张", text(R.id.coupondetail_shengyu));
		// sharing it
		click(R.id.right);
		top(MyRecommendActivity.class);
		assertEquals("分享", text(R.id.title));
		view(R.id.my_recommend_share_message).performClick();
		assertEquals("味多美8折券，银联卡用户专享！", shadowOf(app()).getNextStartedActivity().getStringExtra("sms_body"));
		click(R.id.left);
		// taken: back leads to the main screen
		top(CouponDetail2Activity.class).onBackPressed();
		settle();
		assertTrue(top() instanceof MainActivity);
	}

	@Test
	public void couponFromData() throws Exception {
		toMain();
		Bundle b = new Bundle();
		b.putString("couponData", seedCoupon("CP04").toString());
		CouponDetailActivity d = (CouponDetailActivity) open("coupon_detail", b);
		assertEquals("电影票立减15元", text(R.id.coupondetail_name));
		assertEquals("人均:40.00元", text(R.id.coupondetail_renjun));
		assertEquals("2 人已获得", text(R.id.coupondetail_yiling));
		assertEquals("剩余 1 张", text(R.id.coupondetail_shengyu));
		assertEquals("节假日通用", text(R.id.coupondetail_usedesc));
		click(R.id.coupondetail_get);
		press(dialog("您未登录，领取优惠券需要登录！"), DialogInterface.BUTTON_POSITIVE);
		loginPrompted();
		assertTrue(top() == d);
		click(R.id.coupondetail_get);
		top(ChooseBankCardActivity.class);
		waitUntil(() -> "未绑定银行卡".equals(text(R.id.title)));
		click(R.id.choosebankcard_addbankcard);
		addCard("6228480000000001", null);
		waitUntil(() -> "可绑定银行卡".equals(text(R.id.title)));
		tapRow(view(R.id.choosebankcard_list), 0);
		press(dialog("你确定绑定此银行卡？"), DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> top() == d);
		assertEquals("优惠券领取成功！", ShadowToast.getTextOfLatestToast());
		click(R.id.right);
		top(MyRecommendActivity.class);
		view(R.id.my_recommend_share_message).performClick();
		assertEquals("万达电影票立减15元！", shadowOf(app()).getNextStartedActivity().getStringExtra("sms_body"));
	}

	@Test
	public void myCoupons() throws Exception {
		// a coupon that runs out soon after it is taken
		String end = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(new Date().getTime() + 15000));
		List<JSONObject> extra = moreCoupons();
		extra.add(coupon("CE", "限时券", 500, end));
		seed("coupons", extra);
		List<String> ids = new ArrayList<>(List.of("CP02", "CP04", "CP06"));
		for (int i = 1; i <= 20; i++)
			ids.add("CX" + i);
		ids.add("CE");
		take(ids.toArray(new String[0]));
		// Saved login data makes the app start logged in as the seed user.
		AppHelper.saveLoginData(PHONE, ZJEncryptionUtil.encrypt("123456", PHONE), PHONE);
		toMain();
		frag("home").findViewById(R.id.right).performClick();
		click(R.id.right_my_coupon);
		top(MyCouponActivity.class);
		assertEquals("我的优惠券", text(R.id.title));
		ListView list = view(R.id.listview);
		waitUntil(() -> rows(list).size() == 15);
		assertEquals(List.of("CP02", "CP04", "CP06", "CX1"), rows(list, "couponId").subList(0, 4));
		View row = rowView(list, 1);
		assertEquals("电影票立减15元", text(row, R.id.mycard_1_name_0));
		assertEquals("有效期至：2030-12-31", text(row, R.id.mycard_1_yxq_0));
		assertEquals("1张", text(row, R.id.mycard_1_shengyu_0));
		// tapping one opens its detail, without the button to take it
		tapRow(list, 1);
		detail();
		assertEquals("电影票立减15元", text(R.id.coupondetail_name));
		assertEquals(View.GONE, view(R.id.coupondetail_get).getVisibility());
		top().onBackPressed();
		settle();
		// the one used at a merchant, with its used time
		click(R.id.mycoupon_type_1);
		ListView used = view(R.id.listview);
		waitUntil(() -> rows(used, "couponId").equals(List.of("CP08")));
		assertEquals("使用时间：2015-02-10", text(rowView(used, 0), R.id.mycard_1_yxq_0));
		// expired once its end has passed
		waitUntil(() -> new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()).compareTo(end) > 0);
		click(R.id.mycoupon_type_2);
		ListView expired = view(R.id.listview);
		waitUntil(() -> rows(expired, "couponId").equals(List.of("CE")));
		assertEquals("", text(rowView(expired, 0), R.id.mycard_1_guoqi_0));
		// the unused ones, two pages
		click(R.id.mycoupon_type_0);
		ListView unused = view(R.id.listview);
		waitUntil(() -> rows(unused).size() == 15);
		// 24 coupons were taken. CE has expired by now, leaving 23 unused.
		scrollForMore(unused, 23);
		assertFalse(rows(unused, "couponId").contains("CP08"));
	}

	@Test
	public void couponRules() {
		take("CP02");
		toMain();
		// logged out, my coupons stay closed
		frag("home").findViewById(R.id.right).performClick();
		click(R.id.right_my_coupon);
		assertEquals("您还未登录，不能进行此操作！", ShadowToast.getTextOfLatestToast());
		assertTrue(top() instanceof MainActivity);
		// filters: each "all" row drops its own filter only; one page ends the paging
		tab(view(R.id.main_bottom_1), "coupon");
		coupons("CP05", "CP03", "CP04", "CP02", "CP08", "CP01", "CP06");
		// The 7 seed coupons fit one page, so scrolling to the end loads nothing and the footer
		// goes.
		scrollForMore(couponList(), 7);
		waitUntil(() -> couponList().getFooterViewsCount() == 0);
		choose(R.id.coupon_type_0, "merchantName", "好邻居便利店");
		coupons("CP01", "CP06");
		choose(R.id.coupon_type_1, "businessCircleName", "三里屯商圈");
		// No seed coupon has this merchant and this circle together.
		waitUntil(() -> "暂无优惠券！".equals(text(frag("coupon"), R.id.mycoupon_no_coupon_description)));
		choose(R.id.coupon_type_0, "merchantName", "全部商户");
		coupons("CP05", "CP03");
		choose(R.id.coupon_type_1, "businessCircleName", "全部商圈");
		coupons("CP05", "CP03", "CP04", "CP02", "CP08", "CP01", "CP06");
		// taking needs a login; cancelling stays
		tapRow(couponList(), 3);
		detail();
		click(R.id.coupondetail_get);
		press(dialog("您未登录，领取优惠券需要登录！"), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(top() instanceof CouponDetail2Activity);
		click(R.id.coupondetail_get);
		press(dialog("您未登录，领取优惠券需要登录！"), DialogInterface.BUTTON_POSITIVE);
		loginPrompted();
		// a coupon is taken once
		click(R.id.coupondetail_get);
		top(ChooseBankCardActivity.class);
		waitUntil(() -> "可绑定银行卡".equals(text(R.id.title)));
		tapRow(view(R.id.choosebankcard_list), 0);
		press(dialog("你确定绑定此银行卡？"), DialogInterface.BUTTON_POSITIVE);
		dialog("您已领取过该优惠券！");
		top().onBackPressed();
		settle();
		top(CouponDetail2Activity.class).onBackPressed();
		settle();
		// the bank's own debit cards only: the other bank's card is not offered
		tapRow(couponList(), 5);
		detail();
		assertEquals("便利店满30减10元", text(R.id.coupondetail_name));
		click(R.id.coupondetail_get);
		top(ChooseBankCardActivity.class);
		waitUntil(() -> "未绑定银行卡".equals(text(R.id.title)));
		assertEquals("本券支持青禾金融借记卡专享", text(R.id.choosebankcard_title));
	}

	@Test
	public void failedRequests() {
		AppHelper.saveLoginData(PHONE, ZJEncryptionUtil.encrypt("123456", PHONE), PHONE);
		toMain();
		offline(true);
		click(R.id.home_service);
		retry("获取社区服务数据失败！");
		waitUntil(() -> this.<ListView>view(R.id.community_service_list).getChildCount() == 4);
		click(R.id.left);
		offline(true);
		click(R.id.home_bulletin);
		retry("获取数据失败，请稍后重试！");
		ListView notices = view(R.id.notice_list_list);
		waitUntil(() -> rows(notices).size() == 3);
		click(R.id.left);
		// the coupon tab says nothing on the first failure, offers a retry from the second
		tab(view(R.id.main_bottom_1), "coupon");
		coupons("CP05", "CP03", "CP04", "CP02", "CP08", "CP01", "CP06");
		offline(true);
		frag("coupon").findViewById(R.id.coupon_type_2).performClick();
		frag("coupon").findViewById(R.id.sort_up).performClick();
		// The first failure only empties the list and shows no dialog.
		waitUntil(() -> ((ViewGroup) frag("coupon").findViewById(R.id.coupon_viewflipper)).getChildCount() == 0);
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		frag("coupon").findViewById(R.id.coupon_type_2).performClick();
		frag("coupon").findViewById(R.id.sort_up).performClick();
		retry("获取优惠券数据失败！");
		// Sorted low first now, so the order is the high-first order reversed.
		coupons("CP06", "CP01", "CP08", "CP02", "CP04", "CP03", "CP05");
		// a detail that can't load says why
		offline(true);
		tapRow(couponList(), 0);
		dialog("网络连接失败，请稍后重试！");
		offline(false);
		top().onBackPressed();
		settle();
		// the cards to take a coupon with, and my coupons
		tapRow(couponList(), 0);
		detail();
		offline(true);
		click(R.id.coupondetail_get);
		retry("查询银行卡失败，请稍后重试！");
		waitUntil(() -> "未绑定银行卡".equals(text(R.id.title)));
		top().onBackPressed();
		top(CouponDetail2Activity.class).onBackPressed();
		settle();
		frag("home").findViewById(R.id.right).performClick();
		offline(true);
		click(R.id.right_my_coupon);
		retry("获取数据失败，请稍后重试！");
		waitUntil(() -> "暂无未使用的优惠券".equals(text(R.id.mycoupon_no_coupon_description)));
	}
}
