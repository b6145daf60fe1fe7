// Stand-in for the native engine's team-chat presence client (the C++ engine and its chat server are not here).
package com.telvovia.meetingclient.jni;

import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class JniPresenceClient {

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    // Codes returned by resolveRef for each kind of ref
    private static final int REF_CHAT = 1;
    private static final int REF_MESSAGE = 2;
    private static final int REF_USER = 3;
    private static final int REF_CALL = 4;

    private static final int MESSAGE_TYPE_USER = 3;
    private static final int META_REGULAR = 0;
    private static final int META_DELETED = 1;
    private static final int META_QUOTE = 2;
    private static final int META_EDITED = 3;

    private static final int CALL_RINGING = 1;
    private static final int CALL_ACTIVE = 2;
    private static final int CALL_ENDED = 3;

    public static class Params {
        private String host;
        private int port;
        private String sslDomain;
        private String storageUrl;
        private String storageContainer;
        private String storageAuthType;
        private String storageAuthString;
        private String recordingBaseUrl;
        private String recordingPlayerUrl;
        private String login;
        private String token;
        private String pushClientId;
        private String pushAppUuid;
        private String pushToken;

        public String getHost() { return host; }
        public int getPort() { return port; }
        public String getSslDomain() { return sslDomain; }
        public String getStorageUrl() { return storageUrl; }
        public String getStorageContainer() { return storageContainer; }
        public String getStorageAuthType() { return storageAuthType; }
        public String getStorageAuthString() { return storageAuthString; }
        public String getRecordingBaseUrl() { return recordingBaseUrl; }
        public String getRecordingPlayerUrl() { return recordingPlayerUrl; }
        public String getLogin() { return login; }
        public String getToken() { return token; }
        public String getPushClientId() { return pushClientId; }
        public String getPushAppUuid() { return pushAppUuid; }
        public String getPushToken() { return pushToken; }

        public static boolean equalsTo(Params a, Params b) {
            if (a == null || b == null) {
                return a == b;
            }
            return Objects.equals(a.host, b.host) && a.port == b.port
                    && Objects.equals(a.sslDomain, b.sslDomain)
                    && Objects.equals(a.storageUrl, b.storageUrl)
                    && Objects.equals(a.storageContainer, b.storageContainer)
                    && Objects.equals(a.storageAuthType, b.storageAuthType)
                    && Objects.equals(a.storageAuthString, b.storageAuthString)
                    && Objects.equals(a.recordingBaseUrl, b.recordingBaseUrl)
                    && Objects.equals(a.recordingPlayerUrl, b.recordingPlayerUrl)
                    && Objects.equals(a.login, b.login) && Objects.equals(a.token, b.token)
                    && Objects.equals(a.pushClientId, b.pushClientId)
                    && Objects.equals(a.pushAppUuid, b.pushAppUuid)
                    && Objects.equals(a.pushToken, b.pushToken);
        }

        public static class Builder {
            private final Params p = new Params();

            public Builder setHost(String v) { p.host = v; return this; }
            public Builder setPort(int v) { p.port = v; return this; }
            public Builder setSslDomain(String v) { p.sslDomain = v; return this; }
            public Builder setStorageUrl(String v) { p.storageUrl = v; return this; }
            public Builder setStorageContainer(String v) { p.storageContainer = v; return this; }
            public Builder setStorageAuthType(String v) { p.storageAuthType = v; return this; }
            public Builder setStorageAuthString(String v) { p.storageAuthString = v; return this; }
            public Builder setRecordingBaseUrl(String v) { p.recordingBaseUrl = v; return this; }
            public Builder setRecordingPlayerUrl(String v) { p.recordingPlayerUrl = v; return this; }
            public Builder setLogin(String v) { p.login = v; return this; }
            public Builder setToken(String v) { p.token = v; return this; }
            public Builder setPushClientId(String v) { p.pushClientId = v; return this; }
            public Builder setPushAppUuid(String v) { p.pushAppUuid = v; return this; }
            public Builder setPushToken(String v) { p.pushToken = v; return this; }

            public Params build() {
                Params copy = new Params();
                copy.host = p.host;
                copy.port = p.port;
                copy.sslDomain = p.sslDomain;
                copy.storageUrl = p.storageUrl;
                copy.storageContainer = p.storageContainer;
                copy.storageAuthType = p.storageAuthType;
                copy.storageAuthString = p.storageAuthString;
                copy.recordingBaseUrl = p.recordingBaseUrl;
                copy.recordingPlayerUrl = p.recordingPlayerUrl;
                copy.login = p.login;
                copy.token = p.token;
                copy.pushClientId = p.pushClientId;
                copy.pushAppUuid = p.pushAppUuid;
                copy.pushToken = p.pushToken;
                return copy;
            }
        }
    }

    /**
     * Events of the current client, delivered on the main looper. Times are in seconds; refs are the
     * engine's handles of chats, messages, users, calls and search objects.
     */
    public interface InstanceListener {
        void onJniPresenceClientDestroyed();

        void onStateUpdated(int state, long userRef);

        void onUserUpdated(long ref, long id, String name, int statusCode, String statusText);

        void onChatsUpdated(long ref, long[] refs, boolean moreAvailable, boolean fetching);

        void onChatUpdated(long ref, String id, boolean group, boolean notificationsEnabled, String title,
                boolean isFavorite, long peerRef, long callRef, long searchControllerRef,
                boolean moreMessagesAvailable, boolean fetchingMessages, int unreadMessagesCount,
                long accessTime, long mrsTime, long[] members, long[] guests, long[] messages);

        void onMessageUpdated(long ref, long chatRef, int type, int metaType, long senderRef, boolean guest,
                String guestName, boolean outbound, boolean unread, String text, long sentTime, long editTime,
                long quoteMessageRef, int attachmentType, String attachmentName, String attachmentFile,
                long[] reactionUserRefs, int[] reactionCodes);

        void onMessageReceived(long chatRef, long messageRef, boolean original, boolean outbound, boolean unread);

        void onSearchControllerUpdated(long ref, long chatRef, String text, long[] messages, boolean moreAvailable,
                long contextRef);

        void onSearchContextUpdated(long ref, long controllerRef, long messageRef, long[] messages,
                boolean moreBehind, boolean moreAhead);

        void onCallStarted(long chatRef, long callRef);

        void onCallUpdated(long ref, long id, int state, boolean outbound, boolean joined, boolean incoming,
                String meetingId, String accessCode, String pin);

        void onCallEnded(long chatRef, long callRef);
    }

    public static class InstanceListenerImpl implements InstanceListener {
        @Override
        public void onJniPresenceClientDestroyed() {}

        @Override
        public void onStateUpdated(int state, long userRef) {}

        @Override
        public void onUserUpdated(long ref, long id, String name, int statusCode, String statusText) {}

        @Override
        public void onChatsUpdated(long ref, long[] refs, boolean moreAvailable, boolean fetching) {}

        @Override
        public void onChatUpdated(long ref, String id, boolean group, boolean notificationsEnabled, String title,
                boolean isFavorite, long peerRef, long callRef, long searchControllerRef,
                boolean moreMessagesAvailable, boolean fetchingMessages, int unreadMessagesCount,
                long accessTime, long mrsTime, long[] members, long[] guests, long[] messages) {}

        @Override
        public void onMessageUpdated(long ref, long chatRef, int type, int metaType, long senderRef, boolean guest,
                String guestName, boolean outbound, boolean unread, String text, long sentTime, long editTime,
                long quoteMessageRef, int attachmentType, String attachmentName, String attachmentFile,
                long[] reactionUserRefs, int[] reactionCodes) {}

        @Override
        public void onMessageReceived(long chatRef, long messageRef, boolean original, boolean outbound,
                boolean unread) {}

        @Override
        public void onSearchControllerUpdated(long ref, long chatRef, String text, long[] messages,
                boolean moreAvailable, long contextRef) {}

        @Override
        public void onSearchContextUpdated(long ref, long controllerRef, long messageRef, long[] messages,
                boolean moreBehind, boolean moreAhead) {}

        @Override
        public void onCallStarted(long chatRef, long callRef) {}

        @Override
        public void onCallUpdated(long ref, long id, int state, boolean outbound, boolean joined, boolean incoming,
                String meetingId, String accessCode, String pin) {}

        @Override
        public void onCallEnded(long chatRef, long callRef) {}
    }

    public static class Instance {
        private static final List<InstanceListener> listeners = new CopyOnWriteArrayList<>();
        private static JniPresenceClient client;

        public static synchronized JniPresenceClient get() {
            return client;
        }

        public static synchronized JniPresenceClient createAndConnect(Params params) {
            client = new JniPresenceClient(params);
            client.connect();
            return client;
        }

        public static synchronized void destroy() {
            if (client != null) {
                client.destroyed = true;
                client = null;
                post(InstanceListener::onJniPresenceClientDestroyed);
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

    private static class User {
        long ref;
        long id;
        String name;
        int statusCode;
        String statusText;
        String picture;
    }

    private static class Chat {
        long ref;
        String id = UUID.randomUUID().toString();
        boolean group;
        boolean notificationsEnabled = true;
        String title;
        boolean favorite;
        long peerRef;
        long callRef;
        long searchControllerRef;
        int messagesLimit;
        long accessTime;
        long mrsTime;
        long lastActivity;
        final List<Long> members = new ArrayList<>();
        final Map<String, Long> guests = new LinkedHashMap<>();
        final List<Message> messages = new ArrayList<>();
    }

    private static class Message {
        long ref;
        long chatRef;
        int metaType = META_REGULAR;
        long senderRef;
        String guestName;
        boolean outbound;
        boolean unread;
        String text;
        long sentTime;
        long editTime;
        long quoteRef;
        int attachmentType;
        String attachmentName;
        String attachmentFile;
        final Map<Long, Integer> reactions = new LinkedHashMap<>();
    }

    private static class Call {
        long ref;
        long id;
        long chatRef;
        int state = CALL_RINGING;
        boolean outbound;
        boolean joined;
        boolean incoming;
        String meetingId;
        String accessCode;
        String pin;
    }

    private static class SearchController {
        long ref;
        long chatRef;
        String text;
        int limit;
        long contextRef;
    }

    private static class SearchContext {
        long ref;
        long controllerRef;
        long messageRef;
        int begin;
        int end;
    }

    private final Params params;
    private final long ref;
    private boolean destroyed;
    private int state = STATE_DISCONNECTED;
    private long nextRef = 1;
    // Ids come from the server: unique across client instances
    private static long nextId = 1;
    private int chatsLimit;
    private long activeChatRef;
    private final User self;
    private final Map<Long, Object> objects = new HashMap<>();
    private final List<Chat> chats = new ArrayList<>();

    private JniPresenceClient(Params params) {
        this.params = params;
        ref = nextRef++;
        self = new User();
        self.ref = nextRef++;
        self.id = nextId++;
        self.name = params.getLogin();
        objects.put(self.ref, self);
    }

    public Params getParams() {
        return params;
    }

    public synchronized int getState() {
        return state;
    }

    private synchronized void connect() {
        setState(STATE_CONNECTING);
        // Without a chat server address the connection attempt fails
        boolean reachable = params.getHost() != null && !params.getHost().isEmpty();
        setState(reachable ? STATE_CONNECTED : STATE_DISCONNECTED);
    }

    private void setState(int value) {
        state = value;
        long userRef = self.ref;
        post(l -> l.onStateUpdated(value, userRef));
    }

    public synchronized void reconnect() {
        if (!destroyed) {
            connect();
        }
    }

    /**
     * Reports the whole client state again: connection, known users and the chats list.
     */
    public synchronized void dispatchStateUpdate() {
        int value = state;
        long userRef = self.ref;
        post(l -> l.onStateUpdated(value, userRef));
        for (Object o : objects.values()) {
            if (o instanceof User) {
                post(userEvent((User) o));
            }
        }
        post(chatsEvent());
    }

    public synchronized void setStatus(int code, String text) {
        self.statusCode = code;
        self.statusText = text;
        post(userEvent(self));
    }

    /**
     * Looks a ref up and reports what it refers to to the given listener, at once and on the calling
     * thread. Returns 1 for a chat, 2 for a message, 3 for a user, 4 for a call and 0 for an unknown ref.
     */
    public synchronized int resolveRef(long ref, InstanceListener listener) {
        Object o = objects.get(ref);
        if (o instanceof Chat) {
            chatEvent((Chat) o).to(listener);
            return REF_CHAT;
        } else if (o instanceof Message) {
            messageEvent((Message) o).to(listener);
            return REF_MESSAGE;
        } else if (o instanceof User) {
            userEvent((User) o).to(listener);
            return REF_USER;
        } else if (o instanceof Call) {
            callEvent((Call) o).to(listener);
            return REF_CALL;
        }
        return 0;
    }

    /**
     * Stores the picture of the user with the given id in the given file. False when the user or
     * the picture is unknown or the file cannot be written.
     */
    public synchronized boolean downloadUserPicture(String userId, String file) {
        for (Object o : objects.values()) {
            if (o instanceof User && String.valueOf(((User) o).id).equals(userId) && ((User) o).picture != null) {
                try {
                    Files.copy(new File(((User) o).picture).toPath(), new File(file).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }
        }
        return false;
    }

    // Chats

    public synchronized long requestChat(String chatId) {
        for (Chat chat : chats) {
            if (chat.id.equals(chatId)) {
                post(chatEvent(chat));
                return chat.ref;
            }
        }
        return 0;
    }

    public synchronized void requestChats(int count) {
        chatsLimit += count;
        for (Chat chat : visibleChats()) {
            post(chatEvent(chat));
        }
        post(chatsEvent());
    }

    public synchronized void requestMessages(long chatRef, int count) {
        Chat chat = get(chatRef, Chat.class);
        if (chat != null) {
            chat.messagesLimit += count;
            List<Message> loaded = chat.messages.subList(
                    Math.max(0, chat.messages.size() - chat.messagesLimit), chat.messages.size());
            for (Message message : loaded) {
                post(messageEvent(message));
            }
            post(chatEvent(chat));
        }
    }

    public synchronized long createChat(String title, long[] refs) {
        if (refs.length == 1) {
            for (Chat chat : chats) {
                if (!chat.group && chat.peerRef == refs[0]) {
                    return chat.ref;
                }
            }
        }
        Chat chat = new Chat();
        chat.ref = nextRef++;
        chat.group = refs.length != 1;
        chat.title = title;
        chat.peerRef = chat.group ? 0 : refs[0];
        chat.lastActivity = now();
        chat.members.add(self.ref);
        for (long r : refs) {
            chat.members.add(r);
        }
        objects.put(chat.ref, chat);
        chats.add(chat);
        post(chatEvent(chat));
        post(chatsEvent());
        return chat.ref;
    }

    public synchronized void leaveChat(long chatRef) {
        Chat chat = get(chatRef, Chat.class);
        if (chat != null) {
            chat.members.remove(self.ref);
            chats.remove(chat);
            post(chatsEvent());
        }
    }

    public synchronized void removeChat(long chatRef) {
        Chat chat = get(chatRef, Chat.class);
        if (chat != null) {
            chats.remove(chat);
            post(chatsEvent());
        }
    }

    public synchronized void setChatTitle(long chatRef, String title) {
        Chat chat = get(chatRef, Chat.class);
        if (chat != null) {
            chat.title = title;
            post(chatEvent(chat));
        }
    }

    public synchronized void setChatFavorite(long chatRef, boolean favorite) {
        Chat chat = get(chatRef, Chat.class);
        if (chat != null) {
            chat.favorite = favorite;
            post(chatEvent(chat));
        }
    }

    public synchronized void setChatNotificationsEnabled(long chatRef, boolean enabled) {
        Chat chat = get(chatRef, Chat.class);
        if (chat != null) {
            chat.notificationsEnabled = enabled;
            post(chatEvent(chat));
        }
    }

    /**
     * A group chat takes the new members in place; members added to a peer chat make a new group chat
     * with the given title. Returns the ref of the chat that holds them.
     */
    public synchronized long addChatMembers(long chatRef, String title, long[] refs) {
        Chat chat = get(chatRef, Chat.class);
        if (chat == null) {
            return 0;
        }
        if (!chat.group) {
            long[] all = new long[refs.length + 1];
            all[0] = chat.peerRef;
            System.arraycopy(refs, 0, all, 1, refs.length);
            return createChat(title, all);
        }
        for (long r : refs) {
            if (!chat.members.contains(r)) {
                chat.members.add(r);
            }
        }
        post(chatEvent(chat));
        return chat.ref;
    }

    public synchronized void removeChatMembers(long chatRef, long[] refs) {
        Chat chat = get(chatRef, Chat.class);
        if (chat != null) {
            for (long r : refs) {
                chat.members.remove(r);
            }
            post(chatEvent(chat));
        }
    }

    public synchronized void setActiveChat(long chatRef) {
        activeChatRef = chatRef;
        Chat chat = get(chatRef, Chat.class);
        if (chat != null) {
            markRead(chat);
            post(chatEvent(chat));
        }
    }

    private void markRead(Chat chat) {
        chat.accessTime = now();
        for (Message message : chat.messages) {
            if (message.unread) {
                message.unread = false;
                post(messageEvent(message));
            }
            chat.mrsTime = Math.max(chat.mrsTime, Math.max(message.sentTime, message.editTime));
        }
    }

    // Messages

    public synchronized long sendMessage(long chatRef, String text, long quoteMessageRef) {
        Chat chat = get(chatRef, Chat.class);
        if (chat == null) {
            return 0;
        }
        Message message = newMessage(chat, self.ref, text);
        message.outbound = true;
        if (get(quoteMessageRef, Message.class) != null) {
            message.quoteRef = quoteMessageRef;
            message.metaType = META_QUOTE;
        }
        return deliver(chat, message);
    }

    public synchronized long sendAttachment(long chatRef, String file, String name, int type) {
        Chat chat = get(chatRef, Chat.class);
        if (chat == null) {
            return 0;
        }
        Message message = newMessage(chat, self.ref, name);
        message.outbound = true;
        message.attachmentType = type;
        message.attachmentName = name;
        message.attachmentFile = file;
        return deliver(chat, message);
    }

    /**
     * Stores a message's attachment in the given file. Only attachments held on this device can be
     * stored: there is no chat storage to fetch others from.
     */
    public synchronized void receiveAttachment(long messageRef, String file) {
        Message message = get(messageRef, Message.class);
        if (message != null && message.attachmentFile != null) {
            try {
                Files.copy(new File(message.attachmentFile).toPath(), new File(file).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                message.attachmentFile = file;
            } catch (IOException e) {
                message.attachmentFile = null;
            }
            post(messageEvent(message));
        }
    }

    public synchronized void setMessageReaction(long chatRef, long messageRef, int code) {
        Message message = get(messageRef, Message.class);
        if (message != null && message.chatRef == chatRef) {
            if (code == 0) {
                message.reactions.remove(self.ref);
            } else {
                message.reactions.put(self.ref, code);
            }
            post(messageEvent(message));
        }
    }

    public synchronized void editMessage(long chatRef, long messageRef, String text) {
        Message message = get(messageRef, Message.class);
        if (message != null && message.chatRef == chatRef && message.metaType != META_DELETED) {
            message.text = text;
            message.editTime = now();
            message.metaType = META_EDITED;
            boolean outbound = message.outbound;
            boolean unread = message.unread;
            post(messageEvent(message));
            post(l -> l.onMessageReceived(chatRef, messageRef, false, outbound, unread));
        }
    }

    public synchronized void deleteMessage(long chatRef, long messageRef) {
        Message message = get(messageRef, Message.class);
        if (message != null && message.chatRef == chatRef) {
            message.metaType = META_DELETED;
            message.text = "";
            message.attachmentType = 0;
            message.attachmentName = null;
            message.attachmentFile = null;
            message.editTime = now();
            post(messageEvent(message));
        }
    }

    /**
     * Typing events go to the other members through the chat server only; nothing changes here.
     */
    public synchronized void sendTypingEvent(long chatRef, int timeout) {
    }

    private Message newMessage(Chat chat, long senderRef, String text) {
        Message message = new Message();
        message.ref = nextRef++;
        message.chatRef = chat.ref;
        message.senderRef = senderRef;
        message.text = text;
        message.sentTime = now();
        return message;
    }

    private long deliver(Chat chat, Message message) {
        objects.put(message.ref, message);
        chat.messages.add(message);
        chat.messagesLimit++;
        chat.lastActivity = message.sentTime;
        if (message.outbound || chat.ref == activeChatRef) {
            markRead(chat);
        } else {
            message.unread = true;
        }
        boolean outbound = message.outbound;
        boolean unread = message.unread;
        post(messageEvent(message));
        post(chatEvent(chat));
        post(l -> l.onMessageReceived(chat.ref, message.ref, true, outbound, unread));
        post(chatsEvent());
        return message.ref;
    }

    // Search

    public synchronized void createMessagesSearchController(long chatRef) {
        Chat chat = get(chatRef, Chat.class);
        if (chat != null && chat.searchControllerRef == 0) {
            SearchController controller = new SearchController();
            controller.ref = nextRef++;
            controller.chatRef = chatRef;
            objects.put(controller.ref, controller);
            chat.searchControllerRef = controller.ref;
            post(chatEvent(chat));
        }
    }

    public synchronized void destroyMessagesSearchController(long chatRef) {
        Chat chat = get(chatRef, Chat.class);
        if (chat != null && chat.searchControllerRef != 0) {
            SearchController controller = get(chat.searchControllerRef, SearchController.class);
            objects.remove(controller.contextRef);
            objects.remove(controller.ref);
            chat.searchControllerRef = 0;
            post(chatEvent(chat));
        }
    }

    public synchronized void searchMessages(long controllerRef, String text, int count) {
        SearchController controller = get(controllerRef, SearchController.class);
        if (controller != null) {
            controller.text = text;
            controller.limit = count;
            post(searchControllerEvent(controller));
        }
    }

    public synchronized void requestSearchMessages(long controllerRef, int count) {
        SearchController controller = get(controllerRef, SearchController.class);
        if (controller != null) {
            controller.limit += count;
            post(searchControllerEvent(controller));
        }
    }

    public synchronized void createMessagesSearchContext(long controllerRef, long messageRef) {
        SearchController controller = get(controllerRef, SearchController.class);
        Message message = get(messageRef, Message.class);
        Chat chat = controller == null ? null : get(controller.chatRef, Chat.class);
        if (chat != null && message != null && chat.messages.contains(message)) {
            objects.remove(controller.contextRef);
            SearchContext context = new SearchContext();
            context.ref = nextRef++;
            context.controllerRef = controllerRef;
            context.messageRef = messageRef;
            context.begin = chat.messages.indexOf(message);
            context.end = context.begin;
            objects.put(context.ref, context);
            controller.contextRef = context.ref;
            post(searchControllerEvent(controller));
            post(searchContextEvent(context));
        }
    }

    public synchronized void destroyMessagesSearchContext(long controllerRef) {
        SearchController controller = get(controllerRef, SearchController.class);
        if (controller != null && controller.contextRef != 0) {
            objects.remove(controller.contextRef);
            controller.contextRef = 0;
            post(searchControllerEvent(controller));
        }
    }

    public synchronized void requestSearchContextMessagesBehind(long contextRef, int count) {
        SearchContext context = get(contextRef, SearchContext.class);
        if (context != null) {
            context.begin = Math.max(0, context.begin - count);
            post(searchContextEvent(context));
        }
    }

    public synchronized void requestSearchContextMessagesAhead(long contextRef, int count) {
        SearchContext context = get(contextRef, SearchContext.class);
        if (context != null) {
            int size = contextMessages(context).size();
            context.end = Math.min(size - 1, context.end + count);
            post(searchContextEvent(context));
        }
    }

    private List<Message> contextMessages(SearchContext context) {
        SearchController controller = get(context.controllerRef, SearchController.class);
        return get(controller.chatRef, Chat.class).messages;
    }

    // Calls

    public synchronized long startCall(long chatRef) {
        Chat chat = get(chatRef, Chat.class);
        if (chat == null) {
            return 0;
        }
        if (chat.callRef != 0) {
            acceptCall(chatRef);
            return chat.callRef;
        }
        Call call = newCall(chat);
        call.outbound = true;
        call.joined = true;
        return start(chat, call);
    }

    public synchronized void endCall(long chatRef, int reason) {
        Chat chat = get(chatRef, Chat.class);
        if (chat != null && chat.callRef != 0) {
            end(chat);
        }
    }

    public synchronized void leaveCall(long chatRef) {
        Call call = callOf(chatRef);
        if (call != null) {
            call.joined = false;
            if (get(chatRef, Chat.class).group) {
                post(callEvent(call));
            } else {
                end(get(chatRef, Chat.class));
            }
        }
    }

    public synchronized void acceptCall(long chatRef) {
        Call call = callOf(chatRef);
        if (call != null) {
            call.joined = true;
            call.state = CALL_ACTIVE;
            post(callEvent(call));
        }
    }

    public synchronized void declineCall(long chatRef) {
        Call call = callOf(chatRef);
        if (call != null) {
            call.incoming = false;
            post(callEvent(call));
            if (!get(chatRef, Chat.class).group) {
                end(get(chatRef, Chat.class));
            }
        }
    }

    public synchronized void setCallSessionId(long chatRef, String id) {
        Call call = callOf(chatRef);
        if (call != null) {
            call.meetingId = id;
            post(callEvent(call));
        }
    }

    private Call callOf(long chatRef) {
        Chat chat = get(chatRef, Chat.class);
        return chat == null ? null : get(chat.callRef, Call.class);
    }

    private Call newCall(Chat chat) {
        Call call = new Call();
        call.ref = nextRef++;
        call.id = nextId++;
        call.chatRef = chat.ref;
        return call;
    }

    private long start(Chat chat, Call call) {
        objects.put(call.ref, call);
        chat.callRef = call.ref;
        chat.lastActivity = now();
        post(l -> l.onCallStarted(chat.ref, call.ref));
        post(callEvent(call));
        post(chatEvent(chat));
        return call.ref;
    }

    private void end(Chat chat) {
        Call call = get(chat.callRef, Call.class);
        call.state = CALL_ENDED;
        call.joined = false;
        chat.callRef = 0;
        post(callEvent(call));
        post(l -> l.onCallEnded(chat.ref, call.ref));
        post(chatEvent(chat));
    }

    // What only the chat server causes: the host side reports it through these calls

    /**
     * Another user becomes known to the client (a contact from the server). Returns the user's ref.
     */
    public synchronized long addUser(long id, String name) {
        User user = new User();
        user.ref = nextRef++;
        user.id = id;
        user.name = name;
        objects.put(user.ref, user);
        post(userEvent(user));
        return user.ref;
    }

    /**
     * A user's picture becomes available on the chat server.
     */
    public synchronized void setUserPicture(long userRef, String file) {
        User user = get(userRef, User.class);
        if (user != null) {
            user.picture = file;
        }
    }

    /**
     * A member of the chat sends a message to it. Returns the message's ref.
     */
    public synchronized long receiveMessage(long chatRef, long senderRef, String text) {
        Chat chat = get(chatRef, Chat.class);
        return chat == null ? 0 : deliver(chat, newMessage(chat, senderRef, text));
    }

    /**
     * A guest (someone without an account) writes to the chat. Returns the message's ref.
     */
    public synchronized long receiveGuestMessage(long chatRef, String guestName, String text) {
        Chat chat = get(chatRef, Chat.class);
        if (chat == null) {
            return 0;
        }
        if (!chat.guests.containsKey(guestName)) {
            chat.guests.put(guestName, nextRef++);
        }
        Message message = newMessage(chat, 0, text);
        message.guestName = guestName;
        return deliver(chat, message);
    }

    /**
     * Another member starts a call in the chat. Returns the call's ref.
     */
    public synchronized long receiveCall(long chatRef, String meetingId, String accessCode, String pin) {
        Chat chat = get(chatRef, Chat.class);
        if (chat == null || chat.callRef != 0) {
            return 0;
        }
        Call call = newCall(chat);
        call.incoming = true;
        call.meetingId = meetingId;
        call.accessCode = accessCode;
        call.pin = pin;
        return start(chat, call);
    }

    /**
     * The chat's call ends on the other side.
     */
    public synchronized void receiveCallEnd(long chatRef) {
        endCall(chatRef, 0);
    }

    // Events

    private <T> T get(long ref, Class<T> type) {
        Object o = objects.get(ref);
        return type.isInstance(o) ? type.cast(o) : null;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private static long[] toArray(List<Long> refs) {
        long[] result = new long[refs.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = refs.get(i);
        }
        return result;
    }

    private static long[] refsOf(List<Message> messages) {
        long[] result = new long[messages.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = messages.get(i).ref;
        }
        return result;
    }

    private List<Chat> visibleChats() {
        List<Chat> sorted = new ArrayList<>(chats);
        sorted.sort((a, b) -> Long.compare(b.lastActivity, a.lastActivity));
        return sorted.subList(0, Math.min(chatsLimit, sorted.size()));
    }

    private Event chatsEvent() {
        long[] refs = refsOfChats(visibleChats());
        boolean more = chats.size() > chatsLimit;
        long listRef = ref;
        return l -> l.onChatsUpdated(listRef, refs, more, false);
    }

    private static long[] refsOfChats(List<Chat> list) {
        long[] result = new long[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i).ref;
        }
        return result;
    }

    private Event userEvent(User u) {
        long ref = u.ref;
        long id = u.id;
        String name = u.name;
        int code = u.statusCode;
        String text = u.statusText;
        return l -> l.onUserUpdated(ref, id, name, code, text);
    }

    private Event chatEvent(Chat c) {
        long ref = c.ref;
        String id = c.id;
        boolean group = c.group;
        boolean enabled = c.notificationsEnabled;
        String title = c.title;
        boolean favorite = c.favorite;
        long peerRef = c.peerRef;
        long callRef = c.callRef;
        long searchRef = c.searchControllerRef;
        boolean more = c.messages.size() > c.messagesLimit;
        int unread = 0;
        for (Message m : c.messages) {
            if (m.unread) {
                unread++;
            }
        }
        int unreadCount = unread;
        long accessTime = c.accessTime;
        long mrsTime = c.mrsTime;
        long[] members = toArray(c.members);
        long[] guests = toArray(new ArrayList<>(c.guests.values()));
        long[] messages = refsOf(c.messages.subList(
                Math.max(0, c.messages.size() - c.messagesLimit), c.messages.size()));
        return l -> l.onChatUpdated(ref, id, group, enabled, title, favorite, peerRef, callRef, searchRef, more,
                false, unreadCount, accessTime, mrsTime, members, guests, messages);
    }

    private Event messageEvent(Message m) {
        long ref = m.ref;
        long chatRef = m.chatRef;
        int metaType = m.metaType;
        long senderRef = m.senderRef;
        String guestName = m.guestName;
        boolean outbound = m.outbound;
        boolean unread = m.unread;
        String text = m.text;
        long sentTime = m.sentTime;
        long editTime = m.editTime;
        long quoteRef = m.quoteRef;
        int attachmentType = m.attachmentType;
        String attachmentName = m.attachmentName;
        String attachmentFile = m.attachmentFile;
        long[] users = toArray(new ArrayList<>(m.reactions.keySet()));
        int[] codes = new int[users.length];
        int i = 0;
        for (int code : m.reactions.values()) {
            codes[i++] = code;
        }
        return l -> l.onMessageUpdated(ref, chatRef, MESSAGE_TYPE_USER, metaType, senderRef, guestName != null,
                guestName, outbound, unread, text, sentTime, editTime, quoteRef, attachmentType, attachmentName,
                attachmentFile, users, codes);
    }

    private Event callEvent(Call c) {
        long ref = c.ref;
        long id = c.id;
        int state = c.state;
        boolean outbound = c.outbound;
        boolean joined = c.joined;
        boolean incoming = c.incoming;
        String meetingId = c.meetingId;
        String accessCode = c.accessCode;
        String pin = c.pin;
        return l -> l.onCallUpdated(ref, id, state, outbound, joined, incoming, meetingId, accessCode, pin);
    }

    private Event searchControllerEvent(SearchController c) {
        List<Message> found = new ArrayList<>();
        Chat chat = get(c.chatRef, Chat.class);
        String needle = c.text == null ? "" : c.text.toLowerCase(Locale.ROOT);
        if (chat != null && !needle.isEmpty()) {
            for (int i = chat.messages.size() - 1; i >= 0; i--) {
                Message m = chat.messages.get(i);
                if (m.text != null && m.text.toLowerCase(Locale.ROOT).contains(needle)) {
                    found.add(m);
                }
            }
        }
        List<Message> shown = found.subList(0, Math.min(c.limit, found.size()));
        for (Message m : shown) {
            post(messageEvent(m));
        }
        long ref = c.ref;
        long chatRef = c.chatRef;
        String text = c.text;
        long[] messages = refsOf(shown);
        boolean more = found.size() > shown.size();
        long contextRef = c.contextRef;
        return l -> l.onSearchControllerUpdated(ref, chatRef, text, messages, more, contextRef);
    }

    private Event searchContextEvent(SearchContext c) {
        List<Message> all = contextMessages(c);
        List<Message> shown = all.subList(c.begin, c.end + 1);
        for (Message m : shown) {
            post(messageEvent(m));
        }
        long ref = c.ref;
        long controllerRef = c.controllerRef;
        long messageRef = c.messageRef;
        long[] messages = refsOf(shown);
        boolean moreBehind = c.begin > 0;
        boolean moreAhead = c.end < all.size() - 1;
        return l -> l.onSearchContextUpdated(ref, controllerRef, messageRef, messages, moreBehind, moreAhead);
    }
}
