// Stand-in for the native meeting engine's meeting attributes (the engine itself is not here).
package com.telvovia.meetingclient.jni.model;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class MeetingAttributes {

    public abstract static class Attribute {
        private final Object value;

        Attribute(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            return o != null && o.getClass() == getClass() && Objects.equals(((Attribute) o).value, value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(getClass(), value);
        }
    }

    public abstract static class BooleanAttribute extends Attribute {
        BooleanAttribute(boolean value) {
            super(value);
        }

        public boolean getBooleanValue() {
            return (Boolean) getValue();
        }
    }

    public abstract static class IntAttribute extends Attribute {
        IntAttribute(int value) {
            super(value);
        }

        public int getIntValue() {
            return (Integer) getValue();
        }
    }

    public static class ShowAttendeesAttribute extends BooleanAttribute {
        public ShowAttendeesAttribute(boolean value) {
            super(value);
        }
    }

    public static class AnnounceAttendeesCountAttribute extends BooleanAttribute {
        public AnnounceAttendeesCountAttribute(boolean value) {
            super(value);
        }
    }

    public static class EntryTonesAttribute extends BooleanAttribute {
        public EntryTonesAttribute(boolean value) {
            super(value);
        }
    }

    public static class ExitTonesAttribute extends BooleanAttribute {
        public ExitTonesAttribute(boolean value) {
            super(value);
        }
    }

    public static class AskJobCodeAttribute extends BooleanAttribute {
        public AskJobCodeAttribute(boolean value) {
            super(value);
        }
    }

    public static class ChatAttribute extends IntAttribute {
        public ChatAttribute(int value) {
            super(value);
        }
    }

    // 2 - participants may chat with participants, 4 - participants may chat with moderators
    public static class ChatPolicyAttribute extends IntAttribute {
        public ChatPolicyAttribute(int value) {
            super(value);
        }
    }

    public static class RecordingAttribute extends IntAttribute {
        public RecordingAttribute(int value) {
            super(value);
        }
    }

    public static class LobbyAttribute extends IntAttribute {
        public LobbyAttribute(int value) {
            super(value);
        }
    }

    public static class ScreenSharingAttribute extends IntAttribute {
        public ScreenSharingAttribute(int value) {
            super(value);
        }
    }

    public static class StartWaitAttribute extends IntAttribute {
        public StartWaitAttribute(int value) {
            super(value);
        }
    }

    public static class StopWaitAttribute extends IntAttribute {
        public StopWaitAttribute(int value) {
            super(value);
        }
    }

    public static class SubConferenceAttribute extends IntAttribute {
        public SubConferenceAttribute(int value) {
            super(value);
        }
    }

    public static class VideoAttribute extends IntAttribute {
        public VideoAttribute(int value) {
            super(value);
        }
    }

    private final Map<Class<?>, Attribute> attributes = new LinkedHashMap<>();

    public MeetingAttributes() {
    }

    public MeetingAttributes(MeetingAttributes other) {
        if (other != null) {
            attributes.putAll(other.attributes);
        }
    }

    /**
     * Keeps one attribute of each kind: a later one replaces the earlier. Returns false when the
     * same value was already there.
     */
    public boolean putAttribute(Attribute attribute) {
        return !attribute.equals(attributes.put(attribute.getClass(), attribute));
    }

    public <T extends Attribute> T getAttribute(Class<T> type) {
        return type.cast(attributes.get(type));
    }

    public Collection<Attribute> getAttributes() {
        return attributes.values();
    }
}
