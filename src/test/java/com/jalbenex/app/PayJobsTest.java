package com.jalbenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.jalbenex.app.login.LoginActivity;
import com.jalbenex.app.pay.*;
import com.jalbenex.app.start.MainActivity;
import com.jalbenex.app.start.QuanMinFuActivity;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.json.JSONObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Issue 9: the pay tab, bill queries, paying, one-key pay, history and the pushed message. */
public class PayJobsTest extends AppTestBase {

	// ---- jobs ----

	/** Job 1: the pay tab's grid from the server, "more", history, one-key pay and QuanMinFu. */
	@Test
	public void payTab() {
		login();
		GridView grid = tab(R.id.pay_grid);
		waitUntil(() -> names(grid).size() == 4);
		assertEquals(List.of("水费", "电费", "燃气费", "物业费"), names(grid));
		assertEquals(View.GONE, tab(R.id.pay_onekey).getVisibility());
		tap(grid, "物业费");
		top(PayWuYeActivity.class);
		assertEquals("阳光花园物业", ((AdapterView<?>) view(R.id.pay_danwei)).getItemAtPosition(0));
		click(R.id.left);
		tap(grid, "水费");
		top(PayWaterActivity.class);
		assertEquals("水费", this.<TextView>view(R.id.title).getText().toString());
		AdapterView<?> companies = view(R.id.pay_danwei);
		assertEquals(2, companies.getCount());
		assertEquals("北京城市排水集团", companies.getItemAtPosition(1));
		query("10000001");
		click(R.id.left);
		click(R.id.left);
		// logged in again, the types the user used come first, then "more"
		relogin();
		waitUntil(() -> names(grid).size() == 2);
		assertEquals(List.of("水费", "更多服务"), names(grid));
		tap(grid, "更多服务");
		assertEquals(4, names(grid).size());
		tab(R.id.pay_public).performClick();
		settle();
		assertTrue(top(QuanMinFuActivity.class).getIntent().getStringExtra("url").contains("phone=13800138000"));
		top().finish();
		settle();
		tab(R.id.left).performClick();
		settle();
		AdapterView<?> types = top(PayQueryActivity.class).findViewById(R.id.payquery_item);
		assertEquals(5, types.getCount());
		assertEquals("请选择", types.getItemAtPosition(0));
		click(R.id.left);
		tab(R.id.pay_onekey).performClick();
		top(PayOneKeyActivity.class);
		assertEquals("￥83.80元", this.<TextView>view(R.id.pay_onekeypay_amount).getText().toString());
	}

	// ---- helpers ----

	/** The community stored as the app stores it once chosen, the app from its launcher, then login from the side menu. */
	private void login() {
		AppHelper.saveCityData("北京", "C01", "阳光花园");
		launch();
		top(MainActivity.class);
		click(R.id.right_login);
		logIn();
		top(MainActivity.class);
		click(R.id.main_bottom_2);
	}

	private void logIn() {
		top(LoginActivity.class);
		type(R.id.login_tel, "13800138000");
		type(R.id.login_pwd, "123456");
		click(R.id.login_login);
		waitUntil(() -> !(top() instanceof LoginActivity));
	}

	/** Logs out and in again from the side menu. */
	private void relogin() {
		click(R.id.right_exit);
		press(dialog("您确定要退出登录？"), AlertDialog.BUTTON_POSITIVE);
		click(R.id.right_login);
		logIn();
		top(MainActivity.class);
		click(R.id.main_bottom_2);
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T tab(int id) {
		return (T) ((FragmentActivity) top(MainActivity.class)).getSupportFragmentManager().findFragmentByTag("pay").getView()
				.findViewById(id);
	}

	private static List<String> names(AdapterView<?> grid) {
		List<String> r = new ArrayList<>();
		for (int i = 0; grid.getAdapter() != null && i < grid.getCount(); i++)
			r.add(((JSONObject) grid.getItemAtPosition(i)).optString("name"));
		return r;
	}

	private void tap(AdapterView<?> list, String name) {
		int i = names(list).indexOf(name);
		assertTrue(name, i >= 0);
		list.performItemClick(null, i, i);
		settle();
	}

	/** On the utility query screen: the account number, next, and the arrears screen. */
	private PayQianfeiActivity query(String number) {
		type(R.id.pay_num, number);
		click(R.id.pay_next);
		return top(PayQianfeiActivity.class);
	}

	private String text(int id) {
		return this.<TextView>view(id).getText().toString();
	}

	private String customerId() {
		return GlobalDataHelper.getInstance().getString("customerId");
	}
}
