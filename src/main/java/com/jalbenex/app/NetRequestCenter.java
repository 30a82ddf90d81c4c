/*
 * Builds the JSON request bodies for the app's server endpoints, whose paths are kept here as
 * string constants. There are two kinds of static helper. One kind fills a JSONObject and passes
 * it straight to NetHelper.getInstance().request with the caller's NetRequestListener. The other
 * kind only returns the built JSONObject, or null if building failed, and leaves sending to the
 * caller. Optional arguments are added only when CommHelper.checkNull returns false for them. A
 * few helpers also read shared values ("biotopeId", "city") from GlobalDataHelper, so those values
 * must be stored before the helpers run for them to have any effect.
 */
package com.jalbenex.app;

import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.net.NetHelper;
import com.torterio.androidcore.net.NetRequestListener;
import com.torterio.androidcore.util.CommHelper;

/**
 * Keeps no state of its own and has only static members, so callers use it without creating an
 * instance.
 */
public class NetRequestCenter {

	
	
	/**
	 * Each path is passed as the first argument to NetHelper.getInstance().request, so it must
	 * match the server route exactly; changing a string here changes the route for every helper
	 * that uses it.
	 */
	public static final String I_verify_dxyzmhq = "community_app/getVerifyCode";// 获取短信验证码
	
	public static final String I_community_app_getSplashImage = "community_app/getSplashImage";// 获取启动页图片信息
	public static final String I_client_khdxbbjc = "client/khdxbbjc";// 客户端检查版本
	
	public static final String I_community_user_regAndLogin = "community_user/regAndLogin";// 注册并且登入
	public static final String I_community_user_getLoginAccount = "community_user/getLoginAccount";// 验证登入手机号
	public static final String I_community_user_login = "community_user/login";// 普通登入

	public static final String I_customer_findPwd = "customer/findPwd"; // 找回密码
	public static final String I_customer_xgmm = "customer/xgmm"; // 修改密码
	
	public static final String I_community_user_getPersonData = "community_user/getPersonData";// 获取个人数据
	public static final String I_community_user_updatePersonData = "community_user/updatePersonData";// 更新个人信息
	public static final String I_community_user_setRecommendCode = "community_user/setRecommendCode"; // 设置推荐码
	
	public static final String I_community_app_getCityList = "community_app/getCityList"; // 获取城市列表
	public static final String I_community_app_getCommunity = "community_app/getCommunity"; // 获取小区
	public static final String I_community_app_getAdvInfo = "community_app/getAdvInfo"; // 获取导航广告信息
	
	public static final String I_community_app_getMsg = "community_app/getMsg"; // 获取小区消息
	public static final String I_community_app_readMsg = "community_app/readMsg"; // 阅读消息
	
	public static final String I_community_app_getYellowPageList = "community_app/getYellowPageList"; // 获取分类信息
	
	public static final String I_community_app_updateCustomerCommunity = "community_app/updateCustomerCommunity"; // 更新客户所在小区信息
	public static final String I_community_app_addCustomerCommunity = "community_app/addCustomerCommunity"; // 增加个人拥有小区信息
	public static final String I_community_app_getCustomerCommunity = "community_app/getCustomerCommunity"; // 获取个人拥有小区信息
	public static final String I_community_app_getNearCommunity = "community_app/getNearCommunity"; // 获取附近小区
	public static final String I_community_app_getMerchantList = "community_app/getMerchantList"; // 获取商家列表
	public static final String I_community_app_getBusinessCircleList = "community_app/getBusinessCircleList"; // 获取商圈列表
	public static final String I_community_app_getCouponByBankCardId = "community_app/getCouponByBankCardId"; // 根据银行卡获取优惠券列表
	public static final String I_community_app_getMyCouponList = "community_app/getMyCouponList"; // 获取个人优惠券列表
	public static final String I_community_app_getCouponList = "community_app/getCouponList"; // 获取优惠券列表
	public static final String I_community_app_getCouponDetail = "community_app/getCouponDetail"; // 获取优惠券详情
	public static final String I_community_app_getAdvInfoAndCouponInfo = "community_app/getAdvInfoAndCouponInfo"; // 获取优惠广告和优惠券列表
	public static final String I_community_app_getCustomerBankCardList = "community_app/getCustomerBankCardList"; // 获取银行卡列表
	public static final String I_community_app_getCustomerBankCardListEx = "community_app/getCustomerBankCardListEx"; // 获取客户银行卡列表
	
	public static final String I_community_app_getBankCardBin = "community_app/getBankCardBin"; // 获取银行卡支持信息
	
	public static final String I_community_app_addCustomerBankCard = "community_app/addCustomerBankCard"; // 增加客户银行卡
	public static final String I_community_app_delCustomerBankCard = "community_app/delCustomerBankCard"; // 删除客户银行卡
	
	public static final String I_community_app_addCustomerCoupon = "community_app/addCustomerCoupon"; // 添加用户优惠券
	
	public static final String I_community_trans_getUserArrearage = "community_trans/getUserArrearage"; // 获取用户欠费
	public static final String I_community_trans_clientGetCommunitySupportTrans = "community_trans/clientGetCommunitySupportTrans"; // 获取小区支付类型
	public static final String I_community_trans_clientGetUserSign = "community_trans/clientGetUserSign"; // 获取用户签约类型
	public static final String I_community_trans_userSign = "community_trans/userSign"; // 用户签约
	public static final String I_community_trans_removeUserSign = "community_trans/removeUserSign"; // 移除签约
	public static final String I_community_trans_payBMJForder = "community_trans/payBMJForder"; // 支付订单
	/**
	 * Used by community_trans_clientGetUserPayHistory, which pads the start and end times before
	 * sending.
	 */
	public static final String I_community_trans_clientGetUserPayHistory = "community_trans/clientGetUserPayHistory"; 
	
	/**
	 * These two routes sit under push/ rather than community_; their helpers below only build the
	 * body and return it, so the caller decides how and when to send.
	 */
	public static final String I_community_push_getPushMsg = "push/getPushMsg"; 
	public static final String I_community_push_pushMsgReceipt = "push/pushMsgReceipt"; 
	
	/**
	 * Sends the filter value and the paging values exactly as given. isCgnb is not passed through
	 * CommHelper.checkNull, unlike the optional filters in other helpers.
	 */
	public final static void community_app_getBankCardBin(String isCgnb,int pageIndex,int pageSize,NetRequestListener l){
		
		try{
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("isCgnb",isCgnb);
			jsonObject.put("pageIndex",pageIndex);
			jsonObject.put("pageSize",pageSize);
			
			// The result reaches the caller only through l. If building the body throws, the catch
			// prints the stack trace and no request is made, so l is never called from this
			// method.
			NetHelper.getInstance().request(I_community_app_getBankCardBin, jsonObject.toString(), l);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Only customerId and the paging values are always added. transType, startTime and endTime are
	 * each added only when CommHelper.checkNull returns false for them, so the server gets no
	 * filter at all for a blank argument.
	 */
	public static void community_trans_clientGetUserPayHistory(String customerId,String transType,String startTime,String endTime,int pageIndex,int pageSize, NetRequestListener l){
		
		try{
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("customerId",customerId);
			if(!CommHelper.checkNull(transType)){
				jsonObject.put("transType",transType);
			}

			if (!CommHelper.checkNull(startTime)) {
				// Appends six digits to the start value and the end value: 000000 to the start and
				// 235959 to the end. Callers therefore pass the value without that tail; if a
				// start value S is given, the server receives S followed by 000000.
				jsonObject.put("startTime", startTime + "000000");
			}
			if (!CommHelper.checkNull(endTime)) {
				jsonObject.put("endTime", endTime + "235959");
			}
			
			// Paging is added after the optional filters and is never filtered, so a page of 0 or
			// a negative size is sent unchanged.
			jsonObject.put("pageIndex",pageIndex);
			jsonObject.put("pageSize",pageSize);
			
			NetHelper.getInstance().request(I_community_trans_clientGetUserPayHistory, jsonObject.toString(), l);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Returns the body instead of sending it. msgIdList is put in as a nested array value, so the
	 * caller's JSONArray ends up inside the receipt body.
	 */
	public static JSONObject community_push_pushMsgReceipt(String userId,JSONArray msgIdList){
		
		JSONObject jsonObject = null;
		try{
			jsonObject = new JSONObject();
			jsonObject.put("userId",userId);
			jsonObject.put("msgIdList",msgIdList);
		}catch(Exception e){
			e.printStackTrace();
			// Setting the result back to null on failure lets callers tell a failed build from a
			// good one by checking for null, rather than sending a half-filled object.
			jsonObject = null;
		}
		return jsonObject;
	}
	
	
	/**
	 * Builds a one-key body with userId and returns it; the return value is null only when put
	 * throws.
	 */
	public static JSONObject community_push_getPushMsg(String userId){
		
		JSONObject jsonObject = null;
		try{
			jsonObject = new JSONObject();
			jsonObject.put("userId",userId);
		}catch(Exception e){
			e.printStackTrace();
			jsonObject = null;
		}
		return jsonObject;
	}
	
	/**
	 * Sends customerId, transId, bankcard, bankcardPwd and isSign without checking them.
	 * userNumber is rewritten when a biotopeId is stored in GlobalDataHelper.
	 */
	public static void community_trans_userSign(String customerId,String transId,String bankcard,String bankcardPwd,
			String userNumber,String isSign,NetRequestListener l){
		
		
		try{
			JSONObject jsonObject = new JSONObject();
			
			jsonObject.put("customerId",customerId);
			jsonObject.put("transId",transId);
			jsonObject.put("bankcard",bankcard);
			jsonObject.put("bankcardPwd",bankcardPwd);
			
			// When "biotopeId" is present, the stored value and a hyphen are put in front of
			// userNumber: biotopeId "B1" with userNumber "1203" gives "B1-1203". With no stored
			// key, the number goes out as given.
			if(GlobalDataHelper.getInstance().containKey("biotopeId")){
				jsonObject.put("userNumber",GlobalDataHelper.getInstance().getString("biotopeId")+"-"+userNumber);
			}else{
				jsonObject.put("userNumber",userNumber);
			}
			
			jsonObject.put("isSign",isSign);
			
			NetHelper.getInstance().request(I_community_trans_userSign, jsonObject.toString(), l);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
	}
	
	
	/**
	 * orderId and customerId are always added; bankcard and pin are added only when
	 * CommHelper.checkNull returns false for them, so a payment can be sent without either.
	 */
	public static void community_trans_payBMJForder(String customerId,String orderId,String bankcard,String pin,NetRequestListener l){
	
		
		try{
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("orderId",orderId);
			jsonObject.put("customerId",customerId);
			if(!CommHelper.checkNull(bankcard)){
				jsonObject.put("bankcard",bankcard);
			}
			if(!CommHelper.checkNull(pin)){
				jsonObject.put("pin",pin);
			}
			
			
			NetHelper.getInstance().request(I_community_trans_payBMJForder, jsonObject.toString(), l);
		}catch(Exception e){
			e.printStackTrace();
		}
	
		
	}
	
	/**
	 * Sends customerId and signId with no checks; signId is expected to come from an earlier
	 * user-sign lookup response.
	 */
	public static void community_trans_removeUserSign(String customerId,String signId,NetRequestListener l){
		
		try{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("customerId",customerId);
		jsonObject.put("signId",signId);
		
		NetHelper.getInstance().request(I_community_trans_removeUserSign, jsonObject.toString(), l);
		
		
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	
	
	
	/**
	 * Asks for the user's sign records filtered by transId; both values are put without any check.
	 */
	public static void community_trans_clientGetUserSign(String customerId,String transId,NetRequestListener l){
		
		try{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("customerId",customerId);
		jsonObject.put("transId",transId);
		
		NetHelper.getInstance().request(I_community_trans_clientGetUserSign, jsonObject.toString(), l);
		
		
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Only customerId and the paging values are always added. transId, userNumber and isSign are
	 * each optional and are left out when CommHelper.checkNull returns true.
	 */
	public static void community_trans_getUserArrearage(String customerId,String userNumber,String transId,String isSign,int pageIndex,int pageSize,NetRequestListener l){
		
		try{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("customerId",customerId);
			if(!CommHelper.checkNull(transId)){
				jsonObject.put("transId",transId);
			}
			
			if(!CommHelper.checkNull(userNumber)){
				// The biotopeId prefix is applied only inside the userNumber check, so a blank
				// userNumber adds nothing, not even the prefix. community_trans_userSign, by
				// contrast, always puts userNumber.
				if(GlobalDataHelper.getInstance().containKey("biotopeId")){
					jsonObject.put("userNumber",GlobalDataHelper.getInstance().getString("biotopeId")+"-"+userNumber);
				}else{
					jsonObject.put("userNumber",userNumber);
				}
			}
			if(!CommHelper.checkNull(isSign)){
				jsonObject.put("isSign",isSign);
			}

			jsonObject.put("pageIndex",pageIndex);
			jsonObject.put("pageSize",pageSize);
			NetHelper.getInstance().request(I_community_trans_getUserArrearage, jsonObject.toString(), l);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
	}
	
	
	public static void community_trans_clientGetCommunitySupportTrans(String communityId,String customerId,int pageIndex,int pageSize,NetRequestListener l){
		
		try{
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("communityId",communityId);
			// customerId is optional here, so the request can also be made for a community without
			// a logged-in customer.
			if(!CommHelper.checkNull(customerId)){
				jsonObject.put("customerId",customerId);
			}
			jsonObject.put("pageIndex",1);
			jsonObject.put("pageSize",pageSize);
			
			
			NetHelper.getInstance().request(I_community_trans_clientGetCommunitySupportTrans, jsonObject.toString(), l);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		
	}
	
	
	
	/**
	 * Always asks for the first page (pageIndex 1), and the caller chooses only the size.
	 * communityId and cityName are put without any check.
	 */
	public static void community_app_getAdvInfoAndCouponInfo(String communityId,String cityName,int pageSize,NetRequestListener l){
		
		try{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("communityId",communityId);
			jsonObject.put("cityName",cityName);
			jsonObject.put("pageIndex",1);
			jsonObject.put("pageSize",pageSize);
			NetHelper.getInstance().request(I_community_app_getAdvInfoAndCouponInfo, jsonObject.toString(), l);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Removes a bound card by its bcBindId; both values are sent as given.
	 */
	public static void community_app_delCustomerBankCard(String customerId,String bcBindId,NetRequestListener l){
		
		try{			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("customerId",customerId);
			jsonObject.put("bcBindId",bcBindId);
			NetHelper.getInstance().request(I_community_app_delCustomerBankCard, jsonObject.toString(), l);
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * customerId and bankCardNo are always added. The other six values are each added only when
	 * CommHelper.checkNull returns false for them, so the key set varies with the caller's input.
	 */
	public static void community_app_addCustomerBankCard(String customerId,String bankCardNo,String aliasName,String idCardType, String idCardNum,
			String idCardName,String bankcardPwd,String limitBank,NetRequestListener l){
		
		try{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("customerId",customerId);
			jsonObject.put("bankCardNo",bankCardNo);
			
			// These if statements have no braces, so only the single put right after each one is
			// conditional; a second line added under one of them would run every time.
			if(!CommHelper.checkNull(aliasName))
				jsonObject.put("aliasName",aliasName);
			
			if(!CommHelper.checkNull(idCardType))
				jsonObject.put("idCardType",idCardType);
			
			if(!CommHelper.checkNull(idCardNum))
				jsonObject.put("idCardNum",idCardNum);
			
			if(!CommHelper.checkNull(idCardName))
				jsonObject.put("idCardName",idCardName);
			
			if(!CommHelper.checkNull(limitBank))
				jsonObject.put("limitBank",limitBank);
			
			if(!CommHelper.checkNull(bankcardPwd))
				jsonObject.put("bankcardPwd",bankcardPwd);
			
			NetHelper.getInstance().request(I_community_app_addCustomerBankCard, jsonObject.toString(), l);
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * limitBank is an optional filter on the card list. When it is blank, the body holds only
	 * customerId and the paging values.
	 */
	public static void community_app_getCustomerBankCardListEx(String customerId,String limitBank,int pageIndex,int pageSize, NetRequestListener l){
		
		try{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("customerId",customerId);
			if(!CommHelper.checkNull(limitBank))
				jsonObject.put("limitBank",limitBank);
			jsonObject.put("pageIndex",pageIndex);
			jsonObject.put("pageSize",pageSize);
			NetHelper.getInstance().request(I_community_app_getCustomerBankCardListEx, jsonObject.toString(), l);
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Asks for the customer's card list with paging from the caller.
	 */
	public static void community_app_getCustomerBankCardList(String customerId,int pageIndex,int pageSize,NetRequestListener l){
		
		try{
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("customerId",customerId);
			// couponSize is fixed at 5 on every call; callers have no argument to change it.
			jsonObject.put("couponSize",5);
			jsonObject.put("pageIndex",pageIndex);
			jsonObject.put("pageSize",pageSize);
			NetHelper.getInstance().request(I_community_app_getCustomerBankCardList, jsonObject.toString(), l);
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Sends customerId, couponId and bcBindId, all put unchecked, so the coupon is linked to the
	 * given card binding.
	 */
	public static final void community_app_addCustomerCoupon(String customerId,String couponId,String bcBindId,NetRequestListener l){
		
		try{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("customerId",customerId);
			jsonObject.put("couponId",couponId);
			jsonObject.put("bcBindId",bcBindId);
			NetHelper.getInstance().request(I_community_app_addCustomerCoupon, jsonObject.toString(), l);
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns the body instead of sending it. With a blank bcBindId, the body holds only pageIndex
	 * and pageSize.
	 */
	public static JSONObject community_app_getCouponByBankCardId(String bcBindId,int pageIndex,int pageSize){
		
		JSONObject jsonObject = null;
		try{
			jsonObject = new JSONObject();
			if(!CommHelper.checkNull(bcBindId))
				jsonObject.put("bcBindId",bcBindId);

			jsonObject.put("pageIndex",pageIndex);
			jsonObject.put("pageSize",pageSize);
			
		}catch(Exception e){
			e.printStackTrace();
			jsonObject = null;
		}
		return jsonObject;
		
	}
	
	
	
	/**
	 * Returns the body. status is the only filter and is dropped when CommHelper.checkNull returns
	 * true; customer identity is not added here.
	 */
	public static JSONObject community_app_getMyCouponList(String status,int pageIndex,int pageSize){
		
		JSONObject jsonObject = null;
		try{
			jsonObject = new JSONObject();
			if(!CommHelper.checkNull(status))
				jsonObject.put("status",status);

			jsonObject.put("pageIndex",pageIndex);
			jsonObject.put("pageSize",pageSize);
			
		}catch(Exception e){
			e.printStackTrace();
			jsonObject = null;
		}
		return jsonObject;
		
	}
	
	
	/**
	 * All six filters are optional; any one for which CommHelper.checkNull returns true is left
	 * out. With every filter blank, the body holds only pageIndex and pageSize.
	 */
	public static void community_app_getCouponList(String couponId,String isShowHomePage,String merchantId,String businessCircleId,
			String priceSort,String cityName,int pageIndex,int pageSize,NetRequestListener l){
		
		try{
			
			JSONObject jsonObject = new JSONObject();
			if(!CommHelper.checkNull(couponId))
				jsonObject.put("couponId",couponId);
			if(!CommHelper.checkNull(isShowHomePage))
				jsonObject.put("isShowHomePage",isShowHomePage);
			
			if(!CommHelper.checkNull(merchantId))
				jsonObject.put("merchantId",merchantId);
			
			if(!CommHelper.checkNull(businessCircleId))
				jsonObject.put("businessCircleId",businessCircleId);
			
			if(!CommHelper.checkNull(priceSort))
				jsonObject.put("priceSort",priceSort);
			
			if(!CommHelper.checkNull(cityName))
				jsonObject.put("cityName",cityName);
			
			jsonObject.put("pageIndex",pageIndex);
			jsonObject.put("pageSize",pageSize);
			
			NetHelper.getInstance().request(I_community_app_getCouponList, jsonObject.toString(), l);
			
		}catch(Exception e){
			e.printStackTrace();
		}		
		
	}
	
	/**
	 * Sends a single couponId with no check; a blank id still goes to the server.
	 */
	public static void community_app_getCouponDetail(String couponId,NetRequestListener l){
		
		try{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("couponId",couponId);
			
			NetHelper.getInstance().request(I_community_app_getCouponDetail, jsonObject.toString(), l);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Returns the body. The city comes from GlobalDataHelper rather than from an argument, so the
	 * result depends on what was last stored under "city".
	 */
	public static JSONObject community_app_getBusinessCircleList(String customerId, String imei,int pageIndex,int pageSize){
		
		JSONObject jsonObject = null;
		try{
			jsonObject = new JSONObject();
			if(!CommHelper.checkNull(customerId))
				jsonObject.put("customerId",customerId);
			
			// If no "city" is stored, cityName is left out completely rather than being sent
			// empty.
			if(GlobalDataHelper.getInstance().containKey("city"))
				jsonObject.put("cityName",GlobalDataHelper.getInstance().getString("city"));
			
			jsonObject.put("pageIndex",pageIndex);
			jsonObject.put("pageSize",pageSize);
			
		}catch(Exception e){
			e.printStackTrace();
			jsonObject = null;
		}
		return jsonObject;
		
	}
	
	/**
	 * Returns the body; merchantName works as an optional search term next to the paging values.
	 */
	public static JSONObject community_app_getMerchantList(String merchantName,int pageIndex,int pageSize){
		
		JSONObject jsonObject = null;
		try{
			jsonObject = new JSONObject();
			if(!CommHelper.checkNull(merchantName))
				jsonObject.put("merchantName",merchantName);

			jsonObject.put("pageIndex",pageIndex);
			jsonObject.put("pageSize",pageSize);
			
		}catch(Exception e){
			e.printStackTrace();
			jsonObject = null;
		}
		return jsonObject;
		
	}
	
	/**
	 * Returns the body. customerId and cityName are put unchecked, while keyWords is added only
	 * when CommHelper.checkNull returns false for it.
	 */
	public static JSONObject community_app_getNearCommunity(String customerId,String cityName,String keyWords,int pageIndex,int pageSize){
	
		JSONObject jsonObject = null;
		try{
			jsonObject = new JSONObject();
			jsonObject.put("customerId",customerId);
			jsonObject.put("cityName",cityName);
			if(!CommHelper.checkNull(keyWords))
				jsonObject.put("keyWords",keyWords);
			jsonObject.put("pageIndex",pageIndex);
			jsonObject.put("pageSize",pageSize);
			
		}catch(Exception e){
			e.printStackTrace();
			jsonObject = null;
		}
		return jsonObject;
		
	}

	/**
	 * Same shape as community_app_getNearCommunity, plus an imei value that is always put.
	 */
	public static JSONObject community_app_getCustomerCommunity(String customerId,String cityName,String keyWords,String imei,int pageIndex,int pageSize){
		
		JSONObject jsonObject = null;
		try{
			jsonObject = new JSONObject();
			jsonObject.put("customerId",customerId);
			jsonObject.put("cityName",cityName);
			if(!CommHelper.checkNull(keyWords))
				jsonObject.put("keyWords",keyWords);
			jsonObject.put("imei",imei);
			jsonObject.put("pageIndex",pageIndex);
			jsonObject.put("pageSize",pageSize);
			
		}catch(Exception e){
			e.printStackTrace();
			jsonObject = null;
		}
		return jsonObject;
		
	}
	
	
	/**
	 * Sends the same three keys as community_app_addCustomerCommunity; only the endpoint differs,
	 * and that path alone decides whether the link is replaced or added.
	 */
	public static void community_app_updateCustomerCommunity(String customerId,String communityId,String imei, NetRequestListener l){
		
		try{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("customerId",customerId);
			jsonObject.put("communityId",communityId);
			jsonObject.put("imei",imei);
			NetHelper.getInstance().request(I_community_app_updateCustomerCommunity, jsonObject.toString(), l);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Sends customerId, communityId and imei unchecked to the add-community route.
	 */
	public static void community_app_addCustomerCommunity(String customerId,String communityId,String imei, NetRequestListener l){
		
		try{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("customerId",customerId);
			jsonObject.put("communityId",communityId);
			jsonObject.put("imei",imei);
			
			NetHelper.getInstance().request(I_community_app_addCustomerCommunity, jsonObject.toString(), l);
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Asks for the list for one community; communityId is the only key.
	 */
	public static void community_app_getYellowPageList(String communityId, NetRequestListener l){
		
		try{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("communityId",communityId);
			NetHelper.getInstance().request(I_community_app_getYellowPageList, jsonObject.toString(), l);
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Sends one msgId; l receives the server's reply to the read request.
	 */
	public static  void community_app_readMsg(String msgId, NetRequestListener l){
		
		try{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("msgId",msgId);
			NetHelper.getInstance().request(I_community_app_readMsg, jsonObject.toString(), l);
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Returns the body. communityId and clientId are always put; publishTime is an optional filter
	 * that is left out when blank.
	 */
	public static JSONObject community_app_getMsg(String communityId,String clientId,String publishTime,int pageIndex,int pageSize){
		
		JSONObject jsonObject = null;
		try{
			jsonObject = new JSONObject();
			jsonObject.put("communityId",communityId);
			jsonObject.put("clientId",clientId);
			if(!CommHelper.checkNull(publishTime))
				jsonObject.put("publishTime",publishTime);
			jsonObject.put("pageIndex",pageIndex);
			jsonObject.put("pageSize",pageSize);
			
		}catch(Exception e){
			e.printStackTrace();
			jsonObject = null;
		}
		return jsonObject;
		
	}
	
	
	/**
	 * Sends only communityId to fetch the advertising entries for that community.
	 */
	public static void community_app_getAdvInfo(String communityId,NetRequestListener l){
		
		try{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("communityId",communityId);
			NetHelper.getInstance().request(I_community_app_getAdvInfo, jsonObject.toString(), l);
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns the body. cityName and communityName are both optional, so with both blank only the
	 * paging values are sent.
	 */
	public static JSONObject community_app_getCommunity(String cityName,String communityName,int pageIndex,int pageSize){
		
		JSONObject jsonObject = null;
		try{
			jsonObject = new JSONObject();
			if(!CommHelper.checkNull(cityName))
				jsonObject.put("cityName",cityName);
			
			if(!CommHelper.checkNull(communityName))
				jsonObject.put("communityName",communityName);
			
			jsonObject.put("pageIndex",pageIndex);
			jsonObject.put("pageSize",pageSize);
			
		}catch(Exception e){
			e.printStackTrace();
			jsonObject = null;
		}
		return jsonObject;
		
	}
	
	/**
	 * Sends a literal "{}" body because the endpoint takes no arguments; no JSONObject is built,
	 * so there is no try/catch here.
	 */
	public static void community_app_getCityList(NetRequestListener l){
		
		NetHelper.getInstance().request(I_community_app_getCityList, "{}", l);
		
	}
	
	
	/**
	 * Sends one customerId to fetch the person data; l gets the reply.
	 */
	public static void community_user_getPersonData(String customerId,NetRequestListener l){
		try{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("customerId",customerId);
			
			NetHelper.getInstance().request(I_community_user_getPersonData, jsonObject.toString(), l);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Only nickName can be changed through this helper; it is sent together with customerId, and
	 * neither value is checked.
	 */
	public static void community_user_updatePersonData(String customerId,String nickName,NetRequestListener l){
		
		try{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("customerId",customerId);
			jsonObject.put("nickName",nickName);
			
			NetHelper.getInstance().request(I_community_user_updatePersonData, jsonObject.toString(), l);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends recommendCode for customerId without checking either value.
	 */
	public static void community_user_setRecommendCode(String customerId,String recommendCode,NetRequestListener l){
	
		try{
			JSONObject jsonObject = new JSONObject();
			
			jsonObject.put("customerId",customerId);
			jsonObject.put("recommendCode",recommendCode);
			
			NetHelper.getInstance().request(I_community_user_setRecommendCode, jsonObject.toString(), l);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends clientId, phone and verifyCode together, so a code from verify_dxyzmhq is expected to
	 * be passed in.
	 */
	public static void customer_findPwd(String clientId,String phone,String verifyCode,NetRequestListener l){
		
		try{
			JSONObject jsonObject = new JSONObject();
			
			jsonObject.put("clientId",clientId);
			jsonObject.put("phone",phone);
			jsonObject.put("verifyCode",verifyCode);
			
			NetHelper.getInstance().request(I_customer_findPwd, jsonObject.toString(), l);
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	/**
	 * Sends the current pwd and newPwd side by side; this code does no comparison or validation
	 * before sending.
	 */
	public static void customer_xgmm(String customerId,String pwd,String newPwd,NetRequestListener l){
		
		try{
			JSONObject jsonObject = new JSONObject();
			
			jsonObject.put("customerId",customerId);
			jsonObject.put("pwd",pwd);
			jsonObject.put("newPwd",newPwd);
			
			NetHelper.getInstance().request(I_customer_xgmm, jsonObject.toString(), l);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Sends the seven registration values unchecked in a single request, so registration and login
	 * happen in one server call.
	 */
	public static void community_user_regAndLogin(String phone,String pwd,String clientId,String channelNo,String version,
			String verifyCode,String imei,NetRequestListener l){
		
		
		try{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("phone",phone);
			jsonObject.put("pwd",pwd);
			jsonObject.put("clientId",clientId);
			jsonObject.put("channelNo",channelNo);
			jsonObject.put("version",version);
			jsonObject.put("verifyCode",verifyCode);
			jsonObject.put("imei",imei);
			
			NetHelper.getInstance().request(I_community_user_regAndLogin, jsonObject.toString(), l);
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

	/**
	 * Keys are put in the order phone, then clientId. JSONObject keeps insertion order, so the
	 * body text lists them in that order.
	 */
	public static void community_user_getLoginAccount(String clientId,
			String phone, NetRequestListener l) {

		// Only the phone number and clientId are sent; the reply gives the account that
		// community_user_login then takes.
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("phone", phone);
			jsonObject.put("clientId", clientId);

			NetHelper.getInstance().request(I_community_user_getLoginAccount,
					jsonObject.toString(), l);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * loginAccount, pwd and clientId are sent as given; this helper applies no encoding or hashing
	 * to pwd.
	 */
	public static void community_user_login(String loginAccount, String pwd,
			String clientId, NetRequestListener l) {

		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("loginAccount", loginAccount);
			jsonObject.put("pwd", pwd);
			jsonObject.put("clientId", clientId);

			NetHelper.getInstance().request(I_community_user_login,
					jsonObject.toString(), l);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * type is passed through unchanged; the values the server accepts for it are not defined here.
	 */
	public static void verify_dxyzmhq(String clientId, String phone, String type,
			NetRequestListener l) {

		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("clientId", clientId);
			jsonObject.put("phone", phone);
			jsonObject.put("type", type);

			NetHelper.getInstance().request(I_verify_dxyzmhq,
					jsonObject.toString(), l);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
	/**
	 * Sends only clientId to get the splash image data; l handles the reply.
	 */
	public static void community_app_getSplashImage(String clientId, NetRequestListener l){
		
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("clientId", clientId);
			NetHelper.getInstance().request(I_community_app_getSplashImage,
					jsonObject.toString(), l);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	


	/**
	 * All four values are sent even when empty; a null value is left out, because JSONObject.put
	 * drops null values. The one-argument overload below fills them with fixed defaults.
	 */
	public static void client_khdxbbjc(String clientId, String version,
			String recommendType, String recommender, NetRequestListener l) {

		// Builds and sends the four values with no CommHelper.checkNull filtering.
		try {

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("clientId", clientId);
			jsonObject.put("version", version);
			jsonObject.put("recommendType", recommendType);
			jsonObject.put("recommender", recommender);
			NetHelper.getInstance().request(I_client_khdxbbjc,
					jsonObject.toString(), l);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
	/**
	 * Fills clientId and recommender with "10000", recommendType with "1", and takes version from
	 * the appVersion string resource, so changing that resource changes the version sent.
	 */
	public static void client_khdxbbjc(NetRequestListener l){
		
		client_khdxbbjc("10000",APP.getInstance().getString(R.string.appVersion),"1","10000",l);
		
	}

	
}
