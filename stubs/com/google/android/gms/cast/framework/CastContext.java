// Stand-in for Google Cast's CastContext (Cast needs Google Play services on the device): it
// reports no cast device unless the host side sets another state.
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CastContext {
    private static final CastContext INSTANCE = new CastContext();

    private int castState = CastState.NO_DEVICES_AVAILABLE;
    private final List<CastStateListener> listeners = new ArrayList<>();

    /**
     * The context is ignored in this stub, unlike Google Cast, which builds the shared instance on
     * the first call from the options provider named in the app's manifest.
     */
    public static CastContext getSharedInstance(Context context) {
        return INSTANCE;
    }

    public int getCastState() {
        return castState;
    }

    public void addCastStateListener(CastStateListener listener) {
        listeners.add(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        listeners.remove(listener);
    }

    /** Host side: a cast device appears, connects or goes away. */
    public void setCastState(int castState) {
        if (this.castState != castState) {
            this.castState = castState;
            for (CastStateListener listener : new ArrayList<>(listeners)) {
                listener.onCastStateChanged(castState);
            }
        }
    }
}
