/*
 * Reads the current call audio route from AudioManager flags in a fixed order of priority, and
 * turns the speakerphone on and off. Listeners are told only when the route read back after the
 * change differs from the route read before it. The instance is made from the Application on the
 * first getInstance, so Application.onCreate must already have run. Route changes made outside
 * setSpeakerphoneOn reach no listener.
 */
package com.telvovia.commonlib.media;

import android.content.Context;
import android.media.AudioManager;

import com.telvovia.commonlib.application.Application;
import com.telvovia.commonlib.utils.Listeners;

/**
 * Where call audio goes now, and switching the speaker on and off; listeners hear each change of
 * the route made here.
 */
public class AudioRouter {

    public static final int ROUTE_EARPIECE = 1;
    public static final int ROUTE_SPEAKER = 2;
    public static final int ROUTE_WIRED_HEADSET = 3;
    public static final int ROUTE_BLUETOOTH = 4;

    private static AudioRouter sInstance;

    private final AudioManager mAudioManager;
    private final Listeners<Listener> mListeners = new Listeners<>();

    private AudioRouter(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static synchronized AudioRouter getInstance() {
        if (sInstance == null) {
            sInstance = new AudioRouter(Application.getInstance());
        }
        return sInstance;
    }

    /**
     * A connected headset or Bluetooth device wins over the earpiece, the speaker over both.
     */
    @SuppressWarnings("deprecation")
    public int getRoute() {
        // The order is the priority: the speaker flag is checked first, so speaker on with a wired
        // headset plugged in gives ROUTE_SPEAKER.
        if (mAudioManager.isSpeakerphoneOn()) {
            return ROUTE_SPEAKER;
        }
        if (mAudioManager.isBluetoothScoOn()) {
            return ROUTE_BLUETOOTH;
        }
        if (mAudioManager.isWiredHeadsetOn()) {
            return ROUTE_WIRED_HEADSET;
        }
        return ROUTE_EARPIECE;
    }

    public void activateSpeaker() {
        setSpeakerphoneOn(true);
    }

    public void deactivateSpeaker() {
        setSpeakerphoneOn(false);
    }

    @SuppressWarnings("deprecation")
    private void setSpeakerphoneOn(boolean on) {
        final int route = getRoute();
        mAudioManager.setSpeakerphoneOn(on);
        // Turning off a speaker that is already off notifies no one. With a headset plugged in and
        // the speaker on, the route goes from 2 to 3, and listeners are told 3.
        if (getRoute() != route) {
            for (Listener listener : mListeners) {
                listener.onRouteChanged(getRoute());
            }
        }
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public interface Listener {
        void onRouteChanged(int route);
    }
}
