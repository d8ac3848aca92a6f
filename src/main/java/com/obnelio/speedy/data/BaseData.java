/*
 * Base for rows stored through the content provider: a subclass sets mBaseUri and builds its
 * values, and save inserts them at that URI.
 */
package com.obnelio.speedy.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public abstract class BaseData {

	public transient Uri mBaseUri;

	public Uri save(Context cx) {
		return cx.getContentResolver().insert(mBaseUri, toContentValues());
	}

	public abstract ContentValues toContentValues();

	public abstract <T extends BaseData> T restore(Cursor c);
}
