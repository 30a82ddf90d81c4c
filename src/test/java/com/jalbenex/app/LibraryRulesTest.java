/*
 * Robolectric tests that pin down library behaviour the app relies on: JSON parsing and printing,
 * the GlobalDataHelper cache and its Bundle round trip, the DBHelper mapper, ZJEncryptionUtil and
 * money formatting, the HandlerHelper bus, FileCacheHelper, SildeMenu layout and stepping, and
 * AsyncImageLoader against a local HTTP server. Most helpers are reached through getInstance(), so
 * state can carry from one test to the next, which is why listeners are removed and keys are
 * cleared or overwritten. The lay helper measures at a fixed 480x800 and advances the clock so
 * that scrolls finish before any assertion.
 */
package com.jalbenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalbenex.pandasocialapp.R;

import com.torterio.androidcore.HandlerHelper;
import com.torterio.androidcore.cache.FileCacheHelper;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.db.DBHelper;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONException;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.util.CommHelper;
import com.torterio.androidcore.util.ZJEncryptionUtil;
import com.torterio.androidcore.views.AsyncImageLoader;
import com.torterio.androidcore.views.AsyncImageView;
import com.torterio.androidcore.views.SildeMenu;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** The library rules every job rests on: JSON, the global cache, the DB mapper, the crypto, the bus. */
public class LibraryRulesTest extends AppTestBase {

	@Test
	public void jsonParsesAndPrintsWhatTheServerAndScreensExchange() {
		// The text mixes a number held as a string ("0"), a bare number, escaped unicode and
		// quotes, and a JSON null inside a nested array.
		JSONObject o = new JSONObject("{\"code\":\"0\",\"total\":12,\"msg\":\"\\u6210\\u529f \\\"ok\\\"\","
				+ "\"data\":[{\"amount\":12345,\"price\":1.5,\"ok\":true,\"none\":null}]}");
		// optInt converts the string "0" to 0, so the -1 default is used only when the key is
		// missing, as checked for "{}" further down.
		assertEquals(0, o.optInt("code", -1));
		assertEquals("12", o.optString("total"));
		assertEquals("成功 \"ok\"", o.optString("msg"));
		JSONObject row = o.optJSONArray("data").optJSONObject(0);
		assertEquals(12345, row.optInt("amount"));
		// A JSON null reads back through optString as the empty string.
		assertEquals("", row.optString("none"));
		assertEquals("dflt", row.optString("absent", "dflt"));
		// Asking for an array where the member is a string gives null instead of throwing.
		assertNull(o.optJSONArray("msg"));
		assertEquals(-1, new JSONObject("{}").optInt("code", -1));
		// Putting null removes the key, so has() then reports false.
		row.put("ok", null);
		assertFalse(row.has("ok"));
		// Printing, parsing and printing again must give the same text, so the printer's escaping
		// matches the parser.
		assertEquals(o.toString(), new JSONObject(o.toString()).toString());
		// The backslash in "a\b" is printed doubled, and the nested empty array is printed as [].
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
		// The string "3" reads back as the long 3; absent keys give 0 and "".
		assertEquals(3, g.getLong("note"));
		assertEquals(0, g.getLong("absent"));
		assertEquals("", g.getString("absent"));
		g.put("trans", new JSONArray("[{\"transId\":\"T1\"}]"));
		Bundle state = new Bundle();
		// The state is saved and both keys are cleared before restoring, so the asserted values
		// can only come from the Bundle.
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
		// A second insert with the same id updates the row instead of adding one, so id 2 ends as
		// the later value.
		db.insertOrUpdateById(new Propertity("2", "北京"), "2");
		db.insertOrUpdateById(new Propertity("2", "上海"), "2");
		db.insertOrUpdateById(new Propertity("3", "C19"), "3");
		assertEquals("上海", db.queryOne(Propertity.class, "2").getValue());
		// Only id 2 is deleted; id 3 must survive.
		db.deleteById(Propertity.class, "2");
		assertNull(db.queryOne(Propertity.class, "2"));
		assertEquals("C19", db.queryOne(Propertity.class, "3").getValue());
		db.closeDB();
	}

	@Test
	public void cryptoIsStandardAndPasswordsAreDeterministic() throws Exception {
		// The digest is upper-cased before comparing, so the case of the encoder's hex does not
		// matter.
		assertEquals("E10ADC3949BA59ABBE56E057F20F883E", ZJEncryptionUtil.encryptMD5("123456".getBytes()).toUpperCase());
		byte[] key = ZJEncryptionUtil.getRandomByte(24);
		byte[] sealed = ZJEncryptionUtil.encryptDESede(key, "中文 body".getBytes("UTF-8"));
		String hex = ZJEncryptionUtil.hexEncode(sealed);
		// hexDecode must accept lower case, and the round trip must keep the non-ASCII UTF-8 text.
		assertEquals("中文 body", new String(ZJEncryptionUtil.decryptDESede(key, ZJEncryptionUtil.hexDecode(hex.toLowerCase())), "UTF-8"));
		assertEquals(ZJEncryptionUtil.encrypt("abc123", "13800138000"), ZJEncryptionUtil.encrypt("abc123", "13800138000"));
		// Changing one digit of the second argument must change the result.
		assertNotEquals(ZJEncryptionUtil.encrypt("abc123", "13800138000"), ZJEncryptionUtil.encrypt("abc123", "13800138001"));
		// The argument is in cents: "12345" gives "123.45", and "5" is zero-padded to "0.05".
		assertEquals("123.45", CommHelper.formatMeoney2Y("12345"));
		assertEquals("0.05", CommHelper.formatMeoney2Y("5"));
	}

	@Test
	public void busDeliversOnceToEachListenerAndDropsRemovedWhats() {
		final List<Integer> got = new ArrayList<>();
		HandlerHelper.HandlerListener l = new HandlerHelper.HandlerListener() {
			@Override
			public void handleMessage(Message msg, boolean isUIThread) {
				// Only whats above 900 are recorded, so other traffic on the shared bus is
				// ignored.
				if (msg.what > 900) got.add(msg.what);
			}
		};
		HandlerHelper bus = HandlerHelper.getInstance();
		bus.addHandleListener(l);
		// The listener is added twice, yet the assertions below expect a single delivery.
		bus.addHandleListener(l);
		bus.sendMessage(true, 0, 901);
		// 902 is due after 500 ms and removed before the looper runs, so it must never arrive.
		bus.sendMessage(true, 500, 902);
		bus.removeMessageWhat(902);
		// Idling for 1 s runs past the 500 ms delay, so 902 would have been delivered had the
		// removal failed.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(1, got.size());
		assertTrue(got.contains(901));
		// Unregistering keeps the singleton bus from holding this listener in later tests.
		bus.removeHandleListener(l);
	}

	@Test
	public void fileCacheKeepsAFileForEachKeyAndForgetsAClearedKey() throws Exception {
		FileCacheHelper cache = FileCacheHelper.getInstance();
		// Both files share one name in different directories, so the cache must tell them apart by
		// key.
		File one = new File(Files.createTempDirectory("one").toFile(), "same.txt");
		File two = new File(Files.createTempDirectory("two").toFile(), "same.txt");
		Files.writeString(one.toPath(), "one");
		Files.writeString(two.toPath(), "two");
		cache.put("k1", one);
		cache.put("k2", two);
		assertEquals("one", cache.getString("k1"));
		cache.clear("k1");
		assertFalse(cache.contains("k1"));
		assertEquals("two", cache.getString("k2"));
	}

	@Test
	public void slideMenuLaysOutEachPanelAtItsWidthAndStepsOnePanelAtATime() {
		SildeMenu menu = new SildeMenu(app());
		View mid = new View(app());
		menu.addLeftChildren(new View(app()), new ViewGroup.LayoutParams(100, -1));
		menu.addMidleChildren(mid, new ViewGroup.LayoutParams(-1, -1));
		menu.addRightChildren(new View(app()), new ViewGroup.LayoutParams(200, -1));
		menu.setMode(SildeMenu.MODE_LM);
		menu.setShowIndex(SildeMenu.INDEX_L);
		lay(menu);
		// In MODE_LM with the left panel shown, the middle panel starts at the left panel's width
		// of 100.
		assertEquals(100, mid.getLeft());
		assertEquals(mid.getMeasuredWidth(), mid.getWidth());
		// three panels, from the middle: to the right, back, to the left, and no further
		menu.setMode(SildeMenu.MODE_LMR);
		menu.setShowIndex(SildeMenu.INDEX_M);
		lay(menu);
		// Each step is {1 for showRight or 0 for showLeft, expected index, expected scrollX}:
		// right goes to R at 200, left back to M at 0, left to L at -100, and a further left stays
		// at L, -100.
		int[][] steps = { { 1, SildeMenu.INDEX_R, 200 }, { 0, SildeMenu.INDEX_M, 0 }, { 0, SildeMenu.INDEX_L, -100 }, { 0, SildeMenu.INDEX_L, -100 } };
		for (int[] step : steps) {
			if (step[0] == 1) menu.showRight(); else menu.showLeft();
			// Advancing the clock lets computeScroll finish the animation in one call.
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
			menu.computeScroll();
			assertEquals(step[1], menu.getShowIndex());
			assertEquals(step[2], menu.getScrollX());
		}
	}

	private static void lay(View v) {
		v.requestLayout();
		// Exact specs give the match-parent (-1) panels a concrete size.
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		v.computeScroll();
	}

	@Test
	public void imagesReachEveryViewAndListenerThatAskedWhileTheyLoaded() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4x4 PNG is the body of every answer.
		javax.imageio.ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		CountDownLatch answer = new CountDownLatch(1);
		AtomicInteger asked = new AtomicInteger();
		// an image server that holds every answer until it is told to answer
		HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool gives each held request its own thread, so none blocks another from
		// reaching the latch.
		images.setExecutor(Executors.newCachedThreadPool());
		images.createContext("/", ex -> {
			asked.incrementAndGet();
			try {
				answer.await();
			} catch (InterruptedException e) {
				return;
			}
			ex.sendResponseHeaders(200, png.size());
			ex.getResponseBody().write(png.toByteArray());
			ex.close();
		});
		images.start();
		String url = "http://127.0.0.1:" + images.getAddress().getPort() + "/a.png";
		AsyncImageLoader loader = AsyncImageLoader.getInstance();
		ImageView first = new ImageView(app()), second = new ImageView(app());
		AsyncImageView emptied = new AsyncImageView(app());
		try {
			loader.loadWithView(url, first);
			// The second request for the same URL is made only once the first has reached the
			// server, so it overlaps a load already in flight.
			waitUntil(() -> asked.get() == 1);
			loader.loadWithView(url, second);
			emptied.setImageUrl(url, R.drawable.comm_zhanwei_2);
			// Clearing the URL right after setting it must leave the placeholder once the image
			// arrives.
			emptied.setImageUrl("", R.drawable.comm_zhanwei_2);
			// more than the pool's threads and 128 waiting places take
			for (int i = 0; i < 2 * Runtime.getRuntime().availableProcessors() + 130; i++)
				loader.loadWithListener(url + i);
			Thread.sleep(300);
		} finally {
			// Releasing the latch in finally frees the server threads even when a step above
			// fails.
			answer.countDown();
		}
		Drawable placeholder = emptied.getDrawable();
		waitUntil(() -> first.getDrawable() != null && second.getDrawable() != null);
		// The extra 500 ms gives a late image time to land on the emptied view before the check.
		runFor(500);
		assertEquals(placeholder, emptied.getDrawable());
		images.stop(0);
	}
}
