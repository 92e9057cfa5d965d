/*
 * Measures the frame at a fixed 480:640 width-to-height ratio, scaled just large enough to cover
 * both sizes it is given, so one dimension may overflow.
 */
package com.iflytek.croods.liveness.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 固定宽高比的FrameLayout
 */
public class FixedAspectRatioFrameLayout extends FrameLayout {
    private int mAspectRatioWidth = 480;
    private int mAspectRatioHeight = 640;

    public FixedAspectRatioFrameLayout(Context context) {
        super(context);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);
        // For a 1080x1920 space, 640*1080/480 = 1440 is less than 1920. The width then becomes
        // 480*1920/640 = 1440 and the height stays 1920. Otherwise the width is kept and the
        // height grows.
        int tempHeight = mAspectRatioHeight * originalWidth / mAspectRatioWidth;
        int calculatedWidth, calculatedHeight;
        if (tempHeight < originalHeight) {
            calculatedWidth = mAspectRatioWidth * originalHeight / mAspectRatioHeight;
            calculatedHeight = originalHeight;
        } else {
            calculatedWidth = originalWidth;
            calculatedHeight = tempHeight;
        }
        // Both specs are EXACTLY, so children measure against the scaled size.
        super.onMeasure(MeasureSpec.makeMeasureSpec(calculatedWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(calculatedHeight, MeasureSpec.EXACTLY));
    }
}
