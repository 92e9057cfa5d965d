package com.iflytek.cloud;

import android.content.Context;

/**
 * Stand-in for the cloud speech SDK's voiceprint verifier (com.iflytek.cloud.IdentityVerifier). It
 * keeps its parameters; there is no verification service here, so every request is refused with
 * 21001 (not installed) and no session starts.
 */
public class IdentityVerifier extends SpeechEngine {

    private static final int ERROR_NOT_INSTALLED = 21001;

    private static IdentityVerifier sVerifier;

    public static synchronized IdentityVerifier createVerifier(Context context, InitListener listener) {
        if (sVerifier == null) {
            sVerifier = new IdentityVerifier();
        }
        if (listener != null) {
            listener.onInit(0);
        }
        return sVerifier;
    }

    public int execute(String scene, String cmd, String params, IdentityListener listener) {
        return ERROR_NOT_INSTALLED;
    }

    public int startWorking(IdentityListener listener) {
        return ERROR_NOT_INSTALLED;
    }

    public int writeData(String scene, String params, byte[] data, int offset, int length) {
        return ERROR_NOT_INSTALLED;
    }

    public int stopWrite(String scene) {
        return ERROR_NOT_INSTALLED;
    }

    public boolean isWorking() {
        return false;
    }

    public void cancel() {
    }

    public boolean destroy() {
        synchronized (IdentityVerifier.class) {
            if (sVerifier == this) {
                sVerifier = null;
            }
        }
        return true;
    }
}
