/*
 * A one-pixel-tall, full-width view placed between payment rows by PayMethodDialog, which also
 * sets its colour.
 */
package com.iflytek.drippaysdk.paydialog;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class DividerView extends View{


    public DividerView(Context context){
        super(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1);
        setLayoutParams(params);
    }
}
