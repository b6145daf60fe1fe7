// Stand-in for the native meeting engine's video effects (the engine itself is not here).
package com.telvovia.meetingclient.jni;

public class JniVideoEffects {
    private static final JniVideoEffects instance = new JniVideoEffects();

    public static JniVideoEffects getInstance() {
        return instance;
    }

    private int virtualBackgroundType;
    private String virtualBackgroundFile = "";

    private JniVideoEffects() {
    }

    public void setVirtualBackground(int type, String file) {
        virtualBackgroundType = type;
        virtualBackgroundFile = file;
    }

    public int getVirtualBackgroundType() {
        return virtualBackgroundType;
    }

    public String getVirtualBackgroundFile() {
        return virtualBackgroundFile;
    }
}
