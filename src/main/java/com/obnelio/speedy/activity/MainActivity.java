/*
 * Hosts four bottom tab icons that switch a single content frame between home, recommend, history
 * and settings fragments, starting on home. Each tab click gives its icon the checked image,
 * resets the other three and installs a new fragment instance. On creation it also posts a
 * statistics payload as JSON and shows a toast when the reply reports a newer version.
 */
package com.obnelio.speedy.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.obnelio.speedy.R;
import com.obnelio.speedy.fragment.BaseFragment;
import com.obnelio.speedy.fragment.HistoryFragment;
import com.obnelio.speedy.fragment.HomeFragment;
import com.obnelio.speedy.fragment.RecommendFragment;
import com.obnelio.speedy.fragment.SettingFragment;
import com.obnelio.speedy.util.HttpUtil;
import com.obnelio.speedy.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements View.OnClickListener {
	private ImageView mHome, mRecommend, mHistory, mSetting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_mian);
		initView();
		checkVersion();
	}
	
	private void initView() {
		mHome = (ImageView) findViewById(R.id.home);
		mRecommend = (ImageView) findViewById(R.id.recommend);
		mHistory = (ImageView) findViewById(R.id.history);
        mSetting = (ImageView) findViewById(R.id.setting);
        
		mHome.setOnClickListener(this);
		mRecommend.setOnClickListener(this);
        mHistory.setOnClickListener(this);
        mSetting.setOnClickListener(this);
        
		// Home content is shown first; the icons keep the images the layout gives them until a tab
		// is clicked.
		switchContent(new HomeFragment());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * URL-decodes as UTF-8 and returns null if that charset name is rejected.
	 */
	protected String decodePercent(String s) {
		String decoded = null;
		try {
			decoded = URLDecoder.decode(s, "UTF8");
		} catch (UnsupportedEncodingException ignored) {
		}
		return decoded;
	}

	@Override
	public void onClick(View v) {
		// Each case builds a new fragment rather than reusing one, so tab content starts fresh on
		// every click.
		switch (v.getId()) {
			case R.id.home:
				mHome.setImageResource(R.drawable.home_checked);
				mRecommend.setImageResource(R.drawable.re_default);
				mHistory.setImageResource(R.drawable.history_default);
				mSetting.setImageResource(R.drawable.setting_default);
				switchContent(new HomeFragment());
				break;
			case R.id.recommend:
				mHome.setImageResource(R.drawable.home_default);
				mRecommend.setImageResource(R.drawable.re_checked);
				mHistory.setImageResource(R.drawable.history_default);
				mSetting.setImageResource(R.drawable.setting_default);
				switchContent(new RecommendFragment());
				break;
			case R.id.history:
				mHome.setImageResource(R.drawable.home_default);
				mRecommend.setImageResource(R.drawable.re_default);
				mHistory.setImageResource(R.drawable.history_checked);
				mSetting.setImageResource(R.drawable.setting_default);
				switchContent(new HistoryFragment());
				break;
			case R.id.setting:
				mHome.setImageResource(R.drawable.home_default);
				mRecommend.setImageResource(R.drawable.re_default);
				mHistory.setImageResource(R.drawable.history_default);
				mSetting.setImageResource(R.drawable.settings_checked);
				switchContent(new SettingFragment());
			    break;
			default:
				break;
		}
	}
	
	/**
	 * Replaces whatever is in content_frame; commitAllowingStateLoss avoids an exception if state
	 * was already saved, though the change may then be lost on restore.
	 */
	private void switchContent(BaseFragment fragment) {
		FragmentTransaction ft =getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.content_frame,fragment);
		ft.commitAllowingStateLoss();
	}
	
	/**
	 * Posts a statistics entity built by Utils with the arguments 4 and 0; only a reply whose
	 * status is "OK" and whose isupdate is above 0 triggers the new-version toast. A missing
	 * isupdate does nothing, and bad JSON or any exception while building the request is only
	 * printed.
	 */
	private void checkVersion() {
		try {
            HttpUtil.post(this, 
                    "http://stats.example:8280/service/heartbeat.do",
                    Utils.createStatisticsEntity(this, 4, 0),
                    "application/json",
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                String status = response.getString("status");
                                if ("OK".equals(status)) {
                                    if (response.has("isupdate")) {
                                        int isUpdate = response.getInt("isupdate");
                                        if (isUpdate > 0) {
                                            Utils.showToast(MainActivity.this, getString(R.string.find_new_version));
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (Exception e1) {
            e1.printStackTrace();
        }
	}
}
