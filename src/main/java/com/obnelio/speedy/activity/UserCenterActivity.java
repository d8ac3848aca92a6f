/*
 * Lets the user pick a nickname and one of six preset head images, then saves both and hands them
 * back to the caller. init() connects each head button and the save button to onClick, and fills
 * the screen from the stored nickname and head index. onClick either swaps the preview to a chosen
 * head or validates the name and saves it. mHeadId is the index into HEAD_ICON_ID that the two
 * methods share.
 */
package com.obnelio.speedy.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.obnelio.speedy.R;
import com.obnelio.speedy.util.Configs;
import com.obnelio.speedy.util.Utils;
import com.obnelio.speedy.view.CircleImageView;

/**
 * 用户中心界面
 */
public class UserCenterActivity extends Activity implements View.OnClickListener {

    /**
     * Index 0 is reached only through a stored head index. Indices 1 to 6 match the buttons head_1
     * to head_6; for example, head_3 sets index 3, which is head_07 here.
     */
    private static final int[] HEAD_ICON_ID = new int[] {R.drawable.tx, R.drawable.head_03,
            R.drawable.head_05, R.drawable.head_07, R.drawable.head_12, R.drawable.head_13,
            R.drawable.head_14};

    private CircleImageView mHead;
    private EditText mNickname;

    /**
     * Head index that is saved through Configs and returned to the caller; its values run from 0
     * to 6.
     */
    private int mHeadId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);
        init();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.save:
                // The name is trimmed first, so a name made only of spaces counts as empty and is
                // rejected.
                String nickName = mNickname.getText().toString().trim();
                if (TextUtils.isEmpty(nickName)) {
                    Utils.showToast(this, getString(R.string.message_nickname_empty));
                } else if (nickName.contains("_")) {
                    Utils.showToast(this, getString(R.string.message_nickname_invalid));
                } else {
                    // Both values are saved before the result is sent, so the caller and later
                    // launches see the same nickname and head index.
                    Configs.saveNickname(this, nickName);
                    Configs.saveHeadId(this, mHeadId);
                    Intent intent = new Intent();
                    // The caller gets the trimmed name under "name" and the head index under "id",
                    // with RESULT_OK.
                    intent.putExtra("name", nickName);
                    intent.putExtra("id", mHeadId);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case R.id.head_1:
                // Each head button sets the index and shows the drawable at that same index in
                // HEAD_ICON_ID, so these pairs must stay in step with the array.
                mHeadId = 1;
                mHead.setImageResource(R.drawable.head_03);
                break;
            case R.id.head_2:
                mHeadId = 2;
                mHead.setImageResource(R.drawable.head_05);
                break;
            case R.id.head_3:
                mHeadId = 3;
                mHead.setImageResource(R.drawable.head_07);
                break;
            case R.id.head_4:
                mHeadId = 4;
                mHead.setImageResource(R.drawable.head_12);
                break;
            case R.id.head_5:
                mHeadId = 5;
                mHead.setImageResource(R.drawable.head_13);
                break;
            case R.id.head_6:
                mHeadId = 6;
                mHead.setImageResource(R.drawable.head_14);
                break;
            default:
                break;
        }
    }

    /**
     * 初始化方法
     */
    private void init() {
        mNickname = (EditText) findViewById(R.id.nickname);
        mHead = (CircleImageView) findViewById(R.id.avatar);

        findViewById(R.id.head_1).setOnClickListener(this);
        findViewById(R.id.head_2).setOnClickListener(this);
        findViewById(R.id.head_3).setOnClickListener(this);
        findViewById(R.id.head_4).setOnClickListener(this);
        findViewById(R.id.head_5).setOnClickListener(this);
        findViewById(R.id.head_6).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);

        // The stored head index is used directly as an array index, so Configs must hold a value
        // from 0 to 6 for this lookup to work.
        mNickname.setText(Configs.getNickname(this));
        mHeadId = Configs.getHeadId(this);
        mHead.setImageResource(HEAD_ICON_ID[mHeadId]);
    }
}
