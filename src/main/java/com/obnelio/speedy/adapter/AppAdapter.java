/*
 * Feeds a list of app entries to a list view. Each row shows an icon loaded from the entry's
 * thumbnail file, the name, a formatted size and a checked or unchecked mark. The list is kept by
 * reference, so selectAll and any outside change to isSelected act on the caller's own FileData
 * objects and appear after notifyDataSetChanged. Row views are reused through a ViewHolder kept in
 * each view's tag.
 */
package com.obnelio.speedy.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obnelio.speedy.R;
import com.obnelio.speedy.data.FileData;
import com.obnelio.speedy.util.Utils;

import java.io.File;
import java.util.List;

/**
 * 应用信息适配器
 */
public class AppAdapter extends BaseAdapter {

    private Context mContext;
    private List<FileData> mFiles;
    private ImageLoader mImageLoader;
    private DisplayImageOptions mOptions;

    private class ViewHolder {
        public ImageView mIcon;
        public TextView mName;
        public TextView mSize;
        public ImageView mCheckBox;
    }

    public AppAdapter(Context context, List<FileData> files) {
        super();
        mContext = context;
        mFiles = files;
        mImageLoader = ImageLoader.getInstance();
        // Thumbnails are cached neither in memory nor on disk. The view is cleared before each
        // load so a reused row does not briefly show the previous app's icon, and RGB_565 uses two
        // bytes per pixel instead of four.
        mOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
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
        // Returns the position itself, not the FileData, so callers look the entry up in their own
        // list.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a new row is inflated and given a holder; a recycled row already carries one in its
        // tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.app_item, null);
            ViewHolder holder = new ViewHolder();
            holder.mIcon = (ImageView) convertView.findViewById(R.id.icon);
            holder.mName = (TextView) convertView.findViewById(R.id.name);
            holder.mSize = (TextView) convertView.findViewById(R.id.size);
            holder.mCheckBox = (ImageView) convertView.findViewById(R.id.checkbox);
            convertView.setTag(holder);
        }
        FileData fileData = mFiles.get(position);
        ViewHolder holder = (ViewHolder) convertView.getTag();
        String icon = "file://" + fileData.thumbnail;
        mImageLoader.displayImage(icon, holder.mIcon, mOptions, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // If the thumbnail cannot be decoded, the file with the same name in the thumbnail
                // directory is deleted. The directory string is joined directly to that name: a
                // directory ending in "/" and a URI ending in "a.png" give the directory followed
                // by "a.png".
                Uri uri = Uri.parse(imageUri);
                File failFile = new File(Utils.getThumbnailDir() + uri.getLastPathSegment());
                if (failFile.exists()) {
                    failFile.delete();
                }
            }

        });
        holder.mName.setText(fileData.name);
        holder.mSize.setText(Utils.getFileSize(fileData.size));
        holder.mCheckBox.setImageResource(fileData.isSelected ?
                R.drawable.checked : R.drawable.unchecked);
        return convertView;
    }

    /**
     * Sets each entry to the given state and redraws all rows; the list must not be null here.
     */
    public void selectAll(boolean state) {
        for (FileData fileData : mFiles) {
            fileData.isSelected = state;
        }
        notifyDataSetChanged();
    }

}
