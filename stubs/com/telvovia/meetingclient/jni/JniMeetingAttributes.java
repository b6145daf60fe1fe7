// Stand-in for the native meeting engine's meeting attributes controller (the engine itself is not here).
package com.telvovia.meetingclient.jni;

import com.telvovia.meetingclient.jni.model.MeetingAttributes;

public class JniMeetingAttributes {

    public interface Listener {
        void onAttributeUpdated(MeetingAttributes.Attribute attribute);
    }

    private final MeetingAttributes attributes;

    JniMeetingAttributes(MeetingAttributes attributes) {
        this.attributes = new MeetingAttributes(attributes);
    }

    public MeetingAttributes getAttributes() {
        return new MeetingAttributes(attributes);
    }

    public void putAttribute(MeetingAttributes.Attribute attribute) {
        if (attributes.putAttribute(attribute)) {
            JniMeetingClient.Instance.notify(JniMeetingClient.Instance.attributesListeners, l -> l.onAttributeUpdated(attribute));
        }
    }

    public boolean getShowAttendeesAttribute() {
        MeetingAttributes.ShowAttendeesAttribute attribute = attributes.getAttribute(MeetingAttributes.ShowAttendeesAttribute.class);
        return attribute != null && attribute.getBooleanValue();
    }

    public int getChatAttribute() {
        MeetingAttributes.ChatAttribute attribute = attributes.getAttribute(MeetingAttributes.ChatAttribute.class);
        return attribute != null ? attribute.getIntValue() : 0;
    }

    public int getChatPolicyAttribute() {
        MeetingAttributes.ChatPolicyAttribute attribute = attributes.getAttribute(MeetingAttributes.ChatPolicyAttribute.class);
        return attribute != null ? attribute.getIntValue() : 0;
    }
}
