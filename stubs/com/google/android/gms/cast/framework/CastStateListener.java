// Stand-in for Google Cast's CastStateListener (Cast needs Google Play services on the device).
package com.google.android.gms.cast.framework;

public interface CastStateListener {
    void onCastStateChanged(int newState);
}
