/*
 * Maps one row of the apkinfo table to public fields and back. toContentValues builds the values
 * that BaseData.save inserts at CONTENT_URI, and restore fills the fields from a cursor row by
 * fixed column indices.
 */
package com.obnelio.speedy.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.obnelio.speedy.db.GetMeContent;

public class ApkInfo extends BaseData {
	public long id;
	public int size;
	public int versioncode;
	public int downloadcount;
	public String name;
	public String versionname;
	public String packageName;
	public String md5;
	public String summary;
	public String imgurl;
	public String apkurl;

	/**
	 * Binds new objects to the apkinfo table URI, so save() needs no further setup.
	 */
	public ApkInfo() {
		mBaseUri = GetMeContent.ApkInformation.CONTENT_URI;
	}

	@Override
	public ContentValues toContentValues() {
		// The id is not written, so an insert lets the autoincrement key assign a new one.
		ContentValues values = new ContentValues();
		values.put(GetMeContent.ApkInformation.NAME, name);
		values.put(GetMeContent.ApkInformation.VERSION_NAME, versionname);
		values.put(GetMeContent.ApkInformation.VERSION_CODE, versioncode);
		values.put(GetMeContent.ApkInformation.PACKAGE_NAME, packageName);
		values.put(GetMeContent.ApkInformation.MD5, md5);
		values.put(GetMeContent.ApkInformation.SUMMARY, summary);
		values.put(GetMeContent.ApkInformation.IMAGE_URL, imgurl);
		values.put(GetMeContent.ApkInformation.APK_URL, apkurl);
		values.put(GetMeContent.ApkInformation.DOWNLOAD_COUNT, downloadcount);
		values.put(GetMeContent.ApkInformation.SIZE, size);
		return values;
	}

	@Override
	public ApkInfo restore(Cursor c) {
		// Sets the URI again so a restored object can be saved. The column indices mirror the
		// order of ApkInformation.CONTENT_PROJECTION, so the cursor must come from a query with
		// that projection; any other projection would read the wrong columns.
		mBaseUri = GetMeContent.ApkInformation.CONTENT_URI;
		id = c.getLong(GetMeContent.ApkInformation.ID_COLUMN);
		name = c.getString(GetMeContent.ApkInformation.NAME_COLUMN);
		versioncode = c.getInt(GetMeContent.ApkInformation.VERSION_CODE_COLUMN);
		versionname = c.getString(GetMeContent.ApkInformation.VERSION_NAME_COLUMN);
		packageName = c.getString(GetMeContent.ApkInformation.PACKAGE_NAME_COLUMN);
		md5 = c.getString(GetMeContent.ApkInformation.MD5_COLUMN);
		summary = c.getString(GetMeContent.ApkInformation.SUMMARY_COLUMN);
		imgurl = c.getString(GetMeContent.ApkInformation.IMAGE_URL_COLUMN);
		apkurl = c.getString(GetMeContent.ApkInformation.APK_URL_COLUMN);
		downloadcount = c.getInt(GetMeContent.ApkInformation.DOWNLOAD_COUNT_COLUMN);
		size = c.getInt(GetMeContent.ApkInformation.SIZE_COLUMN);
		return this;
	}

}
