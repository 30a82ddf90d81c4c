package com.torterio.androidcore.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class CommHelper {

	/** True for null and "". */
	public static boolean checkNull(String str) {
		return str == null || str.length() == 0;
	}

	public static void hideKeyBord(Context context, View view) {
		InputMethodManager v_imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		v_imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static <T extends Annotation> T getAnnotation(Field field, Class<T> annotationClass) {
		return field.getAnnotation(annotationClass);
	}

	/**
	 * Adds the declared fields of the class and of its superclasses, stopping at the framework
	 * classes (android.*, java.*) such as Activity, FragmentActivity and Object.
	 */
	public static void getField(List<Field> list, Class<?> classz) {
		// Subclass fields come first; a field hidden by a subclass appears once for each class
		// that declares it.
		for (Class<?> c = classz; c != null && !c.getName().startsWith("android.")
				&& !c.getName().startsWith("java."); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				list.add(f);
			}
		}
	}

	/** The public method (inherited ones too) with this name and parameter type, or null. */
	public static Method getMethod(Class<?> classz, String name, Class<?> paramType) {
		try {
			return classz.getMethod(name, paramType);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/** Fen to yuan with two decimals, e.g. "12345" gives "123.45"; empty or invalid gives "0.00". */
	public static String formatMeoney2Y(String fen) {
		try {
			// movePointLeft(2) turns fen into yuan, and setScale pads or rounds: "5" gives "0.05",
			// "1.5" gives "0.02". Null or non-numeric text ends in the catch.
			return new BigDecimal(fen.trim()).movePointLeft(2).setScale(2, RoundingMode.HALF_UP).toPlainString();
		} catch (Exception e) {
			return "0.00";
		}
	}

	/** Sets the list's height to the sum of its rows, so it shows fully inside a ScrollView. */
	public static void requestLayoutListView(ListView listView) {
		ListAdapter v_adapter = listView.getAdapter();
		if (v_adapter == null) {
			return;
		}
		int v_height = 0;
		for (int i = 0; i < v_adapter.getCount(); i++) {
			View v_item = v_adapter.getView(i, null, listView);
			// measure(0, 0) is UNSPECIFIED both ways, so each row reports its natural height.
			v_item.measure(0, 0);
			v_height += v_item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams v_params = listView.getLayoutParams();
		// n rows have n-1 dividers; three rows of 40 px with 2 px dividers give 124.
		v_params.height = v_height + listView.getDividerHeight() * Math.max(0, v_adapter.getCount() - 1);
		listView.setLayoutParams(v_params);
	}

	/** The device id; when it can't be read, ANDROID_ID, else "". Never throws. */
	public static String getIMEI(Context context) {
		String v_id = null;
		try {
			// Any failure here, such as a missing permission, falls through to ANDROID_ID.
			v_id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (checkNull(v_id)) {
			try {
				v_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return v_id == null ? "" : v_id;
	}

	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 before the cast rounds to nearest: 10 dp at density 1.5 gives 15, and 3 dp
		// gives 5 (4.5 + 0.5).
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
