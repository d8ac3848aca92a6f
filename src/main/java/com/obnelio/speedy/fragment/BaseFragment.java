/*
 * Sets up image loading in onCreate, so subclasses must call super.onCreate before they use
 * mImageLoader or mOptions. One progress dialog is created lazily and reused by showDialog and
 * hideDialog. showLoading and showContent swap two views that subclasses assign. getFiles maps a
 * TAG_ constant to a MediaStore query and turns each row into a FileData, and the finish listener
 * field is left for subclasses to fill.
 */
package com.obnelio.speedy.fragment;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnelio.speedy.R;
import com.obnelio.speedy.config.FileType;
import com.obnelio.speedy.data.FileData;
import com.obnelio.speedy.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**

 fragment 基类,提供图片加载配置、加载对话框、加载视图切换及媒体文件查询等通用方法,方便子类调用

 */

public class BaseFragment extends Fragment {


    /**
     * Selectors passed to getFiles; they pick the media collection to query and the FileType given
     * to the results.
     */
    protected static final int TAG_APP = 0;
    protected static final int TAG_PIC = 1;
    protected static final int TAG_MUSIC = 2;
    protected static final int TAG_VIDEO = 3;

    /**
     * Null until a subclass assigns it, as FileExplorer does in onAttach from its host activity.
     */
    protected OnNeedFinishActivityListener mOnNeedFinishActivityListener;

    protected DisplayImageOptions mOptions;
    protected ImageLoader mImageLoader;
    protected View mContent;
    protected View mLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageLoader = ImageLoader.getInstance();
        // Display options shared by subclass image loads. Bitmaps are cached in memory and on
        // disk, and the target view is cleared before each new load so a recycled view does not
        // show the old picture. EXIF orientation is applied, and RGB_565 uses two bytes per pixel
        // instead of four.
        mOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }


    /**
     * Created on the first showDialog call and reused after that; null until then.
     */
    private ProgressDialog mDialog;

    protected void showDialog(String msg) {
        // An empty or null message falls back to a default loading text.
        if (TextUtils.isEmpty(msg)) {
            msg = "正在加载中...";
        }
        if (mDialog == null) {
            mDialog = new ProgressDialog(getActivity());
            // Not cancelable, so the back key cannot close it; only hideDialog dismisses it.
            mDialog.setCancelable(false);
        }
        mDialog.setMessage(msg);
        mDialog.show();
    }

    protected void hideDialog() {
        // Does nothing when the dialog was never created or is already hidden.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    protected void showLoading() {
        // Both views must have been assigned by the subclass; if either is null, the call does
        // nothing.
        if (mLoading != null && mContent != null) {
            mLoading.setVisibility(View.VISIBLE);
            mContent.setVisibility(View.GONE);
        }
    }

    protected void showContent() {
        if (mLoading != null && mContent != null) {
            mLoading.setVisibility(View.GONE);
            mContent.setVisibility(View.VISIBLE);
        }
    }

    protected void showNoSelectMessage() {
        Utils.showToast(getActivity(), getActivity().getString(R.string.no_select_message));
    }

    protected List<FileData> getFiles(int tag) {
        Uri uri = null;
        List<FileData> files = new ArrayList<FileData>();
        String[] columns = null;
        String selection = null;
        String sortOrder = null;
        // TAG_APP and any unknown tag leave uri null, so no query runs and an empty list is
        // returned.
        switch (tag) {
            case TAG_APP:
                break;
            case TAG_PIC:
                uri = MediaStore.Images.Media.getContentUri("external");
                // Pictures come newest-modified first; music and video keep the provider's default
                // order because their sortOrder stays null.
                sortOrder = "date_modified desc";
                // Column order matters because rows are read by index below: 0 is the name, 1 the
                // size, 2 the path, and 3 the duration for music and video.
                columns = new String[]
                        {MediaStore.MediaColumns.DISPLAY_NAME,
                                MediaStore.MediaColumns.SIZE,
                                MediaStore.MediaColumns.DATA};
                break;
            case TAG_MUSIC:
                uri = MediaStore.Audio.Media.getContentUri("external");
                columns = new String[]
                        {MediaStore.MediaColumns.DISPLAY_NAME,
                                MediaStore.MediaColumns.SIZE,
                                MediaStore.MediaColumns.DATA,
                                MediaStore.Audio.Media.DURATION,
                        };
                break;
            case TAG_VIDEO:
                uri = MediaStore.Video.Media.getContentUri("external");
                columns = new String[]
                        {MediaStore.MediaColumns.DISPLAY_NAME,
                                MediaStore.MediaColumns.SIZE,
                                MediaStore.MediaColumns.DATA,
                                MediaStore.Video.Media.DURATION};
                break;
        }
        if (uri != null) {
            Cursor c = getActivity().getContentResolver()
                    .query(uri, columns, selection, null, sortOrder);
            // A null cursor, which query may return, gives an empty list.
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        FileData fileData = new FileData();
                        fileData.size = c.getLong(1);
                        fileData.path = c.getString(2);
                        if (tag == TAG_APP) {
                            fileData.name = fileData.path.substring(fileData.path.lastIndexOf(File.separator) + 1);
                        } else {
                            fileData.name = c.getString(0);
                        }
                        // Duration is read only for music and video, whose column arrays have a
                        // fourth entry; picture rows have no index 3.
                        if (tag == TAG_MUSIC || tag == TAG_VIDEO) {
                            fileData.duration = c.getLong(3);
                        }
                        switch (tag) {
                            case TAG_APP:
                                fileData.type = FileType.APK;
                                break;
                            case TAG_PIC:
                                fileData.type = FileType.PIC;
                                break;
                            case TAG_MUSIC:
                                fileData.type = FileType.MUSIC;
                                break;
                            case TAG_VIDEO:
                                fileData.type = FileType.VIDEO;
                                break;
                        }
                        files.add(fileData);
                    }
                } finally {
                    // The cursor is closed in finally, so it is released even if reading a row
                    // throws.
                    c.close();
                }
            }
        }
        return files;
    }

    /**
     * Lets a fragment ask its host activity to finish; FileExplorer calls it after an OK result
     * from the send screen.
     */
    public interface OnNeedFinishActivityListener {
        public void onNeedFinishActivity();
    }
}
