/*
 * Wraps ContentResolver access for the history and APK-information tables behind a single
 * instance. init must run before getInstance, because getInstance returns null until then.
 * saveHistory and saveApkInfo pass the stored Context to the objects' save methods, and the two
 * queries close their cursors in finally blocks.
 */
package com.obnelio.speedy.util;

import android.content.Context;
import android.database.Cursor;

import com.obnelio.speedy.data.ApkInfo;
import com.obnelio.speedy.data.FileData;
import com.obnelio.speedy.db.GetMeContent;

import java.util.ArrayList;
import java.util.List;

public class DatabaseUtil {
    private Context mContext;
    private static DatabaseUtil sInstance;
    
    private DatabaseUtil(Context context) {
        mContext = context;
    }
    
    /**
     * Only the first call creates the instance, so its Context is kept; later calls with another
     * Context have no effect.
     */
    public static void init(Context context) {
        if( sInstance == null ) {
            sInstance = new DatabaseUtil(context);
        }
    }
    
    public static DatabaseUtil getInstance() {
        return sInstance;
    }
    public void saveHistory(FileData data) {
        // The base URI is set before save so that the record goes to the history table.
        data.mBaseUri = GetMeContent.History.CONTENT_URI;
        data.save(mContext);
    }
    
    public List<FileData> getHistory() {
        List<FileData> list = new ArrayList<FileData>();
        
        Cursor c = mContext.getContentResolver().query(GetMeContent.History.CONTENT_URI, GetMeContent.History.CONTENT_PROJECTION, null, null,
                "_id desc limit 40");
        // A null cursor leads to an empty list, not null.
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    FileData data = new FileData().restore(c);
                    list.add(data);
                }
            } finally {
                c.close();
            }
        }
        return list;
    }
    
    public void saveApkInfo(ApkInfo info) {
        info.save(mContext);
    }
    
    /**
     * Returns true when at least one row has this package name; a null cursor counts as not found.
     */
    public boolean isDownloadApp(String packageName){
        boolean isDownloadApp = false;
        String[] projection = {"package_name"};
        String selection = "package_name = ?";
        String[] selectionArgs = {packageName};
        Cursor cursor = mContext.getContentResolver().query(GetMeContent.ApkInformation.CONTENT_URI, projection, selection, selectionArgs, null);
        if(cursor != null){
            try{
            if(cursor.moveToFirst()){
                isDownloadApp = true;
            }
            }finally{
                cursor.close();
            }
        }
        return isDownloadApp;
    }
}
