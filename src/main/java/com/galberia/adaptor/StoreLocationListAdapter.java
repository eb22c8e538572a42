package com.galberia.adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.galberia.R;
import com.galberia.models.BusinessLocation;

import java.util.ArrayList;

/**
 * Store list of the map screen's list tab. allLocations keeps every store and publishLocations the
 * rows shown, which the name/address filter and setLocations replace.
 */
public class StoreLocationListAdapter extends BaseAdapter implements Filterable
{
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<BusinessLocation> allLocations;
	private ArrayList<BusinessLocation> publishLocations;
	private LocationFilter filter;

	public StoreLocationListAdapter(Context context, ArrayList<BusinessLocation> locations)
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
		allLocations = locations;
		publishLocations = locations;
	}

	@Override
	public int getCount()
	{
		return publishLocations == null ? 0 : publishLocations.size();
	}

	@Override
	public Object getItem(int position)
	{
		return publishLocations.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Replaces the stores, shown and filtered alike. The caller refreshes the list with
	 * notifyDataSetChanged.
	 */
	public void setLocations(ArrayList<BusinessLocation> locations)
	{
		allLocations = locations;
		publishLocations = locations;
	}

	/**
	 * The rows currently shown, after any filtering.
	 */
	public ArrayList<BusinessLocation> getPublishLocationLst()
	{
		return publishLocations;
	}

	/**
	 * Display address of a store: "street, city", or only the street when there is no city. With
	 * fromAdapter the position indexes the shown rows, otherwise every store.
	 */
	protected String c(int position, boolean fromAdapter)
	{
		BusinessLocation location = fromAdapter ? publishLocations.get(position) : allLocations.get(position);
		String address = location.getAddress() == null ? "" : location.getAddress().trim();
		if (location.getCityName() != null && location.getCityName().trim().length() > 0)
			address = address.length() > 0 ? address + ", " + location.getCityName().trim() : location.getCityName().trim();
		return address;
	}

	@Override
	public Filter getFilter()
	{
		if (filter == null)
			filter = new LocationFilter();
		return filter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if (convertView != null)
			holder = (ViewHolder) convertView.getTag();
		else
		{
			convertView = inflater.inflate(R.layout.view_fragment_tab_store_list_item, parent, false);
			holder = new ViewHolder(convertView);
		}

		BusinessLocation location = publishLocations.get(position);
		holder.nameText.setText(location.getName());
		holder.addressText.setText(c(position, true));
		holder.phoneText.setText(location.getPhoneNumber());
		// A missing distance shows as "0" followed by the miles suffix.
		if (location.getDistance() != null && location.getDistance().length() > 0)
			holder.distanceText.setText(location.getDistance() + context.getString(R.string.miles));
		else
			holder.distanceText.setText("0" + context.getString(R.string.miles));
		return convertView;
	}

	protected static class ViewHolder
	{
		TextView nameText, addressText, distanceText, phoneText;

		public ViewHolder(View view)
		{
			nameText = (TextView) view.findViewById(R.id.view_text_item_location_name);
			addressText = (TextView) view.findViewById(R.id.view_text_item_location_address);
			distanceText = (TextView) view.findViewById(R.id.view_text_item_location_distance);
			phoneText = (TextView) view.findViewById(R.id.view_text_item_location_phone);
			view.setTag(this);
		}
	}

	/**
	 * Case-insensitive substring match on the name or the display address, over every store. An
	 * empty query shows every store again.
	 */
	private class LocationFilter extends Filter
	{
		@Override
		protected FilterResults performFiltering(CharSequence constraint)
		{
			FilterResults results = new FilterResults();
			ArrayList<BusinessLocation> matches = new ArrayList<BusinessLocation>();
			if (allLocations != null)
			{
				if (constraint == null || constraint.length() == 0)
				{
					matches.addAll(allLocations);
				}
				else
				{
					String query = constraint.toString().toLowerCase();
					for (int i = 0; i < allLocations.size(); i++)
					{
						String name = allLocations.get(i).getName();
						if ((name != null && name.toLowerCase().contains(query)) || c(i, false).toLowerCase().contains(query))
							matches.add(allLocations.get(i));
					}
				}
			}
			results.values = matches;
			results.count = matches.size();
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			publishLocations = (ArrayList<BusinessLocation>) results.values;
			notifyDataSetChanged();
		}
	}
}
