/*
 * Stand-in for AdMob's MediationAdRequest (Google Mobile Ads SDK, not served as a jar): the
 * request the host hands a custom event; the adapter reads nothing from it.
 */
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
}
