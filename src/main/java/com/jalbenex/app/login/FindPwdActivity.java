/*
 * Runs password recovery by phone number and SMS code, using two server requests whose replies
 * arrive in onSuccess/onFail and are told apart by URL. The send-code button checks the number,
 * starts the verify-code request and disables itself. When a code is sent, a HandlerHelper message
 * chain counts down in handleMessage until the button is enabled again. The confirm button
 * validates both fields into mPhoneStr/mCodeStr and then sends the findPwd request; success closes
 * the screen. mDialog always holds the progress dialog of the latest request, and callbacks
 * dismiss it.
 */
package com.jalbenex.app.login;

import android.app.Dialog;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalbenex.app.BaseTitleActivity;
import com.jalbenex.app.Config;
import com.jalbenex.app.Constance;
import com.jalbenex.app.DialogHelper;
import com.jalbenex.app.NetRequestCenter;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.HandlerHelper;
import com.torterio.androidcore.annotation.HAFindView;
import com.torterio.androidcore.annotation.HALayout;
import com.torterio.androidcore.annotation.HASetListener;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.net.NetHelper;
import com.torterio.androidcore.net.NetRequestListener;
import com.torterio.androidcore.util.CommHelper;

/**
 * @ClassName: FindPwdActivity
 * @Description: 找回密码界面
 */

@HALayout(layout = R.layout.activity_find_pwd)
public class FindPwdActivity extends BaseTitleActivity implements NetRequestListener {
    @HAFindView(Id = R.id.find_pwd_tel)
    private EditText mPhone; // 手机号
    @HAFindView(Id = R.id.find_pwd_mes)
    private EditText mMesCode; // 短信验证码
    @HASetListener(Id = R.id.find_pwd_mes_btn, listeners = {"setOnClickListener"}, listenersClass = {View.OnClickListener.class})
    private Button mMesBtn; // 获取短信验证码按钮
    @HASetListener(Id = R.id.find_pwd_sure, listeners = {"setOnClickListener"}, listenersClass = {View.OnClickListener.class})
    private View mSureBtn; // 确认按钮
    /**
     * Replaced by each request; onSuccess dismisses it without a null check, so a success callback
     * assumes a request from this screen created it.
     */
    public Dialog mDialog;
    /**
     * Set by isFindPwdMsg and read by onRequestFindPwd, so validation must run before the request
     * is built.
     */
    private String mPhoneStr;
    private String mCodeStr;

    @Override
    protected void init() {
        super.init();
        mTitle.setText("找回密码");
        setRightButton(0, Button.INVISIBLE);
        mMesBtn.setText("获取验证码");
        mMesBtn.setEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Cancels both pending requests by URL key so no callback reaches this activity after it
        // closes.
        NetHelper.getInstance().requestCancel("community_app/getVerifyCode");
        NetHelper.getInstance().requestCancel("customer/findPwd");
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Registers this activity with HandlerHelper so the countdown and error messages reach
        // handleMessage.
        HandlerHelper.getInstance().addHandleListener(this);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.left:
                NetHelper.getInstance().requestCancel("community_app/getVerifyCode");
                NetHelper.getInstance().requestCancel("customer/findPwd");
                finish();
                break;

            case R.id.find_pwd_mes_btn:
                String tel = mPhone.getText().toString().trim();
                // Requires exactly 11 digits starting with 1; a 10-digit entry or one starting
                // with 2 fails.
                if (CommHelper.checkNull(tel) || !tel.matches("1\\d{10}")) {
                    DialogHelper.showToast(this, "请输入正确的手机号码！", 2);
                    break;
                }
                onRequestMsg(tel);
                // Disabling blocks duplicate sends; onFail or the end of the countdown enables the
                // button again.
                v.setEnabled(false);
                break;
            case R.id.find_pwd_sure:
                CommHelper.hideKeyBord(this, mPhone);
                if (isFindPwdMsg()) {
                    CommHelper.hideKeyBord(this, mPhone);
                    onRequestFindPwd();
                }
                break;
        }
    }

    // 校验手机号和验证码是否有效
    private boolean isFindPwdMsg() {
        // Stays false on either failed check; the empty-code branch returns it early.
        boolean result = false;
        // Trimmed as on send-code, so surrounding spaces do not make the number fail the pattern.
        mPhoneStr = mPhone.getText().toString().trim();

        // 判断手机号码是否有效
        if (CommHelper.checkNull(mPhoneStr) || !mPhoneStr.matches("1\\d{10}")) {
            DialogHelper.showToast(this, "请输入正确的手机号码！", 2);
        } else {
            mCodeStr = mMesCode.getText().toString().trim();
            if (CommHelper.checkNull(mCodeStr)) {
                DialogHelper.showToast(this, "请输入验证码！", 2);
                return result;
            }
            result = true;
        }

        return result;
    }

    @Override
    public void handleMessage(Message msg, boolean mainThread) {
        // arg1 is the remaining count. onSuccess posts 60, so the button shows (60), then (59) and
        // so on, one step per second. At arg1 = 1, 1 - 1 == 0, so the button resets instead of
        // showing (1).
        if (msg.what == Constance.Mes_show) {
            if (msg.arg1 - 1 == 0) {
                mMesBtn.setText("获取验证码");
                mMesBtn.setEnabled(true);
            } else {
                mMesBtn.setText("重新获取(" + msg.arg1 + ")");
                mMesBtn.setEnabled(false);
                mMesBtn.setTextSize(14);
                HandlerHelper.getInstance().sendMessage(true, 1000, Constance.Mes_show, msg.arg1 - 1, 0);
            }
        } else if (msg.what < 0) {
            if (mDialog != null)
                mDialog.dismiss();
            DialogHelper.showNote(this, "操作失败，请重试！");
            NetHelper.getInstance().setInitSession(false);
        }
    }

    // ----- 网络请求 -----

    // 发送短信
    private void onRequestMsg(String phone) {
        NetHelper.getInstance().requestCancel("community_app/getVerifyCode");
        NetRequestCenter.verify_dxyzmhq(Config.CLIENT_ID, phone, "2", this);
        // Created after the request is dispatched and kept in mDialog so the matching callback can
        // dismiss it.
        mDialog = DialogHelper.createNetConectingDialog(this, false, "正在获取短信验证码");
    }

    // 找回密码
    private void onRequestFindPwd() {
        NetHelper.getInstance().requestCancel("customer/findPwd");
        NetRequestCenter.customer_findPwd(Config.CLIENT_ID, mPhoneStr, mCodeStr, this);
        mDialog = DialogHelper.createNetConectingDialog(this, false, "正在找回密码");
    }

    @Override
    public void onSuccess(String url, JSONArray data, int total) {
        // The request URL identifies which call finished, since both requests share this listener.
        if (url.equals("customer/findPwd")) {
            mDialog.dismiss();
            DialogHelper.showToast(this, "找回密码成功，新密码已发送到您手机！", 1);
            mPhone.setText("");
            mMesCode.setText("");
            finish();
        } else if (url.equals("community_app/getVerifyCode")) {
            mDialog.dismiss();
            DialogHelper.showToast(this, "已向" + mPhone.getText().toString().trim() + "发送短信验证码，请注意查收！",
                    3);
            // Starts the countdown at 60 one second later; handleMessage keeps it going.
            HandlerHelper.getInstance().sendMessage(true, 1000, Constance.Mes_show, 60, 0);
        }
    }

    @Override
    public void onFail(String url, String code, String msg) {
        if (url.equals("customer/findPwd") || url.equals("community_app/getVerifyCode")) {
            if (mDialog != null)
                mDialog.dismiss();
            // Enables the send button after either request fails, so a rejected code can be
            // requested again.
            findViewById(R.id.find_pwd_mes_btn).setEnabled(true);
            DialogHelper.showNote(this, msg);
        }
    }
}
