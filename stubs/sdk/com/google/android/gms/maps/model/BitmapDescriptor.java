// Stand-in for Google Play services Maps (not served by any registry here): a marker icon, either a
// drawable resource or a plain dot of the default marker's colour.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public final class BitmapDescriptor {
    private final int color;
    private final int resourceId;

    BitmapDescriptor(int color, int resourceId) {
        this.color = color;
        this.resourceId = resourceId;
    }

    /** Stand-in only, called by GoogleMap to show the icon. */
    public Drawable getDrawable(Context context) {
        if (resourceId != 0) {
            return context.getDrawable(resourceId);
        }
        // A fixed 24-pixel dot stands in for the SDK's pin-shaped marker.
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(color);
        dot.setSize(24, 24);
        return dot;
    }
}
