package com.jalbenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbenex.app.coupon.CouponDetail2Activity;
import com.jalbenex.app.start.MainActivity;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.util.CommHelper;
import com.torterio.androidcore.util.ZJEncryptionUtil;
import com.torterio.androidcore.views.SildeMenu;

import org.junit.Test;

/** Issue 8: home, notices, community services and coupons, as a user runs them. */
public class HomeCouponJobsTest extends AppTestBase {

	static final String PHONE = "13800138000";

	/** The rows the app keeps after a community was chosen (and a login, when logged). */
	MainActivity main(boolean logged) {
		AppHelper.saveCityData("北京", "C01", "阳光花园");
		if (logged)
			AppHelper.saveLoginData(PHONE, ZJEncryptionUtil.encrypt("123456", PHONE), PHONE);
		launch();
		MainActivity m = top(MainActivity.class);
		waitUntil(() -> text(frag("home"), R.id.title).length() > 0);
		return m;
	}

	View frag(String tag) {
		Fragment f = ((MainActivity) top()).getSupportFragmentManager().findFragmentByTag(tag);
		return f.getView();
	}

	String text(int id) {
		return this.<TextView>view(id).getText().toString();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The view under root whose tag is this position (banner and strip pages tag their items so). */
	static View tagged(View root, int position) {
		if (Integer.valueOf(position).equals(root.getTag()))
			return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View v = tagged(((ViewGroup) root).getChildAt(i), position);
			if (v != null)
				return v;
		}
		return null;
	}

	boolean shown(String tag) {
		return !((MainActivity) top()).getSupportFragmentManager().findFragmentByTag(tag).isHidden();
	}

	/** Taps v and waits until the tab of this tag alone shows. */
	void tab(View v, String tag) {
		v.performClick();
		waitUntil(() -> shown(tag) && shown("home") == tag.equals("home") && shown("coupon") == tag.equals("coupon")
				&& shown("pay") == tag.equals("pay"));
	}

	/** Runs for ms, drawing the screen as frames do (a scroll animates while drawn). */
	void drawFor(long ms) {
		long until = SystemClock.uptimeMillis() + ms;
		Canvas c = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		waitUntil(() -> {
			top().getWindow().getDecorView().draw(c);
			return SystemClock.uptimeMillis() >= until;
		});
	}

	@Test
	public void home() {
		MainActivity m = main(false);
		View home = frag("home");
		assertEquals("阳光花园", text(home, R.id.title));
		// the banner: the community's two ads and the city's one, moving on by itself every 8 s
		ViewPager ads = home.findViewById(R.id.home_ad_bulletin).findViewById(R.id.start_viewpager);
		assertEquals(3, ads.getAdapter().getCount());
		assertEquals(0, ads.getCurrentItem());
		runFor(8100);
		assertEquals(1, ads.getCurrentItem());
		// the coupon strip: the city's home-page coupons; tapping one opens its detail
		View strip = home.findViewById(R.id.home_ad_coupon);
		tagged(strip, 2).performClick();
		settle();
		top(CouponDetail2Activity.class);
		waitUntil(() -> top().findViewById(R.id.coupondetail_name) != null);
		assertEquals("电影票立减15元", text(R.id.coupondetail_name));
		top().onBackPressed();
		settle();
		assertTrue(top() == m);
		// the banner's first ad carries a coupon
		tagged(ads, 0).performClick();
		settle();
		waitUntil(() -> top() instanceof CouponDetail2Activity && top().findViewById(R.id.coupondetail_name) != null);
		assertEquals("便利店满30减10元", text(R.id.coupondetail_name));
		top().onBackPressed();
		settle();
		// one step per period, also after coming back
		runFor(8100);
		assertEquals(2, ads.getCurrentItem());
		runFor(8100);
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
		assertEquals(CommHelper.dip2px(m, 240), menu.getScrollX());
		home.findViewById(R.id.right).performClick();
		drawFor(1000);
		assertEquals(1, menu.getShowIndex());
		assertEquals(0, menu.getScrollX());
	}
}
