package com.telvovia.commonlib.media;

import android.content.Context;
import android.media.AudioManager;

import com.telvovia.commonlib.application.Application;

/**
 * Where call audio goes now, and switching it to the speaker.
 */
public class AudioRouter {

    public static final int ROUTE_EARPIECE = 1;
    public static final int ROUTE_SPEAKER = 2;
    public static final int ROUTE_WIRED_HEADSET = 3;
    public static final int ROUTE_BLUETOOTH = 4;

    private static AudioRouter sInstance;

    private final AudioManager mAudioManager;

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

    @SuppressWarnings("deprecation")
    public void activateSpeaker() {
        mAudioManager.setSpeakerphoneOn(true);
    }
}
