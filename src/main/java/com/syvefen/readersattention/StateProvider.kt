/*
 * Shares today's state, the figures that the widget reads out, with whoever observes URI. Every
 * widget refresh calls notifyChanged, and query answers one row from the journal, or none while
 * usage access is missing. Nothing can be written through it.
 */
package com.syvefen.readersattention

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import com.syvefen.readersattention.data.Usage

class StateProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val context = context!!
        val cursor = MatrixCursor(arrayOf("reflex_openings", "reflex_millis", "tools_millis", "screen_millis"))
        if (Usage.allowed(context)) {
            val app = context.applicationContext as App
            val (events, bounds) = App.events(context, 1)
            val today = App.days(context, events, bounds, app.prefs.settings.value).first()
            cursor.addRow(arrayOf<Any>(today.reflexOpenings, today.reflexMillis, today.toolsMillis, today.screenMillis))
        }
        cursor.setNotificationUri(context.contentResolver, URI)
        return cursor
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        val URI: Uri = Uri.parse("content://com.syvefen.readersattention.state")

        /** Tells the observers of URI that the state changed. */
        fun notifyChanged(context: Context) = context.contentResolver.notifyChange(URI, null)
    }
}
