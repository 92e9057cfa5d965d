package com.iflytek.drippaysdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.iflytek.drippaysdk.constant.PayConstants;
import com.iflytek.drippaysdk.constant.PayWay;
import com.iflytek.drippaysdk.dispatch.PayResultDispatcherFactory;
import com.iflytek.drippaysdk.utils.BackTaskRunner;
import com.iflytek.drippaysdk.utils.Logging;
import com.unionpay.UPPayAssistEx;

/**
 * 调用UPPayAssistEx.startPay发起银联支付，传递TN流水号和支付模式，
 * 支付结果回调到本界面
 */
public class UNPayResultActivity extends Activity{

    private static final String TAG = "UNPayResultActivity";

    protected String tnNumber, payMode;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras with "tn" and "payMode". Without extras,
        // getExtras returns null and this line throws.
        Bundle bundle = getIntent().getExtras();
        tnNumber = bundle.getString(PayConstants.TN);
        payMode = bundle.getString("payMode");

        // startPay runs through the BackTaskRunner handler, and its result comes back in
        // onActivityResult. A recreated activity (savedInstanceState set) waits for the result of
        // the payment already started.
        if (savedInstanceState == null) {
            BackTaskRunner.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    UPPayAssistEx.startPay(UNPayResultActivity.this,null,null,tnNumber, payMode);
                }
            });
        }
        Logging.d("TAG", "onCreate() UNPayResultActivity");
    }

    /**
     * Null data counts as a cancelled payment. requestCode and resultCode are only logged, never
     * checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        Logging.d("TAG", "onActivityResult() ,resultCode = " + resultCode);
        // 没有返回数据时按取消处理
        String payResult = data == null ? PayConstants.RESULT_CANCEL
                : data.getExtras().getString(PayConstants.PAY_RESULT_EXTRA);
        // The result is dispatched under the tn number, so it is keyed by the tn the payment
        // started with.
        PayResultDispatcherFactory.getDispatcher(PayWay.unionpay).dispatch(tnNumber, payResult);
        Logging.d(TAG, "pay() UNPay result dispatched");
        finish();
    }
}
