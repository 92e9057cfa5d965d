/*
 * Plugs into the image picker's ImageLoader so each picture is decoded by ImageDisposer at the
 * requested width and height before it is set on the view.
 */
package com.iflytek.hydra.framework.plugin.additional.image;

import android.app.Activity;
import android.widget.ImageView;

import com.lzy.imagepicker.loader.ImageLoader;

/**
 * Shows the picker's images, decoded no larger than needed for the view's size
 */
public class UILImageLoader implements ImageLoader {

	@Override
	public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {
		imageView.setImageBitmap(ImageDisposer.decode(path, width, height));
	}
}
