package com.chinaums.pppay.unify;

/**
 * Stand-in for the chinaums unified pay SDK's result listener.
 */
public interface UnifyPayListener {

    void onResult(String code, String msg);
}
