/*
 * Shows a mixed list in which each entry is either a news notification or a reward offer, and
 * getView picks bindNews or bindOffer for each row by isNews(). Each getView call inflates a new
 * row and holder, so no view state carries over between rows. Offers are coloured by how soon they
 * expire, and a read or unread badge is shown only when the badges resource flag is on. The list
 * is held by reference; addItemFromList and removeItemFromList edit it and refresh the view, and
 * index errors are caught and printed only outside release builds.
 */
package com.galberia.adaptor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.UserNotification;
import com.galberia.models.UserNotificationV2;
import com.galberia.models.UserReward;
import com.galberia.utilities.DateUtility;

import java.util.ArrayList;

public class AdapterNewsOffersV2List extends BaseAdapter {

	protected	LayoutInflater inflater;

	protected 	DisplayImageOptions		imageOptions, delayedImageOptions;
	protected 	ImageLoader				imageLoader;
	protected 	Context context;
	protected 	ArrayList<UserNotificationV2> items;
	protected 	DateUtility dateUtility = 	null;

	/**
	 * Read once from a boolean resource in the constructor; when false, the status icon is hidden
	 * in both news and offer rows.
	 */
	private boolean doShowBadges = false;

	public AdapterNewsOffersV2List(ArrayList<UserNotificationV2> al, Context context){
		items = al;
		inflater = 	LayoutInflater.from(context);
		imageLoader = ImageLoader.getInstance();

		doShowBadges = context.getResources().getBoolean(R.bool.doShowBadges);
		// Thumbnails are cached in memory and on disc, and an empty URI or a failed load shows the
		// default icon.
		imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.showImageForEmptyUri(R.drawable.icon_default).showImageOnFail(R.drawable.icon_default).cacheOnDisc(true).build();

		// Used only for the read badge: the 1500 ms delay lets the unread icon show briefly before
		// the read icon replaces it.
		delayedImageOptions = new DisplayImageOptions.Builder()
				.delayBeforeLoading(1500)
				.build();

		this.context 	= context;
		dateUtility = new DateUtility(context);

	}

	/**
	 * The icon comes from the kind of the item at position, while the text and date come from el,
	 * that item's notification part. Any kind other than system or campaign gets the news icon.
	 */
	protected	void bindNews(ViewHolder holder, UserNotification el, int position){

		if(getItem(position).getKind()==UserNotificationV2.Kind.SYSTEM)
			holder.imageItem.setImageResource(R.drawable.icon_system_notification);

		else if(getItem(position).getKind()==UserNotificationV2.Kind.CAMPAIGN)
			holder.imageItem.setImageResource(R.drawable.icon_campaign);

		else if(getItem(position).getKind()==UserNotificationV2.Kind.NEWS)
			holder.imageItem.setImageResource(R.drawable.icon_news);

		else //Default Value
			holder.imageItem.setImageResource(R.drawable.icon_news);

		holder.coloredView.setBackgroundResource(R.color.news_colored_view_bg);

		// Offer-only views are hidden so the news text has the row to itself.
		holder.offerTitle.setVisibility(View.GONE);
		holder.offerDesc.setVisibility(View.GONE);

		holder.arrow.setVisibility(View.GONE);
		holder.newsDesc.setText(el.getMessage());
		if(holder.imageNotificationOverlay!=null){
			holder.imageNotificationOverlay.setVisibility(View.GONE);
		}
	
		// A date that fails to convert leaves the date field as inflated instead of dropping the
		// row.
		try {
			holder.dateTime.setText(dateUtility.convertDate(context, el.getCreatedAt(), context.getResources().getString(R.string.date_UserNotificationFormat)));
		} catch (Exception e) {

			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}
		
		// An unread notification shows the unread badge, then the loader swaps in the read badge
		// after the delay. readAt is set to a non-null value in memory, so later binds of the same
		// item take the read branch directly.
		if(doShowBadges)
			if(el.getReadAt()==null){
				holder.recordStatus.setImageResource(R.drawable.notification_unread);
				imageLoader.displayImage("drawable://"+R.drawable.notification_read, holder.recordStatus, delayedImageOptions);

				el.setReadAt("");
			}
			else
				holder.recordStatus.setImageResource(R.drawable.notification_read);		
		else
			holder.recordStatus.setVisibility(View.GONE);
		
	}

	/**
	 * Inserting at an index beyond the size throws; the error is caught and the list is left
	 * unchanged.
	 */
	public void addItemFromList(int location,UserNotificationV2 notificationV2)
	{
		try {
			items.add(location, notificationV2);
			notifyDataSetChanged();
		} catch (Exception e) {
			
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}		
	}

	/**
	 * Hides the news text and shows the arrow and the overlay, then maps the expiry bucket to a
	 * colour. Today gets the today colour, tomorrow and this week share the this-week colour, and
	 * older than a week gets its own colour. Any other bucket, or null, also uses the older colour
	 * but leaves the date text uncoloured.
	 */
	protected	void bindOffer(ViewHolder holder, UserReward el){
		holder.newsDesc.setVisibility(View.GONE);
		holder.arrow.setVisibility(View.VISIBLE);
		if(holder.imageNotificationOverlay!=null){
			holder.imageNotificationOverlay.setVisibility(View.VISIBLE);
		}
		
		holder.offerTitle.setText(el.getName());
		holder.offerDesc.setText(el.getDescription());

		UserReward.Expiry offerExpiry = el.getOfferExpiry();
		int		colorResId;
		boolean doShowExpiry = false;
		if (offerExpiry != null) {
			if (offerExpiry == UserReward.Expiry.TODAY) {
				doShowExpiry = true;
				colorResId	= R.color.NewsV2_offers_today;
			} else if (offerExpiry == UserReward.Expiry.TOMORROW || offerExpiry == UserReward.Expiry.THIS_WEEK) {
				doShowExpiry = true;
				colorResId	= R.color.NewsV2_offers_thisweek;
			} else if (offerExpiry == UserReward.Expiry.OLDER_THAN_WEEK) {
				doShowExpiry = true;
				colorResId	= R.color.NewsV2_offers_olderthanweek;
			} else {
				colorResId	= R.color.NewsV2_offers_olderthanweek;
			}
		} else {
			colorResId		= R.color.NewsV2_offers_olderthanweek;
		}

		// Passing true makes the badge depend only on whether readAt is null.
		setRecordStatus(holder.recordStatus, true, el);

		String	dateTimeTxt = "";

		if (!TextUtils.isEmpty(el.getExpiryDate()))	{
			dateTimeTxt = el.getExpiryDate();
		}

		applyExpiryColor(holder, colorResId, doShowExpiry);

		holder.dateTime.setText(dateTimeTxt);

		// Thumbnail
		String	thumbnail = "";

		if (!TextUtils.isEmpty(el.getThumbnail())) {
			thumbnail = el.getThumbnail();
		}

		// A missing thumbnail is passed as an empty URI, so the image options show the default
		// icon rather than nothing.
		imageLoader.displayImage(thumbnail, holder.imageItem, imageOptions);
	}

	/**
	 * With badges on, the icon shows unread only when isUnread is true and readAt is null; with
	 * badges off, the view is hidden.
	 */
	protected	void setRecordStatus(ImageView view, boolean isUnread, UserReward el) {
		if (doShowBadges) {
			int	imageResId;

			if (isUnread && el.getReadAt() == null) {
				imageResId	= R.drawable.notification_unread;
			} else {
				imageResId	= R.drawable.notification_read;
			}

			view.setImageResource(imageResId);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * The colour strip and the title always take the colour, but the date text only when
	 * doShowExpiry is true; otherwise it keeps its inflated colour.
	 */
	protected	void applyExpiryColor(ViewHolder holder, int colorResId,
			boolean doShowExpiry) {
		holder.coloredView.setBackgroundResource(colorResId);
		holder.offerTitle.setTextColor(context.getResources().getColor(colorResId));
		if (doShowExpiry) {
			holder.dateTime.setTextColor(context.getResources().getColor(colorResId));
		}
	}

	@Override
	public int getCount() {
		try{
			// A null list is reported as zero rows.
			return items.size();
		}catch(Exception e){

			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}
		return 0;
	}

	@Override
	public UserNotificationV2 getItem(int position) {
		try{
			return items.get(position);
		}catch(Exception e){

			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	/**
	 * Returns the adapter's own list, not a copy, so changes made through it appear only after
	 * notifyDataSetChanged.
	 */
	public ArrayList<UserNotificationV2> getItemList(){
		return items;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try{
			// A new row is inflated on every call and convertView is ignored, which the lint
			// suppression above covers.
			convertView = inflater.inflate(R.layout.item_news_offers_v2,null);
			ViewHolder holder = new ViewHolder(convertView);
			if(getItem(position).isNews()) {
				bindNews(holder, getItem(position).getNotifications(), position);

			}else {
				bindOffer(holder, getItem(position).getOffers());
			}
		}catch(Exception e){

			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}
		return convertView;
	}

	public UserNotificationV2 removeItemFromList(int location)
	{
		try {
			// The item is read before removal so it can be returned; a bad index throws before
			// anything is removed, and null is returned.
			UserNotificationV2 removed = items.get(location);
			items.remove(location);
			notifyDataSetChanged();
			return removed;
		} catch (Exception e) {
			
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}	
		return null;
	}

	@SuppressWarnings("unused")
	protected class ViewHolder{
		public TextView offerTitle, offerDesc, newsDesc, dateTime;
		public ImageView imageItem, recordStatus, imageNotificationOverlay;
		public View arrow, coloredView;

		public ViewHolder(View view){

			coloredView = view.findViewById(R.id.item_notification_coloredView);
			arrow = view.findViewById(R.id.item_notification_arrow);

			offerTitle = (TextView) view.findViewById(R.id.item_notification_offer_title);
			offerDesc = (TextView) view.findViewById(R.id.item_notification_offer_desc);
			newsDesc = (TextView) view.findViewById(R.id.item_notification_news);
			dateTime = (TextView) view.findViewById(R.id.item_notification_tv_date_time);

			imageItem = (ImageView) view.findViewById(R.id.item_notification_image);
			recordStatus = (ImageView) view.findViewById(R.id.item_notification_status);
			// The overlay is optional in the layout. When it is absent the field stays null, so
			// both bind methods check it before use.
			if(view.findViewById(R.id.item_notification_image_overlay) != null) {
				imageNotificationOverlay = (ImageView) view.findViewById(R.id.item_notification_image_overlay);
			}
			view.setTag(this);
		}
	}

}
