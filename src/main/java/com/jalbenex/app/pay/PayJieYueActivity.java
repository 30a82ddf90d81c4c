/*
 * Closes the card-free payment agreement for one account and bank card. The account number, card
 * and transaction type come in as extras and are shown read-only. Touching the password field
 * opens a separate password screen instead of the keyboard. A new intent carrying a "pass" extra
 * fills the field. Tapping next checks the password length, encodes it with the card number and
 * sends the userSign request. On success the user goes back to the "payQianfei" screen with signOk
 * "0"; on failure only code "-1" offers a retry.
 */
package com.jalbenex.app.pay;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.cgnb.core.security.Encode;

import com.jalbenex.app.AppHelper;
import com.jalbenex.app.BaseTitleActivity;
import com.jalbenex.app.DialogHelper;
import com.jalbenex.app.NetRequestCenter;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.annotation.BundleType;
import com.torterio.androidcore.annotation.HABundle;
import com.torterio.androidcore.annotation.HAFindView;
import com.torterio.androidcore.annotation.HAInstanceState;
import com.torterio.androidcore.annotation.HALayout;
import com.torterio.androidcore.annotation.HASetListener;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.net.NetRequestListener;
import com.torterio.androidcore.util.CommHelper;
import com.torterio.androidcore.util.IntentHelper;

/**
 * 解约：关闭免卡密支付
 */
@HALayout(layout = R.layout.pay_jieyue)
public class PayJieYueActivity extends BaseTitleActivity implements NetRequestListener {

    @HAFindView(Id = R.id.pay_jieyue_huhao)
    private TextView mHuHao;

    @HAFindView(Id = R.id.pay_jieyue_bankcardNum)
    private TextView mBankCard;

    @HAFindView(Id = R.id.pay_jieyue_pass)
    private EditText mPass;

    @HAFindView(Id = R.id.pay_jieyue_transType)
    private TextView mTransType;

    @HASetListener(Id = R.id.pay_jieyue_next, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
    private TextView mNext;

    /**
     * The annotations bind this to the "transType" extra and to saved state. It stays an empty
     * string if neither sets it.
     */
    @HABundle(name = "transType")
    @HAInstanceState(name = "transType")
    private String transType = "";

    @HABundle(name = "transId")
    @HAInstanceState(name = "transId")
    private String transId = "";

    @HABundle(name = "bankcard")
    @HAInstanceState(name = "bankcard")
    private String bankcard = "";

    @HABundle(name = "userNumber")
    @HAInstanceState(name = "userNumber")
    private String userNumber = "";

    /**
     * Set to 1 once the password screen has been started and reset by onNewIntent. It stops
     * repeated touch events from starting that screen more than once, and it is kept in saved
     * state so the guard survives recreation.
     */
    @HAInstanceState(name = "mGoPasscount", type = BundleType.INT)
    private int mGoPasscount = 0;

    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (v.getId() == R.id.pay_jieyue_next) {
            doNext();
        }
    }

    private void doNext() {
        String pass = mPass.getText().toString();
        // Input shorter than 6 characters is rejected before any request. An empty field, such as
        // one cleared by a touch with no password sent back, also ends here.
        if (pass.length() < 6) {
            DialogHelper.showToast(this, "请输入正确的密码！", 3);
        } else {
            // Any earlier progress dialog is dismissed first so only one is shown. The retry from
            // onFail re-enters this method too.
            if (mDialog != null) {
                mDialog.dismiss();
            }
            mDialog = DialogHelper.createNetConectingDialog(this, false, "正在关闭免卡密支付...");

            // The plain password is encoded together with the card number before it is sent. The
            // trailing "0" is the fixed flag this screen always passes.
            String v_pass = Encode.encodePlainPass(bankcard, pass);
            NetRequestCenter.community_trans_userSign(GlobalDataHelper.getInstance().getString("customerId"), transId,
                    bankcard, v_pass, userNumber, "0", this);
        }
    }

    @Override
    protected void init() {
        super.init();
        setRightButton(0, View.INVISIBLE);
        setTitle("关闭免卡密支付");

        mHuHao.setText(userNumber);
        mBankCard.setText(AppHelper.formatBankCardNum(bankcard));
        mTransType.setText(transType);

        // Touch replaces typing: the keyboard is hidden and the touch is consumed by returning
        // true, so text only arrives through onNewIntent.
        mPass.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CommHelper.hideKeyBord(PayJieYueActivity.this, mPass);
                // One touch produces several events. The counter lets only the first one clear the
                // field and start the password screen with backAction "pay_jieyue".
                if (mGoPasscount != 1) {
                    mGoPasscount = 1;
                    mPass.setText("");
                    Bundle bundle = new Bundle();
                    bundle.putString("backAction", "pay_jieyue");
                    IntentHelper.startIntent2Activity(PayJieYueActivity.this, "pay_inputpasswd", bundle);
                }
                return true;
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String pass = intent.getStringExtra("pass");
        // Resetting the guard lets the next touch open the password screen again, even when no
        // password came back.
        mGoPasscount = 0;
        if (pass != null) {
            mPass.setText(pass);
        }
    }

    private ProgressDialog mDialog;

    @Override
    public void onSuccess(String url, final JSONArray data, int total) {
        if (url.equals("community_trans/userSign")) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            DialogHelper.createHintDialog(this, "提示", "关闭免卡密支付成功！", "确定", null, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Bundle bundle = new Bundle();
                    // signOk "0" is handed back to "payQianfei"; PayOkActivity sends "1" under the
                    // same key.
                    bundle.putString("signOk", "0");
                    IntentHelper.backIntent2Activity(PayJieYueActivity.this, "payQianfei", bundle);
                }
            }, null);
        }
    }

    @Override
    public void onFail(String url, String code, String msg) {
        if (url.equals("community_trans/userSign")) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            // Only code "-1" offers a retry, which reruns doNext with the field's current text.
            // Any other code just shows the server message.
            if ("-1".equals(code)) {
                DialogHelper.createHintDialog(this, "提示", "关闭免卡密支付失败，是否重试？错误码：" + code + " 错误信息：" + msg, "重试", "取消",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                doNext();
                            }
                        }, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            } else {
                DialogHelper.showNote(this, msg);
            }
        }
    }
}
