/*
 * Builds the settings page as one scrolling column of tappable rows, each showing a current value
 * with a label. Each row reads from the `s` snapshot collected from `app.prefs.settings` and, when
 * tapped, writes the next value back through `app.prefs` or `BatchService`. The page then redraws
 * with the new value once the settings state changes. Rows for permissions and system services are
 * computed again only when `app.version` changes. Other rows push further screens onto `nav` or
 * open system settings screens.
 */
package com.syvefen.readersattention.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.syvefen.readersattention.App
import com.syvefen.readersattention.R
import com.syvefen.readersattention.Words
import com.syvefen.readersattention.data.FontChoice
import com.syvefen.readersattention.data.TextSize
import com.syvefen.readersattention.data.Usage
import com.syvefen.readersattention.service.BatchService
import com.syvefen.readersattention.service.WatchService

/** The settings page. */
@Composable
fun SettingsScreen(nav: Nav, app: App) {
    val context = LocalContext.current
    // The resources, for the theme name.
    val res = rememberRes()
    // Every row below reads from this snapshot, so a row only shows a new value after the settings
    // state emits it.
    val s by app.prefs.settings.collectAsState()
    // Read here too, so the permission rows refresh when the user returns from
    // a system settings screen. Keyed on the version only.
    val version by app.version.collectAsState()
    val typo = LocalTypo.current
    // `remember(version)` caches the result, so `Usage.allowed` runs again only when the version
    // changes, not on every recomposition.
    val usage = remember(version) { Usage.allowed(context) }
    val watch = remember(version) { WatchService.enabled(context) }

    BackHandler { nav.pop() }

    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(stringResource(R.string.settings), onBack = { nav.pop() })

            // `weight(1f)` gives the scrolling part all the height left over after the title. This
            // keeps the trailing inset box at the bottom of the page rather than inside the
            // scroll.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                VSpace(10.dp)

                // Cycles through the pause levels.
                TextRow(
                    pauseName(s.pauseLevel),
                    describe = stringResource(R.string.pause_title),
                ) { app.prefs.setPauseLevel(nextPause(s.pauseLevel)) }
                Small(
                    stringResource(R.string.pause_hint),
                    Modifier.padding(horizontal = rowPadH).padding(bottom = 10.dp),
                    maxLines = 10
                )

                TextRow(
                    if (s.wordMinutes == 0) stringResource(R.string.off)
                    else stringResource(R.string.word_after, s.wordMinutes),
                    describe = stringResource(R.string.word_title)
                ) {
                    // Cycles 0 → 10 → 15 → 20 → 30 → 0, where 0 is shown as off. Any stored value
                    // outside this list, such as 25, falls to `else` and turns the feature off.
                    app.prefs.setWordMinutes(when (s.wordMinutes) {
                        0 -> 10; 10 -> 15; 15 -> 20; 20 -> 30; else -> 0
                    })
                }
                Small(
                    stringResource(R.string.word_hint),
                    Modifier.padding(horizontal = rowPadH).padding(bottom = 10.dp),
                    maxLines = 6
                )
                TextRow(
                    Words.minutesWord(s.eveningMinutes),
                    describe = stringResource(R.string.evening_title)
                ) {
                    // Steps by 60 through 1200, 1260, 1320, 1380 and then 0. Any other value,
                    // including 0, starts the cycle again at 1200. So a stored 0 is followed by
                    // 1200.
                    app.prefs.setEveningMinutes(when (s.eveningMinutes) {
                        1200 -> 1260; 1260 -> 1320; 1320 -> 1380; 1380 -> 0; else -> 1200
                    })
                }
                Small(
                    stringResource(R.string.evening_hint),
                    Modifier.padding(horizontal = rowPadH).padding(bottom = 10.dp),
                    maxLines = 6
                )

                Rule(Modifier.padding(vertical = 8.dp))

                // Batched delivery. Turning it on without notification access
                // first opens that system screen.
                val batch = remember(version) { BatchService.enabled(context) }
                TextRow(
                    stringResource(if (s.batching) R.string.on else R.string.off),
                    describe = stringResource(R.string.batch_title),
                ) {
                    // The system access screen opens only when batching is being turned on and
                    // access is missing. The toggle is written on the next line either way, so
                    // batching is stored as on even if access is not yet granted.
                    if (!s.batching && !batch) openNotificationAccess(context)
                    BatchService.set(context, !s.batching)
                }
                Small(
                    stringResource(R.string.batch_hint),
                    Modifier.padding(horizontal = rowPadH).padding(bottom = 10.dp),
                    maxLines = 12
                )

                TextRow(
                    s.slots.joinToString(" \u00B7 ") { Words.minutesWord(it) },
                    describe = stringResource(R.string.slots_title)
                ) { nav.push(Screen.Slots) }

                // Stored entries are mapped through `Usage.name` and sorted by that display name,
                // so the order shown does not follow the stored order.
                TextRow(
                    if (s.delivered.isEmpty()) stringResource(R.string.none)
                    else s.delivered.map { Usage.name(context, it) }.sorted()
                        .joinToString(" \u00B7 "),
                    describe = stringResource(R.string.delivered_title)
                ) { nav.push(Screen.Delivered) }

                // This shows the same cached `batch` value used by the batching toggle, so both
                // rows change together after the version changes.
                TextRow(
                    stringResource(if (batch) R.string.granted else R.string.not_granted),
                    describe = stringResource(R.string.notif_access)
                ) { openNotificationAccess(context) }
                Small(
                    stringResource(R.string.notif_access_hint),
                    Modifier.padding(horizontal = rowPadH).padding(bottom = 10.dp),
                    maxLines = 8
                )

                Rule(Modifier.padding(vertical = 8.dp))

                // Tapping either of these rows only opens a system screen. The label changes once
                // `version` changes and the cached checks run again.
                TextRow(
                    stringResource(if (usage) R.string.granted else R.string.not_granted),
                    describe = stringResource(R.string.usage_access)
                ) { openUsageAccess(context) }
                TextRow(
                    stringResource(if (watch) R.string.on else R.string.off),
                    describe = stringResource(R.string.accessibility)
                ) { openAccessibility(context) }
                Small(
                    stringResource(R.string.accessibility_hint),
                    Modifier.padding(horizontal = rowPadH).padding(bottom = 10.dp),
                    maxLines = 6
                )

                Rule(Modifier.padding(vertical = 8.dp))

                // Picking the next theme is left to `app.prefs.nextTheme`. The label is resolved
                // through `res` rather than `stringResource`.
                TextRow(
                    Words.themeName(s.theme, res),
                    describe = stringResource(R.string.colours)
                ) { app.prefs.nextTheme() }

                TextRow(
                    when (s.textSize) {
                        // This `when` is used as a value, so it has to cover every `TextSize`
                        // constant. Adding a size means updating both this `when` and the cycle
                        // below, or the code will not compile.
                        TextSize.SMALL -> stringResource(R.string.size_small)
                        TextSize.MEDIUM -> stringResource(R.string.size_medium)
                        TextSize.LARGE -> stringResource(R.string.size_large)
                    },
                    describe = stringResource(R.string.text_size)
                ) {
                    // Cycles SMALL → MEDIUM → LARGE → SMALL.
                    app.prefs.setTextSize(when (s.textSize) {
                        TextSize.SMALL -> TextSize.MEDIUM
                        TextSize.MEDIUM -> TextSize.LARGE
                        TextSize.LARGE -> TextSize.SMALL
                    })
                }

                TextRow(
                    when (s.font) {
                        FontChoice.SANS -> stringResource(R.string.font_sans)
                        FontChoice.SERIF -> stringResource(R.string.font_serif)
                        FontChoice.MONO -> stringResource(R.string.font_mono)
                    },
                    describe = stringResource(R.string.font)
                ) {
                    // Cycles SANS → SERIF → MONO → SANS. Like the size rows, this and the label
                    // `when` above must both list every `FontChoice` constant.
                    app.prefs.setFont(when (s.font) {
                        FontChoice.SANS -> FontChoice.SERIF
                        FontChoice.SERIF -> FontChoice.MONO
                        FontChoice.MONO -> FontChoice.SANS
                    })
                }

                TextRow(
                    stringResource(if (s.haptics) R.string.on else R.string.off),
                    describe = stringResource(R.string.haptics)
                ) { app.prefs.setHaptics(!s.haptics) }

                Rule(Modifier.padding(vertical = 8.dp))

                TextRow(
                    stringResource(R.string.app_name),
                    describe = stringResource(R.string.about)
                ) { }
                TextRow(
                    stringResource(R.string.credits)
                ) { }
            }

            // Held clear of the system navigation bar.
            Box(Modifier.windowInsetsPadding(WindowInsets.navigationBars))
        }
    }
}
