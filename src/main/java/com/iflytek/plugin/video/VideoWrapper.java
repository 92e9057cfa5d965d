/*
 * Wraps an activity's content in a new FrameLayout, the container type PopupVideo needs before it
 * will attach a player. Each overload passes down to the three-argument one. A layout ID is
 * inflated without a parent, and a view given without params gets MATCH_PARENT on both axes.
 */
package com.iflytek.plugin.video;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class VideoWrapper {

	private Activity mActivity = null;

	public VideoWrapper(Activity activity) {
		mActivity = activity;
	}

	public View wrapContentView(int layoutResID) {
		LayoutInflater inflater = mActivity.getLayoutInflater();
		View contentView = inflater.inflate(layoutResID, null);
		return wrapContentView(contentView);
	}

	public View wrapContentView(View contentView) {
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		return wrapContentView(contentView, params);
	}

	public View wrapContentView(View contentView, ViewGroup.LayoutParams params) {
		FrameLayout wrapper = new FrameLayout(mActivity);
		wrapper.addView(contentView, params);
		wrapper.setFitsSystemWindows(true);
		// LayoutTransition animates children being added and removed, such as the player view.
		wrapper.setLayoutTransition(new LayoutTransition());
		return wrapper;
	}
}
