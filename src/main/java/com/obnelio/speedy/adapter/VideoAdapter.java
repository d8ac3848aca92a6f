/*
 * Shows video files with name, formatted duration, formatted size and a checkbox image, and lets
 * the caller tick or untick all of them at once. Selection lives in each FileData's isSelected
 * flag, so getView only mirrors it, and selectAll changes the flags and asks the list to redraw.
 */
package com.obnelio.speedy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnelio.speedy.R;
import com.obnelio.speedy.data.FileData;
import com.obnelio.speedy.util.Utils;

import java.util.List;

public class VideoAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Held by reference, so the flags selectAll writes are visible to the caller through its own
     * list.
     */
    private List<FileData> mFiles;
    
    public VideoAdapter(Context context, List<FileData> files) {
        mContext = context;
        mFiles = files;
    }

    @Override
    public int getCount() {
        return (mFiles == null) ? 0 : mFiles.size();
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
        // A row is inflated only when none is recycled; its ViewHolder tag is reused on later
        // binds.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.video_item, null);
            ViewHolder holder = new ViewHolder();
            holder.mName = (TextView) convertView.findViewById(R.id.name); 
            holder.mDuration = (TextView) convertView.findViewById(R.id.duration); 
            holder.mSize = (TextView) convertView.findViewById(R.id.size); 
            holder.mCheckBox = (ImageView) convertView.findViewById(R.id.checkbox); 
            convertView.setTag(holder);
        }
        FileData fileData = mFiles.get(position);
        ViewHolder holder = (ViewHolder) convertView.getTag();
        holder.mName.setText(fileData.name);
        holder.mDuration.setText(Utils.getDuration(fileData.duration));
        holder.mSize.setText(Utils.getFileSize(fileData.size));
        // The checkbox drawable is picked from isSelected on every bind, so recycled rows show the
        // current item's state.
        holder.mCheckBox.setImageResource(fileData.isSelected ? R.drawable.checked :
            R.drawable.unchecked);
        return convertView;
    }
    
    /**
     * Sets every file's flag to the given value; notifyDataSetChanged then makes visible rows
     * rebind and pick the matching checkbox drawable.
     */
    public void selectAll(boolean isSelectAll) {
        for (FileData fileData : mFiles) {
            fileData.isSelected = isSelectAll;
        }
        notifyDataSetChanged();
    }
    
    private class ViewHolder {
        public TextView mName;
        public TextView mDuration;
        public TextView mSize;
        public ImageView mCheckBox;
    }

}
