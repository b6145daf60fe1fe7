// Stand-in for the Marketing Cloud SDK (not served by any registry): it recognises the SDK's own
// pushes by their "_sid" key and keeps the ones handed to it.
package com.salesforce.marketingcloud.messages.push;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

public class PushMessageManager {
    private final List<RemoteMessage> handledMessages = new ArrayList<>();

    public static boolean isMarketingCloudPush(RemoteMessage message) {
        return message != null && message.getData().containsKey("_sid");
    }

    /**
     * This stub only records the message, whereas the Marketing Cloud SDK also builds and shows a
     * notification from it.
     */
    public boolean handleMessage(RemoteMessage message) {
        if (!isMarketingCloudPush(message)) {
            return false;
        }
        handledMessages.add(message);
        return true;
    }

    public List<RemoteMessage> getHandledMessages() {
        return handledMessages;
    }
}
