package com.mob;

import android.content.Context;

/**
 * Stand-in for MobSDK: there is no Mob service here, so initialising does nothing.
 */
public class MobSDK {

    /**
     * This does nothing here, while MobSDK's init sets up the Mob services.
     */
    public static void init(Context context) {
    }
}
