package com.galberia.models;

import java.util.ArrayList;

/**
 * What one POS transaction gave the user: the check-ins it created and the redemptions it used.
 */
public class TransactionDetail {

    private ArrayList<CheckinDetails> checkins;
    private ArrayList<RedeemInfo> redemptions;

    public ArrayList<CheckinDetails> getCheckins() {
        return checkins;
    }

    public ArrayList<RedeemInfo> getRedemptions() {
        return redemptions;
    }
}
