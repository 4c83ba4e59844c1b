package com.dalrilio.viz.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dalrilio.viz.BackgroundHandler;
import com.dalrilio.viz.Config;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.R;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.cache.CacheInputStream;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.network.WebService;
import com.dalrilio.viz.util.FileUtility;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFImageView;
import com.dalrilio.viz.views.RFSimpleFrame;
import com.dalrilio.viz.widgets.geom.CGRect;
import com.dalrilio.viz.widgets.geom.CGRectPool;
import com.dalrilio.viz.widgets.geom.CGSize;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class RFImageWidget extends RFWidget 
{
	protected static final String TAG = "RFImageWidget";
    
    public static int sLiveImageCount = 0;
    public static int sLiveImagePixels = 0;

	// Resource name of image resource. 
	protected String mImageName = null;

	// Bitmap size. May be smaller than available space.
	protected CGSize mImageSize;
	
	// Maximum allowed size in the scaled to screen space.
	// Values may be expressed relative to content view size (percentage integer)
	// or in points that become pixel values for the screen.
	protected String mMaxWidth = null;
	protected String mMaxHeight = null;
	
	// Width and height as given in the tags.
	protected String mSetWidth = null;
	protected String mSetHeight = null;
	
	protected boolean mfNoCache=false;
	
	protected boolean mfAllowStretch=false;
	
	protected boolean mfHideLoadingIndicator=true;
	
	protected final int PROGRESS_BAR_SIZE = 72;
	
	protected boolean mfIsShowingLoadingIndicator=false;
	
	protected boolean mfUsesMissingImagePlaceholder=false;
	
	protected boolean mfIsUsingMissingImagePlaceholder=false;
	
	protected boolean mfWasLastLoadFailure = false;
		
	protected SetImageHandler mCurrentHandler;
	
	private class ImageLoadOperation extends AsyncTask<Void,Void,Bitmap>
	{
        protected String mImagePath = null;

        private final WeakReference<ImageView> mImageViewReference;
        
        private boolean mfIsItWeb=false;
        
        public ImageLoadOperation(String imagePath, ImageView imageView)
        {                      
        	super();

            // Use a WeakReference to ensure the ImageView can be garbage collected
            mImageViewReference = new WeakReference<ImageView>(imageView);
            mImagePath = imagePath;
            
        }
		/**
		 * Runs off the UI thread. A null result with mfIsItWeb set tells onPostExecute to fetch
		 * over the network. A null result without it means the load failed.
		 */
		@Override
		protected Bitmap doInBackground(Void... params) 
		{
			Bitmap returnBitmap = null;
			
			if (Utility.isDeviceResource(mImagePath))
			{
				String imageFileName = mImagePath.substring("device://".length());
				returnBitmap = getImageFromEmbeddedAsset(imageFileName, mImageSize);
			}
			else if (Utility.isDocsResource(mImagePath) ||
				Utility.isCacheResource(mImagePath) ||
				Utility.isFileResource(mImagePath))
			{
				// local file: decode it directly
				String imageFileName = null;
				if (Utility.isFileResource(mImagePath))
			        imageFileName = mImagePath.substring("file://".length());
				else
			        imageFileName = FileUtility.getFilePath(mImagePath, RFImageWidget.this.getActivity()) + FileUtility.getFileName(mImagePath);
				
				try
				{
					InputStream dataStream = new FileInputStream(imageFileName);
					returnBitmap = BitmapFactory.decodeStream(dataStream);
					dataStream.close();
	                // Records the decoded size in mImageSize, which getPreferredSizeForLayoutSize
	                // later uses for sizing.
	                if (mImageSize != null)
	                	mImageSize.set(returnBitmap.getWidth(), returnBitmap.getHeight());
	                else
	                	mImageSize = new CGSize(returnBitmap.getWidth(), returnBitmap.getHeight());
				}
				catch (Exception ex)
				{
					
				}
			}
			else if (mImagePath != null && Uri.parse(mImagePath).isAbsolute())
			{
				// absolute URL. if in cache, load from cache and return
				returnBitmap = Config.getBitmapCache().getBitmap(mActivity, RFImageWidget.this, mImagePath, mImageSize);
				
				// if not in cache, tell handler to get it, return null 
				if (returnBitmap == null)
				{
					mfIsItWeb=true;
				}
			}
			else
			{
				// See if this is an embedded asset. If so, set image.
				returnBitmap = getImageFromEmbeddedAsset(mImagePath, mImageSize);

				// if not in bundle, look up a download URL. If there is one, run network step.
		    	if (returnBitmap == null)
		    	{
		    		// Replaces the name with its download URL, so the cache lookup and the network
		    		// request both use the URL. A null URL falls through to a null result and a
		    		// load failure.
		    		mImagePath = LoadView.getDownloadUrl(RFImageWidget.this, mImagePath);
		    		if (mImagePath != null)
		    		{			
	    				// See if the image is in the cache already. If so, set the image and return.
	    				returnBitmap = Config.getBitmapCache().getBitmap(mActivity, RFImageWidget.this, mImagePath, mImageSize);
	    				
	    				// if not in cache, tell handler to get it, return null 
	    				if (returnBitmap == null)
	    				{
                            mfIsItWeb=true;
	    				}
		    		}
		    	}
			}
			
			return returnBitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			
			if (mImageViewReference != null)
			{
				if (bitmap == null)
				{	
				    if (mfIsItWeb)
				    {
    	            	createLoadingIndicator();

    					// ok, can't be found in the cache. Time to go to the network.
    	                mCurrentHandler = new SetImageHandler(RFImageWidget.this,mImagePath);

    					String message="loadImage";
    	            	
    					if (getId().toString() == "list2-imageLocation-0" || getId().toString() == ("list2-imageLocation-0 "))
    			    	{
    						message="loadImage bad";
    						
    						Log.e(TAG,"Image is loading: list2-imageLocation-0" + mImagePath);
    			    	}
    					
    					// don't decrement until the thing completes loading.
    					getLoadView().incrementActionRefreshCount(RFImageWidget.this.getId(), message);
    	            	// must decrement this once the image has been loaded.

	    				BackgroundHandler imageHandler = new BackgroundHandler(mCurrentHandler);
	    	            WebService.makeRequest(mImagePath, false, imageHandler);
				    }
				    else
				    {

						// image load failed
						imageLoadFailed();

				    }
				    
				}
				else
				{
					// The image view may have been collected in the meantime. In that case the
					// bitmap is dropped and no "image-loaded" action fires.
					final ImageView imageView = mImageViewReference.get();
					if (imageView != null)
					{
						// this image has been loaded. Meter it.
						addBitmapToCount(bitmap, mImagePath);
						imageView.setImageBitmap(bitmap);
		    			refreshOnNewImage();

		    			executeMatchingActions("image-loaded");
					}
				}
			}
				
		}
	}
	
	public RFImageWidget(Activity activity,boolean fAssignTagValues,String widgetName)
	{		
		super(activity,widgetName);
		
		mImageSize = CGSize.newZero();
		
		// When fAssignTagValues is false, no view is created here and createView must be called
		// before use.
		if (fAssignTagValues)
			createView(activity);
	}
	
	@Override
	public void createView(Context context)
	{
		mView = new RFImageView(this, context);
		((RFImageView)mView).setScaleType(ImageView.ScaleType.CENTER_CROP);
	}
	
	public RFImageView getImageView() 
	{
		// While the loading indicator is shown, mView is the wrapping frame, and the image view is
		// its first child.
		if (mView instanceof RFSimpleFrame)
			return (RFImageView) ((ViewGroup) mView).getChildAt(0);
		else
			return (RFImageView) mView;
	}
	
	@Override
	public void init()
	{		
		// Recycles only when an image was set, then clears the per-tag settings back to their
		// defaults.
		if (mImageName != null)
		{
			recycleBitmap();
			mImageName = null;
		}
		mMaxWidth = null;
		mMaxHeight = null;
		mfAllowStretch = false;
		mfHideLoadingIndicator = true;
	}
	
	@Override
	public void setOnTouchListener(View.OnTouchListener l)
	{
        mOnTouchListener = l; 
		getImageView().setOnTouchListener(mOnTouchListener);
	}
	
	@Override
	public boolean applyFunction(String name,
	        RFPropertiesImpl      params)
	throws  RFActionException,
	        RFShortcodeException,
	        Exception 
	{
        boolean retval = true;

	    // Functions handled by the superclass take precedence over save-image.
	    if (super.applyFunction(name, params))
	        return retval;
	    
        Log.d(TAG, "applying function " + name + " to " + getId());
        if (name.equals("save-image"))
        	retval = saveImage();
        else
        	retval = false;

        return retval;
	}
	
	public boolean saveImage()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try
		{

			// see if the image view has a bitmap
			Drawable drw = this.getImageView().getDrawable();
			
			if (drw == null)
				return false;
			
			// Assumes the drawable is a BitmapDrawable. Any other type throws and fires
			// "save-image-failed".
			Bitmap bm=((BitmapDrawable) drw).getBitmap();
			
			// compress the bitmap to JPEG
			bm.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		}
		catch (Exception ex)
		{
			// compressing the image failed. 
			executeMatchingActions("save-image-failed");			
			return false;
		}

		// now write the bitmap to the file
		// Create a name for the saved image
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// Names have one-second resolution, so two saves within the same second target the same
		// file.
		String imageFileName = "RFImage_" + timeStamp;

		boolean fSuccess=false;

		try
		{
			File root = Environment.getExternalStorageDirectory();
	
			File f = new File(root.getAbsolutePath() + "/DCIM");
			File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + imageFileName+".jpg");
			try (FileOutputStream str = new FileOutputStream(file))
			{
				str.write(bytes.toByteArray());
			}
			
			// now make the photo show up in the gallery.
            MediaScannerConnection.scanFile(mActivity, new String[] { file.getAbsolutePath() }, null, null);

            executeMatchingActions("save-image-finished");

			fSuccess = true;
			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();

			executeMatchingActions("save-image-failed");

			fSuccess = false;
		}

		return fSuccess;
	}
	
	public void imageLoadFailed()
	{
		// Setting this flag makes the next setPropertiesInternal call retry the load.
		mfWasLastLoadFailure = true;
		executeMatchingActions("image-not-found");

        removeLoadingIndicator();

		if (mfUsesMissingImagePlaceholder)
		{
    		// see if the error placeholder was specified. If so, use it.
    		ImageView imageView = getImageView();
    		BitmapDrawable notFoundDrawable = (BitmapDrawable) mActivity.getResources().getDrawable(R.drawable.not_found);
    		
    		if (notFoundDrawable != null)
    		{
    			imageView.setImageBitmap(notFoundDrawable.getBitmap());
    			
    			mfIsUsingMissingImagePlaceholder = true;
    		}
		}
	}

	// checks to see if the image name has changed, taking into account the various string possibilities.
	boolean hasImageChanged(String currentName,String newName)
	{
		boolean fChanged = true;
		
		// Exactly one empty name counts as a change. Both empty counts as unchanged, and only two
		// non-empty names are compared by value.
		if (StringUtil.isEmpty(currentName) == StringUtil.isEmpty(newName))
		{
			// both image names are empty, or both have a value
			if (StringUtil.isEmpty(currentName) && StringUtil.isEmpty(newName))
			{
				fChanged = false;
			}
			else // both image names have non-zero length strings
			{
				fChanged = !currentName.equals(newName);
			}
		}
		
		return fChanged;
	}
	
	
	@Override
	public List<TagValue> setPropertiesInternal(List<TagValue> tags,RFSandbox sandbox) throws RFShortcodeException
	{
		tags = super.setPropertiesInternal(tags, sandbox);
		
		RFImageView imageView = getImageView();

		// has the name changed?
		String newImageName = null;
    	boolean fNeedsToGrabImageBitmap=false;
    	
    	// let's be smart here and only reload the bitmap if the name changes.
    	Iterator<TagValue> itTags = tags.iterator(); 
		while (itTags.hasNext())
		{
			TagValue tag = itTags.next();
			
			boolean consumed = true;
			
			if (tag.mTag.equals("image"))
			{
				newImageName = tag.mValue.trim();

				fNeedsToGrabImageBitmap = true;
			}
			else if (tag.mTag.equals("allow-stretch"))
			{
				mfAllowStretch = Utility.getBoolean(tag.mValue);
				
        		// Applies the scale type immediately, so the change takes effect without a new
        		// frame.
        		setDeviceImageScaling(this.getFrame().size, imageView);

			}
			else if (tag.mTag.equals("disallow-cache"))
			{
				mfNoCache = Utility.getBoolean(tag.mValue);
			}
			else if (tag.mTag.equals("max-width"))
			{
				mMaxWidth = tag.mValue;
				
			}
			else if (tag.mTag.equals("max-height"))
			{
				mMaxHeight = tag.mValue;
			}
			else if (tag.mTag.equals("width"))
			{
				// width and height are recorded but left in the list, so later handlers still see
				// them.
				consumed = false;
				mSetWidth = tag.mValue;
			}
			else if (tag.mTag.equals("height"))
			{
				consumed = false;
				mSetHeight = tag.mValue;
			}
			else if (tag.mTag.equals("hide-loading-indicator"))
			{
				boolean fHide = Utility.getBoolean(tag.mValue);
				
				// If the indicator is newly hidden, remove it.
				if (fHide && (fHide != mfHideLoadingIndicator))
				{
					removeLoadingIndicator();
				}
				
				mfHideLoadingIndicator = fHide;
			}
			else if (tag.mTag.equals("show-missing-image-placeholder"))
			{
				mfUsesMissingImagePlaceholder = Utility.getBoolean(tag.mValue);
			}
			else
			{
				consumed = false;
			}
			
			// Consumed tags are removed, so the returned list holds only tags this widget did not
			// handle.
			if (consumed)
				itTags.remove();
					
		}
		
		// see if the image has changed. If so, we'll load the loading indicator and start preparing for a full bitmap.
		if (fNeedsToGrabImageBitmap && hasImageChanged(mImageName,newImageName) ||
				mfWasLastLoadFailure)
		{
			// in either event, we'll be changing the image, so lets blow out the current one.
			// if we suspect that the load of the current image has failed, we want to grab the image again
			mfWasLastLoadFailure = false;

		
            // if the not found image is on there, removed it
			if (!mfIsUsingMissingImagePlaceholder)
			{
				// recycleBitmap will remove the loading indicator.
				recycleBitmap();
			}
			else
			{
				// remove the not found image
				getImageView().setImageBitmap(null);
				mfIsUsingMissingImagePlaceholder = false;
			}

			// Without an image tag this is a retry of the image that failed, so its name is kept.
			if (fNeedsToGrabImageBitmap)
				mImageName = newImageName;
			
			if (mImageName != null)
			{
				grabImageBitmap(mImageName);
			}
		} 
		
		return tags; 
	}
	
	@Override
	public int applyAlphaToView(float alpha)
	{
		// Maps 0..1 to the 0..255 range of ImageView.setAlpha(int). An alpha of 0.5 gives 127.
		int alphaByte = (int) (255.0f*alpha);
		
	    if (mView != null)
	    {
	    	if (!(mView instanceof RFImageView) )
	    	{
	    		RFSimpleFrame frameLayout = (RFSimpleFrame) mView;
				ImageView newView = (ImageView) frameLayout.getChildAt(0);
				newView.setAlpha(alphaByte);

				ProgressBar progressBar = (ProgressBar) frameLayout.getChildAt(1);
	    	}
	    	else
				((RFImageView)mView).setAlpha(alphaByte);
		} 
	    
	    return alphaByte;
	}
	
	private boolean shouldCreateLoadingIndicator()
	{
		return !mfHideLoadingIndicator && !mfIsShowingLoadingIndicator;
	}
	
	private boolean shouldRemoveLoadingIndicator()
	{
		return mfIsShowingLoadingIndicator;
	}
	
	
	// Wraps the image view in a frame together with an indeterminate progress bar.
	protected void createLoadingIndicator()
	{
        if (shouldCreateLoadingIndicator())
        {
            ViewGroup parent = (ViewGroup) mView.getParent();
            
            // currently this only works for non-container views.
			if (parent != null && !(parent instanceof AdapterView) && mView instanceof RFImageView)
			{
    			RFSimpleFrame simpleFrame = new RFSimpleFrame(this, mView.getContext());
    			
                // insert frame between mView and its parent
                if (parent != null)
                {
                    // Reinserts at the same index so sibling order in the parent is unchanged.
                    int i = parent.indexOfChild(mView);
                    parent.removeView(mView);
                    parent.addView(simpleFrame, i);
                }
                
        		simpleFrame.addView(mView);
        		simpleFrame.setWidget(this);

        		ProgressBar progressBar = new ProgressBar(mView.getContext());
        		progressBar.setIndeterminate(true);
        		
        		simpleFrame.addView(progressBar);

        		progressBar.invalidate();

        		// While wrapped, child 0 of the frame is the image view and child 1 is the
        		// progress bar. getImageView, applyAlphaToView, setFrame and applyLayout rely on
        		// this order.
        		mView = simpleFrame;
        		
        		mfIsShowingLoadingIndicator = true;
			}
        }
	}
	
	public class RemoveLoadingIndicatorRunnable implements Runnable 
	{

		@Override
		public void run() 
		{
	        removeLoadingIndicator();
		}
	}
	protected void removeLoadingIndicator()
	{
        if (shouldRemoveLoadingIndicator())
        {
            ViewGroup parent = (ViewGroup) mView.getParent();
            
            if (!(mView instanceof RFImageView) && !(parent instanceof AdapterView))
    		{
                // The flag is cleared only when the frame is actually unwrapped. Under an
                // AdapterView parent it stays set.
                mfIsShowingLoadingIndicator = false;
                
        		RFSimpleFrame frameLayout = (RFSimpleFrame) mView;

        		ImageView newView = (ImageView) frameLayout.getChildAt(0);
        		
                // put the image view back in the frame's place
                if (parent != null)
                {
                    int i = parent.indexOfChild(frameLayout);
                    // The image view must be removed from the frame before it is added to the
                    // parent, because a view may have only one parent.
                    parent.removeView(frameLayout);

                    frameLayout.removeView(newView);
                    parent.addView(newView, i);
                    

                    int imageIndex = parent.indexOfChild(newView);
                    Log.d(TAG,"removeLoadingIndicator frame index = " + i + " image index = " + imageIndex);
    			}

                mView = newView;
            }
        }
	}
	
	// reflow the layout after a new image has been set
	protected void refreshOnNewImage()
	{
	    // while the view is being parsed, we'll not do anything.
	    // the whole point here is to shift things when an image has loaded outside of the
	    // normal pattern.
		if (! LoadView.inParseView())
	    {
			// If either dimension is not fixed, the new image can change the widget size. The
			// count is raised around the reflow so that a refresh is still pending when the
			// payload actions run.
			if (!layoutInfo.widthIsDefined() || !layoutInfo.heightIsDefined())
			{
			    // let's make sure we refresh one more time before the payload operations are run
		    	// because they may change the view size.
			    getLoadView().incrementActionRefreshCount(getId(), "image-loaded");
			    
			    // reflow starting with this widget and commit it.
	    		getLoadView().setTopLevelRefreshWidget(this,null);

	    		getLoadView().decrementActionRefreshCount(getId(), "image-loaded");
			}
			else
			{
				// we have a forced size. just refresh the reflow
	    		getLoadView().setTopLevelRefreshWidget(this,null);
			}
		}
	}

	public static boolean isValidImageExtension(String filename)
	{
		String s = filename.toLowerCase();
		
		// Matching is case-insensitive and is done on the whole path's ending, so any http or
		// https URL passes regardless of its extension.
		return s.endsWith("jpeg") ||
				s.endsWith("jpg") ||
				s.endsWith("png") ||
				s.endsWith("gif") ||
				s.startsWith("http") ||
				s.startsWith("https");
		
	}

	@SuppressLint("NewApi")
	protected void grabImageBitmap(String imagePath)
	{
		// don't do anything if the extension isn't correct.
		if (!isValidImageExtension(imagePath))
		{
			Log.e(TAG,"bad image extension " + imagePath);

			// image load failed. 
			imageLoadFailed();

		}
		else
		{
			// if we have a currentHandler, cancel it.
			if (mCurrentHandler != null)
			{
				mCurrentHandler.setCancel(true);
				mCurrentHandler = null;
			}
			
			executeMatchingActions("image-began-loading");
			
			// On API 11 and above, execute() runs tasks one at a time. The thread pool lets
			// several image loads proceed in parallel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	        {
				new ImageLoadOperation(imagePath, getImageView()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	        }
	        else
	        {
	            new ImageLoadOperation(imagePath, getImageView()).execute();
	        }

		}
	}
	
	
	public boolean getImageFromEmbeddedAsset(ImageView imageView,String imageName)
	{
		Bitmap bitmap = null;
		
		boolean fFoundImage = false;
		try 
		{
			
			try 
    		{
				bitmap = decodeAsset(imageName,this.mImageSize);
    		}
    		catch(OutOfMemoryError e) 
    		{
    			Utility.LogException(TAG, e);
    			LoadView.onLowMemory(mActivity);
    		}
        	
        	if (bitmap != null)
        	{
        		imageView.setImageBitmap(bitmap);
        		addBitmapToCount(bitmap,imageName);
        		
    			refreshOnNewImage();
    			
    			fFoundImage = true;
    			
    			
    			executeMatchingActions("image-loaded");
        	}
		} 
		catch (IOException e)
		{
		}
		return fFoundImage;
	}
	
	// sets the loaded bitmap on the UI thread
	public class SetImageRunnable implements Runnable 
	{
		
		protected Bitmap mBitmap;

		public SetImageRunnable(Bitmap bm)
		{
			mBitmap = bm;
		}
		
		@Override
		public void run() 
		{
		    // Removes the indicator first so that getView returns the image view rather than the
		    // wrapping frame.
		    removeLoadingIndicator();
		    
            // get the imageview now that the loading indicator is gone
			final ImageView imageView = (ImageView) getView();

			imageView.setImageBitmap(mBitmap);

			// so, the image is loaded. See if we should reflow in the configured method
			refreshOnNewImage();
		}
	}
	    

	
	// Receives the network response for an image request. The request can be cancelled.
	protected class SetImageHandler extends Handler {
		
		protected RFImageWidget mRFImageWidget;
		protected String mBitmapName;
		protected boolean mfCancel;
		
		
		public SetImageHandler(RFImageWidget rfImageWidget, String bitmapName)
		{
		    super();
            Log.d(TAG, "initiating request for " + bitmapName);
		    
            mRFImageWidget = rfImageWidget;
		    mBitmapName = bitmapName;
		    mfCancel = false;
		}
		
		public SetImageHandler(Looper looper, RFImageWidget rfImageWidget, String bitmapName)
		{
            super(looper);
            Log.d(TAG, "initiating request for " + bitmapName);
            
            mRFImageWidget = rfImageWidget;
	        mBitmapName = bitmapName;
	        mfCancel = false;
		}
		
		public void setCancel(boolean fCancel)
		{
			Log.d(TAG, "cancel request for " + mBitmapName);
		    mfCancel = fCancel;
		}
		
		/**
		 * msg.what 0 carries the HttpURLConnection in msg.obj, and 1 carries the failure
		 * Exception. View changes are posted with runOnUiThread rather than made here.
		 */
		@Override
		public void handleMessage(Message msg) 
		{
			CacheInputStream inputStream = null;

			try
			{
				// request succeeded
				if (msg.what == 0)
				{
					try
					{
						HttpURLConnection conn = (HttpURLConnection) msg.obj;
                        
                        // Checks the cache again by URL, since the image may have been cached
                        // after the request was started.
                        Bitmap image = Config.getBitmapCache().getBitmap(mActivity, RFImageWidget.this,conn.getURL().toString(), mImageSize);
                        long length = 0;
                        if (image == null)
                        {
                            InputStream in = new BufferedInputStream(conn.getInputStream());
                            
                            // HttpURLConnection reports -1 when the length is unknown.
                            length = conn.getContentLength();
                            
                            if (mfNoCache)
                            {
                                int imageWidth = (int) mImageSize.width;
                                int imageHeight = (int) mImageSize.height;
                                
                                float screenRatio = CGSize.heightToDevice(100)/CGSize.widthToDevice(100);
                                
                                if (screenRatio > 1)
                                {
                                    imageHeight /= screenRatio;
                                }
                                else
                                {
                                    imageWidth /= screenRatio;
                                }
                                
                                // decode straight from the network, bypassing the cache
        					    image = decodeStream(in, (int) length, mImageSize); 
        					    in.close();
                            }
                            else
                            {
                                // CacheInputStream copies the bytes into the cache file while the
                                // bitmap is decoded from the same stream.
                                FileOutputStream outputStream = Config.getBitmapCache().addStream(conn.getURL().toString());
                    
                                inputStream = new CacheInputStream(in, outputStream);                       
                                image = decodeStream(inputStream, (int) length, mImageSize);
                            }
                        }
                        
                        
                        if (image == null)
                        {
                            Log.e(TAG, "null image for " + conn.getURL().toString());
                        }
                        
                        addBitmapToCount(image, conn.getURL().toString());

                        // A cancelled request is still decoded and cached, but it is not shown and
                        // fires no action; it still gives back its refresh count.
                        if (!mfCancel)
                        {
                            Log.d(TAG, "completing request for " + mBitmapName);

                            if (image != null)
						        mActivity.runOnUiThread(new SetImageRunnable(image));
                            else
                                mActivity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        imageLoadFailed();
                                    }
                                });
                            
					    	mRFImageWidget.getLoadView().decrementActionRefreshCount(mRFImageWidget.getId(), "loadImage");
					    	
                            if (image != null)
                                executeMatchingActions("image-loaded");
                        }
                        else
                            mRFImageWidget.getLoadView().decrementActionRefreshCount(mRFImageWidget.getId(), "loadImage");

					}
					catch (OutOfMemoryError e)
					{	
						mActivity.runOnUiThread(new Runnable() 
						{
							@Override
							public void run() 
							{
					            removeLoadingIndicator();
							}
						});
						
						LoadView.onLowMemory(mActivity);

				    	mRFImageWidget.getLoadView().decrementActionRefreshCount(mRFImageWidget.getId(), "loadImage");
						
						Log.e(TAG,"Memory ERROR accessing image");
					}
					catch (Exception ex)
					{
						Utility.LogException(TAG, ex);

						mRFImageWidget.getLoadView().decrementActionRefreshCount(mRFImageWidget.getId(), "loadImage");

						Log.e(TAG,"ERROR accessing image");
					}
				}
				// request failed
				else if (msg.what == 1)
				{
					// image load failed. 
					mActivity.runOnUiThread(new Runnable() 
					{
						@Override
						public void run() 
						{
							imageLoadFailed();
						}
					});
					
			    	mRFImageWidget.getLoadView().decrementActionRefreshCount(mRFImageWidget.getId(), "loadImage");

                    Exception wex = (Exception) msg.obj;

                    Log.e(TAG, "exception thrown trying to load image " + wex.getMessage());
				}
			}
			finally
			{
				// Closes the caching stream on every path, including decode errors.
				if (inputStream != null)
				{
					try
					{
						inputStream.close();
					}
					catch (Exception e)
					{
					}
				}
			}
		}
	}

	@Override
	public void getPreferredSizeForLayoutSize(CGSize layoutSize,CGSize result)
	{
		RFImageView imageView = getImageView();
	    
	    BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
	    
	    if (drawable == null)
	    {
	    	result.zero();
	    }
	    else
	    {
	        
	        // Get image size in device resolution. 
		    int imageWidth = (int)mImageSize.width;
		    int imageHeight = (int)mImageSize.height;
	        
	        // Scale up image to compare against device window.
	        // For example: if screen is 640px wide but image is only 160pt
	        // on a 4X then 4X image width is the fair thing to compare
	        // against.
	        
	        float ratio = CGSize.heightToDevice(100) / CGSize.widthToDevice(100);
	        
	        // Scales the image size by the screen's height-to-width device ratio. With a ratio of
	        // 1.5, a 300x300 image compares as 300x200. The compound assignment truncates the
	        // result back to int.
	        if (ratio > 1)
	        {
	            imageHeight /= ratio;
	        }
	        else
	        {
	            imageWidth /= ratio;
	        }
	        
		    float maxWidth,maxHeight;

		    maxWidth = getMaxSizeSetting("max-width",layoutSize.width,imageWidth);		    
		    maxHeight = getMaxSizeSetting("max-height",layoutSize.height,imageHeight);		    
		    		    
		    // Shrinks to fit the max limits while keeping the aspect ratio. A 400x200 image with
		    // max 200x300 exceeds only in width, so the height becomes 200*(200/400) = 100 and the
		    // result is 200x100.
		    if (maxHeight < imageHeight || maxWidth < imageWidth)
		    {
		    	// then set the target size down.
	    		if (maxHeight < imageHeight && maxWidth < imageWidth)
	    		{
	    			// pick whichever dimension is the most offensive.
	    			float limitRatio = maxHeight/maxWidth;
	    			float imageRatio = imageHeight/(float) imageWidth;
	    			
	    			// When both limits are exceeded, a smaller limit ratio than image ratio means
	    			// height is the tighter bound, so the width is derived from it. Otherwise the
	    			// height is derived from the width.
	    			if (limitRatio < imageRatio)
	    			{
	    				maxWidth = imageWidth*(maxHeight/imageHeight);
	    			}
	    			else
	    			{
	    				maxHeight = imageHeight*(maxWidth/imageWidth);
	    			}
	    		}
	    		else if (maxHeight < imageHeight)
	    		{
	    			maxWidth = imageWidth*(maxHeight/imageHeight);
	    		}
	    		else if (maxWidth < imageWidth)
	    		{
	    			maxHeight = imageHeight*(maxWidth/imageWidth);
	    		}
	    			
		    	result.set(maxWidth, maxHeight);
		    }
		    else
		    {
		    	result.set(imageWidth, imageHeight);
		    }

		    int frameWidth = (int) CGSize.widthToDevice(result.width);
		    int frameHeight = (int) CGSize.heightToDevice(result.height);
		    
			// OR-ing the pixel size into the EXACTLY mode forces the image view to measure to exactly
			// frameWidth by frameHeight device pixels.
			int widthSpec = View.MeasureSpec.EXACTLY | frameWidth;
	    	int heightSpec = View.MeasureSpec.EXACTLY | frameHeight;

	    	imageView.measure(widthSpec,heightSpec);
	    }
	}
	
	public void setDeviceImageScaling(CGSize deviceSize,RFImageView imageView)
	{
		// FIT_XY stretches the image to the frame and ignores its aspect ratio. CENTER_CROP keeps
		// the aspect ratio and crops the overflow.
		if (mfAllowStretch)
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		else
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}
	
	@Override
    public void setFrame(CGRect rect)
    {
        super.setFrame(rect);
        
        if (mView instanceof RFSimpleFrame)
        {
    		// Builds EXACTLY measure specs from the frame's own measured size, so the wrapped
    		// image view fills the whole frame.
    		int widthSpec = View.MeasureSpec.EXACTLY | mView.getMeasuredWidth();
    		int heightSpec = View.MeasureSpec.EXACTLY | mView.getMeasuredHeight();
    		
	    	RFImageView imageView = (RFImageView) ((RFSimpleFrame) mView).getChildAt(0);
	    	imageView.measure(widthSpec,heightSpec);
	    	
        	ProgressBar progressBar = (ProgressBar) ((RFSimpleFrame) mView).getChildAt(1);
    		
    		final int targetWidth = mView.getMeasuredWidth();
    		final int targetHeight = mView.getMeasuredHeight();
    		
			// The progress bar shrinks only when the frame is at most 72 pixels in both
			// dimensions. A 60x40 frame gets a 40x40 bar, while a 50x200 frame still gets the full
			// 72x72.
			if (targetWidth <= PROGRESS_BAR_SIZE && targetHeight <= PROGRESS_BAR_SIZE)
    		{
    			final int progressSize = Math.min(targetWidth, targetHeight);
    			
    			widthSpec = View.MeasureSpec.EXACTLY | progressSize;
        		heightSpec = View.MeasureSpec.EXACTLY | progressSize;

    			progressBar.measure(widthSpec, heightSpec);
    		}
    		else
    		{
    			widthSpec = View.MeasureSpec.EXACTLY | PROGRESS_BAR_SIZE;
        		heightSpec = View.MeasureSpec.EXACTLY | PROGRESS_BAR_SIZE;
        		
        		progressBar.measure(widthSpec, heightSpec);
    		}
    		
			setDeviceImageScaling(rect.size,imageView);
        }
        else
            setDeviceImageScaling(rect.size,(RFImageView) mView);
						
    }
	
	@Override
	public void applyLayout()
	{
	    if (getView() != null)
	    {
	        CGRectPool rPool = CGRectPool.getInstance();
	        // Every allocate from the pool is matched by the release at the end of this block.
	        CGRect deviceFrame = rPool.allocate();
	        
	        mFrame.sizeToDevice(deviceFrame);
	        
	        int right = (int) (deviceFrame.origin.x + deviceFrame.size.width);
	        int bottom = (int) (deviceFrame.origin.y + deviceFrame.size.height);
	        
	        if (mView instanceof RFSimpleFrame)
	        {
	    		mView.layout((int) deviceFrame.origin.x, (int) deviceFrame.origin.y, right, bottom);
                
                // Center the image in the frame.
                
                int centerX = (int) (deviceFrame.size.width / 2f);
	        	int centerY = (int) (deviceFrame.size.height / 2f);
	        	
	        	RFImageView imageView = getImageView();
	        	// Children are laid out relative to the frame. A 200x100 frame with a 120x60 image
	        	// places the image at (40,20)-(160,80).
	        	imageView.layout(centerX - imageView.getMeasuredWidth() / 2, centerY - imageView.getMeasuredHeight() / 2,
                        centerX + imageView.getMeasuredWidth() / 2, centerY + imageView.getMeasuredHeight() / 2);
	        	
                // Place loading indicator in the center.
	        	
	        	ProgressBar progressBar = (ProgressBar) ((RFSimpleFrame) mView).getChildAt(1);
                progressBar.layout(centerX - progressBar.getMeasuredWidth() / 2, centerY - progressBar.getMeasuredHeight() / 2,
                        centerX + progressBar.getMeasuredWidth() / 2, centerY + progressBar.getMeasuredHeight() / 2);
	        }
	        else
	        {
	            mView.layout((int) deviceFrame.origin.x, (int) deviceFrame.origin.y, right, bottom);
	        }
	        
	        rPool.release(deviceFrame);
	    }
	}

	public float getMaxSizeSetting(String maxSize,float availableSpace, float defaultVal)
	{
	    String maxSizeStr = null;
	    
	    // Compares by reference, so callers must pass the literals "max-width" or "max-height".
	    // Any other string leaves the result at defaultVal.
	    if (maxSize == "max-width")
	    	maxSizeStr = mMaxWidth;
	    else if (maxSize == "max-height")
	        maxSizeStr = mMaxHeight;
	    
	    float retval = defaultVal;
	    
	    if (maxSizeStr != null)
	    {
	    	if (StringUtil.isPercentage(maxSizeStr))
	    	{
	    		int val = Utility.getPercentageValue(maxSizeStr);
	    		
	    		// Percentages are taken of the available layout space. "50%" with 320 available
	    		// gives 160.
	    		retval = (val*availableSpace)/100.0f;
	    	}
	    	else
	    	{
	    		try
	    		{
	    			retval = Utility.parseFloat(maxSizeStr);

	    		}
	    		catch (NumberFormatException nfex)
	    		{
	    			Log.e(TAG,"exception attempting to parse " + maxSizeStr);
	    			Utility.LogException(TAG, nfex);
	    			// An unparsable limit becomes 0. Any image with a nonzero size in that
	    			// dimension then exceeds it, and both dimensions of the result scale to 0.
	    			retval = 0;
	    		}
	    	}
	    }

	    return retval;
	}
	
	
	@Override
	public synchronized void recycleBitmap()
	{
		if (mView != null)
		{
			if (mCurrentHandler != null)
			{
				mCurrentHandler.setCancel(true);
				mCurrentHandler = null;
			}
			
            removeLoadingIndicator();
            
            BitmapDrawable bitmapDrawable = (BitmapDrawable) getImageView().getDrawable();
            
            if (bitmapDrawable != null && bitmapDrawable.getBitmap() != null)
            {
            	removeBitmapFromCount(bitmapDrawable.getBitmap(), mImageName);
            	
    			// Detaches the bitmap from the view before recycling it, so the view never draws a
    			// recycled bitmap.
    			getImageView().setImageBitmap(null);
    			// The missing-image placeholder is the shared resource bitmap, so it is only detached.
    			if (!mfIsUsingMissingImagePlaceholder)
                    bitmapDrawable.getBitmap().recycle();
    			mfIsUsingMissingImagePlaceholder = false;
                // The name is cleared only when a bitmap was released. If no bitmap was set, the
                // name is kept, so restoreBitmap can still reload it.
                mImageName = null;
			}
		}

	}
	
	public static void addBitmapToCount(Bitmap image,String imageName)
	{
	}
	
	public static void removeBitmapFromCount(Bitmap image,String imageName)
	{
	}
	
	@Override
	public void restoreBitmap()
	{
		// grab the bitmap if the bitmap is not populated
		if (mView != null)
		{
            BitmapDrawable bitmapDrawable = (BitmapDrawable) getImageView().getDrawable();
            
            // Reloads only when the view has no bitmap and an image name is still known.
            if (bitmapDrawable == null || bitmapDrawable.getBitmap() == null)
            {
                if (mImageName != null)
                	grabImageBitmap(mImageName);
            }
		}
	}
	
	@Override
	public boolean supportsDirectAlpha()
	{
		return true;
	}
}
