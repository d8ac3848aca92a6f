/*
 * Builds the settings screen, where each of five rows starts a user-center page, a storage picker,
 * an update check or an AboutActivity page. onActivityCreated probes the storage volumes through
 * reflective StorageManager calls, stores the result in mType and shows the current download
 * location. The storage popup saves phone memory or SD card to the "storage" preference, and its
 * OK button points Utils at the matching volume path. The update check posts to the statistics
 * endpoint and, when the reply reports an update with a url, downloads the APK on a background
 * thread while one notification shows its progress.
 */
package com.obnelio.speedy.fragment;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.obnelio.speedy.R;
import com.obnelio.speedy.activity.AboutActivity;
import com.obnelio.speedy.activity.UserCenterActivity;
import com.obnelio.speedy.data.ApkInfo;
import com.obnelio.speedy.util.Common;
import com.obnelio.speedy.util.FileUtil;
import com.obnelio.speedy.util.HttpUtil;
import com.obnelio.speedy.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingFragment extends BaseFragment implements OnClickListener {

	/**
	 * One fixed id, so the start, complete and failed notifications replace a single entry instead
	 * of stacking.
	 */
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The storage types are compared with == and switch cases, never combined as bit flags.
	 */
	private static final int TYPE_NONE = 0;
	private static final int TYPE_INTERNAL = 1; //内置sd卡
	private static final int TYPE_EXTERNAL = 2; //外置sd卡
	private static final int TYPE_BOTH = 3; 	//内置sd卡和外置sd卡

	private Notification mNotification;
	private NotificationManager mNotificationManager;

	/**
	 * Stays TYPE_NONE until onActivityCreated probes the volumes, and TYPE_NONE makes the storage
	 * row show only a toast.
	 */
	private int mType = TYPE_NONE;
	private View mRootView;
	private PopupWindow mStorageDialog;
	private TextView mLocation;
	/**
	 * 0 means phone memory and 1 means SD card, the same values as the "storage" preference; it is
	 * -1 until the storage dialog is first built.
	 */
	private int mChoice = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_setting, null);
		// Used later as the anchor view for the storage popup.
		mRootView = view.findViewById(R.id.root);
		mLocation = (TextView) view.findViewById(R.id.location);

		view.findViewById(R.id.login).setOnClickListener(this);
		view.findViewById(R.id.storage).setOnClickListener(this);
		view.findViewById(R.id.update).setOnClickListener(this);
		view.findViewById(R.id.statement).setOnClickListener(this);
		view.findViewById(R.id.about).setOnClickListener(this);

		return view;
	}

	public void onClick(View v) {
		// One Intent serves every branch; the "type" extra is 0 for the statement row and 1 for
		// the about row, and both open AboutActivity.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.login:
			intent.setClass(getActivity(), UserCenterActivity.class);
			startActivity(intent);
			break;
		case R.id.storage:
			showStorageDialog();
			break;
		case R.id.update:
			checkVersion();
			break;
		case R.id.statement:
			intent.putExtra("type", 0);
			intent.setClass(getActivity(), AboutActivity.class);
			startActivity(intent);
			break;
		case R.id.about:
			intent.putExtra("type", 1);
			intent.setClass(getActivity(), AboutActivity.class);
			startActivity(intent);
			break;
		}
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// build notifications
		try {
			// Created once here and reused by downloadApp, so a download needs this method to have
			// run first.
			mNotification = new Notification();
			mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

			// check sdcard and get file folder path
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				String phoneStoragePath = Environment.getExternalStorageDirectory().getPath();
				// Provisional value; if a reflective call below throws, the catch leaves mType as
				// TYPE_EXTERNAL.
				mType = TYPE_EXTERNAL;
				StorageManager storageManager = (StorageManager) getActivity().getSystemService(Context.STORAGE_SERVICE);
				// getVolumePaths and getVolumeState are reached through reflection, so a missing
				// method or invocation error is handled by the catch below.
				String[] paths = (String[]) storageManager.getClass().getMethod("getVolumePaths").invoke(storageManager);

				if (paths != null && paths.length > 0) {
					boolean hasExternal = false;
					boolean hasInternal = false;

					// Each mounted volume counts as internal if its path equals the primary
					// external storage directory, ignoring case, and as external otherwise.
					// Example: mounted paths /storage/sdcard0 and /storage/sdcard1 with primary
					// /storage/sdcard0 set both flags, giving TYPE_BOTH.
					for (int i = 0; i < paths.length; i++) {
						String state = (String) storageManager.getClass().getMethod("getVolumeState", String.class).invoke(storageManager, paths[i]);
						if (Environment.MEDIA_MOUNTED.equals(state)) {
							if (phoneStoragePath.equalsIgnoreCase(paths[i])) {
								hasInternal = true;
							} else {
								hasExternal = true;
							}
						}
					}

					if (hasExternal && hasInternal) {
						mType = TYPE_BOTH;
					} else if (hasExternal && !hasInternal) {
						mType = TYPE_EXTERNAL;
					} else if(!hasExternal && hasInternal){
						mType = TYPE_INTERNAL;
					} else {
						mType = TYPE_NONE;
					}
				} else {
					mType = TYPE_NONE;
				}
			} else {
				mType = TYPE_NONE;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Defaults to "1" when never written. Only TYPE_BOTH reads it: "1" shows the external
		// label and any other value shows the internal one.
		String storage = FileUtil.readPreference(getActivity().getApplication(), "storage", "1");

		switch (mType) {
		case TYPE_NONE:
			mLocation.setText("");
			break;
		case TYPE_INTERNAL:
			mLocation.setText(getActivity().getString(R.string.internal_storage) + "/GETME/");
			break;
		case TYPE_EXTERNAL:
			mLocation.setText(getActivity().getString(R.string.external_storage) + "/GETME/");
			break;
		case TYPE_BOTH:
			if (storage.equals("1")) {
				mLocation.setText(getActivity().getString(R.string.external_storage) + "/GETME/");
			} else {
				mLocation.setText(getActivity().getString(R.string.internal_storage) + "/GETME/");
			}
			break;
		}

	}

	/**
	 * type is "phone" or "sd". Only volumes whose lowercased path contains "ext", "sdcard0",
	 * "sdcard1" or "sdcard2" are considered, and the first mounted one in the right role wins.
	 * Example: "sd" with paths /storage/sdcard0 (primary) and /storage/sdcard1 skips sdcard0 and
	 * sets sdcard1. If nothing matches, the Utils path is left unchanged. Reflection errors go to
	 * the caller and skip the folder creation.
	 */
	private void setStoragePath(String type) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, NoSuchMethodException{

		// check sdcard and get file folder path
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			String phoneStoragePath = Environment.getExternalStorageDirectory().getPath();
			StorageManager storageManager=(StorageManager)getActivity().getSystemService(Context.STORAGE_SERVICE);
			String[] paths = (String[]) storageManager.getClass().getMethod("getVolumePaths").invoke(storageManager);
			if (paths != null && paths.length > 0) {
				
				for (int i = 0; i < paths.length; i++) {
					if(paths[i].toLowerCase().contains("ext") || paths[i].toLowerCase().contains("sdcard0") ||
							paths[i].toLowerCase().contains("sdcard1") || paths[i].toLowerCase().contains("sdcard2")){
						String state = (String) storageManager.getClass().getMethod("getVolumeState", String.class).invoke(storageManager, paths[i]);
						if (Environment.MEDIA_MOUNTED.equals(state)) {
							if (phoneStoragePath.equalsIgnoreCase(paths[i]) && type.equals("phone")) {
								Utils.setStoragePath(phoneStoragePath);
								break;
							} else if(!phoneStoragePath.equalsIgnoreCase(paths[i]) && type.equals("sd")){
								Utils.setStoragePath(paths[i]);
								break;
							}
						}					}

				}
			} 
		}
		// Runs even when no path was set or storage is not mounted.
		Utils.createAppFolderIfNeed();
	}

	private void showStorageDialog() {
		if (mType == TYPE_NONE) {
			Utils.showToast(getActivity(),
					getActivity().getString(R.string.no_sdcard));
		} else { // create storage dialog layout and init dialog
			// Built and wired once from the mType of that moment; later calls reuse the cached
			// popup.
			if (mStorageDialog == null) {
				View dialogView = LayoutInflater.from(getActivity()).inflate(
						R.layout.storage_dialog, null);
				initStorageInfo(dialogView);
				// A full-screen popup; the true argument makes it focusable so it takes input
				// while shown.
				mStorageDialog = new PopupWindow(dialogView,
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
						true);
			}
			if (!mStorageDialog.isShowing()) {
				mStorageDialog.showAtLocation(mRootView, Gravity.CENTER, 0, 0);
			}
		}
	}

	private void initStorageInfo(View view) {
		final ImageView phoneChoice = (ImageView) view
				.findViewById(R.id.phone_choice);
		final ImageView sdcardChoice = (ImageView) view
				.findViewById(R.id.sdcard_choice);
		final View phone = view.findViewById(R.id.phone_memory);
		final View sdcard = view.findViewById(R.id.sdcard);
		final ImageView line1 = (ImageView) view.findViewById(R.id.line1);
		final ImageView line2 = (ImageView) view.findViewById(R.id.line2);
		final TextView info = (TextView) view.findViewById(R.id.info);
		final Button ok = (Button) view.findViewById(R.id.btn_ok);

		String storage = FileUtil.readPreference(getActivity().getApplication(), "storage", "1");
		// Only "0" or "1" are written to this preference here; any other non-numeric string would
		// make parseInt throw.
		mChoice = Integer.parseInt(storage);

		switch (mType) {
		// Only phone memory is available: the SD row and its divider are hidden and the choice is
		// forced to 0. Tapping the row saves 0 again.
		case TYPE_INTERNAL:
			sdcard.setVisibility(View.GONE);
			line2.setVisibility(View.GONE);
			info.setVisibility(View.VISIBLE);
			phoneChoice.setImageResource(R.drawable.radio_checked);
			mChoice = 0;
			phone.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					FileUtil.writePreference(getActivity().getApplication(), "storage", String.valueOf(0));
				}
			});
			break;
		// The mirror case: only the SD card is offered, the choice is forced to 1, and tapping the
		// row saves 1.
		case TYPE_EXTERNAL:
			mChoice = 1;
			line1.setVisibility(View.GONE);
			phone.setVisibility(View.GONE);
			info.setVisibility(View.VISIBLE);
			sdcardChoice.setImageResource(R.drawable.radio_checked);
			sdcard.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					FileUtil.writePreference(getActivity().getApplication(), "storage", String.valueOf(1));
				}
			});
			break;
		// With both volumes, each row sets mChoice, swaps the radio images and saves the choice at
		// once, so it persists even if OK is never pressed.
		case TYPE_BOTH:
			info.setVisibility(View.GONE);
			phone.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					mChoice = 0;
					phoneChoice.setImageResource(R.drawable.radio_checked);
					sdcardChoice.setImageResource(R.drawable.radio_default);
					FileUtil.writePreference(getActivity().getApplication(), "storage", String.valueOf(mChoice));
				}
			});
			sdcard.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					mChoice = 1;
					phoneChoice.setImageResource(R.drawable.radio_default);
					sdcardChoice.setImageResource(R.drawable.radio_checked);
					FileUtil.writePreference(getActivity().getApplication(), "storage", String.valueOf(mChoice));
				}
			});
			// The starting radio state comes from the preference: 0 checks phone, and any other
			// value checks the SD card.
			if (mChoice == 0) {
				phoneChoice.setImageResource(R.drawable.radio_checked);
				sdcardChoice.setImageResource(R.drawable.radio_default);
			} else {
				phoneChoice.setImageResource(R.drawable.radio_default);
				sdcardChoice.setImageResource(R.drawable.radio_checked);
			}
			break;
		default:
			break;
		}
		// OK applies the current mChoice: it updates the label and then the Utils path. A value
		// other than 0 or 1 only dismisses. Reflection failures are printed after the label has
		// already changed.
		ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mStorageDialog.dismiss();
				if (mChoice == 0) {
					mLocation.setText(getActivity().getString(R.string.internal_storage) + "/GETME/");
					try {
						setStoragePath("phone");
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					}
				} else if (mChoice == 1) {
					mLocation.setText(getActivity().getString(R.string.external_storage) + "/GETME/");
					try {
						setStoragePath("sd");
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	private void checkVersion() {
		// The progress dialog is hidden in both response callbacks.
		showDialog(getActivity().getString(R.string.check_update));
		// check new versions message
		try {
			HttpUtil.post(getActivity(), HttpUtil.URL_STATISTICS, Utils.createStatisticsEntity(getActivity(), 4, 0), "application/json", new JsonHttpResponseHandler() {
				// An "OK" status with isupdate > 0 and a url downloads. A missing or non-positive
				// isupdate shows the latest-version toast. An update with no url shows nothing. A
				// status other than "OK" is shown as the toast text itself.
				public void onSuccess(final int statusCode, final Header[] headers, final JSONObject response) {
					try {
						String status = response.getString("status");
						if ("OK".equals(status)) {
							if (response.has("isupdate") && response.getInt("isupdate") > 0) {
								if (response.has("url")) {
									downloadNewVersion(response.getString("url"));
								}
							} else { // do not need update.
								Utils.showToast(getActivity(), getActivity().getString(R.string.latest_version));
							}
						} else {
							Utils.showToast(getActivity(), status);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Outside the try, so the dialog is hidden even when parsing throws a
					// JSONException, for example when "status" is missing.
					hideDialog();
				}

				@Override
				public void onFailure(final int statusCode, final Header[] headers, final Throwable throwable, final JSONObject errorResponse) {
					Utils.showToast(getActivity(), getActivity().getString(R.string.update_failed));
					hideDialog();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The file is saved as Common.NEW_VERSION_NAME plus ".apk" in Utils.getApkDir().
	 */
	private void downloadNewVersion(String url) {
		ApkInfo apkInfo = new ApkInfo();
		apkInfo.apkurl = url;
		apkInfo.name = Common.NEW_VERSION_NAME;
		downloadApp(apkInfo);
	}

	private void downloadApp(final ApkInfo apkInfo) {
		// An empty url or a scheme other than http/https is rejected with a toast before any
		// notification is posted.
		if(TextUtils.isEmpty(apkInfo.apkurl) || !(apkInfo.apkurl.startsWith("http://") || apkInfo.apkurl.startsWith("https://"))){
			Utils.showToast(getActivity(), getActivity().getString(R.string.app_download_url_error));
			return;
		}
		Utils.showToast(getActivity(), getActivity().getString(R.string.download_latest_version));
		mNotification.icon = R.drawable.ic_launcher; // icon from resources
		mNotification.tickerText = apkInfo.name; // notification content description
		// FLAG_AUTO_CANCEL removes the notification when the user taps it.
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotification.setLatestEventInfo(getActivity(), apkInfo.name,
				getActivity().getString(R.string.apk_downloading), null);
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
		// The download may outlive this tab, whose getActivity() is then null.
		final Context context = getActivity();

		// Network and file I/O block, so they run on a plain background thread, which also posts
		// the later updates to the shared notification.
		new Thread(new Runnable() {
			public void run() {
				try {  // download app file to sdcard
					URL url = new URL(apkInfo.apkurl);
					URLConnection con = url.openConnection();
					InputStream is = con.getInputStream();
					byte[] buf = new byte[Common.BUFFER_SIZE];
					// FileOutputStream truncates an existing file of the same name, so an older
					// download is overwritten.
					FileOutputStream fos = new FileOutputStream(new File(Utils.getApkDir() + apkInfo.name + ".apk"));
					int len = 0;
					// read returns -1 at end of stream, and writing only len bytes keeps a short
					// final chunk from adding stale buffer bytes.
					while ((len = is.read(buf)) != -1) {
						fos.write(buf, 0, len);
					}

					fos.close();
					is.close();
					// Sent only after both streams are closed, so receivers get a finished file.
					context.sendBroadcast(new Intent(HttpUtil.ACTION_NEW_VERSION_DOWNLOAD_COMPLETE));

					mNotification.setLatestEventInfo(context,
							apkInfo.name, context.getString(R.string.apk_download_complete), null);
					mNotificationManager.notify(NOTIFICATION_ID, mNotification);

				} catch (final Exception e) {
					mNotification.setLatestEventInfo(context,
							apkInfo.name, context.getString(R.string.apk_download_failed), null);
					mNotificationManager.notify(NOTIFICATION_ID, mNotification);
				}
			}
		}).start();
	}
}
