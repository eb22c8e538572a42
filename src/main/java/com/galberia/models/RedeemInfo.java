package com.galberia.models;

import java.io.Serializable;

/**
 * A redemption: the code the user shows at the store, its status and what was redeemed. It is
 * passed to the redemption screens in intents and kept on the current user.
 */
public class RedeemInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The code shown to the cashier (also drawn as a QR code). */
    private String tracking_code;
    /** "redeemable", "processed" or "expired" (see the redemption_* strings). */
    private String code_status;
    private String updated_at;
    /** Message to show after redeeming; may hold HTML. */
    private String redemption_message;
    /** The redeemable bought; null for a redemption of banked dollars. */
    private String redeemable_id;
    /** The dollar amount redeemed when there is no redeemable. */
    private String points_requested;
    /**
     * Whether the server created the redemption. Stays true when the answer does not say
     * otherwise.
     */
    private boolean creation_status = true;

    public String getTrackingCode() {
        return tracking_code;
    }

    public String getCodeStatus() {
        return code_status;
    }

    public String getUpdatedAt() {
        return updated_at;
    }

    public String getRedemptionMsg() {
        return redemption_message;
    }

    public String getRedeemableId() {
        return redeemable_id;
    }

    public String getPointsRequested() {
        return points_requested;
    }

    public boolean getCreationStatus() {
        return creation_status;
    }
}
