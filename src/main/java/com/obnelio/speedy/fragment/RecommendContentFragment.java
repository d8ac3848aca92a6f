/*
 * Shows one recommendation category as a list that loads pages of 20 apps from a remote service
 * and appends each page as the user scrolls to the end. When there is no network,
 * onActivityCreated shows the empty view and stops there. Otherwise it wires the adapter, the
 * spinner footer and the scroll listener, then requests page 0. The callbacks in getApkList either
 * advance mPageIndex and append to mApks, the list shared with the adapter, or end paging by
 * clearing mHasMore and removing the footer. onScroll records whether the last row is visible, and
 * onScrollStateChanged asks for the next page when the list comes to rest there.
 */
package com.obnelio.speedy.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.obnelio.speedy.R;
import com.obnelio.speedy.adapter.RecommendAdapter;
import com.obnelio.speedy.data.ApkInfo;
import com.obnelio.speedy.util.HttpUtil;
import com.obnelio.speedy.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendContentFragment extends BaseFragment implements
		OnScrollListener {

	private View mEmptyView;

	private ListView mListView;

	private RecommendAdapter mAdapter;

	/**
	 * Backing list shared with mAdapter; pages are appended to it in place, so
	 * notifyDataSetChanged is enough to show them.
	 */
	private List<ApkInfo> mApks;

	private int mType;

	/**
	 * Zero-based page number sent to the server; it advances only after a non-empty page arrives,
	 * so an empty or failed response does not skip a page.
	 */
	private int mPageIndex;

	private boolean mIsBottom;

	/**
	 * Cleared after an empty page, a missing apps array, a JSON error or a failed request, and
	 * never set back to true here, so paging then stops for the life of this fragment.
	 */
	private boolean mHasMore = true;

	/**
	 * True while a request is in flight, which keeps onScrollStateChanged from asking for the same
	 * page twice.
	 */
	private boolean mIsLoadingPage;

	private LinearLayout mFooterView;

	public RecommendContentFragment() {
		mApks = new ArrayList<ApkInfo>();
	}

	/**
	 * The type goes into the arguments bundle rather than a field, so onCreateView reads it from
	 * getArguments.
	 */
	public RecommendContentFragment(int type) {
		this();
		Bundle args = new Bundle();
		args.putInt("type", type);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Requires arguments set through the int constructor; the no-argument constructor alone
		// sets none.
		mType = getArguments().getInt("type");
		View view = inflater.inflate(R.layout.fragment_re_content, null);
		mContent = view.findViewById(R.id.content);
		mLoading = view.findViewById(R.id.loading);
		mListView = (ListView) view.findViewById(R.id.listview);
		mEmptyView = view.findViewById(R.id.empty_view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!Utils.hasNetwork(getActivity())) {
			Utils.showToast(getActivity(),
					getString(R.string.no_network_for_recommend));
			showContent();
			mListView.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
		} else {
			initFooterView();

			mAdapter = new RecommendAdapter(getActivity(), mApks, mType);

			// The footer is added before setAdapter, the order that older ListView versions
			// require.
			mListView.addFooterView(mFooterView);
			mListView.setAdapter(mAdapter);

			mListView.setOnScrollListener(this);

			showLoading();

			getApkList();
		}
	}

	private void getApkList() {
		RequestParams params = new RequestParams();
		params.put("imei", Utils.getImei(getActivity()));
		params.put("android", "a");
		params.put("type", String.valueOf(mType));
		params.put("pageindex", mPageIndex);
		params.put("pageitem", 20);
		mIsLoadingPage = true;
		HttpUtil.get("http://api.example:8280/service/getRecommand.do",
				params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						mIsLoadingPage = false;
						try {
							// A status other than "ok" changes only the loading views; mHasMore
							// stays true, so a later scroll to the bottom requests the same page
							// again.
							if ("ok".equals(response.getString("status"))) {
								JSONArray apps = response.getJSONObject(
										"result").getJSONArray("apps");
								if (apps != null) {
									Gson gson = new Gson();

									List<ApkInfo> apks = gson.fromJson(
											apps.toString(),
											new TypeToken<List<ApkInfo>>() {
											}.getType());
									// Example: after pages 0 and 1 return 20 apps each, mPageIndex
									// is 2 and mApks holds 40; if page 2 comes back empty, paging
									// ends and the spinner row is removed.
									if (apks != null && !apks.isEmpty()) {
										mPageIndex++;
										mApks.addAll(apks);
										mAdapter.notifyDataSetChanged();
									} else {
										mHasMore = false;
										mListView.removeFooterView(mFooterView);
									}
									mListView.setVisibility(View.VISIBLE);
									mEmptyView.setVisibility(View.GONE);
								} else {
									mHasMore = false;
									mListView.removeFooterView(mFooterView);

									mListView.setVisibility(View.GONE);
									mEmptyView.setVisibility(View.VISIBLE);
								}
							}
						} catch (JSONException e) {
							// On malformed JSON, paging stops but rows that were already loaded
							// stay on screen.
							mHasMore = false;
							mListView.removeFooterView(mFooterView);
						}
						showContent();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// A failed request hides the list even when earlier pages had loaded.
						mIsLoadingPage = false;
						showContent();
						mHasMore = false;
						mListView.removeFooterView(mFooterView);

						mListView.setVisibility(View.GONE);
						mEmptyView.setVisibility(View.VISIBLE);
					}
				});
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// totalItemCount counts the footer row, so this is true once the spinner comes into view;
		// with 20 apps plus the footer, first 15 and visible 6 give 21.
		if (firstVisibleItem + visibleItemCount == totalItemCount) {
			mIsBottom = true;
		} else {
			mIsBottom = false;
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Loading starts only when scrolling has stopped at the bottom, not during a fling past
		// it.
		if (mIsBottom && mHasMore && !mIsLoadingPage && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			getApkList();
		}

	}

	/**
	 * Builds the paging footer: a centered horizontal row with a minimum height of 60 pixels that
	 * holds only a spinner.
	 */
	private void initFooterView() {
		mFooterView = new LinearLayout(getActivity());
		mFooterView.setMinimumHeight(60);
		mFooterView.setGravity(Gravity.CENTER);
		mFooterView.setOrientation(LinearLayout.HORIZONTAL);
		ProgressBar progressBar = new ProgressBar(getActivity());
		progressBar.setPadding(0, 0, 15, 0);

		LinearLayout.LayoutParams progressBarLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mFooterView.addView(progressBar, progressBarLayoutParams);
	}

}
