/*
 * Builds a loading dialog in code that cannot be cancelled: a centered vertical layout with the
 * image above the message on a translucent dark panel.
 */
package com.iflytek.nllp.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * @类名称: LoadingDialog
 * @类描述: 加载中对话框: 图片与提示文字
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, String message, int drawableRes) {
        super(context);
        // The back key and outside touches cannot close it, so the owner must call dismiss.
        setCancelable(false);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // 16dp converted to pixels, e.g. 16 * 2.0 density = 32px on each side.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        // ARGB with alpha 0xCC, so the black panel is about 80% opaque.
        layout.setBackgroundColor(0xCC000000);

        ImageView image = new ImageView(context);
        image.setImageResource(drawableRes);
        layout.addView(image);

        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        layout.addView(text);

        setContentView(layout);
        // Clears the default window background so only the dark panel shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
