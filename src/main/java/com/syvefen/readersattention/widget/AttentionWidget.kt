/*
 * Builds and paints the home-screen widget read-out. The entry point is refresh: it notifies
 * StateProvider and collects the widget instance ids, then on a background thread gets two lines
 * from lines and hands them to render. The lines come from today's journal totals plus the next
 * nudge. render applies the colors from colors and a tap intent to every instance. done runs once
 * on every path, so a caller holding a broadcast open can always finish it.
 */
package com.syvefen.readersattention.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.widget.RemoteViews
import com.syvefen.readersattention.AndroidRes
import com.syvefen.readersattention.App
import com.syvefen.readersattention.MainActivity
import com.syvefen.readersattention.R
import com.syvefen.readersattention.StateProvider
import com.syvefen.readersattention.Words
import com.syvefen.readersattention.data.Palettes
import com.syvefen.readersattention.data.Usage
import com.syvefen.readersattention.service.BatchService
import kotlin.concurrent.thread

/**
 * The home-screen read-out: "<reflex openings> · <tools time>" plus the standing nudge. Tapping
 * the widget opens the app. The journal work runs off the main thread before rendering.
 */
object AttentionWidget {

    /** Background, title and dimmed subtitle colors for the saved theme and the night mode. */
    fun colors(context: Context): Triple<Int, Int, Int> {
        val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        val mode = Palettes.parse(prefs.getString("theme", null))
        // Only the night bits of uiMode are compared, so only UI_MODE_NIGHT_YES picks the dark
        // palette; an undefined or "no" night mode gets the light one.
        val dark = (context.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val palette = Palettes.of(mode, dark)
        val bg = palette.bg.toInt()
        val fg = palette.fg.toInt()
        // second line: the same ink at reduced alpha, kept in-family with the screens
        val sub = Color.argb(140, Color.red(fg), Color.green(fg), Color.blue(fg))
        return Triple(bg, fg, sub)
    }

    // Runs on the worker thread: the read-out is computed from the journal, never stored.
    private fun lines(context: Context): Pair<String, String> {
        val res = AndroidRes(context)
        // Without usage access the journal is never read; the title shows the app name and the
        // second line asks for the permission.
        if (!Usage.allowed(context)) { // no silent zeroes: an honest call to action instead
            val app = context.getString(R.string.app_title)
            return app to context.getString(R.string.allow_usage)
        }
        val app = context.applicationContext as App
        val (events, windows) = App.events(context, 1)
        // first() takes the leading day of the list as today; on an empty list it throws, and
        // refresh turns that into its fallback.
        val today = App.days(context, events, windows, app.prefs.settings.value).first()
        val reflex = context.getString(R.string.widget_reflex,
            today.reflexOpenings, Words.duration(today.reflexMillis, res))
        val nudge = BatchService.nextLine(context, app.prefs.settings.value)
        val tools = context.getString(R.string.widget_tools, Words.duration(today.toolsMillis, res))
        // A nudge is joined to the tools line through R.string.pair; when there is none, the tools
        // line stands alone.
        val second = if (nudge != null) context.getString(R.string.pair, tools, nudge) else tools
        return reflex to second
    }

    /** Paints each widget instance with two lines on the theme's background. */
    fun render(context: Context, mgr: AppWidgetManager, ids: IntArray, lines: Pair<String, String>) {
        val (bg, fg, sub) = colors(context)
        for (id in ids) {
            val views = RemoteViews(context.packageName, R.layout.widget_attention).apply {
                setInt(R.id.widget_root, "setBackgroundColor", bg)
                setTextColor(R.id.widget_title, fg)
                setTextColor(R.id.widget_sub, sub)
                setTextViewText(R.id.widget_title, lines.first)
                setTextViewText(R.id.widget_sub, lines.second)
                // Every instance uses request code 1 with FLAG_UPDATE_CURRENT, so they share one
                // PendingIntent that is updated in place, and FLAG_IMMUTABLE keeps its intent
                // fixed.
                val tap = PendingIntent.getActivity(context, 1,
                    Intent(context, MainActivity::class.java)
                        .setAction(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                setOnClickPendingIntent(R.id.widget_root, tap)
            }
            // Each id gets its own RemoteViews, built with the same lines and colors.
            mgr.updateAppWidget(id, views)
        }
    }

    /** Computes the read-out on a worker thread and repaints every instance. [done] always runs,
     *  also when there is nothing to repaint. */
    fun refresh(context: Context, done: () -> Unit = {}) {
        val appContext = context.applicationContext
        // StateProvider is notified before any widget check, so it hears of the change even when
        // no widget is placed.
        StateProvider.notifyChanged(appContext)
        // Both early returns call done synchronously on the caller's thread.
        val mgr = AppWidgetManager.getInstance(appContext) ?: return done()
        val ids = mgr.getAppWidgetIds(ComponentName(appContext, AttentionWidgetProvider::class.java))
        if (ids.isEmpty()) return done()
        // The journal read happens here rather than on the caller's thread; render and done both
        // run on this worker thread.
        thread {
            // Catching Throwable means even an error in lines still ends in a repaint with the app
            // title alone, followed by done.
            val lines = try { lines(appContext) } // never let a bad state kill the refresh
            catch (_: Throwable) { appContext.getString(R.string.app_title) to "" }
            render(appContext, mgr, ids, lines)
            done()
        }
    }
}
