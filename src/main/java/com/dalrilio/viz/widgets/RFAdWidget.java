/*
 * Shows an ad for a widget. Properties choose banner or interstitial, the ad size and the unit id,
 * and the ad object is created and loaded the first time a non-empty unit id arrives. A banner is
 * an AdView added to the parent widget's view and becomes this widget's view; an interstitial has
 * no view. One listener turns ad events into "ad-loaded", "ad-failed-load" and "user-touched-ad"
 * actions and, for banners, lays the view out again once an ad arrives. Layout uses the virtual
 * size picked by propertyToAdSize, converted to device pixels.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.widgets.geom.CGRect;
import com.dalrilio.viz.widgets.geom.CGRectPool;
import com.dalrilio.viz.widgets.geom.CGSize;

import java.util.Iterator;
import java.util.List;

public class RFAdWidget extends RFWidget {
	protected static final String TAG = "RFAdWidget";

	/**
	 * Virtual ad size used for layout, kept in step with mAdSize by propertyToAdSize; the defaults
	 * match a 320x50 banner.
	 */
	protected int mAdWidth=320;
	protected int mAdHeight=50;
	protected AdSize mAdSize = AdSize.BANNER;
	protected InterstitialAd mInterstitial;
	/**
	 * Any value other than "banner" leads to an interstitial in setPropertiesInternal.
	 */
	protected String mAdType = "banner";

	public RFAdWidget(Activity activity, boolean fAssignTagValues, String nodeName) {
		super(activity, nodeName);
	}
	
	@Override
	public void createView(Context context) {
		// No view at creation; a banner's view is only made in setPropertiesInternal once a unit
		// id is known.
		mView = null;
	}


	/**
	 * Besides returning the size, records its virtual width and height in mAdWidth and mAdHeight;
	 * "smart-banner" lays out as 320x50, and any unknown string is logged and treated as 320x50.
	 * size must not be null.
	 */
	public AdSize propertyToAdSize(String size)
	{
		AdSize adSize;
		
		if(size.equals("320x50"))
		{
			adSize = AdSize.BANNER;
			mAdWidth=320;
			mAdHeight=50;
		}
		else if(size.equals("468x60"))
		{
			adSize = AdSize.FULL_BANNER;
			mAdWidth=468;
			mAdHeight=60;
		}
		else if(size.equals("728x90"))
		{
			adSize = AdSize.LEADERBOARD;
			mAdWidth=728;
			mAdHeight=90;
		}
		else if(size.equals("300x250"))
		{
			adSize = AdSize.MEDIUM_RECTANGLE;
			mAdWidth=300;
			mAdHeight=250;
		}
		else if(size.equals("300x100"))
		{
			adSize = AdSize.LARGE_BANNER;
			mAdWidth=300;
			mAdHeight=100;
		}
		else if(size.equals("100x600"))
		{
			adSize = AdSize.WIDE_SKYSCRAPER;
			mAdWidth=100;
			mAdHeight=600;
		}
		else if(size.equals("smart-banner"))
		{
			adSize = AdSize.SMART_BANNER;
			mAdWidth=320;
			mAdHeight=50;
		}
		else
		{
			Log.e(TAG, "incorrect ad size specified " + size + " using default of 320x50");
			adSize = AdSize.BANNER;
			mAdWidth=320;
			mAdHeight=50;
		}
		
		return adSize;
	}
	
	@Override
	public List<TagValue> setPropertiesInternal(List<TagValue> tagValues, RFSandbox sandbox) throws RFShortcodeException {
	   String adUnitId = null;
	    // All tags are matched before any ad is created, so the order of type, size and unit id
	    // within one list does not matter; recognized tags are removed through the iterator, and
	    // "auto-collapse" and "network" are consumed without effect.
	    tagValues = TagValue.evaluateList(this, tagValues, sandbox);
	    for (Iterator<TagValue> it = tagValues.iterator(); it.hasNext();) {
	      TagValue tagValue = it.next();
	      boolean found = true;

	      if (tagValue.mTag.equals("auto-collapse")) {
	        // consumed, nothing else to do
	      } else if (tagValue.mTag.equals("network")) {
	        // consumed, nothing else to do
	      }
	      else if(tagValue.mTag.equals("type"))
		  {
	    	  mAdType = tagValue.mValue;
		  }
		  else if(tagValue.mTag.equals("admob-banner-size"))
		  {
			  mAdSize = propertyToAdSize(tagValue.mValue);
		  }
		 else if(tagValue.mTag.equals("admob-unit-id"))
		  {
		  	adUnitId = tagValue.mValue;
		  }
	      else {
	        found = false;
	      }
	      if (found) {
	        it.remove();
	      }
	    }

	    // A missing or empty unit id creates nothing, leaving mView null.
	    if(adUnitId != null && !adUnitId.equals("")) {
	    	AdListener adListener = new AdListener() {
	    		@Override
	    	    public void onAdFailedToLoad(int errorCode) {
	    			executeMatchingActions("ad-failed-load");
	    	        Log.d(TAG,"onAdFailedToLoad");
	    	    }

	    		@Override
	    	    public void onAdLoaded() {
	                executeMatchingActions("ad-loaded");
	                // interstitial ads have no view
	                if (mView == null) {
	                	return;
	                }
	                mView.invalidate();
	                // re-measure and re-layout the ad view now that the ad is loaded
	    			int widthSpec = View.MeasureSpec.makeMeasureSpec(mView.getMeasuredWidth(),
	    			        View.MeasureSpec.EXACTLY);
	    			int heightSpec = View.MeasureSpec.makeMeasureSpec(mView.getMeasuredHeight(),
	    			        View.MeasureSpec.EXACTLY);
	    			mView.measure(widthSpec, heightSpec);
	    			// The later measure at the ad's device size is the one that stands; layout
	    			// then keeps the current edges, and applyLayout repositions from mFrame if
	    			// fNeedsLayout is set.
	    			mView.measure(View.MeasureSpec.makeMeasureSpec((int) CGSize.widthToDevice(mAdWidth), View.MeasureSpec.EXACTLY),
	    			        View.MeasureSpec.makeMeasureSpec((int) CGSize.heightToDevice(mAdHeight), View.MeasureSpec.EXACTLY));
	    			mView.layout(mView.getLeft(), mView.getTop(), mView.getRight(), mView.getBottom());
	            	applyLayout();
	    	    }

	    		@Override
	    	    public void onAdOpened() {
	    	    	executeMatchingActions("user-touched-ad");
	    	        Log.d(TAG,"onAdOpened");
	    	    }

	    	    @Override
	    	    public void onAdClosed() {
	    	        Log.d(TAG,"onAdClosed");
	    	    }

	    	    @Override
	    	    public void onAdLeftApplication() {
	    	        Log.d(TAG,"onAdLeftApplication");
	    	    }

	    	};
	    	
	    	if (mAdType.equals("banner")) {
	    		// Creation happens only while mView is null, so later property updates with a new
	    		// unit id or size do not change an existing banner.
	    		if (mView == null) {
	    		    // Create the adView.
	    		    mView = new AdView(getActivity());
		    	    // Set the adListener.
		    	    
		    	    AdView adView = (AdView)mView;
		    	    adView.setAdListener(adListener);

		    	    // Set the adUnitId.
		    	    adView.setAdUnitId(adUnitId);
		    	    adView.setAdSize(mAdSize);

		    	    // The request is built, then the banner is attached to the parent widget's
		    	    // view, which must be a ViewGroup for the cast, and only then loaded.
		    	    AdRequest adRequest = new AdRequest.Builder()
		    	    .addTestDevice("YOUR_TEST_DEVICE_ID")
		    	    .build();

	    		    ((ViewGroup) getParent().getView()).addView(mView);    			    	    
		    	    // Load an ad into the AdMob banner view.
		    	    adView.loadAd(adRequest);

	    		}
	    	}
	    	else
	    	{
	    		// The same one-time rule holds for the interstitial: it is created and loaded only
	    		// once per widget.
	    		if(mInterstitial == null)
	    		{
	    			mInterstitial = new InterstitialAd(this.getActivity());
		    	    // Set the adUnitId.
	    			mInterstitial.setAdUnitId(adUnitId);
	    			// Set the adListener.
	    	    	mInterstitial.setAdListener(adListener);

		    	    // Load an ad into the AdMob interstitial ad.
		    	    AdRequest adRequest = new AdRequest.Builder()
		    	    .addTestDevice("YOUR_TEST_DEVICE_ID")
		    	    .build();

	    			mInterstitial.loadAd(adRequest);
	    			 
	    		}
	    	}

	    }

		
	    // The remaining unrecognized tags go to RFWidget, after any ad has been created.
	    return super.setPropertiesInternal(tagValues, sandbox);
	 }
	
	
	@Override
	public boolean executeOnLoad() {
		return true;
	}

	@Override
	public boolean autoExecute(List<TagValue> tagValues) {
		return true;
	}
	
	@Override
	public boolean execute(RFObject sender) throws Exception {
		// True only once a banner view exists; an interstitial, or a widget without a unit id,
		// reports false.
		return mView != null;
	}
	
	/**
	 * Ignores requestedSize: overrideSize gets the virtual ad size, for example 300x250 after
	 * "300x250", while the view is measured at that size in device pixels.
	 */
	@Override
	public void getPreferredSizeForLayoutSize(CGSize requestedSize, CGSize overrideSize) {
	  // measure the view at the ad's device size
	  int width = (int) CGSize.widthToDevice(mAdWidth);
	  int height = (int) CGSize.heightToDevice(mAdHeight);
	  getView().measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));

		overrideSize.set(mAdWidth, mAdHeight);
	  
	}

	@Override
	public void applyLayout() {
		if (getView() != null )
		{
			// Runs only when fNeedsLayout is set; the device frame comes from the rect pool and is
			// released after use. Example: a device frame at (10, 20) sized 320x50 lays the view
			// out at left 10, top 20, right 330, bottom 70.
			if (fNeedsLayout)
			{
			  CGRectPool rPool = CGRectPool.getInstance();
			  CGRect deviceFrame = rPool.allocate();
			  mFrame.sizeToDevice(deviceFrame);
		
			  Log.d(TAG, "applyLayout virtual " + getId() + " " + mFrame.toString());
			  Log.d(TAG, "applyLayout device " + getId() + " " + deviceFrame.toString());
			  
			  int right = (int) (deviceFrame.origin.x + deviceFrame.size.width);
			  int bottom = (int) (deviceFrame.origin.y + deviceFrame.size.height);
			  
			  getView().layout((int) deviceFrame.origin.x, (int)deviceFrame.origin.y, right, bottom);
			  
			  rPool.release(deviceFrame);
			}
		}
	}    

}
