/*
 * Immutable goods line: all six values are set once in the constructor and only read afterwards.
 * Nothing checks that amount equals price times quantity; for price 100 and quantity 3, the
 * constructor stores whatever amount it is given rather than 300.
 */
package com.iflytek.drippaysdk.entities;

/**
 * 商品信息，金额与单价以分为单位
 */
public class GoodInfo {

    private int amount;
    private String subject;
    private String body;
    private int price;
    private int quantity;
    private String infoExtra;

    public GoodInfo(int amount, String subject, String body, int price, int quantity, String infoExtra) {
        this.amount = amount;
        this.subject = subject;
        this.body = body;
        this.price = price;
        this.quantity = quantity;
        this.infoExtra = infoExtra;
    }

    public int getAmount() {
        return amount;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public int getPrice() {
        return price;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getInfoExtra() {
        return infoExtra;
    }
}
