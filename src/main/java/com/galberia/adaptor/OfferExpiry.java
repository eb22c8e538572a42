package com.galberia.adaptor;

/**
 * The expiry bucket an offer row is coloured by. UserReward.Expiry implements it, so screens that
 * only colour by the bucket can take this type and compare it with the Expiry constants.
 */
public interface OfferExpiry {
}
