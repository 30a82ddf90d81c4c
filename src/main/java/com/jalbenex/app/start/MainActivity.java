/*
 * Hosts the app's main screen. It is a slide menu whose middle pane holds three tab fragments
 * (home, coupon, pay) and whose right pane is a 240 dp account panel with login-gated shortcuts.
 * Most work goes through HandlerHelper messages handled in handleMessage, so fragment setup, tab
 * selection, the ad carousel and the version check run after set delays rather than inline. Home
 * tab data comes from the bundle or saved state and is later replaced by one-shot values that
 * other screens leave in GlobalDataHelper, which onResume consumes. The version check flows
 * doCkeckUpdateApk, then onSuccess or onFail, then H_check_deal, then dealUpdate, then the
 * DialogInterface onClick, with mCheckApk and mIsMustRenew carrying state between those steps.
 */
package com.jalbenex.app.start;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenex.app.AppHelper;
import com.jalbenex.app.Constance;
import com.jalbenex.app.DialogHelper;
import com.jalbenex.app.NetRequestCenter;
import com.jalbenex.app.Propertity;
import com.jalbenex.app.framgent.CouponFragment;
import com.jalbenex.app.framgent.HomeFragment;
import com.jalbenex.app.framgent.PayFramgent;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.BaseFragmentActivity;
import com.torterio.androidcore.HandlerHelper;
import com.torterio.androidcore.annotation.BundleType;
import com.torterio.androidcore.annotation.HABundle;
import com.torterio.androidcore.annotation.HAFindView;
import com.torterio.androidcore.annotation.HAInstanceState;
import com.torterio.androidcore.annotation.HASetListener;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.db.DBHelper;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.net.NetHelper;
import com.torterio.androidcore.net.NetRequestListener;
import com.torterio.androidcore.util.CommHelper;
import com.torterio.androidcore.util.IntentHelper;
import com.torterio.androidcore.views.SildeMenu;

/**
 * 首页
 */
public class MainActivity extends BaseFragmentActivity implements View.OnClickListener, NetRequestListener,
        DialogInterface.OnClickListener {
    /**
     * Menu with left, middle and right positions; only middle and right children are added here,
     * and showMid and dealUserBotton choose their moves from getShowIndex.
     */
    private SildeMenu mMenu;

    private View mMid;

    private View mRight;

    /**
     * Badge shown while GlobalDataHelper's "note" count is above zero; selecting the pay tab hides
     * it until onResume or onNewIntent re-checks the count.
     */
    @HAFindView(Id = R.id.main_note)
    private View mNote;

    @HASetListener(Id = R.id.right_login, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
    private View mLogin_btn;

    @HAFindView(Id = R.id.right_user_name)
    private TextView mUserName;

    @HASetListener(Id = R.id.right_exit, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
    private View mCancel_btn;

    @HASetListener(Id = R.id.right_my_bank_card, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
    private View mMyBankCard;// 我的银行卡

    @HASetListener(Id = R.id.right_my_coupon, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
    private View mMyCoupon;// 我的优惠券

    @HASetListener(Id = R.id.right_share, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
    private View mMyRecommend;// 我的推荐

    @HASetListener(Id = R.id.right_change_community, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
    private View mChangeCommunity;// 修改小区

    @HASetListener(Id = R.id.right_set_nickname, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
    private View mSetNiceName;// 设置昵称

    @HASetListener(Id = R.id.right_change_pwd, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
    private View mUpdatePwd;// 修改密码

    @HASetListener(Id = R.id.right_about, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
    private View mAbout;// 关于

    @HASetListener(Id = R.id.right_check_update, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
    private View mVersionUpdate;// 版本检测

    @HASetListener(Id = R.id.main_bottom_0, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
    private ImageView mbottom_Main;

    @HASetListener(Id = R.id.main_bottom_1, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
    private ImageView mbottom_coupon;

    @HASetListener(Id = R.id.main_bottom_2, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
    private ImageView mbottom_pay;

    /**
     * Kept so handler messages can push data into the home tab; reassigned from the fragment
     * manager in onRestoreInstanceState and onNewIntent, because the instance built in onCreate is
     * not attached when addFragment skips adding.
     */
    private HomeFragment m_fragmentHome;

    /**
     * Filled from the launching bundle or saved state under "main_AD". onCreate finishes the
     * activity if binding leaves it null, and onResume may replace it with a fresh array from
     * GlobalDataHelper.
     */
    @HABundle(name = "main_AD", type = BundleType.JSONARRAY)
    @HAInstanceState(name = "main_AD", type = BundleType.JSONARRAY)
    private JSONArray mAd_Data = new JSONArray();

    @HABundle(name = "main_COUPON", type = BundleType.JSONARRAY)
    @HAInstanceState(name = "main_COUPON", type = BundleType.JSONARRAY)
    private JSONArray mCoupon_Data = new JSONArray();

    /**
     * Progress dialog created only for a manual version check, which is why every dismiss call is
     * guarded by mCheckApk == 1.
     */
    public Dialog mDialog;

    /**
     * Set by dealUpdate(JSONObject) and read by the dialog onClick to decide what the positive and
     * negative buttons mean, since both update dialogs share that listener.
     */
    private boolean mIsMustRenew;

    private int mCheckApk;// 0自动，1手动

    private String mVersionUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Either array is null only if the annotation binding put null there; the screen needs
        // both, so it closes before building any views.
        if (mAd_Data == null || mCoupon_Data == null) {
            finish();
            return;
        }
        mMenu = new SildeMenu(this);
        mMenu.setMode(SildeMenu.MODE_MR);
        mMenu.setId(1);
        LayoutInflater v_layoutInflater = LayoutInflater.from(this);
        mMid = v_layoutInflater.inflate(R.layout.activity_main_mid, null);
        mRight = v_layoutInflater.inflate(R.layout.activity_main_right, null);

        mMenu.addMidleChildren(mMid, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mMenu.setChangeDuration(500);
        // The right panel is a fixed 240 dp wide, converted to pixels for the current density,
        // while the middle pane fills the menu.
        int v_w = CommHelper.dip2px(this, 240.0F);
        mMenu.addRightChildren(mRight, new ViewGroup.LayoutParams(v_w, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(mMenu);

        // Home is kept in a field so handler messages can feed it data; coupon and pay are found
        // later by their tags.
        addFragment(m_fragmentHome = new HomeFragment(mAd_Data, mCoupon_Data), new CouponFragment(),
                new PayFramgent());
        // Startup steps are queued with delays rather than run inline: home data init (100), focus
        // on tab 0 through arg1 (300), then the automatic version check (2000), where arg1 0 means
        // no progress dialog.
        HandlerHelper.getInstance().sendMessage(true, 300, Constance.H_Main_bottomRequestFocus, 0, 0);
        HandlerHelper.getInstance().sendMessage(true, 100, Constance.H_main_init_home);
        mCheckApk = 0;// 自动调用本接口
        HandlerHelper.getInstance().sendMessage(true, 2000, Constance.H_check_apk, mCheckApk, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to this screen brings the menu toward the middle and redraws the account
        // panel, so a login or logout done on another screen shows here.
        showMid();
        initRight();
        // 广告轮播-通知
        HandlerHelper.getInstance().removeMessageWhat(Constance.H_main_AD_Next);
        HandlerHelper.getInstance().sendMessage(true, 8000, Constance.H_main_AD_Next);

        boolean v_needRefresh = false;

        // 刷新广告
        if (GlobalDataHelper.getInstance().containKey("main_ad")) {
            JSONArray v_adData = GlobalDataHelper.getInstance().getJSONArray("main_ad");
            GlobalDataHelper.getInstance().clear("main_ad");
            if (v_adData != null) {
                mAd_Data = v_adData;
                v_needRefresh = true;
            }
        }

        // 刷新优惠券
        if (GlobalDataHelper.getInstance().containKey("main_adCoupon")) {
            JSONArray v_couponData = GlobalDataHelper.getInstance().getJSONArray("main_adCoupon");
            GlobalDataHelper.getInstance().clear("main_adCoupon");
            if (v_couponData != null) {
                mCoupon_Data = v_couponData;
                v_needRefresh = true;
            }
        }
        // The home tab gets the new arrays through H_main_init_home after 2000. The coupon tab is
        // re-initialised on the main thread after 4000, and only if its fragment is found by tag.
        if (v_needRefresh) {
            HandlerHelper.getInstance().sendMessage(true, 2000, Constance.H_main_init_home);
            HandlerHelper.getInstance().getMainThreadHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CouponFragment v_fragmentCoupon = (CouponFragment) getSupportFragmentManager().findFragmentByTag(
                            "coupon");
                    if (v_fragmentCoupon != null) {
                        v_fragmentCoupon.init();
                    }
                }
            }, 4000);
        }

        if (GlobalDataHelper.getInstance().getLong("note") > 0) {
            mNote.setVisibility(View.VISIBLE);
        } else {
            mNote.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Selects tab 0 (home), 1 (coupon) or 2 (pay). It first brings the menu back to the middle,
     * then gives only the chosen bottom icon its highlighted drawable and shows the matching
     * fragment while hiding the other two. Any other id only moves the menu.
     */
    private void setBottomFocus(int id) {
        showMid();
        if (id == 0) {
            mbottom_Main.setImageResource(R.drawable.homepage_click);
            mbottom_coupon.setImageResource(R.drawable.main_bottom_coupon);
            mbottom_pay.setImageResource(R.drawable.main_bottom_pay);

            setVisible("home", true);
            setVisible("coupon", false);
            setVisible("pay", false);

        } else if (id == 1) {
            mbottom_Main.setImageResource(R.drawable.main_bottom_home);
            mbottom_coupon.setImageResource(R.drawable.coupon_click);
            mbottom_pay.setImageResource(R.drawable.main_bottom_pay);

            setVisible("home", false);
            setVisible("coupon", true);
            setVisible("pay", false);
        } else if (id == 2) {
            mbottom_Main.setImageResource(R.drawable.main_bottom_home);
            mbottom_coupon.setImageResource(R.drawable.main_bottom_coupon);
            mbottom_pay.setImageResource(R.drawable.pay_click);

            setVisible("home", false);
            setVisible("coupon", false);
            setVisible("pay", true);

            // Opening the pay tab counts as seeing the note, so the badge is hidden here without
            // changing the stored count.
            if (mNote.getVisibility() == View.VISIBLE) {
                mNote.setVisibility(View.INVISIBLE);
            }
        }

    }

    @Override
    public void onClick(View v) {
        int v_id = v.getId();
        switch (v_id) {
            case R.id.main_bottom_0:
                setBottomFocus(0);
                break;
            case R.id.main_bottom_1:
                setBottomFocus(1);
                break;
            case R.id.main_bottom_2:
                setBottomFocus(2);
                break;

            case R.id.right_login:
                // The login screen receives "backAction" set to "main_main" in its bundle.
                Bundle bundle = new Bundle();
                bundle.putString("backAction", "main_main");
                IntentHelper.startIntent2Activity(this, "main_login", bundle);
                break;

            case R.id.right_exit:
                // Account actions are gated on the "customerId" key: without it a toast appears
                // and nothing opens. The same check repeats below for every case except about,
                // change community and the update check.
                if (!GlobalDataHelper.getInstance().containKey("customerId")) {
                    DialogHelper.showToast(this, "您还未登录，不能进行此操作！", 2);
                    break;
                }
                DialogHelper.createHintDialog(this, "提示", "您确定要退出登录？", "确定", "取消",
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Logout order matters. The stored id is cleared first so initRight below
                        // shows the login button. The saved password entry is then deleted, with
                        // the database opened and closed around it, and the network session is
                        // marked uninitialised.
                        GlobalDataHelper.getInstance().clear("customerId");
                        DBHelper.getInstance().openDB();
                        DBHelper.getInstance().deleteById(Propertity.class, Constance.D_pwd);
                        DBHelper.getInstance().closeDB();

                        NetHelper.getInstance().setInitSession(false);

                        DialogHelper.showToast(MainActivity.this, "退出登录成功！", 1);
                        showMid();
                        initRight();
                    }
                }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                break;

            case R.id.right_my_bank_card:
                if (!GlobalDataHelper.getInstance().containKey("customerId")) {
                    DialogHelper.showToast(MainActivity.this, "您还未登录，不能进行此操作！", 2);
                    break;
                }
                IntentHelper.startIntent2Activity(this, "main_bank_card");
                break;
            case R.id.right_my_coupon:
                if (!GlobalDataHelper.getInstance().containKey("customerId")) {
                    DialogHelper.showToast(MainActivity.this, "您还未登录，不能进行此操作！", 2);
                    break;
                }
                IntentHelper.startIntent2Activity(this, "main_coupon");
                break;
            case R.id.right_share:
                if (!GlobalDataHelper.getInstance().containKey("customerId")) {
                    DialogHelper.showToast(MainActivity.this, "您还未登录，不能进行此操作！", 2);
                    break;
                }
                IntentHelper.startIntent2Activity(this, "main_recommend");
                break;
            case R.id.right_change_community:
                Bundle v_bundle = new Bundle();
                // Not gated on login; passes the current "city" value to the next screen.
                v_bundle.putString("cityName", GlobalDataHelper.getInstance().getString("city"));
                IntentHelper.startIntent2Activity(this, "main_change_community", v_bundle);
                break;

            case R.id.right_change_pwd:
                if (!GlobalDataHelper.getInstance().containKey("customerId")) {
                    DialogHelper.showToast(MainActivity.this, "您还未登录，不能进行此操作！", 2);
                    break;
                }
                IntentHelper.startIntent2Activity(this, "main_update_pwd");
                break;
            case R.id.right_set_nickname:
                if (!GlobalDataHelper.getInstance().containKey("customerId")) {
                    DialogHelper.showToast(MainActivity.this, "您还未登录，不能进行此操作！", 2);
                    break;
                }
                IntentHelper.startIntent2Activity(this, "main_set_nice_name");
                break;
            case R.id.right_about:
                IntentHelper.startIntent2Activity(this, "main_about");
                break;
            case R.id.right_check_update:
                // 版本检测--手动调用
                mCheckApk = 1;
                // Manual check: arg1 1 makes handleMessage open the progress dialog before
                // requesting. mCheckApk stays 1, so later results dismiss that dialog and report
                // when the version is already current.
                HandlerHelper.getInstance().sendMessage(true, 200, Constance.H_check_apk, mCheckApk, 0);
                break;
        }
    }

    private void doCkeckUpdateApk() {
        // Asks NetHelper to cancel a pending request on this path before sending a new one; the
        // result comes back through onSuccess or onFail under the same path string.
        NetHelper.getInstance().requestCancel("client/khdxbbjc");
        NetRequestCenter.client_khdxbbjc(this);
    }

    /**
     * Handles the result list of a version check. A manual check first closes its progress dialog.
     * A null or empty list means no update, which is announced only for a manual check. Otherwise
     * only the first entry is used.
     */
    private void dealUpdate(JSONArray data) {
        if (mCheckApk == 1) {
            mDialog.dismiss();
        }
        if (data == null || data.length() == 0) {
            // 手动调用本接口，提示
            if (mCheckApk == 1) {
                DialogHelper.showNote(this, "当前版本已是最新版本！");
            }
            return;
        }
        JSONObject obj = data.optJSONObject(0);// 只取第一条
        dealUpdate(obj);
    }

    /**
     * Reads version, isMustRenew, versionUrl and description, stores the URL for the dialog
     * onClick, and builds one of two dialogs. With version "2.0" the message starts "检测到新版：v2.0"
     * and then shows the description. isMustRenew 0 gives the optional dialog (下次更新 / 更新); any
     * other value gives the forced one (更新 / 退出).
     */
    private void dealUpdate(JSONObject obj) {
        // 新版本号
        String vserion = obj.optString("version");
        // 是否强制更新，0：不强制；其他：强制
        int isMustRenew = obj.optInt("isMustRenew");
        // App地址
        mVersionUrl = obj.optString("versionUrl");
        // 版本说明
        String description = obj.optString("description");

        if (isMustRenew == 0) {
            mIsMustRenew = false;
            DialogHelper.createHintDialog(this, "版本更新", "检测到新版：v" + vserion + "\n版本说明：\n" + description, "下次更新",
                    "更新", this, this);
        } else {
            mIsMustRenew = true;
            DialogHelper.createHintDialog(this, "版本更新", "检测到新版：v" + vserion + "\n版本说明：\n" + description, "更新", "退出",
                    this, this);
        }
    }

    /**
     * Adds all three tabs in one transaction, and only when the back stack is empty, so a
     * recreated activity with a restored back stack gets no duplicates. Pay is added first and
     * home last, which puts home on top where findFragmentById in onKeyDown finds it.
     */
    private void addFragment(HomeFragment home, CouponFragment coupon, PayFramgent pay) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() <= 0) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.addToBackStack("pay");
            fragmentTransaction.add(R.id.main_fragmentcontainer, pay, "pay");

            fragmentTransaction.addToBackStack("coupon");
            fragmentTransaction.add(R.id.main_fragmentcontainer, coupon, "coupon");

            fragmentTransaction.addToBackStack("home");
            fragmentTransaction.add(R.id.main_fragmentcontainer, home, "home");

            fragmentTransaction.commit();
        }
    }

    /**
     * Shows or hides the fragment with the given tag; an unknown tag does nothing.
     * commitAllowingStateLoss lets this run from delayed handler messages that may arrive after
     * the activity state is saved.
     */
    private void setVisible(String fragmentString, boolean show) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentString);
        if (null != fragment) {

            if (show) {
                fragmentTransaction.show(fragment);
            } else {
                fragmentTransaction.hide(fragment);
            }
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Moves the menu one step back toward the middle. From the left position it calls showRight,
     * from the right position showLeft, and from the middle it does nothing.
     */
    private synchronized void showMid() {
        if (mMenu.getShowIndex() == SildeMenu.INDEX_L) {
            mMenu.showRight();
        } else if (mMenu.getShowIndex() == SildeMenu.INDEX_R) {
            mMenu.showLeft();
        }
    }

    private synchronized void showRight() {
        mMenu.showRight();
    }

    /**
     * Switches the right panel between signed-in and signed-out. Signed in shows the name and the
     * logout button and hides login. The nickname is used when present and non-empty; otherwise
     * the stored phone is shown.
     */
    private void initRight() {
        if (GlobalDataHelper.getInstance().containKey("customerId")) {
            // 显示登录用户名
            String v_nickName = GlobalDataHelper.getInstance().get("nickName");
            if (GlobalDataHelper.getInstance().containKey("nickName") && !CommHelper.checkNull(v_nickName)) {
                mUserName.setText(v_nickName);
            } else {
                mUserName.setText(GlobalDataHelper.getInstance().getString("phone"));
            }

            mUserName.setVisibility(View.VISIBLE);
            mLogin_btn.setVisibility(View.INVISIBLE);
            mCancel_btn.setVisibility(View.VISIBLE);
        } else {
            mUserName.setVisibility(View.INVISIBLE);
            mCancel_btn.setVisibility(View.INVISIBLE);
            mLogin_btn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // findFragmentById returns the fragment most recently added to the container; with
                // no fragment at all, the exit dialog is shown.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_fragmentcontainer);
                if (fragment == null) {
                    DialogHelper.showShutDownAPpDialog(this);
                } else {
                    String classname = fragment.getClass().getName();
                    // This checks the fragment in the container, which is the last one added. Each
                    // tab class shows the exit dialog; any other fragment is popped off the back
                    // stack, and only then is the key reported as handled. Any other key gets the
                    // default handling.
                    if (classname.equals(HomeFragment.class.getName()) || classname.endsWith(CouponFragment.class.getName())
                            || classname.equals(PayFramgent.class.getName())) {
                        DialogHelper.showShutDownAPpDialog(this);
                    } else {
                        getSupportFragmentManager().popBackStack();
                        handled = true;
                    }
                }
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    @Override
    public void handleMessage(Message msg, boolean mainThread) {
        // AppHelper.dealHandler sees every message first; the switch then handles the ones
        // specific to this screen.
        AppHelper.dealHandler(this, msg);
        switch (msg.what) {
            case Constance.H_Main_bottomRequestFocus:
                setBottomFocus(msg.arg1);
                break;
            case Constance.H_main_deal_user:
                // 按钮切换
                dealUserBotton();
                break;
            case Constance.H_main_show_midle:
                showMid();
                break;
            case Constance.H_main_init_home:
                if (m_fragmentHome != null) {
                    m_fragmentHome.setData(mAd_Data, mCoupon_Data);
                    m_fragmentHome.initView();
                }
                break;
            case Constance.H_NeeddLogin:
                // A login-required response during a manual check must close the progress dialog;
                // the menu then returns to the middle.
                if (mCheckApk == 1) {
                    mDialog.dismiss();
                }
                showMid();
                break;
            case Constance.H_check_apk:
                // arg1 0 is the automatic check and requests silently. arg1 1 is the manual check
                // and opens the progress dialog first, which dealUpdate, onFail or H_NeeddLogin
                // later dismiss.
                if (msg.arg1 == 0) {
                    doCkeckUpdateApk();
                } else if (msg.arg1 == 1) {
                    // 手动
                    mDialog = DialogHelper.createNetConectingDialog(MainActivity.this, false, "正在检测版本");
                    doCkeckUpdateApk();
                }
                break;
            case Constance.H_check_deal:
                // msg.obj is the JSONArray posted by onSuccess for the version-check path.
                dealUpdate((JSONArray) msg.obj);
                break;
            case Constance.H_main_AD_Next:
                if (m_fragmentHome != null) {
                    // Advances the carousel and re-posts itself after 8000, forming the chain that
                    // onResume resets. The chain stops once the home fragment is null.
                    m_fragmentHome.showAdNext();
                    HandlerHelper.getInstance().sendMessage(true, 8000, Constance.H_main_AD_Next);
                }
                break;
        }
    }

    /**
     * From the middle it opens the right panel, and from the right it calls showLeft; from the
     * left it does nothing.
     */
    private synchronized void dealUserBotton() {
        if (mMenu.getShowIndex() == SildeMenu.INDEX_M) {
            mMenu.showRight();
        } else if (mMenu.getShowIndex() == SildeMenu.INDEX_R) {
            mMenu.showLeft();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // When the back stack was restored, addFragment added nothing, so the field from onCreate
        // points at an unattached HomeFragment. The attached one is looked up by tag and refilled
        // with the restored arrays.
        m_fragmentHome = (HomeFragment) getSupportFragmentManager().findFragmentByTag("home");
        if (m_fragmentHome != null) {
            m_fragmentHome.setData(mAd_Data, mCoupon_Data);
            m_fragmentHome.initView();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A "loginInOk" of "1" marks a return after login; only then is the pay tab
        // re-initialised.
        final String loginInOk = intent.getStringExtra("loginInOk");
        final FragmentManager fragmentManager = getSupportFragmentManager();
        m_fragmentHome = (HomeFragment) fragmentManager.findFragmentByTag("home");
        // Home data is refreshed after 1000. The coupon and pay tabs and the note badge are
        // refreshed on the main thread after 2000.
        HandlerHelper.getInstance().sendMessage(true, 1000, Constance.H_main_init_home);

        HandlerHelper.getInstance().getMainThreadHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                CouponFragment v_fragmentCoupon = (CouponFragment) fragmentManager.findFragmentByTag("coupon");
                if (v_fragmentCoupon != null) {
                    v_fragmentCoupon.init();
                }
                PayFramgent v_pay = (PayFramgent) fragmentManager.findFragmentByTag("pay");
                if (v_pay != null && "1".equals(loginInOk)) {
                    v_pay.init();
                }
                if (GlobalDataHelper.getInstance().getLong("note") > 0) {
                    mNote.setVisibility(View.VISIBLE);
                } else {
                    mNote.setVisibility(View.INVISIBLE);
                }
            }
        }, 2000);

    }

    @Override
    public void onSuccess(String url, JSONArray data, int total) {
        // Only the version-check path is handled. Its data is handed to H_check_deal after 500
        // rather than processed inside this callback.
        if (url.equals("client/khdxbbjc")) {
            // 版本检测
            HandlerHelper.getInstance().sendMessage(true, 500, Constance.H_check_deal, data);
        }
    }

    @Override
    public void onFail(String url, String code, String msg) {
        // A failed check closes the manual progress dialog. Code "012053" gets a plain note with
        // the server message; any other code goes to showAPKNoUse with that message.
        if (url.equals("client/khdxbbjc")) {
            // 版本检测
            if (mCheckApk == 1) {
                mDialog.dismiss();
            }
            if ("012053".equals(code)) {
                // 提示
                DialogHelper.showNote(this, msg);
            } else {
                DialogHelper.showAPKNoUse(this, msg);
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Shared listener for both update dialogs, so each button's meaning depends on
        // mIsMustRenew. Forced: positive opens the update screen with "appurl" set to mVersionUrl,
        // and negative shuts the app down. Optional: positive only dismisses, and negative opens
        // the update screen.
        dialog.dismiss();
        if (mIsMustRenew) {
            // 强制更新
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // 更新
                Bundle v_buBundle = new Bundle();
                v_buBundle.putString("appurl", mVersionUrl);
                IntentHelper.startIntent2Activity(this, "main_update_version", v_buBundle);

            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                // 退出
                IntentHelper.ShutDownAPP();
            }
        } else {
            // 提示更新
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // 下次更新

            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                // 更新
                Bundle v_buBundle = new Bundle();
                v_buBundle.putString("appurl", mVersionUrl);
                IntentHelper.startIntent2Activity(this, "main_update_version", v_buBundle);
            }
        }
    }

}
