/*
 * one day's app lists with screen totals; every aggregate is recomputed from the reflex and tool
 * lists.
 */
package com.syvefen.readersattention.data

/** one day: its reflex apps and tools, with the screen totals beside them. */
data class Day(
    val start: Long, val end: Long,
    val reflex: List<AppDay>, val tools: List<AppDay>,
    val screenMillis: Long, val unlocks: Int, val reflexFirst: Int, val eveningReflexMillis: Long
) {
    val reflexOpenings get() = reflex.sumOf { it.openings }
    val reflexMillis get() = reflex.sumOf { it.millis }
    val toolsMillis get() = tools.sumOf { it.millis }
    /**
     * the single longest reflex session across all reflex apps; null if there are none.
     */
    val longestReflex get() = reflex.mapNotNull { it.longest }.maxByOrNull { it.length }
    /** the reflex app that was checked most on this day: name and number of its check-ins. */
    val mostChecked get() = reflex.map { it.pkg to it.checks }.filter { it.second > 0 }.maxByOrNull { it.second }
    /**
     * screen time and unlocks are ignored here.
     */
    val empty get() = reflex.isEmpty() && tools.isEmpty()
}
