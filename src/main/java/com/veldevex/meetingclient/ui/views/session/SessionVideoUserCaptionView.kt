/*
 * Shows, as text, who is behind one video stream of the current meeting client. The text is the
 * attendee's primary identifier, or "Broadcaster" when the stream's session is a service session.
 * It is cleared when the client, the attendee or the session is missing. The stream property,
 * attach and the callbacks of all three client listeners lead to the same update(). update() reads
 * the client's current state on each call and stores none of it.
 */
package com.veldevex.meetingclient.ui.views.session

import android.content.Context
import android.util.AttributeSet
import com.veldevex.meetingclient.ui.views.TextView
import com.telvovia.meetingclient.jni.JniAttendeeController
import com.telvovia.meetingclient.jni.JniMeetingClient
import com.telvovia.meetingclient.jni.JniVideoController
import com.telvovia.meetingclient.jni.model.Session

open class SessionVideoUserCaptionView : TextView {

    /**
     * Changing the stream re-reads the caption at once. Assigning the value it already holds does
     * nothing.
     */
    var stream = JniVideoController.STREAM_PRIMARY
        set(value) {
            if(field != value) {
                field = value
                update()
            }
        }

    constructor(context: Context) : super(context) {
        init(null)
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs)
    }
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        update()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        JniMeetingClient.Instance.addListener(jniMeetingClientListener)
        JniMeetingClient.Instance.addVideoControllerListener(jniVideoControllerListener)
        JniMeetingClient.Instance.addAttendeeControllerListener(jniAttendeeControllerListener)
        // Nothing was heard while detached
        update()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        JniMeetingClient.Instance.removeListener(jniMeetingClientListener)
        JniMeetingClient.Instance.removeVideoControllerListener(jniVideoControllerListener)
        JniMeetingClient.Instance.removeAttendeeControllerListener(jniAttendeeControllerListener)
    }

    private val jniMeetingClientListener = object : JniMeetingClient.InstanceListenerImpl() {
        override fun onJniMeetingClientCreated(jniClient: JniMeetingClient) {
            update()
        }

        override fun onJniMeetingClientDestroyed() {
            update()
        }

        override fun onStateChanged(jniClient: JniMeetingClient, state: Int, flags: Int) {
            update()
        }
    }

    private val jniVideoControllerListener = object : JniVideoController.ListenerImpl() {
        override fun onStateChanged(state: Int, flags: Int) {
            update()
        }

        override fun onStreamsUpdated(accessibleStreams: Int, availableStreams: Int) {
            update()
        }

        override fun onStreamSessionsUpdated() {
            update()
        }

        override fun onLockedSessionsUpdated() {
            update()
        }
    }

    private val jniAttendeeControllerListener = object : JniAttendeeController.ListenerImpl() {
        override fun onAttendeeAction(session: Session, action: Int, actionFlags: Int) {
            when(action) {
                JniAttendeeController.ACTION_ADDED, JniAttendeeController.ACTION_REMOVED, JniAttendeeController.ACTION_UPDATED -> {
                    // Only added, removed or updated attendees matter, and only when the flags
                    // carry FLAG_CLIENT or FLAG_IDENTIFIERS. For example, an ACTION_UPDATED whose
                    // flags have neither bit set leaves the text as it is.
                    if((actionFlags and JniAttendeeController.FLAG_CLIENT) != 0 || (actionFlags and JniAttendeeController.FLAG_IDENTIFIERS) != 0) {
                        update()
                    }
                }
            }
        }
    }

    /**
     * The stream setter, attach and every listener callback end here. It is internal and open, so
     * a subclass can change how the caption is built.
     */
    internal open fun update() {
        val jniClient = JniMeetingClient.Instance.get(-1)
        this.text = if(jniClient != null) {
            val attendee = jniClient.jniVideoController.getStreamAttendee(stream)
            val session = jniClient.jniVideoController.getStreamSession(stream)
            // The stream needs both an attendee and a session. If either lookup returns null, or
            // no client is returned, the text is set to null.
            if(attendee != null && session != null) {
                when {
                    session.isService -> "Broadcaster"
                    else -> attendee.uiPrimaryIdentifier
                }
            } else {
                null
            }
        } else {
            null
        }
    }
}
