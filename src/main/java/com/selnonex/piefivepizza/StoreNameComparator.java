/*
 * Orders stores by name with String.compareTo, which is case-sensitive, so "Zeta" sorts before
 * "alpha".
 */
package com.selnonex.piefivepizza;

import com.galberia.models.BusinessLocation;

import java.util.Comparator;

class StoreNameComparator implements Comparator<BusinessLocation> {
    final FavoriteLocationActivity this$0;

    StoreNameComparator(FavoriteLocationActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public int compare(BusinessLocation obj1, BusinessLocation obj2) {
        return obj1.getName().compareTo(obj2.getName());
    }
}
