// Stand-in for the native meeting engine's scrollable video feed item (the engine itself is not here).
package com.telvovia.meetingclient.jni.views.video.feed.layouts.scrollable;

/**
 * The feed tells each item its orientation, stream and state (0 shown, 1 placeholder, 2 off screen).
 */
public interface JniVideoFeedItem {
    void setVideoFeedOrientation(int orientation);

    void setVideoFeedItemStream(int stream);

    void setVideoFeedItemState(int state);
}
