/*
 * Reads device usage data and app metadata through Android system services. allowed() checks the
 * usage-stats access that the event query depends on. events() turns raw UsageEvents in a time
 * window into Ev records, and dayBounds() builds the per-day windows to pass to it. excluded() and
 * launchable() return package sets. name() and category() look up labels and categories and cache
 * them in process-wide maps shared by every caller.
 */
package com.syvefen.readersattention.data

import android.Manifest
import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.view.inputmethod.InputMethodManager
import java.time.LocalDate
import java.time.ZoneId
import java.util.HashMap
import java.util.HashSet

// reads system usage events from UsageStatsManager
object Usage {
    /**
     * Label cache keyed by package. Entries are never removed, and a fallback name is cached as
     * well, so a lookup that failed once keeps returning that fallback.
     */
    private val names = HashMap<String, String>()
    /**
     * Category cache keyed by package, filled by category(), including CATEGORY_UNDEFINED results.
     */
    private val categories = HashMap<String, Int>()

    fun allowed(context: Context): Boolean {
        val ops = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // Asks for the op mode of this app's own uid and package.
        val mode = ops.unsafeCheckOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            android.os.Process.myUid(),
            context.packageName
        )
        // MODE_DEFAULT leaves the decision to the ordinary permission check. Any other mode grants
        // access only when it is MODE_ALLOWED, so MODE_IGNORED, for example, returns false.
        return if (mode == AppOpsManager.MODE_DEFAULT) {
            context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS) ==
                    PackageManager.PERMISSION_GRANTED
        } else mode == AppOpsManager.MODE_ALLOWED
    }

    fun events(context: Context, from: Long, to: Long): List<Ev> {
        val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val out = ArrayList<Ev>()
        // A null query result yields an empty list.
        val evs = usm.queryEvents(from, to) ?: return out
        // One Event object is reused and overwritten by each getNextEvent, so only the copied
        // fields end up in out.
        val e = UsageEvents.Event()
        while (evs.hasNextEvent()) {
            evs.getNextEvent(e)
            // Only these event types are kept. Every other type maps to null and is skipped by
            // continue. Startup and shutdown both become BOOT.
            val kind = when (e.eventType) {
                UsageEvents.Event.ACTIVITY_RESUMED -> Kind.RESUMED
                UsageEvents.Event.ACTIVITY_PAUSED -> Kind.PAUSED
                UsageEvents.Event.ACTIVITY_STOPPED -> Kind.STOPPED
                UsageEvents.Event.SCREEN_INTERACTIVE -> Kind.SCREEN_ON
                UsageEvents.Event.SCREEN_NON_INTERACTIVE -> Kind.SCREEN_OFF
                UsageEvents.Event.KEYGUARD_HIDDEN -> Kind.UNLOCKED
                UsageEvents.Event.DEVICE_STARTUP,
                UsageEvents.Event.DEVICE_SHUTDOWN -> Kind.BOOT
                else -> null
            } ?: continue
            // A missing package or class name becomes an empty string rather than null.
            out.add(Ev(e.timeStamp, kind, e.packageName ?: "", e.className ?: ""))
        }
        return out
    }

    // one window per day going back from today in zone; today's window ends at now
    fun dayBounds(
        count: Int,
        now: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault()
    ): List<Pair<Long, Long>> {
        // today comes from the zone's clock, not from now, so now only trims the newest window.
        val today = LocalDate.now(zone)
        return (0 until count).map { i ->
            val start = today.minusDays(i.toLong()).atStartOfDay(zone).toInstant().toEpochMilli()
            val end = today.minusDays(i.toLong() - 1).atStartOfDay(zone).toInstant().toEpochMilli()
            start to minOf(end, now)
        }
    }

    // packages never counted as tools: this app, system, home launchers, settings, keyboards
    fun excluded(context: Context): Set<String> {
        val pm = context.packageManager
        val out = HashSet<String>()
        // These fixed package names are always excluded. The queries below add the home, settings
        // and keyboard apps this device actually has.
        out.add(context.packageName)
        out.add("android")
        out.add("com.android.systemui")
        out.add("com.android.settings")
        out.add("com.android.intentresolver")
        out.add("com.android.permissioncontroller")
        out.add("com.google.android.permissioncontroller")
        out.add("com.android.packageinstaller")
        out.add("com.google.android.packageinstaller")
        out.add("com.android.launcher3")
        // Each lookup is wrapped separately and its errors are discarded, so a failure in one
        // keeps the results already added.
        try{ for(ri in pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),0)) out.add(ri.activityInfo.packageName) }catch(e:Throwable){}
        try{ for(ri in pm.queryIntentActivities(Intent("android.settings.SETTINGS"),0)) out.add(ri.activityInfo.packageName) }catch(e:Throwable){}
        try{ val imm=context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            for(im in imm.inputMethodList) out.add(im.packageName) }catch(e:Throwable){}
        return out
    }

    // packages with a launcher entry, without this app
    fun launchable(context: Context): List<String> =
        try {
            // distinct() is needed because one app can expose several launcher activities.
            context.packageManager.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0
            ).map { it.activityInfo.packageName }.distinct().filter { it != context.packageName }
        } catch (t: Throwable) { emptyList() }

    fun name(context: Context, pkg: String): String {
        // A cached name is returned without calling the package manager.
        names[pkg]?.let { return it }
        val label = runCatching {
            context.packageManager
                .getApplicationLabel(context.packageManager.getApplicationInfo(pkg, 0))
                .toString()
        }.getOrNull()
        // The label is lowercased. If the lookup fails, for example for an uninstalled package,
        // the last dotted segment is used, so a.b.notes becomes notes.
        val result = label?.lowercase() ?: pkg.substringAfterLast('.')
        names[pkg] = result
        return result
    }

    // cached app category from the package manager, CATEGORY_UNDEFINED if unknown
    fun category(context: Context, pkg: String): Int {
        // A cached category is returned without calling the package manager.
        categories[pkg]?.let { return it }
        val cat = runCatching {
            context.packageManager.getApplicationInfo(pkg, 0).category
        }.getOrDefault(ApplicationInfo.CATEGORY_UNDEFINED)
        categories[pkg] = cat
        return cat
    }
}
