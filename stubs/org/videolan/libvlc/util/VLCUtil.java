package org.videolan.libvlc.util;

import android.content.Context;

/**
 * Stand-in for libVLC's VLCUtil: the stand-in player runs on every CPU, and no machine specs are
 * read (callers handle null).
 */
public class VLCUtil {

    public static class MachineSpecs {
        public boolean hasArmV6;
        public boolean hasArmV7;
        public boolean hasMips;
        public float frequency;
        public float bogoMIPS;
        public int processors;
    }

    public static boolean hasCompatibleCPU(Context context) {
        return true;
    }

    /**
     * Always null, since the compatibility check here never fails.
     */
    public static String getErrorMsg() {
        return null;
    }

    public static MachineSpecs getMachineSpecs() {
        return null;
    }
}
