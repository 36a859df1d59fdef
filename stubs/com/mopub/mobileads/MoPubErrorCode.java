/*
 * Stand-in for MoPub's MoPubErrorCode (MoPub SDK, not served as a jar): the error codes the
 * SDK's adapter reports.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL,
    NETWORK_TIMEOUT,
    UNSPECIFIED
}
