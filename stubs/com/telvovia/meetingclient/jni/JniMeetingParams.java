// Stand-in for the native meeting engine's meeting parameters (the engine itself is not here).
package com.telvovia.meetingclient.jni;

import com.telvovia.meetingclient.jni.model.MeetingAttributes;
import com.telvovia.meetingclient.jni.model.MeetingSettings;

public class JniMeetingParams {
    public static final int AUDIO_POLICY_NONE = 0;
    public static final int AUDIO_POLICY_INTERNET = 1;
    public static final int MICROPHONE_POLICY_OFF = 0;
    public static final int MICROPHONE_POLICY_ON = 1;
    public static final int CAMERA_POLICY_OFF = 0;
    public static final int CAMERA_POLICY_ON = 1;

    String appName = "";
    String token = "";
    String phoneNumber = "";
    String callbackPhoneNumber = "";
    String meetingId = "";
    String voipBaseUrl = "";
    String remoteGateway = "";
    String callingName = "";
    String email = "";
    String moderatorPin = "";
    int audioPolicy = AUDIO_POLICY_NONE;
    int microphonePolicy = MICROPHONE_POLICY_OFF;
    int cameraPolicy = CAMERA_POLICY_OFF;
    boolean chatEnabled;
    boolean welcomePromptEnabled;
    boolean phoneModeEnabled;
    MeetingAttributes attributes = new MeetingAttributes();
    MeetingSettings settings = new MeetingSettings();
    Object environmentData;
    int virtualBackgroundType;
    String virtualBackgroundFile = "";

    private JniMeetingParams() {
    }

    public int getAudioPolicy() {
        return audioPolicy;
    }

    public boolean isChatEnabled() {
        return chatEnabled;
    }

    public MeetingSettings getSettings() {
        return settings;
    }

    public static class Builder {
        private final JniMeetingParams params = new JniMeetingParams();

        public Builder() {
        }

        public Builder(JniMeetingParams from) {
            params.appName = from.appName;
            params.token = from.token;
            params.phoneNumber = from.phoneNumber;
            params.callbackPhoneNumber = from.callbackPhoneNumber;
            params.meetingId = from.meetingId;
            params.voipBaseUrl = from.voipBaseUrl;
            params.remoteGateway = from.remoteGateway;
            params.callingName = from.callingName;
            params.email = from.email;
            params.moderatorPin = from.moderatorPin;
            params.audioPolicy = from.audioPolicy;
            params.microphonePolicy = from.microphonePolicy;
            params.cameraPolicy = from.cameraPolicy;
            params.chatEnabled = from.chatEnabled;
            params.welcomePromptEnabled = from.welcomePromptEnabled;
            params.phoneModeEnabled = from.phoneModeEnabled;
            params.attributes = from.attributes;
            params.settings = from.settings;
            params.environmentData = from.environmentData;
            params.virtualBackgroundType = from.virtualBackgroundType;
            params.virtualBackgroundFile = from.virtualBackgroundFile;
        }

        public Builder setAppName(String appName) {
            params.appName = appName;
            return this;
        }

        public Builder setToken(String token) {
            params.token = token;
            return this;
        }

        public Builder setPhoneNumber(String phoneNumber) {
            params.phoneNumber = phoneNumber;
            return this;
        }

        public Builder setCallbackPhoneNumber(String callbackPhoneNumber) {
            params.callbackPhoneNumber = callbackPhoneNumber;
            return this;
        }

        public Builder setMeetingId(String meetingId) {
            params.meetingId = meetingId;
            return this;
        }

        public Builder setVoIPBaseUrl(String voipBaseUrl) {
            params.voipBaseUrl = voipBaseUrl;
            return this;
        }

        public Builder setRemoteGateway(String remoteGateway) {
            params.remoteGateway = remoteGateway;
            return this;
        }

        public Builder setCallingName(String callingName) {
            params.callingName = callingName;
            return this;
        }

        public Builder setEmail(String email) {
            params.email = email;
            return this;
        }

        public Builder setModeratorPin(String moderatorPin) {
            params.moderatorPin = moderatorPin;
            return this;
        }

        public Builder setAudioPolicy(int audioPolicy) {
            params.audioPolicy = audioPolicy;
            return this;
        }

        public Builder setMicrophonePolicy(int microphonePolicy) {
            params.microphonePolicy = microphonePolicy;
            return this;
        }

        public Builder setCameraPolicy(int cameraPolicy) {
            params.cameraPolicy = cameraPolicy;
            return this;
        }

        public Builder setChatEnabled(boolean chatEnabled) {
            params.chatEnabled = chatEnabled;
            return this;
        }

        public Builder setWelcomePromptEnabled(boolean welcomePromptEnabled) {
            params.welcomePromptEnabled = welcomePromptEnabled;
            return this;
        }

        public Builder setPhoneModeEnabled(boolean phoneModeEnabled) {
            params.phoneModeEnabled = phoneModeEnabled;
            return this;
        }

        public Builder setAttributes(MeetingAttributes attributes) {
            params.attributes = attributes;
            return this;
        }

        public Builder setSettings(MeetingSettings settings) {
            params.settings = settings;
            return this;
        }

        public Builder setEnvironmentData(Object environmentData) {
            params.environmentData = environmentData;
            return this;
        }

        public Builder setVirtualBackgroundType(int virtualBackgroundType) {
            params.virtualBackgroundType = virtualBackgroundType;
            return this;
        }

        public Builder setVirtualBackgroundFile(String virtualBackgroundFile) {
            params.virtualBackgroundFile = virtualBackgroundFile;
            return this;
        }

        public JniMeetingParams build() {
            return new Builder(params).params;
        }
    }
}
