/*
 * holds non-urgent notifications and lets them through only around a few chosen times of day.
 * slots are minutes since midnight, stored as a csv string that parseSlots and formatSlots convert
 * both ways. atSlot, nextSlotMs and snoozeMs compare the current time against slot times measured
 * from midnight, so callers must pass time of day in milliseconds. exempt picks out the
 * notifications that skip holding entirely.
 */
package com.syvefen.readersattention.data

/** handling incoming app notifications as a mail scheduler does: hold them and serve them at chosen times of day. */
object Batch {
    /** default delivery times in minutes from midnight: 9:00, 13:00, 18:00. */
    const val DEFAULT_SLOTS = "540,780,1080"
    /** how long before a slot a notification may already sound. */
    const val WINDOW_BEFORE_MS = 60_000L
    /** how long after a slot it still counts as that moment. */
    const val WINDOW_AFTER_MS = 120_000L
    /**
     * milliseconds in a day: pushes the earliest slot into tomorrow, and the modulo wraps it back
     * to minutes.
     */
    private const val DAY_MS = 86_400_000L

    /** alert categories that are never held. */
    val urgentCategories = setOf(
        "call",              // CATEGORY_CALL
        "alarm",             // CATEGORY_ALARM
        "reminder",          // CATEGORY_REMINDER
        "navigation",        // CATEGORY_NAVIGATION
        "transport",         // CATEGORY_TRANSPORT
        "sys",               // CATEGORY_SYSTEM
        "service",           // CATEGORY_SERVICE
        "err"                // CATEGORY_ERROR
    )

    /** android's own surfaces that are not apps: never hold anything by them. */
    val systemPackages = setOf(
        "android", "com.android.systemui", "com.android.phone",
        "com.android.server.telecom", "com.android.incallui"
    )

    /** the slots from the csv string (defaults when null); broken or out-of-day times are dropped. */
    fun parseSlots(s: String?): List<Int> =
        (s ?: DEFAULT_SLOTS).split(',')
            .mapNotNull { it.trim().toIntOrNull() }
            .filter { it in 0..1439 }
            .distinct().sorted()

    /**
     * sorting and dedup keep the stored string in the same order that parseSlots returns.
     */
    fun formatSlots(slots: List<Int>): String = slots.distinct().sorted().joinToString(",")

    /** "9:00", "9.00" or "9h30" into minutes since midnight, null if invalid. */
    fun parseTime(s: String): Int? {
        // one- or two-digit hour, then a colon, h or dot, then exactly two minute digits; spaces
        // are allowed around each part.
        val m = Regex("""^\s*(\d{1,2})\s*[:h.]\s*(\d{2})\s*$""").find(s) ?: return null
        val h = m.groupValues[1].toInt()
        val min = m.groupValues[2].toInt()
        // the range check rejects e.g. 24:00 or 9:75; "9h30" gives 9*60+30 = 570.
        return if (h in 0..23 && min in 0..59) h * 60 + min else null
    }

    /** are we within a window around a batch slot? */
    fun atSlot(nowMs: Long, slots: List<Int>): Boolean = slots.any { slot ->
        val s = slot * 60_000L
        // for slot 540 the window runs from 32,340,000 up to but not including 32,520,000 ms, i.e.
        // 8:59 to 9:02.
        nowMs >= s - WINDOW_BEFORE_MS && nowMs < s + WINDOW_AFTER_MS
    }

    /** when the next serve moment takes place: today's next slot, or the earliest slot tomorrow when things are over. */
    fun nextSlotMs(nowMs: Long, slots: List<Int>): Long? {
        if (slots.isEmpty()) return null
        val sorted = slots.sorted()
        // a slot whose early window has already opened is no longer upcoming; at 10:00 with
        // default slots this finds 780 and returns 46,800,000.
        val upcoming = sorted.map { it * 60_000L }.firstOrNull { it - WINDOW_BEFORE_MS > nowMs }
        // past the last slot, e.g. at 19:00, this returns 540*60,000 + DAY_MS = 118,800,000, which
        // nextSlotMinutes wraps back to 540.
        return upcoming ?: (sorted.first() * 60_000L + DAY_MS)
    }

    /** the next moment as minutes since midnight. */
    fun nextSlotMinutes(nowMs: Long, slots: List<Int>): Int? =
        nextSlotMs(nowMs, slots)?.let { ((it % DAY_MS) / 60_000L).toInt() }

    /** how many ms until something should be served again: 0 if now or if there are no slots. */
    fun snoozeMs(nowMs: Long, slots: List<Int>): Long {
        // inside a window nothing waits.
        if (atSlot(nowMs, slots)) return 0
        val next = nextSlotMs(nowMs, slots) ?: return 0
        return (next - nowMs).coerceAtLeast(0)
    }

    /** notifications that are never held: ongoing, by ourselves, the system or the dialer, already delivered, or urgent. */
    fun exempt(
        pkg: String,
        category: String?,
        ongoing: Boolean,
        ownPackage: String,
        dialer: String?,
        delivered: Set<String>
    ): Boolean =
        ongoing
                || pkg == ownPackage
                || pkg in systemPackages
                || (dialer != null && pkg == dialer)
                || pkg in delivered
                || (category != null && category in urgentCategories)
}
