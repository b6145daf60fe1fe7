// Stand-in for the native engine's soft-phone client (the C++ engine and its phone service are not here).
package com.telvovia.meetingclient.jni;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class JniSoftPhoneClient {

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    // Codes returned by resolveRef for each kind of ref
    private static final int REF_CALL = 1;
    private static final int REF_CHAT = 2;
    private static final int REF_MESSAGE = 3;
    private static final int REF_HISTORY_CALL = 4;
    private static final int REF_HISTORY_VOICEMAIL = 5;

    private static final int MESSAGE_RECEIVED = 0;
    private static final int MESSAGE_SENDING = 1;
    private static final int MESSAGE_SENT = 2;
    private static final int MESSAGE_FAILED = 3;

    private static final int CALL_ALERTING = 3;
    private static final int CALL_FINISHED = 5;

    private static final int HISTORY_CALL_MISSED = 1;

    public static class Params {
        private String url;
        private String token;
        private String phoneNumber;
        private String name;
        private String subscriptionId;
        private String subscriptionToken;
        private boolean subscriptionUpgraded;
        private String userAgent;
        private String pushClientId;
        private String pushAppUuid;
        private String pushToken;

        public String getUrl() { return url; }
        public String getToken() { return token; }
        public String getPhoneNumber() { return phoneNumber; }
        public String getName() { return name; }
        public String getSubscriptionId() { return subscriptionId; }
        public String getSubscriptionToken() { return subscriptionToken; }
        public boolean getSubscriptionUpgraded() { return subscriptionUpgraded; }
        public String getUserAgent() { return userAgent; }
        public String getPushClientId() { return pushClientId; }
        public String getPushAppUuid() { return pushAppUuid; }
        public String getPushToken() { return pushToken; }

        public static boolean equalsTo(Params a, Params b) {
            if (a == null || b == null) {
                return a == b;
            }
            return Objects.equals(a.url, b.url) && Objects.equals(a.token, b.token)
                    && Objects.equals(a.phoneNumber, b.phoneNumber) && Objects.equals(a.name, b.name)
                    && Objects.equals(a.subscriptionId, b.subscriptionId)
                    && Objects.equals(a.subscriptionToken, b.subscriptionToken)
                    && a.subscriptionUpgraded == b.subscriptionUpgraded
                    && Objects.equals(a.userAgent, b.userAgent)
                    && Objects.equals(a.pushClientId, b.pushClientId)
                    && Objects.equals(a.pushAppUuid, b.pushAppUuid)
                    && Objects.equals(a.pushToken, b.pushToken);
        }

        public static class Builder {
            private final Params p = new Params();

            public Builder setUrl(String v) { p.url = v; return this; }
            public Builder setToken(String v) { p.token = v; return this; }
            public Builder setPhoneNumber(String v) { p.phoneNumber = v; return this; }
            public Builder setName(String v) { p.name = v; return this; }
            public Builder setSubscriptionId(String v) { p.subscriptionId = v; return this; }
            public Builder setSubscriptionToken(String v) { p.subscriptionToken = v; return this; }
            public Builder setSubscriptionUpgraded(boolean v) { p.subscriptionUpgraded = v; return this; }
            public Builder setUserAgent(String v) { p.userAgent = v; return this; }
            public Builder setPushClientId(String v) { p.pushClientId = v; return this; }
            public Builder setPushAppUuid(String v) { p.pushAppUuid = v; return this; }
            public Builder setPushToken(String v) { p.pushToken = v; return this; }

            public Params build() {
                Params copy = new Params();
                copy.url = p.url;
                copy.token = p.token;
                copy.phoneNumber = p.phoneNumber;
                copy.name = p.name;
                copy.subscriptionId = p.subscriptionId;
                copy.subscriptionToken = p.subscriptionToken;
                copy.subscriptionUpgraded = p.subscriptionUpgraded;
                copy.userAgent = p.userAgent;
                copy.pushClientId = p.pushClientId;
                copy.pushAppUuid = p.pushAppUuid;
                copy.pushToken = p.pushToken;
                return copy;
            }
        }
    }

    /**
     * Events of the current client, delivered on the main looper. Times are in seconds. A chat's id is
     * the phone number of the conversation.
     */
    public interface InstanceListener {
        void onJniSoftPhoneClientDestroyed();

        void onStateUpdated(int state);

        void onChatsUpdated(long ref, long[] refs, boolean moreAvailable, boolean fetching);

        void onChatUpdated(long ref, String id, String phoneNumber, boolean moreMessagesAvailable,
                boolean fetchingMessages, int unreadMessagesCount, long accessTime, long[] messages);

        void onMessageUpdated(long ref, long chatRef, int state, boolean outbound, String text, long time);

        void onCallUpdated(long ref, long id, boolean outbound, int state, String phoneNumber, String name,
                String voipSbc, String voipPhoneNumber, int destType, String destValue, String finishReason);

        void onHistoryCallUpdated(long ref, int state, long time, int duration, boolean outbound, boolean reviewed,
                String phoneNumber, String name);

        void onHistoryVoicemailUpdated(long ref, long time, int duration, boolean reviewed, String phoneNumber,
                String name, String url, String transcriptUrl);
    }

    public static class InstanceListenerImpl implements InstanceListener {
        @Override
        public void onJniSoftPhoneClientDestroyed() {}

        @Override
        public void onStateUpdated(int state) {}

        @Override
        public void onChatsUpdated(long ref, long[] refs, boolean moreAvailable, boolean fetching) {}

        @Override
        public void onChatUpdated(long ref, String id, String phoneNumber, boolean moreMessagesAvailable,
                boolean fetchingMessages, int unreadMessagesCount, long accessTime, long[] messages) {}

        @Override
        public void onMessageUpdated(long ref, long chatRef, int state, boolean outbound, String text, long time) {}

        @Override
        public void onCallUpdated(long ref, long id, boolean outbound, int state, String phoneNumber, String name,
                String voipSbc, String voipPhoneNumber, int destType, String destValue, String finishReason) {}

        @Override
        public void onHistoryCallUpdated(long ref, int state, long time, int duration, boolean outbound,
                boolean reviewed, String phoneNumber, String name) {}

        @Override
        public void onHistoryVoicemailUpdated(long ref, long time, int duration, boolean reviewed,
                String phoneNumber, String name, String url, String transcriptUrl) {}
    }

    public static class Instance {
        private static final List<InstanceListener> listeners = new CopyOnWriteArrayList<>();
        private static JniSoftPhoneClient client;

        public static synchronized JniSoftPhoneClient get() {
            return client;
        }

        public static synchronized JniSoftPhoneClient createAndConnect(Params params) {
            client = new JniSoftPhoneClient(params);
            client.connect();
            return client;
        }

        public static synchronized void destroy() {
            if (client != null) {
                client.destroyed = true;
                client = null;
                post(InstanceListener::onJniSoftPhoneClientDestroyed);
            }
        }

        public static void addListener(InstanceListener listener) {
            listeners.add(listener);
        }

        public static void removeListener(InstanceListener listener) {
            listeners.remove(listener);
        }
    }

    private interface Event {
        void to(InstanceListener listener);
    }

    private static Handler mainHandler;

    private static synchronized void post(Event event) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(() -> {
            for (InstanceListener listener : Instance.listeners) {
                event.to(listener);
            }
        });
    }

    private static class Chat {
        long ref;
        String id;
        int unread;
        long accessTime;
        final List<Message> messages = new ArrayList<>();
    }

    private static class Message {
        long ref;
        long chatRef;
        int state;
        boolean outbound;
        String text;
        long time;
    }

    private static class Call {
        long ref;
        long id;
        int state = CALL_ALERTING;
        String phoneNumber;
        String name;
        int destType;
        String destValue;
        String finishReason;
        long time;
    }

    private static class HistoryEntry {
        long ref;
        boolean voicemail;
        int state;
        long time;
        int duration;
        boolean reviewed;
        String phoneNumber;
        String name;
        String url;
        String transcriptUrl;
    }

    private final Params params;
    private final long ref;
    private boolean destroyed;
    private int state = STATE_DISCONNECTED;
    private long nextRef = 1;
    // Ids come from the server: unique across client instances
    private static long nextId = 1;
    private final Map<Long, Object> objects = new HashMap<>();
    private final List<Chat> chats = new ArrayList<>();

    private JniSoftPhoneClient(Params params) {
        this.params = params;
        ref = nextRef++;
    }

    public Params getParams() {
        return params;
    }

    public synchronized int getState() {
        return state;
    }

    private synchronized void connect() {
        setState(STATE_CONNECTING);
        // Without a phone service address the connection attempt fails
        boolean reachable = params.getUrl() != null && !params.getUrl().isEmpty();
        setState(reachable ? STATE_CONNECTED : STATE_DISCONNECTED);
    }

    private void setState(int value) {
        state = value;
        post(l -> l.onStateUpdated(value));
    }

    public synchronized void reconnect() {
        if (!destroyed) {
            connect();
        }
    }

    /**
     * Looks a ref up and reports what it refers to to the given listener, at once and on the calling
     * thread. Returns 1 for a call, 2 for a chat, 3 for a message, 4 for a call history entry, 5 for a
     * voicemail and 0 for an unknown ref.
     */
    public synchronized int resolveRef(long ref, InstanceListener listener) {
        Object o = objects.get(ref);
        if (o instanceof Call) {
            callEvent((Call) o).to(listener);
            return REF_CALL;
        } else if (o instanceof Chat) {
            chatEvent((Chat) o).to(listener);
            return REF_CHAT;
        } else if (o instanceof Message) {
            messageEvent((Message) o).to(listener);
            return REF_MESSAGE;
        } else if (o instanceof HistoryEntry) {
            historyEvent((HistoryEntry) o).to(listener);
            return ((HistoryEntry) o).voicemail ? REF_HISTORY_VOICEMAIL : REF_HISTORY_CALL;
        }
        return 0;
    }

    /**
     * Sends a text message to the chat with the given id, starting the chat when there is none yet.
     * The message is reported as sending, then as sent, or as failed while the client is not connected.
     * Returns the message's ref.
     */
    public synchronized long sendMessage(String chatId, String text) {
        Chat chat = chatOf(chatId);
        Message message = newMessage(chat, text);
        message.outbound = true;
        message.state = MESSAGE_SENDING;
        post(messageEvent(message));
        message.state = state == STATE_CONNECTED ? MESSAGE_SENT : MESSAGE_FAILED;
        post(messageEvent(message));
        post(chatEvent(chat));
        return message.ref;
    }

    private Chat chatOf(String chatId) {
        for (Chat chat : chats) {
            if (chat.id.equals(chatId)) {
                return chat;
            }
        }
        Chat chat = new Chat();
        chat.ref = nextRef++;
        chat.id = chatId;
        objects.put(chat.ref, chat);
        chats.add(chat);
        post(chatsEvent());
        return chat;
    }

    private Message newMessage(Chat chat, String text) {
        Message message = new Message();
        message.ref = nextRef++;
        message.chatRef = chat.ref;
        message.text = text;
        message.time = now();
        objects.put(message.ref, message);
        chat.messages.add(message);
        return message;
    }

    // What only the phone service causes: the host side reports it through these calls

    /**
     * A text message arrives from the given number. Returns the message's ref.
     */
    public synchronized long receiveMessage(String phoneNumber, String text) {
        Chat chat = chatOf(phoneNumber);
        Message message = newMessage(chat, text);
        message.state = MESSAGE_RECEIVED;
        chat.unread++;
        post(messageEvent(message));
        post(chatEvent(chat));
        return message.ref;
    }

    /**
     * A call from the given number rings here. Returns the call's ref.
     */
    public synchronized long receiveCall(String phoneNumber, String name, int destType, String destValue) {
        Call call = new Call();
        call.ref = nextRef++;
        call.id = nextId++;
        call.phoneNumber = phoneNumber;
        call.name = name;
        call.destType = destType;
        call.destValue = destValue;
        call.time = now();
        objects.put(call.ref, call);
        post(callEvent(call));
        return call.ref;
    }

    /**
     * The ringing call ends on the other side; nothing answered it here, so it enters the history as
     * missed. Returns the history entry's ref.
     */
    public synchronized long receiveCallEnd(long callRef, String finishReason) {
        Object o = objects.get(callRef);
        if (!(o instanceof Call) || ((Call) o).state == CALL_FINISHED) {
            return 0;
        }
        Call call = (Call) o;
        call.state = CALL_FINISHED;
        call.finishReason = finishReason;
        post(callEvent(call));
        HistoryEntry entry = newHistoryEntry(call.phoneNumber, call.name, call.time);
        entry.state = HISTORY_CALL_MISSED;
        post(historyEvent(entry));
        return entry.ref;
    }

    /**
     * A voicemail from the given number is left. Returns the history entry's ref.
     */
    public synchronized long receiveVoicemail(String phoneNumber, String name, int duration, String url,
            String transcriptUrl) {
        HistoryEntry entry = newHistoryEntry(phoneNumber, name, now());
        entry.voicemail = true;
        entry.duration = duration;
        entry.url = url;
        entry.transcriptUrl = transcriptUrl;
        post(historyEvent(entry));
        return entry.ref;
    }

    /**
     * The user reviews a history entry or reads a chat elsewhere (on another device).
     */
    public synchronized void markReviewed(long ref) {
        Object o = objects.get(ref);
        if (o instanceof HistoryEntry) {
            ((HistoryEntry) o).reviewed = true;
            post(historyEvent((HistoryEntry) o));
        } else if (o instanceof Chat) {
            ((Chat) o).unread = 0;
            ((Chat) o).accessTime = now();
            post(chatEvent((Chat) o));
        }
    }

    private HistoryEntry newHistoryEntry(String phoneNumber, String name, long time) {
        HistoryEntry entry = new HistoryEntry();
        entry.ref = nextRef++;
        entry.phoneNumber = phoneNumber;
        entry.name = name;
        entry.time = time;
        objects.put(entry.ref, entry);
        return entry;
    }

    // Events

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private Event chatsEvent() {
        long[] refs = new long[chats.size()];
        for (int i = 0; i < refs.length; i++) {
            refs[i] = chats.get(i).ref;
        }
        long listRef = ref;
        return l -> l.onChatsUpdated(listRef, refs, false, false);
    }

    private Event chatEvent(Chat c) {
        long ref = c.ref;
        String id = c.id;
        int unread = c.unread;
        long accessTime = c.accessTime;
        long[] messages = new long[c.messages.size()];
        for (int i = 0; i < messages.length; i++) {
            messages[i] = c.messages.get(i).ref;
        }
        return l -> l.onChatUpdated(ref, id, id, false, false, unread, accessTime, messages);
    }

    private Event messageEvent(Message m) {
        long ref = m.ref;
        long chatRef = m.chatRef;
        int state = m.state;
        boolean outbound = m.outbound;
        String text = m.text;
        long time = m.time;
        return l -> l.onMessageUpdated(ref, chatRef, state, outbound, text, time);
    }

    private Event callEvent(Call c) {
        long ref = c.ref;
        long id = c.id;
        int state = c.state;
        String phoneNumber = c.phoneNumber;
        String name = c.name;
        int destType = c.destType;
        String destValue = c.destValue;
        String finishReason = c.finishReason;
        return l -> l.onCallUpdated(ref, id, false, state, phoneNumber, name, null, null, destType, destValue,
                finishReason);
    }

    private Event historyEvent(HistoryEntry e) {
        long ref = e.ref;
        int state = e.state;
        long time = e.time;
        int duration = e.duration;
        boolean reviewed = e.reviewed;
        String phoneNumber = e.phoneNumber;
        String name = e.name;
        String url = e.url;
        String transcriptUrl = e.transcriptUrl;
        if (e.voicemail) {
            return l -> l.onHistoryVoicemailUpdated(ref, time, duration, reviewed, phoneNumber, name, url,
                    transcriptUrl);
        }
        return l -> l.onHistoryCallUpdated(ref, state, time, duration, false, reviewed, phoneNumber, name);
    }
}
