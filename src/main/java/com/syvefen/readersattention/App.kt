/*
 * Holds app-wide state: a lazily built Prefs and a version counter that screens can watch. The
 * companion first loads raw usage events over a span of days. It then turns them into Day entries
 * through Sessions.days, so the bounds that events returns must be passed on to days.
 */
package com.syvefen.readersattention

import android.app.Application
import android.content.Context

import com.syvefen.readersattention.data.Day
import com.syvefen.readersattention.data.Ev
import com.syvefen.readersattention.data.Prefs
import com.syvefen.readersattention.data.Sessions
import com.syvefen.readersattention.data.Settings
import com.syvefen.readersattention.data.Usage

import kotlinx.coroutines.flow.MutableStateFlow

class App : Application() {
    val prefs by lazy { Prefs(this) }

    // Bumped on every resume.
    val version = MutableStateFlow(0)

    override fun onCreate() {
        super.onCreate()
        // Reading prefs forces the lazy Prefs to be built at startup rather than on first use.
        prefs
    }

    companion object {
        const val DAYS = 8
        fun events(context: Context, count: Int): Pair<List<Ev>, List<Pair<Long, Long>>> {
            val bounds = Usage.dayBounds(count)
            // The window opens six hours before the start of the oldest day, bounds.last(), and
            // ends at the end of the newest, bounds.first().
            val from = bounds.last().first - 6 * 3_600_000L  // six hours before the oldest day
            return Usage.events(context, from, bounds.first().second) to bounds
        }

        /**
         * Each package is judged reflex by Prefs.isReflex, given its usage category; the Prefs
         * come through applicationContext so any Context works.
         */
        fun days(context: Context, events: List<Ev>, bounds: List<Pair<Long, Long>>, s: Settings): List<Day> =
            Sessions.days(events, bounds, s.eveningMinutes, Usage.excluded(context)) { p ->
                (context.applicationContext as App).prefs.isReflex(p, Usage.category(context, p))
            }
    }
}
