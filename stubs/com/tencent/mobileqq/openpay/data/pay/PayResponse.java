package com.tencent.mobileqq.openpay.data.pay;

import com.tencent.mobileqq.openpay.data.base.BaseResponse;

/**
 * Stand-in for the QQ wallet open SDK's pay response: retCode 0 is paid, -1 cancelled.
 */
public class PayResponse extends BaseResponse {

    public String serialNumber;
    public int retCode;
    public String retMsg;
}
