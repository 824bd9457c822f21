/*
 * The device's part under Robolectric, shared by the start and the tests: the app is launched and
 * used as a person uses it (its screens are read and tapped through Compose's semantics), and the
 * system's side is played here: usage access and events, installed apps, the clock, the widget
 * host, posted notifications and windows coming to the front.
 */
package com.syvefen.readersattention.host

import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.syvefen.readersattention.App
import com.syvefen.readersattention.MainActivity
import com.syvefen.readersattention.R
import com.syvefen.readersattention.data.Kind
import com.syvefen.readersattention.service.BatchService
import com.syvefen.readersattention.service.WatchService
import com.syvefen.readersattention.widget.AttentionWidgetProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNotificationListenerService
import org.robolectric.shadows.ShadowUsageStatsManager
import java.io.File
import java.io.FileOutputStream
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.TimeZone

class Device {
    val app = RuntimeEnvironment.getApplication() as App
    var activity: ActivityController<MainActivity>? = null
    private var batch: BatchService? = null
    private var watch: WatchService? = null

    init {
        clock(12, 0)
        usage(false)
    }

    // ── The app as a person uses it ──────────────────────────────────────────

    fun launch(intent: Intent = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_MAIN)) {
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        settle()
    }

    /** Runs the main looper, and waits for the app's background reads, until the screen is still. */
    fun settle() {
        var still = 0
        var last: List<String>? = null
        for (i in 0 until 2000) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            Thread.sleep(2)
            val busy = Thread.getAllStackTraces().keys.any {
                it.name.startsWith("DefaultDispatcher-worker") && it.state == Thread.State.RUNNABLE
            }
            val now = runCatching { screen() }.getOrNull()
            still = if (!busy && now == last) still + 1 else 0
            last = now
            if (still >= 10) return
        }
    }

    /** The topmost window's Compose content, which is what the person sees. */
    private fun root(): RootForTest {
        val g = WindowManagerGlobal.getInstance()
        return g.viewRootNames.mapNotNull { g.getRootView(it) }.mapNotNull { find(it) }.lastOrNull()
            ?: error("no screen is shown")
    }

    private fun find(v: View): RootForTest? = when {
        v is RootForTest -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }

    @OptIn(ExperimentalComposeUiApi::class)
    internal fun nodes(): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out.add(n); n.children.forEach(::walk) }
        val root = root()
        root.measureAndLayoutForTest()
        walk(root.semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")

    /** Each text on the screen in order; a text field stands as [its text]. */
    fun screen(): List<String> = nodes().mapNotNull { n ->
        n.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" } ?: n.text()
    }

    /** Taps the topmost text that equals [text], or else the topmost one that contains it in any case. */
    fun tap(text: String) {
        val all = nodes()
        var n: SemanticsNode? = all.lastOrNull { it.text() == text } ?: all.lastOrNull { it.text()?.contains(text, ignoreCase = true) == true }
            ?: error("no text \"$text\" on the screen")
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        val click = n?.config?.getOrNull(SemanticsActions.OnClick) ?: error("\"$text\" can't be tapped")
        click.action?.invoke()
        settle()
    }

    /** Types into the focused text field, or the only one there is. */
    fun type(text: String) {
        val fields = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        val field = fields.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true } ?: fields.singleOrNull()
            ?: error("no text field to type into")
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        settle()
        field.config.getOrNull(SemanticsActions.OnImeAction)?.action?.invoke()
        settle()
    }

    fun back() {
        activity!!.get().onBackPressedDispatcher.onBackPressed()
        settle()
    }

    fun screenshot(file: File) {
        val v = (root() as View).rootView
        val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bitmap))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The last screen the app sent the person to, outside itself; null when none. */
    fun startedElsewhere(): String? = shadowOf(app).nextStartedActivity?.action

    /** Leaves the app and comes back to it. */
    fun leaveAndReturn() {
        activity!!.pause().stop()
        settle()
        activity!!.restart().resume()
        settle()
    }

    /** Reopens the running app with the extra open_settings=true. */
    fun openSettings() {
        activity!!.newIntent(Intent(app, MainActivity::class.java).putExtra("open_settings", true))
        settle()
    }

    // ── The system's side ────────────────────────────────────────────────────

    /** Sets the time zone so that the local time of day is [hour]:[minute] now. */
    fun clock(hour: Int, minute: Int) {
        val utc = Math.floorMod(System.currentTimeMillis() / 60_000L, 1440L).toInt()
        var offset = Math.floorMod(hour * 60 + minute - utc, 1440)
        if (offset > 720) offset -= 1440
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(offset * 60)))
    }

    fun usage(granted: Boolean) = shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName,
        if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED)

    /** A usage event [daysAgo] days before today at [hour]:[minute], local time. */
    fun event(daysAgo: Int, hour: Int, minute: Int, kind: Kind, pkg: String, cls: String = "$pkg.Main") = event(
        LocalDate.now().minusDays(daysAgo.toLong()).atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant()
            .toEpochMilli(), kind, pkg, cls)

    fun event(t: Long, kind: Kind, pkg: String, cls: String = "$pkg.Main") {
        val type = when (kind) {
            Kind.RESUMED -> UsageEvents.Event.ACTIVITY_RESUMED
            Kind.PAUSED -> UsageEvents.Event.ACTIVITY_PAUSED
            Kind.STOPPED -> UsageEvents.Event.ACTIVITY_STOPPED
            Kind.SCREEN_ON -> UsageEvents.Event.SCREEN_INTERACTIVE
            Kind.SCREEN_OFF -> UsageEvents.Event.SCREEN_NON_INTERACTIVE
            Kind.UNLOCKED -> UsageEvents.Event.KEYGUARD_HIDDEN
            Kind.BOOT -> UsageEvents.Event.DEVICE_STARTUP
        }
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent(
            ShadowUsageStatsManager.EventBuilder.buildEvent().setTimeStamp(t).setEventType(type)
                .setPackage(pkg).setClass(cls).build())
    }

    /** Installs a launchable app with a label and an ApplicationInfo category. */
    fun install(pkg: String, label: String, category: Int = ApplicationInfo.CATEGORY_UNDEFINED) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = label
                this.category = category
            }
        })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    fun notificationAccess(granted: Boolean) = shadowOf(app.getSystemService(NotificationManager::class.java))
        .setNotificationListenerAccessGranted(ComponentName(app, BatchService::class.java), granted)

    fun accessibility(on: Boolean) = android.provider.Settings.Secure.putString(app.contentResolver,
        android.provider.Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        if (on) ComponentName(app, WatchService::class.java).flattenToString() else "")

    /** Places the widget on the home screen as the launcher does, and returns its two lines. */
    fun placeWidget(): Pair<String, String> {
        val mgr = AppWidgetManager.getInstance(app)
        val id = (mgr.getAppWidgetIds(ComponentName(app, AttentionWidgetProvider::class.java)).maxOrNull() ?: 0) + 1
        shadowOf(mgr).bindAppWidgetId(id, ComponentName(app, AttentionWidgetProvider::class.java))
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setComponent(ComponentName(app, AttentionWidgetProvider::class.java))
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        return widget(id)
    }

    /** The two lines of widget [id], once its worker has painted them. */
    fun widget(id: Int = 1): Pair<String, String> {
        val mgr = shadowOf(AppWidgetManager.getInstance(app))
        for (i in 0 until 500) {
            settle()
            val view = runCatching { mgr.getViewFor(id) }.getOrNull()
            if (view != null) return view.findViewById<TextView>(R.id.widget_title)!!.text.toString() to
                view.findViewById<TextView>(R.id.widget_sub)!!.text.toString()
        }
        error("the widget was not painted")
    }

    /**
     * An app posts a notification; returns how long BatchService held it, 0 when it let it through,
     * and null when the system did not hand it to BatchService, which has no notification access.
     */
    fun post(pkg: String, category: String? = null, ongoing: Boolean = false): Long? {
        if (!BatchService.enabled(app)) return null
        val service = batch ?: Robolectric.setupService(BatchService::class.java).also { batch = it }
        val nm = app.getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel("posted", "posted", NotificationManager.IMPORTANCE_DEFAULT))
        val n = Notification.Builder(app, "posted").setContentTitle(pkg).setCategory(category).setOngoing(ongoing)
            .setSmallIcon(R.mipmap.ic_launcher).build()
        val sbn = StatusBarNotification(pkg, pkg, ++posted, null, Process.myUid(), 0, n,
            UserHandle.getUserHandleForUid(Process.myUid()), null, System.currentTimeMillis())
        val recorder = Shadow.extract<SnoozeRecorder>(service)
        service.onNotificationPosted(sbn)
        return recorder.snoozed[sbn.key] ?: 0L
    }
    private var posted = 0

    /** [pkg] comes to the front: the system logs its resume and tells the accessibility service, while it is on. */
    fun front(pkg: String) {
        event(System.currentTimeMillis(), Kind.RESUMED, pkg)
        if (!WatchService.enabled(app)) return
        val service = watch ?: Robolectric.setupService(WatchService::class.java).also { watch = it }
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = pkg
        })
        settle()
    }

    /** The global actions that WatchService performed, such as going home. */
    fun globalActions(): List<Int> = watch?.let { shadowOf(it).globalActionsPerformed } ?: emptyList()

    /** Lets [minutes] pass on the main looper's clock. */
    fun wait(minutes: Double) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis((minutes * 60_000).toLong()))
        settle()
    }
}

/** Records the snoozes that a listener asks for, which the system would carry out. */
@Implements(NotificationListenerService::class)
class SnoozeRecorder : ShadowNotificationListenerService() {
    val snoozed = LinkedHashMap<String, Long>()

    @Implementation
    protected fun snoozeNotification(key: String, durationMs: Long) { snoozed[key] = durationMs }
}
