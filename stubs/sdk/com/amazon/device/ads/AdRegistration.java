// Stand-in for the Amazon Mobile Ads SDK (not served by any registry here): the app's registration
// with the ad service, which is not rebuilt; the key and the logging flag are only kept.
package com.amazon.device.ads;

public final class AdRegistration {
    private static String appKey;
    private static boolean logging;

    private AdRegistration() {
    }

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static void enableLogging(boolean enable) {
        logging = enable;
    }
}
