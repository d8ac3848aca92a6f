package com.obnelio.speedy.db;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Schema contract for GetMeProvider. For each table, the column names, CONTENT_PROJECTION, the
 * *_COLUMN indices and createTable must all change together.
 */
public class GetMeContent {

    /**
     * AVATAR and THUMBNAIL have no type tag. createTable stores them as integer and text.
     */
    public interface HistoryColumns extends BaseColumns {

        /**
         * The file name.
         * <P>Type: TEXT</P>
         */
        String NAME = "name";

        /**
         * The file path.
         * <P>Type: TEXT</P>
         */
        String PATH = "path";

        /**
         * The file size.
         * <P>Type: INTEGER</P>
         */
        String SIZE = "size";

        /**
         * The icon file path
         * <P>Type: TEXT</P>
         */
        String ICON_PATH = "icon_path";

        /**
         * The file duration.
         * <P>Type: INTEGER</P>
         */
        String DURATION = "duration";

        /**
         * The file current transferred size.
         * <P>Type: INTEGER</P>
         */
        String CURRENT_SIZE = "current_size";

        /**
         * The file status.
         * <P>Type: INTEGER</P>
         */
        String STATUS = "status";

        /**
         * The file time.
         * <P>Type: INTEGER</P>
         */
        String TIME = "time";

        /**
         * The file sender.
         * <P>Type: TEXT</P>
         */
        String SENDER = "sender";

        /**
         * The file receiver.
         * <P>Type: TEXT</P>
         */
        String RECEIVER = "receiver";

        /**
         * The file type.
         * <P>Type: TEXT</P>
         */
        String TYPE = "type";

        /**
         * The file flag.
         * <P>Type: INTEGER</P>
         */
        String FLAG = "flag";

        /**
         * the selected item of avatar id.
         */
        String AVATAR = "avatar";

        /**
         * the path of thumbnail file path
         */

        String THUMBNAIL = "thumbnail";
    }

    /**
     * SIZE has no type tag, and createTable stores it as integer.
     */
    public interface ApkInfoColumns extends BaseColumns {

        /**
         * The apk name.
         * <P>Type: TEXT</P>
         */
        String NAME = "name";

        /**
         * The apk version code.
         * <P>Type: INTEGER</P>
         */
        String VERSION_CODE = "version_code";

        /**
         * The apk version name.
         * <P>Type: TEXT</P>
         */
        String VERSION_NAME = "version_name";

        /**
         * The apk package name.
         * <P>Type: TEXT</P>
         */
        String PACKAGE_NAME = "package_name";

        /**
         * The apk md5.
         * <P>Type: TEXT</P>
         */
        String MD5 = "md5";

        /**
         * The apk summary.
         * <P>Type: TEXT</P>
         */
        String SUMMARY = "summary";

        /**
         * The apk image url.
         * <P>Type: TEXT</P>
         */
        String IMAGE_URL = "image_url";

        /**
         * The apk url.
         * <P>Type: TEXT</P>
         */
        String APK_URL = "apk_url";

        /**
         * The apk download count.
         * <P>Type: INTEGER</P>
         */
        String DOWNLOAD_COUNT = "download_count";

        /**
         * the apk size
         */
        String SIZE = "size";
    }

    public static final class History extends GetMeContent implements
            HistoryColumns {

        /**
         * TABLE_NAME is a compile-time constant, so it is already set here even though it is
         * declared below. This path must match the one the provider's UriMatcher registers.
         */
        public static final Uri CONTENT_URI = Uri
                .parse(GetMeProvider.CONTENT_URI + "/" + History.TABLE_NAME);

        public static final String TABLE_NAME = "history";

        /**
         * The position of each name here defines the *_COLUMN index below. For example, THUMBNAIL
         * is 15th, so THUMBNAIL_COLUMN is 14. Reordering this array breaks FileData.restore.
         */
        public static final String[] CONTENT_PROJECTION = new String[]{
                _ID, NAME, PATH, SIZE, ICON_PATH, DURATION,
                CURRENT_SIZE, STATUS, TIME, SENDER, RECEIVER,
                TYPE, FLAG, AVATAR, THUMBNAIL};

        /**
         * The index is 0 because _ID leads CONTENT_PROJECTION.
         */
        public static final int ID_COLUMN = 0;

        public static final int NAME_COLUMN = 1;

        public static final int PATH_COLUMN = 2;

        public static final int SIZE_COLUMN = 3;

        public static final int ICON_PATH_COLUMN = 4;

        public static final int DURATION_COLUMN = 5;

        public static final int CURRENT_SIZE_COLUMN = 6;

        public static final int STATUS_COLUMN = 7;

        public static final int TIME_COLUMN = 8;

        public static final int SENDER_COLUMN = 9;

        public static final int RECEIVER_COLUMN = 10;

        public static final int TYPE_COLUMN = 11;

        public static final int FLAG_COLUMN = 12;

        public static final int AVATAR_COLUMN = 13;
        public static final int THUMBNAIL_COLUMN = 14;

        /**
         * This runs only when the database file is first created. Existing databases do not pick
         * up later changes made here.
         */
        public static void createTable(SQLiteDatabase db) {
            db.execSQL("create table " + TABLE_NAME + "("
                    + _ID + " integer primary key autoincrement, "
                    + NAME + " text, "
                    + PATH + " text, "
                    + SIZE + " integer, "
                    + ICON_PATH + " text, "
                    + DURATION + " integer, "
                    + CURRENT_SIZE + " integer, "
                    + STATUS + " integer, "
                    + TIME + " integer, "
                    + SENDER + " text, "
                    + RECEIVER + " text, "
                    + TYPE + " text, "
                    + FLAG + " integer, "
                    + AVATAR + " integer, "
                    + THUMBNAIL + " text"
                    + ")");
        }


    }

    public static final class ApkInformation extends GetMeContent implements
            ApkInfoColumns {

        public static final Uri CONTENT_URI = Uri
                .parse(GetMeProvider.CONTENT_URI + "/" + ApkInformation.TABLE_NAME);

        public static final String TABLE_NAME = "apkinfo";

        /**
         * VERSION_CODE comes before VERSION_NAME here, so the indices differ from the order of
         * ApkInfo's fields and of toContentValues.
         */
        public static final String[] CONTENT_PROJECTION = new String[]{
                _ID, NAME, VERSION_CODE, VERSION_NAME, PACKAGE_NAME,
                MD5, SUMMARY, IMAGE_URL, APK_URL, DOWNLOAD_COUNT, SIZE
        };

        public static final int ID_COLUMN = 0;

        public static final int NAME_COLUMN = 1;

        public static final int VERSION_CODE_COLUMN = 2;

        public static final int VERSION_NAME_COLUMN = 3;

        public static final int PACKAGE_NAME_COLUMN = 4;

        public static final int MD5_COLUMN = 5;

        public static final int SUMMARY_COLUMN = 6;

        public static final int IMAGE_URL_COLUMN = 7;

        public static final int APK_URL_COLUMN = 8;

        public static final int DOWNLOAD_COUNT_COLUMN = 9;

        public static final int SIZE_COLUMN = 10;

        /**
         * This runs only when the database file is first created. Existing databases do not pick
         * up later changes made here.
         */
        public static void createTable(SQLiteDatabase db) {
            db.execSQL("create table " + TABLE_NAME + "("
                    + _ID + " integer primary key autoincrement, "
                    + NAME + " text, "
                    + VERSION_CODE + " integer, "
                    + VERSION_NAME + " text, "
                    + PACKAGE_NAME + " text, "
                    + MD5 + " text, "
                    + SUMMARY + " text, "
                    + IMAGE_URL + " text, "
                    + APK_URL + " text, "
                    + DOWNLOAD_COUNT + " integer, "
                    + SIZE + " integer "
                    + ")");
        }
    }

}
