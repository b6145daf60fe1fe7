// Stand-in for the Flutter engine's messenger (the engine that hosts the Dart code is not here).
// It keeps each channel's handler, so the host side (a test, the start example) can send a method
// call the way Dart does, and it keeps every call that Android sends to Dart.
package io.flutter.plugin.common;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<MethodCall>> sentToDart = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    void invokeMethod(String channel, MethodCall call, MethodChannel.Result callback) {
        synchronized (sentToDart) {
            List<MethodCall> calls = sentToDart.get(channel);
            if (calls == null) {
                calls = new ArrayList<>();
                sentToDart.put(channel, calls);
            }
            calls.add(call);
        }
        // No Dart code runs here, so nothing handles the call on the Dart side.
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(callback::notImplemented);
        }
    }

    /** Host side: whether a handler is set for the channel. */
    public boolean hasHandler(String channel) {
        return handlers.containsKey(channel);
    }

    /** Host side: calls the channel's handler as Dart would and returns what it answered. */
    public Reply send(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            // The handler runs on the caller's thread, and a RuntimeException it throws reaches
            // the caller; Flutter instead runs it on the platform thread and answers with the
            // error code "error".
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** Host side: calls the channel's handler with no result to answer, as a fire-and-forget message. */
    public void sendWithoutReply(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler != null) {
            // The handler gets a null Result here, which Flutter never passes, so a handler that
            // answers throws NullPointerException.
            handler.onMethodCall(new MethodCall(method, arguments), null);
        }
    }

    /** Host side: every call Android sent to Dart over the channel, oldest first. */
    public List<MethodCall> sentToDart(String channel) {
        synchronized (sentToDart) {
            List<MethodCall> calls = sentToDart.get(channel);
            return calls == null ? new ArrayList<>() : new ArrayList<>(calls);
        }
    }

    /** What the Android side answered a call with; it may answer later, from another thread. */
    public static class Reply implements MethodChannel.Result {
        private volatile boolean replied;
        private volatile Object result;
        private volatile String errorCode;
        private volatile String errorMessage;
        private volatile boolean notImplemented;

        @Override
        public void success(Object result) {
            this.result = result;
            replied = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            replied = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            replied = true;
        }

        public boolean isReplied() { return replied; }
        public Object getResult() { return result; }
        public String getErrorCode() { return errorCode; }
        public String getErrorMessage() { return errorMessage; }
        public boolean isNotImplemented() { return notImplemented; }

        @Override
        public String toString() {
            if (!replied) return "(no reply yet)";
            if (notImplemented) return "notImplemented";
            if (errorCode != null) return "error " + errorCode + ": " + errorMessage;
            return String.valueOf(result);
        }
    }
}
