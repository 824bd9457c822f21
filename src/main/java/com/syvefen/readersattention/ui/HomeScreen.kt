/*
 * Renders the home screen from the app's settings and version flows and the most recent recorded
 * day. While usage access is not allowed it shows only the setup prompt. Otherwise it shows the
 * day's reflex summary, any armed batch line, the generated sentences, the reflex apps, a
 * collapsible tools list and, while no pause is set, a nudge toward settings. Taps only set local
 * state (menu, appMenu, toolsOpen), which opens the overlay menus drawn after the main column.
 * Menu actions write preferences or push screens onto nav.
 */
package com.syvefen.readersattention.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readersattention.App
import com.syvefen.readersattention.R
import com.syvefen.readersattention.Words
import com.syvefen.readersattention.data.AppDay
import com.syvefen.readersattention.data.PAUSE_BREATH
import com.syvefen.readersattention.data.PAUSE_FIRM
import com.syvefen.readersattention.data.PAUSE_LIGHT
import com.syvefen.readersattention.data.PAUSE_OFF
import com.syvefen.readersattention.data.Palettes
import com.syvefen.readersattention.data.Usage
import com.syvefen.readersattention.service.BatchService

// ── Home ────────────────────────────────────────────────────────────────────

@Composable
fun HomeScreen(nav: Nav, app: App) {
    val ctx = LocalContext.current
    val typo = LocalTypo.current
    val tick = rememberTick()
    val res = rememberRes()
    val s by app.prefs.settings.collectAsState()
    val version by app.version.collectAsState()
    // Usage access is checked again only when version changes, so a permission granted elsewhere
    // appears once version moves on.
    val allowed = remember(version) { Usage.allowed(ctx) }
    // Takes the first day from rememberDays; it is null when that result is null or empty, and
    // then only the title and menu are shown.
    val day = rememberDays(app)?.firstOrNull()
    var menu by remember { mutableStateOf(false) }
    // Holds the app whose action menu is open; setting it back to null closes the menu.
    var appMenu by remember { mutableStateOf<AppDay?>(null) }
    var toolsOpen by remember { mutableStateOf(false) }

    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(stringResource(R.string.app_title), right = "⋯",
                onRight = { menu = true })
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                // The setup prompt replaces all day content, even when a day exists.
                if (!allowed) Setup()
                else if (day != null) {
                    Column(Modifier.fillMaxWidth()
                        .padding(horizontal = rowPadH, vertical = 0.dp)
                        .padding(top = 22.dp, bottom = 12.dp)
                    ) {
                        Small(stringResource(R.string.reflex), maxLines = 1)
                        // The reflex line is drawn at 1.3 times the tile size, so a 20 sp tile
                        // gives 26 sp.
                        T(Words.reflexLine(day, res), size = typo.tile * 1.3f, maxLines = 2)
                        Small(Words.screenLine(day, res), Modifier.padding(top = 4.dp), maxLines = 2)

                        // An armed batch: the promise that next piece arrives here too
                        val batch = s.let { cfg ->
                            remember(version, cfg.batching, cfg.slots) {
                                // Keyed on version, batching and slots, so other settings changes
                                // reuse the cached line instead of asking BatchService again.
                                BatchService.nextLine(ctx, cfg)
                            }
                        }
                        // When nextLine returns null, no batch line is drawn.
                        batch?.let { Small(it, Modifier.padding(top = 4.dp), maxLines = 1) }
                    }

                    // Passed to Words.sentences so the sentences can turn package names into app
                    // labels.
                    val nameOf = { pkg: String -> Usage.name(ctx, pkg) }
                    val sentences = Words.sentences(day, res, nameOf, s.eveningMinutes)
                    for (line in sentences)
                        T(line, Modifier.padding(horizontal = rowPadH, vertical = 8.dp),
                            typo.title, maxLines = 4)
                    // One gap where the facts begin…
                    if (sentences.isNotEmpty()) VSpace(8.dp)

                    Rule()
                    // The reflex list: what this day actually held
                    if (day.reflex.isEmpty())
                        Small(stringResource(R.string.no_reflex),
                            Modifier.padding(horizontal = rowPadH, vertical = 14.dp), maxLines = 3)
                    for (a in day.reflex)
                        TextRow(Usage.name(ctx, a.pkg), subtitle = Words.appLine(a, res),
                            onClick = { tick(); appMenu = a })
                    Rule()
                    // The tools: what was used on purpose this day
                    TextRow(stringResource(R.string.tools), subtitle = Words.toolsLine(day, res),
                        onClick = { tick(); toolsOpen = !toolsOpen })
                    // The tools list starts collapsed on each new composition of this screen, and
                    // the tools row toggles it.
                    if (toolsOpen) {
                        for (a in day.tools)
                            TextRow(Usage.name(ctx, a.pkg), subtitle = Words.appLine(a, res),
                                titleStyle = typo.title, onClick = { tick(); appMenu = a })
                        // The empty message follows the loop, so it shows only when the day has no
                        // tools.
                        if (day.tools.isEmpty())
                            Small(stringResource(R.string.no_tools),
                                Modifier.padding(horizontal = rowPadH, vertical = 10.dp), maxLines = 3)
                    }
                    // Nudge toward the settings while no pause is set
                    if (!s.anyPause) {
                        Rule()
                        T(stringResource(R.string.nudge),
                            Modifier.fillMaxWidth().tileCard()
                                .noRippleClickable { nav.push(Screen.Settings) }
                                .padding(
                                    horizontal = if (LocalColors.current.tiles) rowPadH - tileGap else rowPadH,
                                    vertical = 14.dp),
                            typo.title, maxLines = 4)
                    }
                    VSpace(12.dp)
                }
            }
            // Pads by the navigation bar inset so the last rows are not hidden behind it.
            Box(Modifier.windowInsetsPadding(WindowInsets.navigationBars))
        }
        // Week is a main item; the extras hold theme and settings, and the theme entry is labelled
        // with the palette that Palettes.next gives for the current theme.
        if (menu) TextMenu(title = null, items = listOf(
            MenuItem(stringResource(R.string.week)) { nav.push(Screen.Week) },
        ), extras = listOf(
            MenuItem(Words.themeName(Palettes.next(s.theme), res)) { app.prefs.nextTheme() },
            MenuItem(stringResource(R.string.settings)) { nav.push(Screen.Settings) },
        ), onDismiss = { menu = false })
        appMenu?.let { a ->
            val isReflex = day?.reflex?.any { it.pkg == a.pkg } == true
            // A null level means no pause level of its own is stored for this app.
            val level = s.pauseLevels[a.pkg]
            // listOfNotNull drops the pause entry for tool apps. For reflex apps the level cycles
            // null → 0 → 1 → 2 → 3 → null, so tapping at 3 falls to else and clears it.
            TextMenu(title = Usage.name(ctx, a.pkg), items = listOfNotNull(
                MenuItem(stringResource(if (isReflex) R.string.count_tool else R.string.count_reflex)) {
                    // Flips the app between reflex and tool.
                    app.prefs.setReflex(a.pkg, !isReflex)
                },
                MenuItem(stringResource(R.string.see_day)) { nav.push(Screen.AppDay(a.pkg)) },
                // Reflex apps get a pause level that cycles through the steps and back to none
                if (isReflex) MenuItem(
                    if (level == null) stringResource(R.string.pause_as_all) else pauseName(level),
                    sub = stringResource(R.string.pause_this_app),
                ) { app.prefs.setPauseFor(a.pkg,
                    when (level) {
                        null -> PAUSE_OFF; PAUSE_OFF -> PAUSE_LIGHT; PAUSE_LIGHT -> PAUSE_FIRM
                        PAUSE_FIRM -> PAUSE_BREATH; else -> null
                    }) } else null,
            ), onDismiss = { appMenu = null })
        }
    }
}
