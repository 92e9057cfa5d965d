package com.lzy.imagepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lzy.imagepicker.ImagePicker;

import java.util.ArrayList;

/**
 * Replacement for the image picker library's (com.lzy.imagepicker) ImageGridActivity: lists the
 * device's images, newest first. A tap selects or unselects one, up to ImagePicker's select
 * limit; "完成" returns the selected paths as "extra_result_items" and the "原图" box as
 * "isOrigin"; Back returns RESULT_CANCELED.
 */
public class ImageGridActivity extends Activity {

    private final ArrayList<String> images = new ArrayList<>();
    private final ArrayList<String> selected = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        while (cursor != null && cursor.moveToNext()) {
            images.add(cursor.getString(0));
        }
        if (cursor != null) {
            cursor.close();
        }

        final int limit = ImagePicker.getInstance().getSelectLimit();
        final int size = getResources().getDisplayMetrics().widthPixels / 3;
        final CheckBox origin = new CheckBox(this);
        origin.setText("原图");
        final Button done = new Button(this);
        done.setText("完成(0/" + limit + ")");
        done.setEnabled(false);
        done.setOnClickListener(v -> {
            // Here the result is RESULT_OK with plain path strings. The library's grid answers
            // with ImagePicker.RESULT_CODE_ITEMS and a serializable list of ImageItem objects
            // under the same key.
            setResult(RESULT_OK, new Intent().putStringArrayListExtra("extra_result_items", selected)
                    .putExtra("isOrigin", origin.isChecked()));
            finish();
        });

        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public Object getItem(int position) {
                return images.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = convertView != null ? (ImageView) convertView : new ImageView(ImageGridActivity.this);
                view.setLayoutParams(new AbsListView.LayoutParams(size, size));
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImagePicker.getInstance().getImageLoader().displayImage(ImageGridActivity.this, images.get(position), view, size, size);
                view.setAlpha(selected.contains(images.get(position)) ? 0.4f : 1f);
                return view;
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) -> {
            String path = images.get(position);
            if (!selected.remove(path)) {
                if (selected.size() >= limit) {
                    Toast.makeText(this, "最多选择" + limit + "张图片", Toast.LENGTH_SHORT).show();
                    return;
                }
                selected.add(path);
            }
            view.setAlpha(selected.contains(path) ? 0.4f : 1f);
            done.setText("完成(" + selected.size() + "/" + limit + ")");
            done.setEnabled(!selected.isEmpty());
        });

        LinearLayout bar = new LinearLayout(this);
        bar.addView(origin, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(done);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar);
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }
}
