package com.lzy.imagepicker.loader;

import android.app.Activity;
import android.widget.ImageView;

/**
 * Replacement for the image picker library's (com.lzy.imagepicker) ImageLoader: how the
 * picker's screens show an image file in a view of about width x height pixels.
 */
public interface ImageLoader {

    void displayImage(Activity activity, String path, ImageView imageView, int width, int height);
}
