// Stand-in for the mesh SDK's context helper, written from the app's calls.
package com.telink.util;

import android.content.Context;
import android.location.LocationManager;

public final class ContextUtil {
    private ContextUtil() {
    }

    /** True when the GPS or the network location provider is on. */
    public static boolean isLocationEnable(Context c) {
        LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
