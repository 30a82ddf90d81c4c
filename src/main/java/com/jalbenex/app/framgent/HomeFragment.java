/*
 * Home screen fragment that shows an ad banner, a strip of coupon images and four entry buttons
 * sized to fit the screen. The ad and coupon arrays come from the constructor or setData, and
 * initView then builds the widgets from them. initView therefore needs the views bound and a
 * non-null coupon array. Button clicks either send HandlerHelper messages or start activities by
 * key. Clicks on banner and coupon items open the coupon detail screen with that item's couponId.
 */
package com.jalbenex.app.framgent;

import android.os.Bundle;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalbenex.app.AppHelper;
import com.jalbenex.app.Constance;
import com.jalbenex.app.Propertity;
import com.jalbenex.app.widget.AdWidget;
import com.jalbenex.app.widget.AdWidget2;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.BaseFragment;
import com.torterio.androidcore.HandlerHelper;
import com.torterio.androidcore.annotation.HFFindView;
import com.torterio.androidcore.annotation.HFSetListener;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.db.DBHelper;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.util.CommHelper;
import com.torterio.androidcore.util.IntentHelper;

public class HomeFragment extends BaseFragment implements View.OnClickListener,AdWidget.OnItemClickListener,AdWidget2.OnItemClickListener2{

    /**
     * The annotations tie each field to a layout view by id. The HFSetListener ones also name
     * setOnClickListener, and those clicks arrive in onClick below.
     */
    @HFSetListener(Id = R.id.home_pay,listeners="setOnClickListener",listenersClass=View.OnClickListener.class)
    private View mHomePay;
    @HFFindView(Id = R.id.home_ad_bulletin)
    private AdWidget mAd;
    @HFFindView(Id = R.id.home_ad_coupon)
    private AdWidget2 mAdCoupon;
    @HFSetListener(Id = R.id.home_coupon,listeners="setOnClickListener",listenersClass=View.OnClickListener.class)
    private View mCoupon;
    @HFSetListener(Id = R.id.home_service,listeners="setOnClickListener",listenersClass=View.OnClickListener.class)
    private View mService;
    @HFSetListener(Id = R.id.home_bulletin,listeners="setOnClickListener",listenersClass=View.OnClickListener.class)
    private View mBulletin;
    @HFSetListener(Id = R.id.right,listeners="setOnClickListener",listenersClass=View.OnClickListener.class)
    private ImageView mUser;
    @HFFindView(Id = R.id.title)
    private TextView mTitle;
    @HFFindView(Id = R.id.left)
    private ImageView mBack;
    
    /**
     * Ad entries are read for advImage, communityName and couponId; coupon entries for couponImage
     * and couponId.
     */
    private JSONArray mAd_Data,mCoupon_Data;
    
    /**
     * With this constructor both arrays stay null until setData is called.
     */
    public HomeFragment(){
        
    }
    
    public HomeFragment(JSONArray ad_data,JSONArray coupon_data){
        mAd_Data=ad_data;
        mCoupon_Data=coupon_data;
    }
    
    @Override
    public View getView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_home, null);
    }

    @Override
    public void handleMessage(Message msg, boolean mainThread) {
        
    }

    @Override
    public void init() {
        // The left title button is hidden on this screen.
        mBack.setVisibility(View.GONE);
    }
    
    /**
     * Only stores the arrays; nothing is shown until initView runs.
     */
    public void setData(JSONArray ad_data,JSONArray coupon_data){
        mAd_Data=ad_data;
        mCoupon_Data=coupon_data;
    }
    

    @SuppressWarnings("deprecation")
    public void initView(){
        Display display=mActivity.getWindowManager().getDefaultDisplay();
        int adWight=display.getWidth();
        // The banner keeps a 350:190 shape. For example, a width of 1080 gives 190*1080/350 = 586
        // after truncation.
        int adHeight=(int)(190.0F*adWight/350.0F);
        /**
         * 1.小区图片
         * 2.dot
         */
        mAd.setLayoutParams(new android.widget.LinearLayout.LayoutParams(adWight, adHeight));
        JSONArray urls=new JSONArray();
        // With ads, the title comes from the first ad's communityName, which is also encoded and
        // written to the database under D_biotopeName. Without ads, the title falls back to the
        // cached biotopeName and banner clicks are switched off.
        if(mAd_Data!=null&&mAd_Data.length()>0){
            for(int i=0;i<mAd_Data.length();i++){
                urls.put(mAd_Data.optJSONObject(i).optString("advImage"));
            }
            mTitle.setText(mAd_Data.optJSONObject(0).optString("communityName"));
            DBHelper.getInstance().openDB();
            Propertity biotope=new Propertity(Constance.D_biotopeName, mAd_Data.optJSONObject(0).optString("communityName"));
            AppHelper.encodePropertity(biotope);
            DBHelper.getInstance().insertOrUpdateById(biotope, Constance.D_biotopeName);
            DBHelper.getInstance().closeDB();
            mAd.setData(urls, R.drawable.dot_1, R.drawable.dot_2, R.drawable.ad_bg);
            mAd.setOnItemClickListener(this);
        }else{
            mTitle.setText(GlobalDataHelper.getInstance().getString("biotopeName"));
            mAd.setData(urls, R.drawable.dot_1, R.drawable.dot_2, R.drawable.ad_bg);
            mAd.setOnItemClickListener(null);
        }
        
        /**
         * 1.优惠卷图片
         */
        JSONArray urls2=new JSONArray();
        // Unlike mAd_Data, this array is not null-checked.
        for(int i=0;i<mCoupon_Data.length();i++){
            urls2.put(mCoupon_Data.optJSONObject(i).optString("couponImage"));
        }
        // The width minus dip2px(24) is split into four coupon items. If that margin comes to 72
        // px on a 1080 px screen, each item is (1080-72)/4 = 252.
        int itemSizeWight=(adWight-CommHelper.dip2px(mActivity, 24.0F))/4;
        // Takes the screen height, minus dip2px(172), the banner and one coupon item, and halves
        // it. For example, 1920, 516, 586 and 252 give 566/2 = 283, which is then capped at 272.
        int buttonHeight=(display.getHeight()-CommHelper.dip2px(mActivity, 172.0F)-adHeight-itemSizeWight)/2;
        if(buttonHeight>272){
            buttonHeight=272;
        }
        // The same height goes to all four buttons; one params variable is reused for each view.
        ViewGroup.LayoutParams params=mHomePay.getLayoutParams();
        params.height=buttonHeight;
        mHomePay.setLayoutParams(params);
        params=mCoupon.getLayoutParams();
        params.height=buttonHeight;
        mCoupon.setLayoutParams(params);
        params=mService.getLayoutParams();
        params.height=buttonHeight;
        mService.setLayoutParams(params);
        params=mBulletin.getLayoutParams();
        params.height=buttonHeight;
        mBulletin.setLayoutParams(params);
        mAdCoupon.setData(urls2, R.drawable.dot_1, R.drawable.dot_0, R.drawable.comm_zhanwei_2, itemSizeWight);
        mAdCoupon.setOnItemClickListener(this);
    }
    
    
    /**
     * Advances the banner one page and wraps from the last page to the first; with three pages,
     * index 2 goes to 0. It does nothing with fewer than two pages or before mAd is bound.
     */
    public void showAdNext(){
        if(mAd!=null){
            int len=mAd.getViewPagerChildNum();
            if(len>1){
                int selectId=mAd.getSelectId();
                if(selectId+1==len){
                    selectId=0;
                }else{
                    selectId++;
                }
                mAd.setSelectId(selectId);
            }
        }
    }
    

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.home_pay:
            // The pay and coupon buttons send the same message and differ only in the first
            // argument, 2 versus 1.
            HandlerHelper.getInstance().sendMessage(true, 0, Constance.H_Main_bottomRequestFocus,2,0);
            break;
        case R.id.home_coupon:
            HandlerHelper.getInstance().sendMessage(true, 0, Constance.H_Main_bottomRequestFocus,1,0);
            break;
        case R.id.home_service:
            IntentHelper.startIntent2Activity(getActivity(), "main_home_service");
            break;
        case R.id.home_bulletin:
            IntentHelper.startIntent2Activity(getActivity(), "main_home_notice");
            break;
        case R.id.right:
            HandlerHelper.getInstance().sendMessage(true, 0,Constance.H_main_deal_user);
            break;
        default:
            break;
        }
    }

    @Override
    public void onItemClick(int position, String url) {
        // position indexes mAd_Data. The detail screen opens only when that ad has a non-empty
        // couponId, so ads without one do nothing when clicked.
        String couponId=mAd_Data.optJSONObject(position).optString("couponId");
        if(!CommHelper.checkNull(couponId)){
            Bundle bl=new Bundle();
            bl.putString("couponId", couponId);
            bl.putBoolean("couponCanGet", true);
            IntentHelper.startIntent2Activity(mActivity, "coupon_detail2",bl);
        }
    }

    @Override
    public void onItemClick2(int position, String url) {
        // Unlike the banner, this opens the detail screen without checking couponId.
        JSONObject coupon=mCoupon_Data.optJSONObject(position);
        Bundle bl=new Bundle();
        bl.putString("couponId", coupon.optString("couponId"));
        bl.putBoolean("couponCanGet", true);
        IntentHelper.startIntent2Activity(mActivity, "coupon_detail2",bl);
      
    }
    
}
