// Stand-in for the Amazon Mobile Ads SDK (not served by any registry here): an ad, as its listener sees it.
package com.amazon.device.ads;

public interface Ad {
}
