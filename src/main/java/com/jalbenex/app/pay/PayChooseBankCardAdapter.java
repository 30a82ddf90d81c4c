/*
 * Renders each bank card in a JSON array as a list row with its alias and formatted card number,
 * and highlights one chosen row. setSelectId stores the chosen position and redraws the list.
 * getView reuses inflated rows through a holder kept in the view's tag. It also restyles every row
 * on each bind, so a recycled row never keeps the highlight of the position it showed before.
 */
package com.jalbenex.app.pay;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbenex.app.AppHelper;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.comm.BaseAdapterHelper;
import com.torterio.androidcore.json.JSONArray;

/**
 * 选择银行卡：适配器
 */
public class PayChooseBankCardAdapter extends BaseAdapterHelper {
    public PayChooseBankCardAdapter(Activity context, JSONArray jsonarray) {
        super(context, jsonarray);
    }

    /**
     * Position of the highlighted row. The value -1 matches no position, so no row is highlighted
     * until setSelectId is called.
     */
    private int mSelectId = -1;

    public void setSelectId(int position) {
        mSelectId = position;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a fresh row inflates the layout and looks up its three views. Recycled rows reuse
        // the holder already stored as their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.listview_bankcard, null);
            ViewHolder vh = new ViewHolder();
            vh.Icon = (ImageView) convertView.findViewById(R.id.mycard_0_image);
            vh.Name = (TextView) convertView.findViewById(R.id.mycard_0_name);
            vh.BankCard = (TextView) convertView.findViewById(R.id.mycard_0_bankcardnum);
            convertView.setTag(vh);
        }
        ViewHolder vh = (ViewHolder) convertView.getTag();

        vh.Name.setText(mData.optJSONObject(position).optString("aliasName"));
        vh.BankCard.setText(AppHelper.formatBankCardNum(mData.optJSONObject(position).optString("bankCardNo")));
        // Both branches set the icon and both text colors, because a recycled row may still carry
        // the other state's styling.
        if (position == mSelectId) {
            vh.Icon.setImageResource(R.drawable.creditcard_pick);
            vh.Name.setTextColor(mContext.getResources().getColor(R.color.orange));
            vh.BankCard.setTextColor(mContext.getResources().getColor(R.color.orange));
        } else {
            vh.Icon.setImageResource(R.drawable.creditcard);
            vh.Name.setTextColor(mContext.getResources().getColor(R.color.black));
            vh.BankCard.setTextColor(mContext.getResources().getColor(R.color.black));
        }

        return convertView;
    }

    private class ViewHolder {
        public ImageView Icon;
        public TextView Name;
        public TextView BankCard;
    }
}
