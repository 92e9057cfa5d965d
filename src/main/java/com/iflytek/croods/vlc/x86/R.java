package com.iflytek.croods.vlc.x86;

public final class R {

    public static final class string {
        public static final int app_name = 0x7f08005a;
    }
}
