/*
 * Lists the user's arrears items, lets the user pick which to pay, and pays the picked ones in one
 * request. Each item is a JSON object in mPayData whose "s" field (1 selected, 0 not) is handed to
 * PayOneKeyAdapter and read by every total and submit step. init marks all items selected and adds
 * a display name to each. Next pays the selected items with isSign 1; if none are signed, it opens
 * the signing screen with the selected unsigned ones. A new intent reloads arrears from the
 * server, which replaces mPayData and reruns init.
 */
package com.jalbenex.app.pay;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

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
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.net.NetRequestListener;
import com.torterio.androidcore.util.CommHelper;
import com.torterio.androidcore.util.IntentHelper;

/**
 * 一键缴费主页
 */
@HALayout(layout = R.layout.pay_onekeypay)
public class PayOneKeyActivity extends BaseTitleActivity implements CompoundButton.OnCheckedChangeListener, NetRequestListener {

    /**
     * Arrears items taken from the "qianfeiData" extra. Fields read below include amount, orderId,
     * transType, userNumber, isSign and orderInfo.
     */
    @HABundle(name = "qianfeiData", type = BundleType.JSONARRAY)
    @HAInstanceState(name = "qianfeiData", type = BundleType.JSONARRAY)
    private JSONArray mPayData = new JSONArray();

    @HAFindView(Id = R.id.pay_onekeypay_amount)
    private TextView mAmount;

    @HAFindView(Id = R.id.pay_onekeypay_list)
    private ListView mList;

    @HASetListener(Id = R.id.pay_onekeypay_next, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
    private TextView mNext;

    @HASetListener(Id = R.id.pay_onekeypay_swith_title, listeners = "setOnClickListener", listenersClass = View.OnClickListener.class)
    private TextView mCheckTitle;

    @HASetListener(Id = R.id.pay_onekeypay_swith, listeners = "setOnCheckedChangeListener", listenersClass = CompoundButton.OnCheckedChangeListener.class)
    private CheckBox mCheckBox;

    /**
     * Created in init and null before it, which onCheckedChanged checks.
     */
    private PayOneKeyAdapter mAdapter;

    @Override
    public void onClick(View v) {
        super.onClick(v);

        if (v.getId() == R.id.pay_onekeypay_next) {
            doNext();
        } else if (v.getId() == R.id.pay_onekeypay_swith_title) {
            // pressed while toggled, so onCheckedChanged applies select-all as for a tap on the box
            mCheckBox.setPressed(true);
            mCheckBox.setChecked(!mCheckBox.isChecked());
            mCheckBox.setPressed(false);
        }
    }

    private void doNext() {

        // Counts only selected orders that are already signed. If none qualify, the user goes to
        // signing for the unsigned ones instead; with nothing selected, the user is told so.
        int count = 0;
        int total = 0;
        String orders = "";
        // Example: three selected items where only the second has isSign 1 and orderId "B" give
        // count 3, total 1 and orders "B,"; the trailing comma is cut later.
        for (int i = 0; i < mPayData.length(); i++) {
            JSONObject obj = mPayData.optJSONObject(i);
            if (obj.optInt("s") == 1) {
                count++;
            }
            if (obj.optInt("isSign") == 1 && obj.optInt("s") == 1) {
                total++;
                String orderId = obj.optString("orderId");
                orders += orderId + ",";
            }
        }

        if (count == 0) {
            DialogHelper.showNote(this, "您未选择缴费项目！");
        } else if (total == 0) {
            gotoQianYue();
        } else {
            // total > 0 means at least one id was appended, so there is always a trailing comma to
            // drop.
            orders = orders.substring(0, orders.length() - 1);
            if (mDialog != null) {
                mDialog.dismiss();
            }
            mDialog = DialogHelper.createNetConectingDialog(this, false, "正在进行免卡密支付...");
            // Selected orders that are not signed are left out of this request.
            NetRequestCenter.community_trans_payBMJForder(GlobalDataHelper.getInstance().getString("customerId"),
                    orders, null, null, this);
        }
    }

    private void gotoQianYue() {
        // 未签约跳转签约页面
        JSONArray data = getNoPayedData();
        Bundle bundle = new Bundle();
        // The list goes to the signing screen as a JSON string under "data".
        bundle.putString("data", data.toString());
        IntentHelper.startIntent2Activity(PayOneKeyActivity.this, "pay_onekeypayresult2", bundle);
    }

    private JSONArray getNoPayedData() {
        JSONArray ret = new JSONArray();
        for (int i = 0; i < mPayData.length(); i++) {
            JSONObject obj = mPayData.optJSONObject(i);
            // Keeps only items that are selected and have isSign 0.
            if (obj.optInt("s") != 1 || obj.optInt("isSign") != 0) {
                continue;
            }
            // Writes "name" into the shared object itself, so the change also shows in mPayData.
            obj.put("name", AppHelper.getTransNameByTransType(obj.optInt("transType")) + "["
                    + obj.optString("userNumber") + "]");
            ret.put(obj);
        }
        return ret;
    }

    private void payByPin() {
        // Collects every selected item into a comma-joined orderId list, a summed amount and one
        // display row per orderInfo entry, then opens the bank-card chooser.
        String orders = "";
        int amount = 0;
        int count = 0;
        JSONArray payData = new JSONArray();
        for (int i = 0; i < mPayData.length(); i++) {
            JSONObject obj = mPayData.optJSONObject(i);
            if (obj.optInt("s") == 1) {
                count++;
                amount += obj.optInt("amount");

                orders += obj.optString("orderId") + ",";

                String orderInfo = obj.optString("orderInfo");
                String company = obj.optString("company");

                // orderInfo is split into entries by "|" and each entry by ",". The first part
                // goes through getYearMonth and the second through formatYuan2Yuan. For example,
                // "a,b|c,d" gives two rows, and any entry with fewer than two parts is skipped.
                String[] orderInfoStrs = orderInfo.split("\\|");
                String userNumber = obj.optString("userNumber");
                int transType = obj.optInt("transType");
                for (String o : orderInfoStrs) {

                    String[] items = o.split(",");
                    if (items == null || items.length < 2)
                        continue;
                    payData.put(new JSONObject().put("time", AppHelper.getYearMonth(items[0])).put("name",
                            AppHelper.getTransNameByTransType(transType) + "[" + userNumber + "]")
                            .put("money", AppHelper.formatYuan2Yuan(items[1])).put("company", company));
                }
            }
        }

        orders = orders.substring(0, orders.length() - 1);
        if (count == 0) {
            DialogHelper.showNote(this, "您未选择缴费项目！");
        } else {
            // 跳转选择银行卡页面
            Bundle bundle = new Bundle();
            bundle.putString("orderId", orders);
            // The integer sum of the selected items' amount fields, sent as a string.
            bundle.putString("amount", amount + "");
            bundle.putString("orderData", payData.toString());
            bundle.putBoolean("jiaofei", true);
            IntentHelper.startIntent2Activity(PayOneKeyActivity.this, "pay_choosebankcard", bundle);
        }
    }

    @Override
    protected void init() {
        super.init();

        setTitle("一键缴费");
        setRightButton(0, View.INVISIBLE);

        // Replaces a null array so the loops below can run.
        if (mPayData == null)
            mPayData = new JSONArray();

        // Every item starts selected, so the screen opens with the full amount. Because init
        // reruns after each query, items are selected again after a reload.
        for (int i = 0; i < mPayData.length(); i++) {
            JSONObject obj = mPayData.optJSONObject(i);
            obj.put("s", 1);
            obj.put("name", AppHelper.getTransNameByTransType(obj.optInt("transType")) + "["
                    + obj.optString("userNumber") + "]");
        }

        /**
         * 初始化缴费列表
         */
        mList.setAdapter(mAdapter = new PayOneKeyAdapter(this, mPayData));

        // setChecked called from code leaves isPressed false, so onCheckedChanged does not rewrite
        // the items here.
        mCheckBox.setChecked(true);
        onRefreshTotal(true);
    }

    /**
     * 更新选择总额
     */
    public void onRefreshTotal(boolean isChekBox) {

        // Recomputes only from the "s" flags: it sums amount over the selected items and checks
        // the box only when every item is selected. For example, amounts 100, 250 and 50 with the
        // last one unselected give total 350 and an unchecked box.
        boolean allChecked = true;
        int total = 0;
        int count = 0;

        for (int i = 0; i < mPayData.length(); i++) {
            JSONObject obj = mPayData.optJSONObject(i);
            if (obj.optInt("s") == 1) {
                total += obj.optInt("amount");
                count++;
            }
        }

        // An empty list has count 0 equal to length 0, so the box shows checked.
        if (count != mPayData.length()) {
            allChecked = false;
        }
        mCheckBox.setChecked(allChecked);
        // The tag holds "" after a select-all or init, and the selected count otherwise.
        if (isChekBox) {
            mCheckBox.setTag("");
        } else {
            mCheckBox.setTag("" + count);
        }
        mAmount.setText("￥" + CommHelper.formatMeoney2Y("" + total) + "元");
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Only a press counts as a user toggle. The setChecked inside onRefreshTotal also fires
        // this listener without a press, and skipping that call keeps the sync from overwriting
        // every item's selection.
        if (buttonView.isPressed()) {
            for (int i = 0; i < mPayData.length(); i++) {
                JSONObject obj = mPayData.optJSONObject(i);
                obj.put("s", isChecked ? 1 : 0);
            }
            onRefreshTotal(true);
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }

    }

    private ProgressDialog mDialog;

    @Override
    public void onSuccess(String url, JSONArray data, int total) {
        // After paying, the whole array goes to the result screen, including unselected and
        // unsigned items with their "s" flags.
        if (url.equals("community_trans/payBMJForder")) {
            if (mDialog != null) {
                mDialog.dismiss();
            }

            Bundle bundle = new Bundle();
            bundle.putString("payData", mPayData.toString());
            IntentHelper.startIntent2Activity(PayOneKeyActivity.this, "pay_onekeypayresult", bundle);
        } else if (url.equals("community_trans/getUserArrearage")) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            // An empty or null reply clears the list and still reruns init, so the screen shows no
            // items and a zero total.
            if (data == null || data.length() == 0) {
                DialogHelper.showNote(this, "暂无欠费信息！");
                mPayData = new JSONArray();
            } else {
                mPayData = data;
            }
            // init marks every new item selected and builds a new adapter around the new array,
            // since the old adapter still holds the replaced one.
            init();
        }
    }

    @Override
    public void onFail(String url, String code, String msg) {
        if (url.equals("community_trans/payBMJForder")) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            DialogHelper.showNote(this, msg);
        } else if (url.equals("community_trans/getUserArrearage")) {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            // A failed query offers a retry, which reruns query with the same arguments.
            DialogHelper.createHintDialog(this, "提示", "查询失败，是否重试?", "重试", "取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    query();
                }
            }, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Every new intent that reaches this screen reloads arrears from the server instead of
        // reusing the current list.
        query();
    }

    private void query() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = DialogHelper.createNetConectingDialog(this, false, "正在查询中...");
        NetRequestCenter.community_trans_getUserArrearage(GlobalDataHelper.getInstance().getString("customerId"),
                null, null, null, 1, 1000, this);
    }
}
