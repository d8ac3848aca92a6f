/*
 * Lets the user pick up to 10 items of one kind, installed apps, pictures, music or videos, and
 * passes the selection to FileSendingActivity. The type given to the constructor decides three
 * things: the layout, a grid for apps and pictures and a list for the rest; how the data is
 * gathered; and which adapter shows it. Apps are gathered on a background thread, which also
 * writes each app icon to a thumbnail file and then messages mHandler to show the content; the
 * other types load directly through getFiles. itemClick toggles an item's selection and keeps
 * mChooseFiles and the counter in step. onResume clears any selection, and a RESULT_OK from the
 * sending screen notifies the host activity's listener.
 */
package com.obnelio.speedy.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnelio.speedy.R;
import com.obnelio.speedy.activity.FileSendingActivity;
import com.obnelio.speedy.adapter.AppAdapter;
import com.obnelio.speedy.adapter.MusicAdapter;
import com.obnelio.speedy.adapter.PictureAdapter;
import com.obnelio.speedy.adapter.VideoAdapter;
import com.obnelio.speedy.config.FileType;
import com.obnelio.speedy.data.FileData;
import com.obnelio.speedy.util.Utils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SelectFileFragment extends BaseFragment {

	/**
	 * FileType constant that selects the layout, the loader and the adapter.
	 */
	private String mType;

	private ListView mListView;

	private GridView mGridView;

	private TextView mCount;

	/**
	 * Selected count shown on the counter; itemClick keeps it equal to mChooseFiles.size(), and
	 * onResume resets it to 0.
	 */
	private int mFileCount;

	private View mChooseBar;

	private BaseAdapter mAdapter;

	/**
	 * Items shown, indexed by adapter position; for apps, each index lines up with the same index
	 * in mApps.
	 */
	private List<FileData> mFiles;

	/**
	 * Current selection in the order it was tapped, handed to the sending screen; itemClick caps
	 * it at 10.
	 */
	private List<FileData> mChooseFiles;

	/**
	 * Package entries kept parallel to mFiles so the icon loop can pair the two lists by index.
	 */
	private List<PackageInfo> mApps;

	public SelectFileFragment(String type) {
		this.mType = type;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mFileCount = 0;

		mFiles = new ArrayList<FileData>();
		mChooseFiles = new ArrayList<FileData>();
		mApps = new ArrayList<PackageInfo>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_select_file, null);

		mLoading = view.findViewById(R.id.loading);
		mContent = view.findViewById(R.id.content);

		mGridView = (GridView) view.findViewById(R.id.gridview);
		mListView = (ListView) view.findViewById(R.id.listview);

		mCount = (TextView) view.findViewById(R.id.count);
		mCount.setText(getActivity().getString(R.string.text_send_count,
				mFileCount));

		// The counter doubles as the send button; with nothing selected it only shows a message.
		mCount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mChooseFiles.isEmpty()) {
					showNoSelectMessage();
				} else {
					Intent intent = new Intent(getActivity(),
							FileSendingActivity.class);
					intent.putExtra("files", (Serializable) mChooseFiles);
					// Request code 1 is the one onActivityResult checks for.
					startActivityForResult(intent, 1);
				}
			}
		});

		mChooseBar = view.findViewById(R.id.choose_bar);

		return view;
	}

	/**
	 * Any message, whatever its what value, shows the content; the app loader sends 0 on success
	 * and on failure, so the loading view always closes.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showContent();
			showSelectFileContent();
		};
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		showData();
	}

	@Override
	public void onResume() {
		super.onResume();
		// When the fragment resumes with a selection, every item is deselected and the counter
		// returns to 0; mAdapter is already set here, because a selection can only come from a
		// populated adapter.
		if (!mChooseFiles.isEmpty()) {
			mChooseFiles.clear();
			for (FileData fileData : mFiles) {
				fileData.isSelected = false;
			}

			mFileCount = 0;
			mCount.setText(getActivity().getString(R.string.text_send_count,
					mFileCount));
			mAdapter.notifyDataSetChanged();
		}
	}

	private void initView() {
		// Example: APK gives a 2-column grid, PIC a 4-column grid, and MUSIC or any other type a
		// list; both click paths go through itemClick.
		if (FileType.APK.equals(mType) || FileType.PIC.equals(mType)) {
			mListView.setVisibility(View.GONE);
			mGridView.setVisibility(View.VISIBLE);

			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					itemClick(view, position);
				}
			});

			if (FileType.APK.equals(mType)) {
				mGridView.setNumColumns(2);
			} else {
				mGridView.setNumColumns(4);
			}
		} else {
			mListView.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);

			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent,
						View view, final int position, long id) {
					itemClick(view, position);
				}
			});

		}
	}

	private void showData() {
		if (FileType.APK.equals(mType)) {
			showLoading();
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						getAllApp();

						PackageManager pm = getActivity().getPackageManager();
						// Pairs mApps.get(i) with mFiles.get(i) and saves each app's icon to the
						// thumbnail path computed for that FileData.
						for (int i = 0; i < mApps.size(); i++) {
							FileData data = mFiles.get(i);
							data.thumbnail = Utils.getThumbnailPath(data);
							Utils.saveDrawable2File(mApps.get(i).applicationInfo
									.loadIcon(pm), data.thumbnail);
						}
						mHandler.sendEmptyMessage(0);
					} catch (Exception e) {
						mHandler.sendEmptyMessage(0);
					}
				}
			}).start();
		} else if (FileType.PIC.equals(mType)) {
			mFiles = getFiles(TAG_PIC);
			showSelectFileContent();
		} else if (FileType.MUSIC.equals(mType)) {
			mFiles = getFiles(TAG_MUSIC);
			showSelectFileContent();
		} else {
			mFiles = getFiles(TAG_VIDEO);
			showSelectFileContent();
		}
	}

	/**
	 * Keeps each installed package whose flags lack FLAG_SYSTEM, recording its label as the name,
	 * its installed package file as the path, and that file's length as the size.
	 */
	private void getAllApp() {
		PackageManager pm = getActivity().getPackageManager();
		List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
		for (int i = 0; i < packageInfos.size(); i++) {
			PackageInfo packageInfo = packageInfos.get(i);
			FileData data = new FileData();
			data.name = packageInfo.applicationInfo.loadLabel(pm).toString();
			data.path = packageInfo.applicationInfo.sourceDir;
			data.size = new File(data.path).length();
			data.type = FileType.APK;
			// skip system apps
			if (packageInfo.applicationInfo.flags == 0
					|| (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				mFiles.add(data);
				mApps.add(packageInfo);
			}
		}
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
		// Only a RESULT_OK from the sending screen, request code 1, notifies the listener.
		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			if (mOnNeedFinishActivityListener != null) {
				mOnNeedFinishActivityListener.onNeedFinishActivity();
			}
		}
	}

	private void itemClick(View view, final int position) {
		FileData fileData = mFiles.get(position);
		// The selection is toggled first and undone if it breaks the cap. Example: with 10 chosen,
		// tapping an 11th marks it selected, the check fails, it reverts and a toast appears;
		// tapping a selected item still deselects it, since the check needs isSelected to be true.
		fileData.isSelected = !fileData.isSelected;

		if (fileData.isSelected && mChooseFiles.size() >= 10) {
			fileData.isSelected = false;
			Utils.showToast(getActivity(),
					getString(R.string.max_select_file_count));
		} else {
			mFileCount = fileData.isSelected ? mFileCount + 1 : mFileCount - 1;
			mCount.setText(getActivity().getString(R.string.text_send_count,
					mFileCount));
			// Only the tapped row's checkbox image is updated; the adapter is not refreshed.
			ImageView cb = (ImageView) view.findViewById(R.id.checkbox);
			cb.setImageResource(fileData.isSelected ? R.drawable.checked
					: R.drawable.unchecked);
			if (fileData.isSelected) {
				mChooseFiles.add(mFiles.get(position));
			} else {
				mChooseFiles.remove(mFiles.get(position));
			}
		}
	}

	/**
	 * With no items, the choose bar is hidden and a message is shown. Otherwise a new adapter for
	 * the type is attached to whichever of the grid or list initView made visible.
	 */
	private void showSelectFileContent() {
		if (mFiles.isEmpty()) {
			mChooseBar.setVisibility(View.GONE);
			Utils.showToast(getActivity(), getActivity().getString(R.string.no_data));
		} else {
			mChooseBar.setVisibility(View.VISIBLE);
			if (FileType.APK.equals(mType)) {
				mAdapter = new AppAdapter(getActivity(), mFiles);
			} else if (FileType.PIC.equals(mType)) {
				mAdapter = new PictureAdapter(getActivity(), mFiles);
			} else if (FileType.MUSIC.equals(mType)) {
				mAdapter = new MusicAdapter(getActivity(), mFiles);
			} else {
				mAdapter = new VideoAdapter(getActivity(), mFiles);
			}

			if (mGridView.getVisibility() == View.VISIBLE) {
				mGridView.setAdapter(mAdapter);
			} else {
				mListView.setAdapter(mAdapter);
			}
		}
	}

}
