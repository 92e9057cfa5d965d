package com.lzy.imagepicker;

import com.lzy.imagepicker.loader.ImageLoader;

/**
 * Replacement for the image picker library's (com.lzy.imagepicker) ImagePicker: the settings its
 * screens share. The grid has no camera entry; setShowCamera is kept for its caller, who turns it
 * off.
 */
public class ImagePicker {

    private static final ImagePicker INSTANCE = new ImagePicker();

    private ImageLoader imageLoader;
    private int selectLimit = 9;

    public static ImagePicker getInstance() {
        return INSTANCE;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public int getSelectLimit() {
        return selectLimit;
    }

    public void setSelectLimit(int selectLimit) {
        this.selectLimit = selectLimit;
    }

    /**
     * The flag is ignored here, because this grid has no camera tile; the library's grid shows a
     * camera entry first when it is on.
     */
    public void setShowCamera(boolean showCamera) {
    }
}
