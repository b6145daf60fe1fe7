package com.veldevex.meetingclient.ui.views.session

/**
 * The camera preview of the session: shown while the camera is being started, while the client
 * shares its video, or always with a permanent camera connection.
 */
typealias SessionCameraView = SessionDirectCameraView
