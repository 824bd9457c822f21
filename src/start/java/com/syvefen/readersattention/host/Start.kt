/*
 * The start: opens MainActivity under Robolectric as a person opens the app, prints the screen,
 * then reads commands from the file given as the first argument, or from the terminal, and prints
 * the screen after each. `help` lists them. It plays the device's part and no more.
 */
package com.syvefen.readersattention.host

import android.accessibilityservice.AccessibilityService
import android.content.pm.ApplicationInfo
import com.syvefen.readersattention.Words
import com.syvefen.readersattention.data.Kind
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.LocalDateTime

/**
 * command returns this for help, and it is printed instead of the screen. Nothing ties it to the
 * when in command, so a new or renamed command must be changed in both places.
 */
private const val HELP = """commands:
  tap TEXT                        tap the topmost text that is TEXT (or contains it)
  type TEXT                       type into the focused field and press done
  back                            the back button
  shot FILE.png                   save a screenshot
  screen                          print the screen again
  usage on|off                    grant or withdraw usage access (in the system's settings, then back)
  notifications on|off            grant or withdraw notification access for batching
  accessibility on|off            turn the pause service on or off
  event [-DAYS] HH:MM KIND PKG [CLASS]
                                  log a usage event today, or DAYS days before; KIND is one of
                                  resumed paused stopped screen_on screen_off unlocked boot
  install PKG CATEGORY LABEL      install a launchable app; CATEGORY: game video social audio
                                  image news maps productivity none
  leave                           leave the app and come back (pause and resume)
  settings                        reopen the app with open_settings=true
  widget                          place the home-screen widget and print its two lines
  notify PKG HH:MM [CATEGORY] [ongoing]
                                  at that time of day, PKG posts a notification; it reaches
                                  BatchService only while notification access is on
  front PKG                       PKG comes to the front (its usage event, and its window change,
                                  which reaches WatchService only while the pause service is on)
  wait MINUTES                    let minutes pass
  quit"""

/**
 * These are the words install accepts for CATEGORY. When a word is not here, command reads it as a
 * raw ApplicationInfo category number.
 */
private val categories = mapOf("game" to ApplicationInfo.CATEGORY_GAME, "video" to ApplicationInfo.CATEGORY_VIDEO,
    "social" to ApplicationInfo.CATEGORY_SOCIAL, "audio" to ApplicationInfo.CATEGORY_AUDIO,
    "image" to ApplicationInfo.CATEGORY_IMAGE, "news" to ApplicationInfo.CATEGORY_NEWS,
    "maps" to ApplicationInfo.CATEGORY_MAPS, "productivity" to ApplicationInfo.CATEGORY_PRODUCTIVITY,
    "none" to ApplicationInfo.CATEGORY_UNDEFINED)

/**
 * It runs as a JUnit test so that Robolectric builds the Android environment. SnoozeRecorder must
 * be registered here for Device.post to read snoozes, and native graphics let shot draw real
 * pixels.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SnoozeRecorder::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun run() {
        val d = Device()
        // The Device constructor has just set the clock to 12:00 and withdrawn usage access, which
        // this line reports. take(16) keeps the date, hours and minutes of the ISO text, and the T
        // becomes a space.
        println("the device's clock stands at ${LocalDateTime.now().toString().take(16).replace('T', ' ')}; usage access is off")
        d.launch()
        print(d)
        // main sets this property to a path or to an empty string, and takeIf turns the empty
        // string into null. Under plain JUnit, without main, the property is absent, so input also
        // comes from the terminal.
        val file = System.getProperty("start.commands")?.takeIf { it.isNotEmpty() }
        val input = if (file != null) File(file).bufferedReader() else System.`in`.bufferedReader()
        while (true) {
            if (file == null) print("> ")
            // End of input gives null and ends the loop, as quit does.
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty() || line.startsWith("#")) continue
            // Commands read from a file are echoed here, while the terminal shows a prompt
            // instead, so the transcript shows which command each printed screen follows.
            if (file != null) println("> $line")
            if (line == "quit") break
            try {
                // A command that returns text has that text printed; one that returns null has the
                // screen printed.
                command(d, line)?.let(::println) ?: print(d)
            } catch (e: Exception) {
                // Errors raised by Device, a bad number or a missing argument (an index out of
                // bounds) are printed, and the loop goes on to the next line.
                println("! ${e.message ?: e}")
            }
        }
    }

    /** How many of WatchService's global actions have been printed. */
    private var actionsSeen = 0

    private fun print(d: Device) {
        d.startedElsewhere()?.let { println("(the app opened the system screen $it)") }
        // Global actions pile up in the service from one command to the next. actionsSeen skips
        // those already printed, so with three recorded and two seen, only the third is shown.
        d.globalActions().drop(actionsSeen).forEach {
            println(if (it == AccessibilityService.GLOBAL_ACTION_HOME) "(the system went home)" else "(the system performed global action $it)")
        }
        actionsSeen = d.globalActions().size
        d.screen().forEach { println("  $it") }
    }

    /** Carries out one command; returns what to print instead of the screen, if anything. */
    private fun command(d: Device, line: String): String? {
        // For tap Open settings, word is tap and rest is Open settings, which tap and type use
        // whole. args splits rest on whitespace, and rest is empty when the line has no space.
        val word = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "")
        val args = rest.split(Regex("\\s+")).filter { it.isNotEmpty() }
        fun on() = when (args.firstOrNull()) { "on" -> true; "off" -> false; else -> error("say on or off") }
        // time("9:05") gives 9 to 5. A value with no colon fails when the destructuring asks for
        // the second part.
        fun time(s: String) = s.split(':').map { it.toInt() }.let { (h, m) -> h to m }
        when (word) {
            "help" -> return HELP
            "screen" -> {}
            "tap" -> d.tap(rest)
            "type" -> d.type(rest)
            "back" -> d.back()
            "shot" -> { d.screenshot(File(rest)); return "saved $rest" }
            "usage" -> { d.usage(on()); d.leaveAndReturn() }
            "notifications" -> { d.notificationAccess(on()); d.leaveAndReturn() }
            "accessibility" -> { d.accessibility(on()); d.leaveAndReturn() }
            "event" -> {
                // DAYS is optional and leads with a minus: event -2 08:30 resumed org.a gives days
                // 2 and a = [08:30, resumed, org.a]. Kind.valueOf throws on an unknown kind.
                val days = args[0].takeIf { it.startsWith("-") }?.drop(1)?.toInt()
                val a = if (days != null) args.drop(1) else args
                val (h, m) = time(a[0])
                // The default class matches the launcher activity that Device.install registers.
                d.event(days ?: 0, h, m, Kind.valueOf(a[1].uppercase()), a[2], a.getOrElse(3) { "${a[2]}.Main" })
                return "logged"
            }
            "install" -> {
                // The label is every word after the category, joined by single spaces, so install
                // org.a game My Game gives the label My Game.
                d.install(args[0], args.drop(2).joinToString(" "),
                    categories[args[1]] ?: args[1].toIntOrNull() ?: error("unknown category ${args[1]}"))
                return "installed ${args[0]}"
            }
            "leave" -> d.leaveAndReturn()
            "settings" -> d.openSettings()
            "widget" -> return d.placeWidget().let { (a, b) -> "widget:\n  $a\n  $b" }
            "notify" -> {
                val (h, m) = time(args[1])
                // The clock moves to that time of day before the post, so BatchService judges the
                // notification at that time. The clock stays there for later commands.
                d.clock(h, m)
                // The third word is the category unless it is ongoing, and ongoing counts wherever
                // it stands: notify org.a 10:00 ongoing posts an ongoing notification with no
                // category.
                val held = d.post(args[0], args.getOrNull(2)?.takeIf { it != "ongoing" }, "ongoing" in args)
                return if (held == null) "the notification came through; BatchService did not hear it (no notification access)"
                else if (held == 0L) "BatchService let it through"
                else "BatchService held it for ${Words.duration(held, com.syvefen.readersattention.AndroidRes(d.app))}"
            }
            "front" -> d.front(rest)
            "wait" -> d.wait(rest.toDouble())
            else -> return "unknown command; try help"
        }
        // Returning null makes run print the screen after the command.
        return null
    }
}

/** Runs Start in this process, with the commands file given, if any. */
fun main(args: Array<String>) {
    // JUnitCore passes no arguments to the test, so the path travels as a system property; an
    // empty string means the terminal.
    System.setProperty("start.commands", args.firstOrNull() ?: "")
    val result = JUnitCore().run(Start::class.java)
    result.failures.forEach { println(it.trace) }
    // The exit status is 0 only when run finished without a failure; any failure's trace is
    // printed above.
    System.exit(if (result.wasSuccessful()) 0 else 1)
}
