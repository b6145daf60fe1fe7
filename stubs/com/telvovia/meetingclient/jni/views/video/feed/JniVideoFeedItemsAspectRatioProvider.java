// Stand-in for the native meeting engine's video feed item aspect ratio (the engine itself is not here).
package com.telvovia.meetingclient.jni.views.video.feed;

import android.content.Context;

public interface JniVideoFeedItemsAspectRatioProvider {
    float getVideoFeedItemsAspectRatio(Context context, int orientation, int width, int height);
}
