/*
 * Adapts a list of music entries to rows that show the name, a formatted duration, a formatted
 * size and a selection mark, with no image loading. The list is kept by reference. selectAll and
 * any outside change to isSelected alter the caller's FileData objects, and the rows show them
 * once the adapter is told the data changed.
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

/**
 * 音乐信息适配器
 */
public class MusicAdapter extends BaseAdapter {

    private Context mContext;
    private List<FileData> mFiles;

    private class ViewHolder {
        public TextView mName;
        public TextView mDuration;
        public TextView mSize;
        public ImageView mCheckBox;
    }

    public MusicAdapter(Context context, List<FileData> files) {
        super();
        mContext = context;
        mFiles = files;
    }

    @Override
    public int getCount() {
        return mFiles == null ? 0 : mFiles.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the entry.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated and tagged with its holder only when no recycled view is offered.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.music_item, null);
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
        // The mark is set on every bind so a reused row takes on the current entry's state.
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
