/*
 * The notification listener that batching runs through. While Settings.batching is on, each posted
 * notification that Batch.exempt does not let through is snoozed until the next delivery time;
 * inside a delivery window it passes. The companion answers the screens and the widget.
 */
package com.syvefen.readersattention.service

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.telecom.TelecomManager
import com.syvefen.readersattention.App
import com.syvefen.readersattention.R
import com.syvefen.readersattention.Words
import com.syvefen.readersattention.data.Batch
import com.syvefen.readersattention.data.Settings
import java.time.LocalTime

class BatchService : NotificationListenerService() {
    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val s = (applicationContext as App).prefs.settings.value
        if (!s.batching) return
        val dialer = (getSystemService(TELECOM_SERVICE) as? TelecomManager)?.defaultDialerPackage
        if (Batch.exempt(sbn.packageName, sbn.notification.category, sbn.isOngoing, packageName, dialer, s.delivered)) return
        val wait = Batch.snoozeMs(timeOfDayMs(), s.slots)
        if (wait > 0) snoozeNotification(sbn.key, wait)
    }

    companion object {
        /** Now as milliseconds since local midnight, the time that Batch compares with the slots. */
        private fun timeOfDayMs() = LocalTime.now().toNanoOfDay() / 1_000_000L

        /** Whether the user granted this listener notification access. */
        fun enabled(context: Context): Boolean = (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .isNotificationListenerAccessGranted(ComponentName(context, BatchService::class.java))

        fun set(context: Context, on: Boolean) = (context.applicationContext as App).prefs.setBatching(on)

        /** When the next delivery is, while batching is on and can work; null otherwise. */
        fun nextLine(context: Context, settings: Settings): String? {
            if (!settings.batching || !enabled(context)) return null
            val next = Batch.nextSlotMinutes(timeOfDayMs(), settings.slots) ?: return null
            return context.getString(R.string.next_delivery, Words.minutesWord(next))
        }
    }
}
