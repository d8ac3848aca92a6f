/*
 * Lets the user pick files by category. Five panels act as tabs: a click sets only the chosen
 * panel's icon to its checked image. It also replaces the fragment in content_frame with a
 * SelectFileFragment for the APK, picture, music or video type, or with a FileExplorer for other
 * files. On creation it shows the APK list and asks the hotspot manager to open Wi-Fi. Fragments
 * can close the activity through the OnNeedFinishActivityListener callback.
 */
package com.obnelio.speedy.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import com.obnelio.speedy.R;
import com.obnelio.speedy.config.FileType;
import com.obnelio.speedy.explorer.FileExplorer;
import com.obnelio.speedy.fragment.BaseFragment;
import com.obnelio.speedy.fragment.SelectFileFragment;
import com.obnelio.speedy.wifi.WifiApManager;

public class ChooseFileActivity extends FragmentActivity implements View.OnClickListener,
        BaseFragment.OnNeedFinishActivityListener {
    /**
     * Tab icons, swapped between default and checked drawables on each panel click.
     */
    private ImageView mApp;
    private ImageView mPicture;
    private ImageView mMusic;
    private ImageView mVideo;
    private ImageView mOther;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_file);

        mApp = (ImageView)findViewById(R.id.app);
        mPicture = (ImageView)findViewById(R.id.pic);
        mMusic = (ImageView)findViewById(R.id.music);
        mVideo = (ImageView)findViewById(R.id.video);
        mOther = (ImageView)findViewById(R.id.other);

        findViewById(R.id.app_panel).setOnClickListener(this);
        findViewById(R.id.pic_panel).setOnClickListener(this);
        findViewById(R.id.music_panel).setOnClickListener(this);
        findViewById(R.id.video_panel).setOnClickListener(this);
        findViewById(R.id.other_panel).setOnClickListener(this);

        // The initial APK list is shown without touching the icons, so the starting highlight
        // comes from the layout.
        switchContent(new SelectFileFragment(FileType.APK));
        // WifiApManager.getInstance() relies on the init call made in CustomApplication.onCreate,
        // which runs before any activity.
        WifiApManager.getInstance().openWifi();
    }
    @Override
      public void onClick(View v) {
         // Each branch resets all five icons before checking one, so exactly one tab looks
         // selected. Clicking the current tab again still builds a fresh fragment and reloads its
         // content.
         switch(v.getId()){
            case R.id.app_panel:
                mApp.setImageResource(R.drawable.app_checked);
                mPicture.setImageResource(R.drawable.pic_default);
                mMusic.setImageResource(R.drawable.music_default);
                mVideo.setImageResource(R.drawable.video_default);
                mOther.setImageResource(R.drawable.other_default);
                switchContent(new SelectFileFragment(FileType.APK));
                break;
            case R.id.pic_panel:
                mApp.setImageResource(R.drawable.app_default);
                mPicture.setImageResource(R.drawable.pic_checked);
                mMusic.setImageResource(R.drawable.music_default);
                mVideo.setImageResource(R.drawable.video_default);
                mOther.setImageResource(R.drawable.other_default);
                switchContent(new SelectFileFragment(FileType.PIC));
                break;
            case R.id.music_panel:
                mApp.setImageResource(R.drawable.app_default);
                mPicture.setImageResource(R.drawable.pic_default);
                mMusic.setImageResource(R.drawable.music_checked);
                mVideo.setImageResource(R.drawable.video_default);
                mOther.setImageResource(R.drawable.other_default);
                switchContent(new SelectFileFragment(FileType.MUSIC));
                break;
            case R.id.video_panel:
                mApp.setImageResource(R.drawable.app_default);
                mPicture.setImageResource(R.drawable.pic_default);
                mMusic.setImageResource(R.drawable.music_default);
                mVideo.setImageResource(R.drawable.video_checked);
                mOther.setImageResource(R.drawable.other_default);
                switchContent(new SelectFileFragment(FileType.VIDEO));
                break;
            case R.id.other_panel:
                mApp.setImageResource(R.drawable.app_default);
                mPicture.setImageResource(R.drawable.pic_default);
                mMusic.setImageResource(R.drawable.music_default);
                mVideo.setImageResource(R.drawable.video_default);
                mOther.setImageResource(R.drawable.other_checked);
                switchContent(new FileExplorer());
                break;
         }
      }

    /**
     * replace removes whatever fragment is in content_frame. commit is asynchronous, so the new
     * fragment appears only after the transaction runs on the main thread.
     */
    private void switchContent(BaseFragment fragment) {
        FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
        fTransaction.replace(R.id.content_frame, fragment);
        fTransaction.commit();
    }

    @Override
    public void onNeedFinishActivity() {
        finish();
    }
}
