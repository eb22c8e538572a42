package com.galberia.adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.galberia.models.BusinessLocation;

import java.util.ArrayList;

/**
 * Base of the store pickers: holds every store (allLocations) and the inflater for the rows.
 * Subclasses decide which stores are shown and how a row looks.
 */
public abstract class StoreListAdapter extends BaseAdapter
{
	protected ArrayList<BusinessLocation> allLocations;
	protected LayoutInflater inflater;

	public StoreListAdapter(ArrayList<BusinessLocation> al, Context context)
	{
		allLocations = al;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
}
