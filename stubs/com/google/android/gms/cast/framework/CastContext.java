// Stand-in for Google Cast's CastContext (Cast needs Google Play services on the device): it
// reports no cast device unless the host side sets another state.
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {
    private static final CastContext INSTANCE = new CastContext();

    private int castState = CastState.NO_DEVICES_AVAILABLE;

    public static CastContext getSharedInstance(Context context) {
        return INSTANCE;
    }

    public int getCastState() {
        return castState;
    }

    /** Host side: a cast device appears, connects or goes away. */
    public void setCastState(int castState) {
        this.castState = castState;
    }
}
