package stub.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.util.ZJEncryptionUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's backend server, which can't be had. It speaks the client's protocol as
 * NetHelper implements it: the RSA/3DES handshake (ses/getPublicKey, ses/uploadSessionKey), then hex
 * 3DES bodies both ways with the sessionid/scode headers, and replies {code, msg, total, data:[...]}.
 * The endpoints live in {@link Backend}, the seed data in stubs/server/data.json. It also serves
 * placeholder PNGs under /img/, the update file under /apk/ and a page for any GET under /quanminfu.
 */
public class StubServer {

	static final String TEST_STR = "this is a test", INNER_PWD = "<INNER_PASSWORD>";

	private final HttpServer mServer;
	private final ExecutorService mPool;
	private final Backend mBackend;
	private final BigInteger mModulus, mPublic, mPrivate;
	private final Set<String> mPending = ConcurrentHashMap.newKeySet();
	private final Map<String, byte[]> mKeys = new ConcurrentHashMap<>();

	private StubServer(HttpServer server, String data) throws Exception {
		mServer = server;
		mBackend = new Backend(data);
		KeyPairGenerator v_gen = KeyPairGenerator.getInstance("RSA");
		v_gen.initialize(1024);
		java.security.KeyPair v_pair = v_gen.generateKeyPair();
		mModulus = ((RSAPublicKey) v_pair.getPublic()).getModulus();
		mPublic = ((RSAPublicKey) v_pair.getPublic()).getPublicExponent();
		mPrivate = ((RSAPrivateKey) v_pair.getPrivate()).getPrivateExponent();
		mPool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		server.createContext("/", this::handle);
		server.setExecutor(mPool);
		server.start();
	}

	/**
	 * Starts the server on 127.0.0.1:port (0 = any free port) with the seed data file; "{base}" in it
	 * becomes this server's URL, "{thisMonth}"/"{lastMonth}" the months as yyyyMM.
	 */
	public static StubServer start(int port, String dataFile) throws Exception {
		HttpServer v_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		String v_base = "http://127.0.0.1:" + v_server.getAddress().getPort() + "/";
		Calendar v_cal = Calendar.getInstance();
		SimpleDateFormat v_month = new SimpleDateFormat("yyyyMM");
		String v_this = v_month.format(v_cal.getTime());
		v_cal.add(Calendar.MONTH, -1);
		String v_data = Files.readString(Path.of(dataFile)).replace("{base}", v_base).replace("{thisMonth}", v_this)
				.replace("{lastMonth}", v_month.format(v_cal.getTime()));
		StubServer v_stub = new StubServer(v_server, v_data);
		log("listening on " + v_base + " with " + dataFile);
		return v_stub;
	}

	public void stop() {
		mServer.stop(0);
		mPool.shutdownNow();
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	/** The latest SMS verify code sent to the phone (null if none). */
	public String smsCode(String phone) {
		return mBackend.smsCode(phone);
	}

	/** The password customer/findPwd last sent to the phone (null if none). */
	public String newPassword(String phone) {
		return mBackend.newPassword(phone);
	}

	/** The customerId registered for the phone (null if none). */
	public String customerId(String phone) {
		return mBackend.customerId(phone);
	}

	/** A copy of the push messages not yet acknowledged by the customer. */
	public JSONArray pushMessages(String customerId) {
		return mBackend.pushMessages(customerId);
	}

	/** A copy of every payment made, oldest first. */
	public JSONArray payments() {
		return mBackend.payments();
	}

	/** Args: port (default 18080), data file (default stubs/server/data.json). */
	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 18080, args.length > 1 ? args[1] : "stubs/server/data.json");
	}

	static void log(String msg) {
		System.out.println("[stub] " + msg);
	}

	/** Decodes an ISO 9564 format-0 PIN block made with the card number; the PIN, or null unless it is 6 digits. */
	static String decodePin(String cardNo, String block) {
		if (block == null || !block.matches("[0-9A-Fa-f]{16}"))
			return null;
		String v_pan = "0000000000000" + cardNo;
		v_pan = "0000" + v_pan.substring(v_pan.length() - 13, v_pan.length() - 1);
		StringBuilder v_field = new StringBuilder();
		for (int i = 0; i < 16; i++)
			v_field.append(Integer.toHexString(Character.digit(block.charAt(i), 16) ^ Character.digit(v_pan.charAt(i), 16)));
		return v_field.toString().matches("06\\d{6}f{8}") ? v_field.substring(2, 8) : null;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String v_path = ex.getRequestURI().getPath().substring(1);
			log(ex.getRequestMethod() + " " + v_path);
			if ("GET".equals(ex.getRequestMethod())) {
				serveFile(ex, v_path);
				return;
			}
			String v_body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
			String v_sid = ex.getRequestHeaders().getFirst("sessionid"), v_scode = ex.getRequestHeaders().getFirst("scode");
			String v_out;
			if (v_path.equals("ses/getPublicKey")) {
				v_sid = ZJEncryptionUtil.hexEncode(ZJEncryptionUtil.getRandomByte(16));
				mPending.add(v_sid);
				putRawHeader(ex.getResponseHeaders(), "sessionid", v_sid);
				v_out = Backend.reply(0, "成功", 1, new JSONArray().put(new JSONObject().put("modulus", mModulus.toString())
						.put("public", mPublic.toString()))).toString();
			} else if (v_path.equals("ses/uploadSessionKey")) {
				v_out = uploadSessionKey(v_sid, v_scode, v_body);
			} else {
				v_out = business(v_path, v_sid, v_scode, v_body);
			}
			send(ex, 200, "application/json; charset=UTF-8", v_out.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", new byte[0]);
		}
	}

	/** Recovers the 3DES key K (raw c^d mod n, last 48 bytes = hex of K) and answers the session id encrypted with K. */
	private String uploadSessionKey(String sid, String scode, String body) throws Exception {
		if (sid == null || !mPending.remove(sid))
			return fail(1000, "会话不存在，请重试！");
		byte[] v_key;
		try {
			JSONObject v_req = new JSONObject(body);
			byte[] v_m = new BigInteger(1, ZJEncryptionUtil.hexDecode(v_req.optString("sessionKey"))).modPow(mPrivate, mModulus).toByteArray();
			v_key = ZJEncryptionUtil.hexDecode(new String(v_m, v_m.length - 48, 48, StandardCharsets.US_ASCII));
			if (!TEST_STR.equals(new String(ZJEncryptionUtil.decryptDESede(v_key, ZJEncryptionUtil.hexDecode(v_req.optString("handShakeMsg"))))))
				return fail(1, "握手校验失败！");
		} catch (Exception e) {
			return fail(1, "握手校验失败！");
		}
		if (!md5(TEST_STR + INNER_PWD + sid).equalsIgnoreCase(String.valueOf(scode)))
			return fail(1, "报文校验失败！");
		mKeys.put(sid, v_key);
		return Backend.reply(0, "成功", 1, new JSONArray().put(new JSONObject().put("handShakeMsg",
				ZJEncryptionUtil.hexEncode(ZJEncryptionUtil.encryptDESede(v_key, sid.getBytes()))))).toString();
	}

	/** Decrypts the body, checks scode over the plain JSON, and encrypts the reply; an unknown session gets plain code 1000. */
	private String business(String path, String sid, String scode, String body) throws Exception {
		byte[] v_key = sid == null ? null : mKeys.get(sid);
		String v_plain;
		try {
			v_plain = new String(ZJEncryptionUtil.decryptDESede(v_key, ZJEncryptionUtil.hexDecode(body)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return fail(1000, "会话已失效，请重试！");
		}
		String v_reply = md5(v_plain + INNER_PWD + sid).equalsIgnoreCase(String.valueOf(scode)) ? mBackend.call(path, v_plain, sid)
				: fail(1, "报文校验失败！");
		return ZJEncryptionUtil.hexEncode(ZJEncryptionUtil.encryptDESede(v_key, v_reply.getBytes(StandardCharsets.UTF_8)));
	}

	private static String fail(int code, String msg) {
		return Backend.reply(code, msg, 0, new JSONArray()).toString();
	}

	private static String md5(String s) {
		return ZJEncryptionUtil.encryptMD5(s.getBytes(StandardCharsets.UTF_8));
	}

	private void serveFile(HttpExchange ex, String path) throws IOException {
		if (path.startsWith("img/")) {
			BufferedImage v_img = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
			int v_rgb = 0x404040 + (path.hashCode() & 0x7f7f7f);
			for (int y = 0; y < 160; y++)
				for (int x = 0; x < 320; x++)
					v_img.setRGB(x, y, v_rgb);
			ByteArrayOutputStream v_png = new ByteArrayOutputStream();
			ImageIO.write(v_img, "png", v_png);
			send(ex, 200, "image/png", v_png.toByteArray());
		} else if (path.startsWith("apk/")) {
			// 64 KiB ending in an empty zip's end record
			byte[] v_apk = new byte[65536];
			System.arraycopy(new byte[] { 'P', 'K', 5, 6 }, 0, v_apk, v_apk.length - 22, 4);
			send(ex, 200, "application/vnd.android.package-archive", v_apk);
		} else if (path.startsWith("quanminfu")) {
			String v_query = String.valueOf(ex.getRequestURI().getQuery());
			send(ex, 200, "text/html; charset=UTF-8", ("<html><head><meta charset=\"UTF-8\"><title>全民付</title></head><body><h3>全民付</h3><p>"
					+ v_query.replace("<", "&lt;") + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 404, "text/plain", new byte[0]);
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/**
	 * Headers capitalises names ("Sessionid"), but the client looks up "sessionid" case-sensitively,
	 * so the exact name goes straight into Headers' backing map (sun.misc.Unsafe, as jdk.httpserver
	 * does not open the field to reflection).
	 */
	@SuppressWarnings("unchecked")
	private static void putRawHeader(Headers headers, String name, String value) throws Exception {
		Class<?> v_unsafeClass = Class.forName("sun.misc.Unsafe");
		Field v_field = v_unsafeClass.getDeclaredField("theUnsafe");
		v_field.setAccessible(true);
		Object v_unsafe = v_field.get(null);
		long v_offset = (Long) v_unsafeClass.getMethod("objectFieldOffset", Field.class).invoke(v_unsafe, Headers.class.getDeclaredField("map"));
		((Map<String, List<String>>) v_unsafeClass.getMethod("getObject", Object.class, long.class).invoke(v_unsafe, headers, v_offset))
				.put(name, List.of(value));
	}
}
