package com.iflytek.mobilex.audioPlayer;

/**
 * Class representing the resources
 */
public final class R {

    /**
     * Class representing the resource identifiers
     */
    public static final class xml {
        public static final int croods_file_path = 0x7f060000;
    }

    /**
     * Class representing the resource identifiers
     */
    public static final class string {
        public static final int app_name = 0x7f08005a;
    }
}
