/*
 * Holds the pay-way dialog's style. Only the Builder fills the fields, and because it has no
 * setters every build gives the same defaults: line spacing 50, 10 between text and icon, icon
 * size 30, text size 16, black text, light grey dividers and an empty pay-way map.
 */
package com.iflytek.drippaysdk.paydialog;

import android.graphics.Color;

import com.iflytek.drippaysdk.constant.PayWay;

import java.util.HashMap;
import java.util.Map;

/**
 * 支付方式对话框的样式，尺寸单位为dp；animid为0时使用默认动画
 */
public class DialogConfig {

    private int animid;
    private float lineSpacing;
    private float textToIconDp;
    private float iconSizeDp;
    private float textSize;
    private int textColor;
    private int divideLineColor;
    private Map<PayWay, Integer> payWayToSourceId;

    public int getAnimid() {
        return animid;
    }

    public float getLineSpacing() {
        return lineSpacing;
    }

    public float getTextToIconDp() {
        return textToIconDp;
    }

    public float getIconSizeDp() {
        return iconSizeDp;
    }

    public float getTextSize() {
        return textSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getDivideLineColor() {
        return divideLineColor;
    }

    /**
     * Returns the map itself, so entries a caller puts into it change this config.
     */
    public Map<PayWay, Integer> getPayWayToSourceId() {
        return payWayToSourceId;
    }

    public static class Builder {

        public DialogConfig build() {
            DialogConfig config = new DialogConfig();
            config.lineSpacing = 50;
            config.textToIconDp = 10;
            config.iconSizeDp = 30;
            config.textSize = 16;
            config.textColor = Color.BLACK;
            config.divideLineColor = Color.LTGRAY;
            // Starts as an empty map rather than null, so callers can add to it directly.
            config.payWayToSourceId = new HashMap<PayWay, Integer>();
            return config;
        }
    }
}
