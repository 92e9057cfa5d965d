/*
 * Provides an upload screen that lists files being uploaded and lets the user select rows and
 * start, pause or cancel them, either as a batch or one row at a time. Subclasses supply the file
 * picker through chooseFile and pass a path to addUploadTask, which keys each file by the MD5 of
 * its contents and hands it to the shared UploadManager as a breakpoint or simple task. Task
 * callbacks write UploadEntity snapshots into mUploadEntities, which the list adapter reads
 * directly, while mSelectedTasks holds the tasks the batch buttons act on. onCreate must build the
 * views, then the data, then wire them, because the wiring reads both.
 */
package com.iflytek.plugin.upload.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.hydra.framework.http.RequestManager;
import com.iflytek.mobilex.utils.MD5Util;
import com.iflytek.plugin.upload.R;
import com.iflytek.plugin.upload.config.UploadConfig;
import com.iflytek.plugin.upload.dispatcher.UploadManager;
import com.iflytek.plugin.upload.model.UploadEntity;
import com.iflytek.plugin.upload.storgage.UploadPreference;
import com.iflytek.plugin.upload.task.BreakPointUploadTask;
import com.iflytek.plugin.upload.task.SimpleUploadTask;
import com.iflytek.plugin.upload.task.UploadTask;
import com.iflytek.plugin.upload.task.UploadTaskCallback;
import com.iflytek.plugin.upload.utils.UploadUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Handles clicks on the toolbar buttons and on list rows, and through OnButtonClickListener the
 * per-row buttons that UploadTaskListAdapter creates.
 */
public abstract class AbstractUploadTaskActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener, OnButtonClickListener {

    private ListView mListView;
    private UploadTaskListAdapter mAdapter;

    private TextView mFileInfoView;
    private ImageView mAllSelectView;

    private UploadManager mUploadManager = null;
    /**
     * Tasks returned by UploadManager.getTasks at creation, keyed by file MD5; the select-all and
     * row-tap handlers copy tasks from here into the selection.
     */
    private Map<String, UploadTask> mAllTasks;
    /**
     * Tasks the start, pause and cancel buttons act on; kept in step with each entity's selected
     * flag.
     */
    private Map<String, UploadTask> mSelectedTasks;
    /**
     * Latest entity per MD5 key, in insertion order; the adapter holds this same map instance and
     * derives row positions from its iteration order.
     */
    private Map<String, UploadEntity> mUploadEntities;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order matters: initView needs both the views created here and the maps created by
        // initData.
        setContentView();
        initData();
        initView();
    }

    private void setContentView() {
        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        // The title bar goes first with a fixed height from title_bar_height, so any layout params
        // on a view from an overriding getTitleLayout are replaced.
        View titleLayout = getTitleLayout();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.title_bar_height));
        titleLayout.setLayoutParams(params);
        rootLayout.addView(titleLayout);

        // Passing rootLayout as the parent appends the inflated content below the title bar.
        getLayoutInflater().inflate(R.layout.activity_upload, rootLayout);

        setContentView(rootLayout);
    }

    private void initView() {
        mListView = (ListView) findViewById(R.id.listview);
        mListView.setOnItemClickListener(this);

        mAdapter = new UploadTaskListAdapter(mUploadEntities);
        mAdapter.setOnButtonClickListener(this);
        mListView.setAdapter(mAdapter);

        findViewById(R.id.btn_select_file).setOnClickListener(this);
        findViewById(R.id.btn_all_select).setOnClickListener(this);
        findViewById(R.id.btn_start).setOnClickListener(this);
        findViewById(R.id.btn_pause).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);

        mFileInfoView = (TextView) findViewById(R.id.tv_fileinfo);
        mAllSelectView = (ImageView) findViewById(R.id.btn_all_select);
        // Shows the summary for an empty map before any file is added.
        updateFileInfo(mUploadEntities);
    }

    private void initData() {
        mUploadManager = UploadManager.getInstance();
        UploadPreference.getInstance().init(getApplicationContext());
        RequestManager.getInstance().init(getApplicationContext());

        mAllTasks = mUploadManager.getTasks();
        mUploadEntities = new LinkedHashMap<>();
        mSelectedTasks = new LinkedHashMap<>();
    }

    /**
     * Default title bar; subclasses can override it, and setContentView then resizes the returned
     * view to the title bar height.
     */
    protected View getTitleLayout() {
        return getLayoutInflater().inflate(R.layout.top_bar, null);
    }

    /**
     * The select-file button calls this; a picked path enters the list only through addUploadTask.
     */
    public abstract void chooseFile();

    /**
     * A path that does not exist is ignored silently. The MD5 of the file contents becomes the
     * task id, so the same file added twice maps to the same key in the manager and in
     * mUploadEntities.
     */
    protected void addUploadTask(String path) {
        File file = new File(path);
        if (file.exists()) {
            final String md5 = MD5Util.getFileMD5(file);
            UploadTaskCallback callback = new UploadTaskCallback() {

                @Override
                public void callback(UploadEntity uploadEntity) {
                    // change uploadEntity
                    UploadEntity oldEntity = mUploadEntities.put(md5, uploadEntity);
                    // A null old value means this is the first report for this file, so count and
                    // total size are refreshed only then; later reports copy the old selected flag
                    // onto the new entity so a selected row stays selected.
                    if (oldEntity == null) {
                        updateFileInfo(mUploadEntities);
                    } else {
                        // whether selected
                        uploadEntity.setSelected(oldEntity.isSelected());
                    }
                    // notify view
                    mAdapter.updateDatas(mUploadEntities);

                    // Keeps the select-all icon in step; for example a newly added, unselected row
                    // turns it off.
                    if (getAllSelected(mUploadEntities)) {
                        mAllSelectView.setSelected(true);
                    } else {
                        mAllSelectView.setSelected(false);
                    }
                }
            };
            // The configuration flag picks a breakpoint-resumable or a simple upload; both get the
            // same callback and are registered under the MD5 key.
            if (UploadConfig.isSupportBreakPoint()) {
                BreakPointUploadTask uploadTask = new BreakPointUploadTask(
                        file, null, callback);
                mUploadManager.addUploadTask(md5, uploadTask);
            } else {
                SimpleUploadTask uploadTask = new SimpleUploadTask(
                        file, null, callback);
                mUploadManager.addUploadTask(md5, uploadTask);
            }
        }
    }

    /**
     * The span offsets 0-4, 3-4, 5-7 and 8 to the end are fixed character positions in the
     * formatted upload_file_info text, so the coloring only lines up while that wording and the
     * number lengths keep those positions, and the text must be at least 8 characters long for the
     * last setSpan to succeed.
     */
    private void updateFileInfo(Map<String, UploadEntity> uploadEntities) {
        String fileInfo = getString(R.string.upload_file_info, uploadEntities.size(),
                getTotalSize(uploadEntities));
        SpannableString spannableString = new SpannableString(fileInfo);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLACK),
                0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.title_bar_backgroud)),
                3, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLACK),
                5, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.title_bar_backgroud)),
                8, fileInfo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mFileInfoView.setText(spannableString);
    }

    /**
     * Sums every entity's file size; an empty map gives 0 before formatting.
     */
    private String getTotalSize(Map<String, UploadEntity> uploadEntities) {
        long totalSize = 0L;
        for (UploadEntity uploadEntity : uploadEntities.values()) {
            totalSize += uploadEntity.getFileSize();
        }
        return UploadUtils.getNetFileSizeDescription(totalSize);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_all_select) {
            // The icon's own selected state decides the toggle: turning it off empties the
            // selection, turning it on copies every task in mAllTasks into it.
            if (mAllSelectView.isSelected()) {
                mAllSelectView.setSelected(false);

                mSelectedTasks.clear();
                // change uploadEntity
                setAllSelected(mUploadEntities, false);
            } else {
                mAllSelectView.setSelected(true);

                mSelectedTasks.putAll(mAllTasks);
                // change uploadEntity
                setAllSelected(mUploadEntities, true);
            }

        } else if (id == R.id.btn_start) {
            // Start, pause and cancel act on the whole selection and only show a hint toast when
            // nothing is selected.
            if (mSelectedTasks.isEmpty()) {
                Toast.makeText(this, getString(R.string.tip_select_task),
                        Toast.LENGTH_SHORT).show();
            } else {
                mUploadManager.resumeUploadTasks(mSelectedTasks);
            }

        } else if (id == R.id.btn_pause) {
            if (mSelectedTasks.isEmpty()) {
                Toast.makeText(this, getString(R.string.tip_select_task),
                        Toast.LENGTH_SHORT).show();
            } else {
                mUploadManager.pauseUploadTasks(mSelectedTasks);
            }

        } else if (id == R.id.btn_cancel) {
            if (mSelectedTasks.isEmpty()) {
                Toast.makeText(this, getString(R.string.tip_select_task),
                        Toast.LENGTH_SHORT).show();
            } else {
                mUploadManager.cancelUploadTasks(mSelectedTasks, false);

                // Cancelled tasks leave the list: their entities are removed, the selection is
                // emptied, and the list, summary and select-all icon are refreshed.
                for (String taskId : mSelectedTasks.keySet()) {
                    mUploadEntities.remove(taskId);
                }
                mSelectedTasks.clear();
                // notify view
                mAdapter.updateDatas(mUploadEntities);
                // update file info
                updateFileInfo(mUploadEntities);
                // With no rows left the select-all icon is turned off; otherwise it keeps its
                // current state.
                if (mUploadEntities.isEmpty()) {
                    mAllSelectView.setSelected(false);
                }
            }

        } else if (id == R.id.btn_select_file) {
            chooseFile();

        } else if (id == R.id.btn_back) {
            finish();
        }
    }

    /**
     * Sets every row's flag first and redraws once at the end.
     */
    private void setAllSelected(Map<String, UploadEntity> uploadEntities, boolean isSelected) {
        for (String taskId : uploadEntities.keySet()) {
            UploadEntity entity = uploadEntities.get(taskId);
            entity.setSelected(isSelected);
        }
        // notify view
        mAdapter.updateDatas(uploadEntities);
    }

    /**
     * Returns true when no row is unselected, which includes an empty map.
     */
    private boolean getAllSelected(Map<String, UploadEntity> uploadEntities) {
        for (UploadEntity uploadEntity : uploadEntities.values()) {
            if (!uploadEntity.isSelected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tapping a row toggles it, using the entity's md5 as the key into both mSelectedTasks and
     * mAllTasks. Deselecting any row clears the select-all icon; selecting one turns it on only
     * once every row is selected.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UploadEntity uploadEntity = (UploadEntity) parent.getItemAtPosition(position);

        String taskId = uploadEntity.getMd5();
        if (mSelectedTasks.containsKey(taskId)) {
            mSelectedTasks.remove(taskId);

            uploadEntity.setSelected(false);
            // notify view
            mAdapter.updateDatas(mUploadEntities);

            mAllSelectView.setSelected(false);
        } else {
            UploadTask uploadTask = mAllTasks.get(taskId);
            mSelectedTasks.put(taskId, uploadTask);

            uploadEntity.setSelected(true);
            // notify view
            mAdapter.updateDatas(mUploadEntities);

            if (getAllSelected(mUploadEntities)) {
                mAllSelectView.setSelected(true);
            }
        }
    }

    @Override
    public void onItemStartClick(int position) {
        // The adapter position is resolved to an entity whose md5 is the task id the manager
        // knows.
        UploadEntity uploadEntity = mAdapter.getItem(position);
        String taskId = uploadEntity.getMd5();

        mUploadManager.resumeUploadTask(taskId);
    }

    @Override
    public void onItemPauseClick(int position) {
        UploadEntity uploadEntity = mAdapter.getItem(position);
        String taskId = uploadEntity.getMd5();

        mUploadManager.pauseUploadTask(taskId);
    }

    @Override
    public void onItemCancelClick(int position) {
        UploadEntity uploadEntity = mAdapter.getItem(position);
        String taskId = uploadEntity.getMd5();

        // Unlike the batch cancel, this path removes a single id from the selection, so later
        // batch actions no longer include it.
        mUploadManager.cancelUploadTask(taskId);

        mSelectedTasks.remove(taskId);
        mUploadEntities.remove(taskId);
        // notify view
        mAdapter.updateDatas(mUploadEntities);
        updateFileInfo(mUploadEntities);
        if (mUploadEntities.isEmpty()) {
            mAllSelectView.setSelected(false);
        }
    }

    /**
     * The list listener, button listener and adapter are detached before the managers are shut
     * down, so the list no longer calls back into this activity; the maps are emptied last.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        mListView.setOnItemClickListener(null);
        mAdapter.setOnButtonClickListener(null);
        mListView.setAdapter(null);
        RequestManager.getInstance().destroy();
        mUploadManager.destory();

        mAllTasks.clear();
        mSelectedTasks.clear();
        mUploadEntities.clear();
    }

}
