package com.jalbenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbenex.app.card.AddCardActivity;
import com.jalbenex.app.card.MoreCouponActivity;
import com.jalbenex.app.card.MyCardActivity;
import com.jalbenex.app.coupon.ChooseBankCardActivity;
import com.jalbenex.app.coupon.CouponDetail2Activity;
import com.jalbenex.app.start.MainActivity;
import com.jalbenex.app.widget.RefreshListView;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.json.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stub.server.StubServer;

/** Issue 10: My cards, deleting and adding a card, all coupons of one card. */
public class CardJobsTest extends AppTestBase {

	/**
	 * CGNB starts with 621700, the BIN the add-card screen treats as needing the card's password.
	 * OTHER is another bank's card that needs none. Both end in 0001, so either shows as "****
	 * **** 0001".
	 */
	private static final String CGNB = "6217000000000001", OTHER = "6228480000000001";

	@Test
	public void myCardsShowCardsWithTheirCoupons() {
		login();
		myCards();
		assertEquals(View.GONE, view(R.id.mycard_list).getVisibility()); // empty state: no list, the add button stays
		assertEquals(View.VISIBLE, view(R.id.mycard_add).getVisibility());
		click(R.id.mycard_add);
		addMyCard(OTHER, null);
		top(MyCardActivity.class).onBackPressed();
		settle();
		for (String id : new String[] { "CP02", "CP04", "CP06" })
			takeCoupon(id);
		myCards();
		ExpandableListView list = view(R.id.mycard_list);
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		shown("中国农业银行(0001)");
		shown("6228 **** **** 0001");
		assertEquals(View.VISIBLE, view(R.id.mycard_0_flag).getVisibility());
		clickRow(list, 0); // expands the card
		assertTrue(list.isGroupExpanded(0));
		shown("蛋糕8折券");
		shown("电影票立减15元");
		shown("已领取1张");
		shown("有效期至：2030-12-31");
		shown("更多优惠券"); // a third coupon
		click(find("蛋糕8折券"));
		top(CouponDetail2Activity.class);
		shown("味多美全场8折");
		assertEquals(View.GONE, view(R.id.coupondetail_get).getVisibility());
	}

	@Test
	public void deleteCardFromMyCards() {
		login();
		myCards();
		click(R.id.mycard_add);
		addMyCard(OTHER, null);
		ExpandableListView list = view(R.id.mycard_list);
		shown("中国农业银行(0001)");
		click(R.id.right); // delete mode
		clickRow(list, 0);
		press(dialog("您确定要删除此银行卡?"), AlertDialog.BUTTON_POSITIVE);
		dialog("删除银行卡成功！");
		waitUntil(() -> find("中国农业银行(0001)") == null);
		assertEquals(0, list.getExpandableListAdapter().getGroupCount());
		top().onBackPressed(); // leaves delete mode
		top().onBackPressed();
		settle();
		myCards(); // the server no longer has it
		assertEquals(View.GONE, view(R.id.mycard_list).getVisibility());
	}

	@Test
	public void addCardThatNeedsItsPassword() {
		login();
		myCards();
		click(R.id.mycard_add);
		top(AddCardActivity.class);
		// Password-field visibility depends on the BIN list, so typing a number before the list is
		// cached would hide the field even for CGNB.
		waitUntil(() -> GlobalDataHelper.getInstance().getJSONArray("bin") != null);
		type(R.id.addbankcard_input, "621700");
		assertEquals(View.VISIBLE, view(R.id.addbankcard_pass).getVisibility()); // the bank's own BIN
		addMyCard(CGNB, "135790");
		shown("青禾金融(0001)");
		shown("6217 **** **** 0001");
	}

	@Test
	public void allCouponsOfOneCard() {
		login();
		myCards();
		click(R.id.mycard_add);
		addMyCard(CGNB, "135790");
		top(MyCardActivity.class).onBackPressed();
		settle();
		for (String id : new String[] { "CP01", "CP02", "CP03", "CP05" })
			takeCoupon(id);
		myCards();
		clickRow(view(R.id.mycard_list), 0);
		click(shown("更多优惠券"));
		top(MoreCouponActivity.class);
		shown("烤鸭套餐立减50元"); // the 3rd coupon, beyond the two My cards shows
		// The list is found by type. Its adapter is wrapped by HeaderViewListAdapter because of
		// the pull-to-refresh header, so the wrapped count is the data rows alone: 4 coupons.
		RefreshListView list = all(top().getWindow().getDecorView(), RefreshListView.class, v -> true).get(0);
		assertEquals(4, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
		assertEquals(0, list.getFooterViewsCount()); // one page holds them all: no "load more"
		shown("1张");
		clickRow(list, 2); // the 3rd row after the pull-to-refresh header
		top(CouponDetail2Activity.class);
		shown("全聚德双人套餐");
		assertEquals(View.GONE, view(R.id.coupondetail_get).getVisibility());
	}

	@Test
	public void addCardChecksItsFieldsInOrder() {
		login();
		myCards();
		click(R.id.mycard_add);
		top(AddCardActivity.class);
		// Without the cached BIN list, the password check would not apply to CGNB and the toast
		// order would differ.
		waitUntil(() -> GlobalDataHelper.getInstance().getJSONArray("bin") != null);
		click(R.id.addbankcard_go);
		toast("请输入银行卡号！");
		type(R.id.addbankcard_input, "621700000000001");
		click(R.id.addbankcard_go);
		toast("请输入正确的银行卡号！");
		type(R.id.addbankcard_input, CGNB);
		click(R.id.addbankcard_go);
		toast("请输入证件号码！");
		type(R.id.addbankcard_IdNum, "110101199001011234");
		click(R.id.addbankcard_go);
		toast("请输入证件姓名！");
		type(R.id.addbankcard_IdName, "张三");
		click(R.id.addbankcard_go);
		// Checks run in a fixed order: number empty, number invalid (15 digits), ID number, ID
		// name, then a password for a BIN that asks for one. A 3-digit password fails like an
		// empty one.
		toast("请输入正确的密码！"); // the card's BIN asks for its password
		enterPin(R.id.addbankcard_pass, "135");
		click(R.id.addbankcard_go);
		toast("请输入正确的密码！");
		// Switching to a BIN that needs no password hides the field and clears what was typed
		// there.
		type(R.id.addbankcard_input, OTHER); // another bank: no password, and the short one is dropped
		assertEquals(View.INVISIBLE, view(R.id.addbankcard_pass).getVisibility());
		assertEquals("", this.<TextView>view(R.id.addbankcard_pass).getText().toString());
		// A number whose BIN is on no known bank is refused in a dialog rather than a toast.
		type(R.id.addbankcard_input, "9999990000000001");
		click(R.id.addbankcard_go);
		press(dialog("暂不支持该银行卡！"), AlertDialog.BUTTON_POSITIVE);
		type(R.id.addbankcard_input, OTHER);
		click(R.id.addbankcard_go);
		press(dialog("添加银行卡成功!"), AlertDialog.BUTTON_POSITIVE);
		top(MyCardActivity.class);
		click(R.id.mycard_add);
		top(AddCardActivity.class);
		// Field order doesn't matter. Binding a card already on the account ends in a dialog.
		type(R.id.addbankcard_input, OTHER);
		type(R.id.addbankcard_IdName, "张三");
		type(R.id.addbankcard_IdNum, "110101199001011234");
		click(R.id.addbankcard_go);
		dialog("该银行卡已绑定！");
	}

	@Test
	public void deleteModeAsksFirstAndWarnsOfCoupons() {
		login();
		myCards();
		click(R.id.mycard_add);
		addMyCard(OTHER, null);
		top(MyCardActivity.class).onBackPressed();
		settle();
		takeCoupon("CP02");
		myCards();
		ExpandableListView list = view(R.id.mycard_list);
		clickRow(list, 0);
		shown("蛋糕8折券");
		click(R.id.right); // delete mode closes the open card
		assertFalse(list.isGroupExpanded(0));
		clickRow(list, 0);
		assertFalse(list.isGroupExpanded(0));
		press(dialog("该银行卡下存在优惠券，删除银行卡会删除该银行卡下所有优惠券，确定删除？"), AlertDialog.BUTTON_NEGATIVE);
		click(R.id.left); // leaves delete mode, stays on the screen
		clickRow(list, 0);
		assertTrue(list.isGroupExpanded(0));
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		click(R.id.left);
		assertTrue(top() instanceof MainActivity);
	}

	@Test
	public void failedCardRequests() {
		login();
		myCards();
		click(R.id.mycard_add);
		addMyCard(OTHER, null);
		ExpandableListView list = view(R.id.mycard_list);
		// The bind id has to be read while the server still runs, so the more-coupons screen can
		// be opened directly afterwards.
		String bcBindId = ((JSONObject) list.getExpandableListAdapter().getGroup(0)).optString("bcBindId");
		server.stop();
		click(R.id.right);
		clickRow(list, 0);
		press(dialog("您确定要删除此银行卡?"), AlertDialog.BUTTON_POSITIVE);
		press(dialog("网络连接失败，请稍后重试！"), AlertDialog.BUTTON_POSITIVE);
		// A failed delete leaves the list as it was.
		assertEquals(1, list.getExpandableListAdapter().getGroupCount()); // the card stays
		top().onBackPressed();
		top().onBackPressed();
		settle();
		click(R.id.right_my_bank_card);
		top(MyCardActivity.class);
		press(dialog("查询银行卡数据失败，请稍后重试！"), AlertDialog.BUTTON_POSITIVE); // retry: asks the server again
		press(dialog("查询银行卡数据失败，请稍后重试！"), AlertDialog.BUTTON_NEGATIVE);
		Bundle b = new Bundle();
		b.putString("bcBindId", bcBindId);
		open("mycard_more_coupon", b);
		// A retry fails again and shows the same dialog.
		press(dialog("获取数据失败，请稍后重试！"), AlertDialog.BUTTON_POSITIVE);
		dialog("获取数据失败，请稍后重试！");
	}

	@Test
	public void binListFailureOffersRetryOrClose() throws Exception {
		server.stop();
		Bundle b = new Bundle();
		b.putString("backAction", "main_bank_card");
		b.putString("limitBank", "");
		open("my_add_card", b);
		press(dialog("获取银行卡卡Bin信息失败，是否重试！"), AlertDialog.BUTTON_NEGATIVE);
		// No activity left on top means declining the retry closed the add-card screen.
		waitUntil(() -> top() == null); // closed
		open("my_add_card", b);
		AlertDialog d = dialog("获取银行卡卡Bin信息失败，是否重试！");
		type(R.id.addbankcard_input, OTHER); // typed with no BIN list: no card is known to need its password
		assertEquals(View.INVISIBLE, view(R.id.addbankcard_pass).getVisibility());
		// The server comes back on port 18080 before retry is pressed, so the retry loads the BIN
		// list.
		server = StubServer.start(18080, "stubs/server/data.json");
		press(d, AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> GlobalDataHelper.getInstance().getJSONArray("bin") != null);
		type(R.id.addbankcard_input, CGNB);
		assertEquals(View.VISIBLE, view(R.id.addbankcard_pass).getVisibility());
	}

	// ---- helpers ----

	private void toast(String text) {
		// The toast record is cleared so the next check cannot match a stale toast.
		assertEquals(text, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
	}

	/** Opens My cards from the side menu and waits for the list. */
	private void myCards() {
		click(R.id.right_my_bank_card);
		loaded();
	}

	/** Waits for My cards on top with its list loaded. */
	private void loaded() {
		top(MyCardActivity.class);
		// The list itself stays GONE when there are no cards, so the loaded signal is its parent
		// turning visible.
		waitUntil(() -> ((View) view(R.id.mycard_list).getParent()).getVisibility() == View.VISIBLE);
	}

	/** Adds the card through the add-card screen on top, back on My cards once loaded; pin null for a card that needs none. */
	private void addMyCard(String no, String pin) {
		addCard(no, pin);
		loaded();
	}

	/** Takes a coupon on the user's only card, as from the coupon's detail screen. */
	private void takeCoupon(String couponId) {
		Bundle b = new Bundle();
		b.putString("couponId", couponId);
		open("coupon_detail2", b);
		waitUntil(() -> top().findViewById(R.id.coupondetail_get) != null);
		click(R.id.coupondetail_get);
		top(ChooseBankCardActivity.class);
		waitUntil(() -> top().findViewById(R.id.choosebankcard_list) != null);
		clickRow(view(R.id.choosebankcard_list), 0);
		press(dialog("你确定绑定此银行卡？"), AlertDialog.BUTTON_POSITIVE);
		// Once a coupon is claimed, back from its detail goes to the main screen rather than the
		// card list.
		top(CouponDetail2Activity.class).onBackPressed(); // after a claim, back leads to the main screen
		settle();
		top(MainActivity.class);
	}

	/** Taps the data row once the list has laid it out. */
	private void clickRow(ListView list, int row) {
		// Example: data row 2 under 1 header is adapter position 3. Its child index is relative to
		// the first visible position, and the child is null until laid out.
		int p = row + list.getHeaderViewsCount();
		waitUntil(() -> list.getChildAt(p - list.getFirstVisiblePosition()) != null);
		tapRow(list, row);
	}

	/** Taps the view, or the nearest enclosing one that listens for taps. */
	private void click(View v) {
		// The climb goes up through parents. There must be an ancestor with a click listener,
		// since the loop has no other way out.
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
		settle();
	}

	/** Waits for a shown view on the top screen with exactly this text. */
	private TextView shown(String text) {
		waitUntil(() -> find(text) != null);
		return find(text);
	}

	private TextView find(String text) {
		// isShown drops views that are hidden or inside a hidden parent, such as rows of a
		// collapsed card. The first match wins.
		List<TextView> v = all(top().getWindow().getDecorView(), TextView.class, t -> text.equals(t.getText().toString()) && t.isShown());
		return v.isEmpty() ? null : v.get(0);
	}
}
