/*
 * One usage event as Usage.events copies it from the system: when, what kind, and which package
 * and activity class.
 */
package com.syvefen.readersattention.data

/** The kinds of usage event that Sessions reads. */
enum class Kind { RESUMED, PAUSED, STOPPED, SCREEN_ON, SCREEN_OFF, UNLOCKED, BOOT }

data class Ev(val t: Long, val kind: Kind, val pkg: String, val cls: String)
