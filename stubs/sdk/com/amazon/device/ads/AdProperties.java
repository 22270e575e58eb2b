// Stand-in for the Amazon Mobile Ads SDK (not served by any registry here): what a loaded ad is.
// This stand-in loads no ad, so it makes none of these.
package com.amazon.device.ads;

public class AdProperties {
    private final String adType;

    AdProperties(String adType) {
        this.adType = adType;
    }

    public String getAdType() {
        return adType;
    }
}
