/*
 * Polls the backend for a user's push messages, stores in global data how many are of type "1",
 * acknowledges them, and shows the last one in the list as a system notification. Control moves
 * from handleMessage, which checks for a stored customer id, to getMsg on a worker thread, which
 * makes the fetch and receipt calls and posts back H_PUSH_MSG_SHOWMSG with the message plus the
 * next H_PUSH_MSG. mPeriod is written by getMsg on that worker thread and read whenever a poll is
 * scheduled. An H_SHUTDOWN message closes the app instead.
 */
package com.jalbenex.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.HandlerHelper;
import com.torterio.androidcore.cache.GlobalDataHelper;
import com.torterio.androidcore.json.JSONArray;
import com.torterio.androidcore.json.JSONObject;
import com.torterio.androidcore.net.NetHelper;
import com.torterio.androidcore.util.CommHelper;
import com.torterio.androidcore.util.IntentHelper;

/**
 * Polls for push messages in a self-rescheduling loop. Every path that handles an H_PUSH_MSG, in
 * handleMessage and getMsg, queues another H_PUSH_MSG, so polling never stops, even after a failure.
 */
public class PushHandleListener implements HandlerHelper.HandlerListener{

	/**
	 * Milliseconds between polls. getMsg sets it from the server value but never below 60000.
	 */
	private int mPeriod = 60000;
	
	/**
	 * The first poll is queued one default period (60000 ms) after construction, so no request
	 * happens right away.
	 */
	public PushHandleListener(){
		HandlerHelper.getInstance().sendMessage(true, mPeriod, Constance.H_PUSH_MSG);
	}
	
	@Override
	public void handleMessage(Message msg, boolean isUIThread) {
		if(msg.what==Constance.H_PUSH_MSG){
			// Without a customer id there is no user to poll for; the loop only waits another
			// period and checks again, so polling begins once the id is stored.
			final String userId = GlobalDataHelper.getInstance().getString(Constance.G_customerId);
			if(CommHelper.checkNull(userId)){
				HandlerHelper.getInstance().sendMessage(true, mPeriod, Constance.H_PUSH_MSG);
			}else{
				// The network calls in getMsg run on a new thread, one per poll, so handleMessage
				// returns at once.
				new Thread(){
					public void run() {
						getMsg(userId);
					}
				}.start();
			}
		}else if(msg.what==Constance.H_PUSH_MSG_SHOWMSG){
			// msg.obj is the last message of the list that getMsg posted; a blank title falls back
			// to a fixed default, while the bundle keeps the raw title and content.
			JSONObject pushMsg = (JSONObject) msg.obj;
			if(pushMsg!=null){
				Bundle bundle = new Bundle();
				bundle.putString("title", pushMsg.optString("title"));
				bundle.putString("msg", pushMsg.optString("content"));
				String title = pushMsg.optString("title");
				if(CommHelper.checkNull(title)){
					title = "新消息";
				}
				note(title,pushMsg.optString("content"),bundle,"pay_msg");
				
			}
		}else if(msg.what==Constance.H_SHUTDOWN){
			IntentHelper.ShutDownAPP();
		}
	}

	/**
	 * The intent action is go2Action, here "pay_msg", the same string as Constance.A_pay_msg;
	 * FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with request code 0.
	 */
	private void note(String title, String msg, Bundle bundle,String go2Action) {
		NotificationManager notificationManager = (NotificationManager) APP.getInstance().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		Notification.Builder builder = new Notification.Builder(APP.getInstance());
		Intent intent = new Intent();
		intent.setAction(go2Action);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (bundle != null)	intent.putExtras(bundle);
		PendingIntent contentIntent = PendingIntent.getActivity(APP.getInstance(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setContentIntent(contentIntent);
		builder.setSmallIcon(R.drawable.icon);
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);
		builder.setContentTitle(title);
		builder.setContentText(msg);
		Notification notification = builder.getNotification();
		// The fixed id 17 makes each new notification replace the previous one instead of
		// stacking.
		notificationManager.notify(17, notification);
	}
	
	private void getMsg(String userId) {
		try {
			JSONObject data = NetRequestCenter.community_push_getPushMsg(userId);
			String ret = NetHelper.getInstance().postTrans("push/getPushMsg", data.toString());
			JSONObject v_retData = new JSONObject(ret);
			int v_code = v_retData.optInt("code", -1);
			if (v_code == 0) {
				JSONArray infos= v_retData.optJSONArray("data");
				// A missing or empty data array resets the stored count to "0" and sends no
				// receipt.
				if(infos==null||infos.length()==0){
					GlobalDataHelper.getInstance().put(Constance.G_note, "0");
					HandlerHelper.getInstance().sendMessage(true, mPeriod, Constance.H_PUSH_MSG);
				}else{
					JSONArray msgIdList = new JSONArray();
					int count = 0;
					// Only entries whose msgType is "1" are counted, but every msgId is collected
					// for the receipt; e.g. types "1", "2", "1" store "2" and acknowledge all
					// three ids.
					for(int i =0;i<infos.length();i++){
						if(infos.optJSONObject(i).optString("msgType").equals("1")){
							++count;
						}
						msgIdList.put(infos.optJSONObject(i).optString("msgId"));
					}
					GlobalDataHelper.getInstance().put(Constance.G_note, ""+count);
					JSONObject receiptData = NetRequestCenter.community_push_pushMsgReceipt(userId,msgIdList);
					String receiptRet = NetHelper.getInstance().postTrans("push/pushMsgReceipt", receiptData.toString());
					JSONObject v_receiptRetData = new JSONObject(receiptRet);
					int v_receiptCode = v_receiptRetData.optInt("code", -1);
					if(v_receiptCode==0){
						// Only the last entry is shown, and its period in seconds sets the next
						// wait: period 30 gives 30000, raised to 60000; period 120 gives 120000; a
						// missing period counts as 60.
						JSONObject msg = infos.optJSONObject(infos.length()-1);
						mPeriod = msg.optInt("period", 60)*1000;
						if(mPeriod<60000){
							mPeriod = 60000;
						}
						HandlerHelper.getInstance().sendMessage(true, 0,Constance.H_PUSH_MSG_SHOWMSG,msg);
						// The next poll waits 10000 ms beyond the period, e.g. 130000 ms for
						// period 120.
						HandlerHelper.getInstance().sendMessage(true, mPeriod + 10000, Constance.H_PUSH_MSG);
					}else{
						// A failed receipt shows nothing and leaves mPeriod as it was.
						HandlerHelper.getInstance().sendMessage(true, mPeriod, Constance.H_PUSH_MSG);
					}
				}
			}else{
				// A non-zero reply code also resets the stored count to "0".
				GlobalDataHelper.getInstance().put(Constance.G_note, "0");
				HandlerHelper.getInstance().sendMessage(true, mPeriod, Constance.H_PUSH_MSG);
			}
		} catch (Exception e) {
			// Any exception, such as a failed request or an unparsable reply, only schedules the
			// next poll at the current period.
			HandlerHelper.getInstance().sendMessage(true, mPeriod, Constance.H_PUSH_MSG);
		}
	}

}
