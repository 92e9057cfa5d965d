/*
 * Opens the upload task screen and lets the user add files. chooseFile starts the system file
 * picker, and onActivityResult turns the chosen URI into a file path and passes it to the base
 * class's addUploadTask.
 */
package com.iflytek.plugin.upload.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.iflytek.mobilex.utils.UriUtil;
import com.iflytek.plugin.upload.R;

/**
 * 上传任务页: the task list, with files chosen from the system's file chooser
 */
public class UploadTaskActivity extends AbstractUploadTaskActivity {

    private static final int REQUEST_CHOOSE_FILE = 1000;

    public static void launch(Context context) {
        Intent intent = new Intent(context, UploadTaskActivity.class);
        // Starting an activity from a context that is not an Activity, such as the Application,
        // requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void chooseFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(intent, REQUEST_CHOOSE_FILE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_file_choose_activity, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code keeps this screen from reacting to results meant for other requests,
        // and a cancelled pick arrives without RESULT_OK.
        if (requestCode == REQUEST_CHOOSE_FILE && resultCode == RESULT_OK && data != null) {
            String path = UriUtil.getImageAbsolutePath(this, data.getData());
            // A URI that cannot be resolved to a path is dropped without a message.
            if (path != null) {
                addUploadTask(path);
            }
        }
    }
}
