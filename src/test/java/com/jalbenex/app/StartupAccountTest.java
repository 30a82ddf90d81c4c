/*
 * Drives the app under Robolectric from launcher start, as a user would, against a stub HTTP
 * server on port 18080 loaded from stubs/server/data.json. It covers city and community choice,
 * login, registration, password recovery and change, nickname, logout, about, the update check,
 * recommendation sharing and the payment web page, then the validation and failure paths behind
 * them. Tests use the base class's launch, click, type, dialog, waitUntil and top, plus helpers
 * here that find list entries by label and read stored properties and global data. Tests that stop
 * the server restart it on the same port before returning. relaunch imitates a process restart:
 * the database survives, while in-memory state is cleared.
 */
package com.jalbenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.jalbenex.app.biotope.BiotopeActivity;
import com.jalbenex.app.biotope.ChooseCityActivity;
import com.jalbenex.app.biotope.StartChooseBiotopeActivity;
import com.jalbenex.app.login.FindPwdActivity;
import com.jalbenex.app.login.LoginActivity;
import com.jalbenex.app.login.RegisterActivity;
import com.jalbenex.app.start.AboutActivity;
import com.jalbenex.app.start.AgreementActivity;
import com.jalbenex.app.start.MainActivity;
import com.jalbenex.app.start.MyRecommendActivity;
import com.jalbenex.app.start.QuanMinFuActivity;
import com.jalbenex.app.start.SetNiceNameActivity;
import com.jalbenex.app.start.StartActivity;
import com.jalbenex.app.start.UpdatePwdActivity;
import com.jalbenex.app.widget.ChooseCitySideBar;
import com.jalbenex.app.widget.RefreshListView;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.HandlerHelper;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.db.DBHelper;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.net.NetHelper;
import com.torterio.androidcore.util.CommHelper;
import com.torterio.androidcore.util.ZJEncryptionUtil;
import com.torterio.androidcore.views.AsyncImageView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stub.server.StubServer;

/**
 * Issue 7: start-up, city and community choice, and the account jobs, run as a user runs them from the
 * launcher against the server replacement; then the rules and error paths they rest on.
 */
public class StartupAccountTest extends AppTestBase {

	/**
	 * A number the stub server has not registered; register and find-password tests use it to
	 * reach the not-yet-registered paths.
	 */
	private static final String NEW_PHONE = "13900001111";

	// ---- jobs ----

	@Test
	public void firstLaunchChoosesCityAndCommunityThenLaterLaunchGoesStraightToMain() throws Exception {
		launch();
		chooseCity("北京");
		chooseCommunity("阳光花园");
		MainActivity main = home("阳光花园");
		// Properties 2, 3 and 4 hold the chosen city, the community code and the community name,
		// as this assertion and the saveCityData calls show.
		assertEquals(List.of("北京", "C01", "阳光花园"), List.of(db("2"), db("3"), db("4")));
		// The coupon strip shows exactly these three images in this order, each built by url()
		// from the stub server's image path.
		assertEquals(List.of(url("coupon1"), url("coupon2"), url("coupon4")), imageUrls(main.findViewById(R.id.home_ad_coupon)));
		assertTrue(imageUrls(main.findViewById(R.id.home_ad_bulletin)).contains(url("ad_c01_1")));
		relaunch();
		// Waiting for either screen lets a wrong route fail at once instead of running into the
		// wait's timeout.
		waitUntil(() -> top() instanceof MainActivity || top() instanceof ChooseCityActivity);
		assertTrue(top() instanceof MainActivity);
		home("阳光花园");
	}

	@Test
	public void savedLoginLogsInOnStartAndTakesTheUsersCommunity() {
		// The stored community (C02) differs from the account's, so the later checks show that
		// login replaces it with the server's community.
		AppHelper.saveCityData("北京", "C02", "翠湖小区");
		AppHelper.saveLoginData(PHONE, ZJEncryptionUtil.encrypt("123456", PHONE), PHONE);
		launch();
		home("阳光花园");
		assertEquals(server.customerId(PHONE), global("customerId"));
		// After auto-login, property 3 holds the account's community code C01 rather than the
		// saved C02.
		assertEquals("C01", db("3"));
		assertEquals("测试用户", text(R.id.right_user_name));
	}

	@Test
	public void failedStartupRequestOffersRetry() throws Exception {
		AppHelper.saveCityData("北京", "C01", "阳光花园");
		// With nothing listening, the start-up requests fail and the app shows its failure dialog.
		server.stop();
		launch();
		AlertDialog d = dialog("初始化失败！");
		server = StubServer.start(18080, "stubs/server/data.json");
		// The retry goes to the restarted server, so start-up completes and reaches the home
		// screen.
		press(d, AlertDialog.BUTTON_POSITIVE);
		home("阳光花园");
	}

	@Test
	public void chooseCityShowsHotCitiesLettersAndSearch() {
		launch();
		ExpandableListView before = top(ChooseCityActivity.class).findViewById(R.id.city_search_list);
		waitUntil(() -> before.getExpandableListAdapter() != null);
		// turned, the screen is made again from its saved cities, letter bar included
		stack.get(stack.size() - 1).recreate();
		ExpandableListView list = top(ChooseCityActivity.class).findViewById(R.id.city_search_list);
		waitUntil(() -> list.getExpandableListAdapter() != null);
		// Ten groups: the hot-city group first, then one group per initial letter present in the
		// stub data.
		assertEquals(List.of("热门城市", "B", "C", "G", "H", "N", "S", "T", "W", "X"), groups(list));
		assertEquals(List.of("北京", "广州", "上海", "深圳"), cities(list, 0));
		assertEquals(List.of("长沙", "成都", "重庆"), cities(list, 2));
		// Entry 6 of the letter bar is S; touchLetter checks both the overlay and the jump to the
		// S group.
		touchLetter(list, "S", 6);
		click(R.id.city_search_button);
		click(R.id.city_search_button);
		// Searching with an empty box only toasts and leaves the groups as they were.
		assertEquals("请输入搜索关键字！", ShadowToast.getTextOfLatestToast());
		type(R.id.city_search_txt, "州");
		click(R.id.city_search_button);
		// A search replaces all groups with a single result group holding every city whose name
		// contains the keyword.
		assertEquals(List.of("搜索结果"), groups(list));
		assertEquals(List.of("广州", "杭州"), cities(list, 0));
		// Choosing a city from the result list opens the start community screen titled with that
		// city.
		tapCity(list, "广州");
		top(StartChooseBiotopeActivity.class);
		assertEquals("广州", text(R.id.title));
		tapCommunity(top().findViewById(R.id.listview), "天河花园");
	}

	@Test
	public void startCommunityListPagesToItsEndSearchesAndRetries() throws Exception {
		launch();
		chooseCity("北京");
		RefreshListView list = top(StartChooseBiotopeActivity.class).findViewById(R.id.listview);
		// The first page holds 15 rows; the loop below scrolls until the second page brings the
		// total to 18 and the footer is removed.
		waitUntil(() -> rows(list).size() == 15);
		// the user scrolls down until the list ends: the second page is loaded and the footer goes
		waitUntil(() -> {
			list.scrollListBy(list.getHeight());
			return rows(list).size() == 18 && list.getFooterViewsCount() == 0;
		});
		// A keyword search replaces the paged rows with the matches, two for this keyword.
		type(R.id.search_txt, "望京");
		click(R.id.search_button);
		waitUntil(() -> rows(list).size() == 2);
		// A keyword with no match shows the no-data dialog instead of an empty list.
		type(R.id.search_txt, "不存在");
		click(R.id.search_button);
		dialog("没有查询到相关数据！");
		server.stop();
		type(R.id.search_txt, "");
		click(R.id.search_button);
		AlertDialog d = dialog("获取数据失败，请稍后重试！");
		server = StubServer.start(18080, "stubs/server/data.json");
		// the restarted server knows no session: the first retry meets the timeout (-3), which drops
		// the session; the next retry makes a new one
		press(d, AlertDialog.BUTTON_POSITIVE);
		// The first retry's failure opens a new dialog object; waiting for it keeps the second
		// press from hitting the old one.
		waitUntil(() -> d != ShadowDialog.getLatestDialog());
		press(dialog("获取数据失败，请稍后重试！"), AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> rows(list).size() == 15);
	}

	@Test
	public void changeCommunityAndCityFromSideMenuIsKeptByServer() {
		login();
		click(R.id.right_change_community);
		BiotopeActivity b = top(BiotopeActivity.class);
		assertEquals("北京", text(R.id.title));
		changeCity();
		ExpandableListView cities = top(ChooseCityActivity.class).findViewById(R.id.city_search_list);
		waitUntil(() -> cities.getExpandableListAdapter() != null);
		assertEquals(List.of("北京"), cities(cities, 0));
		touchLetter(cities, "S", 6);
		tapCity(cities, "上海");
		// Choosing a city returns to the same community screen instead of stacking a new one, and
		// its title follows the new city.
		assertEquals(b, top());
		assertEquals("上海", text(R.id.title));
		tapCommunity(b.findViewById(R.id.listview), "陆家嘴花园");
		press(dialog("你确定选择 陆家嘴花园"), AlertDialog.BUTTON_POSITIVE);
		AlertDialog ok = dialog("设置小区成功！");
		// the customer update answering after the others shows no second success
		b.onSuccess("community_app/updateCustomerCommunity", new JSONArray(), 0);
		// A success dialog is already showing, so the late answer must not replace it with a
		// second one.
		assertEquals(ok, ShadowDialog.getLatestDialog());
		press(ok, AlertDialog.BUTTON_POSITIVE);
		home("陆家嘴花园");
		// The side-menu change is stored in the same properties 2 to 4 as the first-launch choice.
		assertEquals(List.of("上海", "C19", "陆家嘴花园"), List.of(db("2"), db("3"), db("4")));
		// logged out, the community changes only here; the next login brings back the server's
		logout();
		click(R.id.right_change_community);
		changeCity();
		chooseCity("北京");
		pickCommunity("阳光花园");
		home("阳光花园");
		// Logging in again brings back the community the server kept for the account, not the one
		// chosen while logged out.
		login(PHONE, "123456");
		home("陆家嘴花园");
	}

	@Test
	public void loginStoresTheLoginAndReturnsToTheAskingScreen() {
		MainActivity main = login();
		assertEquals(main, top());
		assertEquals(server.customerId(PHONE), global("customerId"));
		// Properties 5 and 6 hold the phone, and property 7 holds the password encrypted with the
		// phone as key.
		assertEquals(List.of(PHONE, PHONE, ZJEncryptionUtil.encrypt("123456", PHONE)), List.of(db("5"), db("6"), db("7")));
		assertEquals("测试用户", text(R.id.right_user_name));
		// A logged-in user gets the user name in the side menu, and the login entry is hidden.
		assertEquals(View.INVISIBLE, view(R.id.right_login).getVisibility());
	}

	@Test
	public void registerWithTheServersSmsCodeLogsTheNewUserIn() {
		toMain();
		click(R.id.right_login);
		type(R.id.login_tel, NEW_PHONE);
		click(R.id.login_regist);
		top(RegisterActivity.class);
		// The phone typed on the login screen is carried over to the register screen.
		assertEquals(NEW_PHONE, text(R.id.register_tel));
		click(R.id.register_agreement_txt);
		assertEquals("注册协议", text(R.id.title));
		click(R.id.left);
		click(R.id.register_mes_btn);
		waitUntil(() -> ("已向" + NEW_PHONE + "发送短信验证码，请注意查收！").equals(ShadowToast.getTextOfLatestToast()));
		// After a successful send the button counts down from 60 and stays disabled while it
		// counts.
		waitUntil(() -> "重新获取(60)".equals(text(R.id.register_mes_btn)));
		assertTrue(!view(R.id.register_mes_btn).isEnabled());
		type(R.id.register_pwd, "abc123");
		type(R.id.register_pwd_1, "abc123");
		// The stub server records the code it sent for each phone, so the test types the real one.
		type(R.id.register_mes, server.smsCode(NEW_PHONE));
		click(R.id.register_register);
		top(MainActivity.class);
		assertEquals("注册成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(server.customerId(NEW_PHONE), global("customerId"));
		assertEquals(NEW_PHONE, text(R.id.right_user_name));
		assertEquals(List.of(NEW_PHONE, NEW_PHONE, ZJEncryptionUtil.encrypt("abc123", NEW_PHONE)), List.of(db("5"), db("6"), db("7")));
		// The new user's password is changed and then used for a fresh login, proving the server
		// stored the change.
		changePwd("abc123", "abc456");
		logout();
		login(NEW_PHONE, "abc456");
	}

	@Test
	public void findPasswordBySmsGivesANewPasswordThatLogsIn() {
		toMain();
		click(R.id.right_login);
		click(R.id.login_forget_pwd);
		top(FindPwdActivity.class);
		type(R.id.find_pwd_tel, PHONE);
		click(R.id.find_pwd_mes_btn);
		// The countdown label confirms the code request was accepted before the stub's code is
		// read.
		waitUntil(() -> "重新获取(60)".equals(text(R.id.find_pwd_mes_btn)));
		type(R.id.find_pwd_mes, server.smsCode(PHONE));
		click(R.id.find_pwd_sure);
		top(LoginActivity.class);
		assertEquals("找回密码成功，新密码已发送到您手机！", ShadowToast.getTextOfLatestToast());
		type(R.id.login_tel, PHONE);
		// The stub server records the generated password, and only that password is accepted here.
		type(R.id.login_pwd, server.newPassword(PHONE));
		click(R.id.login_login);
		waitUntil(() -> top() instanceof MainActivity && server.customerId(PHONE).equals(global("customerId")));
	}

	@Test
	public void changePasswordWorksAfterLoginAndAfterRestartAndIsUsedByTheNextAutoLogin() throws Exception {
		login();
		// Changing the password while logged in also updates the stored login, so the relaunch
		// below auto-logs in with the new one.
		changePwd("123456", "abc456");
		relaunch();
		home("阳光花园");
		assertEquals(server.customerId(PHONE), global("customerId"));
		// After the restart the session came from auto-login, and the change still works from
		// there.
		changePwd("abc456", "xyz789");
		logout();
		login(PHONE, "xyz789");
	}

	@Test
	public void setNicknameShowsInSideMenuAndIsKeptByServer() throws Exception {
		login();
		click(R.id.right_set_nickname);
		top(SetNiceNameActivity.class);
		assertEquals("测试用户", text(R.id.set_nicename_name));
		// A blank nickname is rejected on the client with a toast, so no request goes out.
		type(R.id.set_nicename_name, " ");
		click(R.id.set_nicename_sure);
		assertEquals("请输入昵称！", ShadowToast.getTextOfLatestToast());
		type(R.id.set_nicename_name, "小熊猫");
		click(R.id.set_nicename_sure);
		top(MainActivity.class);
		assertEquals("昵称修改成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("小熊猫", text(R.id.right_user_name));
		relaunch();
		home("阳光花园");
		// The nickname survives a restart, so it comes from the server's login answer, not from
		// memory.
		assertEquals("小熊猫", text(R.id.right_user_name));
	}

	@Test
	public void logoutFromSideMenuEndsTheLogin() throws Exception {
		toMain();
		// Logout without a login is refused with the not-logged-in toast.
		click(R.id.right_exit);
		assertEquals("您还未登录，不能进行此操作！", ShadowToast.getTextOfLatestToast());
		login(PHONE, "123456");
		logout();
		assertEquals(View.VISIBLE, view(R.id.right_login).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.right_user_name).getVisibility());
		assertEquals(null, global("customerId"));
		// Logout clears the customer id and the stored encrypted password.
		assertEquals(null, db("7"));
		click(R.id.right_change_pwd);
		assertEquals("您还未登录，不能进行此操作！", ShadowToast.getTextOfLatestToast());
		relaunch();
		home("阳光花园");
		// With property 7 gone, the restart does not log in again.
		assertEquals(null, global("customerId"));
	}

	@Test
	public void aboutShowsVersionAndOpensServiceAgreement() {
		toMain();
		click(R.id.right_about);
		top(AboutActivity.class);
		assertEquals("当前版本号 1.0.0", text(R.id.about_version));
		click(R.id.right);
		top(AgreementActivity.class);
		assertEquals("服务协议", text(R.id.title));
		// The agreement screen shows the app's string resource as its text.
		assertEquals(app().getString(R.string.payonekeyprotocol), text(R.id.agreement_text));
		click(R.id.left);
		top(AboutActivity.class);
	}

	@Test
	public void updateCheckSaysLatestOrDownloadsTheNewerVersion() throws Exception {
		toMain();
		runFor(10000); // the automatic check (after 2 s) finds nothing newer: no dialog
		// A dialog may exist from earlier, so only a showing one would count as a prompt.
		assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		click(R.id.right_check_update);
		dialog("当前版本已是最新版本！");
		// the server publishes a newer version: the same data with another version number
		Path data = Files.createTempFile("data", ".json");
		Files.writeString(data, Files.readString(Path.of("stubs/server/data.json")).replace("1.0.0", "1.1.0"));
		server.stop();
		server = StubServer.start(18080, data.toString());
		relaunch();
		home("阳光花园");
		// an installer to hand the file to
		ComponentName installer = new ComponentName("installer", Activity.class.getName());
		IntentFilter apk = new IntentFilter(Intent.ACTION_VIEW);
		apk.addCategory(Intent.CATEGORY_DEFAULT);
		apk.addDataType("application/vnd.android.package-archive");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(installer);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(installer, apk);
		// The negative button of the new-version dialog starts the download; the test then waits
		// for the hand-off to the installer.
		press(dialog("检测到新版：v1.1.0"), AlertDialog.BUTTON_NEGATIVE);
		// The top screen is the plain Activity registered as installer, which means the app
		// resolved its install intent.
		waitUntil(() -> top().getClass() == Activity.class);
		Intent install = top().getIntent();
		// The intent's data path points at the downloaded file on disk, checked here by its size
		// in bytes.
		assertEquals(65536, new File(install.getData().getPath()).length());
	}

	@Test
	public void manualUpdateCheckWithATimedOutSessionLeavesNoDialog() throws Exception {
		MainActivity main = toMain();
		runFor(3000); // the automatic check is answered first
		// a restarted server knows no session: the check's answer is the session timeout
		server.stop();
		server = StubServer.start(18080, "stubs/server/data.json");
		click(R.id.right_check_update);
		waitUntil(() -> "会话已超时，请重试！".equals(ShadowToast.getTextOfLatestToast()));
		runFor(500);
		// A timed-out answer must also dismiss the activity's progress dialog, not just show the
		// toast.
		assertFalse(main.mDialog.isShowing());
	}

	@Test
	public void recommendShowsServerCodeAndSharesIt() {
		login();
		// Installing a package with this name makes the app see that messaging app as present, so
		// its share intent can be built.
		PackageInfo qq = new PackageInfo();
		qq.packageName = "com.tencent.mobileqq";
		shadowOf(app().getPackageManager()).installPackage(qq);
		click(R.id.right_share);
		top(MyRecommendActivity.class);
		open("main_recommend", null);
		open("main_recommend", null); // asked again while the one before is out
		waitUntil(() -> "暂无推荐人的推荐码，请设置！".equals(ShadowToast.getTextOfLatestToast()));
		// After both requests are answered, no progress indicator is left showing.
		assertFalse(progressShowing());
		String code = text(R.id.my_recommend_code_text);
		assertTrue(code, code.startsWith("TJ"));
		// The stub account has no one recommended yet, so the count reads 0.
		assertEquals("0", text(R.id.my_recommend_num_text));
		Intent qqShare = share(R.id.my_recommend_share_qq);
		assertEquals(Intent.ACTION_SEND, qqShare.getAction());
		assertEquals("com.tencent.mobileqq", qqShare.getPackage());
		assertTrue(qqShare.getStringExtra(Intent.EXTRA_TEXT).contains("推荐码" + code));
		// The SMS share sends the same text as the other share, in the sms_body extra of a smsto:
		// intent.
		Intent sms = share(R.id.my_recommend_share_message);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertEquals(qqShare.getStringExtra(Intent.EXTRA_TEXT), sms.getStringExtra("sms_body"));
		click(R.id.my_recommend_share_wx);
		// No package for the wx share button is installed, so the app shows a not-installed dialog
		// instead of an intent.
		dialog("检测到您未安装微信客户端");
	}

	@Test
	public void quanMinFuLoadsTheAddressTheAppBuilds() {
		login();
		click(R.id.main_bottom_2);
		click(R.id.pay_public);
		WebView web = top(QuanMinFuActivity.class).findViewById(R.id.quanminfu_web);
		// The payment page URL is built from the server URL, the logged-in phone and the device
		// IMEI.
		assertEquals(Config.SERVER_URL + "quanminfu?phone=" + PHONE + "&imei=" + CommHelper.getIMEI(app()),
				shadowOf(web).getLastLoadedUrl());
	}

	// ---- rules and error paths ----

	@Test
	public void startupOpensMainOnceWhenAllItsAnswersAreIn() throws Exception {
		AppHelper.saveCityData("北京", "C01", "阳光花园");
		// The cast works because, with a community saved, launch() returns the start screen.
		StartActivity start = (StartActivity) launch();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Virtual time moves one second so the start-up requests are sent before real time is
		// spent waiting for answers.
		main.idleFor(Duration.ofSeconds(1)); // the requests go out
		// the answers come in at one moment, each asking for a readiness check 1.5 s on
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
				&& (field(start, "mCoupon") == null || !GlobalDataHelper.getInstance().containKey("trans")); Thread.sleep(5))
			main.idle();
		// Two more virtual seconds let every pending 1.5 s readiness check run.
		main.idleFor(Duration.ofSeconds(2));
		int opened = 0;
		// Drains every started intent; more than one main_main start would mean several readiness
		// checks each opened the home screen.
		for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null;)
			opened += "main_main".equals(i.getAction()) ? 1 : 0;
		assertEquals(1, opened);
	}

	@Test
	public void startupAnswersWithoutTheirDataOfferRetry() {
		AppHelper.saveCityData("北京", "C01", "阳光花园");
		StartActivity start = (StartActivity) launch();
		// An answer whose advList is empty and which holds no coupon data counts as a failed
		// start-up.
		start.onSuccess("community_app/getAdvInfoAndCouponInfo", new JSONArray().put(new JSONObject().put("advList", new JSONArray())), 0);
		AlertDialog d = dialog("初始化失败！");
		// A null login answer arriving after the failure must not open a second dialog or move on;
		// the retry below still reaches home.
		start.onSuccess("community_user/login", null, 0);
		press(d, AlertDialog.BUTTON_POSITIVE);
		home("阳光花园");
	}

	@Test
	public void aServerThatTakesTheRequestButNeverAnswersFailsIt() throws Exception {
		AppHelper.saveCityData("北京", "C01", "阳光花园");
		server.stop();
		try (ServerSocket silent = new ServerSocket(18080)) { // takes connections and never answers
			launch();
			dialog("初始化失败！");
		}
		// The socket is closed by then, so the stub server can bind the same port again.
		server = StubServer.start(18080, "stubs/server/data.json");
	}

	@Test
	public void failedAutoLoginDropsStoredPasswordAndAsksForCommunityAgain() {
		AppHelper.saveCityData("北京", "C01", "阳光花园");
		// The stored password is wrong, so the start-up auto-login is rejected.
		AppHelper.saveLoginData(PHONE, ZJEncryptionUtil.encrypt("000000", PHONE), PHONE);
		launch();
		AlertDialog d = dialog("请重新选择");
		assertEquals(null, db("7"));
		// Only the password is dropped; the stored phone is kept for the next login.
		assertEquals(PHONE, db("6"));
		assertEquals(null, global("customerId"));
		press(d, AlertDialog.BUTTON_POSITIVE);
		chooseCity("北京");
		chooseCommunity("翠湖小区");
		home("翠湖小区");
		// Choosing a community after a failed auto-login leaves the user logged out.
		assertEquals(null, global("customerId"));
	}

	@Test
	public void loginChecksInputAndLeavesNothingBehindOnFailure() {
		toMain();
		click(R.id.right_login);
		// Ten digits are rejected by the phone check before any request.
		loginWith("1380013800", "123456");
		assertEquals("请输入正确的手机号码！", ShadowToast.getTextOfLatestToast());
		// A five-character password gets the enter-password toast, so too-short input counts as
		// missing.
		loginWith(PHONE, "12345");
		assertEquals("请输入密码！", ShadowToast.getTextOfLatestToast());
		loginWith(PHONE, "654321");
		dialog("登录密码错误！");
		assertEquals(null, global("customerId"));
		assertEquals(null, db("7"));
		// An unknown number sends the user to the register screen with that number filled in.
		loginWith("13900000000", "123456");
		top(RegisterActivity.class);
		assertEquals("此用户还未注册！", ShadowToast.getTextOfLatestToast());
		assertEquals("13900000000", text(R.id.register_tel));
	}

	@Test
	public void registerAndFindPasswordCheckInputAndServerAnswers() {
		toMain();
		click(R.id.right_login);
		click(R.id.login_regist);
		top(RegisterActivity.class);
		click(R.id.register_mes_btn);
		assertEquals("请输入正确的手机号码！", ShadowToast.getTextOfLatestToast());
		type(R.id.register_tel, PHONE);
		click(R.id.register_mes_btn);
		dialog("该手机号已注册！");
		// A refused code request leaves the button enabled, with no countdown.
		assertTrue(view(R.id.register_mes_btn).isEnabled());
		type(R.id.register_tel, NEW_PHONE);
		click(R.id.register_mes_btn);
		// Seeing 59 proves the countdown is ticking; the next wait lasts until it ends and the
		// button is enabled again.
		waitUntil(() -> "重新获取(59)".equals(text(R.id.register_mes_btn)));
		waitUntil(() -> view(R.id.register_mes_btn).isEnabled());
		assertEquals("获取验证码", text(R.id.register_mes_btn));
		// Each row holds password, confirmation, code and expected toast; the checks apply in that
		// order, so each row breaks only the next rule: a three-character password, then a
		// mismatch, then an empty code.
		String[][] cases = { { "abc", "abc", "x", "请输入正确的密码(6-16位数字字母)！" }, { "abc123", "abc124", "x", "两次输入密码不一致！" },
				{ "abc123", "abc123", "", "请输入验证码！" } };
		for (String[] c : cases) {
			type(R.id.register_pwd, c[0]);
			type(R.id.register_pwd_1, c[1]);
			type(R.id.register_mes, c[2]);
			click(R.id.register_register);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		type(R.id.register_mes, "x");
		// With every field valid, only the unchecked agreement box blocks the request.
		this.<CheckBox>view(R.id.register_agreement).setChecked(false);
		click(R.id.register_register);
		assertEquals("您未接受协议！", ShadowToast.getTextOfLatestToast());
		this.<CheckBox>view(R.id.register_agreement).setChecked(true);
		click(R.id.register_register);
		// The stub server rejects a code it did not send, and no login follows.
		dialog("短信验证码错误！");
		assertEquals(null, global("customerId"));
		click(R.id.left);
		click(R.id.login_forget_pwd);
		type(R.id.find_pwd_tel, "13900000000");
		click(R.id.find_pwd_mes_btn);
		dialog("该手机号还未注册！");
		type(R.id.find_pwd_tel, PHONE);
		click(R.id.find_pwd_sure);
		assertEquals("请输入验证码！", ShadowToast.getTextOfLatestToast());
		type(R.id.find_pwd_mes, "x");
		click(R.id.find_pwd_sure);
		dialog("短信验证码错误！");
		// A rejected code leaves the server with no new password for the phone.
		assertEquals(null, server.newPassword(PHONE));
	}

	@Test
	public void changePasswordChecksInputAndClearsFieldsOnWrongOldPassword() {
		login();
		click(R.id.right_change_pwd);
		top(UpdatePwdActivity.class);
		// Rows hold old, new and repeated passwords and the expected toast: an empty old password,
		// a five-character new one, then a mismatch.
		String[][] cases = { { "", "abc456", "abc456", "请输入原密码！" }, { "123456", "abc45", "abc45", "请输入正确的新密码(6-16位数字字母)！" },
				{ "123456", "abc456", "abc457", "两次输入密码不一致！" } };
		for (String[] c : cases) {
			fillPwd(c[0], c[1], c[2]);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		fillPwd("654321", "abc456", "abc456");
		dialog("原密码错误！");
		// A wrong old password clears all three fields.
		assertEquals("", text(R.id.update_old_pwd) + text(R.id.update_new_pwd) + text(R.id.update_new_pwd_1));
		// The stored login still holds the old encrypted password.
		assertEquals(ZJEncryptionUtil.encrypt("123456", PHONE), db("7"));
	}

	@Test
	public void sessionTimeoutIsReportedAndTheNextRequestRenewsTheSession() throws Exception {
		login();
		click(R.id.right_set_nickname);
		top(SetNiceNameActivity.class);
		// a restarted server knows no session: its answer is the session timeout (-3)
		server.stop();
		server = StubServer.start(18080, "stubs/server/data.json");
		type(R.id.set_nicename_name, "小熊猫");
		click(R.id.set_nicename_sure);
		waitUntil(() -> "会话已超时，请重试！".equals(ShadowToast.getTextOfLatestToast()));
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(top() instanceof SetNiceNameActivity);
		// The timeout drops the session, and the next request builds a new one with the same
		// customer id.
		assertEquals(server.customerId(PHONE), global("customerId"));
		// The same input sent again succeeds, because the session was renewed after the timeout.
		click(R.id.set_nicename_sure);
		top(MainActivity.class);
		assertEquals("昵称修改成功！", ShadowToast.getTextOfLatestToast());
	}

	// ---- helpers ----

	/** Ends the process and starts the app again: the DB stays, memory goes. */
	private void relaunch() throws Exception {
		// Controllers are taken from the top of the stack down, each finished, paused if resumed,
		// then stopped and destroyed, as the system would end them.
		while (!stack.isEmpty()) {
			ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
			c.get().finish();
			if (c.get().isResumed())
				c.pause();
			c.stop().destroy();
		}
		((Map<?, ?>) field(GlobalDataHelper.getInstance(), "mData")).clear();
		// the old process's pending messages die with it
		for (String h : new String[] { "mMainHandler", "mOtherHandler" })
			((Handler) field(HandlerHelper.getInstance(), h)).removeCallbacksAndMessages(null);
		// Clearing the session flag makes the next request open a new session, as a fresh process
		// would.
		NetHelper.getInstance().setInitSession(false);
		ShadowDialog.reset();
		// Reset shadows keep dialog() and toast checks from seeing dialogs or toasts from before
		// the restart.
		ShadowToast.reset();
		launch();
	}

	private void changePwd(String old, String pwd) {
		click(R.id.right_change_pwd);
		top(UpdatePwdActivity.class);
		fillPwd(old, pwd, pwd);
		waitUntil(() -> top() instanceof MainActivity);
		assertEquals("修改密码成功！", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Fills the three password fields and submits; callers check the toast or dialog that follows.
	 */
	private void fillPwd(String old, String pwd, String again) {
		type(R.id.update_old_pwd, old);
		type(R.id.update_new_pwd, pwd);
		type(R.id.update_new_pwd_1, again);
		click(R.id.update_pwd_sure);
	}

	/**
	 * On the community screen, once its list has come: changes the city. (The app matches answers to
	 * requests by URL alone, so an answer still on its way would fill the next city's list.)
	 */
	private void changeCity() {
		waitUntil(() -> view(R.id.listview).getVisibility() == View.VISIBLE);
		click(R.id.change_city);
	}

	private void chooseCity(String city) {
		ExpandableListView list = top(ChooseCityActivity.class).findViewById(R.id.city_search_list);
		waitUntil(() -> list.getExpandableListAdapter() != null);
		tapCity(list, city);
	}

	private void tapCity(ExpandableListView list, String city) {
		// Groups are searched from last to first so a city in both the hot group and its letter
		// group is tapped in the letter group.
		for (int g = list.getExpandableListAdapter().getGroupCount() - 1; g >= 0; g--) {
			int c = cities(list, g).indexOf(city);
			if (c >= 0) {
				// performItemClick needs the flat list position, so the packed group/child
				// position is converted first.
				list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
				settle();
				return;
			}
		}
		throw new AssertionError("no city " + city);
	}

	/** Touches the letter bar on this entry: the overlay shows the letter and the list jumps to its group. */
	private void touchLetter(ExpandableListView list, String letter, int entry) {
		ChooseCitySideBar bar = top().findViewById(R.id.city_search_sidebar);
		waitUntil(() -> bar.getHeight() > 0);
		assertEquals(letter, bar.getTitle(entry));
		// A current-city group, when present, has no bar entry, so it is left out of the count.
		int entries = groups(list).size() - (groups(list).contains("当前城市") ? 1 : 0);
		// Touches the middle of the entry's slot: with 10 entries and entry 6, y is 6.5/10 of the
		// bar height.
		float y = bar.getHeight() * (entry + 0.5f) / entries;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
		assertEquals(letter, text(R.id.city_search_font));
		int group = groups(list).indexOf(letter);
		// The jump has happened once the selected row is the flat position of that letter's group
		// header.
		waitUntil(() -> list.getSelectedItemPosition() == list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, y, 0));
		// Lifting the finger hides the letter overlay.
		waitUntil(() -> top().findViewById(R.id.city_search_font).getVisibility() == View.GONE);
	}

	private static List<String> groups(ExpandableListView list) {
		List<String> r = new ArrayList<>();
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++)
			r.add((String) list.getExpandableListAdapter().getGroup(g));
		return r;
	}

	private static List<String> cities(ExpandableListView list, int g) {
		List<String> r = new ArrayList<>();
		for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++)
			r.add((String) list.getExpandableListAdapter().getChild(g, c));
		return r;
	}

	private void chooseCommunity(String name) {
		tapCommunity(top(StartChooseBiotopeActivity.class).findViewById(R.id.listview), name);
		press(dialog("你确定选择 " + name), AlertDialog.BUTTON_POSITIVE);
	}

	private void pickCommunity(String name) {
		tapCommunity(top(BiotopeActivity.class).findViewById(R.id.listview), name);
		press(dialog("你确定选择 " + name), AlertDialog.BUTTON_POSITIVE);
		press(dialog("设置小区成功！"), AlertDialog.BUTTON_POSITIVE);
	}

	private void tapCommunity(ListView list, String name) {
		waitUntil(() -> list.getVisibility() == View.VISIBLE && rows(list).size() > 0);
		tapRow(list, "communityName", name);
	}

	/** Taps a share button and returns the intent it sent to another app. */
	private Intent share(int id) {
		view(id).performClick();
		// Robolectric records started activities instead of running them, so the share intent is
		// read back here.
		Intent i = shadowOf(app()).getNextStartedActivity();
		assertNotNull(i);
		return i;
	}

	private static String url(String image) {
		return Config.SERVER_URL + "img/" + image + ".png";
	}

	private static String global(String key) {
		return GlobalDataHelper.getInstance().get(key);
	}

	/**
	 * Opens the database around a single query and returns the decoded value, or null when no row
	 * has this id.
	 */
	private static String db(String id) {
		DBHelper.getInstance().openDB();
		Propertity p = DBHelper.getInstance().queryOne(Propertity.class, id);
		DBHelper.getInstance().closeDB();
		// Stored values are decoded by AppHelper before their value is read.
		AppHelper.decodePropertity(p);
		return p == null ? null : p.getValue();
	}

	private static List<String> imageUrls(View v) {
		List<String> r = new ArrayList<>();
		for (AsyncImageView i : all(v, AsyncImageView.class, x -> true))
			r.add(i.getImageUrl());
		return r;
	}
}
