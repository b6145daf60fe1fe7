/*
 * Compile-time constants for the production flavour: app id and name, link filter parts, service
 * endpoints, API client identity and presence storage settings.
 */
package com.veldevex.meetingclient.config;

/**
 * The build's flavour and the values that differ between flavours. Each value is both a static
 * field and a static getter, since callers read it in either form.
 */
public final class BuildConfiguration {
    /**
     * Exactly one flavour flag is true. As compile-time constants they are inlined, so code
     * guarded by a false flag is left out of the compiled class.
     */
    public static final boolean isDevFlavor = false;
    public static final boolean isQaFlavor = false;
    public static final boolean isProductionFlavor = true;

    /**
     * Java inlines constant fields into the classes that read them, so a change here takes effect
     * only once those classes are rebuilt.
     */
    public static final String appId = "com.veldevex.meetingclient";
    public static final String appName = "Meeting Client";

    /**
     * The pieces the intent filters are matched against; this class does not combine them.
     */
    public static final String intentFilterProduct = "veldevexmeeting";
    public static final String intentFilterHost = "meeting.veldevex.com";
    public static final String intentFilterHostPrefixWww = "www";
    public static final String intentFilterHostPrefixJoin = "join";
    public static final String intentFilterPath = "/meeting";

    public static final String webSiteUrl = "https://www.veldevex.com";
    /**
     * Concatenating constants yields another compile-time constant, so the store URL always
     * follows appId.
     */
    public static final String storeUrl = "https://play.google.com/store/apps/details?id=" + appId;
    public static final String configUrl = "https://config.veldevex.com/meetingclient/android.json";

    public static final String apiClientId = "meetingclient-android";
    public static final String apiSecretKey = "";
    public static final String appleServiceId = "com.veldevex.meetingclient.signin";

    public static final String presenceStorageContainer = "presence";
    public static final String presenceStorageAuthType = "Bearer";
    public static final String presenceStorageAuthString = "";

    private BuildConfiguration() {
    }

    /**
     * Each getter returns the field of the same name, so both forms always agree.
     */
    public static String getAppId() {
        return appId;
    }

    public static String getAppName() {
        return appName;
    }

    public static String getIntentFilterProduct() {
        return intentFilterProduct;
    }

    public static String getPresenceStorageContainer() {
        return presenceStorageContainer;
    }

    public static String getPresenceStorageAuthType() {
        return presenceStorageAuthType;
    }

    public static String getPresenceStorageAuthString() {
        return presenceStorageAuthString;
    }
}
