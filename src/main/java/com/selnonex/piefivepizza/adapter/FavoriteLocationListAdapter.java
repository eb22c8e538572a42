/*
 * Shows locations as rows with a checkbox, checked only for the location whose id equals the id
 * reported by the IFavoriteLocationListAdapter callback. The location lists, the inflater and the
 * context come from the inherited store-selection adapter; this class adds the row layout and an
 * address formatter. Each redraw asks the callback for the current id, so after a refresh the rows
 * follow whatever id it then returns.
 */
package com.selnonex.piefivepizza.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selnonex.piefivepizza.R;
import com.galberia.adaptor.AdaptorStoreSelectionWithCheck;
import com.galberia.models.BusinessLocation;

import java.util.ArrayList;

public class FavoriteLocationListAdapter extends AdaptorStoreSelectionWithCheck {

    private IFavoriteLocationListAdapter iFavoriteLocationListAdapter;

    public FavoriteLocationListAdapter(ArrayList<BusinessLocation> locations, ArrayList<BusinessLocation> favoriteLocations, Context context, IFavoriteLocationListAdapter iFavoriteLocationListAdapter) {
        super(locations, favoriteLocations, context);
        this.iFavoriteLocationListAdapter = iFavoriteLocationListAdapter;
    }

    /**
     * isFromAdapter true reads the row at position through getItem; false reads the inherited
     * allLocations list at that index. With location_extra on, the parts are joined as
     * "address\ncity, state postal", skipping null or empty ones; otherwise only the address is
     * used, and a null address becomes "null".
     */
    protected String getFormattedAddress(int position, boolean isFromAdapter) {
        BusinessLocation tempLocation;
        if (isFromAdapter) {
            tempLocation = getItem(position);
        } else {
            tempLocation = allLocations.get(position);
        }

        String address = "";

        if (context.getResources().getBoolean(R.bool.location_extra)) {
            if (tempLocation.getAddress() != null && tempLocation.getAddress().length() > 0) {
                address = address + tempLocation.getAddress().trim();
            }

            if (tempLocation.getCityName() != null && tempLocation.getCityName().length() > 0) {
                address += "\n" + tempLocation.getCityName().trim();
            }

            if (tempLocation.getState() != null && tempLocation.getState().length() > 0) {
                address += ", " + tempLocation.getState().trim();
            }

            if (tempLocation.getPostalCode() != null && tempLocation.getPostalCode().length() > 0) {
                address += " " + tempLocation.getPostalCode().trim();
            }
        } else {
            address = "" + tempLocation.getAddress();
        }

        return address.trim();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unnecessary
        // calls
        // to findViewById() on every row.
        try {

            ViewHolder holder;
            if (convertView != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = inflater.inflate(R.layout.favorite_location_item, null, false);
                holder = new ViewHolder(convertView);
            }

            holder.locationName.setText("" + getItem(position).getName());
            holder.locationAddress.setText(getFormattedAddress(position, true));
            holder.locationPhone.setText(getItem(position).getPhoneNumber());
            if (getItem(position).getDistance() != null) {
                // Both a null and an empty distance show as zero followed by the miles suffix.
                if (TextUtils.isEmpty(getItem(position).getDistance())) {
                    holder.locationDistance.setText("0" + context.getString(R.string.miles));
                } else {
                    holder.locationDistance.setText(getItem(position).getDistance() + context.getString(R.string.miles));
                }
            } else {
                holder.locationDistance.setText("0" + context.getString(R.string.miles));
            }
            // Set both ways because a recycled row keeps its previous checked state.
            if (iFavoriteLocationListAdapter.getFavoriteLocationId() == getItem(position).getLocationId()) {
                holder.selected.setChecked(true);
            } else {
                holder.selected.setChecked(false);
            }
        } catch (Exception e) {
            // Any failure while binding is logged, and the row is returned as far as it was
            // filled.
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Lets the owning screen supply the favorite location id; only getFavoriteLocationId is called
     * in this adapter.
     */
    public interface IFavoriteLocationListAdapter {
        int getFavoriteLocationId();

        void setFavoriteLocationId(int locationId);
    }

    static class ViewHolder {
        private TextView locationName;
        private TextView locationDistance;
        private TextView locationAddress;
        private TextView locationPhone;
        private CheckBox selected;

        public ViewHolder(View view) {
            locationName = (TextView) view.findViewById(R.id.favorite_location_item_name);
            locationAddress = (TextView) view.findViewById(R.id.favorite_location_item_address);
            locationPhone = (TextView) view.findViewById(R.id.favorite_location_item_phone);
            selected = (CheckBox) view.findViewById(R.id.favorite_location_item_checkbox);
            locationDistance = (TextView) view.findViewById(R.id.favorite_location_item_distance);

            // Starts unchecked; getView then sets the real state for the row.
            selected.setChecked(false);
            view.setTag(this);
        }
    }
}
