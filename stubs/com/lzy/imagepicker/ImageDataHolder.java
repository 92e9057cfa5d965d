package com.lzy.imagepicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Replacement for the image picker library's (com.lzy.imagepicker) ImageDataHolder: hands image
 * lists to its screens by key, since they may be too long for an intent.
 */
public class ImageDataHolder {

    private static final ImageDataHolder INSTANCE = new ImageDataHolder();

    private final Map<String, ArrayList<String>> images = new HashMap<>();

    public static ImageDataHolder getInstance() {
        return INSTANCE;
    }

    public void saveImages(String key, ArrayList<String> paths) {
        images.put(key, paths);
    }

    public ArrayList<String> getImages(String key) {
        return images.get(key);
    }
}
