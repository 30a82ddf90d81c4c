package com.torterio.androidcore.cache;

import android.os.Bundle;

import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide cache of strings and JSON values. Values are kept as put; JSON values that come
 * back from a saved state as text are parsed again on first read.
 */
public class GlobalDataHelper {

	private static final String SAVE_KEY = "GlobalDataHelper";
	private static GlobalDataHelper mInstance = new GlobalDataHelper();
	private final Map<String, Object> mData = new HashMap<String, Object>();

	private GlobalDataHelper() {
	}

	public static GlobalDataHelper getInstance() {
		return mInstance;
	}

	/** A null value removes the key. */
	public synchronized void put(String key, Object value) {
		if (value == null) {
			mData.remove(key);
		} else {
			mData.put(key, value);
		}
	}

	public synchronized String get(String key) {
		Object v = mData.get(key);
		return v == null ? null : v.toString();
	}

	public String getString(String key) {
		String v = get(key);
		return v == null ? "" : v;
	}

	public long getLong(String key) {
		try {
			return Long.parseLong(getString(key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public synchronized JSONArray getJSONArray(String key) {
		Object v = mData.get(key);
		if (v instanceof String) {
			try {
				v = new JSONArray((String) v);
				mData.put(key, v);
			} catch (Exception e) {
				return null;
			}
		}
		return v instanceof JSONArray ? (JSONArray) v : null;
	}

	public synchronized JSONObject getJSONObject(String key) {
		Object v = mData.get(key);
		if (v instanceof String) {
			try {
				v = new JSONObject((String) v);
				mData.put(key, v);
			} catch (Exception e) {
				return null;
			}
		}
		return v instanceof JSONObject ? (JSONObject) v : null;
	}

	public synchronized boolean containKey(String key) {
		return mData.containsKey(key);
	}

	public synchronized void clear(String key) {
		mData.remove(key);
	}

	/** Saves every value as text under one key of the state bundle. */
	public synchronized void onSaveInstanceState(Bundle outState) {
		if (outState == null) {
			return;
		}
		Bundle v_values = new Bundle();
		for (Map.Entry<String, Object> e : mData.entrySet()) {
			v_values.putString(e.getKey(), e.getValue().toString());
		}
		outState.putBundle(SAVE_KEY, v_values);
	}

	/** Restores the saved values only when the cache is empty, i.e. after the process was recreated. */
	public synchronized void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState == null || !mData.isEmpty()) {
			return;
		}
		Bundle v_values = savedInstanceState.getBundle(SAVE_KEY);
		if (v_values != null) {
			for (String k : v_values.keySet()) {
				mData.put(k, v_values.getString(k));
			}
		}
	}
}
