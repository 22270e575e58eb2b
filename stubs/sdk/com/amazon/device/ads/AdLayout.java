// Stand-in for the Amazon Mobile Ads SDK (not served by any registry here): the ad view. The ad
// service is not rebuilt: loadAd serves no ad, tells the listener so and leaves the view hidden.
package com.amazon.device.ads;

import android.content.Context;
import android.view.View;

public class AdLayout extends View implements Ad {
    private DefaultAdListener listener;

    public AdLayout(Context context) {
        super(context);
    }

    public void setListener(DefaultAdListener listener) {
        this.listener = listener;
    }

    public boolean loadAd(AdTargetingOptions options) {
        setVisibility(GONE);
        if (listener != null) {
            // The listener is called before loadAd returns, where the SDK reports the result
            // later, asynchronously.
            listener.onAdFailedToLoad(this, new AdError(AdError.ErrorCode.NO_FILL, "This stand-in serves no ads"));
        }
        return false;
    }

    public void destroy() {
        listener = null;
    }
}
