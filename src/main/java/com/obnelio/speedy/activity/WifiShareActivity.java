/*
 * Opens a Wi-Fi access point named after the user's nickname and serves files over HTTP on port
 * 8888. onCreate builds the network name and shows it with the download URL and a QR code of that
 * URL. init() then creates the server and starts it on a background thread. onDestroy closes the
 * access point and stops the server.
 */
package com.obnelio.speedy.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnelio.speedy.R;
import com.obnelio.speedy.server.ExplorerServer;
import com.obnelio.speedy.util.Common;
import com.obnelio.speedy.util.Configs;
import com.obnelio.speedy.util.Utils;
import com.obnelio.speedy.wifi.WifiApManager;

import java.io.File;

/**
 * WiFi分享界面
 */
public class WifiShareActivity extends Activity {

    private ExplorerServer mExplorerServer;
    private WifiApManager mManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_share);
        // The nickname is Base64-encoded and added after Common.AP_PREFIX to form the network name
        // shown below.
        String apName = Common.AP_PREFIX + Utils.encodeBase64(Configs.getNickname(this));
        mManager = WifiApManager.getInstance();
        mManager.createWifiAp(apName, null);
        TextView wifiId = (TextView) findViewById(R.id.wifi_id);
        wifiId.setText(apName);
        String url = "http://" + Common.AP_HOST_NAME + ":8888" + File.separator + Common.APK_NAME;
        TextView website = (TextView) findViewById(R.id.website);
        website.setText(url);
        ImageView code = (ImageView) findViewById(R.id.code);
        code.setImageBitmap(Utils.createQRCode(url));
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopService();
    }

    /**
     * 初始化方法
     */
    private void init() {
        mExplorerServer = new ExplorerServer();
        mExplorerServer.setContext(this);
        startService();
    }

    /**
     * 开启传输服务
     */
    private void startService() {
        // This port must match the 8888 written into the URL in onCreate.
        mExplorerServer.setPort(8888);
        mExplorerServer.setDefaultPath(Utils.getApkDir());
        Thread serverThread = new Thread() {

            @Override
            public void run() {
                mExplorerServer.start();
            }

        };
        // Because this is a daemon thread, the blocking start() call does not keep the process
        // alive on its own.
        serverThread.setDaemon(true);
        serverThread.setPriority(Thread.MAX_PRIORITY);
        serverThread.start();
    }

    /**
     * 停止传输服务
     */
    private void stopService() {
        mManager.closeWifiAp();
        // The access point is closed before the server is stopped, and both happen only when the
        // activity is destroyed.
        mExplorerServer.stop();
    }
}
