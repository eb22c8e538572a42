/*
 * A variant of the store selection list that shows each store with a checkbox reflecting its
 * selected flag, plus the raw distance text. The constructor takes locations as a copy of the
 * favourites list, and filtering and sorting are inherited unchanged.
 */
package com.galberia.adaptor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galberia.R;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.BusinessLocation;

import java.util.ArrayList;

public class AdaptorStoreSelectionWithCheck	extends AdaptorStoreSelection
{

	public AdaptorStoreSelectionWithCheck(ArrayList<BusinessLocation> al, ArrayList<BusinessLocation> favourites, Context context) {
		super(al, favourites, context);
		locations 	= 	new ArrayList<>(favourites);
	}

	// Locations are set in the constructor instead
	@Override
	protected void initLocations(ArrayList<BusinessLocation> favourites) {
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
				convertView = inflater.inflate(R.layout.record_fav_storelist, null);
				holder = new ViewHolder(convertView);
			}
			// The checkbox is set on every bind because a recycled row keeps the previous store's
			// checked state.
			holder.favourite.setChecked(locations.get(position).isSelected());

			holder.storeName.setText(locations.get(position).getName());
			holder.address.setText(locations.get(position).getAddress());
			holder.distance.setText(locations.get(position).getDistance());

		}
		catch (Exception e)
		{
			if (!GalberiaApplication.getAppliation().isRelease())
				e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Hides the parent's ViewHolder; rows here use the record_fav_storelist layout and a CheckBox.
	 */
	protected class ViewHolder
	{
		private TextView	storeName, distance, address;
		private CheckBox favourite;

		public ViewHolder(View view){
			storeName = (TextView) view.findViewById(R.id.tvStoreName);
			distance = (TextView) view.findViewById(R.id.tvDistance);
			address = (TextView) view.findViewById(R.id.tvAddressOfBusiness);
			favourite = (CheckBox) view.findViewById(R.id.favourite);
			// Cleared when the holder is created; getView then sets it from the bound store.
			favourite.setChecked(false);
			view.setTag(this);
		}
	}
}
