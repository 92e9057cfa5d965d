/*
 * Receives per-row start, pause and cancel taps by list position.
 */
package com.iflytek.plugin.upload.ui;

public interface OnButtonClickListener {

    public void onItemStartClick(int position);

    public void onItemPauseClick(int position);

    public void onItemCancelClick(int position);

}
