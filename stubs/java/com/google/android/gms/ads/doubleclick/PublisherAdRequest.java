/*
 * Stand-in for Google Mobile Ads' PublisherAdRequest (the SDK is not served here): plain, no ad
 * ever loads.
 */
package com.google.android.gms.ads.doubleclick;

public class PublisherAdRequest {

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
