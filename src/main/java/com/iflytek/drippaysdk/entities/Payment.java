/*
 * Pairs the charge being paid with the listener to notify. It is a plain mutable holder with no
 * synchronisation, and its fields stay null until set.
 */
package com.iflytek.drippaysdk.entities;

import com.iflytek.drippaysdk.listener.IPayListener;

/**
 * 进行中的支付
 */
public class Payment {

    private Charge charge;
    private IPayListener payListener;

    public Charge getCharge() {
        return charge;
    }

    public void setCharge(Charge charge) {
        this.charge = charge;
    }

    public IPayListener getPayListener() {
        return payListener;
    }

    public void setPayListener(IPayListener payListener) {
        this.payListener = payListener;
    }
}
