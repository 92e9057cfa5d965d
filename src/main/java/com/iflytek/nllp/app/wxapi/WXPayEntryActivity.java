/*
 * Payment result entry screen that gets all its behaviour from WXPayEntryBaseActivity and only
 * supplies its own layout.
 */
package com.iflytek.nllp.app.wxapi;

import android.os.Bundle;

import com.iflytek.drippaysdk.activity.WXPayEntryBaseActivity;
import com.iflytek.nllp.app.R;

public class WXPayEntryActivity extends WXPayEntryBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wxpay_entry);
	}
}
