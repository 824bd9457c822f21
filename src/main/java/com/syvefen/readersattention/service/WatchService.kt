/*
 * The accessibility service behind the pause. When a reflex app comes to the front and its pause
 * level is not off, a pause covers it as an accessibility overlay, drawn with the app's own
 * components in the reader's theme; the answer given is stored with Prefs.recordAnswer. With
 * Settings.wordMinutes above 0, a word shows after that many minutes with one reflex app in front.
 */
package com.syvefen.readersattention.service

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings.Secure
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.syvefen.readersattention.AndroidRes
import com.syvefen.readersattention.App
import com.syvefen.readersattention.R
import com.syvefen.readersattention.Words
import com.syvefen.readersattention.data.PAUSE_BREATH
import com.syvefen.readersattention.data.PAUSE_FIRM
import com.syvefen.readersattention.data.PAUSE_OFF
import com.syvefen.readersattention.data.Usage
import com.syvefen.readersattention.ui.LocalColors
import com.syvefen.readersattention.ui.LocalTypo
import com.syvefen.readersattention.ui.Page
import com.syvefen.readersattention.ui.ReaderTheme
import com.syvefen.readersattention.ui.Rule
import com.syvefen.readersattention.ui.Small
import com.syvefen.readersattention.ui.T
import com.syvefen.readersattention.ui.TextRow
import com.syvefen.readersattention.ui.VSpace
import com.syvefen.readersattention.ui.rowPadH

/**
 * Accessibility callbacks and the main-looper handler run on the same thread, so front, overlay,
 * owner and word are only touched from one thread. show always closes first, so at most one
 * overlay is up.
 */
class WatchService : AccessibilityService() {
    private val app get() = applicationContext as App
    /**
     * Runs the breath steps and the word timer.
     */
    private val handler = Handler(Looper.getMainLooper())
    /** The package in front, as the last window-state change told. */
    private var front: String? = null
    /**
     * overlay and owner are set together in show and cleared together in close.
     */
    private var overlay: ComposeView? = null
    private var owner: OverlayOwner? = null
    /**
     * The word timer pending for the app in front, or null.
     */
    private var word: Runnable? = null

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        val pkg = event.packageName?.toString() ?: return
        // The pause's own window is no app coming to the front.
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED || pkg == front || pkg == packageName) return
        // front is updated before the reflex checks. Further window-state changes from the same
        // package, such as a new screen inside it, neither reopen the pause nor restart the timer.
        front = pkg
        // What was shown belongs to the app that was in front.
        word?.let(handler::removeCallbacks)
        // This runs before the checks, so moving to any other app removes the previous app's pause
        // or word.
        close(false)
        // Excluded packages and apps that are not reflex apps get neither a pause nor a word.
        if (pkg in Usage.excluded(this) || !app.prefs.isReflex(pkg, Usage.category(this, pkg))) return
        val s = app.prefs.settings.value
        val level = s.pauseFor(pkg)
        // With the level off, no pause is shown, but the word timer below is still set.
        if (level != PAUSE_OFF) show { Pause(pkg, level) }
        // For example, 15 minutes posts after 900_000 ms. The timer keeps the settings captured
        // now, so later changes do not touch a timer already running. If the pause is still open
        // when it fires, show replaces it.
        if (s.wordMinutes > 0) word = Runnable { show { Word(s.wordMinutes) } }
            .also { handler.postDelayed(it, s.wordMinutes * 60_000L) }
    }

    /**
     * There is no ongoing feedback to interrupt.
     */
    override fun onInterrupt() = Unit

    override fun onDestroy() {
        // Removes any overlay window before the service ends, so none stays attached.
        close(false)
        super.onDestroy()
    }

    /**
     * Because close runs first, a word replaces an open pause and a new pause replaces any open
     * overlay.
     */
    private fun show(content: @Composable () -> Unit) {
        close(false)
        // Each overlay gets a new owner, because close leaves the old owner destroyed.
        val o = OverlayOwner().also { owner = it }
        overlay = ComposeView(this).apply {
            // A ComposeView looks up these owners in its view tree. Outside an activity nothing
            // else provides them.
            setViewTreeLifecycleOwner(o)
            setViewTreeSavedStateRegistryOwner(o)
            setContent {
                // Settings are collected as state, so a theme change recolours an open overlay.
                val settings by app.prefs.settings.collectAsState()
                ReaderTheme(settings, content)
            }
        }
        (getSystemService(WINDOW_SERVICE) as WindowManager).addView(overlay, WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, 0, PixelFormat.OPAQUE))
    }

    /** Takes the overlay away; with [home], the app in front goes too. */
    private fun close(home: Boolean) {
        overlay?.let { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it) }
        // Ends the owner's lifecycle, so anything that observes it stops with the overlay.
        owner?.registry?.currentState = Lifecycle.State.DESTROYED
        overlay = null
        owner = null
        // Going home happens only after the overlay is gone.
        if (home) performGlobalAction(GLOBAL_ACTION_HOME)
    }

    @Composable
    private fun Pause(pkg: String, level: Int) {
        // One AndroidRes is kept for the life of this pause.
        val res = remember { AndroidRes(this) }
        val typo = LocalTypo.current
        // Three breaths of in, hold and out come first at the breath level.
        var step by remember { mutableStateOf(if (level == PAUSE_BREATH) 0 else BREATH_STEPS) }
        // Keyed on step: each step posts one increment 4 s later, so the nine steps take 36 s.
        // Disposal removes the pending increment, so closing during a breath leaves nothing
        // queued.
        DisposableEffect(step) {
            val next = Runnable { step++ }
            if (step < BREATH_STEPS) handler.postDelayed(next, 4_000L)
            onDispose { handler.removeCallbacks(next) }
        }
        var reason by remember { mutableStateOf("") }
        // Read once when the pause is composed. It is null without usage access or when the
        // package has no reflex entry today.
        val today = remember {
            if (!Usage.allowed(this)) null
            else App.events(this, 1).let { (events, bounds) -> App.days(this, events, bounds, app.prefs.settings.value) }
                .first().reflex.find { it.pkg == pkg }
        }
        // Records the answer with the current time and closes without going home.
        fun answer(index: Int, text: String?) {
            app.prefs.recordAnswer(pkg, System.currentTimeMillis(), index, text)
            close(false)
        }
        Page {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                VSpace(40.dp)
                T(Usage.name(this@WatchService, pkg), Modifier.padding(horizontal = rowPadH), typo.tile)
                today?.let { Small(res.s(R.string.pause_today, Words.appLine(it, res)), Modifier.padding(horizontal = rowPadH)) }
                VSpace(24.dp)
                if (step < BREATH_STEPS) {
                    // Breath number and phase come from step. For example, step 4 gives breath 4 /
                    // 3 + 1 = 2 of 3, and step % 3 = 1 gives the hold phase.
                    Small(res.s(R.string.breath_n, step / 3 + 1, BREATH_STEPS / 3), Modifier.padding(horizontal = rowPadH))
                    T(stringResource(listOf(R.string.breathe_in, R.string.breathe_hold, R.string.breathe_out)[step % 3]),
                        Modifier.padding(horizontal = rowPadH), typo.tile * 1.3f)
                } else {
                    val questions = res.a(R.array.what_for)
                    // The question is indexed by the day number modulo the array size, so it stays
                    // the same through each day.
                    T(questions[Math.floorMod(System.currentTimeMillis() / 86_400_000L, questions.size.toLong()).toInt()],
                        Modifier.padding(horizontal = rowPadH), typo.tile * 1.3f)
                    VSpace(12.dp)
                    // Firm takes a typed reason before anything else.
                    if (level != PAUSE_FIRM) Words.answerIds.forEachIndexed { i, id ->
                        TextRow(stringResource(id)) { answer(i, null) }
                    }
                    // At the firm level the hint asks for the reason first, because no fixed
                    // answers are offered.
                    Small(stringResource(if (level == PAUSE_FIRM) R.string.type_first else R.string.type_reason),
                        Modifier.padding(horizontal = rowPadH).padding(top = 12.dp))
                    BasicTextField(reason, { reason = it }, Modifier.fillMaxWidth().padding(horizontal = rowPadH, vertical = 8.dp),
                        textStyle = TextStyle(LocalColors.current.fg, typo.tile, fontFamily = typo.font),
                        singleLine = true, cursorBrush = SolidColor(LocalColors.current.fg))
                    // OK appears only once the reason has non-blank text. It is saved trimmed,
                    // with index -1, which no fixed answer uses.
                    if (reason.isNotBlank()) TextRow(stringResource(R.string.action_ok)) { answer(-1, reason.trim()) }
                    Rule()
                    // At the firm level there is no way on, so only a typed reason or not now
                    // closes the pause.
                    if (level != PAUSE_FIRM) TextRow(stringResource(R.string.go_on)) { close(false) }
                }
                // Offered at every level and even during the breaths. It closes and goes home
                // without recording any answer.
                TextRow(stringResource(R.string.not_now)) { close(true) }
            }
        }
    }

    /**
     * Shows only how long the app has been in front. Neither choice records anything.
     */
    @Composable
    private fun Word(minutes: Int) = Page {
        Column(Modifier.fillMaxSize()) {
            VSpace(40.dp)
            T(stringResource(R.string.minutes_in, minutes), Modifier.padding(horizontal = rowPadH), LocalTypo.current.tile * 1.3f)
            VSpace(24.dp)
            TextRow(stringResource(R.string.go_on)) { close(false) }
            TextRow(stringResource(R.string.not_now)) { close(true) }
        }
    }

    /** The lifecycle and saved state that a ComposeView outside an activity needs. */
    private class OverlayOwner : SavedStateRegistryOwner {
        /**
         * Kept visible so close can move it to DESTROYED.
         */
        val registry = LifecycleRegistry(this)
        private val saved = SavedStateRegistryController.create(this)
        override val lifecycle: Lifecycle get() = registry
        override val savedStateRegistry get() = saved.savedStateRegistry

        init {
            // The restore has to come while the lifecycle is still INITIALIZED, which is why it
            // runs before the state is set.
            saved.performRestore(null)
            // RESUMED from the start, so the composition runs as soon as the view is attached.
            registry.currentState = Lifecycle.State.RESUMED
        }
    }

    companion object {
        /**
         * Three breaths, each of in, hold and out.
         */
        private const val BREATH_STEPS = 9

        /** Whether this service is on in the system's accessibility settings. */
        fun enabled(context: Context): Boolean {
            val me = ComponentName(context, WatchService::class.java)
            // The setting is a colon-separated list of flattened component names. A null setting
            // becomes an empty list, and unparsable entries become null; in either case they never
            // match, so the result is false.
            return Secure.getString(context.contentResolver, Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
                .split(':').any { ComponentName.unflattenFromString(it) == me }
        }
    }
}
