/*
 * Shows transfer history from DatabaseUtil in one list with three tabs: all, received and sent.
 * The history is read once in onActivityCreated. initData splits it into capped received and sent
 * lists, and switchContent hands the list for the current tab to a single HistoryAdapter. A tab
 * click only swaps the icons, sets mTag and calls switchContent, and no new database read happens.
 */
package com.obnelio.speedy.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.obnelio.speedy.R;
import com.obnelio.speedy.adapter.HistoryAdapter;
import com.obnelio.speedy.data.FileData;
import com.obnelio.speedy.util.Common;
import com.obnelio.speedy.util.DatabaseUtil;

import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends BaseFragment implements OnClickListener {

    private static final int TAG_ALL = 0;
    private static final int TAG_RECEIVED = 1;
    private static final int TAG_SEND = 2;

    /**
     * Current tab; it starts at 0, which is TAG_ALL, so the full history shows first.
     */
    private int mTag;

    /**
     * List returned by getHistory. initData removes surplus entries from it in place, so the All
     * tab shows only what survives the caps.
     */
    private List<FileData> mAllFiles;
    private List<FileData> mReceivedFiles;
    private List<FileData> mSendFiles;

    private ImageView mAll;
    private ImageView mReceived;
    private ImageView mSend;

    private View mAllPanel;
    private View mReceivedPanel;
    private View mSendPanel;

    private ListView mListView;

    private HistoryAdapter mAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, null);
        mAll = (ImageView) view.findViewById(R.id.all);
        mReceived = (ImageView) view.findViewById(R.id.received);
        mSend = (ImageView) view.findViewById(R.id.send);
        mAllPanel = view.findViewById(R.id.all_panel);
        mReceivedPanel = view.findViewById(R.id.received_panel);
        mSendPanel = view.findViewById(R.id.send_panel);
        mListView = (ListView) view.findViewById(R.id.content_frame);
        mListView.setEmptyView(view.findViewById(R.id.empty_view));
        mAllPanel.setOnClickListener(this);
        mReceivedPanel.setOnClickListener(this);
        mSendPanel.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initData must run before switchContent, which reads the received and sent lists it
        // builds.
        mAllFiles = DatabaseUtil.getInstance().getHistory();
        initData();
        switchContent();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.all_panel:
                // Each branch sets all three icons so that only the chosen tab looks selected.
                mAll.setImageResource(R.drawable.allhisoty_checked);
                mReceived.setImageResource(R.drawable.rehisoty_default);
                mSend.setImageResource(R.drawable.senthisoty_default);
                mTag = TAG_ALL;
                switchContent();
                break;
            case R.id.received_panel:
                mAll.setImageResource(R.drawable.allhisoty_default);
                mReceived.setImageResource(R.drawable.rehisoty_press);
                mSend.setImageResource(R.drawable.senthisoty_default);
                mTag = TAG_RECEIVED;
                switchContent();
                break;
            case R.id.send_panel:
                mAll.setImageResource(R.drawable.allhisoty_default);
                mReceived.setImageResource(R.drawable.rehisoty_default);
                mSend.setImageResource(R.drawable.senthisoty_checked);
                mTag = TAG_SEND;
                switchContent();
                break;
        }
    }

    private void switchContent() {
        // The adapter is created on the first call and kept; later calls only swap its data.
        if (mAdapter == null) {
            mAdapter = new HistoryAdapter(getActivity(), mAllFiles);
            mListView.setAdapter(mAdapter);
        }
        switch (mTag) {
            case TAG_ALL:
                mAdapter.setData(mAllFiles);
                break;
            case TAG_RECEIVED:
                mAdapter.setData(mReceivedFiles);
                break;
            case TAG_SEND:
                mAdapter.setData(mSendFiles);
                break;
        }
    }

    // 发送和接收记录各保留最多 10 条,多余的从全部记录中去掉
    private void initData() {
        // Entries to drop are collected first and removed after the loop, because removing from
        // mAllFiles while indexing through it would skip entries.
        List<FileData> needRemoveData = new ArrayList<FileData>();
        mReceivedFiles = new ArrayList<FileData>();
        mSendFiles = new ArrayList<FileData>();
        FileData data;
        for (int i = 0; i < mAllFiles.size(); i++) {
            data = mAllFiles.get(i);
            // Any flag other than FLAG_SEND counts as received. Entries are taken in list order,
            // so the first MAX_HISTORY_RECORDS of each kind stay and later ones are dropped.
            // Example: once the sent cap is reached, the next sent entry goes to needRemoveData,
            // while a received entry can still be added.
            if (data.flag == Common.FLAG_SEND) {
                if (mSendFiles.size() < Common.MAX_HISTORY_RECORDS) {
                    mSendFiles.add(data);
                } else {
                    needRemoveData.add(data);
                }
            } else {
                if (mReceivedFiles.size() < Common.MAX_HISTORY_RECORDS) {
                    mReceivedFiles.add(data);
                } else {
                    needRemoveData.add(data);
                }
            }
        }
        if (!needRemoveData.isEmpty()) {
            // Only the in-memory list is trimmed here; nothing is written back to the database.
            mAllFiles.removeAll(needRemoveData);
        }
    }
}
