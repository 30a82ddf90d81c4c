package com.torterio.androidcore.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens screens by the action they register in the manifest, and closes the whole app.
 */
public class IntentHelper {

	/** Live activities of the app, kept by the callbacks registered in BaseApplication.onCreate. */
	private static final List<Activity> mActivities = new ArrayList<Activity>();

	public static void startIntent2Activity(Context context, String action) {
		startIntent2Activity(context, action, null);
	}

	public static void startIntent2Activity(Context context, String action, Bundle bundle) {
		// If a screen of this action is already on top, it gets onNewIntent instead of a second
		// instance.
		start(context, action, bundle, Intent.FLAG_ACTIVITY_SINGLE_TOP);
	}

	/** Returns to the existing instance for this action (its onNewIntent runs), closing the screens above it. */
	public static void backIntent2Activity(Context context, String action, Bundle bundle) {
		start(context, action, bundle, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	}

	private static void start(Context context, String action, Bundle bundle, int flags) {
		Intent v_intent = new Intent(action);
		if (bundle != null) {
			v_intent.putExtras(bundle);
		}
		// Android requires NEW_TASK when the starting context is not an Activity, such as the
		// Application.
		if (!(context instanceof Activity)) {
			flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
		}
		v_intent.addFlags(flags);
		context.startActivity(v_intent);
	}

	/** Finishes every live activity, then ends the process. */
	public static void ShutDownAPP() {
		List<Activity> v_copy;
		synchronized (mActivities) {
			// The loop runs over a copy taken under the lock, so the callbacks changing the list
			// cannot disturb it.
			v_copy = new ArrayList<Activity>(mActivities);
		}
		for (Activity a : v_copy) {
			if (!a.isFinishing()) {
				a.finish();
			}
		}
		// The process ends right after finish(), so the activities' onDestroy may never run.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/** Called once from BaseApplication.onCreate to keep track of the live activities. */
	public static void trackActivities(Application app) {
		synchronized (mActivities) {
			// Cleared in case of a second call; activities created before registering are never
			// tracked.
			mActivities.clear();
		}
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				synchronized (mActivities) {
					mActivities.add(activity);
				}
			}

			public void onActivityDestroyed(Activity activity) {
				synchronized (mActivities) {
					mActivities.remove(activity);
				}
			}

			public void onActivityStarted(Activity activity) {
			}

			public void onActivityResumed(Activity activity) {
			}

			public void onActivityPaused(Activity activity) {
			}

			public void onActivityStopped(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}
		});
	}
}
