/*
 * Holds the user's preferences as one immutable value. Any field not given takes its default, and
 * a changed set comes from the data class's copy(). The pause level for a package is the entry in
 * the per-app map if one exists, and the global level otherwise.
 */
package com.syvefen.readersattention.data

/**
 * A level of 0 means no pause in anyPause. A per-app entry of 0 still wins over a nonzero global
 * pauseLevel in pauseFor.
 */
data class Settings(
    val theme: ThemeMode = ThemeMode.DARK,
    val font: FontChoice = FontChoice.SANS,
    val textSize: TextSize = TextSize.MEDIUM,
    val align: Align = Align.LEFT,
    val haptics: Boolean = true,
    val reflex: Set<String> = emptySet(),
    val tools: Set<String> = emptySet(),

    val pauseLevel: Int = PAUSE_OFF,
    val wordMinutes: Int = 0,
    val eveningMinutes: Int = 22 * 60,  // evening start, minutes since midnight

    // per-app pause levels, overriding pauseLevel
    val pauseLevels: Map<String, Int> = emptyMap(),

    val batching: Boolean = false,
    val slots: List<Int> = Batch.parseSlots(Batch.DEFAULT_SLOTS),
    val delivered: Set<String> = emptySet()
) {
    // per-app level, falling back to pauseLevel
    fun pauseFor(pkg: String): Int = pauseLevels[pkg] ?: pauseLevel

    // true if the global pause or any per-app pause is on
    val anyPause: Boolean get() = pauseLevel != PAUSE_OFF || pauseLevels.values.any { it != PAUSE_OFF }
}
