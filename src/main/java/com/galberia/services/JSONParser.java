/*
 * Static helpers that turn server JSON strings into model objects with Gson. For some payloads,
 * org.json first unwraps an outer array and reads one field's text, which is then passed to Gson.
 * getLocations chains into refactorLatLong, which turns each location's delivery-coordinate string
 * into a polygon list. parseErrorMSg, with getStringBetweenQuotes, turns error payloads into one
 * readable message. Null and malformed input is handled differently per method: some return null
 * on null input, some catch and return null, and the rest let Gson exceptions reach the caller.
 */
package com.galberia.services;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.BalanceDetails;
import com.galberia.models.BusinessLocation;
import com.galberia.models.Card;
import com.galberia.models.CheckinDetails;
import com.galberia.models.RedeemInfo;
import com.galberia.models.RedeemableItem;
import com.galberia.models.User;
import com.galberia.models.UserNotification;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    public static BalanceDetails getBalance(String jsonString) {
        Gson gson = new Gson();
        return gson.fromJson(jsonString, BalanceDetails.class);
    }

    public static CheckinDetails getCheckin(String jsonString) {
        Gson gson = new Gson();
        if (jsonString != null) {
            return gson.fromJson(jsonString, CheckinDetails.class);
        }
        return null;
    }

    /**
     * The parsed list is reversed in place, so its order is the opposite of the server array. If
     * Gson yields null, for example on empty input, reverse throws and the catch returns null.
     */
    public static ArrayList<CheckinDetails> getCheckins(String jsonString) {
        try {
            Gson gson = new Gson();
            Type listtype = new TypeToken<ArrayList<CheckinDetails>>() {
            }.getType();
            ArrayList<CheckinDetails> checkinList = gson.fromJson(jsonString, listtype);
            Collections.reverse(checkinList);
            return checkinList;
        } catch (Exception ex) {
            if (!GalberiaApplication.getAppliation().isRelease())
                ex.printStackTrace();
            return null;
        }

    }

    /**
     * No catch here, so malformed JSON throws to the caller.
     */
    public static ArrayList<Card> ParseBusinessCard(String jsonString) {

        Gson gson = new Gson();
        Type listtype = new TypeToken<ArrayList<Card>>() {
        }.getType();
        return gson.fromJson(jsonString, listtype);
    }

    /**
     * Expects an array whose first element has a "locations" field. That field's text is parsed
     * into locations, and each location then gets its polygon filled in.
     */
    public static ArrayList<BusinessLocation> getLocations(String jsonString) {
        String locs = null;
        ArrayList<BusinessLocation> locations = null;

        try {

            if (jsonString != null) {
                JSONArray jsonData = null;

                // Only element 0 is read, as in [{"locations":[...]}]; any further elements are
                // ignored. An empty array throws JSONException, so null is returned.
                jsonData = new JSONArray(jsonString);
                JSONObject jsonobj = jsonData.getJSONObject(0);
                locs = jsonobj.getString("locations");

                Gson gson = new Gson();
                Type listtype = new TypeToken<ArrayList<BusinessLocation>>() {
                }.getType();

                locations = gson.fromJson(locs, listtype);
                // Mutates the list in place, so its return value isn't needed.
                refactorLatLong(locations);

            }
        } catch (JSONException e) {
            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
        }

        return locations;
    }


    public static User getLogindUser(String jsonString) {
        Gson gson = new Gson();
        User user = null;
        try {
            user = gson.fromJson(jsonString, User.class);
        } catch (Exception ex) {
            if (!GalberiaApplication.getAppliation().isRelease())
                ex.printStackTrace();
            user.setCreationStatus(false);
        }
        return user;
    }

    public static ArrayList<UserNotification> getNewsOffers(String jsonString) {
        Gson gson = new Gson();
        Type listtype = new TypeToken<ArrayList<UserNotification>>() {
        }.getType();
        return gson.fromJson(jsonString, listtype);
    }

    public static RedeemInfo getRedeemInfo(String jsonString) {
        Gson gson = new Gson();
        if (jsonString != null) {
            return gson.fromJson(jsonString, RedeemInfo.class);
        }
        return null;
    }

    /**
     * Returns the items in the "redeemables" field of the first array element. Null input, a JSON
     * error or an empty list all give null.
     */
    public static ArrayList<RedeemableItem> getRedeemableItemsWithCard(String jsonString) {

        if (jsonString != null) {
            try {
                JSONArray jsonarray = new JSONArray(jsonString);
                JSONObject jsonobj = jsonarray.getJSONObject(0);
                String redeemables;
                redeemables = jsonobj.getString("redeemables");
                JSONArray redeemablesArray = new JSONArray(redeemables);
                // For [{"redeemables":[]}], callers get null rather than an empty list.
                if (redeemablesArray.length() == 0)
                    return null; // case where 0 redeemable are there
                Gson gson = new Gson();
                Type listtype = new TypeToken<ArrayList<RedeemableItem>>() {
                }.getType();
                ArrayList<RedeemableItem> redeemableList = gson.fromJson(
                        redeemables, listtype);
                return redeemableList;
            } catch (JSONException e) {
                if (!GalberiaApplication.getAppliation().isRelease())
                    e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    public static ArrayList<RedeemInfo> getRedemptionsList(String jsonString) {
        Gson gson = new Gson();
        Type listtype = new TypeToken<ArrayList<RedeemInfo>>() {
        }.getType();
        ArrayList<RedeemInfo> redemptionsList = gson.fromJson(jsonString,
                listtype);
        return redemptionsList;
    }

    /**
     * Any parse failure gives null.
     */
    public static ArrayList<User> getRefferedUsers(String jsonString) {
        try {
            Gson gson = new Gson();

            Type listtype = new TypeToken<ArrayList<User>>() {
            }.getType();
            return gson.fromJson(jsonString, listtype);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the contents of the last double-quoted run, or null if there is none. For ["is
     * invalid","too short"] the matches are "is invalid", ",", then "too short", so "too short" is
     * returned.
     */
    public static String getStringBetweenQuotes(String str) {
        String matchedString = null;
        Pattern p = Pattern.compile("\"([^\"]*)\"");
        Matcher m = p.matcher(str);
        while (m.find()) {
            matchedString = m.group(1);
        }
        return matchedString;
    }

    /**
     * Returns the "error" text if present, or else a message built from the "errors" object, or
     * else null. Input that isn't a JSON object is returned unchanged, and null returns null.
     */
    public static String parseErrorMSg(String jsonString) {

        String errorMessage = jsonString;
        try {
            if (jsonString != null) {
                JSONObject obj = new JSONObject(jsonString);

                if (obj.has("error")) {
                    errorMessage = obj.getString("error");
                } else if (obj.has("errors")) {
                    String errMsg = "";

                    JSONObject errObj = obj.getJSONObject("errors");
                    Iterator<?> keys = errObj.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        String errorValue = errObj.getString(key);
                        // Each entry is added in front of the previous ones, so the final order is
                        // the reverse of key iteration. Iterating email then name over
                        // {"email":["is taken"],"name":["blank"]} gives "name blank, email is
                        // taken, ".
                        errMsg = key + " " + getStringBetweenQuotes(errorValue) + ", " + errMsg;
                    }
                    // Strips the trailing ", " that the loop leaves.
                    errorMessage = errMsg.substring(0, errMsg.length() - 2);

                } else {
                    errorMessage = null;
                }

            }
        } catch (JSONException e) {
            if (!GalberiaApplication.getAppliation().isRelease())
                e.printStackTrace();
        }
        return errorMessage;
    }

    /**
     * Fills each location's polygon from its delivery-coordinate text in the form
     * "lat:lng,lat:lng". For example, "12.5:77.6,12.7:77.8" gives two points. A bad pair, such as
     * a missing colon part or a non-number, ends the whole loop through the outer catch. Earlier
     * locations keep their polygons, and that location and later ones get none.
     */
    public static ArrayList<BusinessLocation> refactorLatLong(ArrayList<BusinessLocation> locationsArray) {

        try {

            for (int j = 0; j < locationsArray.size(); j++){


                ArrayList<BusinessLocation.LatLong> arraylist_latlong = new ArrayList<BusinessLocation.LatLong>();
                if (locationsArray.get(j) != null) {
                    if (locationsArray.get(j).getLocationExtra() != null) {
                        if (locationsArray.get(j).getLocationExtra().getDeliveryCoordinates() != null) {
                            String latlong_string = locationsArray.get(j).getLocationExtra().getDeliveryCoordinates();
                            if ((latlong_string != null) && (latlong_string.length() > 0)) {

                                String latlong_array[] = latlong_string.split(",");

                                for (int i = 0; i < latlong_array.length; i++) {

                                    String temp_array[] = latlong_array[i].split(":");

                                    // LatLong is an inner class, so it needs the enclosing
                                    // location instance to be created.
                                    BusinessLocation.LatLong temp_latlong = locationsArray.get(j).new LatLong();

                                    temp_latlong.setLatitude(Double.parseDouble(temp_array[0]));
                                    temp_latlong.setLongitude(Double.parseDouble(temp_array[1]));

                                    arraylist_latlong.add(temp_latlong);
                                }

                                locationsArray.get(j).getLocationExtra().setPolygonArray(arraylist_latlong);
                            }
                        }

                    }

                }
            }
        } catch (Exception ex) {
            if (!GalberiaApplication.getAppliation().isRelease())
                ex.printStackTrace();
        }

        return locationsArray;
    }


}
