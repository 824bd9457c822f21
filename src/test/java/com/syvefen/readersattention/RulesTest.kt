/*
 * Checks, without any Android runtime, how usage events become sessions and day figures, how days
 * average into a week, which apps count as reflex, how durations and sentences are worded, and how
 * palettes are chosen. ev builds times in minutes, and results are compared in milliseconds. A
 * fake Res prints resource ids and their arguments, so expected sentences are built the same way
 * as the real ones.
 */
package com.syvefen.readersattention

import com.syvefen.readersattention.data.AppDay
import com.syvefen.readersattention.data.Classify
import com.syvefen.readersattention.data.Day
import com.syvefen.readersattention.data.Ev
import com.syvefen.readersattention.data.Kind
import com.syvefen.readersattention.data.Palettes
import com.syvefen.readersattention.data.Session
import com.syvefen.readersattention.data.Sessions
import com.syvefen.readersattention.data.ThemeMode
import com.syvefen.readersattention.data.WeekAverage
import com.syvefen.readersattention.data.Batch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the screens rest on, in plain JVM: sessions, days, reflex defaults, words, palettes. */
class RulesTest {
    private val m = 60_000L
    private fun ev(min: Long, kind: Kind, pkg: String = "", cls: String = "$pkg.Main") = Ev(min * m, kind, pkg, cls)

    @Test fun sessionsFromEvents() {
        // The last events are out of order, one has no package, and x was never resumed. The
        // expected sessions show the empty-package resume ignored, x's pause leaving d running,
        // and d's open session closed at the range's end of 70 minutes.
        val events = listOf(
            ev(0, Kind.RESUMED, "a"), ev(10, Kind.RESUMED, "b"),          // b takes the screen from a
            ev(20, Kind.PAUSED, "b"), ev(30, Kind.RESUMED, "c"),
            ev(40, Kind.SCREEN_OFF), ev(50, Kind.RESUMED, "d"),          // the screen off ends c; d runs on
            ev(60, Kind.PAUSED, "x"), ev(55, Kind.RESUMED, ""))
        assertEquals(listOf(Session("a", 0, 10 * m), Session("b", 10 * m, 20 * m), Session("c", 30 * m, 40 * m),
            Session("d", 50 * m, 70 * m)), Sessions.sessions(events, 0, 70 * m))
        // Gaps up to 1.5 s join one visit; the range clips.
        val near = listOf(Ev(0, Kind.RESUMED, "a", "A"), Ev(1000, Kind.PAUSED, "a", "A"),
            Ev(2500, Kind.RESUMED, "a", "A"), Ev(5000, Kind.PAUSED, "a", "A"), Ev(6600, Kind.RESUMED, "a", "A"))
        // The 1.5 s gap from 1000 to 2500 joins one visit, while the 1.6 s gap from 5000 to 6600
        // splits it. The range trims the first start to 500 and closes the open last visit at
        // 7000.
        assertEquals(listOf(Session("a", 500, 5000), Session("a", 6600, 7000)), Sessions.sessions(near, 500, 7000))
        // Overlapping sessions count once: 0 to 8 gives 8, plus 2 for 10 to 12, which makes 10.
        assertEquals(10L, Sessions.union(listOf(Session("a", 0, 5), Session("b", 3, 8), Session("c", 10, 12))))
    }

    @Test fun dayFigures() {
        val events = listOf(
            ev(0, Kind.UNLOCKED), ev(0, Kind.RESUMED, "reflex"), ev(10, Kind.RESUMED, "tool"), ev(20, Kind.PAUSED, "tool"),
            ev(30, Kind.UNLOCKED), ev(30, Kind.RESUMED, "tool"), ev(40, Kind.RESUMED, "me"), ev(50, Kind.PAUSED, "me"),
            ev(100, Kind.RESUMED, "reflex"), ev(100, Kind.RESUMED, "reflex", "other"), ev(130, Kind.PAUSED, "reflex"),
            ev(130, Kind.PAUSED, "reflex", "other"))
        // One day runs from 0 to 120 minutes, with its evening from minute 90; me is excluded, and
        // only reflex counts as reflex.
        val day = Sessions.days(events, listOf(0L to 120 * m), 90, setOf("me")) { it == "reflex" }.single()
        assertEquals(listOf("reflex"), day.reflex.map { it.pkg })
        assertEquals(listOf("tool"), day.tools.map { it.pkg })
        // There are two unlocks: the first is followed by reflex and the second by tool, so
        // reflexFirst is 1.
        assertEquals(listOf(2, 1), listOf(day.unlocks, day.reflexFirst))
        // reflex ran under two classes from 100 to 130, clipped to 120. The union counts 20
        // minutes, not 40.
        assertEquals(20 * m, day.eveningReflexMillis)           // from 1:30 to the day's end
        // The screen time is 10 + 10 + 10 + 10 for reflex, tool, tool and me, plus 20 for the
        // clipped evening reflex.
        assertEquals(60 * m, day.screenMillis)                  // the excluded app's time counts on screen
        // Without an unlock, the screen coming on stands in.
        val screenOn = listOf(ev(0, Kind.SCREEN_ON), ev(0, Kind.RESUMED, "reflex"))
        assertEquals(1, Sessions.days(screenOn, listOf(0L to 10 * m), 0, emptySet()) { true }.single().reflexFirst)
    }

    @Test fun averageCountsActiveDaysOnly() {
        fun day(vararg lengths: Long) =
            Day(0, 0, if (lengths.isEmpty()) emptyList() else listOf(AppDay("r", lengths.map { Session("r", 0, it) })),
                emptyList(), 0, 0, 0, 0)
        // The empty day is left out, and both other days total 15 ms.
        assertEquals(WeekAverage(2, 15L, 2), Sessions.average(listOf(day(10, 5), day(), day(15))))
        assertEquals(WeekAverage(0, 0, 0), Sessions.average(listOf(day())))
    }

    @Test fun reflexDefaultsAndChoices() {
        assertTrue(Classify.defaultReflex("org.some.game", Classify.CATEGORY_GAME))
        assertTrue(Classify.defaultReflex("com.instagram", Classify.CATEGORY_UNDEFINED))
        assertTrue(Classify.defaultReflex("com.instagram.android", Classify.CATEGORY_UNDEFINED))
        // As expected here, the name matches only as the whole package or as a dot-separated
        // prefix of it.
        assertFalse(Classify.defaultReflex("com.instagramx", Classify.CATEGORY_UNDEFINED))
        assertFalse(Classify.defaultReflex("com.google.android.apps.youtube.music", Classify.CATEGORY_UNDEFINED))
        // This package is not reflex by its name, only by its video category.
        assertTrue(Classify.defaultReflex("com.google.android.apps.youtube.music", Classify.CATEGORY_VIDEO))
        // Choices outweigh defaults: a package listed in the last set alone is not reflex,
        // whatever its category, and one listed in both sets is reflex.
        assertFalse(Classify.isReflex("com.instagram.android", 4, emptySet(), setOf("com.instagram.android")))
        assertTrue(Classify.isReflex("org.notes", -1, setOf("org.notes"), setOf("org.notes")))
    }

    /**
     * This fake renders each id with its arguments, so an expected string is built from the same
     * id and values as the actual one.
     */
    private val res = object : Res {
        override fun s(id: Int, vararg args: Any) = "$id" + args.toList()
        override fun q(id: Int, n: Int, vararg args: Any) = "$id/$n" + args.toList()
        override fun a(id: Int) = emptyArray<String>()
    }

    @Test fun words() {
        // Durations are floored: 59.999 s reads as 59 s, and one ms short of an hour reads as 59
        // minutes. Two hours exactly drop the minutes.
        assertEquals(res.s(R.string.dur_s, 59L), Words.duration(59_999, res))
        assertEquals(res.s(R.string.dur_min, 59L), Words.duration(60 * m - 1, res))
        assertEquals(res.s(R.string.dur_h, 2L), Words.duration(120 * m, res))
        assertEquals(res.s(R.string.dur_h_min, 2L, 5L), Words.duration(125 * m, res))
        assertEquals(listOf("0:00", "9:05", "23:59"), listOf(0, 545, 1439).map(Words::minutesWord))
        assertEquals(545, Batch.parseTime(Words.minutesWord(545)))
        assertNull(Words.weekAverage(WeekAverage(0, 0, 0), res))

        // There is one 30-second visit and one from minute 1 to minute 90, whose 89 minutes make
        // it the longest.
        val apps = listOf(AppDay("r", listOf(Session("r", 0, 30_000), Session("r", 60_000, 90 * m))))
        fun day(start: Long) = Day(start, start, apps, emptyList(), 0, 0, 2, 5 * m)
        // 1320 is 22:00 in minutes since midnight, which is the time the evening sentence shows.
        val today = Words.sentences(day(0), res, { "name" }, 1320)
        assertEquals(listOf(res.q(R.plurals.first_after_unlock, 2, 2), res.s(R.string.longest, Words.duration(89 * m, res), "name"),
            res.q(R.plurals.checks, 1, 1, "name"), res.s(R.string.evening, Words.duration(5 * m, res), "22:00")), today)
        // A day starting an hour later gives the same sentences, but one starting a day later does
        // not.
        assertEquals(today, Words.sentences(day(3_600_000), res, { "name" }, 1320))
        assertNotEquals(today, Words.sentences(day(86_400_000), res, { "name" }, 1320))
    }

    @Test fun palettes() {
        assertEquals(ThemeMode.LIGHT, Palettes.next(ThemeMode.DARK))
        assertEquals(ThemeMode.DARK, Palettes.next(ThemeMode.NATURE))
        assertEquals(ThemeMode.DARK, Palettes.parse(null))
        assertEquals(ThemeMode.DARK, Palettes.parse("PINK"))
        assertEquals(ThemeMode.SAUGE, Palettes.parse("SAUGE"))
        assertEquals(Palettes.of(ThemeMode.DARK, false), Palettes.of(ThemeMode.SYSTEM, true))
        assertEquals(Palettes.of(ThemeMode.LIGHT, true), Palettes.of(ThemeMode.SYSTEM, false))
        // Every mode has its own palette except one, which shares another mode's palette.
        assertEquals(ThemeMode.values().size, ThemeMode.values().map { Palettes.of(it, true) }.distinct().size + 1)
    }
}
