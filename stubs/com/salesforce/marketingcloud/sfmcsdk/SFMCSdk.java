// Stand-in for the Marketing Cloud SDK (not served by any registry): it keeps the contact's
// profile in memory and hands the push module to whoever asks for it.
package com.salesforce.marketingcloud.sfmcsdk;

import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleInterface;
import com.salesforce.marketingcloud.sfmcsdk.modules.push.PushModuleReadyListener;

import java.util.HashMap;
import java.util.Map;

public class SFMCSdk {
    public interface SFMCSdkReadyListener {
        void ready(SFMCSdk sdk);
    }

    public static class Identity {
        private String profileId;
        private final Map<String, String> profileAttributes = new HashMap<>();

        public void setProfileId(String profileId) {
            this.profileId = profileId;
        }

        public void setProfileAttribute(String key, String value) {
            profileAttributes.put(key, value);
        }

        public String getProfileId() {
            return profileId;
        }

        public Map<String, String> getProfileAttributes() {
            return profileAttributes;
        }
    }

    private static final SFMCSdk INSTANCE = new SFMCSdk();

    private final Identity identity = new Identity();
    private final PushModuleInterface pushModule = new PushModuleInterface();

    /**
     * This stub calls the listener at once, even if the SDK was never configured, while the
     * Marketing Cloud SDK calls it only after the SDK has been configured and initialised.
     */
    public static void requestSdk(SFMCSdkReadyListener listener) {
        listener.ready(INSTANCE);
    }

    public Identity getIdentity() {
        return identity;
    }

    public void mp(PushModuleReadyListener listener) {
        listener.ready(pushModule);
    }
}
