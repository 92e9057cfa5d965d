package com.chinaums.pppay.unify;

/**
 * Stand-in for the chinaums unified pay SDK's request.
 */
public class UnifyPayRequest {

    public String payChannel;
    public String payData;
}
