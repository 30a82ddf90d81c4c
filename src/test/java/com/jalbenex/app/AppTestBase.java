package com.jalbenex.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.torterio.androidcore.HandlerHelper;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.net.NetHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stub.server.StubServer;

/**
 * Runs the app as Android would join it: the stub server on the port of Config.SERVER_URL, the
 * Application from the manifest, and screens opened by their actions. Started intents are resolved
 * through the manifest; CLEAR_TOP/SINGLE_TOP reach the existing instance's onNewIntent, a covered
 * screen is paused, and a finished one is destroyed and uncovers the one below.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected StubServer server;
	protected final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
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

	private static Object field(Object target, String name) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	protected Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the launcher activity, as the home screen does. */
	protected Activity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app().getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		app().startActivity(intent);
		settle();
		return top();
	}

	/** Opens a screen by its action with extras, as the app opens it. */
	protected Activity open(String action, Bundle extras) {
		Intent intent = new Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (extras != null) intent.putExtras(extras);
		app().startActivity(intent);
		settle();
		return top();
	}

	protected Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	protected <T extends Activity> T top(Class<T> cls) {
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
			changed = !started.isEmpty();
			for (int i = stack.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> c = stack.get(i);
				if (c.get().isFinishing()) {
					boolean wasTop = i == stack.size() - 1;
					stack.remove(i);
					if (wasTop) c.pause();
					c.stop().destroy();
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
			if (stack.get(i).get().getClass() == cls) at = i;
		}
		boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
		boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		if (at >= 0 && (clearTop || (singleTop && at == stack.size() - 1))) {
			while (stack.size() - 1 > at) {
				ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
				c.get().finish();
				c.pause().stop().destroy();
			}
			stack.get(at).newIntent(intent);
			ActivityController<? extends Activity> c = stack.get(at);
			if (!c.get().isFinishing() && !isResumed(c)) c.restart().resume();
			return;
		}
		if (!stack.isEmpty()) {
			ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
			if (isResumed(below)) below.pause().stop();
		}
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
		long end = System.currentTimeMillis() + 20000;
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		while (true) {
			runDueTasks();
			settle();
			if (cond.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out; on " + top());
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
		for (int i = 0; i < 50 && !main.isIdle(); i++) {
			main.runOneTask();
		}
	}

	/** Lets the app run for this long on its clock. */
	protected void runFor(long ms) {
		long until = android.os.SystemClock.uptimeMillis() + ms;
		waitUntil(() -> android.os.SystemClock.uptimeMillis() >= until);
	}

	protected <T extends View> T view(int id) {
		T v = top().findViewById(id);
		assertNotNull("view " + Integer.toHexString(id) + " on " + top(), v);
		return v;
	}

	protected void click(int id) {
		view(id).performClick();
		settle();
	}

	protected void type(int id, String text) {
		this.<EditText>view(id).setText(text);
	}

	/** Waits for a showing dialog with this text in its message. */
	protected AlertDialog dialog(String text) {
		waitUntil(() -> {
			android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
			return d instanceof AlertDialog && d.isShowing() && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text);
		});
		return (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
	}

	protected void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		runDueTasks(); // the dialog hands the click to its listener through the looper
		settle();
	}
}
