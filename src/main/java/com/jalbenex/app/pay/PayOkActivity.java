/*
 * Confirmation page with three exits: the continue button, the title bar's left button and the
 * system back key. Each one returns to the "payQianfei" screen with signOk "1" and the bank card
 * received in the extras.
 */
package com.jalbenex.app.pay;

import android.os.Bundle;
import android.view.View;

import com.jalbenex.app.BaseTitleActivity;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.annotation.HABundle;
import com.torterio.androidcore.annotation.HAInstanceState;
import com.torterio.androidcore.annotation.HALayout;
import com.torterio.androidcore.annotation.HASetListener;
import com.torterio.androidcore.util.IntentHelper;

@HALayout(layout = R.layout.pay_ok)
public class PayOkActivity extends BaseTitleActivity {

    @HABundle(name = "bankcard")
    @HAInstanceState(name = "bankcard")
    private String bankcard = "";

    @HASetListener(Id = R.id.pay_next, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
    private View mOk;

    @Override
    public void onClick(View v) {

        // super.onClick is not called, so a tap on R.id.left does only what this method does.
        if (v.getId() == R.id.pay_next || v.getId() == R.id.left) {
            Bundle bundle = new Bundle();
            bundle.putString("signOk", "1");
            bundle.putString("bankcard", bankcard);
            IntentHelper.backIntent2Activity(PayOkActivity.this, "payQianfei", bundle);
        }
    }

    @Override
    protected void init() {
        super.init();

        setTitle("免卡密缴费");
        setRightButton(0, View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        Bundle bundle = new Bundle();
        bundle.putString("signOk", "1");
        bundle.putString("bankcard", bankcard);
        IntentHelper.backIntent2Activity(this, "payQianfei", bundle);
    }
}
