package com.jalbenex.app;

/**
 * Shared keys and codes. A_ values name screens to start; A_pay_msg's value "pay_msg" is also
 * written as a literal intent action in PushHandleListener, so changing one without the other
 * breaks opening that screen from a notification. D_ values are type codes. G_ values are keys
 * into GlobalDataHelper; PushHandleListener reads G_customerId and writes G_note, so renaming a
 * key splits readers from writers. H_ values are Message.what codes that handlers compare with ==,
 * so each must stay distinct. H_PUSH_MSG, H_PUSH_MSG_SHOWMSG and H_SHUTDOWN drive
 * PushHandleListener.
 */
public class Constance {
	
	/** start activity 登录界面*/
	public static final String A_main_login = "main_login";
	/** start activity 注册界面*/
	public static final String A_login_register = "login_register";
	/** start activity 忘记密码界面*/
	public static final String A_login_findPwd = "login_findPwd";
	/** start activity 设置昵称*/
	public static final String A_main_set_nice_name = "main_set_nice_name";
	/** start activity 选择小区*/
	public static final String A_start_choose_biotope = "start_choose_biotope";
	/** start activity 选择城市*/
	public static final String A_choose_city = "choose_city";
	/** start activity 关于协议*/
	public static final String A_about_agreement = "about_agreement";
	/** start activity 消息中心*/
	public static final String A_main_home_notice = "main_home_notice";
	/** start activity 服务菜单*/
	public static final String A_main_home_service = "main_home_service";
	/** start activity start页*/
	public static final String A_start = "start";
	/** start activity 主界面*/
	public static final String A_main_main = "main_main";
	/** start activity 小区服务*/
	public static final String A_main_recommend = "main_recommend";
	/** start activity 通知详情*/
	public static final String A_notice_detail = "notice_detail";
	/** start activity 全民赋*/
	public static final String A_quanminfu = "quanminfu";
	/** start activity 转社区弹出框*/
	public static final String A_main_change_community = "main_change_community";
	/** start activity 选择银行卡界面*/
	public static final String A_coupon_choose_bankcard = "coupon_choose_bankcard";
	/** start activity 优惠券详情*/
	public static final String A_coupon_detail2 = "coupon_detail2";
	/** start activity 优惠券详情*/
	public static final String A_coupon_detail = "coupon_detail";
	/** start activity 我的优惠券界面*/
	public static final String A_main_coupon = "main_coupon";
	/** start activity 绑定银行卡界面*/
	public static final String A_main_bank_card = "main_bank_card";	
	/** start activity 支付完成*/
	public static final String A_payOk = "payOk";
	/** start activity 水费*/
	public static final String A_payWater = "payWater";
	/** start activity 欠费查询*/
	public static final String A_payQianfei = "payQianfei";
	/** start activity 物业缴费*/
	public static final String A_pay_wuye = "pay_wuye";
	/** start activity 缴费查询*/
	public static final String A_pay_query = "pay_query";
	/** start activity 解约*/
	public static final String A_pay_jieyue = "pay_jieyue";
	/** start activity 选择银行卡页面*/
	public static final String A_pay_choosebankcard = "pay_choosebankcard";
	/** start activity 输入密码*/
	public static final String A_pay_inputpasswd = "pay_inputpasswd";
	/** start activity 支付页面*/
	public static final String A_pay_pay = "pay_pay";
	/** start activity 查询结果页面*/
	public static final String A_pay_queryresult = "pay_queryresult";
	/** start activity 社区页面*/
	public static final String A_community_detail = "community_detail";
	/** start activity 一键支付约定页面*/
	public static final String A_payOneKeyPayProtocol = "payOneKeyPayProtocol";
	/** start activity 一键支付绑定银行卡列表*/
	public static final String A_pay_onekeypaylist = "pay_onekeypaylist";
	/** start activity 一健支付支付成功页面(预付款项)*/
	public static final String A_pay_onekeypayresult2 = "pay_onekeypayresult2";
	/** start activity 一健支付支付成功页面(支付费用)*/
	public static final String A_pay_onekeypayresult = "pay_onekeypayresult";
	/** start activity 添加银行卡页面*/
	public static final String A_my_add_card = "my_add_card";
	/** start activity 关于*/
	public static final String A_main_about = "main_about";
	/** start activity 修改密码*/
	public static final String A_main_update_pwd = "main_update_pwd";
	/** start activity 版本更新*/
	public static final String A_main_update_version = "main_update_version";
	/** start activity 消息*/
	public static final String A_pay_msg = "pay_msg";
	/** start activity 更多优惠券页面*/
	public static final String A_mycard_more_coupon = "mycard_more_coupon";
	
	
	/** d type  splash 信息*/
	public static final String D_SPLASH = "1";
	/** d type  城市名称*/
	public static final String D_CITY = "2";
	/** d type  小区ID*/
	public static final String D_biotopeId = "3";
	/** d type  小区名称*/
	public static final String D_biotopeName = "4";
	/** d type  电话号码*/
	public static final String D_phone = "5";
	/** d type  登录账号*/
	public static final String D_loginAccount = "6";
	/** d type  登录密码*/
	public static final String D_pwd = "7";
	
	/** g key  小区ID*/
	public static final String G_biotopeId = "biotopeId";
	/** g key  小区名称*/
	public static final String G_biotopeName = "biotopeName";
	/** g key  商户ID*/
	public static final String G_merchantId = "merchantId";
	/** g key  推荐商户名称*/
	public static final String G_merchantName = "merchantName";
	/** g key  流水顺序*/
	public static final String G_sort = "sort";
	/** g key  银行卡BIN*/
	public static final String G_BandkBin = "bin";
	/** g key  交易号*/
	public static final String G_Trans = "trans";
	/** g key  用户ID*/
	public static final String G_customerId = "customerId";
	/** g key  登录账号*/
	public static final String G_loginAccount = "loginAccount";
	/** g key  城市*/
	public static final String G_city = "city";
	/** g key  手机号*/
	public static final String G_phone = "phone";
	/** g key  业务区域ID*/
	public static final String G_businessCircleId = "businessCircleId";
	/** g key  业务区域名称*/
	public static final String G_businessCircleName = "businessCircleName";
	
	/** g key  昵称*/
	public static final String G_nickName = "nickName";
	
	/** g key  通知*/
	public static final String G_note = "note";
	
	/** page size*/
	public static final int PAGE_SIZE = 15;
	/** handle 启动页面*/
	public static final int H_start_next = 1;
	/** handle 跳转到选择城市*/
	public static final int H_start_chooseCity = 2;
	/** handle 初始化基础数据*/
	public static final int H_start_initData = 3;
	/** handle 主界面初始，移动焦点到主界面*/
	public static final int H_Main_bottomRequestFocus = 4;
	/** handle 主页面，处理查询用户没有激活*/
	public static final int H_main_deal_user = 5;
	/** handle 主页面，处理显示中间面板，包括特权服务，全民符，全民赋*/
	public static final int H_main_show_midle = 6;
	/** handle 主页面，处理初始化首页面板，包括fragment，广告*/
	public static final int H_main_init_home = 7;
	/** handle 主页面，处理中的消息显示和广告的消息显示*/
	public static final int Mes_show = 8;
	/** handle 显示特权服务*/
	public static final int H_recommend_show = 9;
	/** handle 特权服务的请求数据*/
	public static final int H_recommend_request = 10;
	/** handle 需要登录*/
	public static final int H_NeeddLogin = 11;
	/** handle 优惠券init*/
	public static final int H_InitCoupon = 12;
	
	/** handle 是否更新应用*/
	public static final int H_update_app = 13;
	
	/** handle 安装更新*/
	public static final int H_update_install = 14;
	
	/** handle 更新应用-拿到apk*/
	public static final int H_update_getApk = 15;
	
	/** handle 检查应用版本*/
	public static final int H_check_apk = 16;
	
	/** handle 检查是否有交易发生*/
	public static final int H_check_deal = 17;
	
	/** handle 广告下一个*/
	public static final int H_main_AD_Next = 18;
	
	/** 显示城市名称*/
	public static final int H_show_city_name = 19;
	
	/** 查询正在绑定的银行卡*/
	public static final int H_queryUserBankCard = 20;
	
	/** PUSH 消息*/
	public static final int H_PUSH_MSG = 21;
	/** 显示 PUSH 消息*/
	public static final int H_PUSH_MSG_SHOWMSG = 22;
	/** 刷新列表*/
	public static final int H_REFRESH_LISTVIEW = 23;
	
	/** SHUTDOWN*/
	public static final int H_SHUTDOWN = 24;
	
	/** coupon 初始化默认数据*/
	public static final int H_1 = 25;
	/** coupon 初始化默认数据*/
	public static final int H_2 = 26;
	/** coupon 银行卡的BIN值*/
	public static final int H_getBankBin = 27;
	
	
}
