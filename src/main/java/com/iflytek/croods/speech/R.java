package com.iflytek.croods.speech;

public final class R {
    public static final class xml {
        public static final int croods_file_path = 0x7f060000;
    }

    public static final class string {
        public static final int app_name = 0x7f08005a;
    }
}
