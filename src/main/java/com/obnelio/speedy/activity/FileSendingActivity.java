/*
 * Finds receivers by Wi-Fi scan and sends the files from the "files" intent extra to the one the
 * user taps. Matching SSIDs become up to five tappable views; a tap connects to that access point,
 * a good connection creates a WifiApClient, and its init message opens a popup file list and
 * starts sending. Client callbacks become event codes handled by MyHandler on the main looper,
 * which refreshes the list and finally enables OK. While no receiver appears, a one-shot 10-second
 * timer re-arms itself through mHandler and gives up after ten rounds. Finished sends are written
 * to history in onDestroy.
 */
package com.obnelio.speedy.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.obnelio.speedy.R;
import com.obnelio.speedy.adapter.FileTransferAdapter;
import com.obnelio.speedy.client.WifiApClient;
import com.obnelio.speedy.data.FileData;
import com.obnelio.speedy.util.Common;
import com.obnelio.speedy.util.Configs;
import com.obnelio.speedy.util.DatabaseUtil;
import com.obnelio.speedy.util.FileUtil;
import com.obnelio.speedy.util.Utils;
import com.obnelio.speedy.view.SearchView;
import com.obnelio.speedy.wifi.WifiApManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FileSendingActivity extends Activity implements View.OnClickListener, WifiApManager.WifiBroadCastOperator {

    /**
     * Avatar drawables indexed by head id: the local user's from Configs and the receiver's parsed
     * from its SSID, which setReceiverInfo keeps within 0 to 6.
     */
    private static final int[] HEAD_ICON_ID = {R.drawable.tx, R.drawable.head_03, R.drawable.head_05,
            R.drawable.head_07, R.drawable.head_12, R.drawable.head_13, R.drawable.head_14};
    
    /**
     * Message codes for MyHandler, each one more than the previous, so they run 0 to 7 and stay
     * distinct for its switch.
     */
    private static final int EVENT_CONNECTING = 0;
    private static final int EVENT_CONNECT_FAILED = 1;
    private static final int EVENT_SHOW_SENDING_DIALOG = (EVENT_CONNECT_FAILED + 1);
    private static final int EVENT_SEND_FILE_SUCCESS = (EVENT_SHOW_SENDING_DIALOG + 1);
    private static final int EVENT_SEND_FILE_FAILED = (EVENT_SEND_FILE_SUCCESS + 1);
    private static final int EVENT_SEND_FILE_SIZE = (EVENT_SEND_FILE_FAILED + 1);
    private static final int EVENT_SEND_FILE_CANCEL = (EVENT_SEND_FILE_SIZE + 1);
    private static final int EVENT_SEND_FILE_DONE = (EVENT_SEND_FILE_CANCEL + 1);
    
    private SearchView mSearchView;
    private RelativeLayout mFriendsArea;
    private RelativeLayout mRoot;
    private RelativeLayout mCancelArea;

    private Timer mTimer;
    private ScanTimerTask mTimerTask;
    /**
     * Number of 10-second rounds that ended with no receiver found; at 10 the search is abandoned.
     */
    private int mSearchCount;
    /**
     * Created on the main thread during construction, so it is bound to the main looper, and
     * ScanTimerTask posts here from the timer thread. Below ten empty rounds it restarts the
     * one-shot timer and asks for a fresh scan; at ten it only shows the no-friends toast, because
     * the task itself finishes the activity.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (mSearchCount >= 10) {
                Utils.showToast(FileSendingActivity.this, getString(R.string.no_friends));
            } else {
                stopScanTimer();
                startScanTimer();
                mManager.scanWifiAp();
            }
        }
    };

    private WifiApManager mManager;
    private MyHandler mMyHandler;
    private List<FileData> mFiles;

    /**
     * Name and avatar index of the receiver most recently parsed by setReceiverInfo; shared by
     * every receiver view, so a click reparses its own SSID before using them.
     */
    private String mReceiver;
    private int mReceiverIconId;
    /**
     * SSIDs already seen, in discovery order; its size picks each new view's position.
     */
    private ArrayList<String> mReceivers;
    /**
     * SSID chosen for connection, handed to deleteMoreWifiConfiguration on destroy; stays null if
     * no receiver was tapped.
     */
    private String mCurrentSsid;

    private WifiApClient mWifiApClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_transfer_activity);
        // Client callbacks are delivered on the main looper so MyHandler can touch views.
        mMyHandler = new MyHandler(FileSendingActivity.this, getMainLooper());
        // The operator is set before the first scan is requested, so scan results have somewhere
        // to go.
        mManager = WifiApManager.getInstance();
        mManager.setWifiBroadCastOperator(this);
        mManager.scanWifiAp();
        
        mSearchView = (SearchView) findViewById(R.id.search_view);
        mSearchView.setWillNotDraw(false);
        mFriendsArea = (RelativeLayout) findViewById(R.id.friends_area);
        mCancelArea = (RelativeLayout) findViewById(R.id.cancel_bar);
        mRoot = (RelativeLayout) findViewById(R.id.root);
        findViewById(R.id.cancel).setOnClickListener(this);

        // Unchecked cast of the "files" extra; the same FileData objects back the popup list and
        // have their status rewritten on cancel.
        mFiles = (List<FileData>) getIntent().getSerializableExtra("files");
        // Starts the first 10-second no-receiver check.
        startScanTimer();
    }

    /**
     * Daemon Timer that runs a single ScanTimerTask after 10 seconds; it does not repeat, and
     * mHandler stops the old timer and calls this again after each empty round.
     */
    private void startScanTimer() {
        mTimer = new Timer(true);
        mTimerTask = new ScanTimerTask();
        mTimer.schedule(mTimerTask, 10000); // wait 10 seconds
    }

    /**
     * Cancels and drops both task and timer; a second call finds them null and does nothing.
     */
    private void stopScanTimer() {
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Cancel during the search stops the radar drawing and leaves; onDestroy does the cleanup.
        if (v.getId() == R.id.cancel) {
            mSearchView.setSearching(false);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // After the send has ended, or when no send popup is up, Back behaves normally; during a
        // send it asks for confirmation first.
        if (mSendDone) {
            super.onBackPressed();
        } else {
            if (mSendingDialog != null && mSendingDialog.isShowing()) {
                showInterruptDialog();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // History rows are written only when mSendDone is set, which enableButton does both on
        // completion and on cancel.
        if (mSendDone) {
            saveRecord();
        }
        // The client exists only if a connection succeeded.
        if (mWifiApClient != null) {
            mWifiApClient.stopAcceptMessage();
            mWifiApClient.closeConnection();
        }
        mManager.unRegisterWifiScanBroadCast();
        mManager.unRegisterWifiConnectBroadCast();
        mManager.unRegisterWifiStateBroadCast();
        mManager.deleteMoreWifiConfiguration(mCurrentSsid);
        stopScanTimer();
        if (mSendingDialog != null && mSendingDialog.isShowing()) {
            mSendingDialog.dismiss();
            mSendingDialog = null;
        }
    }

    /**
     * Posts to MyHandler so callbacks from any thread reach the UI on the main looper.
     */
    private void sendMessage(int event) {
        mMyHandler.sendEmptyMessage(event);
    }

    /**
     * Marks the send as finished, which changes Back handling and triggers history saving in
     * onDestroy, and makes the OK button usable and gold-colored.
     */
    private void enableButton() {
        mSendDone = true;
        mOk.setEnabled(true);
        mOk.setBackgroundColor(Color.parseColor("#FFD700"));
    }

    private FileTransferAdapter mAdapter;
    private PopupWindow mSendingDialog;
    private boolean mSendDone;
    /**
     * Swaps the search screen for the send popup: search drawing stops, the receiver and cancel
     * areas are hidden, and the popup and its adapter over mFiles are built on the first call
     * only, so mAdapter exists before MyHandler's progress events call notifyDataSetChanged.
     */
    private void showSendingDialog() {
        mSearchView.setSearching(false);
        mFriendsArea.setVisibility(View.GONE);
        mCancelArea.setVisibility(View.GONE);
        if (mSendingDialog == null) {
            View view = LayoutInflater.from(FileSendingActivity.this).inflate(R.layout.sending_dialog, null);
            initSendingInfo(view);
            mListView = (ListView) view.findViewById(R.id.listview);
            mAdapter = new FileTransferAdapter(FileSendingActivity.this, mFiles);
            mListView.setAdapter(mAdapter);
            mSendingDialog = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        // Avoids showing the same popup twice if the init message arrives again.
        if (!mSendingDialog.isShowing()) {
            mSendingDialog.showAtLocation(mRoot, Gravity.CENTER, 10, 10);
        }
    }

    /**
     * Fills the popup header with both parties, today's month and day, and both avatars, and sets
     * up OK, which stays disabled and grey until enableButton.
     */
    private void initSendingInfo(View view) {
        TextView name1 = (TextView) view.findViewById(R.id.name_1);
        name1.setText("Me");
        
        TextView name2 = (TextView) view.findViewById(R.id.name_2);
        name2.setText(mReceiver);

        TextView time = (TextView) view.findViewById(R.id.time);
        time.setText(new SimpleDateFormat("MM-dd").format(new Date()));

        TextView sendOrReceive = (TextView) view.findViewById(R.id.send_or_receive);
        sendOrReceive.setText(getString(R.string.text_send_to) + mReceiver);

        ImageView icon1 = (ImageView) view.findViewById(R.id.icon_1);
        icon1.setImageResource(HEAD_ICON_ID[Configs.getHeadId(this)]);
        
        ImageView icon2 = (ImageView) view.findViewById(R.id.icon_2);
        icon2.setImageResource(HEAD_ICON_ID[mReceiverIconId]);

        mOk = (Button) view.findViewById(R.id.btn_ok);
        mOk.setEnabled(false);
        mOk.setBackgroundResource(android.R.color.darker_gray);
        // OK closes the popup and returns RESULT_OK to the caller.
        mOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSendingDialog != null) {
                    mSendingDialog.dismiss();
                }
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * Stamps one file with the current time, the local nickname, the receiver's name and avatar,
     * and the send flag before handing it to the database helper.
     */
    private void saveSendRecord(FileData data) {
        data.time = System.currentTimeMillis();
        data.sender = Configs.getNickname(this);
        data.receiver = mReceiver;
        data.avatar = mReceiverIconId;
        data.flag = Common.FLAG_SEND;
        DatabaseUtil.getInstance().saveHistory(data);
    }

    /**
     * Records every file in mFiles, whatever its status.
     */
    private void saveRecord() {
        for (FileData file : mFiles) {
            saveSendRecord(file);
        }
    }

    /**
     * Built once per activity; later successful connection callbacks find it non-null and skip.
     * The host comes from the "ap_host" preference, falling back to Common.AP_HOST_NAME, on
     * Common.AP_PORT.
     */
    private void initWifiApClient() {
        if (mWifiApClient == null) {
            mWifiApClient = new WifiApClient(this, FileUtil.readPreference(this, "ap_host", Common.AP_HOST_NAME), Common.AP_PORT, new WifiApClient.ClientMessageListener() {
                @Override
                public void handleErrorMessage(int code, int type) {
                    // Only an error code equal to WifiApClient.ERROR_TYPE_CANCEL is acted on;
                    // other errors are ignored here.
                    if (code == WifiApClient.ERROR_TYPE_CANCEL) {
                        sendMessage(EVENT_SEND_FILE_CANCEL);
                    }
                }

                @Override
                public void handleMessage(String message) {
                    // CLIENT_INIT_DONE opens the popup and starts the send; SEND_FILE_DONE marks
                    // completion.
                    if (WifiApClient.CLIENT_INIT_DONE.equals(message)) {
                        sendMessage(EVENT_SHOW_SENDING_DIALOG);
                    } else if (WifiApClient.SEND_FILE_DONE.equals(message)) {
                        sendMessage(EVENT_SEND_FILE_DONE);
                    }
                }

                @Override
                public void handleSendFileStart() {
                }

                // Success, failure and size callbacks each just trigger a list refresh on the main
                // looper.
                @Override
                public void handleSendFileSuccess() {
                    sendMessage(EVENT_SEND_FILE_SUCCESS);
                }

                @Override
                public void handleSendFileFailed() {
                    sendMessage(EVENT_SEND_FILE_FAILED);
                }

                @Override
                public void handleSendFileSize() {
                    sendMessage(EVENT_SEND_FILE_SIZE);
                }
            });
            // Identifies this side as nickname and head id joined by an underscore, then connects
            // and starts listening.
            mWifiApClient.setSenderInfo(Configs.getNickname(this) + "_" + Configs.getHeadId(this));
            mWifiApClient.connectServerAndAcceptMessage();
        }
    }

    /**
     * Collects SSIDs that contain Common.AP_PREFIX and an underscore, with double quotes stripped.
     * After the first batch with any match, scan broadcasts are unregistered, so receivers
     * appearing later are not added.
     */
    private void addReceiverIfNeed(List<ScanResult> results) {
        boolean found = false;
        for (int i = 0; i < results.size(); i++) {
            String ssid = results.get(i).SSID;
            if (!TextUtils.isEmpty(ssid) && ssid.contains(Common.AP_PREFIX) && ssid.contains("_")) {
                addReceiver(ssid.replaceAll("\"", ""));
                found = true;
            }
        }
        if (found) {
            mManager.unRegisterWifiScanBroadCast();
        }
    }

    /**
     * Duplicates are ignored; past five known receivers the SSID is recorded but no view is made.
     * setReceiverInfo overwrites mReceiver and mReceiverIconId, which the new view reads at once.
     */
    private void addReceiver(final String ssid) {
        if (mReceivers == null) {
            mReceivers = new ArrayList<String>();
        }
        if (!mReceivers.contains(ssid)) {
            mReceivers.add(ssid);
            if (mReceivers.size() <= 5) {
                setReceiverInfo(ssid);
                View view = LayoutInflater.from(FileSendingActivity.this).inflate(R.layout.friend_info, null);
                TextView name = (TextView) view.findViewById(R.id.name);
                name.setText(mReceiver);
                ImageView icon = (ImageView) view.findViewById(R.id.icon);
                icon.setImageResource(HEAD_ICON_ID[mReceiverIconId]);
                // The click reparses this view's SSID because another receiver may have
                // overwritten the shared fields, blocks further clicks on the view, then connects,
                // remembers the SSID for cleanup and stops the no-receiver timer.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setReceiverInfo(ssid);
                        v.setClickable(false);
                        sendMessage(EVENT_CONNECTING);
                        mManager.connectToAp(ssid);
                        mCurrentSsid = ssid;
                        stopScanTimer();
                    }
                });
                addReceiverView(view);
            }
        }
    }

    private ListView mListView;
    private Button mOk;

    /**
     * Places the view in the friends area by how many receivers are known, using the search view's
     * size as an offset. For example, with a 600x800 area and a 400x400 search view the first
     * receiver gets top (800-400)/2 = 200 and left 600/2 = 300. No sixth view reaches here, so
     * default leaves the margins at zero.
     */
    private void addReceiverView(View view) {
        int wSearch = mSearchView.getSearchViewWidth();
        int hSearch = mSearchView.getSearchViewHeight();
        int wFriends = mFriendsArea.getWidth();
        int hFriends = mFriendsArea.getHeight();
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        switch (mReceivers.size()) {
        case 1:
            lp.topMargin = (hFriends - hSearch) / 2;
            lp.leftMargin = wFriends / 2;
            break;
        case 2:
            lp.topMargin = hFriends / 2;
            lp.leftMargin = (wFriends - wSearch) / 2;
            break;
        case 3:
            lp.topMargin = hFriends / 2 + hSearch / 4;
            lp.leftMargin = wFriends / 2;
            break;
        case 4:
            lp.topMargin = hFriends / 2;
            lp.leftMargin = wFriends / 2 + wSearch / 4;
            break;
        case 5:
            lp.topMargin = hFriends / 2;
            lp.leftMargin = wFriends / 2;
            break;
        default:
            break;
        }
        mFriendsArea.addView(view, lp);
    }

    @Override
    public void disPlayWifiScanResult(List<ScanResult> results) {
        addReceiverIfNeed(results);
    }

    @Override
    public void disPlayWifiConnResult(boolean success, WifiInfo info) {
        // On success, build the client and stop listening for connection changes; on failure, show
        // a toast through MyHandler.
        if (success) {
            initWifiApClient();
            mManager.unRegisterWifiConnectBroadCast();
        } else {
            sendMessage(EVENT_CONNECT_FAILED);
        }
    }

    /**
     * WifiApManager asks for a retry: reconnect to the given id or scan again.
     */
    @Override
    public void operationByType(WifiApManager.OperationsType type, String id) {
        if (type == WifiApManager.OperationsType.CONNECT) {
            mManager.connectToAp(id);
        } else if (type == WifiApManager.OperationsType.SCAN) {
            mManager.scanWifiAp();
        }
    }
    
    /**
     * Shown on Back during a send; OK finishes the activity, and onDestroy then closes the client,
     * while Cancel only closes the dialog. setCancelable(false) keeps Back from dismissing it.
     */
    private void showInterruptDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.send_interrupt));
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

    /**
     * Runs on the timer thread and acts only while no receiver is known: it counts the round,
     * posts to mHandler to re-arm or report, and finishes the activity on the tenth round.
     */
    private class ScanTimerTask extends TimerTask {
        @Override
        public void run() {
            if (mReceivers == null || mReceivers.isEmpty()) {
                mSearchCount++;
                mHandler.sendEmptyMessage(0);
                if (mSearchCount >= 10) {
                    finish();
                }
            }
        }
    }

    /**
     * Handles events on the looper passed in, the main one, so it can update views; context is
     * used only for toasts.
     */
    private class MyHandler extends Handler {

        private Context context;

        public MyHandler(Context con, Looper looper) {
            super(looper);
            context = con;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case EVENT_CONNECTING:
                Utils.showToast(context, getString(R.string.message_connecting));
                break;
            case EVENT_CONNECT_FAILED:
                Utils.showToast(context, getString(R.string.connect_ap_failed));
                break;
            // The popup goes first because it creates mAdapter, which later events refresh; then
            // the client starts sending mFiles.
            case EVENT_SHOW_SENDING_DIALOG:
                showSendingDialog();
                mWifiApClient.sendFiles(mFiles);
                break;
            case EVENT_SEND_FILE_SUCCESS:
                mAdapter.notifyDataSetChanged();
                break;
            case EVENT_SEND_FILE_FAILED:
                mAdapter.notifyDataSetChanged();
                break;
            case EVENT_SEND_FILE_SIZE:
                mAdapter.notifyDataSetChanged();
                break;
            case EVENT_SEND_FILE_CANCEL:
                // Files still at STATUS_NONE are shown as failed, others keep their status; the
                // send then counts as done.
                for (int i = 0; i < mFiles.size(); i++) {
                    FileData file = mFiles.get(i);
                    file.status = file.status == Common.STATUS_NONE ? Common.STATUS_FAILED : file.status;
                }
                mAdapter.notifyDataSetChanged();
                enableButton();
                break;
            case EVENT_SEND_FILE_DONE:
                enableButton();
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * Splits the SSID on underscores. If the first piece is at least as long as Common.AP_PREFIX,
     * that many leading characters are dropped and the rest is base64-decoded as the name;
     * otherwise the piece itself is the name. The second piece is the avatar index, and anything
     * non-numeric or outside 0..6 falls back to 0, so "_3" gives 3 and "_9" gives 0. An empty SSID
     * leaves both fields unchanged.
     */
    private void setReceiverInfo(String ssid) {
        if (!TextUtils.isEmpty(ssid)) {
            String[] parts = ssid.split("_");
            if (parts[0].length() >= Common.AP_PREFIX.length()) {
                mReceiver = Utils.decodeBase64(parts[0].substring(Common.AP_PREFIX.length()));
            } else {
                mReceiver = parts[0];
            }
            int iconId = 0;
            if (parts.length > 1) {
                try {
                    iconId = Integer.parseInt(parts[1]);
                } catch (NumberFormatException e) {
                    iconId = 0;
                }
            }
            mReceiverIconId = (iconId >= 0 && iconId < HEAD_ICON_ID.length) ? iconId : 0;
        }
    }
}
