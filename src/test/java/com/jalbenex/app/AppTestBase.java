package com.jalbenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbenex.app.card.AddCardActivity;
import com.jalbenex.app.login.LoginActivity;
import com.jalbenex.app.pay.PayPasswordActivity;
import com.jalbenex.app.start.MainActivity;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.HandlerHelper;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.net.NetHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stub.server.StubServer;

/**
 * Runs the app as Android would join it: the stub server on the port of Config.SERVER_URL, the
 * Application from the manifest, and screens opened by their actions. Started intents are resolved
 * through the manifest; CLEAR_TOP/SINGLE_TOP reach the existing instance's onNewIntent, a covered
 * screen is paused, and a finished one is destroyed and uncovers the one below.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** The seed user's phone (password 123456). */
	protected static final String PHONE = "13800138000";
	/** The keys of the password keypad. */
	protected static final int[] KEYS = { R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5, R.id.num6, R.id.num7, R.id.num8,
			R.id.num9, R.id.num10 };

	protected StubServer server;
	/**
	 * Controllers of the live screens, bottom first; the last one is the top.
	 */
	protected final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		// A fresh server per test on the port of Config.SERVER_URL, stopped in resetProcess.
		server = StubServer.start(18080, "stubs/server/data.json");
	}

	@After
	public void resetProcess() throws Exception {
		server.stop();
		// The library's singletons outlive one test in this JVM, as a process would not.
		NetHelper.getInstance().stop();
		NetHelper.getInstance().setInitSession(false);
		((List<?>) field(HandlerHelper.getInstance(), "mListeners")).clear();
		((Map<?, ?>) field(GlobalDataHelper.getInstance(), "mData")).clear();
	}

	/**
	 * Only fields declared on the object's own class are found, not inherited ones.
	 */
	protected static Object field(Object target, String name) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	protected Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the launcher activity, as the home screen does. */
	protected Activity launch() {
		// NEW_TASK is needed because the Application context starts it.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app().getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		app().startActivity(intent);
		settle();
		return top();
	}

	/** Opens a screen by its action with extras, as the app opens it. */
	protected Activity open(String action, Bundle extras) {
		// The same flags IntentHelper adds from a non-Activity context, so a screen of this action
		// on top gets onNewIntent.
		Intent intent = new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (extras != null) intent.putExtras(extras);
		app().startActivity(intent);
		settle();
		return top();
	}

	protected Activity top() {
		// Null before anything is launched.
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	protected <T extends Activity> T top(Class<T> cls) {
		// Waits rather than checks, so it also covers a screen still being started.
		waitUntil(() -> cls.isInstance(top()));
		return (T) top();
	}

	/** Delivers started intents and finished screens until nothing is pending. */
	protected void settle() {
		boolean changed = true;
		while (changed) {
			// the shadow hands out the newest intent first: deliver them in the order they were started
			List<Intent> started = new ArrayList<>();
			for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) started.add(0, next);
			for (Intent next : started) deliver(next);
			// Repeats while anything changed, since a delivered or finished screen can start or
			// finish others.
			changed = !started.isEmpty();
			// Top down, so removals do not shift the indices still to visit.
			for (int i = stack.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> c = stack.get(i);
				if (c.get().isFinishing()) {
					boolean wasTop = i == stack.size() - 1;
					stack.remove(i);
					// Only the top screen is resumed, so only it needs pausing; covered ones were
					// stopped in deliver.
					if (wasTop) c.pause();
					c.stop().destroy();
					// The uncovered screen gets onRestart and onResume, as when the one above it
					// finishes.
					if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
					changed = true;
				}
			}
		}
	}

	private void deliver(Intent intent) {
		ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
		if (info == null) return; // an outside app (dialer, installer, share target): not ours
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		int at = -1;
		for (int i = 0; i < stack.size(); i++) {
			// Keeps the topmost instance of the class.
			if (stack.get(i).get().getClass() == cls) at = i;
		}
		boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
		boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		// CLEAR_TOP reaches the instance anywhere in the stack, SINGLE_TOP alone only on top;
		// otherwise a new instance is pushed.
		if (at >= 0 && (clearTop || (singleTop && at == stack.size() - 1))) {
			while (stack.size() - 1 > at) {
				ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
				// finish() first, so the screen reports isFinishing() during its own pause, stop
				// and destroy.
				c.get().finish();
				c.pause().stop().destroy();
			}
			stack.get(at).newIntent(intent);
			ActivityController<? extends Activity> c = stack.get(at);
			// A screen that finished itself in onNewIntent is removed by the next settle pass.
			if (!c.get().isFinishing() && !isResumed(c)) c.restart().resume();
			return;
		}
		if (!stack.isEmpty()) {
			ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
			// The covered screen is paused and stopped before the new one is set up.
			if (isResumed(below)) below.pause().stop();
		}
		// setup() runs create, start, postCreate and resume, and makes the window visible.
		stack.add(Robolectric.buildActivity(cls, intent).setup());
	}

	private boolean isResumed(ActivityController<? extends Activity> c) {
		return c.get().isResumed();
	}

	/**
	 * Runs the main looper while the network threads work, moving the clock on while it is idle
	 * (ten times faster than real time), until the condition holds.
	 */
	protected void waitUntil(BooleanSupplier cond) {
		// 20 seconds of real time before failing.
		long end = System.currentTimeMillis() + 20000;
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		while (true) {
			runDueTasks();
			settle();
			if (cond.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out; on " + top());
			// The clock moves only when the looper is idle, so delayed messages fire in order; 20
			// ms per 2 ms sleep is the tenfold speed.
			if (main.isIdle()) {
				try {
					Thread.sleep(2);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				ShadowSystemClock.advanceBy(Duration.ofMillis(20));
			}
		}
	}

	/** Runs what is due on the main looper (bounded: some screens re-post a message at once while they wait). */
	protected void runDueTasks() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// At most 50 tasks per round; settle and the condition are checked between rounds.
		for (int i = 0; i < 50 && !main.isIdle(); i++) {
			main.runOneTask();
		}
	}

	/** Lets the app run for this long on its clock. */
	protected void runFor(long ms) {
		// Measured on the uptime clock that waitUntil advances, not on wall time.
		long until = android.os.SystemClock.uptimeMillis() + ms;
		waitUntil(() -> android.os.SystemClock.uptimeMillis() >= until);
	}

	protected <T extends View> T view(int id) {
		T v = top().findViewById(id);
		assertNotNull("view " + Integer.toHexString(id) + " on " + top(), v);
		return v;
	}

	protected void click(int id) {
		// settle delivers any screen the click started or finished.
		view(id).performClick();
		settle();
	}

	protected void type(int id, String text) {
		this.<EditText>view(id).setText(text);
	}

	/** Waits for a showing dialog with this text in its message. */
	protected AlertDialog dialog(String text) {
		waitUntil(() -> {
			android.app.Dialog d = ShadowDialog.getLatestDialog();
			// Only the latest dialog is checked; a newer one hides an older one still showing.
			return d instanceof AlertDialog && d.isShowing() && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text);
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Whether a progress dialog is still showing. */
	protected static boolean progressShowing() {
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
	}

	/** Taps a dialog button and waits for the dialog to close. */
	protected void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		waitUntil(() -> !d.isShowing()); // the dialog hands the click to its listener through the looper
	}

	/** The text of the TextView with this id on the top screen (null when there is none). */
	protected String text(int id) {
		return text(top().getWindow().getDecorView(), id);
	}

	/** The text of the TextView with this id under root (null when there is none). */
	protected static String text(View root, int id) {
		View v = root.findViewById(id);
		return v instanceof TextView ? ((TextView) v).getText().toString() : null;
	}

	/** The views of this class under root (root included, depth first) that match. */
	protected static <T extends View> List<T> all(View root, Class<T> cls, Predicate<T> match) {
		List<T> r = new ArrayList<>();
		// Root is tested before its children, which gives depth-first order.
		if (cls.isInstance(root) && match.test(cls.cast(root)))
			r.add(cls.cast(root));
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
			r.addAll(all(((ViewGroup) root).getChildAt(i), cls, match));
		return r;
	}

	/** The list's data rows (headers and footers left out). */
	protected static List<JSONObject> rows(AdapterView<?> list) {
		List<JSONObject> r = new ArrayList<>();
		// Items that are not JSONObject, such as header and footer entries, are left out.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof JSONObject)
				r.add((JSONObject) list.getAdapter().getItem(i));
		return r;
	}

	/** The value under this key of each data row of the list. */
	protected static List<String> rows(AdapterView<?> list, String key) {
		List<String> r = new ArrayList<>();
		for (JSONObject o : rows(list))
			r.add(o.optString(key));
		return r;
	}

	/** Taps the list's data row at this index (headers not counted), with its view when laid out. */
	protected void tapRow(AdapterView<?> list, int row) {
		// Header views come before the data in adapter positions, so row 0 is position
		// headerCount.
		int p = row + (list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0);
		// getChildAt counts from the first visible row; a row off screen gets a null view.
		list.performItemClick(list.getChildAt(p - list.getFirstVisiblePosition()), p, list.getItemIdAtPosition(p));
		settle();
	}

	/** Taps the first data row of the list whose value under key is this one. */
	protected void tapRow(AdapterView<?> list, String key, String value) {
		int i = rows(list, key).indexOf(value);
		assertTrue("no row " + value, i >= 0);
		tapRow(list, i);
	}

	/** Sets the date on the picker this button opens and confirms it. */
	protected void pickDate(int button, int year, int month, int day) {
		click(button);
		// The click must show the picker as the latest dialog, or the cast fails.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// month is zero-based, as DatePicker takes it.
		picker.getDatePicker().updateDate(year, month, day);
		press(picker, AlertDialog.BUTTON_POSITIVE);
	}

	/** The view of the main screen's tab with this tag ("home", "coupon", "pay"). */
	protected View frag(String tag) {
		return top(MainActivity.class).getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	/** A later launch (the community cached as the app keeps it once chosen): the main screen, its start-up tab choice done. */
	protected MainActivity toMain() {
		// Caches the community as a chosen one would be, so the launch goes on to the main screen.
		AppHelper.saveCityData("北京", "C01", "阳光花园");
		launch();
		MainActivity main = home("阳光花园");
		// message 4 selects the home tab 300 ms after start: a tab tapped before would be switched back
		waitUntil(() -> !HandlerHelper.getInstance().getMainThreadHandler().hasMessages(4));
		return main;
	}

	/** Waits for the main screen showing this community. */
	protected MainActivity home(String community) {
		MainActivity main = top(MainActivity.class);
		waitUntil(() -> {
			// The fragment's view is null until it is created.
			View home = main.getSupportFragmentManager().findFragmentByTag("home").getView();
			return main == top() && home != null && community.equals(text(home, R.id.title));
		});
		return main;
	}

	/** A later launch, then the seed user logged in from the side menu. */
	protected MainActivity login() {
		MainActivity main = toMain();
		login(PHONE, "123456");
		return main;
	}

	/** From the main screen's side menu: logs in and waits until it has succeeded, back on the main screen. */
	protected void login(String phone, String pwd) {
		click(R.id.right_login);
		loginWith(phone, pwd);
		// Waits for all three: back on the main screen, the success toast, and customerId in the
		// global data.
		waitUntil(() -> top() instanceof MainActivity && "登录成功！".equals(ShadowToast.getTextOfLatestToast())
				&& GlobalDataHelper.getInstance().containKey("customerId"));
	}

	/** On the login screen a job asked for: logs the seed user in and waits for the screen to close. */
	protected void loginPrompted() {
		loginWith(PHONE, "123456");
		waitUntil(() -> !(top() instanceof LoginActivity));
	}

	/** On the login screen: types the phone and password and taps login. */
	protected void loginWith(String phone, String pwd) {
		top(LoginActivity.class);
		type(R.id.login_tel, phone);
		type(R.id.login_pwd, pwd);
		click(R.id.login_login);
	}

	/** Logs out from the main screen's side menu. */
	protected void logout() {
		click(R.id.right_exit);
		press(dialog("您确定要退出登录？"), AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> "退出登录成功！".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Touches the password field, types the digits on the shuffled keypad by the keys' text, then OK. */
	protected void enterPin(int field, String pin) {
		Activity screen = top();
		// The keypad is opened by a raw touch-down on the field.
		view(field).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		settle();
		top(PayPasswordActivity.class);
		for (char c : pin.toCharArray()) {
			int key = -1;
			// Keys are matched by label for every digit, since the keypad is shuffled; a digit
			// with no key leaves -1, and view(-1) then fails its assertion.
			for (int id : KEYS)
				if (String.valueOf(c).equals(text(id)))
					key = id;
			click(key);
		}
		click(R.id.num_ok);
		// The keypad must close back onto the same screen instance.
		assertEquals(screen, top(screen.getClass()));
		assertEquals(pin, text(field));
	}

	/** On the add-card screen: adds this card (pin null: the card asks none) and waits for the screen to close. */
	protected void addCard(String number, String pin) {
		top(AddCardActivity.class);
		// The number is typed only once "bin" is in the global data.
		waitUntil(() -> GlobalDataHelper.getInstance().getJSONArray("bin") != null);
		type(R.id.addbankcard_input, number);
		if (pin != null)
			enterPin(R.id.addbankcard_pass, pin);
		type(R.id.addbankcard_IdNum, "110101199001011234");
		type(R.id.addbankcard_IdName, "张三");
		click(R.id.addbankcard_go);
		press(dialog("添加银行卡成功!"), AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> !(top() instanceof AddCardActivity));
	}
}
