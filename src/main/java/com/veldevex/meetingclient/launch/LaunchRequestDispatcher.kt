/*
 * Holds one handler slot and a queue of intents. dispatch queues intents while no handler is set,
 * activate sets a handler and drains the queue, and deactivate empties the slot so later intents
 * queue again.
 */
package com.veldevex.meetingclient.launch

import android.content.Intent

/**
 * Keeps launch intents until a handler is activated, then hands each one to it, the kept ones
 * first and in order.
 */
object LaunchRequestDispatcher {
    private val pendingIntents = mutableListOf<Intent>()
    private var handler: ((Intent) -> Unit)? = null

    fun dispatch(intent: Intent) {
        // Read once into a local, so the null check and the call use the same handler.
        val handler = this.handler
        if (handler != null) {
            handler(intent)
        } else {
            pendingIntents.add(intent)
        }
    }

    fun activate(handler: (Intent) -> Unit) {
        this.handler = handler
        // Copied and cleared before handing out, so an intent dispatched by the handler during the
        // drain goes straight to it and the list is not changed while being read.
        val intents = pendingIntents.toList()
        pendingIntents.clear()
        intents.forEach(handler)
    }

    fun deactivate() {
        handler = null
    }
}
