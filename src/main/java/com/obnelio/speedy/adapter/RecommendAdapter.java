/*
 * Lists recommended apps and lets each row start an APK download. getView binds an ApkInfo to a
 * recycled row and wires its download button to downloadApp. downloadApp checks the URL, resolves
 * a target file inside the APK directory, posts a notification and copies the stream on a new
 * thread. The notification and its PendingIntent are kept in two SparseArrays keyed by the app's
 * size, which is also the notification id, so the worker thread updates the same entry to show
 * completion or failure. Tapping the notification opens the downloaded file with the package
 * installer.
 */
package com.obnelio.speedy.adapter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnelio.speedy.R;
import com.obnelio.speedy.data.ApkInfo;
import com.obnelio.speedy.util.Common;
import com.obnelio.speedy.util.HttpUtil;
import com.obnelio.speedy.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class RecommendAdapter extends BaseAdapter {

    private Context mContext;
    private List<ApkInfo> mApks;
    
    private ImageLoader mImageLoader;
    private DisplayImageOptions mOptions;
    
    private NotificationManager mNotificationManager;
    /**
     * Notifications per download, keyed by ApkInfo.size; a second download of an app with the same
     * size replaces both the stored entry and the shown notification.
     */
    private SparseArray<Notification> mNotifications;
    /**
     * Tap actions per download, under the same key as mNotifications; the worker thread reads them
     * back when it rewrites the notification text.
     */
    private SparseArray<PendingIntent> mPendingIntents;
    
    public RecommendAdapter(Context context, List<ApkInfo> apks, int type) {
        mContext = context;
        mApks = apks;
        mImageLoader = ImageLoader.getInstance();
        // Icons are cached in memory and on disk. resetViewBeforeLoading clears a recycled
        // ImageView so the previous row's icon does not show while loading, and RGB_565 uses two
        // bytes per pixel instead of four.
        mOptions = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .resetViewBeforeLoading(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
        mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifications = new SparseArray<Notification>();
        mPendingIntents = new SparseArray<PendingIntent>();
    }
    
    @Override
    public int getCount() {
        return (mApks == null) ? 0 : mApks.size();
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
        // A row is inflated only when no recycled view is given; the ViewHolder stored as its tag
        // spares repeated findViewById calls on reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.re_app_item, null);
            ViewHolder holder = new ViewHolder();
            holder.mIcon = (ImageView) convertView.findViewById(R.id.icon);
            holder.mName = (TextView) convertView.findViewById(R.id.name); 
            holder.mDownloads = (TextView) convertView.findViewById(R.id.downloads); 
            holder.mSize = (TextView) convertView.findViewById(R.id.size); 
            holder.mDownload = (ImageView) convertView.findViewById(R.id.download);
            convertView.setTag(holder);
        }
        final ApkInfo apkInfo = mApks.get(position);
        ViewHolder holder = (ViewHolder) convertView.getTag();
        mImageLoader.displayImage(apkInfo.imgurl, holder.mIcon, mOptions);
        holder.mName.setText(apkInfo.name);
        holder.mDownloads.setText(mContext.getString(
                R.string.apk_downloads, apkInfo.downloadcount));
        holder.mSize.setText(mContext.getString(
                R.string.apk_size, Utils.getFileSize(apkInfo.size)));
        // Set on every bind, not only at inflation, because a recycled row must download the app
        // now at this position, not the one it was first built for.
        holder.mDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadApp(apkInfo);
            }
        });
        return convertView;
    }
    
    private void downloadApp(final ApkInfo apkInfo) {
        if (TextUtils.isEmpty(apkInfo.apkurl)
                || !(apkInfo.apkurl.startsWith("http://") || apkInfo.apkurl.startsWith("https://"))) {
            Utils.showToast(mContext, mContext.getString(R.string.app_download_url_error));
            return;
        }
        final File apkFile;
        try {
            // Throws when the name would resolve outside the APK directory; the same error toast
            // is shown as for a bad URL.
            apkFile = getApkFile(apkInfo.name);
        } catch (IOException e) {
            Utils.showToast(mContext, mContext.getString(R.string.app_download_url_error));
            return;
        }
        Utils.showToast(mContext, apkInfo.name + " " 
                + mContext.getString(R.string.app_start_download));
        // Viewing the file with the APK MIME type hands it to the package installer; NEW_TASK is
        // required to start an activity from a context that is not an Activity.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(apkFile),
                "application/vnd.android.package-archive");
        PendingIntent pendingintent = PendingIntent.getActivity(mContext, 0, intent, 0);
        mPendingIntents.put(apkInfo.size, pendingintent);
        Notification notification = new Notification();  
        notification.icon = R.drawable.ic_launcher;
        notification.tickerText = apkInfo.name;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.setLatestEventInfo(mContext, apkInfo.name, 
                mContext.getString(R.string.apk_downloading), pendingintent);
        mNotifications.put(apkInfo.size, notification);
        // Posted before the thread starts so the downloading text shows at once; the worker later
        // calls notify with the same id to replace it.
        mNotificationManager.notify(apkInfo.size, notification);
        
        // Network and file I/O run off the caller's thread; the copy goes in chunks of
        // Common.BUFFER_SIZE until read returns -1.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(apkInfo.apkurl);
                    URLConnection con = url.openConnection();
                    InputStream is = con.getInputStream();
                    byte[] buffer = new byte[Common.BUFFER_SIZE];
                    int len = 0;
                    FileOutputStream fos = new FileOutputStream(apkFile);
                    while((len = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.close();
                    is.close();
                    // The completion broadcast goes out before the notification switches to the
                    // completed text.
                    mContext.sendBroadcast(new Intent(HttpUtil.ACTION_DOWNLOAD_COMPLETE));
                    Notification notification = mNotifications.get(apkInfo.size);
                    PendingIntent pendingintent = mPendingIntents.get(apkInfo.size);
                    notification.setLatestEventInfo(mContext, apkInfo.name,
                            mContext.getString(R.string.apk_download_complete), pendingintent);
                    mNotificationManager.notify(apkInfo.size, notification);
                } catch (Exception e) {
                    Notification notification = mNotifications.get(apkInfo.size);
                    PendingIntent pendingintent = mPendingIntents.get(apkInfo.size);
                    notification.setLatestEventInfo(mContext, apkInfo.name,
                            mContext.getString(R.string.apk_download_failed), pendingintent);
                    mNotificationManager.notify(apkInfo.size, notification);
                }
            }
        }).start();
    }
    
    /**
     * Builds <apk dir><name>.apk and rejects it unless its canonical path lies under the canonical
     * APK directory. The separator is appended to the prefix so a sibling such as /x/apk2 does not
     * pass for /x/apk. Example: with directory /x/apk/ and name ../y, the canonical path /x/y.apk
     * lacks the prefix /x/apk/, so an IOException is thrown.
     */
    private static File getApkFile(String name) throws IOException {
        String dirPath = new File(Utils.getApkDir()).getCanonicalPath();
        File file = new File(Utils.getApkDir() + name + ".apk");
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        if (!file.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("Invalid apk name: " + name);
        }
        return file;
    }
    
    private class ViewHolder {
        public ImageView mIcon;
        public TextView mName;
        public TextView mDownloads;
        public TextView mSize;
        public ImageView mDownload;
    }

}
