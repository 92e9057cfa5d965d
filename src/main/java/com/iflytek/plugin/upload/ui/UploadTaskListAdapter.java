/*
 * Binds upload entities from a shared, insertion-ordered map to list rows, each showing name, sent
 * and total size, progress, a file-type icon, status text and a selection check. Row positions
 * follow the map's iteration order, so getItem walks the values to find one. Taps on a row's
 * start, pause and cancel views go to the registered OnButtonClickListener with the row position,
 * through a ClickListener rebuilt on every bind.
 */
package com.iflytek.plugin.upload.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.iflytek.plugin.upload.R;
import com.iflytek.plugin.upload.model.UploadEntity;
import com.iflytek.plugin.upload.utils.FileType;
import com.iflytek.plugin.upload.utils.UploadUtils;

import java.util.Map;

public class UploadTaskListAdapter extends BaseAdapter {
    private OnButtonClickListener mListener;
    /**
     * The map instance the caller passes in, held by reference; changes to it show after
     * notifyDataSetChanged.
     */
    private Map<String, UploadEntity> mDatas;

    public UploadTaskListAdapter(Map<String, UploadEntity> uploadEntities) {
        mDatas = uploadEntities;
    }

    /**
     * Replaces the map reference and asks the list to rebind its visible rows.
     */
    public void updateDatas(Map<String, UploadEntity> uploadEntities) {
        this.mDatas = uploadEntities;
        notifyDataSetChanged();
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public int getCount() {
        // A null map shows as an empty list.
        if (mDatas != null) {
            return mDatas.size();
        }
        return 0;
    }

    @Override
    public UploadEntity getItem(int position) {
        if (mDatas != null) {
            // Walks values in iteration order, so position 2 returns the third value and the cost
            // grows with position; an out-of-range position or a null map returns null.
            int index = -1;
            for (UploadEntity uploadEntity : mDatas.values()) {
                index++;
                if (index == position) {
                    return uploadEntity;
                }
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift when an earlier row is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        View itemView = convertView;
        ViewHolder holder;
        // Rows are inflated once and their child views cached in a ViewHolder tag; recycled rows
        // reuse that holder.
        if (itemView == null) {
            itemView = LayoutInflater.from(context).inflate(
                    R.layout.item_task_layout, parent, false);
            holder = new ViewHolder();

            holder.checkView = (ImageView) itemView.findViewById(R.id.check_view);
            holder.typeView = (ImageView) itemView.findViewById(R.id.file_type);
            holder.nameTv = (TextView) itemView.findViewById(R.id.file_name);
            holder.infoTv = (TextView) itemView.findViewById(R.id.size_info);
            holder.stateTv = (TextView) itemView.findViewById(R.id.state);
            holder.progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            holder.progressTv = (TextView) itemView.findViewById(R.id.progress);
            holder.startView = (ImageView) itemView.findViewById(R.id.start_view);
            holder.pauseView = (ImageView) itemView.findViewById(R.id.pause_view);
            holder.cancelView = (ImageView) itemView.findViewById(R.id.cancel_view);

            itemView.setTag(holder);
        } else {
            holder = (ViewHolder) itemView.getTag();
        }

        // Every field is rebound here because a recycled row still shows the previous entity's
        // values.
        UploadEntity uploadEntity = getItem(position);
        holder.nameTv.setText(uploadEntity.getFileName());
        holder.infoTv.setText(context.getString(R.string.upload_info,
                UploadUtils.getNetFileSizeDescription(uploadEntity.getSendBytes()),
                UploadUtils.getNetFileSizeDescription(uploadEntity.getFileSize())));

        // progress
        float progress = uploadEntity.getProgress();
        // Progress is treated as a fraction and truncated: 0.456 gives 45, shown as 45%.
        int progressInt = (int) (progress * 100);
        holder.progressBar.setProgress(progressInt);
        holder.progressTv.setText(String.format("%s%s", progressInt, "%"));

        // image
        int fileType = uploadEntity.getFileType();
        // Any type not matched below falls back to the other icon.
        if (fileType == FileType.TYPE_IMAGE) { // img
            holder.typeView.setImageResource(R.mipmap.image);
        } else if (fileType == FileType.TYPE_VIDEO) { // video
            holder.typeView.setImageResource(R.mipmap.video);

        } else if (fileType == FileType.TYPE_AUDIO) { // music
            holder.typeView.setImageResource(R.mipmap.audio);

        } else if (fileType == FileType.TYPE_EXCEL) { // excel
            holder.typeView.setImageResource(R.mipmap.excel);

        } else if (fileType == FileType.TYPE_WORD) { // word
            holder.typeView.setImageResource(R.mipmap.word);

        } else if (fileType == FileType.TYPE_PPT) { // ppt
            holder.typeView.setImageResource(R.mipmap.ppt);

        } else if (fileType == FileType.TYPE_TXT) { // txt
            holder.typeView.setImageResource(R.mipmap.txt);

        } else if (fileType == FileType.TYPE_PDF) { // pdf
            holder.typeView.setImageResource(R.mipmap.pdf);

        } else {
            holder.typeView.setImageResource(R.mipmap.other);
        }

        // upload state
        int uploadStatus = uploadEntity.getUploadStatus();
        // Only status 1, which shows the uploading text, displays start_view and hides pause_view;
        // statuses 0, 5, 3, 4 and any other value show pause_view, and unmatched values get the
        // complete text.
        if (uploadStatus == 0) {
            holder.stateTv.setText(context.getString(R.string.upload_pending));
            holder.startView.setVisibility(View.GONE);
            holder.pauseView.setVisibility(View.VISIBLE);
        } else if (uploadStatus == 5) {
            holder.stateTv.setText(context.getString(R.string.upload_pause));
            holder.startView.setVisibility(View.GONE);
            holder.pauseView.setVisibility(View.VISIBLE);
        } else if (uploadStatus == 3) {
            holder.stateTv.setText(context.getString(R.string.upload_error));
            holder.startView.setVisibility(View.GONE);
            holder.pauseView.setVisibility(View.VISIBLE);
        } else if (uploadStatus == 1) {
            holder.stateTv.setText(context.getString(R.string.uploading));
            holder.startView.setVisibility(View.VISIBLE);
            holder.pauseView.setVisibility(View.GONE);
        } else if (uploadStatus == 4) {
            holder.stateTv.setText(context.getString(R.string.upload_cancel));
            holder.startView.setVisibility(View.GONE);
            holder.pauseView.setVisibility(View.VISIBLE);
        } else {
            holder.stateTv.setText(context.getString(R.string.upload_complete));
            holder.startView.setVisibility(View.GONE);
            holder.pauseView.setVisibility(View.VISIBLE);
        }

        if (uploadEntity.isSelected()) {
            holder.checkView.setSelected(true);
        } else {
            holder.checkView.setSelected(false);
        }

        // A new listener per bind captures the current position, so a recycled row never reports
        // the position it had before.
        ClickListener listener = new ClickListener(position);
        holder.startView.setOnClickListener(listener);
        holder.pauseView.setOnClickListener(listener);
        holder.cancelView.setOnClickListener(listener);
        return itemView;
    }

    static class ViewHolder {
        ImageView checkView;
        ImageView typeView;
        TextView nameTv;
        TextView infoTv;
        TextView stateTv;
        ProgressBar progressBar;
        TextView progressTv;
        ImageView startView;
        ImageView pauseView;
        ImageView cancelView;
    }

    /**
     * Maps a tapped child view to the listener method for the captured position.
     */
    class ClickListener implements View.OnClickListener {
        private int position;

        public ClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            // start_view, the one shown while uploading, reports a pause and pause_view reports a
            // start; cancel_view maps straight through. mListener is not null-checked, so one must
            // be set while taps can arrive.
            if (id == R.id.start_view) {
                mListener.onItemPauseClick(position);
            } else if (id == R.id.cancel_view) {
                mListener.onItemCancelClick(position);
            } else if (id == R.id.pause_view) {
                mListener.onItemStartClick(position);
            }
        }
    }
}
