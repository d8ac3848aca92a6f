/*
 * Lists past transfers, using separate row layouts for sent and received files. Each row shows a
 * type icon, an avatar, the name, the size, a date, the other party and a success or failure mark.
 * getViewTypeCount and getItemViewType tell the list view which layout a row needs, so getView
 * only receives a recycled row of the same kind. setData swaps in a whole new list and redraws. A
 * sent row's avatar comes from the current user's stored head index, and a received row's avatar
 * comes from the index recorded with the entry.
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
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnelio.speedy.R;
import com.obnelio.speedy.config.FileType;
import com.obnelio.speedy.data.FileData;
import com.obnelio.speedy.util.Common;
import com.obnelio.speedy.util.Configs;
import com.obnelio.speedy.util.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 历史记录适配器
 */
public class HistoryAdapter extends BaseAdapter {

    /**
     * Type values must lie between 0 and TYPE_COUNT - 1, as the list view requires.
     */
    private static final int TYPE_SEND = 0;
    private static final int TYPE_RECEIVE = 1;
    private static final int TYPE_COUNT = 2;
    /**
     * Same order as the head choices in the user center, so an avatar index must be from 0 to 6.
     */
    private static final int[] HEAD_ICON_ID = {R.drawable.tx, R.drawable.head_03, R.drawable
            .head_05, R.drawable.head_07, R.drawable.head_12, R.drawable.head_13, R.drawable.head_14};

    private Context mContext;
    private List<FileData> mFiles;
    private ImageLoader mImageLoader;
    private DisplayImageOptions mOptions;

    private class ViewHolder {
        public ImageView mIcon;
        public TextView mName;
        public TextView mSize;
        public TextView mTime;
        public TextView mSendOrReceive;
        public ImageView mResult;
        public ImageView mAvatar;
    }

    public HistoryAdapter(Context context, List<FileData> files) {
        super();
        mContext = context;
        mFiles = files;
        mImageLoader = ImageLoader.getInstance();
        mOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .resetViewBeforeLoading(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * Replaces the reference with the new list, which may be null since getCount treats null as
     * empty, and redraws all rows.
     */
    public void setData(List<FileData> files) {
        mFiles = files;
        notifyDataSetChanged();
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
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Any flag other than FLAG_SEND counts as received.
        return mFiles.get(position).flag == Common.FLAG_SEND ? TYPE_SEND : TYPE_RECEIVE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The layout is chosen by the row's type. Reusing a convertView is safe because the
            // list view only passes back a view built for the same type, which already has a
            // holder.
            int type = getItemViewType(position);
            switch (type) {
                case TYPE_SEND:
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.history_sending_item, null);
                    break;
                case TYPE_RECEIVE:
                    convertView = LayoutInflater.from(mContext).inflate(R.layout.history_receiving_item, null);
                    break;
                default:
                    break;
            }
            ViewHolder holder = new ViewHolder();
            holder.mIcon = (ImageView) convertView.findViewById(R.id.icon);
            holder.mName = (TextView) convertView.findViewById(R.id.name);
            holder.mSize = (TextView) convertView.findViewById(R.id.size);
            holder.mTime = (TextView) convertView.findViewById(R.id.time);
            holder.mSendOrReceive = (TextView) convertView.findViewById(R.id.send_or_receive);
            holder.mResult = (ImageView) convertView.findViewById(R.id.result);
            holder.mAvatar = (ImageView) convertView.findViewById(R.id.avatar);
            convertView.setTag(holder);
        }
        FileData fileData = mFiles.get(position);
        ViewHolder holder = (ViewHolder) convertView.getTag();
        showFileIcon(holder.mIcon, fileData);
        if (fileData.flag == Common.FLAG_SEND) {
            // The stored head index is read on every bind, so a head change saved in the user
            // center shows on all sent rows at the next redraw.
            holder.mAvatar.setImageResource(HEAD_ICON_ID[Configs.getHeadId(mContext)]);
        } else {
            holder.mAvatar.setImageResource(HEAD_ICON_ID[fileData.avatar]);
        }
        holder.mName.setText(fileData.name);
        holder.mSize.setText(Utils.getFileSize(fileData.size));
        // time is read as epoch milliseconds and shown as month and day in the default locale; for
        // example, the 5th of March becomes 03-05.
        holder.mTime.setText(new SimpleDateFormat("MM-dd").format(new Date(fileData.time)));
        // The label is the localized prefix followed by the receiver for a sent file, or by the
        // sender for a received file.
        holder.mSendOrReceive.setText(fileData.flag == Common.FLAG_SEND ? mContext.getString(R.string.text_send_to)
                + fileData.receiver : mContext.getString(R.string.text_from) + fileData.sender);
        // Unlike the transfer list, this mark is always visible, and every status except success
        // shows the failed icon.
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
        // This differs from the transfer adapter in two ways. An APK thumbnail is loaded only if
        // its file exists, and a picture with no thumbnail is loaded from its path without an
        // existence check.
        String type = data.type;
        if (FileType.APK.equals(type)) {
            if (TextUtils.isEmpty(data.thumbnail)) {
                icon.setImageResource(R.drawable.app);
            } else {
                File file = new File(data.thumbnail);
                if (file.exists()) {
                    mImageLoader.displayImage("file://" + data.thumbnail, icon, mOptions);
                } else {
                    icon.setImageResource(R.drawable.app);
                }
            }
        } else if (FileType.PIC.equals(type)) {
            if (TextUtils.isEmpty(data.thumbnail)) {
                mImageLoader.displayImage("file://" + data.path, icon, mOptions);
            } else {
                File file = new File(data.thumbnail);
                if (file.exists()) {
                    mImageLoader.displayImage("file://" + data.thumbnail, icon, mOptions);
                } else {
                    mImageLoader.displayImage("file://" + data.path, icon, mOptions);
                }
            }
        } else if (FileType.MUSIC.equals(type)) {
            icon.setImageResource(R.drawable.music);
        } else if (FileType.VIDEO.equals(type)) {
            icon.setImageResource(R.drawable.video);
        } else {
            icon.setImageResource(R.drawable.wj);
        }
    }

}
