package com.iflytek.cloud;

/**
 * Stand-in for the cloud speech SDK's InitListener: told when an engine is ready (code 0).
 */
public interface InitListener {
    void onInit(int code);
}
