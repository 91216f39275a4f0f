/*
 * Stand-in for MoPub's error codes, which are not served here.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    UNSPECIFIED
}
