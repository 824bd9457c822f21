/*
 * Turns figures into the words that the screens and the widget show, through Res. The sentences
 * come in three wordings each; the day's start picks one, so the same day always reads the same.
 */
package com.syvefen.readersattention

import com.syvefen.readersattention.data.AppDay
import com.syvefen.readersattention.data.Day
import com.syvefen.readersattention.data.Session
import com.syvefen.readersattention.data.ThemeMode
import com.syvefen.readersattention.data.WeekAverage
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Every function here is pure in its arguments and the Res strings, except weekRow and
 * sessionLine, which also read the system time zone.
 */
object Words {
    /** Saved answers in the order of their index. */
    val answerIds = listOf(R.string.answer_1, R.string.answer_2, R.string.answer_3, R.string.answer_4)

    /**
     * Picks the largest unit that reads cleanly. For example, 45_000 ms gives 0 minutes and so 45
     * seconds, and 3_725_000 ms gives 62 minutes and so 1 hour and 2 minutes.
     */
    fun duration(ms: Long, res: Res): String {
        // Integer division floors, so 119_999 ms counts as 1 minute and the leftover seconds are
        // dropped.
        val min = ms / 60_000L
        return when {
            min < 1 -> res.s(R.string.dur_s, ms / 1000L)
            min < 60 -> res.s(R.string.dur_min, min)
            // Whole hours drop the minutes: 7_200_000 ms is 120 minutes, which gives dur_h with 2.
            min % 60 == 0L -> res.s(R.string.dur_h, min / 60)
            else -> res.s(R.string.dur_h_min, min / 60, min % 60)
        }
    }

    /** Minutes since midnight as H:MM, the form that Batch.parseTime reads back. */
    fun minutesWord(minutes: Int): String = "%d:%02d".format(minutes / 60, minutes % 60)

    /**
     * Each count is passed twice: once to choose the plural form and once as the number in it. The
     * same holds in the lines below.
     */
    fun reflexLine(day: Day, res: Res): String =
        res.s(R.string.pair, res.q(R.plurals.openings, day.reflexOpenings, day.reflexOpenings),
            duration(day.reflexMillis, res))

    fun screenLine(day: Day, res: Res): String =
        res.s(R.string.screen_line, duration(day.screenMillis, res), res.q(R.plurals.unlocks, day.unlocks, day.unlocks))

    fun appLine(a: AppDay, res: Res): String =
        res.s(R.string.app_line, res.q(R.plurals.openings, a.openings, a.openings), duration(a.millis, res))

    /**
     * The app count is the size of day.tools, not a stored figure.
     */
    fun toolsLine(day: Day, res: Res): String =
        res.s(R.string.pair, res.q(R.plurals.apps, day.tools.size, day.tools.size), duration(day.toolsMillis, res))

    /** What stood out in the day, each in the wording that the day picks. */
    fun sentences(day: Day, res: Res, nameOf: (String) -> String, eveningMinutes: Int): List<String> {
        // This is the day number since the epoch, taken modulo 3; floorMod keeps it in 0..2 even
        // for negative starts. For example, start 172_800_000 is day 2, which gives v = 2 and the
        // third wording.
        val v = Math.floorMod(day.start / 86_400_000L, 3L).toInt()
        // Every call passes exactly three ids in wording order, so ids[v] stays in bounds.
        fun pick(vararg ids: Int) = ids[v]
        val out = ArrayList<String>()
        // The sentences keep a fixed order: first after unlock, longest, most checked, evening.
        // Any sentence whose figure is zero or null is left out, so the list can be empty.
        if (day.reflexFirst > 0) out.add(res.q(pick(R.plurals.first_after_unlock, R.plurals.first_after_unlock_2,
            R.plurals.first_after_unlock_3), day.reflexFirst, day.reflexFirst))
        day.longestReflex?.let {
            out.add(res.s(pick(R.string.longest, R.string.longest_2, R.string.longest_3),
                duration(it.length, res), nameOf(it.pkg)))
        }
        // mostChecked is destructured into the package and its count.
        day.mostChecked?.let { (pkg, n) ->
            out.add(res.q(pick(R.plurals.checks, R.plurals.checks_2, R.plurals.checks_3), n, n, nameOf(pkg)))
        }
        // The evening start is shown as H:MM through minutesWord; for example, 1290 gives 21:30.
        if (day.eveningReflexMillis > 0) out.add(res.s(pick(R.string.evening, R.string.evening_2, R.string.evening_3),
            duration(day.eveningReflexMillis, res), minutesWord(eveningMinutes)))
        return out
    }

    /**
     * The when covers every ThemeMode, so a new theme will not compile until it has a name here.
     */
    fun themeName(mode: ThemeMode, res: Res): String = res.s(when (mode) {
        ThemeMode.DARK -> R.string.theme_dark
        ThemeMode.LIGHT -> R.string.theme_light
        ThemeMode.SYSTEM -> R.string.theme_system
        ThemeMode.LAVANDE -> R.string.theme_lavande
        ThemeMode.SAUGE -> R.string.theme_sauge
        ThemeMode.NORDIQUE -> R.string.theme_nordique
        ThemeMode.TERRACOTTA -> R.string.theme_terracotta
        ThemeMode.COQUETTE -> R.string.theme_coquette
        ThemeMode.MILITANTE -> R.string.theme_militante
        ThemeMode.TORRIDE -> R.string.theme_torride
        ThemeMode.NATURE -> R.string.theme_nature
    })

    /** null when no day counts. */
    fun weekAverage(avg: WeekAverage, res: Res): String? =
        if (avg.days == 0) null
        else res.s(R.string.week_avg, res.q(R.plurals.openings, avg.reflexOpenings, avg.reflexOpenings),
            duration(avg.reflexMillis, res), avg.days)

    fun weekRow(day: Day, today: LocalDate, res: Res): String {
        val date = Instant.ofEpochMilli(day.start).atZone(ZoneId.systemDefault()).toLocalDate()
        // The comparison is by calendar date in the system zone, so any start on the day before
        // today is labelled yesterday. Older days fall back to a short date in the default locale.
        val label = when (date) {
            today -> res.s(R.string.today)
            today.minusDays(1) -> res.s(R.string.yesterday)
            else -> date.format(DateTimeFormatter.ofPattern("EEE d MMM"))
        }
        return res.s(R.string.pair, label, reflexLine(day, res))
    }

    /** Start time and length, and the answer given for the session when there is one. */
    fun sessionLine(s: Session, answer: String?, res: Res): String {
        val start = Instant.ofEpochMilli(s.start).atZone(ZoneId.systemDefault()).toLocalTime()
        // A start of 14:05 becomes 845 minutes, which minutesWord writes back as 14:05.
        val line = res.s(R.string.pair, minutesWord(start.hour * 60 + start.minute), duration(s.length, res))
        // The answer is joined on with pair a second time, after the time and the length.
        return if (answer == null) line else res.s(R.string.pair, line, answer)
    }
}
