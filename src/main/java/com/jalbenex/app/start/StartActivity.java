/*
 * Runs start-up: reads the cached splash image URL, city and community id and name from the local
 * database into the global cache, shows the splash, and one second later either opens city
 * selection or starts loading over the network. initData always requests the splash. It then
 * either logs in with the saved account, whose success chains to the trans and ad/coupon requests,
 * or sends those two requests directly. Each good response posts H_start_next, and doNext keeps
 * polling until ads, coupons and trans are all present, then opens the main screen. Any failure
 * goes through initDataFail, which stops the poll and shows a single retry/exit dialog.
 */
package com.jalbenex.app.start;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.ImageView;

import com.jalbenex.app.AppHelper;
import com.jalbenex.app.Config;
import com.jalbenex.app.Constance;
import com.jalbenex.app.DialogHelper;
import com.jalbenex.app.NetRequestCenter;
import com.jalbenex.app.Propertity;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.BaseActivity;
import com.torterio.androidcore.HandlerHelper;
import com.torterio.androidcore.annotation.HAFindView;
import com.torterio.androidcore.annotation.HALayout;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.db.DBHelper;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.log.DefalutLogger;
import com.torterio.androidcore.net.NetHelper;
import com.torterio.androidcore.net.NetRequestListener;
import com.torterio.androidcore.util.CommHelper;
import com.torterio.androidcore.util.IntentHelper;
import com.torterio.androidcore.views.AsyncImageLoader;
import com.torterio.androidcore.views.AsyncImageView;

/**
 * 启动界面
 */
@HALayout(layout = R.layout.activity_start)
public class StartActivity extends BaseActivity implements NetRequestListener {
    /**
     * Splash view; findData picks its scale type and image source.
     */
    @HAFindView(Id = R.id.start_pic)
    private AsyncImageView mAd;
    /**
     * advList from the combined ad/coupon response; stays null until that response arrives, and
     * doNext will not leave while it is null.
     */
    private JSONArray mAdInfo;
    /**
     * couponList from the same response; doNext needs it non-null as well.
     */
    private JSONArray mCoupon;

    /**
     * Keeps several failing requests from opening several failure dialogs. doNext also sets it
     * before finishing, so a failure that arrives late opens no dialog.
     */
    private boolean isInitFailDialogShowing = false;

    @Override
    protected void init() {
        // Cleared so that this start waits for fresh ad and coupon responses.
        mAdInfo = null;
        mCoupon = null;
        findData();
    }

    /**
     * 查询数据
     */
    private void findData() {
        // The database is opened only for these reads and closed before the values are decoded and
        // used.
        DBHelper.getInstance().openDB();
        Propertity p_splash = DBHelper.getInstance().queryOne(
                Propertity.class, Constance.D_SPLASH);
        Propertity p_city = DBHelper.getInstance().queryOne(
                Propertity.class, Constance.D_CITY);
        Propertity p_biotopeId = DBHelper.getInstance()
                .queryOne(Propertity.class, Constance.D_biotopeId);
        Propertity p_biotopeName = DBHelper.getInstance()
                .queryOne(Propertity.class, Constance.D_biotopeName);
        DBHelper.getInstance().closeDB();
        AppHelper.decodePropertity(p_splash);
        AppHelper.decodePropertity(p_city);
        AppHelper.decodePropertity(p_biotopeId);
        AppHelper.decodePropertity(p_biotopeName);
        // Only non-empty values are cached. A missing city or biotopeId leaves its key absent,
        // which sends the user to city selection below.
        if (p_city != null && !CommHelper.checkNull(p_city.getValue())) {
            GlobalDataHelper.getInstance().put("city",
                    p_city.getValue());
        }
        if (p_biotopeId != null && !CommHelper.checkNull(p_biotopeId.getValue())) {
            GlobalDataHelper.getInstance().put("biotopeId",
                    p_biotopeId.getValue());
        }
        // With a saved splash URL the picture is stretched with FIT_XY. Otherwise the empty URL
        // leaves the bundled start drawable, shown with CENTER_CROP.
        if (p_splash != null && !CommHelper.checkNull(p_splash.getValue())) {
            mAd.setScaleType(ImageView.ScaleType.FIT_XY);
            mAd.setImageUrl(p_splash.getValue(), R.drawable.start);
        } else {
            mAd.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mAd.setImageUrl("", R.drawable.start);
        }
        if (p_biotopeName != null
                && !CommHelper.checkNull(p_biotopeName.getValue())) {
            GlobalDataHelper.getInstance().put("biotopeName",
                    p_biotopeName.getValue());
        }

        // The same flag is reset whenever handleMessage receives HANDLE_SESSION_TIMEOUT.
        NetHelper.getInstance().setInitSession(false);
        // 设置延迟
        if (GlobalDataHelper.getInstance().containKey("biotopeId")
                && GlobalDataHelper.getInstance().containKey(
                "city")) {
            // Both biotopeId and city must be cached to go straight to loading; biotopeName is
            // optional. Either branch waits 1000 ms so the splash stays visible.
            HandlerHelper.getInstance().sendMessage(true,
                    1000, Constance.H_start_initData);
        } else {
            HandlerHelper.getInstance().sendMessage(true,
                    1000,
                    Constance.H_start_chooseCity);
        }
    }

    /**
     * 初始化完成，进入访问页面
     */
    private void doNext() {
        // Leaves only once ads, coupons and trans data have all arrived. Until then it re-posts
        // message 1 with no delay, so this polls until every response is in. Each response posts
        // its own message 1, so the pending ones are dropped first and one poll runs. initDataFail
        // breaks the loop by removing message 1.
        HandlerHelper.getInstance().removeMessageWhat(Constance.H_start_next);
        if (mAdInfo != null && mCoupon != null && GlobalDataHelper.getInstance().containKey("trans")) {
            Bundle v_bundle = new Bundle();
            v_bundle.putString("main_AD", mAdInfo.toString());
            v_bundle.putString("main_COUPON", mCoupon.toString());
            IntentHelper.startIntent2Activity(StartActivity.this,
                    "main_main", v_bundle);
            isInitFailDialogShowing = true;
            finish();
        } else {
            HandlerHelper.getInstance().sendMessage(true,
                    0, Constance.H_start_next);
        }

    }

    @Override
    public void handleMessage(Message msg, boolean mainThread) {
        // Unless both city and biotopeId are cached, the user must choose them first.
        // isInitedApp=false tells that screen that start-up has not finished.
        if (msg.what == Constance.H_start_chooseCity) {
            Bundle v_bundle = new Bundle();
            v_bundle.putBoolean("isInitedApp", false);
            IntentHelper.startIntent2Activity(StartActivity.this,
                    "choose_city", v_bundle);
        } else if (msg.what == Constance.H_start_next) {
            doNext();
        } else if (msg.what == NetHelper.HANDLE_SESSION_TIMEOUT) {
            // A session timeout during start-up resets the flag that findData also resets.
            NetHelper.getInstance().setInitSession(false);
        } else if (msg.what == Constance.H_start_initData) {
            initData();
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Cancels every start-up request before sending new ones, so a retry or a new intent
        // cannot leave two copies whose responses both advance the poll.
        NetHelper.getInstance().requestCancel("community_app/getSplashImage");
        NetHelper.getInstance().requestCancel("community_app/getAdvInfo");
        NetHelper.getInstance().requestCancel("community_app/getCouponList");
        NetHelper.getInstance().requestCancel("community_app/getAdvInfoAndCouponInfo");
        NetHelper.getInstance().requestCancel("community_trans/clientGetCommunitySupportTrans");
        NetHelper.getInstance().requestCancel("community_user/login");

        // The saved phone is cached here whether or not a login follows.
        DBHelper.getInstance().openDB();
        Propertity p_phone = DBHelper.getInstance().queryOne(
                Propertity.class, Constance.D_phone);
        AppHelper.decodePropertity(p_phone);
        if (p_phone != null && !CommHelper.checkNull(p_phone.getValue())) {
            GlobalDataHelper.getInstance().put("phone",
                    p_phone.getValue());
        }
        Propertity p_account = DBHelper.getInstance().queryOne(
                Propertity.class, Constance.D_loginAccount);
        AppHelper.decodePropertity(p_account);
        Propertity p_pwd = DBHelper.getInstance().queryOne(
                Propertity.class, Constance.D_pwd);
        AppHelper.decodePropertity(p_pwd);
        DBHelper.getInstance().closeDB();
        // The splash request is sent on every pass, separate from login. Its failure still counts
        // as a start-up failure in onFail.
        NetRequestCenter.community_app_getSplashImage(Config.CLIENT_ID,
                this);
        // A login runs only when both account and password are saved and non-empty; its result
        // then supplies the community. Without them the cached biotopeId and city are used as they
        // are, and the trans request reads customerId from the cache, which may not be set.
        if (p_account != null && !CommHelper.checkNull(p_account.getValue())
                && p_pwd != null && !CommHelper.checkNull(p_pwd.getValue())) {
            GlobalDataHelper.getInstance().put("loginAccount", p_account.getValue());
            NetRequestCenter.community_user_login(p_account.getValue(),
                    p_pwd.getValue(), Config.CLIENT_ID, this);
        } else {
            NetRequestCenter
                    .community_app_getAdvInfoAndCouponInfo(GlobalDataHelper
                            .getInstance().getString("biotopeId"), GlobalDataHelper
                            .getInstance().getString("city"),
                            20, this);
            // 加载交易网络请求
            NetRequestCenter.community_trans_clientGetCommunitySupportTrans(
                    GlobalDataHelper.getInstance()
                            .getString("biotopeId"),
                    GlobalDataHelper.getInstance().getString("customerId"), 1, 20, this);
        }
    }

    /**
     * 登录成功后回到
     */
    private void onLoginSuccess(JSONArray json) {
        // 保存用户信息
        GlobalDataHelper
                .getInstance()
                .put("customerId",
                        json.optJSONObject(0).optString("customerId"));
        // Only the first object of the login result is read. customerId is cached first because
        // the trans request below reads it back.
        GlobalDataHelper.getInstance().put("phone",
                json.optJSONObject(0).optString("phone"));
        GlobalDataHelper.getInstance().put("nickName",
                json.optJSONObject(0).optString("nickName"));
        // Community, city and community name come from the server's login answer and replace the
        // cached choice when valid.
        String communityId = json.optJSONObject(0).optString("communityId");
        String cityName = json.optJSONObject(0).optString("cityName");
        String communityName = json.optJSONObject(0).optString("communityName");
        // 加载交易网络请求
        NetRequestCenter.community_trans_clientGetCommunitySupportTrans(
                communityId, GlobalDataHelper.getInstance().getString("customerId"),
                1, 20, this);
        // An empty communityId or cityName means the saved community can no longer be used. The
        // user is sent to city selection and no ad/coupon request is made, so the poll cannot
        // finish on this pass.
        if (CommHelper.checkNull(communityId) || CommHelper.checkNull(cityName)) {
            DialogHelper.createHintDialog(this, "提示", "您选择的小区已停用，请重新选择！", "确定",
                    null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            NetHelper.getInstance().requestCancel(
                                    "community_app/getSplashImage");
                            NetHelper.getInstance().requestCancel(
                                    "community_app/getAdvInfo");
                            NetHelper.getInstance().requestCancel(
                                    "community_app/getCouponList");
                            NetHelper.getInstance().requestCancel(
                                    "community_app/getAdvInfoAndCouponInfo");
                            Bundle v_bundle = new Bundle();
                            v_bundle.putBoolean("isInitedApp", false);
                            IntentHelper.startIntent2Activity(StartActivity.this,
                                    "choose_city", v_bundle);
                        }
                    }, null);
        } else {
            // The server's community replaces the cached one and is saved locally, so the next
            // start uses it without a login.
            GlobalDataHelper.getInstance().put("biotopeId",
                    communityId);
            GlobalDataHelper.getInstance().put("city", cityName);
            GlobalDataHelper.getInstance().put("biotopeName",
                    communityName);
            AppHelper.saveCityData(cityName, communityId, communityName);
            // 获取首页广告信息
            NetRequestCenter
                    .community_app_getAdvInfoAndCouponInfo(GlobalDataHelper
                            .getInstance().getString("biotopeId"), GlobalDataHelper
                            .getInstance().getString("city"),
                            20, this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent sent to this running instance restarts loading from initData, using
        // whatever city and community are cached now.
        initData();
    }

    @Override
    public void onSuccess(String url, JSONArray result, int total) {
        // Only a non-null result triggers the delayed readiness check. The splash image has no
        // bearing on doNext's conditions; the check just advances the poll.
        if (url.equals("community_app/getSplashImage")) {
            if (result != null) {
                // A null splash result posts no message and causes no failure; start-up still
                // waits on the other responses.
                saveSplashPic(result.optJSONObject(0));
                HandlerHelper.getInstance().sendMessage(true,
                        1500, Constance.H_start_next);
            }
        } else if (url.equals("community_app/getAdvInfoAndCouponInfo")) {
            if (result == null) {
                initDataFail();
            } else {
                // An answer missing either array is a failure, since doNext waits for both.
                mAdInfo = result.optJSONObject(0).optJSONArray("advList");
                mCoupon = result.optJSONObject(0).optJSONArray("couponList");
                if (mAdInfo == null || mCoupon == null) {
                    initDataFail();
                } else {
                    HandlerHelper.getInstance().sendMessage(true,
                            1500, Constance.H_start_next);
                }
            }
        } else if (url.equals("community_trans/clientGetCommunitySupportTrans")) {
            if (result == null) {
                initDataFail();
                // The trans key is removed, so doNext cannot count trans as loaded after this
                // failure.
                GlobalDataHelper.getInstance().clear("trans");
            } else {
                GlobalDataHelper.getInstance().put("trans", result);
                HandlerHelper.getInstance().sendMessage(true,
                        1500, Constance.H_start_next);
            }
        } else if (url.equals("community_user/login")) {
            if (result == null) {
                // A null login result is treated like a failed data request and shows the retry
                // dialog.
                initDataFail();
            } else {
                onLoginSuccess(result);
            }
        }
    }

    @Override
    public void onFail(String url, String code, String msg) {
        // A failure of any of the three data requests shows the retry dialog, including the splash
        // image, which doNext does not wait for.
        if (url.equals("community_app/getSplashImage")
                || (url.equals("community_app/getAdvInfoAndCouponInfo"))
                || url.equals("community_trans/clientGetCommunitySupportTrans")) {
            initDataFail();
        } else if (url.equals("community_user/login")) {
            // A failed login clears the cached identity and deletes the saved password, so the
            // next start skips login and uses the cached community directly.
            GlobalDataHelper.getInstance().clear("phone");
            GlobalDataHelper.getInstance().clear("customerId");
            DBHelper.getInstance().openDB();
            DBHelper.getInstance().deleteById(Propertity.class, Constance.D_pwd);
            DBHelper.getInstance().closeDB();
            // Shows the same community message as onLoginSuccess and sends the user back to city
            // selection.
            DialogHelper.createHintDialog(this, "提示", "您选择的小区已停用，请重新选择！", "确定",
                    null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                            NetHelper.getInstance().requestCancel(
                                    "community_app/getSplashImage");
                            NetHelper.getInstance().requestCancel(
                                    "community_app/getAdvInfo");
                            NetHelper.getInstance().requestCancel(
                                    "community_app/getCouponList");
                            NetHelper.getInstance().requestCancel(
                                    "community_app/getAdvInfoAndCouponInfo");
                            Bundle v_bundle = new Bundle();
                            v_bundle.putBoolean("isInitedApp", false);
                            IntentHelper.startIntent2Activity(StartActivity.this,
                                    "choose_city", v_bundle);
                        }
                    }, null);
        }
    }

    /**
     * 初始化失败
     */
    private void initDataFail() {
        // Cancels only the combined ad/coupon request. Removing H_start_next stops the doNext
        // poll, so nothing proceeds until the user chooses to retry.
        NetHelper.getInstance().requestCancel(
                "community_app/getAdvInfoAndCouponInfo");
        HandlerHelper.getInstance().removeMessageWhat(Constance.H_start_next);
        if (!isInitFailDialogShowing) {
            isInitFailDialogShowing = true;
            DialogHelper.createHintDialog(this, null, "初始化失败！", "重试", "退出",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialoginterface, int i) {
                            dialoginterface.dismiss();
                            // The flag is cleared before retrying, so a second failure can show
                            // the dialog again.
                            isInitFailDialogShowing = false;
                            initData();
                        }
                    }, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialoginterface, int i) {
                            dialoginterface.dismiss();
                            isInitFailDialogShowing = false;
                            // Exit closes the whole app rather than just this screen.
                            IntentHelper.ShutDownAPP();
                        }
                    });
        }
    }

    /**
     * 保存启动图片
     */
    private void saveSplashPic(JSONObject obj) {
        try {
            // The image is downloaded now so it is on hand later, and its URL is stored encoded
            // under D_SPLASH, which findData reads on the next start. Any exception is logged and
            // not thrown, so start-up goes on.
            String v_splashImage = obj.optString("splashImage");
            if (!CommHelper.checkNull(v_splashImage)) {
                // 先下载此图片
                AsyncImageLoader.getInstance().loadWithListener(v_splashImage);
                DBHelper.getInstance().openDB();
                Propertity p_splash = new Propertity(Constance.D_SPLASH, v_splashImage);
                AppHelper.encodePropertity(p_splash);
                DBHelper.getInstance().insertOrUpdateById(p_splash, Constance.D_SPLASH);
                DBHelper.getInstance().closeDB();
            }
        } catch (Exception e) {
            e.printStackTrace();
            DefalutLogger.getInstance().OnError(
                    "保存启动图片失败:" + e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not leave directly; it asks whether to close the app.
        DialogHelper.showShutDownAPpDialog(this);
    }
}
