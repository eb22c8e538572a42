package com.galberia.adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.RedeemInfo;
import com.galberia.utilities.DateUtility;

import java.util.ArrayList;

/**
 * The user's redemptions under a header row. List position 0 is the header and position n shows
 * redemption n - 1, so getItem takes the index into the redemptions (list position - 1), as
 * RedemptionListActivity passes it. The header cannot be clicked.
 */
public class RedemptionListAdapter extends BaseAdapter
{
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_REDEMPTION = 1;

	protected Context context;
	protected ArrayList<RedeemInfo> redemptions;
	protected LayoutInflater inflater;
	protected DateUtility dateUtility;

	public RedemptionListAdapter(ArrayList<RedeemInfo> list, Context context)
	{
		redemptions = list;
		this.context = context;
		inflater = LayoutInflater.from(context);
		dateUtility = new DateUtility(context);
	}

	@Override
	public int getCount()
	{
		return redemptions == null ? 1 : redemptions.size() + 1;
	}

	/**
	 * @param index
	 *            index into the redemptions, one less than the list position.
	 */
	@Override
	public RedeemInfo getItem(int index)
	{
		return redemptions.get(index);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	@Override
	public int getItemViewType(int position)
	{
		return position == 0 ? TYPE_HEADER : TYPE_REDEMPTION;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return position != 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (position == 0)
		{
			if (convertView == null)
				convertView = inflater.inflate(R.layout.record_redemption_header, parent, false);
			return convertView;
		}

		ViewHolder holder;
		if (convertView != null)
			holder = (ViewHolder) convertView.getTag();
		else
		{
			convertView = inflater.inflate(R.layout.record_redemption_list, parent, false);
			holder = new ViewHolder(convertView);
		}

		RedeemInfo redeemInfo = getItem(position - 1);
		holder.code.setText(redeemInfo.getTrackingCode());
		holder.status.setText(redeemInfo.getCodeStatus());
		// A date that cannot be converted leaves the date empty rather than failing the row.
		String date = null;
		try
		{
			date = dateUtility.convertDate(context, redeemInfo.getUpdatedAt(), context.getString(R.string.date_UserNotificationFormat));
		}
		catch (Exception e)
		{
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}
		holder.date.setText(date == null ? "" : date);
		return convertView;
	}

	protected class ViewHolder
	{
		private TextView code, status, date;

		public ViewHolder(View view)
		{
			code = (TextView) view.findViewById(R.id.redemption_tv_code);
			status = (TextView) view.findViewById(R.id.redemption_tv_status);
			date = (TextView) view.findViewById(R.id.redemption_tv_date);
			view.setTag(this);
		}
	}
}
