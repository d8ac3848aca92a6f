/*
 * Static helpers used across the app: resolving the app's folder tree, reading and writing files
 * and images, formatting sizes, durations and relative times, Base64 and QR encoding, and reading
 * device, Wi-Fi and network details. Every folder getter builds on getAppBasePath, which reads two
 * static fields: the internal path set by initAppInternalFolder and an optional root set by
 * setStoragePath. Those setters must therefore run before folders are created or used. Device
 * details are collected by createStatisticsEntity into a JSON request body. Many methods catch
 * their own exceptions and return an empty string, null, zero or nothing rather than throwing.
 */
package com.obnelio.speedy.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obnelio.speedy.data.FileData;
import com.obnelio.speedy.data.Operation;
import com.obnelio.speedy.data.Statistics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.http.entity.StringEntity;

public class Utils {

    private static final String TAG = "Utils";

    /**
     * Optional root chosen through setStoragePath; while non-null it overrides both internal and
     * external storage.
     */
    private static String sStoragePath;
    /**
     * Stays null until initAppInternalFolder runs; used as the base path only when external
     * storage is not mounted and no root is set.
     */
    private static String sAppInternalPath;
    /**
     * Used both as the QR encoder's requested size and as the output bitmap's size, so the pixel
     * array holds 400 × 400 entries.
     */
    private static int QR_WIDTH = 400;
    private static int QR_HEIGHT = 400;

    public static String getStoragePath() {
        return sStoragePath;
    }

    public static void setStoragePath(String sStoragePath) {
        Utils.sStoragePath = sStoragePath;
    }

    /**
     * external storage when mounted, otherwise internal; a set storage path takes precedence
     */
    public static String getAppBasePath() {
        // Each later assignment overwrites the earlier one, which sets the precedence. For
        // example, a root of "/mnt/x" yields "/mnt/x/" + APP_FOLDER_NAME + "/". The trailing
        // separator lets the directory constants be appended directly.
        String basePath = sAppInternalPath;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            basePath = Environment.getExternalStorageDirectory().getPath() + File.separator
                    + Common.APP_FOLDER_NAME + File.separator;
        }
        if (sStoragePath != null) {
            basePath = sStoragePath + File.separator + Common.APP_FOLDER_NAME + File.separator;
        }

        return basePath;
    }

    public static String getAvatarDir() {
        // Concatenation turns a null base path into the text "null" rather than failing.
        return getAppBasePath() + Common.AVATAR_DIR;
    }

    public static String getImageCacheDir() {
        return getAppBasePath() + Common.IMAGE_CACHE_DIR;
    }

    public static String getApkDir() {
        return getAppBasePath() + Common.APK_DIR;
    }

    public static String getPictureDir() {
        return getAppBasePath() + Common.PIC_DIR;
    }

    public static String getMusicDir() {
        return getAppBasePath() + Common.MUSIC_DIR;
    }

    public static String getVideoDir() {
        return getAppBasePath() + Common.VIDEO_DIR;
    }

    public static String getDocumentDir() {
        return getAppBasePath() + Common.DOC_DIR;
    }

    public static String getThumbnailDir() {
        return getAppBasePath() + Common.THUMBNAIL_DIR;
    }

    /**
     * internal storage
     */
    public static void initAppInternalFolder(Context context) {
        // Needs a live Context, so call it at startup before relying on the internal fallback.
        sAppInternalPath = context.getFilesDir().getPath() + File.separator
                + Common.APP_FOLDER_NAME + File.separator;
    }

    public static void createAppFolderIfNeed() {
        String appPath = getAppBasePath();
        // Skips everything when no base path is known, for example when no root is set, external
        // storage is unmounted and initAppInternalFolder has not run.
        if (!TextUtils.isEmpty(appPath)) {
            createAppFolderIfNeed(appPath);
            createAppFolderIfNeed(appPath + Common.IMAGE_CACHE_DIR);
            createAppFolderIfNeed(appPath + Common.AVATAR_DIR);
            createAppFolderIfNeed(appPath + Common.APK_DIR);
            createAppFolderIfNeed(appPath + Common.PIC_DIR);
            createAppFolderIfNeed(appPath + Common.MUSIC_DIR);
            createAppFolderIfNeed(appPath + Common.VIDEO_DIR);
            createAppFolderIfNeed(appPath + Common.DOC_DIR);
            createAppFolderIfNeed(appPath + Common.THUMBNAIL_DIR);
        }
    }

    /**
     * mkdirs also creates missing parents. A false return from it is ignored, and only thrown
     * exceptions are logged.
     */
    private static void createAppFolderIfNeed(String folderPath) {
        try {
            if (!TextUtils.isEmpty(folderPath)) {
                File newFolder = new File(folderPath);
                if (!newFolder.exists())
                    newFolder.mkdirs();
            }
        } catch (Exception e) {
            Log.e(TAG, "createAppFolderIfNeed:" + e);
        }
    }

    public static boolean isMobileNumber(String telnum) {
        // matches() must cover the whole string: 11 digits, where the first is 1 and the second is
        // 3, 5, 7 or 8. "15012345678" passes; "12012345678" and a 12-digit string fail.
        String telRegex = "[1][3578][0-9]{9}";
        if (TextUtils.isEmpty(telnum))
            return false;
        else
            return telnum.matches(telRegex);
    }

    public static void showToast(Context context, String toast) {
        Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
    }

    public static Location getLocation(Context context) {
        Location result = null;
        LocationManager lc = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        // Uses the last GPS fix when GPS is enabled, and otherwise asks the network provider.
        // Either call can return null when no fix is cached.
        if (lc.isProviderEnabled(LocationManager.GPS_PROVIDER))
            result = lc.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        else
            result = lc.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        return result;
    }

    public static void saveBitmapToFile(Bitmap result, String destPath) {
        try {
            File portrait = new File(destPath);
            // Any existing file is removed first, so the new JPEG never mixes with old bytes.
            if (portrait.exists())
                portrait.delete();

            FileOutputStream fos = new FileOutputStream(portrait);
            try {
                // JPEG at quality 100. The stream is closed in the finally block even if compress
                // throws, and the outer catch only logs the error.
                result.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "saveBitmapToFile:" + e);
        }
    }

    /**
     * Returns "" if the file can't be opened or read. The buffer is sized from the file length,
     * cast to int.
     */
    public static String encodeFileToBase64(String path) {
        String result = "";
        try {
            File file = new File(path);
            FileInputStream inputFile = new FileInputStream(file);
            byte[] buffer;
            try {
                buffer = new byte[(int)file.length()];
                inputFile.read(buffer);
            } finally {
                inputFile.close();
            }

            // Base64.DEFAULT wraps the output into lines, unlike encodeBase64 below, which uses
            // NO_WRAP.
            result = Base64.encodeToString(buffer, Base64.DEFAULT);
        } catch (Exception e) {
            Log.e(TAG, "encodeFileToBase64(String):" + e);
        }
        return result;
    }

    public static String encodeFileToBase64(Context context, Uri fileUri) {
        String result = "";
        try {
            InputStream inputFile = context.getContentResolver().openInputStream(fileUri);
            // Reads to the end of the stream, as available() is only an estimate of readable bytes.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[16 * 1024];
            int len;
            while ((len = inputFile.read(chunk)) != -1) {
                buffer.write(chunk, 0, len);
            }
            inputFile.close();

            // Any failure, including a URI the resolver can't open, is logged and leaves the
            // result as "".
            result = Base64.encodeToString(buffer.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
            Log.e(TAG, "encodeFileToBase64(Uri):" + e);
        }
        return result;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Integer division truncates, so 90 minutes ago is at least HOUR and below DAY, giving 1 with
     * the hour suffix; 59 minutes gives 59 with the minute suffix. A future time makes diff
     * negative, which falls in the minute branch.
     */
    public static String getRelativeDate(String dateStr) {
        String result = "";
        if (!TextUtils.isEmpty(dateStr)) {
            try {
                final long MINUTE = 60 * 1000;
                final long HOUR = 60 * MINUTE;
                final long DAY = 24 * HOUR;

                // "HH" is the 24-hour field, so the input must match that pattern; unparsable text
                // is logged and yields an empty string.
                SimpleDateFormat sDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date data = sDate.parse(dateStr);
                long diff = System.currentTimeMillis() - data.getTime();

                if (diff < HOUR) {
                    diff = diff / MINUTE;
                    result = diff + "分钟前";
                } else if (diff < DAY) {
                    diff = diff / HOUR;
                    result = diff + "小时前";
                } else {
                    diff = diff / DAY;
                    result = diff + "天前";
                }
            } catch (Exception e) {
                Log.e(TAG, "getRelativeDate:" + e);
            }
        }
        return result;
    }

    public static String getFileSize(long size) {
        // Converts bytes to megabytes with two decimals and never shows less than 0.01. For
        // example, 1572864 bytes gives "1.50 MB", and 0 gives "0.01 MB".
        DecimalFormat df = new DecimalFormat("0.00");
        double s = (double)size / 1024 / 1024;
        if (s <= 0.01) s = 0.01;
        return df.format(s) + " MB";
    }

    /**
     * Takes milliseconds. For example, 3725000 ms is 3725 s: hour 1, minute 62 − 60 = 2, second 5,
     * giving "01:02:05". 65000 ms has no hour and gives "01:05".
     */
    public static String getDuration(long duration) {
        long longDuration = duration / 1000;
        int hour = (int) (longDuration / 60 / 60);
        int minute = (int) ((longDuration / 60) - hour * 60);
        int second = (int) (longDuration % 60);

        if (hour > 0) {
            return String.format("%02d:%02d:%02d", hour, minute, second);
        } else {
            return String.format("%02d:%02d", minute, second);
        }
    }

    public static void saveDrawable2File(Drawable d, String path) {
        try {
            File file = new File(path);
            // Writes only when the target is missing, so an existing file is kept as is.
            if (!file.exists()) {
                // A drawable that is not a BitmapDrawable throws ClassCastException here; the
                // catch below prints it and nothing is written.
                BitmapDrawable bd = (BitmapDrawable) d;
                Bitmap m = bd.getBitmap();
                FileOutputStream stream = new FileOutputStream(file);
                m.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.flush();
                stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Produces a cached 100 × 100 PNG and does nothing if destPath already exists.
     */
    public static void savePictureThumbnail(String sourcePath,
                                            String destPath) {
        final int MAX_ROWS = 100;
        final int MAX_COLUMNS = 100;
        try {
            File file = new File(destPath);
            if (!file.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the image dimensions, without allocating pixels, to
                // pick a sample size for the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(sourcePath, options);
                options.inJustDecodeBounds = false;

                int width = options.outWidth / MAX_ROWS;
                int height = options.outHeight / MAX_COLUMNS;
                // For example, a 4000 × 3000 source gives 40 and 30, so the factor is 30; the
                // decoder may round this down to a power of two. Images smaller than 100 pixels on
                // a side give 0, which is raised to 1.
                int factor = Math.min(width, height);
                if (factor <= 0)
                    factor = 1;

                options.inSampleSize = factor;
                // Returns null if the source can't be decoded; the exception that follows is
                // caught below, so no file is written.
                Bitmap bitmap = BitmapFactory.decodeFile(sourcePath, options);
                // Scales and centre-crops to exactly 100 × 100. The larger decoded bitmap is
                // recycled right after, since only the thumbnail is kept.
                Bitmap destBitmap = ThumbnailUtils.extractThumbnail(bitmap, MAX_ROWS, MAX_COLUMNS);
                bitmap.recycle();

                FileOutputStream stream = new FileOutputStream(file);
                destBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.flush();
                stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the directory's direct, non-hidden entries, including subdirectories. Returns 0 for a
     * path that is not a directory or can't be listed.
     */
    public static int getFileCount(String directoryPath) {
        int count = 0;
        File file = new File(directoryPath);
        if (file != null) {
            if (file.isDirectory()) {
                File[] files = file.listFiles(new FileFilter() {
                    public boolean accept(File pathname) {
                        return !pathname.isHidden();
                    }
                });
                if (files != null) {
                    count = files.length;
                }
            }
        }
        return count;
    }

    /**
     * Entries that are not directories are kept as the same objects. Directory entries are
     * replaced by FileData objects for every non-hidden file under them, appended in input order.
     */
    public static List<FileData> getAllFile(List<FileData> datas) {
        List<FileData> results = new ArrayList<FileData>();
        if (!datas.isEmpty()) {
            Iterator<FileData> iterator = datas.iterator();
            while (iterator.hasNext()) {
                FileData path = iterator.next();
                File file = new File(path.path);
                if (file.isDirectory()) {
                    getAllFileFromDirectory(results, file);
                } else {
                    results.add(path);
                }
            }
        }
        return results;
    }

    /**
     * Depth-first recursion. Hidden entries are skipped at each level, and an empty or unlistable
     * directory adds nothing. Each file found gets only its name and absolute path set.
     */
    private static void getAllFileFromDirectory(List<FileData> results,
                                                File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles(new FileFilter() {

                @Override
                public boolean accept(File pathname) {
                    return !pathname.isHidden();
                }
            });
            if (files != null) {
                for (File childDir : files) {
                    getAllFileFromDirectory(results, childDir);
                }
            }
        } else {
            FileData fileData = new FileData();
            fileData.name = file.getName();
            fileData.path = file.getAbsolutePath();
            results.add(fileData);
        }
    }

    /**
     * Uses UTF-8 bytes, with no padding and no line breaks. For example, "ab" becomes "YWI" rather
     * than "YWI=". Empty or null input gives "".
     */
    public static String encodeBase64(String str) {
        if (TextUtils.isEmpty(str))
            return "";
        String result = "";
        try {
            byte[] encode = str.getBytes("UTF-8");
            result = new String(Base64.encode(encode, 0, encode.length, Base64.NO_PADDING
                    | Base64.NO_WRAP), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return result;
    }

    /**
     * Uses the same flags as encodeBase64, so it reverses that method's output back into UTF-8
     * text.
     */
    public static String decodeBase64(String str) {
        if (TextUtils.isEmpty(str))
            return "";
        String result = "";
        try {
            byte[] encode = str.getBytes("UTF-8");
            result = new String(Base64.decode(encode, 0, encode.length, Base64.NO_PADDING
                    | Base64.NO_WRAP), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return result;
    }

    public static Bitmap createQRCode(String str) {
        Bitmap bitmap = null;
        try {
            if (!TextUtils.isEmpty(str)) {
                Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
                // The UTF-8 hint lets non-ASCII text be encoded.
                hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
                BitMatrix matrix = new QRCodeWriter().encode(str, BarcodeFormat.QR_CODE,
                        QR_WIDTH, QR_HEIGHT, hst);
                int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
                for (int y = 0; y < QR_HEIGHT; y++) {
                    for (int x = 0; x < QR_WIDTH; x++) {
                        // Each set module becomes opaque black and each clear one opaque white,
                        // stored row by row at index y × width + x.
                        if (matrix.get(x, y)) {
                            pixels[y * QR_WIDTH + x] = 0xff000000;
                        } else {
                            pixels[y * QR_WIDTH + x] = 0xffffffff;
                        }
                    }
                }
                bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
            }
        } catch (WriterException e) {
        }
        // Null when the input is empty or the encoder throws WriterException.
        return bitmap;
    }

    /**
     * Reading the device ID, subscriber ID or SIM operator through TelephonyManager depends on the
     * app's phone-state permission.
     */
    public static String getImei(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    public static String getImsi(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSubscriberId();
    }

    public static String getOperatorName(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getSimOperatorName();
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getVersionName(Context context) {
        String version = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public static String getVersionCode(Context context) {
        String version = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            // versionCode is an int, returned here as its decimal text.
            version = String.valueOf(pi.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public static String getOSVersion() {
        // The API level, as a string.
        return Build.VERSION.SDK;
    }

    public static String getBrandName() {
        return Build.BRAND;
    }

    /**
     * Creates or overwrites the target. Both streams are closed in nested finally blocks, output
     * first; errors are only printed.
     */
    public static void copyFile(String from, String to) {
        try {
            FileInputStream fis = new FileInputStream(from);
            try {
                FileOutputStream fos = new FileOutputStream(to);
                try {
                    byte[] buffer = new byte[16 * 1024];
                    int len;
                    // Stops when read returns 0 or -1.
                    while ((len = fis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                } finally {
                    fos.close();
                }
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isZoomyWifi(Context context) {
        boolean result = false;
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wm.isWifiEnabled()) {
            WifiInfo wi = wm.getConnectionInfo();
            if (wi != null) {
                String ssid = wi.getSSID();
                if (!TextUtils.isEmpty(ssid)){
                    // Lower-cased before matching, so it matches only constants written in lower
                    // case. contains() lets the quotes that Android may put around an SSID pass.
                    ssid = ssid.toLowerCase();
                    if (ssid.contains(Common.ZOOMY_WIFI_SSID) || ssid.contains(Common.ZOOMY_WIFI_SSID_5G) ||
                            ssid.contains(Common.FREELOAD_WIFI_SSID))
                        result = true;
                }
            }
        }

        return result;
    }

    public static String getMacAddress(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Returns "" when Wi-Fi is disabled; otherwise it returns whatever the platform reports.
        if (wm.isWifiEnabled()) {
            WifiInfo wi = wm.getConnectionInfo();
            if (wi != null) {
                return wi.getMacAddress();
            }
        }
        return "";
    }

    public static String getBSSID(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wm.isWifiEnabled()) {
            WifiInfo wi = wm.getConnectionInfo();
            if (wi != null) {
                return wi.getBSSID();
            }
        }
        return "";
    }

    public static long getFreeStorageSize() {
        // −1 means external storage is not mounted.
        long spaceSize = -1;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSize();
            long availCount = sf.getAvailableBlocks();
            spaceSize = availCount * blockSize;
            // Keeps a 50 MB reserve, so the result can be negative. For example, 1,000,000 free
            // blocks of 4096 bytes give 4,096,000,000 − 52,428,800 = 4,043,571,200.
            spaceSize -= 50 * 1024 * 1024;
        }
        return spaceSize;
    }

    /**
     * Builds the JSON body for the statistics request from device identifiers read by the helpers
     * above. The entity carries no content type, so the caller supplies one, as HttpUtil's entity
     * post overload expects.
     */
    public static StringEntity createStatisticsEntity(Context context, int collectType, int actionType) {
        Statistics statistics = new Statistics();
        statistics.type = collectType;
        statistics.UID = Configs.getUid(context);
        statistics.IMEI = getImei(context);
        statistics.IMSI = getImsi(context);
        statistics.androidID = "";
        statistics.MAC = getMacAddress(context);
        statistics.versionname = getVersionName(context);
        statistics.versioncode = getVersionCode(context);
        statistics.BrandName = getBrandName();
        statistics.ModelName = getModel();
        statistics.OSVersion = getOSVersion();
        statistics.Operator = getOperatorName(context);
        statistics.WIFIMAC = getBSSID(context);
        // action statistics carry the performed operation
        if (collectType == 3) {
            Operation operation = new Operation();
            operation.actiontype = actionType;

            statistics.result = new ArrayList<Operation>();
            statistics.result.add(operation);
        }
        StringEntity entity = null;
        try {
            // Gson turns the object's fields into JSON. The entity is null only if UTF-8 is
            // unsupported.
            entity = new StringEntity(new Gson().toJson(statistics), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return entity;
    }

    public static String getApName(Context context) {
        // Joins the prefix, the Base64 form of the nickname without padding and the head id. For
        // example, nickname "ab" and head id 5 give the prefix followed by "YWI_5".
        return Common.AP_PREFIX + encodeBase64(Configs.getNickname(context)) + "_" + Configs.getHeadId(context);
    }

    public static String getThumbnailPath(FileData fileData) {
        // The size value is appended directly to the thumbnail directory and serves as the file
        // name.
        return getThumbnailDir() + fileData.size;
    }

    public static boolean hasNetwork(Context context) {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Checks the mobile network first and Wi-Fi only if mobile is not connected. A type counts
        // only when it is both available and CONNECTED; other network types are not checked.
        if (cm != null) {
            NetworkInfo mobileNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobileNetworkInfo != null && mobileNetworkInfo.isAvailable() && mobileNetworkInfo.
                    getState() == NetworkInfo.State.CONNECTED) {
                result = true;
            } else {
                NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifiNetworkInfo != null && wifiNetworkInfo.isAvailable() && wifiNetworkInfo.
                        getState() == NetworkInfo.State.CONNECTED) {
                    result = true;
                }
            }
        }
        return result;
    }

}
