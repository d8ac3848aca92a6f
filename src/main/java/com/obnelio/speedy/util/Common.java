/*
 * Holds shared constants for the transfer code. The ORDER_ codes mark sections of the stream,
 * STATUS_ values are kept in FileData.status, and the directory names are used to build storage
 * paths. The class also holds access-point connection settings and one mutable static field.
 */
package com.obnelio.speedy.util;

import java.io.File;

public class Common {
    public static final int FLAG_SEND = 0;
    public static final int FLAG_RECEIVE = 1;

    public static final String FREELOAD_WIFI_SSID = "freeload";
    public static final String ZOOMY_WIFI_SSID = "download";
    public static final String ZOOMY_WIFI_SSID_5G = "zoomy";

    /**
     * Written as an int before each section of the stream; WifiApServer reads ORDER_THUMBNAIL and
     * ORDER_CONTENT and treats any other value as a failed section.
     */
    public static final int ORDER_FILES = 100;
    public static final int ORDER_THUMBNAIL = 101;
    public static final int ORDER_CONTENT = 102;
    public static final int ORDER_CANCEL = 103;
    public static final int ORDER_SENDER = 104;
    public static final int ORDER_POSITION = 105;
    
    /**
     * Chunk size for WifiApServer.read, and also the limit up to which a section is read whole
     * into one buffer instead of in a loop.
     */
    public static final int BUFFER_SIZE = 1024;
    
    public static final String AP_PREFIX = "GETME-";
    public static final String AP_PASSWORD = "YOUR_AP_PASSWORD";
    public static final String AP_HOST_NAME = "192.168.43.1";
    public static final int    AP_PORT = 2014;
    
    public static final int DOWNLOAD_SUCCESS = 1792;
    public static final int INSTALL_SUCCESS = 2048;
    
    public static final int MAX_HISTORY_RECORDS = 10;
    
    /**
     * A received file goes from STATUS_NONE to STATUS_SUCCESS or STATUS_FAILED; the two end states
     * are the only ones WifiApServer sets.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_FAILED = 2;
    
    public static final String ZOOMY_WIFI_URL = "http://192.168.100.1:8000/test/udisk/web/index.php";
    public static final String ZOOMY_WIFI_GUIDE_HOST = "192.168.100.1";
    
    /**
     * Each name ends with the separator, so appending a file name gives a path without adding
     * another separator.
     */
    public static final String IMAGE_CACHE_DIR = "image" + File.separator;
    public static final String AVATAR_DIR = "avatar" + File.separator;
    public static final String APK_DIR = "apk" + File.separator;
    public static final String PIC_DIR = "picture" + File.separator;
    public static final String MUSIC_DIR = "music" + File.separator;
    public static final String VIDEO_DIR = "video" + File.separator;
    public static final String DOC_DIR = "document" + File.separator;
    
    public static final String THUMBNAIL_DIR = "thumbnail" + File.separator;
    public static final String APP_PACKAGE_NAME       = "com.obnelio.speedy";
    public static final String APP_FOLDER_NAME =  "GETME";
    
    public static final String APK_NAME = "GetMe.apk";
    
    /**
     * The only field here that is not final; it starts at -1.
     */
    public static long sUpdateVersionId = -1;
    public static final String NEW_VERSION_NAME = "GetMe_New_version";
}
