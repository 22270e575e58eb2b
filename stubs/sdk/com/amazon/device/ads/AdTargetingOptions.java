// Stand-in for the Amazon Mobile Ads SDK (not served by any registry here): options of an ad
// request; the app sets none.
package com.amazon.device.ads;

public class AdTargetingOptions {
}
