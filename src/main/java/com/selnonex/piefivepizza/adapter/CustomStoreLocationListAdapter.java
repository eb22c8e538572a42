/*
 * Backs a store-location list view with a searchable list of BusinessLocation rows. The full list
 * passed in stays in locationList, while a separate published list holds the rows actually shown,
 * and getCount, getItem and getView read only that published list. StoreListFilter matches a query
 * against each location's name and the address built by c, then swaps the published list, after
 * which the view refreshes. setLocations can also replace the published list directly, but only
 * with a non-empty list.
 */
package com.selnonex.piefivepizza.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnonex.piefivepizza.R;
import com.galberia.adaptor.StoreLocationListAdapter;
import com.galberia.models.BusinessLocation;

import java.util.ArrayList;

public class CustomStoreLocationListAdapter extends StoreLocationListAdapter implements Filterable {

    private LayoutInflater mInflater;
    /**
     * Full, unfiltered list: filtering always starts from it, and c reads it by index when
     * fromAdapter is false.
     */
    protected ArrayList<BusinessLocation> locationList;
    private Context context;
    private StoreListFilter mStoreListFilter;
    /**
     * Rows currently displayed; publishResults and setLocations replace it as a whole and never
     * edit it in place.
     */
    private ArrayList<BusinessLocation> mPublishArrStoreLocationsList;

    public CustomStoreLocationListAdapter(Context context, ArrayList<BusinessLocation> locationList) {
        super(context, locationList);
        this.locationList = locationList;
        // A copy, so swapping in a filtered list never changes locationList, and changes made to
        // locationList after construction only show after the next filter run.
        mPublishArrStoreLocationsList = new ArrayList<>(this.locationList);
        mInflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        if (mPublishArrStoreLocationsList != null)
            return mPublishArrStoreLocationsList.size();

        return 0;
    }

    @Override
    public BusinessLocation getItem(int position) {
        // The position is into the published list, so after filtering it no longer lines up with
        // locationList indexes.
        return mPublishArrStoreLocationsList.get(position);
    }

    @Override
    public void setLocations(ArrayList<BusinessLocation> locations) {
        // A null or empty list is ignored and the current rows stay; locationList is not touched,
        // so the next filter run rebuilds from the original full list.
        if (locations != null && locations.size() > 0) {
            mPublishArrStoreLocationsList = locations;
        }
    }

    @Override
    public long getItemId(int id) {
        return 0;
    }

    // Builds the display address of a location, from the filtered list or from the full list
    @Override
    protected String c(int position, boolean fromAdapter) {
        BusinessLocation tempLocation;
        if (fromAdapter)
            tempLocation = getItem(position);
        else
            tempLocation = locationList.get(position);

        // With location_extra on, the parts are joined as address, newline city, comma state and
        // space postal code, each trimmed and skipped when null or empty; for example "12 Main St
        // ", "Dallas", "TX", "75201" gives "12 Main St\nDallas, TX 75201". The final trim drops
        // the leading newline when only the address is missing.
        String location = "";

        if (context.getResources().getBoolean(R.bool.location_extra)) {
            if (tempLocation.getAddress() != null && tempLocation.getAddress().length() > 0)
                location = location + tempLocation.getAddress().trim();

            if (tempLocation.getCityName() != null && tempLocation.getCityName().length() > 0)
                location += "\n" + tempLocation.getCityName().trim();

            if (tempLocation.getState() != null && tempLocation.getState().length() > 0)
                location += ", " + tempLocation.getState().trim();

            if (tempLocation.getPostalCode() != null && tempLocation.getPostalCode().length() > 0)
                location += " " + tempLocation.getPostalCode().trim();
        } else {
            // String concatenation turns a null address into the text "null".
            location = "" + tempLocation.getAddress();
        }

        return location.trim();
    }

    @Override
    public Filter getFilter() {
        // Created on the first call and then reused, so every later getFilter call returns the
        // same filter.
        if (mStoreListFilter == null)
            mStoreListFilter = new StoreListFilter();

        return mStoreListFilter;
    }

    @Override
    public ArrayList<BusinessLocation> getPublishLocationLst() {
        return mPublishArrStoreLocationsList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Reused rows carry their ViewHolder in the tag set by the ViewHolder constructor.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = mInflater.inflate(R.layout.view_fragment_tab_store_list_item, parent, false);
            holder = new ViewHolder(convertView);
        }

        holder.nameText.setText(getItem(position).getName() + " ");
        holder.addressText.setText(c(position, true));
        holder.phoneText.setText(getItem(position).getPhoneNumber());

        if (getItem(position).getDistance() != null) {
            holder.distanceText.setText(getItem(position).getDistance() + context.getString(R.string.miles));
        } else {
            // A missing distance shows as zero followed by the miles suffix.
            holder.distanceText.setText("0" + context.getString(R.string.miles));
        }

        try {
            // Reset to hidden first because a recycled row may still show the icon from an earlier
            // location; it is shown only when the tags contain "wifi" in any letter case.
            holder.wifiLayout.setVisibility(View.INVISIBLE);
            if (getItem(position).getStoreTags() != null
                    && !TextUtils.isEmpty(getItem(position).getStoreTags())) {
                if (getItem(position).getStoreTags().toLowerCase().contains("wifi")) {
                    holder.wifiLayout.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The brand images are null when the inflated layout lacks those ids; each one is
            // shown only when the store tags contain its brand text in any case, and is removed
            // from the layout otherwise.
            if (holder.brand1Image != null) {
                if (getItem(position).getStoreTags() != null
                        && getItem(position).getStoreTags().toLowerCase().contains("cinnabon")) {
                    holder.brand1Image.setVisibility(View.VISIBLE);
                } else {
                    holder.brand1Image.setVisibility(View.GONE);
                }
            }

            if (holder.brand2Image != null) {
                if (getItem(position).getStoreTags() != null
                        && getItem(position).getStoreTags().toLowerCase().contains("coca cola")) {
                    holder.brand2Image.setVisibility(View.VISIBLE);
                } else {
                    holder.brand2Image.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    protected static class ViewHolder {
        TextView nameText;
        TextView addressText;
        TextView distanceText;
        ImageView brand1Image = null;
        ImageView brand2Image = null;
        TextView phoneText;
        LinearLayout wifiLayout;

        public ViewHolder(View convertView) {
            nameText = (TextView) convertView.findViewById(R.id.view_text_item_location_name);
            addressText = (TextView) convertView.findViewById(R.id.view_text_item_location_address);
            distanceText = (TextView) convertView.findViewById(R.id.view_text_item_location_distance);
            brand1Image = (ImageView) convertView.findViewById(R.id.view_text_item_business_brand1);
            brand2Image = (ImageView) convertView.findViewById(R.id.view_text_item_business_brand2);
            phoneText = (TextView) convertView.findViewById(R.id.view_text_item_location_phone);
            try {
                // A failed lookup or cast is logged and leaves wifiLayout null.
                wifiLayout = (LinearLayout) convertView.findViewById(R.id.storeListWifi);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Stores the holder on the row so getView can take it back when the row is recycled.
            convertView.setTag(this);
        }
    }

    private class StoreListFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // We implement here the filter logic
            if (constraint == null || constraint.length() == 0) {

                ArrayList<BusinessLocation> allList = new ArrayList<BusinessLocation>(locationList);
                // No filter implemented we return all the list
                results.values = allList;
                results.count = allList.size();
            } else {
                // We perform filtering operation
                ArrayList<BusinessLocation> filteredList = new ArrayList<BusinessLocation>();

                for (int i = 0; i < locationList.size(); i++) {
                    if (locationList.get(i).getName().toLowerCase().contains(constraint.toString().toLowerCase())
                            || c(i, false).toLowerCase().contains(constraint.toString().toLowerCase())) {
                        filteredList.add(locationList.get(i));
                    }
                }
                results.values = filteredList;
                results.count = filteredList.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Runs on the UI thread; the result list becomes the published list, and the refresh
            // redraws rows from it.
            mPublishArrStoreLocationsList = (ArrayList<BusinessLocation>) results.values;
            notifyDataSetChanged();
        }
    }
}
