package com.tencent.mobileqq.openpay.data.base;

/**
 * Stand-in for the QQ wallet open SDK's response base.
 */
public class BaseResponse {
}
