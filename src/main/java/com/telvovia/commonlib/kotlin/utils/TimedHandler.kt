/*
 * post stores the runnable and schedules a single tick only when nothing is pending. forceRun,
 * called by that tick or directly, clears the pending runnable, stamps the run time and runs it,
 * so the next post starts a new interval.
 */
package com.telvovia.commonlib.kotlin.utils

import android.os.Handler
import android.os.SystemClock

/**
 * Runs what is posted at most once per interval on the handler's thread. Posts that arrive while
 * a run is pending collapse into that run, and the runnable posted last is the one that runs.
 */
class TimedHandler(private val handler: Handler, private val interval: Long, private val policy: Policy) {

    enum class Policy {
        /**
         * Runs at once when the last run is an interval or more ago, else when that interval ends.
         */
        DEFAULT,

        /**
         * Runs an interval after the first post, so that everything posted within it is taken in.
         */
        RUN_ALAP
    }

    private var pendingRunnable: Runnable? = null
    private var lastRunTime = 0L
    private val tick = Runnable { forceRun() }

    fun post(runnable: Runnable) {
        val scheduled = pendingRunnable != null
        pendingRunnable = runnable
        if (!scheduled) {
            val delay = when (policy) {
                // With an interval of 1000 and the last run at 5000, a post at 5300 waits 700 and
                // a post at 7000 waits 0. lastRunTime starts at 0, so the first post waits only
                // while uptime is below the interval.
                Policy.DEFAULT -> maxOf(0L, lastRunTime + interval - SystemClock.uptimeMillis())
                Policy.RUN_ALAP -> interval
            }
            handler.postDelayed(tick, delay)
        }
    }

    /**
     * Runs the pending runnable now, if there is one.
     */
    fun forceRun() {
        // Removes the tick, so that a direct call leaves no stale run. The runnable is cleared
        // before it runs, so it may post again and schedule the next run.
        handler.removeCallbacks(tick)
        val runnable = pendingRunnable ?: return
        pendingRunnable = null
        lastRunTime = SystemClock.uptimeMillis()
        runnable.run()
    }
}
