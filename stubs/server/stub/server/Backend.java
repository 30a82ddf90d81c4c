package stub.server;

import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.util.ZJEncryptionUtil;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The stand-in backend's state and endpoints: reference data from data.json; users, SMS codes,
 * cards, coupons, sign-ups, orders, payments and push messages in memory. Every reply is
 * {code, msg, total, data:[...]}; a failure is code 1 with the message the screen shows.
 */
class Backend {

	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Fail(String msg) {
			super(msg);
		}
	}

	static class Customer {
		String id, phone, pwd, nickName, communityId, recommendCode, recommenderCode = "";
		int recommendCount;
		final Set<String> communities = new LinkedHashSet<>(), accounts = new LinkedHashSet<>();
		final List<JSONObject> cards = new ArrayList<>(), coupons = new ArrayList<>(), push = new ArrayList<>();
	}

	private final JSONObject mData;
	private final Map<String, JSONObject> mCommunities = new LinkedHashMap<>(), mCoupons = new LinkedHashMap<>(),
			mTrans = new LinkedHashMap<>(), mAccounts = new LinkedHashMap<>(), mOrders = new HashMap<>();
	private final Map<String, Customer> mCustomers = new LinkedHashMap<>(), mPhones = new HashMap<>();
	private final Map<String, String> mSms = new HashMap<>(), mNewPwds = new HashMap<>(), mSessionCustomer = new HashMap<>(),
			mSessionCommunity = new HashMap<>();
	private final Map<String, Set<String>> mDevices = new HashMap<>();
	private final List<JSONObject> mSigns = new ArrayList<>(), mPayments = new ArrayList<>();
	private final SecureRandom mRandom = new SecureRandom();
	private String mLastCustomer;
	/** The community last named by any session: a registration in a session that named none gets it. */
	private String mLastCommunity = "";
	private int mSeq = 1000;

	Backend(String json) {
		mData = new JSONObject(json);
		for (JSONObject c : list(mData.optJSONArray("communities")))
			mCommunities.put(c.optString("communityId"), c);
		for (JSONObject c : list(mData.optJSONArray("coupons")))
			mCoupons.put(c.optString("couponId"), c);
		for (JSONObject t : list(mData.optJSONArray("trans")))
			mTrans.put(t.optString("transId"), t);
		for (JSONObject a : list(mData.optJSONArray("accounts")))
			mAccounts.put(key(a.optString("communityId"), a.optString("transId"), a.optString("userNumber")), a);
		for (JSONObject u : list(mData.optJSONArray("users"))) {
			String phone = u.optString("phone");
			addCustomer(phone, ZJEncryptionUtil.encrypt(u.optString("password"), phone), u.optString("nickName"), u.optString("communityId"))
					.coupons.addAll(list(u.optJSONArray("coupons")));
		}
	}

	// ---- test accessors (read only) ----

	synchronized String smsCode(String phone) {
		return mSms.get(phone);
	}

	synchronized String newPassword(String phone) {
		return mNewPwds.get(phone);
	}

	synchronized String customerId(String phone) {
		Customer c = mPhones.get(phone);
		return c == null ? null : c.id;
	}

	synchronized JSONArray pushMessages(String customerId) {
		Customer c = mCustomers.get(customerId);
		return new JSONArray(c == null ? "[]" : arr(c.push).toString());
	}

	synchronized JSONArray payments() {
		return new JSONArray(arr(mPayments).toString());
	}

	// ---- endpoints ----

	synchronized String call(String path, String body, String sid) {
		try {
			JSONObject q = new JSONObject(body);
			if (!q.optString("communityId").isEmpty()) {
				mSessionCommunity.put(sid, q.optString("communityId"));
				mLastCommunity = q.optString("communityId");
			}
			return handle(path, q, sid).toString();
		} catch (Fail e) {
			return reply(1, e.getMessage(), 0, new JSONArray()).toString();
		} catch (RuntimeException e) {
			e.printStackTrace();
			return reply(1, "系统繁忙，请稍后重试！", 0, new JSONArray()).toString();
		}
	}

	private JSONObject handle(String path, JSONObject q, String sid) {
		switch (path) {
		case "community_user/getLoginAccount": {
			Customer c = mPhones.get(q.optString("phone"));
			return c == null ? ok() : ok(new JSONObject().put("loginAccount", c.phone));
		}
		case "community_user/login": {
			Customer c = mPhones.get(q.optString("loginAccount"));
			if (c == null)
				throw new Fail("此用户还未注册！");
			if (!c.pwd.equals(q.optString("pwd")))
				throw new Fail("登录密码错误！");
			return ok(login(c, sid));
		}
		case "community_user/regAndLogin": {
			String phone = q.optString("phone");
			if (mPhones.containsKey(phone))
				throw new Fail("该手机号已注册！");
			checkSms(phone, q.optString("verifyCode"));
			Customer c = addCustomer(phone, q.optString("pwd"), phone, mSessionCommunity.getOrDefault(sid, mLastCommunity));
			device(q.optString("imei"), c.communityId);
			return ok(login(c, sid));
		}
		case "community_app/getVerifyCode": {
			String phone = q.optString("phone");
			if (!phone.matches("1\\d{10}"))
				throw new Fail("请输入正确的手机号码！");
			if ("1".equals(q.optString("type")) && mPhones.containsKey(phone))
				throw new Fail("该手机号已注册！");
			if ("2".equals(q.optString("type")) && !mPhones.containsKey(phone))
				throw new Fail("该手机号还未注册！");
			String code = String.format("%06d", mRandom.nextInt(1000000));
			mSms.put(phone, code);
			StubServer.log("SMS to " + phone + ": verify code " + code);
			return ok();
		}
		case "customer/findPwd": {
			Customer c = mPhones.get(q.optString("phone"));
			if (c == null)
				throw new Fail("该手机号还未注册！");
			checkSms(c.phone, q.optString("verifyCode"));
			String pwd = String.format("%06d", mRandom.nextInt(1000000));
			c.pwd = ZJEncryptionUtil.encrypt(pwd, c.phone);
			mNewPwds.put(c.phone, pwd);
			StubServer.log("SMS to " + c.phone + ": new password " + pwd);
			return ok();
		}
		case "customer/xgmm": {
			Customer c = customer(q);
			if (!c.pwd.equals(q.optString("pwd")))
				throw new Fail("原密码错误！");
			c.pwd = q.optString("newPwd");
			return ok();
		}
		case "community_user/getPersonData": {
			Customer c = customer(q);
			return ok(new JSONObject().put("shareContent", mData.optString("shareContent").replace("{code}", c.recommendCode))
					.put("recommendCode", c.recommendCode).put("recommendCount", String.valueOf(c.recommendCount))
					.put("recommenderCode", c.recommenderCode));
		}
		case "community_user/updatePersonData": {
			customer(q).nickName = q.optString("nickName");
			return ok();
		}
		case "community_user/setRecommendCode": {
			Customer c = customer(q);
			Customer r = null;
			for (Customer x : mCustomers.values())
				if (x.recommendCode.equals(q.optString("recommendCode")))
					r = x;
			if (r == null)
				throw new Fail("推荐码不存在！");
			if (r == c)
				throw new Fail("不能填写自己的推荐码！");
			if (!c.recommenderCode.isEmpty())
				throw new Fail("您已填写过推荐码！");
			c.recommenderCode = r.recommendCode;
			r.recommendCount++;
			return ok();
		}
		case "community_app/getSplashImage":
			return ok(new JSONObject().put("splashImage", mData.optString("splashImage")));
		case "client/khdxbbjc": {
			JSONObject v = mData.optJSONObject("version");
			return older(q.optString("version"), v.optString("version")) ? ok(v) : ok();
		}
		case "community_app/getCityList": {
			List<JSONObject> cities = list(mData.optJSONArray("cities"));
			cities.sort(Comparator.comparing(c -> c.optString("cityIndex")));
			JSONArray hot = new JSONArray(), all = new JSONArray();
			for (JSONObject c : cities) {
				if ("1".equals(c.optString("hot")))
					hot.put(new JSONObject().put("cityName", c.optString("cityName")));
				all.put(new JSONObject().put("cityIndex", c.optString("cityIndex")).put("cityName", c.optString("cityName")));
			}
			return ok(new JSONObject().put("hotCity", hot).put("cityData", all));
		}
		case "community_app/getCommunity":
			return page(q, communities(mCommunities.values(), q.optString("cityName"), q.optString("communityName")));
		case "community_app/getNearCommunity":
			return page(q, communities(mCommunities.values(), q.optString("cityName"), q.optString("keyWords")));
		case "community_app/getCustomerCommunity": {
			Set<String> ids = new LinkedHashSet<>();
			Customer c = mCustomers.get(q.optString("customerId"));
			if (c != null)
				ids.addAll(c.communities);
			ids.addAll(mDevices.getOrDefault(q.optString("imei"), Set.of()));
			List<JSONObject> used = new ArrayList<>();
			for (String id : ids)
				used.add(mCommunities.get(id));
			return page(q, communities(used, q.optString("cityName"), q.optString("keyWords")));
		}
		case "community_app/updateCustomerCommunity": {
			Customer c = customer(q);
			String id = q.optString("communityId");
			if (!mCommunities.containsKey(id))
				throw new Fail("该小区不存在！");
			c.communityId = id;
			c.communities.add(id);
			device(q.optString("imei"), id);
			return ok();
		}
		case "community_app/getAdvInfoAndCouponInfo": {
			JSONObject cm = mCommunities.get(q.optString("communityId"));
			String city = cm != null ? cm.optString("cityName") : q.optString("cityName");
			int size = q.optInt("pageSize", 20);
			JSONArray ads = new JSONArray(), coupons = new JSONArray();
			for (JSONObject a : list(mData.optJSONArray("ads")))
				if (ads.length() < size && (cm != null && a.optString("communityId").equals(cm.optString("communityId"))
						|| !a.has("communityId") && a.optString("cityName").equals(city)))
					ads.put(new JSONObject().put("advImage", a.optString("advImage"))
							.put("communityName", cm == null ? "" : cm.optString("communityName")).put("couponId", a.optString("couponId", null)));
			for (JSONObject c : mCoupons.values())
				if (coupons.length() < size && "1".equals(c.optString("isShowHomePage")) && eq(c.optString("cityName"), city) && !expired(c))
					coupons.put(new JSONObject().put("couponImage", c.optString("couponImage")).put("couponId", c.optString("couponId")));
			return ok(new JSONObject().put("advList", ads).put("couponList", coupons));
		}
		case "community_app/getMsg": {
			String month = q.optString("publishTime");
			List<JSONObject> r = filter(list(mData.optJSONArray("notices")),
					n -> n.optString("communityId").equals(q.optString("communityId")) && n.optString("publishTime").startsWith(month));
			r.sort(Comparator.comparing((JSONObject n) -> n.optString("publishTime")).reversed());
			for (JSONObject n : r)
				n.put("day", n.optString("publishTime").substring(6, 8));
			return page(q, r);
		}
		case "community_app/getYellowPageList":
			return ok(filter(list(mData.optJSONArray("yellowPages")), y -> y.optString("communityId").equals(q.optString("communityId"))));
		case "community_app/getMerchantList":
			return page(q, filter(list(mData.optJSONArray("merchants")), m -> m.optString("merchantName").contains(q.optString("merchantName"))));
		case "community_app/getBusinessCircleList":
			return page(q, filter(list(mData.optJSONArray("businessCircles")), b -> eq(b.optString("cityName"), q.optString("cityName"))));
		case "community_app/getCouponList": {
			List<JSONObject> r = filter(mCoupons.values(), c -> eq(c.optString("couponId"), q.optString("couponId"))
					&& eq(c.optString("isShowHomePage"), q.optString("isShowHomePage")) && eq(c.optString("merchantId"), q.optString("merchantId"))
					&& eq(c.optString("businessCircleId"), q.optString("businessCircleId")) && eq(c.optString("cityName"), q.optString("cityName")));
			Comparator<JSONObject> price = Comparator.comparingInt(c -> c.optInt("couponPrice"));
			if ("1".equals(q.optString("priceSort")))
				r.sort(price.reversed());
			else if ("2".equals(q.optString("priceSort")))
				r.sort(price);
			return page(q, r);
		}
		case "community_app/getCouponDetail": {
			JSONObject c = mCoupons.get(q.optString("couponId"));
			return c == null ? ok() : ok(c);
		}
		case "community_app/getMyCouponList": {
			Customer c = sessionCustomer(sid);
			return page(q, myCoupons(c, cc -> eq(status(cc), q.optString("status"))));
		}
		case "community_app/getCouponByBankCardId": {
			Customer c = sessionCustomer(sid);
			return page(q, myCoupons(c, cc -> eq(cc.optString("bcBindId"), q.optString("bcBindId"))));
		}
		case "community_app/addCustomerCoupon": {
			Customer c = customer(q);
			JSONObject card = card(c, q.optString("bcBindId"));
			JSONObject cp = mCoupons.get(q.optString("couponId"));
			if (cp == null)
				throw new Fail("该优惠券不存在！");
			for (JSONObject cc : c.coupons)
				if (cc.optString("couponId").equals(cp.optString("couponId")))
					throw new Fail("您已领取过该优惠券！");
			if (expired(cp))
				throw new Fail("该优惠券已过期！");
			if (cp.optInt("usedTotal") >= cp.optInt("couponNaum"))
				throw new Fail("该优惠券已被领完！");
			checkLimit(card, cp.optString("limitBank"));
			c.coupons.add(new JSONObject().put("couponId", cp.optString("couponId")).put("bcBindId", card.optString("bcBindId")));
			cp.put("usedTotal", cp.optInt("usedTotal") + 1);
			return ok();
		}
		case "community_app/getCustomerBankCardList": {
			Customer c = customer(q);
			List<JSONObject> r = new ArrayList<>();
			for (JSONObject card : c.cards) {
				List<JSONObject> cps = myCoupons(c, cc -> cc.optString("bcBindId").equals(card.optString("bcBindId")));
				r.add(cardInfo(card).put("couponTotalNum", cps.size())
						.put("couponList", arr(cps.subList(0, Math.min(cps.size(), q.optInt("couponSize", 5))))));
			}
			return page(q, r);
		}
		case "community_app/getCustomerBankCardListEx": {
			List<JSONObject> r = new ArrayList<>();
			for (JSONObject card : customer(q).cards)
				if (fits(card, q.optString("limitBank")))
					r.add(cardInfo(card));
			return page(q, r);
		}
		case "community_app/getBankCardBin":
			return page(q, filter(list(mData.optJSONArray("cardBins")), b -> eq(b.optString("isCgnb"), q.optString("isCgnb"))));
		case "community_app/addCustomerBankCard": {
			Customer c = customer(q);
			String no = q.optString("bankCardNo");
			if (!no.matches("\\d{16,19}"))
				throw new Fail("请输入正确的银行卡号！");
			JSONObject bin = null;
			for (JSONObject b : list(mData.optJSONArray("cardBins")))
				if (no.startsWith(b.optString("cardBin")))
					bin = b;
			if (bin == null)
				throw new Fail("暂不支持该银行卡！");
			for (JSONObject card : c.cards)
				if (card.optString("bankCardNo").equals(no))
					throw new Fail("该银行卡已绑定！");
			String pin = null;
			if ("1".equals(bin.optString("isCgnb")) && (pin = StubServer.decodePin(no, q.optString("bankcardPwd"))) == null)
				throw new Fail("银行卡密码错误！");
			JSONObject card = new JSONObject().put("bcBindId", id("B")).put("bankCardNo", no)
					.put("aliasName", bin.optString("bankName") + "(" + no.substring(no.length() - 4) + ")")
					.put("isCgnb", bin.optString("isCgnb")).put("cardType", bin.optString("cardType")).put("pin", pin);
			checkLimit(card, q.optString("limitBank"));
			c.cards.add(card);
			return ok();
		}
		case "community_app/delCustomerBankCard": {
			Customer c = customer(q);
			JSONObject card = card(c, q.optString("bcBindId"));
			c.cards.remove(card);
			c.coupons.removeIf(cc -> cc.optString("bcBindId").equals(card.optString("bcBindId")));
			mSigns.removeIf(s -> s.optString("customerId").equals(c.id) && s.optString("bankcard").equals(card.optString("bankCardNo")));
			return ok();
		}
		case "community_trans/clientGetCommunitySupportTrans": {
			String cid = q.optString("communityId");
			Customer c = mCustomers.get(q.optString("customerId"));
			JSONArray all = new JSONArray(), used = new JSONArray();
			for (JSONObject t : mTrans.values()) {
				if (!t.optString("communityId").equals(cid))
					continue;
				JSONObject item = new JSONObject().put("transId", t.optString("transId")).put("transType", t.optString("transType"))
						.put("company", t.optString("company"));
				all.put(item);
				if (c != null && c.accounts.stream().anyMatch(k -> k.startsWith(key(cid, t.optString("transId"), ""))))
					used.put(item);
			}
			return ok(new JSONObject().put("communityTrans", all).put("userUsedTrans", used));
		}
		case "community_trans/getUserArrearage": {
			Customer c = customer(q);
			String transId = q.optString("transId"), userNumber = q.optString("userNumber");
			List<JSONObject> accs = new ArrayList<>();
			if (!userNumber.isEmpty()) {
				String[] p = prefix(userNumber);
				for (JSONObject a : mAccounts.values())
					if (eq(a.optString("communityId"), p[0]) && a.optString("userNumber").equals(p[1]) && eq(a.optString("transId"), transId))
						accs.add(a);
				if (accs.isEmpty())
					throw new Fail("未查询到该户号，请核对后重试！");
				for (JSONObject a : accs)
					c.accounts.add(key(a));
			} else {
				for (String k : c.accounts)
					if (eq(mAccounts.get(k).optString("transId"), transId))
						accs.add(mAccounts.get(k));
			}
			List<JSONObject> r = new ArrayList<>();
			for (JSONObject a : accs) {
				JSONObject item = arrear(c, a);
				if (eq(item.optString("isSign"), q.optString("isSign")) && (!userNumber.isEmpty() || !item.optString("orderId").isEmpty()))
					r.add(item);
			}
			return page(q, r);
		}
		case "community_trans/userSign": {
			Customer c = customer(q);
			List<String> transIds = split(q.optString("transId"));
			String[] p = prefix(q.optString("userNumber"));
			List<String> numbers = split(p[1]);
			if (!q.optString("isSign").matches("[01]"))
				throw new Fail("签约类型错误！");
			if (transIds.isEmpty() || transIds.size() != numbers.size())
				throw new Fail("请选择需要签约的缴费项目！");
			JSONObject card = checkPin(c, q.optString("bankcard"), q.optString("bankcardPwd"));
			List<JSONObject> accs = new ArrayList<>();
			for (int i = 0; i < numbers.size(); i++) {
				JSONObject a = null;
				for (JSONObject x : mAccounts.values())
					if (eq(x.optString("communityId"), p[0]) && x.optString("transId").equals(transIds.get(i))
							&& x.optString("userNumber").equals(numbers.get(i)))
						a = x;
				if (a == null)
					throw new Fail("未查询到户号" + numbers.get(i) + "！");
				if ("0".equals(q.optString("isSign")) && sign(c, a) == null)
					throw new Fail("户号" + numbers.get(i) + "未开通免卡密支付！");
				accs.add(a);
			}
			for (JSONObject a : accs) {
				mSigns.remove(sign(c, a));
				if ("1".equals(q.optString("isSign"))) {
					mSigns.add(new JSONObject().put("signId", id("S")).put("customerId", c.id).put("account", key(a))
							.put("bankcard", card.optString("bankCardNo")));
					c.accounts.add(key(a));
				}
			}
			return ok();
		}
		case "community_trans/removeUserSign": {
			Customer c = customer(q);
			if (!mSigns.removeIf(s -> s.optString("customerId").equals(c.id) && s.optString("signId").equals(q.optString("signId"))))
				throw new Fail("签约信息不存在！");
			return ok();
		}
		case "community_trans/payBMJForder": {
			Customer c = customer(q);
			List<JSONObject> accs = new ArrayList<>();
			for (String o : new LinkedHashSet<>(split(q.optString("orderId")))) {
				if (!mOrders.containsKey(o))
					throw new Fail("订单不存在或已支付！");
				accs.add(mOrders.get(o));
			}
			if (accs.isEmpty())
				throw new Fail("请选择需要缴费的账单！");
			String bankcard = q.optString("bankcard");
			if (!bankcard.isEmpty())
				checkPin(c, bankcard, q.optString("pin"));
			else
				for (JSONObject a : accs)
					if (sign(c, a) == null)
						throw new Fail("户号" + a.optString("userNumber") + "未开通免卡密支付！");
			for (JSONObject a : accs)
				settle(c, a, bankcard.isEmpty() ? sign(c, a).optString("bankcard") : bankcard);
			return ok();
		}
		case "community_trans/clientGetUserPayHistory": {
			Customer c = customer(q);
			String start = q.optString("startTime"), end = q.optString("endTime");
			List<JSONObject> r = new ArrayList<>();
			for (JSONObject p : mPayments) {
				String stamp = p.optString("stamp");
				if (p.optString("customerId").equals(c.id) && eq(p.optString("transType"), q.optString("transType"))
						&& (start.isEmpty() || stamp.compareTo(start) >= 0) && (end.isEmpty() || stamp.compareTo(end) <= 0))
					r.add(0, p);
			}
			return page(q, r);
		}
		case "push/getPushMsg": {
			Customer c = mCustomers.get(q.optString("userId"));
			if (c == null)
				throw new Fail("用户不存在！");
			return ok(c.push);
		}
		case "push/pushMsgReceipt": {
			Customer c = mCustomers.get(q.optString("userId"));
			if (c == null)
				throw new Fail("用户不存在！");
			JSONArray ids = q.optJSONArray("msgIdList");
			for (int i = 0; ids != null && i < ids.length(); i++) {
				String id = ids.optString(i);
				c.push.removeIf(m -> m.optString("msgId").equals(id));
			}
			return ok();
		}
		default:
			throw new Fail("接口不存在：" + path);
		}
	}

	// ---- helpers ----

	private Customer addCustomer(String phone, String pwd, String nickName, String communityId) {
		Customer c = new Customer();
		c.id = id("U");
		c.recommendCode = "TJ" + c.id.substring(1);
		c.phone = phone;
		c.pwd = pwd;
		c.nickName = nickName;
		c.communityId = communityId;
		if (mCommunities.containsKey(communityId))
			c.communities.add(communityId);
		mCustomers.put(c.id, c);
		mPhones.put(phone, c);
		return c;
	}

	private JSONObject login(Customer c, String sid) {
		mSessionCustomer.put(sid, c.id);
		mLastCustomer = c.id;
		JSONObject cm = mCommunities.get(c.communityId);
		JSONObject r = new JSONObject().put("customerId", c.id).put("phone", c.phone).put("nickName", c.nickName);
		return cm == null ? r : r.put("communityId", cm.optString("communityId")).put("cityName", cm.optString("cityName"))
				.put("communityName", cm.optString("communityName"));
	}

	private void checkSms(String phone, String code) {
		if (code.isEmpty() || !code.equals(mSms.get(phone)))
			throw new Fail("短信验证码错误！");
	}

	private void device(String imei, String communityId) {
		if (!imei.isEmpty() && mCommunities.containsKey(communityId))
			mDevices.computeIfAbsent(imei, k -> new LinkedHashSet<>()).add(communityId);
	}

	private Customer customer(JSONObject q) {
		Customer c = mCustomers.get(q.optString("customerId"));
		if (c == null)
			throw new Fail("请先登录！");
		return c;
	}

	/** The two coupon lists send no customer id: the session's customer, else the last one who logged in. */
	private Customer sessionCustomer(String sid) {
		Customer c = mCustomers.get(mSessionCustomer.getOrDefault(sid, mLastCustomer == null ? "" : mLastCustomer));
		if (c == null)
			throw new Fail("请先登录！");
		return c;
	}

	private List<JSONObject> communities(Collection<JSONObject> src, String city, String word) {
		List<JSONObject> r = new ArrayList<>();
		for (JSONObject c : src)
			if (eq(c.optString("cityName"), city) && (c.optString("communityName").contains(word) || c.optString("address").contains(word)))
				r.add(c);
		return r;
	}

	private String id(String prefix) {
		return prefix + (++mSeq);
	}

	private static boolean expired(JSONObject coupon) {
		return coupon.optString("endTime").compareTo(stamp(new Date())) < 0;
	}

	/** "1" unused, "2" used (at a merchant, outside the app: only seed data has a used time), "3" expired. */
	private String status(JSONObject cc) {
		if (!cc.optString("usedTime").isEmpty())
			return "2";
		return expired(mCoupons.get(cc.optString("couponId"))) ? "3" : "1";
	}

	private List<JSONObject> myCoupons(Customer c, Predicate<JSONObject> p) {
		List<JSONObject> r = new ArrayList<>();
		for (JSONObject cc : c.coupons) {
			if (!p.test(cc))
				continue;
			JSONObject cp = mCoupons.get(cc.optString("couponId"));
			r.add(new JSONObject().put("couponId", cp.optString("couponId")).put("couponName", cp.optString("couponName"))
					.put("description", cp.optString("description")).put("couponImage", cp.optString("couponImage")).put("num", "1")
					.put("status", status(cc)).put("endTime", cp.optString("endTime")).put("usedTime", cc.optString("usedTime"))
					.put("bcBindId", cc.optString("bcBindId")));
		}
		return r;
	}

	private JSONObject card(Customer c, String bcBindId) {
		for (JSONObject card : c.cards)
			if (card.optString("bcBindId").equals(bcBindId))
				return card;
		throw new Fail("该银行卡不存在！");
	}

	private static JSONObject cardInfo(JSONObject card) {
		return new JSONObject().put("bcBindId", card.optString("bcBindId")).put("bankCardNo", card.optString("bankCardNo"))
				.put("aliasName", card.optString("aliasName"));
	}

	/** limitBank "2": any UnionPay card (62...); other non-empty values: the bank's own debit cards. */
	private static boolean fits(JSONObject card, String limitBank) {
		if (limitBank.isEmpty())
			return true;
		if ("2".equals(limitBank))
			return card.optString("bankCardNo").startsWith("62");
		return "1".equals(card.optString("isCgnb")) && "1".equals(card.optString("cardType"));
	}

	private static void checkLimit(JSONObject card, String limitBank) {
		if (!fits(card, limitBank))
			throw new Fail("2".equals(limitBank) ? "本券限银联卡(卡号62开头)持卡人使用！" : "本券仅支持青禾金融借记卡！");
	}

	/** The customer's bound card whose password the PIN block carries. */
	private JSONObject checkPin(Customer c, String bankcard, String pinBlock) {
		JSONObject card = null;
		for (JSONObject k : c.cards)
			if (k.optString("bankCardNo").equals(bankcard))
				card = k;
		if (card == null)
			throw new Fail("请先绑定该银行卡！");
		String pin = StubServer.decodePin(bankcard, pinBlock);
		if (pin == null || card.has("pin") && !card.optString("pin").equals(pin))
			throw new Fail("银行卡密码错误！");
		return card;
	}

	private JSONObject sign(Customer c, JSONObject account) {
		for (JSONObject s : mSigns)
			if (s.optString("customerId").equals(c.id) && s.optString("account").equals(key(account)))
				return s;
		return null;
	}

	/** One account's arrears record; an account with unpaid bills gets an order (kept until paid). */
	private JSONObject arrear(Customer c, JSONObject a) {
		JSONObject t = mTrans.get(a.optString("transId")), cm = mCommunities.get(a.optString("communityId")), s = sign(c, a);
		JSONObject r = new JSONObject().put("orderId", "").put("amount", 0).put("orderInfo", "").put("transId", t.optString("transId"))
				.put("transType", t.optString("transType")).put("company", t.optString("company"))
				.put("userNumber", a.optString("userNumber")).put("communityId", cm.optString("communityId"))
				.put("communityName", cm.optString("communityName")).put("isSign", s == null ? "0" : "1")
				.put("signId", s == null ? "" : s.optString("signId")).put("bankcard", s == null ? "" : s.optString("bankcard"));
		List<JSONObject> bills = unpaid(a);
		if (!bills.isEmpty()) {
			if (!a.has("orderId")) {
				a.put("orderId", id("D"));
				mOrders.put(a.optString("orderId"), a);
			}
			r.put("orderId", a.optString("orderId")).put("amount", sum(bills)).put("orderInfo", orderInfo(bills));
		}
		return r;
	}

	private static List<JSONObject> unpaid(JSONObject account) {
		return filter(list(account.optJSONArray("bills")), b -> !"1".equals(b.optString("paid")));
	}

	private static int sum(List<JSONObject> bills) {
		int r = 0;
		for (JSONObject b : bills)
			r += b.optInt("amount");
		return r;
	}

	/** "yyyyMM,yuan,memo|..." */
	private static String orderInfo(List<JSONObject> bills) {
		StringBuilder sb = new StringBuilder();
		for (JSONObject b : bills)
			sb.append(sb.length() == 0 ? "" : "|").append(b.optString("month")).append(",").append(yuan(b.optInt("amount")))
					.append(",").append(b.optString("memo"));
		return sb.toString();
	}

	private static String yuan(int fen) {
		return String.format("%d.%02d", fen / 100, fen % 100);
	}

	/** Pays an account's order: settles its bills, records the payment and queues a push message (period: data's "pushPeriod" s, default 60). */
	private void settle(Customer c, JSONObject a, String bankcard) {
		List<JSONObject> bills = unpaid(a);
		JSONObject t = mTrans.get(a.optString("transId"));
		Date now = new Date();
		JSONObject p = new JSONObject().put("orderId", a.optString("orderId")).put("customerId", c.id)
				.put("transId", t.optString("transId")).put("transType", t.optString("transType")).put("company", t.optString("company"))
				.put("userNumber", a.optString("userNumber")).put("amount", sum(bills)).put("orderInfo", orderInfo(bills))
				.put("bankcard", bankcard).put("payTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now)).put("stamp", stamp(now));
		for (JSONObject b : bills)
			b.put("paid", "1");
		mOrders.remove(a.optString("orderId"));
		a.remove("orderId");
		mPayments.add(p);
		c.push.add(new JSONObject().put("msgId", id("M")).put("msgType", "1").put("title", "缴费成功").put("period", mData.optInt("pushPeriod", 60))
				.put("content", "您的" + t.optString("company") + "账单(户号" + a.optString("userNumber") + ")已缴费" + yuan(p.optInt("amount")) + "元"));
		StubServer.log("paid " + p.optString("orderId") + " " + key(a) + " " + p.optInt("amount") + " fen by " + c.phone);
	}

	private static String stamp(Date d) {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(d);
	}

	private static String key(String communityId, String transId, String userNumber) {
		return communityId + "|" + transId + "|" + userNumber;
	}

	private static String key(JSONObject a) {
		return key(a.optString("communityId"), a.optString("transId"), a.optString("userNumber"));
	}

	/** "C01-3-2-501" -> {"C01", "3-2-501"}; without a known community prefix, {"", whole} (any community). */
	private String[] prefix(String userNumber) {
		int i = userNumber.indexOf('-');
		if (i > 0 && mCommunities.containsKey(userNumber.substring(0, i)))
			return new String[] { userNumber.substring(0, i), userNumber.substring(i + 1) };
		return new String[] { "", userNumber };
	}

	/** True when the client's version is older than the latest one (numeric parts compared). */
	private static boolean older(String client, String latest) {
		String[] a = client.replaceAll("^\\D+", "").split("\\D+"), b = latest.split("\\D+");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length && !a[i].isEmpty() ? Integer.parseInt(a[i]) : 0, y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y)
				return x < y;
		}
		return false;
	}

	/** An empty filter matches everything. */
	private static boolean eq(String value, String filter) {
		return filter.isEmpty() || value.equals(filter);
	}

	private static List<String> split(String s) {
		List<String> r = new ArrayList<>();
		for (String p : s.split(","))
			if (!p.trim().isEmpty())
				r.add(p.trim());
		return r;
	}

	static List<JSONObject> list(JSONArray a) {
		List<JSONObject> r = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++)
			r.add(a.optJSONObject(i));
		return r;
	}

	private static List<JSONObject> filter(Collection<JSONObject> src, Predicate<JSONObject> p) {
		List<JSONObject> r = new ArrayList<>();
		for (JSONObject o : src)
			if (p.test(o))
				r.add(o);
		return r;
	}

	private static JSONArray arr(Collection<JSONObject> items) {
		JSONArray r = new JSONArray();
		for (JSONObject o : items)
			r.put(o);
		return r;
	}

	static JSONObject reply(int code, String msg, int total, JSONArray data) {
		return new JSONObject().put("code", code).put("msg", msg).put("total", total).put("data", data);
	}

	private static JSONObject ok(JSONObject... items) {
		return ok(List.of(items));
	}

	private static JSONObject ok(List<JSONObject> items) {
		return reply(0, "成功", items.size(), arr(items));
	}

	/** pageIndex (1-based) / pageSize; total counts every matching record. */
	private static JSONObject page(JSONObject q, List<JSONObject> all) {
		int size = q.optInt("pageSize"), from = (Math.max(1, q.optInt("pageIndex", 1)) - 1) * Math.max(size, 1);
		List<JSONObject> r = size <= 0 ? all : all.subList(Math.min(from, all.size()), Math.min(from + size, all.size()));
		return reply(0, "成功", all.size(), arr(r));
	}
}
