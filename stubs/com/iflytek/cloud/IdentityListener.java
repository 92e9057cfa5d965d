package com.iflytek.cloud;

/**
 * Stand-in for the cloud speech SDK's IdentityListener. The verifier stand-in starts no sessions,
 * so nothing is ever reported to it.
 */
public interface IdentityListener {
}
