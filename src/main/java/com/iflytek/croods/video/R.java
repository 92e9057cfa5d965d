package com.iflytek.croods.video;

public final class R {
    public static final class color {
        public static final int black800transparent=0x7f0d000f;
        public static final int grey400transparent=0x7f0d0029;
        public static final int grey50=0x7f0d002a;
        public static final int grey500transparent=0x7f0d002b;
        public static final int grey900transparent=0x7f0d002c;
        public static final int orange500transparent=0x7f0d004c;
        public static final int white800transparent=0x7f0d0075;
    }
    public static final class drawable {
        public static final int ic_expand_circle=0x7f020074;
        public static final int ic_expand_normal=0x7f020075;
        public static final int ic_expand_pressed=0x7f020076;
        public static final int ic_lock_circle_normal_o=0x7f020079;
        public static final int ic_lock_circle_pressed_o=0x7f02007a;
        public static final int ic_locked_circle_normal_o=0x7f02007c;
        public static final int ic_locked_circle_pressed_o=0x7f02007d;
        public static final int ic_pause_circle_normal_o=0x7f02007f;
        public static final int ic_pause_circle_pressed_o=0x7f020080;
        public static final int ic_play_circle_normal_o=0x7f020082;
        public static final int ic_play_circle_pressed_o=0x7f020083;
        public static final int ic_reduce_circle=0x7f020084;
        public static final int ic_reduce_normal=0x7f020085;
        public static final int ic_reduce_pressed=0x7f020086;
        public static final int ic_seekbar_thumb_normal=0x7f020087;
        public static final int ic_seekbar_thumb_pressed=0x7f020088;
        public static final int seekbar_progress=0x7f0200cf;
        public static final int seekbar_thumb=0x7f0200d0;
        public static final int ic_lock_circle=0x7f020078;
        public static final int ic_locked_circle=0x7f02007b;
        public static final int ic_pause_circle=0x7f02007e;
        public static final int ic_play_circle=0x7f020081;
    }
    public static final class id {
        public static final int croods_vodka_bottom=0x7f0e0124;
        public static final int croods_vodka_cfg=0x7f0e0123;
        public static final int croods_vodka_close=0x7f0e011f;
        public static final int croods_vodka_ctrl=0x7f0e0125;
        public static final int croods_vodka_end=0x7f0e0128;
        public static final int croods_vodka_expand=0x7f0e0126;
        public static final int croods_vodka_loading=0x7f0e0122;
        public static final int croods_vodka_locker=0x7f0e0121;
        public static final int croods_vodka_mask=0x7f0e011d;
        public static final int croods_vodka_name=0x7f0e0120;
        public static final int croods_vodka_start=0x7f0e0127;
        public static final int croods_vodka_timeline=0x7f0e0129;
        public static final int croods_vodka_top=0x7f0e011e;
    }
    public static final class layout {
        public static final int layout_video_control=0x7f04003b;
    }
    public static final class string {
        public static final int app_name=0x7f08005a;
        public static final int bright_percent=0x7f08005d;
        public static final int close_video=0x7f080062;
        public static final int hardware_acceleration_error=0x7f0800ad;
        public static final int play_error=0x7f0800d9;
        public static final int to_time=0x7f0800fc;
        public static final int unseekable_stream=0x7f080103;
        public static final int volume_percent=0x7f08010e;
    }
    public static final class xml {
        public static final int croods_file_path=0x7f060000;
    }
}
