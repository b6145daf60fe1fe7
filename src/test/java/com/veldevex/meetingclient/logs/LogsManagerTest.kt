/*
 * Fills the shared log buffer past its capacity with three 900,000-character writes, then checks
 * that the snapshot keeps only the newest bytes, oldest first, and ends with the last whole write.
 */
package com.veldevex.meetingclient.logs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogsManagerTest {

    private fun text() = String(LogsManager.LogBuffer.snapshot())

    @Test
    fun snapshotIsOldestFirstAfterAWrap() {
        for (c in listOf('A', 'B', 'C')) {
            LogsManager.LogBuffer.write(c.toString().repeat(900000))
        }
        val text = text()
        // Over 2,700,000 characters went in and 2,048,000 are kept, so at least 652,000 of the
        // oldest were dropped; the remaining A's come first.
        assertEquals(1000 * 2048, text.length)
        assertTrue(text.startsWith("AAAA"))
        assertTrue(text.indexOf('B') < text.indexOf('C'))
        assertTrue(text.endsWith(" > " + "C".repeat(900000) + "\n"))
    }
}
