package com.jalbenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.torterio.androidcore.HandlerHelper;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.db.DBHelper;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONException;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.util.CommHelper;
import com.torterio.androidcore.util.ZJEncryptionUtil;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The library rules every job rests on: JSON, the global cache, the DB mapper, the crypto, the bus. */
public class LibraryRulesTest extends AppTestBase {

	@Test
	public void jsonParsesAndPrintsWhatTheServerAndScreensExchange() {
		JSONObject o = new JSONObject("{\"code\":\"0\",\"total\":12,\"msg\":\"\\u6210\\u529f \\\"ok\\\"\","
				+ "\"data\":[{\"amount\":12345,\"price\":1.5,\"ok\":true,\"none\":null}]}");
		assertEquals(0, o.optInt("code", -1));
		assertEquals("12", o.optString("total"));
		assertEquals("成功 \"ok\"", o.optString("msg"));
		JSONObject row = o.optJSONArray("data").optJSONObject(0);
		assertEquals(12345, row.optInt("amount"));
		assertEquals("", row.optString("none"));
		assertEquals("dflt", row.optString("absent", "dflt"));
		assertNull(o.optJSONArray("msg"));
		assertEquals(-1, new JSONObject("{}").optInt("code", -1));
		row.put("ok", null);
		assertFalse(row.has("ok"));
		assertEquals(o.toString(), new JSONObject(o.toString()).toString());
		assertEquals("[1,\"a\\\\b\",{\"k\":[]}]", new JSONArray().put(1).put("a\\b").put(new JSONObject().put("k", new JSONArray())).toString());
		try {
			new JSONObject("{\"a\":");
			fail("bad text must throw");
		} catch (JSONException expected) {
		}
	}

	@Test
	public void globalDataKeepsStringsAndJsonAndSurvivesSavedState() {
		GlobalDataHelper g = GlobalDataHelper.getInstance();
		g.put("note", "3");
		assertEquals(3, g.getLong("note"));
		assertEquals(0, g.getLong("absent"));
		assertEquals("", g.getString("absent"));
		g.put("trans", new JSONArray("[{\"transId\":\"T1\"}]"));
		Bundle state = new Bundle();
		g.onSaveInstanceState(state);
		g.clear("note");
		g.clear("trans");
		g.onRestoreInstanceState(state);
		assertEquals("T1", g.getJSONArray("trans").optJSONObject(0).optString("transId"));
		assertEquals(3, g.getLong("note"));
	}

	@Test
	public void dbMapperInsertsUpdatesQueriesAndDeletesById() {
		DBHelper db = DBHelper.getInstance();
		db.openDB();
		assertNull(db.queryOne(Propertity.class, "2"));
		db.insertOrUpdateById(new Propertity("2", "北京"), "2");
		db.insertOrUpdateById(new Propertity("2", "上海"), "2");
		db.insertOrUpdateById(new Propertity("3", "C19"), "3");
		assertEquals("上海", db.queryOne(Propertity.class, "2").getValue());
		db.deleteById(Propertity.class, "2");
		assertNull(db.queryOne(Propertity.class, "2"));
		assertEquals("C19", db.queryOne(Propertity.class, "3").getValue());
		db.closeDB();
	}

	@Test
	public void cryptoIsStandardAndPasswordsAreDeterministic() throws Exception {
		assertEquals("E10ADC3949BA59ABBE56E057F20F883E", ZJEncryptionUtil.encryptMD5("123456".getBytes()).toUpperCase());
		byte[] key = ZJEncryptionUtil.getRandomByte(24);
		byte[] sealed = ZJEncryptionUtil.encryptDESede(key, "中文 body".getBytes("UTF-8"));
		String hex = ZJEncryptionUtil.hexEncode(sealed);
		assertEquals("中文 body", new String(ZJEncryptionUtil.decryptDESede(key, ZJEncryptionUtil.hexDecode(hex.toLowerCase())), "UTF-8"));
		assertEquals(ZJEncryptionUtil.encrypt("abc123", "13800138000"), ZJEncryptionUtil.encrypt("abc123", "13800138000"));
		assertNotEquals(ZJEncryptionUtil.encrypt("abc123", "13800138000"), ZJEncryptionUtil.encrypt("abc123", "13800138001"));
		assertEquals("123.45", CommHelper.formatMeoney2Y("12345"));
		assertEquals("0.05", CommHelper.formatMeoney2Y("5"));
	}

	@Test
	public void busDeliversOnceToEachListenerAndDropsRemovedWhats() {
		final List<Integer> got = new ArrayList<>();
		HandlerHelper.HandlerListener l = new HandlerHelper.HandlerListener() {
			@Override
			public void handleMessage(Message msg, boolean isUIThread) {
				if (msg.what > 900) got.add(msg.what);
			}
		};
		HandlerHelper bus = HandlerHelper.getInstance();
		bus.addHandleListener(l);
		bus.addHandleListener(l);
		bus.sendMessage(true, 0, 901);
		bus.sendMessage(true, 500, 902);
		bus.removeMessageWhat(902);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(1, got.size());
		assertTrue(got.contains(901));
		bus.removeHandleListener(l);
	}
}
