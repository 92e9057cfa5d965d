/*
 * Holds the settings for one video playback: source URL and title, close-button text, full-screen
 * and title-bar flags, and the view's size and position. The fields have no setters and are filled
 * by matching JSON keys to field names, so renaming a field changes the key the page must send.
 */
package com.iflytek.hydra.framework.plugin.additional.video;

/**
 * Parameters of VideoPlugin.play, bound from the page's JSON by field name. Sizes and positions
 * are in px.
 */
public class VodkaParams {

	private String videoUrl;
	private String videoName;
	// Text of the close button
	private String backName;
	private boolean fullScreen;
	// Shows the title bar
	private boolean headShow;
	private int viewWidth;
	private int viewHeight;
	private int xPosition;
	private int yPosition;

	public String getVideoUrl() {
		return videoUrl;
	}

	public String getVideoName() {
		return videoName;
	}

	public String getBackName() {
		return backName;
	}

	public boolean isFullScreen() {
		return fullScreen;
	}

	public boolean isHeadShow() {
		return headShow;
	}

	public int getViewWidth() {
		return viewWidth;
	}

	public int getViewHeight() {
		return viewHeight;
	}

	public int getxPosition() {
		return xPosition;
	}

	public int getyPosition() {
		return yPosition;
	}

	/**
	 * Lists every field, for logging the parameters a page sent.
	 */
	@Override
	public String toString() {
		return "VodkaParams{videoUrl=" + videoUrl + ", videoName=" + videoName + ", backName=" + backName
				+ ", fullScreen=" + fullScreen + ", headShow=" + headShow + ", viewWidth=" + viewWidth
				+ ", viewHeight=" + viewHeight + ", xPosition=" + xPosition + ", yPosition=" + yPosition + "}";
	}
}
