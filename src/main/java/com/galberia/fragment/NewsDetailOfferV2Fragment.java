/*
 * Shows a single UserReward passed in through the fragment arguments, with its title, description,
 * thumbnail, an optional future start date and an expiry date coloured by how soon it ends.
 * onCreateView has to run its steps in order: it reads the reward, then findViews, loadThumbnail
 * and bindDates, and only then setDateText. bindDates computes the expiryColor and expiryDate
 * fields that setDateText consumes. Tapping redeem checks connectivity and then shows a
 * confirmation dialog. Confirming passes the reward to the host activity, which must implement
 * INewsDetailOfferV2Fragment.
 */
package com.galberia.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.galberia.R;
import com.galberia.adaptor.OfferExpiry;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.UserReward;
import com.galberia.services.Dialogs;
import com.galberia.utilities.Alert;
import com.galberia.utilities.DateUtility;
import com.galberia.utilities.Util;

public class NewsDetailOfferV2Fragment extends Fragment implements View.OnClickListener {

	/**
	 * Callback interface
	 */
	protected INewsDetailOfferV2Fragment listener = null;

	/**
	 * Bundle key written by newInstance and read back in onCreateView.
	 */
	private static final String DESCRIBABLE_KEY = "userReward_key";

	protected DateUtility dateUtility = null;

	protected Activity activity = null;

	protected TextView dateView;

	protected TextView titleView, descView, startDateView;

	protected View rootView, redeemButton;

	protected UserReward reward;

	/**
	 * Universal Image Loader
	 */
	protected ImageLoader imageLoader;
	protected DisplayImageOptions imageOptions;

	/**
	 * Offer expiry color.
	 */
	protected int expiryColor;
	/**
	 * Empty by default, so the date view shows empty text when the reward has no expiry date.
	 */
	protected String expiryDate = "";

	protected ImageView picView;
	protected String thumbnailUrl;
	protected Dialogs dialogs;

	/**
	 * Stays false when the reward has no start date, which hides the start date view.
	 */
	protected boolean startDateFuture = false;
	protected View picContainer;

	public interface INewsDetailOfferV2Fragment {
		/**
		 * Called when the user confirms the redemption of a reward.
		 *
		 * @param reward
		 *            the reward to redeem.
		 */
		void onRedemptionClick(final UserReward reward);
	}

	/**
	 * Despite its name, the parameter is the reward itself; it is stored as a Serializable so
	 * onCreateView can restore it.
	 */
	public static NewsDetailOfferV2Fragment newInstance(final UserReward position) {
		NewsDetailOfferV2Fragment mFragment = new NewsDetailOfferV2Fragment();
		Bundle mBundle = new Bundle();
		mBundle.putSerializable(DESCRIBABLE_KEY, position);
		mFragment.setArguments(mBundle);
		return mFragment;
	}

	/**
	 * shows the confirmation dialog for redeem
	 */
	protected void confirmRedeem(final UserReward reward) {
		dialogs = new Dialogs(getActivity());
		// Only OK forwards the reward to the host; cancelling does nothing, and the phone number
		// passed to onOkListner is not used here.
		dialogs.showDialog(getString(R.string.str_redeem), getString(R.string.reddem_confirmation_msg), Boolean.TRUE,
				new Dialogs.DialogListner() {
					@Override
					public void onCancelListner() {
					}
					@Override
					public void onOkListner(String phoneNumber) {
						listener.onRedemptionClick(reward);
					}
				});
	}

	/**
	 * Requires findViews to have run first, because it uses redeemButton and dateView. The start
	 * date view is looked up with a null check because the layout may not contain it. The colour
	 * and expiry text are only stored here; setDateText applies them afterwards.
	 */
	protected void bindDates() {

		if (reward.getStartDateTZ() != null) {
			startDateFuture = dateUtility.isFutureDate(activity, reward.getStartDateTZ());
		}

		// Show the start date only for offers starting in the future
		if (startDateFuture) {
			if ((rootView.findViewById(R.id.fragment_newsdetailv2_start_date)) != null) {
				startDateView = (TextView) rootView.findViewById(R.id.fragment_newsdetailv2_start_date);
				startDateView.setVisibility(View.VISIBLE);
				if (reward.getStartDateTZ() != null) {
					String startDateNewFormat = dateUtility.setStartDateOnScreen(reward.getStartDateTZ(),
							activity.getString(R.string.date_offersExpiryTimeFormat));
					startDateView.setText(getResources().getString(R.string.str_offers_start_date, startDateNewFormat));
				}
			}
		} else {
			if ((rootView.findViewById(R.id.fragment_newsdetailv2_start_date)) != null) {
				startDateView = (TextView) rootView.findViewById(R.id.fragment_newsdetailv2_start_date);
				startDateView.setVisibility(View.GONE);
			}
		}

		redeemButton.setVisibility(View.VISIBLE);
		dateView.setVisibility(View.VISIBLE);
		if (reward.getOfferExpiry() != null) {
			setExpiryColor(reward.getOfferExpiry());
		} else {
			// A reward with no expiry category gets the same colour as the fallback in
			// setExpiryColor.
			expiryColor = R.color.NewsV2_offers_olderthanweek;
		}

		if (!TextUtils.isEmpty(reward.getExpiryDate())) {
			expiryDate = reward.getExpiryDate();
		}
	}

	protected void setDateText(String text, int expiryColor) {
		// expiryColor holds a colour resource id, not a colour value, so it is resolved here.
		dateView.setTextColor(activity.getResources().getColor(expiryColor));
		dateView.setText(text);
	}

	protected void initImageOptions() {
		// Universal Image Loader initialization.
		imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).showImageForEmptyUri(R.drawable.icon_default)
				.showImageOnFail(R.drawable.icon_default).cacheOnDisc(true).build();
	}

	/**
	 * TOMORROW and THIS_WEEK share the this-week colour. OLDER_THAN_WEEK and any unmatched value
	 * share the older-than-week colour. The constants are compared by reference.
	 */
	protected void setExpiryColor(OfferExpiry offerExpiry) {

		if (offerExpiry == UserReward.Expiry.TODAY) {
			expiryColor = R.color.NewsV2_offers_today;

		} else if (offerExpiry == UserReward.Expiry.TOMORROW) {
			expiryColor = R.color.NewsV2_offers_thisweek;

		} else if (offerExpiry == UserReward.Expiry.THIS_WEEK) {
			expiryColor = R.color.NewsV2_offers_thisweek;

		} else if (offerExpiry == UserReward.Expiry.OLDER_THAN_WEEK) {
			expiryColor = R.color.NewsV2_offers_olderthanweek;

		} else {
			expiryColor = R.color.NewsV2_offers_olderthanweek;
		}
	}

	protected void loadThumbnail() {

		// If the reward has no thumbnail, thumbnailUrl stays null and the loader shows
		// icon_default through showImageForEmptyUri.
		if (!TextUtils.isEmpty(reward.getThumbnail())) {
			thumbnailUrl = reward.getThumbnail();
		}

		if ((rootView.findViewById(R.id.fragment_newsdetailv2_pic_container)) != null) {
			picContainer = rootView.findViewById(R.id.fragment_newsdetailv2_pic_container);

			// When the picture container exists, the scale type is adjusted after loading. A
			// bitmap exactly the container's size uses FIT_XY; for example, 300x200 in a 300x200
			// container. Any other size, such as 600x400, uses CENTER_CROP. A URI containing the
			// thumb image name uses CENTER_INSIDE.
			imageLoader.displayImage(thumbnailUrl, picView, imageOptions, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					super.onLoadingComplete(imageUri, view, loadedImage);
					if (loadedImage != null || (imageUri != null && imageUri.length() > 0)) {

						// Skips the scale adjustment once the fragment is detached, since
						// getString needs an attached fragment.
						if (getActivity() != null && isAdded()) {
							int originalWidth = loadedImage.getWidth();
							int originalHeight = loadedImage.getHeight();

							int h = picContainer.getHeight();
							int w = picContainer.getWidth();

							/**
							 * Using CENTER_CROP the default image will be padded to the ImageView therefore
							 * the dummy will be shown as a Glitch
							 *
							 */
							if (originalWidth == w && originalHeight == h) {
								picView.setScaleType(ImageView.ScaleType.FIT_XY);
							} else {
								picView.setScaleType(ImageView.ScaleType.CENTER_CROP);
							}
							if (imageUri.contains(getString(R.string.str_galberia_thumb_image_name))) {
								picView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							}
							/**
							 * Assign the loaded bitmap to the ImageView manually Instead of just relying on
							 * the ImageLoader object to assign the bitmap
							 */
						}
						// Displays the image again after the scale type is set; the options enable
						// memory caching for this second request.
						imageLoader.displayImage(thumbnailUrl, picView, imageOptions);
					}
				}
			});
		} else {
			imageLoader.displayImage(thumbnailUrl, picView, imageOptions);
		}
	}

	/**
	 * Must run before loadThumbnail and bindDates, which use these views.
	 */
	protected void findViews() {
		redeemButton = rootView.findViewById(R.id.fragment_newsdetailv2_btnRedeem);
		picView = (ImageView) rootView.findViewById(R.id.fragment_newsdetailv2_pic);
		titleView = (TextView) rootView.findViewById(R.id.fragment_newsdetailv2_title);
		descView = (TextView) rootView.findViewById(R.id.fragment_newsdetailv2_desc);
		dateView = (TextView) rootView.findViewById(R.id.fragment_newsdetailv2_date);
	}

	/**
	 * Sets the callback {@link #listener} when an activity is attached to this
	 * fragment.
	 */
	@Override
	public void onAttach(final Context activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host does not implement INewsDetailOfferV2Fragment. The
		// redemption callback depends on this assignment.
		listener = (INewsDetailOfferV2Fragment) activity;
	}

	@Override
	public void onClick(final View view) {
		if (view.getId() == R.id.fragment_newsdetailv2_btnRedeem) {
			try {
				// Without internet access, an alert is shown instead of the confirmation dialog.
				// Stack traces are printed only in non-release builds.
				if (Util.hasInternetAccess(getActivity())) {
					confirmRedeem(reward);
				} else {
					Alert.showAlertView(getActivity());
				}
			} catch (Exception e) {
				if (!GalberiaApplication.getAppliation().isRelease()) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * On View create, return the layout view after views found and initialized.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_news_offers_v2_detail, container, false);
		activity = getActivity();

		// Date format.
		dateUtility = new DateUtility(activity);
		// Requires arguments created by newInstance; every later step reads this reward.
		reward = (UserReward) getArguments().getSerializable(DESCRIBABLE_KEY);

		// Universal Image Loader initialization.
		imageLoader = ImageLoader.getInstance();
		initImageOptions();
		findViews();
		loadThumbnail();
		titleView.setText(reward.getName());
		descView.setText(reward.getDescription());

		bindDates();

		// Must follow bindDates, which fills in expiryDate and expiryColor.
		setDateText(expiryDate, expiryColor);

		redeemButton.setOnClickListener(this);

		return rootView;
	}
}
