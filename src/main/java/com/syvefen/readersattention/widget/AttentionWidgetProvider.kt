/*
 * Receives the platform's widget update broadcast and hands the repaint to
 * AttentionWidget.refresh. It finishes the async broadcast result only when refresh reports done.
 */
package com.syvefen.readersattention.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/**
 * Home-screen widget: a two-line read-out ("reflex openings · tools time" and the standing
 * nudge). All the reading happens in [AttentionWidget].
 */
class AttentionWidgetProvider : AppWidgetProvider() {
    // The platform's update tick: refresh through goAsync so the broadcast stays alive until the repaint.
    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        val pending = goAsync()
        // refresh calls done on every path, so pending.finish always runs.
        AttentionWidget.refresh(context) { pending.finish() }
    }
}
