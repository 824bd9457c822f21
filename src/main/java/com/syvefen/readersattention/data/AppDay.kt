/*
 * Totals for one app's day, all computed afresh from its session list on each read.
 */
package com.syvefen.readersattention.data

/**
 * one app on one day: the sessions that added up to time with it.
 */
data class AppDay(val pkg: String, val sessions: List<Session>) {
    val openings get() = sessions.size
    val millis get() = sessions.sumOf { it.length }
    /**
     * null when there are no sessions.
     */
    val longest get() = sessions.maxByOrNull { it.length }
    /** check-ins, not time with: sessions shorter than a minute. */
    val checks get() = sessions.count { it.length < Sessions.CHECK_MS }
}
