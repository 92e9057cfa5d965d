package com.iflytek.mobilex.utils;

/**
 * The screen helpers of {@link com.iflytek.croods.utils.ScreenUtils} under mobilex's name
 */
public class ScreenUtils extends com.iflytek.croods.utils.ScreenUtils {
}
