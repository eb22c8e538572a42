package com.galberia.adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galberia.R;
import com.galberia.models.DrawerRecord;

import java.util.ArrayList;

/**
 * Rows of the drawer menu, one per DrawerRecord: its icon and title. A tap on a row runs the
 * record's own click listener, so the list needs no item click listener.
 */
public class AdaptorDrawerMenu extends BaseAdapter
{
	protected ArrayList<DrawerRecord> records;
	protected LayoutInflater inflater;

	public AdaptorDrawerMenu(Context context, ArrayList<DrawerRecord> records)
	{
		this.records = records;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount()
	{
		return records == null ? 0 : records.size();
	}

	@Override
	public DrawerRecord getItem(int position)
	{
		return records.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if (convertView != null)
			holder = (ViewHolder) convertView.getTag();
		else
		{
			convertView = inflater.inflate(R.layout.record_drawer_menu, parent, false);
			holder = new ViewHolder(convertView);
		}

		DrawerRecord record = getItem(position);
		holder.icon.setImageResource(record.getIcon());
		holder.title.setText(record.getTitle());
		convertView.setSelected(record.isSelected());
		// Set on every bind, so a recycled row never runs the previous record's action.
		convertView.setOnClickListener(record.getOnClickListener());
		return convertView;
	}

	protected class ViewHolder
	{
		private ImageView icon;
		private TextView title;

		public ViewHolder(View view)
		{
			icon = (ImageView) view.findViewById(R.id.drawer_menu_icon);
			title = (TextView) view.findViewById(R.id.drawer_menu_title);
			view.setTag(this);
		}
	}
}
