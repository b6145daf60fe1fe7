/*
 * A function object that passes a URL to Dart as an onLaunchUrl call.
 */
package com.veldevex.meetingclient.channels

/**
 * Sends each URL that a launch request carries to Dart.
 */
class LaunchCompleteCallback(private val channel: GeneralChannel) : (String) -> Unit {
    override fun invoke(url: String) {
        // Nothing is sent while the channel has no method channel.
        channel.methodChannel?.invokeMethod("onLaunchUrl", mapOf("url" to url))
    }
}
