/*
 * Shows one message under the fixed title "新消息", with an optional heading above it; the message
 * and heading come from extras, and the back button closes the screen.
 */
package com.jalbenex.app.pay;

import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.jalbenex.app.BaseTitleActivity;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.annotation.HABundle;
import com.torterio.androidcore.annotation.HAFindView;
import com.torterio.androidcore.annotation.HAInstanceState;
import com.torterio.androidcore.annotation.HALayout;
import com.torterio.androidcore.annotation.HASetListener;
import com.torterio.androidcore.util.CommHelper;

@HALayout(layout = R.layout.pay_msg)
public class PayMsgActivity extends BaseTitleActivity {
    @HAFindView(Id = R.id.msg_title)
    private TextView mTitle;

    @HAFindView(Id = R.id.msg_msg)
    private TextView mMsg;

    @HASetListener(Id = R.id.msg_back, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
    private TextView mBack;

    @HABundle(name = "title")
    @HAInstanceState(name = "title")
    private String title = "";
    @HABundle(name = "msg")
    @HAInstanceState(name = "msg")
    private String msg = "";

    @Override
    protected void init() {
        super.init();
        setTitle("新消息");
        setRightButton(0, View.INVISIBLE);
        // A title that checkNull treats as empty hides the heading view instead of leaving a blank
        // line. The message body is set either way.
        if (CommHelper.checkNull(title)) {
            mTitle.setVisibility(View.GONE);
        } else {
            mTitle.setText(title);
        }
        mMsg.setText(msg);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only the in-layout back button is handled here. Other ids are left to the base class
        // call above.
        if (v.getId() == R.id.msg_back) {
            finish();
        }
    }

    /**
     * Left empty, so this screen does nothing with handler messages.
     */
    @Override
    public void handleMessage(Message msg, boolean mainThread) {
    }

}
