// Stand-in for the native meeting engine's client settings (the engine itself is not here).
package com.telvovia.meetingclient.jni.model;

public class MeetingSettings {
    public String attendeeName = "";
    public String attendeeEmail = "";
    // 1 - screen sharing, 2 - video, 4 - audio, 8 - one number
    public int enabledProducts;
    // 1 - screen sharing, 2 - video
    public int enabledMedia;
    public int enabledFeatures;
    public int cameraQuality;
    public int voiceEc;
    public boolean voiceNs;
    public boolean voiceAgc;
    public int bluetoothProfile;
}
