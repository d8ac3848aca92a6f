/*
 * Browses folders on external storage, lists each folder's non-hidden entries and lets the user
 * tick up to ten of them to send. updateFileItems refills one shared list in place, and the
 * adapter holds that same list; the back button walks up toward the root kept in mSdcardRootPath.
 * Ticks are tracked twice, as FileData objects in checkedFileList and as the counter mFileCount,
 * and initChoose resets both whenever the folder changes. Tapping the count label starts
 * FileSendingActivity with the chosen entries, and an OK result from it asks the host activity to
 * finish.
 */
package com.obnelio.speedy.explorer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.obnelio.speedy.R;
import com.obnelio.speedy.activity.FileSendingActivity;
import com.obnelio.speedy.config.FileType;
import com.obnelio.speedy.data.FileData;
import com.obnelio.speedy.fragment.BaseFragment;
import com.obnelio.speedy.util.Utils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FileExplorer extends BaseFragment {

    private ListView mListView;
    private TextView mCount;
    private TextView mBack;
    private View mChooseBar;

    /**
     * Number of ticked entries shown in the count label, kept in step with checkedFileList.size()
     * by the checkbox listener and initChoose.
     */
    private int mFileCount;
    private List<FileData> checkedFileList;
    private String mSdcardRootPath;
    /**
     * Folder currently listed; backProcess works out the parent from it.
     */
    private String mLastFilePath;
    private ArrayList<FileData> mFileLists;
    private FileChooserAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFileCount = 0;
        checkedFileList = new ArrayList<FileData>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.filechooser_show, null);
        mBack = (TextView) view.findViewById(R.id.back);
        // Hidden at first because the first listing is the storage root, which has nothing above
        // it to go back to.
        mBack.setVisibility(View.GONE);
        mBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selections are cleared before leaving, because checkedFileList holds entries of
                // the folder being left.
                initChoose();
                backProcess();
            }
        });
        mListView = (ListView) view.findViewById(R.id.gv_file_chooser);
        mListView.setEmptyView(view.findViewById(R.id.tv_empty_hint));
        mListView.setOnItemClickListener(mItemClickListener);
        mCount = (TextView) view.findViewById(R.id.count);
        showChooseCount();
        mCount.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (checkedFileList.isEmpty()) {
                    showNoSelectMessage();
                } else {
                    Intent intent = new Intent(getActivity(), FileSendingActivity.class);
                    // The chosen entries travel as a Serializable extra under the key files, and
                    // request code 1 is matched again in onActivityResult.
                    intent.putExtra("files", (Serializable) checkedFileList);
                    startActivityForResult(intent, 1);
                }
            }
        });
        mChooseBar = view.findViewById(R.id.choose_bar);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Listing happens only when external storage is mounted; otherwise no adapter is created
        // and the choose bar is hidden.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            mSdcardRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            setListViewAdapter(mSdcardRootPath);
        } else {
            mChooseBar.setVisibility(View.GONE);
            Utils.showToast(getActivity(), getActivity().getString(R.string.no_sdcard));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the fragment, including from FileSendingActivity. If anything
        // was ticked, every entry is unticked and the counter is reset, so the next round starts
        // empty.
        if (!checkedFileList.isEmpty()) {
            checkedFileList.clear();
            for (FileData fileData : mFileLists) {
                fileData.isSelected = false;
            }
            mFileCount = 0;
            mCount.setText(getActivity()
                    .getString(R.string.text_send_count, mFileCount));
            mAdapter.notifyDataSetChanged();
        }
    }

    private OnItemClickListener mItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                long id) {
            FileChooserAdapter adapter = (FileChooserAdapter) adapterView.getAdapter();
            FileData fileInfo = adapter.getItem(position);
            // Only folders react to a row tap: the selection is dropped, the back button appears
            // and the same list is refilled with the folder's contents. Files are chosen through
            // their checkbox instead.
            if (fileInfo.isDirectory) {
                initChoose();
                mBack.setVisibility(View.VISIBLE);
                updateFileItems(fileInfo.path);
            }
        }
    };

    private void setListViewAdapter(String filePath) {
        // Fills mFileLists before the adapter exists; mAdapter is still null on this first call,
        // so updateFileItems skips notifyDataSetChanged.
        updateFileItems(filePath);
        mAdapter = new FileChooserAdapter(getActivity(), mFileLists);
        mAdapter.setOnFileCheckedChangedListener(new FileChooserAdapter.onFileCheckedChangedListener() {

            @Override
            public void onFileCheckedChanged(int position, View checkbox) {
                CheckBox cb = (CheckBox) checkbox;
                if (cb.isChecked()) {
                    // Caps the choice at ten. With ten already ticked, an eleventh tick is undone
                    // on the checkbox and only a toast is shown, so the list, the flag and the
                    // counter all stay unchanged.
                    if (checkedFileList.size() >= 10) {
                        cb.setChecked(false);
                        Utils.showToast(getActivity(), getString(R.string.max_select_file_count));
                        return;
                    }
                    checkedFileList.add(mFileLists.get(position));
                } else {
                    // Unticking removes the same entry object that was added when it was ticked.
                    checkedFileList.remove(mFileLists.get(position));

                }
                mFileLists.get(position).isSelected = cb.isChecked();
                // Example: with three ticked, a fourth tick makes mFileCount 4, and unticking one
                // brings it back to 3.
                mFileCount = cb.isChecked() ? mFileCount + 1 : mFileCount - 1;
                showChooseCount();
            }
        });
        mListView.setAdapter(mAdapter);
    }

    private void updateFileItems(String filePath) {
        mLastFilePath = filePath;
        // The list is created once and afterwards cleared and refilled, never replaced, because
        // the adapter keeps a reference to this same instance.
        if (null == mFileLists) {
            mFileLists = new ArrayList<FileData>();
        }
        if (!mFileLists.isEmpty()) {
            mFileLists.clear();
        }
        File[] files = folderScan(filePath);
        // listFiles gives null when the path is not a readable folder; the listing then stays
        // empty and the empty hint view shows.
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isHidden()) {
                    continue;
                }
                FileData fileData = new FileData();
                fileData.name = files[i].getName();
                fileData.path = files[i].getAbsolutePath();
                fileData.size = files[i].length();
                fileData.isDirectory = files[i].isDirectory();
                // Every entry found here is typed as DOC, whether it is a folder or a file.
                fileData.type = FileType.DOC;
                mFileLists.add(fileData);
            }
        }
        // The choose bar is shown only when the folder has at least one visible entry.
        if (mFileLists.isEmpty()) {
            mChooseBar.setVisibility(View.GONE);
        } else {
            mChooseBar.setVisibility(View.VISIBLE);
        }
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private File[] folderScan(String path) {
        return new File(path).listFiles();
    }

    private void backProcess() {
        // At the storage root nothing happens. Example: with root /sdcard and current folder
        // /sdcard/Music, the parent /sdcard equals the root, so the back button is hidden and the
        // root is listed again.
        if (!mLastFilePath.equals(mSdcardRootPath)) {
            File thisFile = new File(mLastFilePath);
            String parentFilePath = thisFile.getParent();
            if (mSdcardRootPath.equals(parentFilePath)) {
                mBack.setVisibility(View.GONE);
            }
            updateFileItems(parentFilePath);
        }
    }

    private void initChoose() {
        mFileCount = 0;
        checkedFileList.clear();
        // selectAll also calls notifyDataSetChanged, so the rows redraw unticked.
        mAdapter.selectAll(false);
        showChooseCount();
    }

    private void showChooseCount() {
        mCount.setText(getActivity().getString(R.string.text_send_count, mFileCount));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnNeedFinishActivityListener, or this cast throws
        // ClassCastException.
        mOnNeedFinishActivityListener = (OnNeedFinishActivityListener) activity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request code 1, the send screen, asks the host to finish.
        if(Activity.RESULT_OK == resultCode){
            if(requestCode == 1){
                if(mOnNeedFinishActivityListener != null){
                    mOnNeedFinishActivityListener.onNeedFinishActivity();
                }
            }
        }
    }
}
