/*
 * Binds a list of FileData entries to rows that show an icon, a name, a file count for folders and
 * a selection checkbox. Rows are recycled through a ViewHolder kept in the view tag. Each bound
 * checkbox reports clicks, with its row position, to the one registered listener, which does the
 * selection bookkeeping. selectAll rewrites the isSelected flag on every entry and redraws the
 * list.
 */
package com.obnelio.speedy.explorer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnelio.speedy.R;
import com.obnelio.speedy.data.FileData;
import com.obnelio.speedy.util.Utils;

import java.util.ArrayList;

public class FileChooserAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater = null;
    /**
     * Held by reference and not copied, so the owner can clear and refill this same list and then
     * call notifyDataSetChanged.
     */
    private ArrayList<FileData> mFileLists;
    private onFileCheckedChangedListener mListener;

    public FileChooserAdapter(Context context, ArrayList<FileData> list) {
        mContext = context;
        mFileLists = list;
        mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mFileLists.size();
    }

    @Override
    public FileData getItem(int position) {
        return mFileLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled view without a ViewHolder tag is treated like no view and inflated afresh, so
        // the cast below only ever sees views this adapter created.
        if (null == convertView || null == convertView.getTag()) {
            convertView = mLayoutInflater.inflate(R.layout.filechooser_gridview_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        FileData fileInfo = getItem(position);
        holder.tvFileName.setText(fileInfo.name);
        if (fileInfo.isDirectory) {
            holder.imgFileIcon.setImageResource(R.drawable.wjj);
            holder.tvFileName.setTextColor(Color.GRAY);
            holder.count.setVisibility(View.VISIBLE);
            // Only folders show the count line; files set it to GONE so it takes no space in the
            // row.
            holder.count.setText(mContext.getString(R.string.file_count, Utils.getFileCount(fileInfo.path)));
        } else {
            holder.imgFileIcon.setImageResource(R.drawable.wj);
            holder.tvFileName.setTextColor(Color.GRAY);
            holder.count.setVisibility(View.GONE);
        }
        // The checkbox state is reset from the model on every bind, so a recycled row never keeps
        // the previous item's tick.
        holder.checkbox.setChecked(fileInfo.isSelected);
        // The listener is replaced on each bind so the captured position matches the row now
        // shown. A click toggles the box before this runs, so the receiver reads the new checked
        // state from the view, and the setChecked call above does not trigger it.
        holder.checkbox.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onFileCheckedChanged(position, v);
                }
            }
        });
        return convertView;
    }

    /**
     * Changes the flags on the shared entries themselves, so the owner's list sees the change too,
     * then redraws all rows.
     */
    public void selectAll(boolean select) {
        for (FileData fileData : mFileLists) {
            fileData.isSelected = select;
        }
        notifyDataSetChanged();
    }

    public void setOnFileCheckedChangedListener(onFileCheckedChangedListener listener) {
        mListener = listener;
    }

    private class ViewHolder {
        public ImageView imgFileIcon;
        public TextView tvFileName;
        public TextView count;
        public CheckBox checkbox;

        public ViewHolder(View v) {
            imgFileIcon = (ImageView) v.findViewById(R.id.img_file_icon);
            tvFileName = (TextView) v.findViewById(R.id.tv_file_name);
            count = (TextView) v.findViewById(R.id.count);
            checkbox = (CheckBox) v.findViewById(R.id.checkbox);
        }
    }

    /**
     * Receives the row position and the clicked CheckBox, and decides whether the new checked
     * state stands.
     */
    public interface onFileCheckedChangedListener {
        public void onFileCheckedChanged(int position, View checkbox);
    }
}
