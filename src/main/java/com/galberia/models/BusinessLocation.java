package com.galberia.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A store of the business, as listed in the card's "locations". Distance, favourite and
 * selection are filled in by the screens, not by the server. Passed in intents, so Serializable.
 */
public class BusinessLocation implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One point of a delivery polygon. It is an inner class: JSONParser.refactorLatLong creates
     * the points through the location they belong to.
     */
    public class LatLong implements Serializable {

        private static final long serialVersionUID = 1L;

        private double latitude;
        private double longitude;

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }
    }

    /** Opening hours of one day, e.g. day "Monday", start "10:00 AM", end " - 10:00 PM". */
    public static class StoreTiming implements Serializable {

        private static final long serialVersionUID = 1L;

        private String day;
        private String start_time;
        private String end_time;

        public String getDay() {
            return day;
        }

        public String getStartTime() {
            return start_time;
        }

        public String getEndTime() {
            return end_time;
        }
    }

    /** Extra store data: opening hours and the delivery area. */
    public static class LocationExtra implements Serializable {

        private static final long serialVersionUID = 1L;

        private ArrayList<StoreTiming> store_timings = new ArrayList<StoreTiming>();
        /** The delivery area as "lat:lng,lat:lng,...". */
        private String delivery_coordinates;
        /** The delivery area parsed from delivery_coordinates. */
        private ArrayList<LatLong> polygonArray;

        public List<StoreTiming> getArrStoreTiming() {
            return store_timings;
        }

        public String getDeliveryCoordinates() {
            return delivery_coordinates;
        }

        public void setPolygonArray(ArrayList<LatLong> polygonArray) {
            this.polygonArray = polygonArray;
        }
    }

    private int location_id;
    private String name;
    private String store_number;
    private String address;
    private String city;
    private String state;
    private String post_code;
    private String country;
    private String phone_number;
    private double latitude;
    private double longitude;
    /** Free text tags such as "Wifi" or "Uber". */
    private String store_tags;
    /** How check-ins are validated at this store, e.g. Constants.IMAGE. */
    private String validation_type;
    private LocationExtra location_extra;
    /** Distance from the user in miles, as text; null when unknown. */
    private String distance;
    private boolean fav;
    private boolean selected;

    public int getLocationId() {
        return location_id;
    }

    public String getName() {
        return name;
    }

    public String getStoreNumber() {
        return store_number;
    }

    public String getAddress() {
        return address;
    }

    public String getCityName() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getPostalCode() {
        return post_code;
    }

    public String getCountry() {
        return country;
    }

    public String getPhoneNumber() {
        return phone_number;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getStoreTags() {
        return store_tags;
    }

    public String getValidationType() {
        return validation_type;
    }

    public LocationExtra getLocationExtra() {
        return location_extra;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public boolean isFav() {
        return fav;
    }

    public void setFav(boolean fav) {
        this.fav = fav;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
