/*
 * Changes the user's password: it checks the three inputs, encrypts the old and new passwords
 * keyed on the cached loginAccount, and sends the customer/xgmm request while a progress dialog is
 * shown. On success the encrypted new password is saved with the phone and account; on failure the
 * server message is shown and all fields are cleared.
 */
package com.jalbenex.app.start;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.jalbenex.app.AppHelper;
import com.jalbenex.app.BaseTitleActivity;
import com.jalbenex.app.Constance;
import com.jalbenex.app.DialogHelper;
import com.jalbenex.app.NetRequestCenter;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.annotation.HAFindView;
import com.torterio.androidcore.annotation.HALayout;
import com.torterio.androidcore.annotation.HASetListener;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.net.NetHelper;
import com.torterio.androidcore.net.NetRequestListener;
import com.torterio.androidcore.util.CommHelper;
import com.torterio.androidcore.util.ZJEncryptionUtil;

@HALayout(layout = R.layout.activity_update_pwd)
public class UpdatePwdActivity extends BaseTitleActivity implements
        NetRequestListener {
    @HAFindView(Id = R.id.update_old_pwd)
    private EditText mOldPwd;
    @HAFindView(Id = R.id.update_new_pwd)
    private EditText mNewPwd;
    @HAFindView(Id = R.id.update_new_pwd_1)
    private EditText mNewPwd1;
    /**
     * The framework registers this activity's onClick on the confirm button.
     */
    @HASetListener(Id = R.id.update_pwd_sure, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
    private View mSure;

    /**
     * Progress dialog created in onRequest; dismissed on success, on failure, or when a login is
     * required.
     */
    private Dialog mDialog;
    /**
     * Encrypted new password kept from onRequest so onSuccess can save exactly what was sent.
     */
    private String mNewPwdEncode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle.setText("修改密码");
        setRightButton(0, View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Cancels the pending request so its response does not reach a closed screen.
        NetHelper.getInstance().requestCancel("customer/xgmm");
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int v_id = v.getId();
        switch (v_id) {
            case R.id.left:
                NetHelper.getInstance().requestCancel(
                        "customer/xgmm");
                finish();
                break;
            case R.id.update_pwd_sure:
                // The old password only has to be non-empty. The new one must be 6 to 16 letters
                // or digits after trimming: "abc123" passes, while "abc12" (5 characters) and
                // "abc_123" fail.
                String v_oldPwd = mOldPwd.getText().toString().trim();
                if (CommHelper.checkNull(v_oldPwd)) {
                    DialogHelper.showToast(this, "请输入原密码！",
                            2);
                    break;
                }
                String v_newPwd = mNewPwd.getText().toString().trim();
                if (CommHelper.checkNull(v_newPwd)
                        || !v_newPwd.matches("[0-9A-Za-z]{6,16}")) {
                    DialogHelper.showToast(this, "请输入正确的新密码(6-16位数字字母)！",
                            2);
                    break;
                }
                String v_newPwd1 = mNewPwd1.getText().toString().trim();
                // The confirmation is compared after trimming, so trailing spaces do not cause a
                // mismatch.
                if (!v_newPwd1.equals(v_newPwd)) {
                    DialogHelper.showToast(this, "两次输入密码不一致！",
                            2);
                    break;
                }
                CommHelper.hideKeyBord(this, mOldPwd);
                onRequest(v_oldPwd, v_newPwd);
            default:
                break;
        }
    }

    /**
     * 修改密码的请求
     */
    private void onRequest(String pwd, String newPwd) {
        String v_loginAccount = GlobalDataHelper.getInstance().getString(
                "loginAccount");
        // Cancelling first means repeated taps leave only one request in flight. The new password
        // is encrypted and stored in mNewPwdEncode as an argument of the call.
        NetHelper.getInstance().requestCancel("customer/xgmm");
        NetRequestCenter.customer_xgmm(GlobalDataHelper.getInstance()
                        .getString("customerId"),
                ZJEncryptionUtil.encrypt(pwd, v_loginAccount),
                mNewPwdEncode = ZJEncryptionUtil.encrypt(newPwd, v_loginAccount), this);
        mDialog = DialogHelper.createNetConectingDialog(this, false, "正在修改密码");
    }

    @Override
    public void onSuccess(String url, JSONArray jsonarray, int total) {
        if (url.equals("customer/xgmm")) {
            mDialog.dismiss();
            // The stored password is the one the next start logs in with.
            AppHelper.saveLoginData(GlobalDataHelper.getInstance().getString("phone"), mNewPwdEncode,
                    GlobalDataHelper.getInstance().getString("loginAccount"));
            DialogHelper.showToast(this, "修改密码成功！", 1);
            finish();
        }
    }

    @Override
    public void onFail(String url, String code, String msg) {
        if (url.equals("customer/xgmm")) {
            // All three fields are cleared, so the user must enter them again.
            mDialog.dismiss();
            DialogHelper.showNote(this, msg);
            mOldPwd.setText("");
            mNewPwd.setText("");
            mNewPwd1.setText("");
        }
    }

    @Override
    public void handleMessage(Message msg, boolean mainThread) {
        super.handleMessage(msg, mainThread);
        if (msg.what == Constance.H_NeeddLogin) {
            // The null check is needed because this message can arrive before any request has made
            // the dialog.
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }
    }
}
