/*
 * Shows the formatted payment history rows passed in under "data". When there are none, a note is
 * shown instead of the list.
 */
package com.jalbenex.app.pay;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbenex.app.BaseTitleActivity;
import com.jalbenex.pandasocialapp.R;
import com.torterio.androidcore.annotation.BundleType;
import com.torterio.androidcore.annotation.HABundle;
import com.torterio.androidcore.annotation.HAFindView;
import com.torterio.androidcore.annotation.HAInstanceState;
import com.torterio.androidcore.annotation.HALayout;
import com.torterio.androidcore.json.JSONArray;

@HALayout(layout = R.layout.pay_queryresult)
public class PayQueryResultActivity extends BaseTitleActivity{
	@HABundle(name="data",type=BundleType.JSONARRAY)
	@HAInstanceState(name = "data",type=BundleType.JSONARRAY)
	private JSONArray mData = new JSONArray();
	
	@HAFindView(Id=R.id.queryresult_note)
	private TextView note;
	@HAFindView(Id=R.id.queryresult_list)
	private ListView mList;
	protected void init() {
		super.init();
		setTitle("查询结果");
		setRightButton(0, View.INVISIBLE);
		// Exactly one of the note and the list is visible. A null array and an empty array both
		// count as no results.
		if(mData==null||mData.length()==0){
			note.setVisibility(View.VISIBLE);
			mList.setVisibility(View.GONE);
		}else{
			note.setVisibility(View.GONE);
			mList.setVisibility(View.VISIBLE);
			// Each element is a record built by the query screen with the keys time, name, money,
			// memo and company.
			mList.setAdapter(new PayQianfeiAdapter(this, mData));
		}
	}
}
