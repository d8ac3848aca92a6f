/*
 * Splash screen that opens MainActivity after three seconds or, when Utils.isZoomyWifi reports
 * true or the launch came from a matching web link, shows a popup whose button opens
 * Common.ZOOMY_WIFI_URL instead. The choice is made when the window gains focus, and Back cancels
 * the pending switch.
 */
package com.obnelio.speedy.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.obnelio.speedy.R;
import com.obnelio.speedy.util.Common;
import com.obnelio.speedy.util.Utils;

public class SplashActivity extends Activity implements View.OnClickListener {

	private static final int STAY_TIME = 3000;
	private PopupWindow mDialog;
	private RelativeLayout mRoot;
	
	/**
	 * Message 0 ends the splash and starts MainActivity.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			finish();
			startActivity(new Intent(SplashActivity.this,MainActivity.class));
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
	}

	@Override
	public void onWindowFocusChanged(boolean focus) {
		super.onWindowFocusChanged(focus);
		// Focus can be gained more than once, so hasMessages keeps only one delayed switch
		// pending.
		if (focus) {
			if (Utils.isZoomyWifi(this) || isFromWeb()) {
				showDialog();
			} else if (!mHandler.hasMessages(0)) {
				mHandler.sendEmptyMessageDelayed(0, STAY_TIME);
			}
		}
	}

	@Override
	public void onBackPressed() {
	    // Removing the pending message stops MainActivity from opening after the user has left.
	    mHandler.removeMessages(0);
	    if (mDialog != null && mDialog.isShowing()) {
	        mDialog.dismiss();
	        mDialog = null;
	    }
	    super.onBackPressed();
	}

	private void showDialog() {
        if (mDialog == null) {
            View view = LayoutInflater.from(SplashActivity.this).inflate(R.layout.splash_dialog, null);
            mRoot = (RelativeLayout) view.findViewById(R.id.root);
            ImageButton wifi = (ImageButton) view.findViewById(R.id.wifi);
            wifi.setOnClickListener(this);
            mDialog = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        if (!mDialog.isShowing()) {
            mDialog.showAtLocation(mRoot, Gravity.CENTER, 0, 0);
        }
    }
	
	/**
	 * True only for an ACTION_VIEW intent with the http scheme whose host equals
	 * Common.ZOOMY_WIFI_GUIDE_HOST.
	 */
	private boolean isFromWeb() {
		Intent intent = getIntent();
		if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
			String scheme = intent.getScheme();
			if ("http".equals(scheme)) {
				Uri data = intent.getData();
				if (Common.ZOOMY_WIFI_GUIDE_HOST.equals(data.getHost())) {
					return true;
				}
			}
		}
		return false;
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.wifi:
            // Opens the link in a viewer and closes the splash, so MainActivity is not started on
            // this path.
            mDialog.dismiss();
            Uri uri = Uri.parse(Common.ZOOMY_WIFI_URL);
            Intent intent=new Intent(Intent.ACTION_VIEW,uri);
            startActivity(intent);
            finish();
            break;
        default:
            break;
        }
    }
}
