package com.lzy.imagepicker.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lzy.imagepicker.ImageDataHolder;
import com.lzy.imagepicker.ImagePicker;

import java.util.ArrayList;

/**
 * Replacement for the image picker library's (com.lzy.imagepicker) ImageBrowseActivity: pages
 * through the images ImageDataHolder holds under "extra_image_items", starting at
 * "selected_image_position", in landscape when "isLandScape".
 */
public class ImageBrowseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("isLandScape", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        final ArrayList<String> images = ImageDataHolder.getInstance().getImages("extra_image_items");
        final int width = getResources().getDisplayMetrics().widthPixels;
        final int height = getResources().getDisplayMetrics().heightPixels;
        ViewPager pager = new ViewPager(this);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView view = new ImageView(ImageBrowseActivity.this);
                ImagePicker.getInstance().getImageLoader().displayImage(ImageBrowseActivity.this, images.get(position), view, width, height);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.setCurrentItem(getIntent().getIntExtra("selected_image_position", 0));
        setContentView(pager);
    }
}
