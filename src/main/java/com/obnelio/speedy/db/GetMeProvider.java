package com.obnelio.speedy.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.Arrays;

public class GetMeProvider extends ContentProvider {

    private static final String DATABASE_NAME = "GetMe.db";

    /**
     * Passed to the helper; raising it makes SQLiteOpenHelper call onUpgrade on an existing
     * database file instead of onCreate.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String GETME_AUTHORITY = "getme";

    public static final Uri CONTENT_URI = Uri.parse("content://" + GETME_AUTHORITY);

    private static final int HISTORY_BASE = 0;

    private static final int HISTORY = HISTORY_BASE + 0;

    private static final int HISTORY_ID = HISTORY_BASE + 1;

    /**
     * 4096 is 1 << TABLE_OFFSET, so APKINFO (4096) and APKINFO_ID (4097) both shift down to index
     * 1, while the history codes 0 and 1 shift to 0.
     */
    private static final int APKINFO_BASE = 4096;

    private static final int APKINFO = APKINFO_BASE + 0;

    private static final int APKINFO_ID = APKINFO_BASE + 1;

    // The match code shifted by this many bits gives the index into TABLE_NAMES
    private static final int TABLE_OFFSET = 12;

    /**
     * The order must follow the bases: index 0 for the history codes, 1 for the apkinfo codes.
     */
    private static final String[] TABLE_NAMES = {
            GetMeContent.History.TABLE_NAME,
            GetMeContent.ApkInformation.TABLE_NAME
    };

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The # wildcard matches only a numeric last segment, so history/17 gives HISTORY_ID but
        // history/abc matches nothing.
        sURIMatcher.addURI(GETME_AUTHORITY, GetMeContent.History.TABLE_NAME, HISTORY);
        sURIMatcher.addURI(GETME_AUTHORITY, GetMeContent.History.TABLE_NAME + "/#", HISTORY_ID);
        sURIMatcher.addURI(GETME_AUTHORITY, GetMeContent.ApkInformation.TABLE_NAME, APKINFO);
        sURIMatcher.addURI(GETME_AUTHORITY, GetMeContent.ApkInformation.TABLE_NAME + "/#", APKINFO_ID);
    }

    private SQLiteDatabase mDatabase;

    /**
     * Does no work here; getDatabase opens the database on the first query, insert, update or
     * delete.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        String type = null;
        switch (sURIMatcher.match(uri)) {
            case HISTORY:
                type = "vnd.android-dir/get-me-history";
                break;
            case HISTORY_ID:
                type = "vnd.android/get-me-history";
                break;
            case APKINFO:
                type = "vnd.android-dir/get-me-apkinfo";
                break;
            case APKINFO_ID:
                type = "vnd.android/get-me-apkinfo";
                break;
        }
        return type;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor c = null;
        int table = sURIMatcher.match(uri);
        SQLiteDatabase db = getDatabase(getContext());
        // An unmatched URI gives -1, which shifts to -1, but the switch below skips that code, so
        // the array is never indexed with it.
        int tableType = table >> TABLE_OFFSET;
        if (table == HISTORY_ID || table == APKINFO_ID) {
            selection = whereWithId(selection);
            selectionArgs = argsWithId(uri, selectionArgs);
        }
        switch (table) {
            case HISTORY:
            case HISTORY_ID:
            case APKINFO:
            case APKINFO_ID:
                // Passes no grouping or having clause; the caller's projection and sort order go
                // straight through.
                c = db.query(TABLE_NAMES[tableType], projection, selection, selectionArgs,
                        null, null, sortOrder);
                break;
        }
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int table = sURIMatcher.match(uri);
        int result = -1;
        SQLiteDatabase db = getDatabase(getContext());
        int tableType = table >> TABLE_OFFSET;
        if (table == HISTORY_ID || table == APKINFO_ID) {
            selection = whereWithId(selection);
            selectionArgs = argsWithId(uri, selectionArgs);
        }
        switch (table) {
            case HISTORY:
            case HISTORY_ID:
            case APKINFO:
            case APKINFO_ID:
                result = db.update(TABLE_NAMES[tableType], values, selection, selectionArgs);
                break;
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int table = sURIMatcher.match(uri);
        Uri result = null;
        SQLiteDatabase db = getDatabase(getContext());
        int tableType = table >> TABLE_OFFSET;
        switch (table) {
            case HISTORY:
            case HISTORY_ID:
            case APKINFO:
            case APKINFO_ID:
                long id = db.insert(TABLE_NAMES[tableType], "foo", values);
                result = ContentUris.withAppendedId(uri, id);
                break;
        }
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int table = sURIMatcher.match(uri);
        int result = -1;
        SQLiteDatabase db = getDatabase(getContext());
        int tableType = table >> TABLE_OFFSET;
        if (table == HISTORY_ID || table == APKINFO_ID) {
            selection = whereWithId(selection);
            selectionArgs = argsWithId(uri, selectionArgs);
        }
        switch (table) {
            case HISTORY:
            case HISTORY_ID:
            case APKINFO:
            case APKINFO_ID:
                result = db.delete(TABLE_NAMES[tableType], selection, selectionArgs);
                break;
        }
        return result;
    }

    /**
     * @return the selection narrowed to the row whose id ends the uri
     */
    private static String whereWithId(String selection) {
        // Example: the selection "status = ?" becomes "(status = ?) AND _id = ?", and a null or
        // empty selection becomes just "_id = ?". The parentheses stop an OR in the caller's
        // clause from escaping the id test.
        return (TextUtils.isEmpty(selection) ? "" : "(" + selection + ") AND ") + BaseColumns._ID + " = ?";
    }

    /**
     * @return the selection arguments followed by the id that ends the uri
     */
    private static String[] argsWithId(Uri uri, String[] selectionArgs) {
        // Copies the caller's array instead of changing it. With args {"2"} and URI .../history/17
        // the result is {"2", "17"}, so the id binds to the last ?, the one that whereWithId
        // appended.
        String[] args = selectionArgs == null ? new String[1]
                : Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
        args[args.length - 1] = uri.getLastPathSegment();
        return args;
    }

    /**
     * The database that lies underneath this content provider
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * @param context The context used to open the database.
         * @param name    The database name.
         */
        public DatabaseHelper(Context context, String name) {
            super(context, name, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs when the database file is first created and makes both tables.
            GetMeContent.History.createTable(db);
            GetMeContent.ApkInformation.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * @param context To access to the database.
     * @return a writable database.
     */
    private synchronized SQLiteDatabase getDatabase(Context context) {
        // Always return the cached database, if we've got one
        if (mDatabase != null) {
            return mDatabase;
        }

        // Create & open a new database helper object
        DatabaseHelper helper = new DatabaseHelper(context, DATABASE_NAME);
        // getWritableDatabase creates the file and calls the helper's onCreate if needed; the
        // synchronized method keeps concurrent callers from opening two databases.
        mDatabase = helper.getWritableDatabase();
        return mDatabase;
    }

}
