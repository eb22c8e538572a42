package com.galberia.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.galberia.R;

/**Implements (Asynchronous/Synchronous) image views inside a custom relative layout container view.
 * 
 * Provides basic functionality to load images using the ImageLoader SDK powered by Cache mechanisms.
 * 
 * */

public class CustomImageView extends RelativeLayout {

	/**
	 * Instance of UniversalImageLoader SDK for asynchronous image loading
	 */
	protected ImageLoader imageLoader;
	
	/**
	 * Layout inflater for the current view
	 */
	protected LayoutInflater layoutInflater = null;
	/**
     * Relative layout containing the progress bar and the image
     */
    protected View inflatedView = null;
    /**
     * Progress bar shown while loading image.
     * Just a place holder because image downloads take time.
     */
    protected ProgressBar progressBar = null;
    /**
     * Image view to show the content.
     */
    protected ImageView artworkView;
    
    /**
     * Context the view was created with
     */
    private Context mContext = null;
    
    /**
     * Default Constructor when instantiating Custom Image View from the code
     * @param context
     */
	public CustomImageView(Context context) {
		super(context);
		// Both constructors must run initView, because loadImage and clearImage dereference
		// imageLoader and artworkView, which are only set there.
		initView(context);
	}

	/**
	 * Constructor when constructing this view using XML
	 * @param context
	 * @param attrs
	 */
	
	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	/**
	 * Main method to asynchronously load the image
	 * @param imageUrl A string representing the image URL
	 */
	protected void loadImage(String imageUrl) {
		// Start to download the image in background and Display it
		imageLoader.displayImage(imageUrl, artworkView,new ImageLoadingListener() {
			@Override
            public void onLoadingStarted(String imageUri, View view) {
                // The previous drawable is cleared before the spinner shows, so an old image is
                // not left visible while a new URL loads.
                clearImage();
                showProgress();
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // Failed, complete and cancelled all hide the spinner; if any of them did not, the
                // spinner would keep running after that outcome.
                hideProgress();
            }

            @Override
            public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
                hideProgress();
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                hideProgress();
            }
		});
	}

	/** 
	 * Helper method to hide the progress bar when content is being loaded
	 */
	protected void hideProgress() {
		if (progressBar != null)
			progressBar.setVisibility(View.GONE);
	}

	/**
	 * Initializer method called from the constructor to inflate the layout, assign ids
	 * to variables and make references.
	 * @param context
	 */
	protected void initView(Context context) {
		mContext = context;
		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = ImageLoader.getInstance();
		// With this view passed as root, the inflated children are attached to this RelativeLayout
		// and the call returns the root, so inflatedView is this view and the lookups search its
		// children.
		inflatedView = layoutInflater.inflate(R.layout.view_image_view,	this);
		//Progress bar and references
		progressBar = (ProgressBar)inflatedView.findViewById(R.id.progress_image);
		artworkView = (ImageView) inflatedView.findViewById(R.id.imgArtWork);
		// progressBar is used here without a null check, so the layout must contain
		// progress_image; showProgress and hideProgress check for null anyway.
		progressBar.setIndeterminate(true);
	}
	
	/**
	 * Helper method to  clear the initial image shown, to make way for fresh content
	 */
	protected void clearImage()
	{
		artworkView.setImageDrawable(null);
	}
	
	/**
	 * Helper method to show the progress bar when content is being loaded.
	 */
	protected void showProgress()
	{
		if(progressBar!=null)
		{
			progressBar.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * This just returns the current View object used.
	 * @return this view
	 */
	protected View getView() {
        return this;
    }

}
