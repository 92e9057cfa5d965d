/*
 * An unchecked error that reports a web view whose parent is not a FrameLayout, so the popup
 * player cannot attach.
 */
package com.iflytek.plugin.video.exception;

/**
 * The web view's parent is not a FrameLayout, so the popup player has nothing to attach to.
 */
public class LayoutException extends RuntimeException {

	public LayoutException() {
		super("The web view's parent is not a FrameLayout");
	}
}
