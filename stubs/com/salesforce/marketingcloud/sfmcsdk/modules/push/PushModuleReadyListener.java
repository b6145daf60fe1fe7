// Stand-in for the Marketing Cloud SDK (not served by any registry).
package com.salesforce.marketingcloud.sfmcsdk.modules.push;

public interface PushModuleReadyListener {
    void ready(PushModuleInterface module);
}
