package com.jalbenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalbenex.app.pay.*;
import com.jalbenex.app.start.MainActivity;
import com.jalbenex.app.start.QuanMinFuActivity;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Issue 9: the pay tab, bill queries, paying, one-key pay, history and the pushed message. */
public class PayJobsTest extends AppTestBase {

	// ---- jobs ----

	/** Job 1: the pay tab's grid from the server, "more", history, one-key pay and QuanMinFu. */
	@Test
	public void payTab() {
		login();
		click(R.id.main_bottom_2);
		GridView grid = frag("pay").findViewById(R.id.pay_grid);
		// The grid fills from the server, so the test waits for all four types before reading it.
		waitUntil(() -> rows(grid, "name").size() == 4);
		assertEquals(List.of("水费", "电费", "燃气费", "物业费"), rows(grid, "name"));
		assertEquals(View.GONE, frag("pay").findViewById(R.id.pay_onekey).getVisibility());
		tapRow(grid, "name", "物业费");
		top(PayWuYeActivity.class);
		assertEquals("阳光花园物业", ((AdapterView<?>) view(R.id.pay_danwei)).getItemAtPosition(0));
		click(R.id.left);
		tapRow(grid, "name", "水费");
		top(PayWaterActivity.class);
		assertEquals("水费", text(R.id.title));
		AdapterView<?> companies = view(R.id.pay_danwei);
		assertEquals(2, companies.getCount());
		assertEquals("北京城市排水集团", companies.getItemAtPosition(1));
		// Querying water here makes it a used type on the next login.
		query("10000001");
		click(R.id.left);
		click(R.id.left);
		// logged in again, the types the user used come first, then "more"
		relogin();
		waitUntil(() -> rows(grid, "name").size() == 2);
		assertEquals(List.of("水费", "更多服务"), rows(grid, "name"));
		tapRow(grid, "name", "更多服务");
		// "More" expands the grid back to every type.
		assertEquals(4, rows(grid, "name").size());
		frag("pay").findViewById(R.id.pay_public).performClick();
		settle();
		assertTrue(top(QuanMinFuActivity.class).getIntent().getStringExtra("url").contains("phone=13800138000"));
		top().finish();
		settle();
		frag("pay").findViewById(R.id.left).performClick();
		settle();
		AdapterView<?> types = top(PayQueryActivity.class).findViewById(R.id.payquery_item);
		// Four types, plus the "请选择" prompt at position 0.
		assertEquals(5, types.getCount());
		assertEquals("请选择", types.getItemAtPosition(0));
		click(R.id.left);
		frag("pay").findViewById(R.id.pay_onekey).performClick();
		top(PayOneKeyActivity.class);
		// The two water bills queried above: 45.20 + 38.60 = 83.80.
		assertEquals("￥83.80元", text(R.id.pay_onekeypay_amount));
	}


	/** Job 2: a utility account's arrears; an empty number gets its note; a logged-out user logs in and comes back. */
	@Test
	public void utilityQuery() {
		toMain();
		click(R.id.main_bottom_2);
		GridView grid = frag("pay").findViewById(R.id.pay_grid);
		waitUntil(() -> rows(grid, "name").size() == 4);
		tapRow(grid, "name", "水费");
		click(R.id.pay_next);
		// An empty number is refused before the login check.
		press(dialog("请输入正确的户号！"), AlertDialog.BUTTON_POSITIVE);
		type(R.id.pay_num, "10000001");
		click(R.id.pay_next);
		press(dialog("对不起，使用该功能请先登录！"), AlertDialog.BUTTON_POSITIVE);
		loginPrompted();
		top(PayWaterActivity.class);
		query("10000001");
		assertEquals("水费", text(R.id.title));
		assertEquals(List.of("水费[10000001] 45.20元 北京自来水集团 2026年09月", "水费[10000001] 38.60元 北京自来水集团 2026年10月"),
				rows(R.id.pay_list));
		assertEquals("确认缴费", text(R.id.pay_createbill));
		click(R.id.left);
		this.<Spinner>view(R.id.pay_danwei).setSelection(1);
		// Lets the posted selection callback run, so the query uses company 1.
		runFor(100);
		query("88000001");
		assertEquals(List.of("水费[88000001] 9.60元 北京城市排水集团 2026年10月"), rows(R.id.pay_list));
	}

	/** Job 3: property fees by building, unit and room, each checked. */
	@Test
	public void propertyQuery() {
		login();
		click(R.id.main_bottom_2);
		GridView grid = frag("pay").findViewById(R.id.pay_grid);
		waitUntil(() -> rows(grid, "name").size() == 4);
		tapRow(grid, "name", "物业费");
		top(PayWuYeActivity.class);
		// Building, unit and room are checked in that order; each note appears only once the
		// earlier fields are filled.
		click(R.id.pay_next);
		press(dialog("请输入正确的栋数！"), AlertDialog.BUTTON_POSITIVE);
		type(R.id.wuye_dong, "3");
		click(R.id.pay_next);
		press(dialog("请输入正确的单元！"), AlertDialog.BUTTON_POSITIVE);
		type(R.id.wuye_danyuan, "2");
		click(R.id.pay_next);
		press(dialog("请输入正确的房号！"), AlertDialog.BUTTON_POSITIVE);
		type(R.id.wuye_fanghao, "501");
		click(R.id.pay_next);
		top(PayQianfeiActivity.class);
		assertEquals("物业费", text(R.id.title));
		assertEquals(List.of("物业费[3-2-501] 300.00元 阳光花园物业 2026年07月", "物业费[3-2-501] 300.00元 阳光花园物业 2026年08月",
				"物业费[3-2-501] 300.00元 阳光花园物业 2026年09月"), rows(R.id.pay_list));
	}

	/** Job 4: choose (add) a card, a wrong card password gets the server's message, the right one settles the bills. */
	@Test
	public void payBill() {
		login();
		click(R.id.main_bottom_2);
		openWater("10000001");
		click(R.id.pay_createbill);
		chooseCard("6217000000000001", "135790");
		top(PayPayActivity.class);
		String order = text(R.id.pay_order);
		assertEquals("￥83.80元", text(R.id.pay_amount));
		// Only the first and last four digits are shown.
		assertEquals("6217 **** **** 0001", text(R.id.pay_bankcard));
		click(R.id.pay_pay_sure_onekey);
		enterPin(R.id.pay_pay_password, "000000");
		click(R.id.pay_pay_sure);
		waitUntil(() -> "缴费失败，银行卡密码错误！".equals(ShadowToast.getTextOfLatestToast()));
		// A refused password records no payment.
		assertEquals(0, server.payments().length());
		enterPin(R.id.pay_pay_password, "135790");
		click(R.id.pay_pay_sure);
		ViewFlipper flipper = view(R.id.pay_viewFlipper);
		// Child 2 of the flipper is the paid page.
		waitUntil(() -> flipper.getDisplayedChild() == 2);
		JSONObject paid = server.payments().optJSONObject(0);
		assertEquals(order, paid.optString("orderId"));
		// 83.80 yuan is sent as 8380 cents.
		assertEquals(8380, paid.optInt("amount"));
		assertEquals("6217000000000001", paid.optString("bankcard"));
		assertEquals(2, this.<AdapterView<?>>view(R.id.pay_payed_list).getCount());
		click(R.id.pay_payed_back);
		top(MainActivity.class);
	}

	/** Job 5: sign one-key pay from the arrears screen, see it signed, then cancel it. */
	@Test
	public void oneKeyAgreement() {
		login();
		click(R.id.main_bottom_2);
		openWater("10000001");
		click(R.id.pay_swith_title);
		// The switch turns the button into the start of signing instead of paying.
		assertEquals("开启免卡密支付", text(R.id.pay_createbill));
		click(R.id.pay_createbill);
		top(PayOneKeyProtocolActivity.class);
		click(R.id.pay_next);
		press(dialog("您未接受该协议！"), AlertDialog.BUTTON_POSITIVE);
		click(R.id.pay_swith_title);
		click(R.id.pay_next);
		sign("6217000000000001", "135790");
		top(PayOkActivity.class);
		click(R.id.pay_next);
		top(PayQianfeiActivity.class);
		assertEquals("关闭免卡密支付", text(R.id.pay_swith_title));
		// asked again, the server tells the account is signed
		click(R.id.left);
		click(R.id.pay_next);
		top(PayQianfeiActivity.class);
		assertEquals("关闭免卡密支付", text(R.id.pay_swith_title));
		click(R.id.pay_swith_title);
		click(R.id.pay_createbill);
		top(PayJieYueActivity.class);
		assertEquals("10000001", text(R.id.pay_jieyue_huhao));
		assertEquals("6217 **** **** 0001", text(R.id.pay_jieyue_bankcardNum));
		assertEquals("水费", text(R.id.pay_jieyue_transType));
		enterPin(R.id.pay_jieyue_pass, "135790");
		click(R.id.pay_jieyue_next);
		press(dialog("关闭免卡密支付成功！"), AlertDialog.BUTTON_POSITIVE);
		top(PayQianfeiActivity.class);
		assertEquals("开启免卡密支付", text(R.id.pay_swith_title));
		click(R.id.left);
		// Queried again after cancelling, the server has the account unsigned.
		click(R.id.pay_next);
		top(PayQianfeiActivity.class);
		assertEquals("开启免卡密支付", text(R.id.pay_swith_title));
	}

	/** Job 6: one-key pay of the user's arrears: selection and total, the signed ones paid, the others signed and paid. */
	@Test
	public void oneKeyPay() {
		login();
		click(R.id.main_bottom_2);
		openWater("10000001");
		acceptAgreement();
		// Water is signed and electricity is only queried, so one-key pay gets one signed row and
		// one unsigned row.
		sign("6217000000000001", "135790");
		click(R.id.pay_next);
		click(R.id.left);
		click(R.id.left);
		tapRow(frag("pay").findViewById(R.id.pay_grid), "name", "电费");
		query("20000001");
		click(R.id.left);
		click(R.id.left);
		relogin();
		waitUntil(() -> frag("pay").findViewById(R.id.pay_onekey).getVisibility() == View.VISIBLE);
		frag("pay").findViewById(R.id.pay_onekey).performClick();
		settle();
		top(PayOneKeyActivity.class);
		assertEquals(List.of("水费[10000001] 阳光花园 ￥83.80元 已签约免卡密", "电费[20000001] 阳光花园 ￥120.35元"),
				rows(R.id.pay_onekeypay_list));
		// 83.80 + 120.35 = 204.15. Deselecting the second row drops the total to 83.80, and
		// selecting it again restores 204.15.
		assertEquals("￥204.15元", text(R.id.pay_onekeypay_amount));
		ListView list = view(R.id.pay_onekeypay_list);
		waitUntil(() -> list.getChildCount() == 2);
		list.getChildAt(1).performClick();
		waitUntil(() -> text(R.id.pay_onekeypay_amount).equals("￥83.80元"));
		list.getChildAt(1).performClick();
		waitUntil(() -> text(R.id.pay_onekeypay_amount).equals("￥204.15元"));
		click(R.id.pay_onekeypay_next);
		top(PayOneKeyResultActivity.class);
		assertEquals(List.of("水费[10000001] 阳光花园 ￥83.80元"), rows(R.id.pay_onekeypayresult_list));
		assertEquals(List.of("电费[20000001] 阳光花园 ￥120.35元"), rows(R.id.pay_onekeypayresult_list2));
		// Only the signed water bill is paid at once; electricity waits on the second result
		// screen for signing.
		assertEquals(1, server.payments().length());
		assertEquals("10000001", server.payments().optJSONObject(0).optString("userNumber"));
		click(R.id.pay_onekeypayresult_go);
		top(PayOneKeyResult2Activity.class);
		click(R.id.pay_onekeypayresult_switchtitle);
		click(R.id.pay_onekeypayresult_go);
		top(PayOneKeyProtocolActivity.class);
		click(R.id.pay_swith_title);
		click(R.id.pay_next);
		sign("6217000000000001", "135790");
		top(PayOneKeyResult2Activity.class);
		assertEquals("一键缴费", text(R.id.pay_onekeypayresult_go));
		click(R.id.pay_onekeypayresult_go);
		top(MainActivity.class);
		assertEquals("缴费成功！", ShadowToast.getTextOfLatestToast());
		JSONObject paid = server.payments().optJSONObject(1);
		assertEquals("20000001", paid.optString("userNumber"));
		// 120.35 yuan in cents.
		assertEquals(12035, paid.optInt("amount"));
		assertEquals("6217000000000001", paid.optString("bankcard"));
	}

	/** Job 7: payment history by type and date range. */
	@Test
	public void payHistory() {
		login();
		click(R.id.main_bottom_2);
		openWater("10000001");
		payByCard("6228480000000001", "123456");
		frag("pay").findViewById(R.id.left).performClick();
		settle();
		top(PayQueryActivity.class);
		Calendar today = Calendar.getInstance(), yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		// Start today and end yesterday: a start after the end is refused.
		pick(R.id.payquery_starttime, today);
		pick(R.id.payquery_endtime, yesterday);
		click(R.id.payquery_next);
		press(dialog("查询起始时间不能大于结束时间！"), AlertDialog.BUTTON_POSITIVE);
		pick(R.id.payquery_endtime, today);
		Spinner types = view(R.id.payquery_item);
		types.setSelection(1);
		runFor(100);
		click(R.id.payquery_next);
		top(PayQueryResultActivity.class);
		// payTime is whatever the stub recorded, so the expected row takes it from there.
		String time = server.payments().optJSONObject(0).optString("payTime");
		assertEquals(List.of("水费[10000001] ￥83.80元 北京自来水集团 " + time + " 用水15吨 用水13吨"), rows(R.id.queryresult_list));
		click(R.id.left);
		types.setSelection(2);
		runFor(100);
		click(R.id.payquery_next);
		top(PayQueryResultActivity.class);
		// With no electricity payment, the note shows and the list hides.
		assertEquals(View.VISIBLE, view(R.id.queryresult_note).getVisibility());
		assertEquals(View.GONE, view(R.id.queryresult_list).getVisibility());
	}

	/** Job 8: the server's message after a payment, fetched and acknowledged by the push poll, shown by its notification. */
	@Test
	public void pushedMessage() throws Exception {
		login();
		click(R.id.main_bottom_2);
		openWater("10000001");
		payByCard("6228480000000001", "123456");
		String id = GlobalDataHelper.getInstance().getString("customerId");
		// The message waits on the server until the poll fetches it.
		assertEquals(1, server.pushMessages(id).length());
		ShadowNotificationManager notes = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
		waitUntil(() -> notes.getNotification(17) != null);
		// The fetch acknowledges it: the server's queue is empty and the note flag is 1.
		assertEquals(0, server.pushMessages(id).length());
		assertEquals(1, GlobalDataHelper.getInstance().getLong("note"));
		String first = "您的北京自来水集团账单(户号10000001)已缴费83.80元";
		assertEquals(first, shadowOf(notes.getNotification(17)).getContentText().toString());
		// the next payment's message takes the notification's place, and its tap shows that message
		tapRow(frag("pay").findViewById(R.id.pay_grid), "name", "电费");
		query("20000001");
		payByCard("6228480000000001", "123456");
		waitUntil(() -> !first.equals(shadowOf(notes.getNotification(17)).getContentText().toString()));
		Notification note = notes.getNotification(17);
		String content = shadowOf(note).getContentText().toString();
		assertTrue(content, content.contains("户号20000001"));
		note.contentIntent.send();
		settle();
		top(PayMsgActivity.class);
		assertEquals("新消息", text(R.id.title));
		assertEquals("缴费成功", text(R.id.msg_title));
		assertEquals(content, text(R.id.msg_msg));
	}

	// ---- rules and error paths ----

	/** The arrears screen without arrears: a failed query and its retry, signing (transId and number handed on), closing it. */
	@Test
	public void noArrearsSignRules() {
		login();
		click(R.id.main_bottom_2);
		tapRow(frag("pay").findViewById(R.id.pay_grid), "name", "水费");
		type(R.id.pay_num, "99999999");
		click(R.id.pay_next);
		String failed = "查询失败，是否重试?错误码：1 错误信息：未查询到该户号，请核对后重试！";
		// Yes retries and fails again; no closes the note and leaves the number field free for the
		// next query.
		press(dialog(failed), AlertDialog.BUTTON_POSITIVE);
		press(dialog(failed), AlertDialog.BUTTON_NEGATIVE);
		query("10000003");
		// Child 0 is the no-arrears page, where the button only goes on to signing.
		assertEquals(0, this.<ViewFlipper>view(R.id.pay_qianfeiViewflipper).getDisplayedChild());
		assertEquals("下一步", text(R.id.pay_createbill));
		assertEquals("开启免卡密支付", text(R.id.pay_swith_title));
		click(R.id.pay_createbill);
		press(dialog("您未选择开启免卡密支付！"), AlertDialog.BUTTON_POSITIVE);
		acceptAgreement();
		sign("6217000000000001", "135790");
		click(R.id.pay_next);
		top(PayQianfeiActivity.class);
		assertEquals("关闭免卡密支付", text(R.id.pay_swith_title));
		click(R.id.left);
		query("10000003");
		assertEquals("关闭免卡密支付", text(R.id.pay_swith_title));
		click(R.id.pay_createbill);
		// Once signed, the button refuses until the switch is turned to close.
		press(dialog("您未选择关闭免卡密支付！"), AlertDialog.BUTTON_POSITIVE);
		click(R.id.pay_swith_title);
		click(R.id.pay_createbill);
		// Closing asks for confirmation, then returns to the query screen with a toast.
		press(dialog("您确定要关闭免卡密支付？"), AlertDialog.BUTTON_POSITIVE);
		top(PayWaterActivity.class);
		assertEquals("关闭免卡密支付成功！", ShadowToast.getTextOfLatestToast());
		query("10000003");
		assertEquals("开启免卡密支付", text(R.id.pay_swith_title));
	}

	/** The card password: the shuffled keypad, its checks on each screen and the server's answer; a signed account pays without it. */
	@Test
	public void passwordRules() {
		login();
		click(R.id.main_bottom_2);
		openWater("10000001");
		acceptAgreement();
		chooseCard("6217000000000001", "135790");
		view(R.id.choosebancard_pass).performClick();
		settle();
		top(PayPasswordActivity.class);
		List<String> digits = new ArrayList<>();
		for (int id : KEYS)
			digits.add(text(id));
		digits.sort(null);
		// Sorted, the labels are exactly 0 to 9: the keypad is shuffled but shows each digit once.
		assertEquals(List.of("0", "1", "2", "3", "4", "5", "6", "7", "8", "9"), digits);
		for (int id : KEYS)
			click(id);
		// Ten presses leave six digits, so input stops at six.
		assertEquals(6, text(R.id.num_num).length());
		String typed = text(R.id.num_num);
		click(R.id.num_del);
		assertEquals(typed.substring(0, 5), text(R.id.num_num));
		click(R.id.num_ok);
		top(PayChooseBankCardActivity.class);
		click(R.id.choosebancard_passOk);
		// The five digits left after the delete are refused on the screen.
		assertEquals("请输入正确的密码！", ShadowToast.getTextOfLatestToast());
		enterPin(R.id.choosebancard_pass, "000000");
		click(R.id.choosebancard_passOk);
		// A wrong six-digit password reaches the server and shows its message.
		waitUntil(() -> "开通失败，银行卡密码错误！".equals(ShadowToast.getTextOfLatestToast()));
		enterPin(R.id.choosebancard_pass, "135790");
		click(R.id.choosebancard_passOk);
		top(PayOkActivity.class);
		click(R.id.pay_next);
		click(R.id.pay_swith_title);
		click(R.id.pay_createbill);
		top(PayJieYueActivity.class);
		// Five digits are refused here too, and six wrong ones get the server's answer.
		enterPin(R.id.pay_jieyue_pass, "13579");
		click(R.id.pay_jieyue_next);
		assertEquals("请输入正确的密码！", ShadowToast.getTextOfLatestToast());
		enterPin(R.id.pay_jieyue_pass, "000000");
		click(R.id.pay_jieyue_next);
		press(dialog("银行卡密码错误！"), AlertDialog.BUTTON_POSITIVE);
		click(R.id.left);
		// signed, the switch left off: paid without the card password
		click(R.id.pay_swith_title);
		click(R.id.pay_createbill);
		top(PayPayActivity.class);
		// Signed with the switch left off, paying goes straight to the paid page with no password
		// and no progress dialog.
		assertEquals(2, this.<ViewFlipper>view(R.id.pay_viewFlipper).getDisplayedChild());
		assertFalse(progressShowing());
		assertEquals(8380, server.payments().optJSONObject(0).optInt("amount"));
		assertEquals("6217000000000001", server.payments().optJSONObject(0).optString("bankcard"));
		click(R.id.pay_payed_back);
		tapRow(frag("pay").findViewById(R.id.pay_grid), "name", "电费");
		query("20000001");
		click(R.id.pay_createbill);
		// The card added earlier is already listed, so nothing is added.
		chooseCard(null, null);
		top(PayPayActivity.class);
		click(R.id.pay_pay_sure_onekey);
		click(R.id.pay_pay_sure);
		press(dialog("请输入银行卡密码！"), AlertDialog.BUTTON_POSITIVE);
		enterPin(R.id.pay_pay_password, "13579");
		click(R.id.pay_pay_sure);
		press(dialog("请输入正确的银行卡密码！"), AlertDialog.BUTTON_POSITIVE);
		// Both refused attempts left the one earlier payment as the only one.
		assertEquals(1, server.payments().length());
	}

	/** The push poll: after a receipt the next poll waits the server's period, at least 60 s, plus 10 s. */
	@Test
	public void pushPeriods() throws Exception {
		// a server asking for a poll every 30 s
		server.stop();
		Path data = Files.createTempFile("data", ".json");
		// Inserts pushPeriod as the first key of the top object; the file must start with an
		// object that holds other keys, or the trailing comma breaks it.
		Files.writeString(data, Files.readString(Path.of("stubs/server/data.json")).replaceFirst("\\{", "{\"pushPeriod\": 30,"));
		// Started on a temporary copy, so the shared data file stays unchanged for the other
		// tests.
		server = StubServer.start(18080, data.toString());
		login();
		click(R.id.main_bottom_2);
		openWater("10000001");
		payByCard("6228480000000001", "123456");
		ShadowNotificationManager notes = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
		waitUntil(() -> notes.getNotification(17) != null);
		long shown = SystemClock.uptimeMillis();
		GlobalDataHelper cache = GlobalDataHelper.getInstance();
		assertEquals("1", cache.getString("note"));
		// The 30 s asked is raised to 60 s, plus 10 s, so the next poll is due 70 s after the
		// receipt and at 69.9 s the flag is still 1.
		runFor(69900);
		assertEquals("1", cache.getString("note"));
		waitUntil(() -> "0".equals(cache.getString("note")));
		assertTrue(SystemClock.uptimeMillis() - shown < 75000);
	}

	/** One-key pay: totals of the selected rows, select-all from its title, none selected gets a note, rows scrolled out and back keep their selection. */
	@Test
	public void oneKeyTotals() {
		JSONArray rows = new JSONArray();
		for (int i = 0; i < 20; i++)
			rows.put(new JSONObject().put("orderId", "D" + i).put("amount", 1001 * (i + 1)).put("isSign", "0").put("transType", "2")
					.put("userNumber", "2000000" + i).put("communityName", "阳光花园"));
		Bundle extras = new Bundle();
		extras.putString("qianfeiData", rows.toString());
		open("pay_onekeypaylist", extras);
		CheckBox all = view(R.id.pay_onekeypay_swith);
		assertTrue(all.isChecked());
		assertEquals("￥2102.10元", text(R.id.pay_onekeypay_amount));
		click(R.id.pay_onekeypay_swith_title);
		assertFalse(all.isChecked());
		assertEquals("￥0.00元", text(R.id.pay_onekeypay_amount));
		// nothing selected: next gives a note and the list stays
		click(R.id.pay_onekeypay_next);
		press(dialog("您未选择缴费项目！"), AlertDialog.BUTTON_POSITIVE);
		assertTrue(top() instanceof PayOneKeyActivity);
		click(R.id.pay_onekeypay_swith_title);
		assertTrue(all.isChecked());
		assertEquals("￥2102.10元", text(R.id.pay_onekeypay_amount));
		ListView list = view(R.id.pay_onekeypay_list);
		waitUntil(() -> list.getChildCount() > 0);
		// Fewer children than rows means views are recycled, which the scrolling below exercises.
		assertTrue(list.getChildCount() < 20);
		// the rows' checkboxes carry the row index as their id
		CheckBox first = (CheckBox) ((ViewGroup) list.getChildAt(0)).getChildAt(0);
		first.performClick();
		assertFalse(all.isChecked());
		// Dropping row 0's 10.01 leaves 2092.09.
		assertEquals("￥2092.09元", text(R.id.pay_onekeypay_amount));
		// Scrolls to the last row and back to the very top, so row 0's view is rebuilt from
		// recycled ones.
		while (list.getLastVisiblePosition() < 19)
			list.scrollListBy(50);
		while (list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < 0)
			list.scrollListBy(-50);
		assertFalse(((CheckBox) ((ViewGroup) list.getChildAt(0)).getChildAt(0)).isChecked());
		assertEquals("￥2092.09元", text(R.id.pay_onekeypay_amount));
		click(R.id.pay_onekeypay_next);
		// No row is signed, so all 19 selected rows go to the second result screen.
		assertEquals(19, top(PayOneKeyResult2Activity.class).<ListView>findViewById(R.id.pay_onekeypayresult_list).getCount());
	}

	// ---- helpers ----

	/** Logs out and in again from the side menu, back on the pay tab. */
	private void relogin() {
		logout();
		login(PHONE, "123456");
		click(R.id.main_bottom_2);
	}

	/** On the utility query screen: the account number, next, and the arrears screen. */
	private PayQianfeiActivity query(String number) {
		type(R.id.pay_num, number);
		click(R.id.pay_next);
		return top(PayQianfeiActivity.class);
	}

	/** From the pay tab: the water query screen and the account's arrears. */
	private PayQianfeiActivity openWater(String number) {
		GridView grid = frag("pay").findViewById(R.id.pay_grid);
		waitUntil(() -> rows(grid, "name").contains("水费"));
		tapRow(grid, "name", "水费");
		top(PayWaterActivity.class);
		return query(number);
	}

	/** On the card screen: picks the first card, adding this one first when there is none (pin null: the card asks none). */
	private void chooseCard(String number, String pin) {
		top(PayChooseBankCardActivity.class);
		AdapterView<?> cards = view(R.id.bankcardlist);
		// The note filling in marks that the card list has loaded; a null adapter then means there
		// is no card.
		waitUntil(() -> text(R.id.note).length() > 0);
		if (cards.getAdapter() == null) {
			assertEquals("没有银行卡，请添加！", text(R.id.note));
			click(R.id.choosebankcard_addbankCard);
			addCard(number, pin);
		}
		waitUntil(() -> cards.getAdapter() != null && cards.getCount() > 0);
		tapRow(cards, 0);
	}

	/** On the arrears screen: asks for one-key pay, accepts the agreement and goes on to the card choice. */
	private void acceptAgreement() {
		click(R.id.pay_swith_title);
		click(R.id.pay_createbill);
		top(PayOneKeyProtocolActivity.class);
		click(R.id.pay_swith_title);
		click(R.id.pay_next);
	}

	/** On the card screen in signing mode: picks (adds) the card, enters its password and signs. */
	private void sign(String number, String pin) {
		chooseCard(number, pin);
		enterPin(R.id.choosebancard_pass, pin);
		click(R.id.choosebancard_passOk);
		waitUntil(() -> !(top() instanceof PayChooseBankCardActivity));
	}

	/** On the arrears screen: pays its bills with the card (added without a password) and this password. */
	private void payByCard(String number, String pin) {
		click(R.id.pay_createbill);
		// The card is added without a password; pin is the one typed at payment.
		chooseCard(number, null);
		top(PayPayActivity.class);
		click(R.id.pay_pay_sure_onekey);
		enterPin(R.id.pay_pay_password, pin);
		click(R.id.pay_pay_sure);
		ViewFlipper flipper = view(R.id.pay_viewFlipper);
		waitUntil(() -> flipper.getDisplayedChild() == 2);
		click(R.id.pay_payed_back);
		top(MainActivity.class);
	}

	/** Picks the date on the picker the button opens; the button shows it. */
	private void pick(int button, Calendar day) {
		pickDate(button, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		// Calendar months start at zero, so one is added; the button shows no leading zeros.
		String shown = day.get(Calendar.YEAR) + "年" + (day.get(Calendar.MONTH) + 1) + "月" + day.get(Calendar.DAY_OF_MONTH) + "日";
		waitUntil(() -> text(button).equals(shown));
	}

	/** Each row of a list as its shown texts joined by spaces. */
	private List<String> rows(int id) {
		AdapterView<?> list = view(id);
		List<String> r = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			StringBuilder sb = new StringBuilder();
			// Each row is built fresh with getView, so rows off screen count too; hidden and empty
			// texts are left out.
			for (TextView t : all(list.getAdapter().getView(i, null, list), TextView.class, t -> t.getVisibility() == View.VISIBLE))
				if (t.getText().length() > 0)
					sb.append(sb.length() == 0 ? "" : " ").append(t.getText());
			r.add(sb.toString());
		}
		return r;
	}
}
