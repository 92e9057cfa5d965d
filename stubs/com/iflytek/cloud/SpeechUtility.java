package com.iflytek.cloud;

import android.content.Context;

/**
 * Stand-in for the cloud speech SDK's SpeechUtility, which the engines need created first. Its
 * parameters (app id, server) name a service this stand-in does not use.
 */
public class SpeechUtility {

    private static SpeechUtility sUtility;

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        // The context and params are ignored here, while the speech SDK's createUtility reads the
        // app id from params.
        sUtility = new SpeechUtility();
        return sUtility;
    }

    public static synchronized SpeechUtility getUtility() {
        return sUtility;
    }

    /**
     * The engines are this stand-in itself, always there
     */
    public boolean checkServiceInstalled() {
        return true;
    }
}
