/*
 * Reacts to two broadcasts. A finished download posts a statistics entity to a remote endpoint. A
 * finished new-version download moves the new file onto the Common.APK_NAME path in the apk
 * directory and opens the package installer on it.
 */
package com.obnelio.speedy.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.obnelio.speedy.util.Common;
import com.obnelio.speedy.util.HttpUtil;
import com.obnelio.speedy.util.Utils;

import java.io.File;

import org.apache.http.Header;
import org.json.JSONObject;

public class DownloadBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action is ignored.
		if (HttpUtil.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction()))
			submitDownloadInfo(context);
		else if (HttpUtil.ACTION_NEW_VERSION_DOWNLOAD_COMPLETE.equals(intent.getAction()))
			installApk(context);
	}

	private void submitDownloadInfo(Context context) {
		try {
			// The post goes through HttpUtil with a JSON handler whose callbacks just defer to the
			// base class; an exception while building or sending is printed and swallowed.
			HttpUtil.post(context, "http://stats.example:8280/getme/heartbeat.do", Utils.createStatisticsEntity(context, 3, Common.DOWNLOAD_SUCCESS), "application/json",
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							super.onSuccess(statusCode, headers, response);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable, errorResponse);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void installApk(Context context) {
		// The old file is removed first so the new file can be renamed onto its name.
		File oldFile = new File(Utils.getApkDir() + Common.APK_NAME);
		if (oldFile.exists()) {
			oldFile.delete();
		}
		File newFile = new File(Utils.getApkDir() + Common.NEW_VERSION_NAME + ".apk");
		if (newFile.exists()) {
			// The installer starts only if the rename succeeds; FLAG_ACTIVITY_NEW_TASK is needed
			// because a receiver's context has no activity task.
			if (newFile.renameTo(oldFile)) {
				Intent installApkIntent = new Intent(Intent.ACTION_VIEW);
				installApkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				installApkIntent.setDataAndType(Uri.fromFile(oldFile), "application/vnd.android.package-archive");
				context.startActivity(installApkIntent);
			}
		}
	}
}
