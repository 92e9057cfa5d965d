package com.iflytek.mobilex;

/**
 * Told of a recorder's or player's state changes and errors.
 */
public interface OnStateChangedListener {

    /**
     * @param pre the state before
     * @param now the state after
     */
    void onStateChanged(int pre, int now);

    /**
     * @param pre  the state the error happened in
     * @param code the error
     */
    void onError(int pre, int code);
}
