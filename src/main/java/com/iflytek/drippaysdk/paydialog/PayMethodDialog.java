/*
 * Builds a dialog anchored to the bottom of the screen that lists payment ways, one tappable row
 * per entry, and reports the tapped way to a listener. The constructor stores the list and makes
 * sure a shared style config exists. onCreate then builds the rows from that config, and show()
 * sizes and positions the window after the base show. A tap turns the row's view id back into a
 * PayWay, dismisses the dialog and calls the listener, so setChosenListener must be called before
 * the user can tap. Static helpers start a payment for a Charge and convert dp to pixels.
 */
package com.iflytek.drippaysdk.paydialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.drippaysdk.DripPayOne;
import com.iflytek.drippaysdk.constant.PayConstants;
import com.iflytek.drippaysdk.constant.PayWay;
import com.iflytek.drippaysdk.entities.Charge;
import com.iflytek.drippaysdk.exception.DripPayException;
import com.iflytek.drippaysdk.listener.IPayListener;
import com.iflytek.drippaysdk.utils.Logging;

import java.util.List;

public class PayMethodDialog extends Dialog {

    private String TAG = "PayMethodDialog";

    /**
     * This field is static, so one style applies to all dialogs. The constructor fills it with
     * builder defaults only when nothing has been set. initializeDialog and show read it at call
     * time, so a later setPayMethodDialogConfig still affects dialogs not yet created or shown.
     */
    private static DialogConfig payMethodDialogConfig;

    private Context mContext;
    private List<PayWay> myWays;
    PayWay payWayChosen;
    IPayMethodChosenListener mListener;

    private LinearLayout payMethods;

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each row's id is its PayWay ordinal, set in initializeDialog, so indexing values()
            // recovers the chosen way. mListener is called with no null check, so it must be set
            // before any tap.
            payWayChosen = PayWay.values()[v.getId()];
            dismiss();
            mListener.onChosen(payWayChosen);
        }
    };

    public PayMethodDialog(Context context, List<PayWay> payways) {
        super(context);
        if(payMethodDialogConfig == null){
            payMethodDialogConfig = new DialogConfig.Builder().build();
        }
        mContext = context;
        myWays = payways;
        // A null list fails here, before any layout is built.
        Logging.d(TAG , "PayMethodDialog created :" + payways.toString());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // payMethods stays null until initializeDialog runs, so it must be built before
        // setContentView.
        initializeDialog();
        setContentView(payMethods);
    }

    @Override
    public void show() {
        super.show();
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);//去除边框
        // These attributes are changed only after super.show(), once the window exists. The result
        // is bottom gravity, the full screen width in pixels, a height that wraps the rows, and no
        // vertical offset.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = mContext.getResources().getDisplayMetrics().widthPixels;
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        params.y = 0;
        getWindow().setAttributes(params);
        // An animation id of 0 means none is configured, so the window keeps its default
        // animation.
        if(payMethodDialogConfig.getAnimid() != 0)
            getWindow().setWindowAnimations(payMethodDialogConfig.getAnimid());
        Logging.d(TAG , "PayMethodDialog show()");
    }

    /**
     * Builds a new vertical container on each call. It adds one PayMethodItem per PayWay in list
     * order, with a DividerView between neighbouring items, so n ways give n rows and n-1
     * dividers. An empty list gives an empty container.
     */
    public void initializeDialog(){
        payMethods = new LinearLayout(mContext);
        payMethods.setOrientation(LinearLayout.VERTICAL);
        payMethods.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.MATCH_PARENT));
        for(int i = 0 ; i < myWays.size() ; i ++) {
            PayMethodItem item = new PayMethodItem(mContext);
            // Row height is the config's line spacing in dp. For example, 50 dp at density 2.0
            // gives 100 px.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT , dp2px(mContext , payMethodDialogConfig.getLineSpacing()));
            item.setLayoutParams(params);
            item.setGravity(Gravity.CENTER);
            //create TextView:
            TextView labelView = item.getLabelView();
            // A way with no entry in PAY_WAY_LABELS yields null here, which the TextView shows as
            // empty text.
            labelView.setText(PayConstants.PAY_WAY_LABELS.get(myWays.get(i)));
            labelView.setTextSize(payMethodDialogConfig.getTextSize());
            labelView.setTextColor(payMethodDialogConfig.getTextColor());
            // The label is 50 dp tall whatever the row height, with a left margin equal to the
            // config's text-to-icon gap.
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp2px(mContext , 50));
            params.setMargins(dp2px(mContext , payMethodDialogConfig.getTextToIconDp()), 0, 0, 0);
            labelView.setLayoutParams(params);
            //create ImageView:
            ImageView iconView = item.getIconView();
            Integer iconSrcId = payMethodDialogConfig.getPayWayToSourceId().get(myWays.get(i));
            // A way with no configured icon leaves the ImageView empty but still sized, so the
            // labels stay aligned.
            if(iconSrcId != null){
                iconView.setImageResource(iconSrcId);
            }
            iconView.setLayoutParams(new LinearLayout.LayoutParams(dp2px(mContext , payMethodDialogConfig.getIconSizeDp()) ,dp2px(mContext , payMethodDialogConfig.getIconSizeDp())));
            //onClick function
            item.setId(myWays.get(i).ordinal());
            // The shared click listener reads back the id set just above. If the list holds the
            // same way twice, both rows carry the same id and both select that way.
            item.setOnClickListener(mClickListener);
            payMethods.addView(item);
            // Skips the divider after the last row.
            if(i != myWays.size() - 1){
                //add divideLine
                DividerView dividerView = new DividerView(mContext);
                dividerView.setBackgroundColor(payMethodDialogConfig.getDivideLineColor());
                payMethods.addView(dividerView);
            }
        }
        Logging.d(TAG , "initializeDialog ： create dialog LinearLayout");

    }


    /**
     * Null until a row has been tapped.
     */
    public PayWay getPayWayChosen(){
        return payWayChosen;
    }

    public void setChosenListener(IPayMethodChosenListener listener){
        mListener = listener;
    }

    public interface IPayMethodChosenListener{
        void onChosen(PayWay payWay);
    }

    /**
     * convenient function , try to create a payment with given charge.
     * @param charge
     */
    public static void handleCharge(Activity activity , Charge charge , IPayListener listener){
        // A DripPayException reaches the listener as onError with the exception's message.
        try {
            DripPayOne.createPayment(activity, charge , listener);
        } catch (DripPayException e) {
            e.printStackTrace();
            if (listener != null)
                listener.onError(charge, e.getMessage());
        }
    }

    /**
     * Replaces the style for every dialog. Passing null makes the next constructor fall back to
     * builder defaults.
     */
    public static void setPayMethodDialogConfig(DialogConfig config){
        payMethodDialogConfig = config;
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 24 dp at density
     * 2.75 gives 66.0 + 0.5, which is 66, and 1.3 dp at density 1.5 gives 1.95 + 0.5 = 2.45, which
     * is 2.
     */
    public static int dp2px(Context context , float dpValue){
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

}
