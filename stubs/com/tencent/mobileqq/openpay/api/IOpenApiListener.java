package com.tencent.mobileqq.openpay.api;

import com.tencent.mobileqq.openpay.data.base.BaseResponse;

/**
 * Stand-in for the QQ wallet open SDK's response listener.
 */
public interface IOpenApiListener {

    void onOpenResponse(BaseResponse response);
}
