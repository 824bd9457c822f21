/*
 * Rebuilds per-app foreground sessions from timestamped events and derives daily and averaged
 * figures from them. sessions walks the events in time order, keeps open sessions in a map keyed
 * by package and class, then merges near-adjacent sessions of each package and clips them to the
 * range. days builds sessions once for the whole span and hands them, with the events, to day. day
 * clips them to each day, drops excluded packages, splits apps with isReflex, and counts unlocks,
 * reflex openings and evening reflex time. clip and union are shared helpers, and average folds a
 * list of days into one result.
 */
package com.syvefen.readersattention.data

/**
 * Turns raw usage events into analytics, recomputed on demand.
 *
 *   Ev (what happened)  →  Session (who held the screen, from when to when)
 *                       →  Day/Week answers (clipped, de-overlapped, classified)
 *
 * Pure object — no Android, no I/O.
 */
object Sessions {

    const val CHECK_MS = 60_000L

    // How long after an unlock the first app holding the screen counts as an opening.
    const val AFTER_UNLOCK_MS = 60_000L

    // Two sessions of the same app this close are one visit.
    const val MERGE_GAP_MS = 1_500L

    /**
     * Reconstruct every session from the raw events, processed in time order.
     *
     *  • an app RESUMES  → sessions of every other package end at this instant,
     *    and a session is opened for this package/class unless one is already open;
     *  • PAUSED/STOPPED  → the session of that package/class ends;
     *  • SCREEN_OFF/BOOT → every open session ends;
     *  • whatever is still open ends at [to].
     *
     * Sessions of the same app separated by at most [MERGE_GAP_MS] are merged,
     * then every session is clamped to [from]/[to].
     */
    fun sessions(events: List<Ev>, from: Long, to: Long): List<Session> {
        val open = LinkedHashMap<String, Pair<String, Long>>() // key → (pkg, startedAt)
        val out = ArrayList<Session>()

        // Sorting is stable, so events that share a timestamp are handled in their input order.
        for (e in events.sortedBy { it.t }) {
            when (e.kind) {
                Kind.RESUMED -> {
                    // A resume with an empty package is skipped entirely, so it neither opens a
                    // session nor ends any others.
                    if (e.pkg.isNotEmpty()) {
                        // This package now holds the screen, so every other
                        // package's session stopped at this instant.
                        open.entries.filter { it.value.first != e.pkg }.forEach { (key, v) ->
                            open.remove(key)
                            out.add(Session(v.first, v.second, e.t))
                        }
                        // putIfAbsent keeps the earlier start when the same package/class resumes
                        // twice without a pause. Another class of the same package gets its own
                        // entry, and neither entry closes the other.
                        open.putIfAbsent(e.pkg + "|" + e.cls, Pair(e.pkg, e.t))
                    }
                }
                Kind.PAUSED, Kind.STOPPED -> {
                    // A pause or stop with no matching open entry is ignored.
                    open.remove(e.pkg + "|" + e.cls)?.let { (pkg, start) ->
                        out.add(Session(pkg, start, e.t))
                    }
                }
                Kind.SCREEN_OFF, Kind.BOOT -> {
                    // Nothing can run past the screen going dark or a reboot.
                    // Settle whatever is still in the foreground here.
                    open.values.forEach { out.add(Session(it.first, it.second, e.t)) }
                    // Clearing is required, otherwise the tail step below would emit these
                    // sessions a second time, ending at to.
                    open.clear()
                }
                else -> Unit // other events touch no session
            }
        }

        // Still open at the end of the range: it runs until [to].
        open.values.forEach { out.add(Session(it.first, it.second, to)) }

        // Merge sessions of the same app separated by at most MERGE_GAP_MS.
        val merged = ArrayList<Session>()
        for (group in out.groupBy { it.pkg }.values) {
            var cur: Session? = null
            for (s in group.sortedBy { it.start }) {
                cur = if (cur == null) s
                else if (s.start - cur.end <= MERGE_GAP_MS)
                    Session(cur.pkg, cur.start, maxOf(cur.end, s.end))
                else { merged.add(cur); s }
            }
            // Flush the last pending run of each package.
            cur?.let { merged.add(it) }
        }

        // Clamp to [from, to], then order by start.
        return merged.mapNotNull { clip(it, from, to) }.sortedBy { it.start }
    }

    fun clip(s: Session, from: Long, to: Long): Session? {
        val a = maxOf(s.start, from)
        val b = minOf(s.end, to)
        // A session wholly outside the range, or one cut down to zero length, yields null. For
        // example, 100–200 clipped to 200–300 gives a = b = 200.
        return if (b > a) Session(s.pkg, a, b) else null
    }

    /** Union length across apps — the phone's presence, minus overlap. */
    fun union(sessions: List<Session>): Long {
        var total = 0L
        var curEnd = Long.MIN_VALUE
        var curStart = Long.MIN_VALUE
        // Sweep in start order, extending the current interval while the next one starts at or
        // before its end, so touching intervals join.
        for (s in sessions.sortedBy { it.start }) {
            if (s.start > curEnd) {
                // This guard skips the initial sentinel interval. For example, 0–5, 3–8 and 10–12
                // give 8 + 2 = 10.
                if (curEnd > curStart) total += curEnd - curStart
                curStart = s.start
                curEnd = s.end
            } else if (s.end > curEnd) {
                curEnd = s.end
            }
        }
        if (curEnd > curStart) total += curEnd - curStart
        return total
    }

    fun day(
        all: List<Session>,
        events: List<Ev>,
        start: Long,
        end: Long,
        eveningMinutes: Int,
        excluded: Set<String>,
        /** Reflex = opening it means the hand moves without thought. */
        isReflex: (String) -> Boolean,
    ): Day {
        val clipped = all.mapNotNull { clip(it, start, end) }
        // screenMillis below is taken from clipped, so excluded packages still count towards it
        // while being left out of the app lists and openings.
        val inDay = clipped.filter { it.pkg !in excluded }

        // Rank apps by time held.
        val appDays = inDay.groupBy { it.pkg }
            .map { (pkg, ss) -> AppDay(pkg, ss.sortedBy { it.start }) }
            .sortedByDescending { it.millis }

        val (reflex, rest) = appDays.partition { isReflex(it.pkg) }

        // An "opening" of a reflex app = a reflex app is the earliest-starting
        // session overlapping the window right after an unlock (screen-on events
        // stand in when no unlock was logged that day).
        val activity = events.filter { it.t in start until end }
        val unlocks = activity.filter { it.kind == Kind.UNLOCKED }.map { it.t }
            .ifEmpty { activity.filter { it.kind == Kind.SCREEN_ON }.map { it.t } }
        // Each unlock counts at most once. The earliest-starting session overlapping [u, u +
        // AFTER_UNLOCK_MS) is taken, and that session may have started before the unlock.
        val openings = unlocks.count { u ->
            val first = inDay.filter { it.end > u && it.start < u + AFTER_UNLOCK_MS }
                .minByOrNull { it.start }
            first != null && isReflex(first.pkg)
        }

        // Reflex app time from the start of the evening onwards.
        val eveningStart = start + eveningMinutes * 60_000L
        // Only the part of each session after eveningStart counts. With eveningMinutes = 1200,
        // eveningStart is start + 72,000,000 ms, so a session from 19:50 to 20:10 contributes ten
        // minutes.
        val reflexMillis = reflex.sumOf { ad ->
            ad.sessions.sumOf { ses -> maxOf(0L, ses.end - maxOf(ses.start, eveningStart)) }
        }

        return Day(
            start = start,
            end = end,
            reflex = reflex,
            tools = rest,
            screenMillis = union(clipped),
            unlocks = unlocks.size,
            reflexFirst = openings,
            eveningReflexMillis = reflexMillis,
        )
    }

    /**
     * A run of days, each answered by the same engine. Sessions are built once
     * over the whole range spanned by [bounds], then each day is answered from them.
     */
    fun days(
        events: List<Ev>,
        bounds: List<Pair<Long, Long>>,
        eveningMinutes: Int,
        excluded: Set<String>,
        isReflex: (String) -> Boolean,
    ): List<Day> {
        if (bounds.isEmpty()) return emptyList()
        // Sessions span from the earliest day start to the latest day end. day then clips them to
        // its own bounds and filters the full event list itself.
        val from = bounds.minOf { it.first }
        val to = bounds.maxOf { it.second }
        val all = sessions(events, from, to)
        return bounds.map { (s, e) -> day(all, events, s, e, eveningMinutes, excluded, isReflex) }
    }

    /**
     * Average ONLY over days with activity: an empty day neither dilutes the
     * average nor counts as a data point.
     */
    fun average(days: List<Day>): WeekAverage {
        val activeDays = days.filter { !it.empty }
        // With no active day, every figure is zero.
        if (activeDays.isEmpty()) return WeekAverage(0, 0L, 0)
        return WeekAverage(
            reflexOpenings = Math.round(activeDays.sumOf { it.reflexOpenings }.toDouble() / activeDays.size).toInt(),
            reflexMillis = activeDays.sumOf { it.reflexMillis } / activeDays.size,
            days = activeDays.size,
        )
    }
}
