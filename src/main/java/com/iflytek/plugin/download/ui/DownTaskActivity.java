/*
 * Starts downloads for the urls passed in the intent and shows them as a list. Each new url gets a
 * FileDownloader registered with the shared manager. Its callback stores the latest
 * DownloadResponse in mStates and refreshes the adapter, which reads name, percent and status from
 * there. mUrls holds both the row order and the adapter's data, so the click and cancel handlers
 * work from the same positions.
 */
package com.iflytek.plugin.download.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.iflytek.hydra.framework.R;
import com.iflytek.plugin.download.downloader.FileDownloader;
import com.iflytek.plugin.download.entity.DownloadResponse;
import com.iflytek.plugin.download.entity.FileInfo;
import com.iflytek.plugin.download.listener.DownloadTaskCallback;
import com.iflytek.plugin.download.manager.DownLoaderManger;
import com.iflytek.plugin.download.storage.DbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 下载任务页: downloads the extra "urllist" into "mDownloadDir" and lists them. A tap on a row
 * pauses or resumes its download, its cancel button cancels it and deletes the file.
 */
public class DownTaskActivity extends Activity implements AdapterView.OnItemClickListener {

    /**
     * Row order; an index into this list is the list position.
     */
    private final List<String> mUrls = new ArrayList<>();
    /**
     * Latest response per url; a row without one shows the url, 0% and the status-0 label.
     */
    private final Map<String, DownloadResponse> mStates = new HashMap<>();
    private TaskAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_task);
        // Opened with the application context so the same database instance survives activity
        // restarts.
        DbHelper.init(getApplicationContext());

        ListView listView = (ListView) findViewById(R.id.download_list);
        mAdapter = new TaskAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        String downloadDir = getIntent().getStringExtra("mDownloadDir");
        boolean overrideFile = getIntent().getBooleanExtra("overrideFile", false);
        List<String> urls = getIntent().getStringArrayListExtra("urllist");
        // A missing extra gives null, and then the loop does not run.
        for (int i = 0; urls != null && i < urls.size(); i++) {
            final String url = urls.get(i);
            // Urls the manager already holds are skipped, so they are neither restarted nor shown
            // in this list.
            if (DownLoaderManger.getInstance().isExist(url)) {
                continue;
            }
            mUrls.add(url);
            DownLoaderManger.getInstance().addTask(new FileDownloader(new FileInfo(url, downloadDir),
                    new DownloadTaskCallback() {
                        @Override
                        public void callback(DownloadResponse response) {
                            // The collections and the adapter are touched here, which relies on
                            // DownloadTaskCallback being called on the main thread.
                            mStates.put(url, response);
                            mAdapter.notifyDataSetChanged();
                        }
                    }), overrideFile);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String url = mUrls.get(position);
        DownloadResponse state = mStates.get(url);
        // Only status 1 (downloading) pauses; any other state, including no response yet, tries a
        // resume, which the manager ignores for a running task.
        if (state != null && state.getStatus() == 1) {
            DownLoaderManger.getInstance().pauseDownloadTask(url);
        } else {
            DownLoaderManger.getInstance().resumeDownloadTask(url);
        }
    }

    private class TaskAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mUrls.size();
        }

        @Override
        public String getItem(int position) {
            return mUrls.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every field and the cancel listener are set again for each
            // position.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_download_task, parent, false);
            final String url = getItem(position);
            DownloadResponse state = mStates.get(url);
            // Falls back to the url until a response with a file name arrives.
            String name = state != null && state.getFileName() != null ? state.getFileName() : url;
            ((TextView) view.findViewById(R.id.download_name)).setText(name);
            ((ProgressBar) view.findViewById(R.id.download_progress)).setProgress(state != null ? (int) state.getProcess() : 0);
            ((TextView) view.findViewById(R.id.download_state)).setText(
                    getResources().getStringArray(R.array.download_states)[state != null ? state.getStatus() : 0]);
            // The listener captures this row's url, not its position, so it still cancels the
            // right download after other rows are removed.
            view.findViewById(R.id.download_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancels with file deletion and drops the database row, then removes the row
                    // from both local collections.
                    DownLoaderManger.getInstance().cancelDownloadTask(url, true);
                    mUrls.remove(url);
                    mStates.remove(url);
                    notifyDataSetChanged();
                }
            });
            return view;
        }
    }
}
