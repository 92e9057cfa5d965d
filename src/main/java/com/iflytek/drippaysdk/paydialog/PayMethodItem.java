/*
 * A horizontal row holding an icon followed by a label, both centred vertically. Its background is
 * light grey while pressed and white otherwise. The constructor creates and adds both child views,
 * and callers fetch them through getIconView and getLabelView to set content and layout params, as
 * PayMethodDialog does.
 */
package com.iflytek.drippaysdk.paydialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.drippaysdk.utils.Logging;

public class PayMethodItem extends LinearLayout {

    private final String logTag = "PayMethodItem";

    private Context context;

    private ImageView iconView;
    private TextView labelView;


    public PayMethodItem(Context context) {
        super(context);
        this.context = context;
        setOrientation(HORIZONTAL);
        this.setGravity(Gravity.CENTER_VERTICAL);
        //设置选中的背景
        int[] pressedEnable = new int[]{android.R.attr.state_pressed};
        int[] pressedUnable = {};
        GradientDrawable pressDrawable = new GradientDrawable();//创建drawable
        pressDrawable.setShape(GradientDrawable.RECTANGLE);
        pressDrawable.setColor(Color.LTGRAY);
        GradientDrawable unpressDrawable = new GradientDrawable();//创建drawable
        unpressDrawable.setShape(GradientDrawable.RECTANGLE);
        unpressDrawable.setColor(Color.WHITE);
        StateListDrawable stateListDrawable = new StateListDrawable();
        // StateListDrawable uses the first entry whose states match. The empty state set matches
        // anything, so it must be added after the pressed entry, or the grey would never show.
        stateListDrawable.addState(pressedEnable, pressDrawable);
        stateListDrawable.addState(pressedUnable, unpressDrawable);
        setBackgroundDrawable(stateListDrawable);
        //create ImageView ;
        iconView = new ImageView(context);
        // The icon is added first, so it sits to the left of the label.
        addView(iconView);
        //create TextView:
        labelView = new TextView(context);
        labelView.setGravity(Gravity.CENTER_VERTICAL);
        addView(labelView);
        Logging.d(logTag , "crate a PayMethodItem");
    }

    public Context getHostContext() {
        return context;
    }

    public ImageView getIconView() {
        return iconView;
    }

    public TextView getLabelView() {
        return labelView;
    }


    /**
     * Uses the same rounding as PayMethodDialog.dp2px. For example, 10 dp at density 1.5 gives
     * 15.0 + 0.5 = 15.5, which truncates to 15.
     */
    public static int dp2px(Context context , float dpValue){
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
