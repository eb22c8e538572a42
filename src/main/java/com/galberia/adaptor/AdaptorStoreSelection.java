/*
 * Lists business locations with a favourite marker, name, address and distance, and filters them
 * by a typed query. The constructor copies the given list into locations, which getCount, getItem
 * and getView read, and keeps up to three favourites. The filter builds a new list from
 * allLocations, inherited from StoreListAdapter. An empty query restores every store sorted by
 * distance, with favourites moved to the top, and any other query keeps case-insensitive name or
 * address matches sorted by name. publishResults then swaps that list into locations, tells the
 * optional listener and refreshes the view.
 */
package com.galberia.adaptor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.BusinessLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AdaptorStoreSelection extends StoreListAdapter implements Filterable
{
	/**
	 * Created on the first getFilter call and reused afterwards.
	 */
	protected StoreListFilter	filter;
	protected ArrayList<BusinessLocation> locations;
	protected ArrayList<BusinessLocation> favourites;
	public PublishFilterResults publishFilterResults;
	protected Context context;

	public AdaptorStoreSelection(ArrayList<BusinessLocation> al, ArrayList<BusinessLocation> favourites, Context context){
		super(al, context);
		this.context = context;
		initLocations(favourites);
	}

	protected void initLocations(ArrayList<BusinessLocation> favourites){
		locations 	= 	new ArrayList<>();
		locations.addAll(favourites);
		this.favourites = new ArrayList<>();
		// Keeps at most the first three flagged stores in list order; with flags on A, C, D and E,
		// favourites becomes A, C, D and the loop stops.
		for (int i = 0; (i < locations.size() && this.favourites.size() < 3); i++) {
			if (locations.get(i).isFav())
				this.favourites.add(locations.get(i));
		}
	}

	@Override
	public int getCount()
	{
		try
		{
			return this.locations.size();
		}
		catch (Exception e)
		{
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}
		return 0;
	}

	@Override
	public Filter getFilter()
	{
		if (filter == null)
			filter = new StoreListFilter();
		return filter;
	}

	@Override
	public BusinessLocation getItem(int position)
	{
		try
		{
			return this.locations.get(position);
		}
		catch (Exception e)
		{
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}
		return null;
	}

	public PublishFilterResults getPublishFilterResults()
	{
		return publishFilterResults;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		try
		{
			ViewHolder holder;
			if (convertView != null)
				holder = (ViewHolder) convertView.getTag();
			else
			{
				convertView = inflater.inflate(R.layout.record_storelist, null);
				holder = new ViewHolder(convertView);
			}
			
			// The star needs both the flag and a place among the capped favourites, so a fourth
			// flagged store shows no star.
			if(locations.get(position).isFav() && favourites.contains(locations.get(position))){
				holder.favourite.setVisibility(View.VISIBLE);
			}else{
				holder.favourite.setVisibility(View.GONE);
			}

			holder.storeName.setText(locations.get(position).getName());
			if (locations.get(position).getCityName() != null && locations.get(position).getCityName().length() > 0)
				holder.address.setText(locations.get(position).getAddress() + ", " + locations.get(position).getCityName());
			else
				holder.address.setText(locations.get(position).getAddress());

			// A missing distance is shown as "0" followed by the miles suffix.
			if (locations.get(position).getDistance() != null && locations.get(position).getDistance().length() > 0)
				holder.distance.setText(locations.get(position).getDistance() + context.getString(R.string.miles));
			else
				holder.distance.setText("0" + context.getString(R.string.miles));
		}
		catch (Exception e)
		{
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Moves l to index 0 when indexOf finds it, shifting the items before it down by one; a
	 * location that is not in the list leaves the list unchanged.
	 */
	public void reArrange(ArrayList<BusinessLocation> locations, BusinessLocation l) {
		int pos = locations.indexOf(l);
		if (pos >= 0)
			locations.add(0, locations.remove(pos));
	}

	public void setPublishFilterResults(PublishFilterResults publishFilterResults)
	{
		this.publishFilterResults = publishFilterResults;
	}

	/**
	 * Ascending by parsed distance, with null or empty read as "0". Distances must parse as doubles.
	 */
	public void sortListByLocations(List<BusinessLocation> itemList)
	{
		Collections.sort(itemList, new Comparator<BusinessLocation>()
		{
			@Override
			public int compare(BusinessLocation lhs, BusinessLocation rhs)
			{
				return Double.valueOf(Double.parseDouble(lhs.getDistance() != null && lhs.getDistance().length() > 0 ? lhs.getDistance() : "0")).compareTo(Double.valueOf(Double.parseDouble(rhs.getDistance() != null && rhs.getDistance().length() > 0 ? rhs.getDistance() : "0")));
			}
		});
	}

	/**
	 * Names are compared with String.compareTo, so the ordering is case-sensitive and a null name
	 * throws.
	 */
	public void sortListByNames(List<BusinessLocation> itemList)
	{
		Collections.sort(itemList, new Comparator<BusinessLocation>()
		{
			public int compare(BusinessLocation business1, BusinessLocation business2)
			{
				return business1.getName().compareTo(business2.getName());
			}
		});
	}

	/**
	 * Callback that receives each newly published list, the same list then held in locations.
	 */
	public interface PublishFilterResults
	{
		void onPublishResults(ArrayList<BusinessLocation> filteredArray);
	}

	protected class ViewHolder
	{
		private TextView	storeName, distance, address;
		private ImageView favourite;

		public ViewHolder(View view){
			storeName = (TextView) view.findViewById(R.id.tvStoreName);
			distance = (TextView) view.findViewById(R.id.tvDistance);
			address = (TextView) view.findViewById(R.id.tvAddressOfBusiness);
			favourite = (ImageView) view.findViewById(R.id.favourite);

			view.setTag(this);
		}
	}

	private class StoreListFilter extends Filter
	{
		@Override
		protected FilterResults performFiltering(CharSequence constraint)
		{
			// Filter runs this off the main thread; it reads allLocations and favourites and
			// writes only to new lists.
			FilterResults	results		= new FilterResults();
			int				iResultSize	= 0;
			int				iPosition	= 0;

			// If NULL or EMPTY, reset with original Items
			if (constraint == null || constraint.length() == 0)
			{
				ArrayList<BusinessLocation> restored = new ArrayList<>(allLocations);
				sortListByLocations(restored);
				// Favourites are moved to the front from last to first so that they keep their own
				// order: for A, C, D, moving D, then C, then A leaves A, C, D at the top, followed
				// by the rest by distance.
				for (int i = favourites.size() -1; i >= 0; i--)
					reArrange(restored, favourites.get(i));
				results.values = restored;
				iResultSize = restored.size();
			}

			// Else perform filtering
			else
			{
				List<BusinessLocation>	bufferItems	= new ArrayList<>();

				for (iPosition = 0; iPosition < allLocations.size(); iPosition++)
				{
					BusinessLocation	obj	= allLocations.get(iPosition);
					// Case-insensitive substring match on name or address; "mAIn" matches "Main
					// Street".
					if (obj.getName().toLowerCase().contains(constraint.toString().toLowerCase()) || obj.getAddress().toLowerCase().contains(constraint.toString().toLowerCase()))
					{
						bufferItems.add(allLocations.get(iPosition));
					}
				}
				sortListByNames(bufferItems);
				results.values = bufferItems;
				results.count = bufferItems.size();
				return results;
			}
			results.count = iResultSize;
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			// Runs on the main thread. locations is replaced with the filtered list, and the
			// listener is told before the list view refreshes.
			locations = (ArrayList<BusinessLocation>) (results.values);
			if (publishFilterResults != null)
				publishFilterResults.onPublishResults(locations);
			notifyDataSetChanged();
		}
	}
}
