/*
 * Shows the progress of files being sent. Each row has an icon chosen by file type, the name, the
 * size, a percent text, a progress bar and a result mark. getView works out the percent from
 * current_size and size, and showFileIcon chooses between a loaded image and a fixed drawable
 * based on the type. The FileData list is kept by reference, so changes the caller makes to
 * current_size and status show up on the next redraw.
 */
package com.obnelio.speedy.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnelio.speedy.R;
import com.obnelio.speedy.config.FileType;
import com.obnelio.speedy.data.FileData;
import com.obnelio.speedy.util.Common;
import com.obnelio.speedy.util.Utils;

import java.io.File;
import java.util.List;

/**
 * 文件传输适配器
 */
public class FileTransferAdapter extends BaseAdapter {

    private Context mContext;
    private List<FileData> mFiles;
    private ImageLoader mImageLoader;
    private DisplayImageOptions mOptions;

    private class ViewHolder {
        public ImageView mIcon;
        public TextView mName;
        public TextView mSize;
        public TextView mPercent;
        public ProgressBar mProgress;
        public ImageView mResult;
    }

    public FileTransferAdapter(Context context, List<FileData> files) {
        super();
        mContext = context;
        mFiles = files;
        mImageLoader = ImageLoader.getInstance();
        // Unlike the picture and app lists, loaded icons are kept in the memory cache, so repeated
        // redraws of the same rows can reuse them as progress moves.
        mOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .resetViewBeforeLoading(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public int getCount() {
        return mFiles == null ? 0 : mFiles.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.sending_item, null);
            ViewHolder holder = new ViewHolder();
            holder.mIcon = (ImageView) convertView.findViewById(R.id.icon);
            holder.mName = (TextView) convertView.findViewById(R.id.name);
            holder.mSize = (TextView) convertView.findViewById(R.id.size);
            holder.mPercent = (TextView) convertView.findViewById(R.id.percent);
            holder.mProgress = (ProgressBar) convertView.findViewById(R.id.progress);
            holder.mResult = (ImageView) convertView.findViewById(R.id.result);
            convertView.setTag(holder);
        }
        FileData fileData = mFiles.get(position);
        ViewHolder holder = (ViewHolder) convertView.getTag();
        showFileIcon(holder.mIcon, fileData);
        holder.mName.setText(fileData.name);
        holder.mSize.setText(Utils.getFileSize(fileData.size));
        // A size of 0 skips the division and shows 0%. Otherwise a successful status forces 100%,
        // and the rest is computed in long arithmetic. For example, 1,500,000,000 of 3,000,000,000
        // bytes gives 150,000,000,000 / 3,000,000,000 = 50%, and that intermediate product would
        // overflow an int.
        if (fileData.size > 0) {
            holder.mPercent.setText(fileData.status == Common.STATUS_SUCCESS ? "100%" : "" +
                    (int) (fileData.current_size * 100L / fileData.size) + "%");
        } else {
            holder.mPercent.setText("0%");
        }
        // The bar runs in percent like the text, so files of 2 GB or more do not overflow its range.
        holder.mProgress.setMax(100);
        holder.mProgress.setProgress(fileData.size > 0 ? (fileData.status == Common.STATUS_SUCCESS ? 100 :
                (int) (fileData.current_size * 100L / fileData.size)) : 0);
        // The mark is hidden while the status is STATUS_NONE. Any other status except success
        // shows the failed icon.
        holder.mResult.setVisibility(fileData.status == Common.STATUS_NONE ? View.INVISIBLE : View.VISIBLE);
        holder.mResult.setImageResource(fileData.status == Common.STATUS_SUCCESS ?
                R.drawable.success : R.drawable.failed);
        return convertView;
    }

    /**
     * 加载文件图标的方法
     *
     * @param icon                    ImageView组件
     * @param data                    对应的文件信息
     */
    private void showFileIcon(ImageView icon, FileData data) {
        // APK rows load the thumbnail path when one is set, without checking that the file exists;
        // otherwise they show the generic app drawable.
        String type = data.type;
        if (FileType.APK.equals(type)) {
            if (!TextUtils.isEmpty(data.thumbnail)) {
                mImageLoader.displayImage("file://" + data.thumbnail, icon, mOptions);
            } else {
                icon.setImageResource(R.drawable.app);
            }
        } else if (FileType.PIC.equals(type)) {
            // With no thumbnail, the picture itself is loaded if it exists, or a placeholder is
            // shown if not. If a thumbnail path is set but the file is gone, the code falls back
            // to the original path without checking it.
            if (TextUtils.isEmpty(data.thumbnail)) {
                File file = new File(data.path);
                if (file.exists()) {
                    mImageLoader.displayImage("file://" + data.path, icon, mOptions);
                } else {
                    icon.setImageResource(R.drawable.pic);
                }
            } else {
                File file = new File(data.thumbnail);
                if (file.exists()) {
                    mImageLoader.displayImage("file://" + data.thumbnail, icon, mOptions);
                } else {
                    mImageLoader.displayImage("file://" + data.path, icon, mOptions);
                }
            }
        } else if (FileType.MUSIC.equals(type)) {
            // Music, video and all other types get fixed drawables, with no image loading.
            icon.setImageResource(R.drawable.music);
        } else if (FileType.VIDEO.equals(type)) {
            icon.setImageResource(R.drawable.video);
        } else {
            icon.setImageResource(R.drawable.wj);
        }
    }

}
