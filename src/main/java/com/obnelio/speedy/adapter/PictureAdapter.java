/*
 * Fills a grid or list of pictures, where each cell shows the image loaded from its full file path
 * plus a selection mark. Views are reused through a ViewHolder kept in the tag. selectAll changes
 * isSelected on the caller's own FileData objects and then asks for a redraw.
 */
package com.obnelio.speedy.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnelio.speedy.R;
import com.obnelio.speedy.data.FileData;

import java.util.List;

/**
 * 图片信息适配器
 */
public class PictureAdapter extends BaseAdapter {

    private Context mContext;
    private List<FileData> mFiles;
    private ImageLoader mImageLoader;
    private DisplayImageOptions mOptions;

    private class ViewHolder {
        public ImageView mIcon;
        public ImageView mCheckBox;
    }

    public PictureAdapter(Context context, List<FileData> files) {
        super();
        mContext = context;
        mFiles = files;
        mImageLoader = ImageLoader.getInstance();
        // No memory or disk cache is used, so each cell decodes the full image again whenever it
        // is shown. The view is cleared first so a recycled cell does not show the old picture,
        // and EXIF orientation is applied.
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
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.pic_item, null);
            ViewHolder holder = new ViewHolder();
            holder.mIcon = (ImageView) convertView.findViewById(R.id.icon);
            holder.mCheckBox = (ImageView) convertView.findViewById(R.id.checkbox);
            convertView.setTag(holder);
        }
        FileData fileData = mFiles.get(position);
        ViewHolder holder = (ViewHolder) convertView.getTag();
        String icon = "file://" + fileData.path;
        mImageLoader.displayImage(icon, holder.mIcon, mOptions);
        // The mark is set on every bind so a reused cell takes on the current entry's state.
        holder.mCheckBox.setImageResource(fileData.isSelected ?
                R.drawable.checked : R.drawable.unchecked);
        return convertView;
    }

    /**
     * Sets each entry's selection to the given state and redraws all cells; the list must not be
     * null here.
     */
    public void selectAll(boolean state) {
        for (FileData fileData : mFiles) {
            fileData.isSelected = state;
        }
        notifyDataSetChanged();
    }

}
