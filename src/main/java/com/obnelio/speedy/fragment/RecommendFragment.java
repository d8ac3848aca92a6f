/*
 * Hosts three recommendation tabs, for top share, apps and games, each backed by a
 * RecommendContentFragment of the matching type in a child container. Tapping a panel shows that
 * tab's checked icon, resets the other two icons, and replaces the child fragment with a new one.
 * The top-share tab opens when the activity is created. An interstitial ad is set up with a
 * listener that shows the ad as soon as it finishes loading.
 */
package com.obnelio.speedy.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.ads.InterstitialAd;
import com.obnelio.speedy.R;
import com.obnelio.speedy.util.ToastAdListener;

public class RecommendFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Type codes handed to RecommendContentFragment, which sends them to the server as the
	 * request's type parameter.
	 */
	public static final int TAG_TOP_SHARE = 0;
	public static final int TAG_APP = 1;
	public static final int TAG_GAME = 2;

	private View mTopSharePanel;

	private View mAppPanel;

	private View mGamePanel;

	private ImageView mTopShare;

	private ImageView mApp;

	private ImageView mGame;

	private InterstitialAd mInterstitial;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_recommend, null);

		mTopShare = (ImageView) view.findViewById(R.id.top_share);
		mApp = (ImageView) view.findViewById(R.id.app);
		mGame = (ImageView) view.findViewById(R.id.game);

		mTopSharePanel = view.findViewById(R.id.top_share_panel);
		mAppPanel = view.findViewById(R.id.app_panel);
		mGamePanel = view.findViewById(R.id.game_panel);

		mTopSharePanel.setOnClickListener(this);
		mAppPanel.setOnClickListener(this);
		mGamePanel.setOnClickListener(this);

		mInterstitial = new InterstitialAd(getActivity());
		mInterstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		// The listener shows the ad as soon as a load completes; the isLoaded check guards the
		// show call.
		mInterstitial.setAdListener(new ToastAdListener(getActivity()) {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				if (mInterstitial.isLoaded()) {
					mInterstitial.show();
				}
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				super.onAdFailedToLoad(errorCode);
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The top-share tab is the one shown first.
		switchContent(new RecommendContentFragment(TAG_TOP_SHARE));
	}

	@Override
	public void onClick(View v) {
		// Each branch sets the tapped panel's icon to its checked image and the other two to their
		// default images, then loads a new content fragment, so that tab's paging starts again at
		// page 0.
		switch (v.getId()) {
		case R.id.top_share_panel:
			mTopShare.setImageResource(R.drawable.topshare_checked);
			mApp.setImageResource(R.drawable.re_app_default);
			mGame.setImageResource(R.drawable.game_default);
			switchContent(new RecommendContentFragment(TAG_TOP_SHARE));
			break;
		case R.id.app_panel:
			mTopShare.setImageResource(R.drawable.topshare_default);
			mApp.setImageResource(R.drawable.re_app_checked);
			mGame.setImageResource(R.drawable.game_default);
			switchContent(new RecommendContentFragment(TAG_APP));
			break;
		case R.id.game_panel:
			mTopShare.setImageResource(R.drawable.topshare_default);
			mApp.setImageResource(R.drawable.re_app_default);
			mGame.setImageResource(R.drawable.game_checked);
			switchContent(new RecommendContentFragment(TAG_GAME));
			break;
		}

	}

	/**
	 * Goes through the child fragment manager so the tab content lives inside this fragment's
	 * content_frame; replace removes the previous tab's fragment.
	 */
	private void switchContent(BaseFragment fragment) {
		FragmentTransaction transaction = getChildFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.content_frame, fragment);
		transaction.commit();
	}

}
