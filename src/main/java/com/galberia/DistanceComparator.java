/*
 * Sorts business locations from nearest to farthest by parsing each distance string as a double,
 * so "2.4" comes before "10.1". A string compare would reverse those two.
 */
package com.galberia;

import com.galberia.models.BusinessLocation;

import java.util.Comparator;

class DistanceComparator implements Comparator<BusinessLocation> {

    final StoreListActivity activity;

    DistanceComparator(StoreListActivity activity) {
        this.activity = activity;
    }

    @Override
    public int compare(BusinessLocation lhs, BusinessLocation rhs) {
        // Double.parseDouble throws on a null or non-numeric distance, which ends the sort with
        // that exception.
        return Double.valueOf(Double.parseDouble(lhs.getDistance()))
                .compareTo(Double.valueOf(Double.parseDouble(rhs.getDistance())));
    }
}
