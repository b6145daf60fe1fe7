// Stand-in for the Marketing Cloud SDK (not served by any registry).
package com.salesforce.marketingcloud.sfmcsdk.modules.push;

import com.salesforce.marketingcloud.messages.push.PushMessageManager;

public class PushModuleInterface {
    private final PushMessageManager pushMessageManager = new PushMessageManager();

    public PushMessageManager getPushMessageManager() {
        return pushMessageManager;
    }
}
