/*
 * Renders account history records as list rows, each with a view holder that caches its child
 * views and is stored as the row's tag, so recycled rows skip the lookups. getView first colours
 * the row through bindColors, then fills every text field through setTextOrEmpty, and finally
 * calls bindExtras so subclasses can add to a fully bound row. Errors in counting, lookup or
 * binding are caught and printed only in non-release builds, so a bad record leaves a partly bound
 * row instead of crashing the list.
 */
package com.galberia.adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.AccountHistory;
import com.galberia.utilities.DateUtility;

import java.util.ArrayList;

public class AccountHistoryAdapter extends BaseAdapter
{
	protected Context		context;
	/**
	 * Held by reference, not copied, so changes to the caller's list appear once the adapter is
	 * notified.
	 */
	protected ArrayList<AccountHistory>	histories;
	protected DateUtility	dateUtility	= null;
	protected LayoutInflater inflater;

	public AccountHistoryAdapter(ArrayList<AccountHistory> records, Context context)
	{
		histories = records;
		inflater = LayoutInflater.from(context);
		this.context = context;
		dateUtility = new DateUtility(context);
	}

	/**
	 * Empty hook for subclasses; getView calls it after colours and all text are bound, so an
	 * override can change any of them.
	 */
	protected void bindExtras(int position, ViewHolder holder)
	{
	}

	/**
	 * Picks one of two palettes. A pending record gets the pending colours for body, footer and
	 * both point texts. Otherwise the standard palette is used, and the point colour depends on
	 * whether the event name contains "Redemption". Every branch sets every coloured view, so a
	 * recycled row never keeps the previous record's colours.
	 */
	protected void bindColors(ViewHolder holder, AccountHistory item)
	{
		if (item.isPendingRefresh())
		{
			holder.body.setBackgroundColor(context.getResources().getColor(R.color.AccountHistory_bg_body_pending));
			holder.footer.setBackgroundColor(context.getResources().getColor(R.color.AccountHistory_bg_footer_pending));
			holder.footerItems.setTextColor(context.getResources().getColor(R.color.AccountHistory_footer_text_pending));
			holder.footerRewards.setTextColor(context.getResources().getColor(R.color.AccountHistory_footer_text_pending));
			holder.footerPoints.setTextColor(context.getResources().getColor(R.color.AccountHistory_footer_text_pending));
			holder.bodyPoints.setTextColor(context.getResources().getColor(R.color.AccountHistory_text_point_pending));
			holder.bodyPointsSecondary.setTextColor(context.getResources().getColor(R.color.AccountHistory_text_point_pending));
		}
		else
		{
			holder.body.setBackgroundColor(context.getResources().getColor(R.color.AccountHistory_bg_body));
			holder.footer.setBackgroundColor(context.getResources().getColor(R.color.AccountHistory_bg_footer));
			holder.footerItems.setTextColor(context.getResources().getColor(R.color.AccountHistory_footer_text));
			holder.footerRewards.setTextColor(context.getResources().getColor(R.color.AccountHistory_footer_text));
			holder.footerPoints.setTextColor(context.getResources().getColor(R.color.AccountHistory_footer_text));

			if (item.getEventName().contains("Redemption"))
			{
				holder.bodyPoints.setTextColor(context.getResources().getColor(R.color.AccountHistory_text_point_positive));
				holder.bodyPointsSecondary.setTextColor(context.getResources().getColor(R.color.AccountHistory_text_point_positive));
			}
			else
			{
				holder.bodyPoints.setTextColor(context.getResources().getColor(R.color.AccountHistory_text_point_negative));
				holder.bodyPointsSecondary.setTextColor(context.getResources().getColor(R.color.AccountHistory_text_point_negative));
			}
		}

		// Arrow on redemption events - show if and only if it's a redemption
		// and it contains details
		if (item.getEventName().contains("Redemption") && item.getEventDeatils() != null)
			holder.arrow.setVisibility(View.VISIBLE);
		else
			holder.arrow.setVisibility(View.INVISIBLE);
	}

	protected void setTextOrEmpty(String val, TextView view)
	{
		setFormattedText(val, view, "", "");
	}

	/**
	 * A null value yields an empty string rather than leaving the old text, so a reused row never
	 * shows a stale value; for example "120" with "+" and " pts" becomes "+120 pts", while null
	 * becomes "".
	 */
	protected void setFormattedText(String val, TextView view, String preTxt, String postTxt)
	{
		String txt = "";
		if (val != null)
			txt = preTxt + val + postTxt;
		view.setText(txt);
	}

	@Override
	public int getCount()
	{
		try
		{
			// A null list throws here and is reported as zero rows.
			return histories.size();
		}
		catch (Exception e)
		{
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}
		return 0;
	}

	@Override
	public AccountHistory getItem(int position)
	{
		try
		{
			// An out-of-range position or a null list returns null; getView then fails inside its
			// own try when it dereferences the item.
			return histories.get(position);
		}
		catch (Exception e)
		{
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		try
		{
			ViewHolder holder;
			// A recycled row already carries its ViewHolder as its tag, set by the ViewHolder
			// constructor.
			if (convertView != null)
				holder = (ViewHolder) convertView.getTag();
			else
			{
				// Inflated without a parent, so the root element's layout parameters from the XML
				// are not applied.
				convertView = inflater.inflate(R.layout.item_account_history, null);
				holder = new ViewHolder(convertView);
			}

			bindColors(holder, getItem(position));

			setTextOrEmpty(getItem(position).getTitle(), holder.bodyTitle);
			setTextOrEmpty(getItem(position).getDescription(), holder.bodyMessage);
			setTextOrEmpty(getItem(position).getProcessedValue(), holder.bodyPoints);
			setTextOrEmpty(getItem(position).getSubValue(), holder.bodyPointsSecondary);

			setTextOrEmpty(getItem(position).getBarColumnFirst(), holder.footerPoints);
			setTextOrEmpty(getItem(position).getBarColumnSecond(), holder.footerRewards);
			setTextOrEmpty(getItem(position).getBarColumnThird(), holder.footerItems);

			// The date is formatted with the shared notification format string, and a null result
			// from convertDate clears the field.
			setTextOrEmpty(dateUtility.convertDate(context, getItem(position).getDate(), context.getResources().getString(R.string.date_UserNotificationFormat)), holder.bodyDate);
			bindExtras(position, holder);

		}
		catch (Exception e)
		{
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}
		return convertView;
	}

	public class ViewHolder
	{
		public View		body, footer, arrow;
		public TextView	bodyPoints, bodyPointsSecondary, bodyMessage, bodyTitle, bodyDate;
		public TextView	footerRewards, footerPoints, footerItems;

		/**
		 * Every child view is looked up once here, and the holder tags the row so getView can
		 * reuse it.
		 */
		public ViewHolder(View view)
		{
			body = view.findViewById(R.id.AccountHistory_body);
			footer = view.findViewById(R.id.AccountHistory_footer);

			bodyPoints = (TextView) view.findViewById(R.id.AccountHistory_body_points);
			bodyTitle = (TextView) view.findViewById(R.id.AccountHistory_body_title);
			bodyDate = (TextView) view.findViewById(R.id.AccountHistory_body_date);

			bodyPointsSecondary = (TextView) view.findViewById(R.id.AccountHistory_body_points_secondary);

			bodyMessage = (TextView) view.findViewById(R.id.AccountHistory_body_message);

			footerRewards = (TextView) view.findViewById(R.id.AccountHistory_footer_Rewards);
			footerPoints = (TextView) view.findViewById(R.id.AccountHistory_footer_points);
			footerItems = (TextView) view.findViewById(R.id.AccountHistory_footer_items);

			arrow = view.findViewById(R.id.AccountHistory_deatils_arrow);

			view.setTag(this);
		}
	}

}
