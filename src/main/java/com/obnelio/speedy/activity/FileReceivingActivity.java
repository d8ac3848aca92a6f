/*
 * Receives files over a Wi-Fi hotspot. onCreate starts the hotspot and a 90-second timer, a
 * successful hotspot start creates the listening server, and the server's callbacks are posted as
 * event codes to MyHandler. MyHandler was created in onCreate, so it applies UI changes on the
 * main thread: it shows the popup file list, refreshes it, and enables its OK button. The timer
 * closes the screen if no sender identifies itself in time. onDestroy stops the timer, saves
 * history only if mSendDone was set, and shuts down the hotspot and server.
 */
package com.obnelio.speedy.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnelio.speedy.R;
import com.obnelio.speedy.adapter.FileTransferAdapter;
import com.obnelio.speedy.data.FileData;
import com.obnelio.speedy.server.WifiApServer;
import com.obnelio.speedy.server.WifiApServer.ServerMessageListener;
import com.obnelio.speedy.util.Common;
import com.obnelio.speedy.util.Configs;
import com.obnelio.speedy.util.DatabaseUtil;
import com.obnelio.speedy.util.Utils;
import com.obnelio.speedy.view.SearchView;
import com.obnelio.speedy.wifi.WifiApManager;
import com.obnelio.speedy.wifi.WifiApManager.OnCreateApListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FileReceivingActivity extends Activity implements OnClickListener, OnCreateApListener {

	/**
	 * onCreateAp forwards its status unchanged as the message code, so the first three values
	 * double as the hotspot status codes 0, 1 and 2.
	 */
	private static final int EVENT_AP_CREATING = 0x00;
	private static final int EVENT_AP_CREATE_SUCCESS = 0x01;
	private static final int EVENT_AP_CREATE_FAILED = 0x02;
	private static final int EVENT_SHOW_RECEIVING_DIALOG = 0x03;
	private static final int EVENT_READ_FILE_SUCCESS = 0x04;
	private static final int EVENT_READ_FILE_FAILED = 0x05;
	private static final int EVENT_READ_FILE_SIZE = 0x06;
	private static final int EVENT_READ_FILE_CANCEL = 0x07;
	private static final int EVENT_READ_FILE_THUMBNAIL = 0x08;
	private static final int EVENT_RECEIVE_FILE_DONE = 0x09;
    private static final int EVENT_STORAGE_NOT_ENOUGH = 0x0a;

	private MyHandler mMyHandler;
	private WifiApManager mManager;
	private SearchView mSearchView;
	private String mSender;
	private int mSenderIconId;
	private FileTransferAdapter mAdapter;
	private PopupWindow mReceivingDialog;
	private List<FileData> mFiles;
	private ListView mListView;
	private Button mOk;
	private boolean mSendDone;
	private RelativeLayout mFriendsArea;
	private RelativeLayout mCancelArea;
	private RelativeLayout mRoot;
	private Timer mTimer;
	private ScanTimerTask mTimerTask;

	private WifiApServer mWifiApServer;

	/**
	 * Avatar table indexed by a head id; parseHeadIconIndex keeps a sender's index inside its 0 to
	 * 6 range.
	 */
	private static final int[] HEAD_ICON_ID = { R.drawable.tx, R.drawable.head_03, R.drawable.head_05,
			R.drawable.head_07, R.drawable.head_12, R.drawable.head_13, R.drawable.head_14 };
	
	/**
	 * Built with the activity on the main thread, so the timer thread can post here to show a
	 * toast, which a Timer thread cannot do itself.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Utils.showToast(FileReceivingActivity.this, getString(R.string.no_friends));
		}
	};
	
	/**
	 * Runs once on the Timer thread; if handleSenderInfo has not filled mSender by then, it
	 * reports that no friend was found and closes the activity.
	 */
	private class ScanTimerTask extends TimerTask {
		
		@Override
		public void run() {
			if(TextUtils.isEmpty(mSender)) {
				mHandler.sendEmptyMessage(0);
				finish();
			}
		}
		
	}
	
	private void startScanTimer() {
		// The true argument makes the timer a daemon thread, so it does not keep the process alive
		// on its own.
		mTimer = new Timer(true);
		mTimerTask = new ScanTimerTask();
		// One-shot delay of 90000 ms, which is 90 seconds.
		mTimer.schedule(mTimerTask, 90000);
	}
	
	/**
	 * Nulls both fields after cancelling, so a second call does nothing; it is called from
	 * handleSenderInfo and from onDestroy.
	 */
	private void stopScanTimer() {
		if(mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
		
		if(mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_sender);
		mSearchView = (SearchView) findViewById(R.id.search_view);
		mSearchView.setWillNotDraw(false);
		mFriendsArea = (RelativeLayout) this.findViewById(R.id.friends_area);
		mCancelArea = (RelativeLayout) this.findViewById(R.id.cancel_bar);
		mRoot = (RelativeLayout) this.findViewById(R.id.root);

		this.findViewById(R.id.cancel).setOnClickListener(this);

		mFiles = new ArrayList<FileData>();
		mMyHandler = new MyHandler();
		// The listener is registered before createWifiAp so that any status reported during
		// creation reaches onCreateAp.
		mManager = WifiApManager.getInstance();
		mManager.setOnCreateApListener(this);
		mManager.createWifiAp(Utils.getApName(this), null);
		startScanTimer();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cancel) {
			mSearchView.setSearching(false);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Once receiving has ended, back leaves; while the popup is up and unfinished it asks
		// first; before the popup exists, back leaves at once.
		if(mSendDone) {
			super.onBackPressed();
		}else {
			if(mReceivingDialog != null && mReceivingDialog.isShowing()) {
				showInterruptDialog();
			}else {
				super.onBackPressed();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		stopScanTimer();
		
		// mSendDone is set only through enableButton, so history is written only after a finished
		// or cancelled transfer that had a popup.
		if(mSendDone) {
			saveRecord();
		}
		
		mManager.closeWifiAp();
		if (mWifiApServer != null) {
			mWifiApServer.stopListener();
			mWifiApServer.closeConnection();
		}
		
		if(mReceivingDialog != null && mReceivingDialog.isShowing()) {
			mReceivingDialog.dismiss();
			mReceivingDialog = null;
		}
	}

	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EVENT_AP_CREATING:
				Utils.showToast(FileReceivingActivity.this, getString(R.string.ap_launching));
				break;

			case EVENT_AP_CREATE_SUCCESS:
				initWifiApServer();
				Utils.showToast(FileReceivingActivity.this, getString(R.string.ap_launch_success));
				break;

			case EVENT_AP_CREATE_FAILED:
				Utils.showToast(FileReceivingActivity.this, getString(R.string.ap_launch_failed));
				break;

			case EVENT_SHOW_RECEIVING_DIALOG:
				showReceivingDialog();
				break;

			case EVENT_READ_FILE_SUCCESS:
				if(mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;

			case EVENT_READ_FILE_FAILED:
				if(mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;

			case EVENT_READ_FILE_SIZE:
				if(mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;

			case EVENT_READ_FILE_CANCEL:
				// Only files still at STATUS_NONE become failed; files that already succeeded or
				// failed keep their status. The OK button is then enabled so the user can leave.
				for (int i = 0; i < mFiles.size(); i++) {
					FileData data = mFiles.get(i);
					if (data.status == Common.STATUS_NONE) {
						data.status = Common.STATUS_FAILED;
					}
				}
				if(mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				enableButton();
				break;

			case EVENT_READ_FILE_THUMBNAIL:
				if(mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				break;

			case EVENT_RECEIVE_FILE_DONE:
				enableButton();
				break;

            case EVENT_STORAGE_NOT_ENOUGH:
                // Every file is marked failed, whatever its status. The activity then closes
                // without calling enableButton, so mSendDone is not changed here.
                for(FileData data : mFiles) {
                    data.status = Common.STATUS_FAILED;
                }
                Utils.showToast(FileReceivingActivity.this, getString(R.string.storage_not_enough));
                FileReceivingActivity.this.finish();
                break;

			default:
				break;
			}
		}
	}

	private void sendMessage(int what) {
		mMyHandler.sendEmptyMessage(what);
	}

	/**
	 * Parses the icon part of the sender info. For example, "3" gives 3 and " 2 " gives 2 after
	 * trimming. Both "7" (not below the table length of 7) and "x" fall back to 0, as does null.
	 */
	private static int parseHeadIconIndex(String value) {
		if (value == null) {
			return 0;
		}
		try {
			int index = Integer.parseInt(value.trim());
			if (index >= 0 && index < HEAD_ICON_ID.length) {
				return index;
			}
		} catch (NumberFormatException e) {
			// fall through to the default icon
		}
		return 0;
	}

	/**
	 * Hides the search area and cancel bar, then builds the popup on first use only and shows it
	 * if hidden. The adapter gets the list handleSendFiles just stored, so later status changes on
	 * those FileData objects appear after notifyDataSetChanged.
	 */
	private void showReceivingDialog() {
		mSearchView.setSearching(false);
		mFriendsArea.setVisibility(View.GONE);
		mCancelArea.setVisibility(View.GONE);
		
		if (mReceivingDialog == null) {
			View dialogContent = LayoutInflater.from(FileReceivingActivity.this).inflate(R.layout.receiving_dialog,
					null);
			initReceivingInfo(dialogContent);			

			mListView = (ListView) dialogContent.findViewById(R.id.listview);
			mAdapter = new FileTransferAdapter(FileReceivingActivity.this, mFiles);
			mListView.setAdapter(mAdapter);

			mReceivingDialog = new PopupWindow(dialogContent, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}
		if (!mReceivingDialog.isShowing()) {
			mReceivingDialog.showAtLocation(mRoot, Gravity.CENTER, 10, 10);
		}
	}

	/**
	 * Fills the popup header from mSender and mSenderIconId. If no sender info arrived, the name
	 * stays null and icon 0 is used.
	 */
	private void initReceivingInfo(View dialog) {
		TextView senderName = (TextView) dialog.findViewById(R.id.name_1);
		senderName.setText(mSender);
		
		TextView receiverName = (TextView) dialog.findViewById(R.id.name_2);
		receiverName.setText("Me");
		
		TextView time = (TextView) dialog.findViewById(R.id.time);
		time.setText(new SimpleDateFormat("MM-dd").format(new Date()));
		
		TextView sendOrReceive = (TextView) dialog.findViewById(R.id.send_or_receive);
		sendOrReceive.setText(getString(R.string.text_from) + mSender);
		
		ImageView arrow = (ImageView) dialog.findViewById(R.id.arrow);
		arrow.setImageResource(R.drawable.arrowright);
		
		ImageView senderIcon = (ImageView) dialog.findViewById(R.id.icon_1);
		senderIcon.setImageResource(HEAD_ICON_ID[mSenderIconId]);
		
		ImageView receiverIcon = (ImageView) dialog.findViewById(R.id.icon_2);
		receiverIcon.setImageResource(HEAD_ICON_ID[Configs.getHeadId(this)]);
		
		// OK starts disabled and grey until enableButton runs; pressing it closes the popup and
		// the activity.
		mOk = (Button) dialog.findViewById(R.id.btn_ok);
		mOk.setEnabled(false);
		mOk.setBackgroundResource(android.R.color.darker_gray);
		mOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mReceivingDialog != null) {
					mReceivingDialog.dismiss();
				}
				finish();
			}
		});
	}
	
	/**
	 * Does nothing until the popup has built mOk. Setting mSendDone here changes both
	 * onBackPressed and onDestroy.
	 */
	private void enableButton() {
		if(mOk != null) {
			mSendDone = true;
			mOk.setEnabled(true);
			mOk.setBackgroundColor(Color.parseColor("#FFD700"));
		}
	}
	
	/**
	 * Stamps each file with the current time, the sender name, the avatar index, this device's
	 * nickname and the receive flag before storing it.
	 */
	private void saveReceiveRecord(FileData data) {
		data.time = System.currentTimeMillis();
		data.sender = mSender;
		data.avatar = mSenderIconId;
		data.receiver = Configs.getNickname(this);
		data.flag = Common.FLAG_RECEIVE;
		DatabaseUtil.getInstance().saveHistory(data);
	}
	
	private void saveRecord() {
		for(FileData data : mFiles) {
			saveReceiveRecord(data);
		}
	}

	/**
	 * The status is passed on as the message code, matched against EVENT_AP_CREATING through
	 * EVENT_AP_CREATE_FAILED.
	 */
	@Override
	public void onCreateAp(int status) {
		sendMessage(status);
	}

	/**
	 * The server is created only once, even if a success status arrives again. Every callback is
	 * turned into an event code so MyHandler can do the UI work.
	 */
	private void initWifiApServer() {
		if (mWifiApServer == null) {
			mWifiApServer = new WifiApServer(FileReceivingActivity.this, Common.AP_PORT, new ServerMessageListener() {

				@Override
				public void handleMessage(String message) {
					// READY_ACCEPT is accepted without any action; only RECEIVE_FILE_DONE enables
					// the OK button.
					if (WifiApServer.READY_ACCEPT.equals(message)) {

					} else if (WifiApServer.RECEIVE_FILE_DONE.equals(message)) {
						sendMessage(EVENT_RECEIVE_FILE_DONE);
					}
				}

				@Override
				public void handleReadFileStart() {

				}

				@Override
				public void handleReadFileSize() {
					sendMessage(EVENT_READ_FILE_SIZE);
				}

				@Override
				public void handleReadFileSuccess() {
					sendMessage(EVENT_READ_FILE_SUCCESS);
				}

				@Override
				public void handleReadFileFailed() {
					sendMessage(EVENT_READ_FILE_FAILED);
				}

				@Override
				public void handleErrorMessage(int errorType, int connSeq) {
					// Only the cancel error type is acted on; other error types are ignored.
					if (errorType == WifiApServer.ERROR_TYPE_CANCEL) {
						sendMessage(EVENT_READ_FILE_CANCEL);
					}
				}

				@Override
				public void handleSenderInfo(String senderInfo) {
					// An empty info string is ignored and the timer keeps running. Otherwise the
					// timer stops and the text is split on underscores: "abc_3" gives name "abc"
					// and icon 3, "abc" gives icon 0, and "a_b_2" gives name "a" and icon 0, since
					// "b" does not parse.
					if (!TextUtils.isEmpty(senderInfo)) {
						stopScanTimer();
						// sender info has the form "<name>_<icon index>"
						String[] infos = senderInfo.split("_");
						mSender = infos.length > 0 ? infos[0] : "";
						mSenderIconId = parseHeadIconIndex(infos.length > 1 ? infos[1] : null);
					}
				}

				@Override
				public void handleSendFiles(List<FileData> files) {
					// Replaces the list rather than adding to it, and clears each file's thumbnail
					// to an empty string. The popup is requested even when the list is null or
					// empty.
					mFiles = files;
					if(mFiles != null && !mFiles.isEmpty()) {
						for(FileData data : files) {
							data.thumbnail = "";
						}
					}
					sendMessage(EVENT_SHOW_RECEIVING_DIALOG);
				}

				@Override
				public void handleSendThumbnail() {
					sendMessage(EVENT_READ_FILE_THUMBNAIL);
				}

                @Override
                public void handleStorageNotEnough() {
                    sendMessage(EVENT_STORAGE_NOT_ENOUGH);
                }


            });
			mWifiApServer.beginListenandAcceptMsg();
		}
	}
	
	/**
	 * Asks whether to abandon the transfer. OK closes the activity, Cancel only dismisses the
	 * dialog, and setCancelable(false) means back cannot dismiss it.
	 */
	private void showInterruptDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage(getString(R.string.receive_interrupt));
		builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		
		builder.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		
		builder.setCancelable(false);
		
		builder.create().show();
	}
}
