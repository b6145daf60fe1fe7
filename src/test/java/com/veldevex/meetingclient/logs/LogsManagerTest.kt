package com.veldevex.meetingclient.logs

import com.veldevex.meetingclient.app.AppSettingsProvider
import com.telvovia.commonlib.utils.Log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogsManagerTest {

    private val logger = Log.Logger(LogsManagerTest::class.java)

    private fun text() = String(LogsManager.LogBuffer.snapshot())

    @Test
    fun advancedLoggingFillsTheBuffer() {
        // Developer mode synced from Dart, then the logger set up as at the app's start
        AppSettingsProvider.importSettings("""{"developerMode":true}""")
        LogsManager.setupLogger()
        logger.d("first message")
        assertTrue(text().endsWith(" > LogsManagerTest: first message\n"))

        AppSettingsProvider.importSettings("""{"developerMode":false}""")
        LogsManager.setupLogger()
        logger.i("second message")
        assertFalse(text().contains("second message"))
    }

    @Test
    fun snapshotIsOldestFirstAfterAWrap() {
        for (c in listOf('A', 'B', 'C')) {
            LogsManager.LogBuffer.write(c.toString().repeat(900000))
        }
        val text = text()
        assertEquals(1000 * 2048, text.length)
        assertTrue(text.startsWith("AAAA"))
        assertTrue(text.indexOf('B') < text.indexOf('C'))
        assertTrue(text.endsWith(" > " + "C".repeat(900000) + "\n"))
    }
}
