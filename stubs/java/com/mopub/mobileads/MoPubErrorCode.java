package com.mopub.mobileads;

/**
 * Stand-in for MoPub's error codes, which are not served here.
 */
public enum MoPubErrorCode {
    UNSPECIFIED
}
