/*
 * Sets up app-wide services when the process starts. onCreate first picks a storage root from the
 * mounted volumes and hands it to Utils. It then prepares the app folders, the database, the
 * shared image loader, the hotspot manager and the sharing SDK, in that order. Next it copies the
 * installed package file into the app's APK folder on a background thread. Last, it posts a
 * statistics request whose JSON reply may carry a UID to store. getSDCardPath separately lists
 * mount points read from the mount table.
 */
package com.obnelio.speedy;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;

import cn.sharesdk.framework.ShareSDK;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.obnelio.speedy.util.Common;
import com.obnelio.speedy.util.Configs;
import com.obnelio.speedy.util.DatabaseUtil;
import com.obnelio.speedy.util.FileUtil;
import com.obnelio.speedy.util.HttpUtil;
import com.obnelio.speedy.util.Utils;
import com.obnelio.speedy.wifi.WifiApManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomApplication extends Application {

    @Override
    public void onCreate() {
        // Order matters here: initSD sets the storage path before any other Utils-based setup
        // runs. WifiApManager.init also runs here, so activities can later call
        // WifiApManager.getInstance(), because Application.onCreate runs before any activity is
        // created.
        super.onCreate();

        initSD();
        getSDCardPath();
        Utils.initAppInternalFolder(this);
        Utils.createAppFolderIfNeed();
        DatabaseUtil.init(this);
        initImageLoader();
        WifiApManager.init(this);
        ShareSDK.initSDK(this);

        copyApk();

        helloServer();
    }

    /**
     * Configures the process-wide ImageLoader singleton, which must be initialised before any
     * display call. The memory cache is an LRU of 10 * 1024 * 1024 = 10,485,760 bytes, and only
     * one size per image is kept in memory. Disk files are named by the MD5 of the URI. LIFO order
     * loads the most recently requested image first. Loader threads run at NORM_PRIORITY - 2, i.e.
     * 5 - 2 = 3.
     */
    private void initImageLoader() {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .memoryCache(new LruMemoryCache(10 * 1024 * 1024))
                .memoryCacheSize(10 * 1024 * 1024)
                .diskCache(new UnlimitedDiscCache(new File(Utils.getImageCacheDir())))
                .diskCacheSize(200 * 1024 * 1024)
                .diskCacheFileCount(200)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);
    }
    
    /** * 得到设备的Sdcard */ 
    public static String[] getSDCardPath(){
        // Runs cat /proc/mounts and logs every line. For each line that contains sdcard and has at
        // least five space-separated fields, it keeps the second field with any /.android_secure
        // text removed. For example, "/dev/fuse /storage/sdcard0 fuse rw 0 0" yields
        // /storage/sdcard0.
        String cmd = "cat /proc/mounts";
        Runtime run = Runtime.getRuntime();//Java中每一个可执行的应用程序都有唯一的运行实体—Runtime对象。 
        BufferedInputStream in = null; 
        BufferedReader inBr = null; 
        int len = 0;
        // The array has ten fixed slots, and any slot not filled stays null.
        String[] ret = new String[10];
        try { 
            Process p = run.exec(cmd);//获得Process对象，执行cmd命令 
            in = new BufferedInputStream(p.getInputStream()); 
            inBr = new BufferedReader(new InputStreamReader(in)); 
            String lineStr; 
            while ((lineStr = inBr.readLine()) != null) { 
                //获得命令执行后在控制台的输出信息 
                Log.i("CommonUtil:getSDCardPath", lineStr); 
                if (lineStr.contains("sdcard")) { 
                    String[] strArray = lineStr.split(" "); 
                    if (strArray != null && strArray.length >= 5) { 
                        String result = strArray[1].replace("/.android_secure", "");
                        ret[len++] = result;
                    }
                }
            }
            //检查命令是否执行失败。 
            if (p.waitFor() != 0 && p.exitValue() == 1) { 
                Log.e("CommonUtil:getSDCardPath", "命令执行失败!"); 
            } 
        } catch (Exception e) { 
            Log.e("CommonUtil:getSDCardPath", e.toString()); 
        } finally { 
            // Both streams are closed on every path. Exceptions above are only logged, so the
            // caller still receives whatever entries were collected before the failure.
            if (in != null) { 
                try { 
                    in.close(); 
                } catch (IOException e) { 
                    e.printStackTrace(); 
                } 
            } 
            if (inBr != null) { 
                try { 
                    inBr.close(); 
                } catch (IOException e) { 
                    e.printStackTrace(); 
                } 
            } 
        } 
        
        return ret;
    }

    /**
     * Chooses the storage root. It starts with the primary external storage path and then, if the
     * volume list can be read, checks which volumes are mounted. Example: primary
     * /storage/emulated/0 and volumes [/storage/emulated/0, /storage/sdcard1], both mounted. With
     * the storage preference at its default "1" the root becomes /storage/sdcard1; with any other
     * value it stays on the primary.
     */
    private void initSD() {
        // When external storage is not mounted, nothing is set here and the Utils storage path is
        // left untouched.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String path = Environment.getExternalStorageDirectory().getPath();
            Utils.setStoragePath(path);
            String expath = null;
            StorageManager storageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
            String[] paths = null;

            // getVolumePaths and getVolumeState are hidden APIs, so they are called via reflection
            try {
                paths = (String[]) storageManager.getClass().getMethod("getVolumePaths").invoke(storageManager);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            // The preference "storage" defaults to "1", which selects the secondary volume when
            // both kinds are mounted.
            String storage = FileUtil.readPreference(this, "storage", "1");
            // If reflection failed, paths stays null and the primary path set above remains. The
            // same happens when no listed volume is mounted, because none of the branches below
            // runs.
            if (paths != null && paths.length > 0) {
                boolean includeExternal = false;
                boolean includeInternal = false;
                boolean[] mounted = new boolean[paths.length];
                for (int i = 0; i < paths.length; i++) {
                    String state = null;
                    try {
                        state = (String) storageManager.getClass().getMethod("getVolumeState", String.class)
                            .invoke(storageManager, paths[i]);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    }

                    // A failed getVolumeState call leaves state null, which counts as not mounted.
                    // A volume counts as primary only when its path matches the primary path,
                    // ignoring case.
                    if (Environment.MEDIA_MOUNTED.equals(state)) {
                        mounted[i] = true;
                        if (path.equalsIgnoreCase(paths[i])) {
                            includeInternal = true;
                            expath = paths[i];
                        } else {
                            includeExternal = true;
                            expath = paths[i];
                        }
                    }
                }

                if (includeExternal && includeInternal) {
                    if (storage.equals("1")) {
                        Utils.setStoragePath(expath);
                        // The last call wins, so the path finally set is the first listed mounted
                        // volume that differs from the primary path.
                        for (int i = 0; i < paths.length; i++) {
                            if (mounted[i] && !paths[i].equals(path)) {
                                Utils.setStoragePath(paths[i]);
                                break;
                            }
                        }
                    } else {
                        Utils.setStoragePath(path);
                    }
                } else if (includeExternal && !includeInternal) {
                    // Only non-primary volumes are mounted here, and expath holds the last of them
                    // in list order.
                    Utils.setStoragePath(expath);
                } else if (!includeExternal && includeInternal) {
                    Utils.setStoragePath(path);
                }
            }
        }
    }

    /**
     * Copies the installed package file (the sourceDir of Common.APP_PACKAGE_NAME) to the APK
     * folder only when no copy exists yet. The existence check runs on the calling thread and the
     * copy on a new thread, so onCreate does not wait for it.
     */
    private void copyApk() {
        String target = Utils.getApkDir() + Common.APK_NAME;
        File file = new File(target);
        if (file == null || !file.exists()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Any failure, such as the package not being found, is only printed and
                        // leaves no copy, so the next start tries again.
                        ApplicationInfo apk = getPackageManager().getApplicationInfo(Common.APP_PACKAGE_NAME, 0);
                        String source = apk.sourceDir;
                        String target = Utils.getApkDir() + Common.APK_NAME;
                        Utils.copyFile(source, target);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Posts a statistics entity as JSON. Failures while building or sending it are printed and do
     * not stop startup.
     */
    private void helloServer() {
        try {
            HttpUtil.post(getApplicationContext(), "http://server.example:8280/app/heartbeat.do",
                    Utils.createStatisticsEntity(this, 1, 0), "application/json", new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                JSONObject response) {
                            try {
                                // The UID is saved only when status is "OK" and the UID key is
                                // present. A reply without a status key throws JSONException,
                                // which is printed.
                                if ("OK".equals(response.getString("status"))
                                        && response.has("UID")) {
                                    Configs.saveUid(getApplicationContext(), response.getString("UID"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
