/*
 * Holds one file entry whose persisted fields map to the history table through toContentValues and
 * restore. isDirectory and isSelected are never stored, and id is read back but not written.
 */
package com.obnelio.speedy.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.obnelio.speedy.db.GetMeContent;

import java.io.Serializable;

public class FileData extends BaseData implements Serializable {
	public boolean isDirectory;
	public String name;
	public String path;

	// 文件的大小
	public long size;

	// 图标文件路径
	public String icon_path;

	// 音乐或视频的时长
	public long duration;

	// 当前传输文件的大小
	public long current_size;

	// 文件传输的状态
	public int status;

	// 发送或者接收时间
	public long time;

	// 发送者
	public String sender;
	public String receiver;

	// 发送的文件类型
	public String type;

	// 发送的文件标识
	public int flag;
	public int avatar;
	public String thumbnail;

	public long id;
	public boolean isSelected;

	/**
	 * Binds new objects to the history table URI so save() inserts there.
	 */
	public FileData() {
		mBaseUri = GetMeContent.History.CONTENT_URI;
	}

	@Override
	public ContentValues toContentValues() {
		// Leaves out id so the table's autoincrement key assigns one on insert; save then returns
		// the table URI with that new id appended.
		ContentValues values = new ContentValues();
		values.put(GetMeContent.History.NAME, name);
		values.put(GetMeContent.History.PATH, path);
		values.put(GetMeContent.History.SIZE, size);
		values.put(GetMeContent.History.ICON_PATH, icon_path);
		values.put(GetMeContent.History.DURATION, duration);
		values.put(GetMeContent.History.CURRENT_SIZE, current_size);
		values.put(GetMeContent.History.STATUS, status);
		values.put(GetMeContent.History.TIME, time);
		values.put(GetMeContent.History.SENDER, sender);
		values.put(GetMeContent.History.RECEIVER, receiver);
		values.put(GetMeContent.History.TYPE, type);
		values.put(GetMeContent.History.FLAG, flag);
		values.put(GetMeContent.History.AVATAR, avatar);
		values.put(GetMeContent.History.THUMBNAIL, thumbnail);
		return values;
	}

	@Override
	public FileData restore(Cursor c) {
		// Reads by fixed indices that mirror History.CONTENT_PROJECTION, so the cursor must come
		// from a query with that projection in that order. The URI is set again so the restored
		// object can be saved.
		mBaseUri = GetMeContent.History.CONTENT_URI;
		id = c.getLong(GetMeContent.History.ID_COLUMN);
		name = c.getString(GetMeContent.History.NAME_COLUMN);
		path = c.getString(GetMeContent.History.PATH_COLUMN);
		size = c.getLong(GetMeContent.History.SIZE_COLUMN);
		icon_path = c.getString(GetMeContent.History.ICON_PATH_COLUMN);
		duration = c.getLong(GetMeContent.History.DURATION_COLUMN);
		current_size = c.getLong(GetMeContent.History.CURRENT_SIZE_COLUMN);
		status = c.getInt(GetMeContent.History.STATUS_COLUMN);
		time = c.getLong(GetMeContent.History.TIME_COLUMN);
		sender = c.getString(GetMeContent.History.SENDER_COLUMN);
		receiver = c.getString(GetMeContent.History.RECEIVER_COLUMN);
		type = c.getString(GetMeContent.History.TYPE_COLUMN);
		flag = c.getInt(GetMeContent.History.FLAG_COLUMN);
		avatar = c.getInt(GetMeContent.History.AVATAR_COLUMN);
		thumbnail = c.getString(GetMeContent.History.THUMBNAIL_COLUMN);
		return this;
	}
}
