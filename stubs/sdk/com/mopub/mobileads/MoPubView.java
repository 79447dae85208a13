package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for MoPub's banner view (stubs/, no ad network behind it): with an ad unit id set,
 * loadAd shows a plain "Ad" placeholder and tells OnAdLoaded; with none, it tells OnAdFailed.
 */
public class MoPubView extends FrameLayout 
{
	public interface OnAdLoadedListener { void OnAdLoaded(MoPubView adView); }
	public interface OnAdFailedListener { void OnAdFailed(MoPubView adView); }

	private String adUnitId;
	private OnAdLoadedListener onAdLoaded;
	private OnAdFailedListener onAdFailed;

	public MoPubView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

	/** The placeholder never changes, so there is nothing to refresh. */
	public void setAutorefreshEnabled(boolean enabled) {}

	public void setOnAdLoadedListener(OnAdLoadedListener listener) { onAdLoaded = listener; }
	public void setOnAdFailedListener(OnAdFailedListener listener) { onAdFailed = listener; }

	public void loadAd() 
	{
		removeAllViews();
		if (adUnitId == null || adUnitId.isEmpty()) 
		{
			if (onAdFailed != null)
				onAdFailed.OnAdFailed(this);
			return;
		}
		TextView ad = new TextView(getContext());
		ad.setText("Ad");
		ad.setGravity(Gravity.CENTER);
		ad.setTextColor(Color.BLACK);
		ad.setBackgroundColor(Color.YELLOW);
		addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// This runs before loadAd returns, whereas MoPub calls it later, once an ad has come back
		// from the network.
		if (onAdLoaded != null)
			onAdLoaded.OnAdLoaded(this);
	}

	public void destroy() 
	{
		removeAllViews();
		onAdLoaded = null;
		onAdFailed = null;
	}
}
