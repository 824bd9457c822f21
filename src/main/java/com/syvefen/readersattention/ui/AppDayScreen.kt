/*
 * Shows one app's usage for the first day returned by rememberDays. It finds the app by package
 * among that day's reflex and tool entries, then shows a summary header and one row per session.
 * Each row is labelled with the answer matched to that session. The back gesture and the title's
 * back button both pop the nav stack.
 */
package com.syvefen.readersattention.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readersattention.App
import com.syvefen.readersattention.R
import com.syvefen.readersattention.Words
import com.syvefen.readersattention.data.Usage

@Composable
fun AppDayScreen(nav: Nav, app: App, pkg: String) {
    val ctx = LocalContext.current
    val res = rememberRes()
    val t = LocalTypo.current
    val days = rememberDays(app)
    // While days is null, the scroll area stays empty.
    val all = days?.firstOrNull()
    // This is null when the package has no entry that day, and the header then shows no_openings.
    val day = all?.let { d -> (d.reflex + d.tools).find { it.pkg == pkg } }
    // Keyed on all, so stored answers are re-read only when the day changes.
    val answers = remember(all) {
        all?.let { app.prefs.answers(it.start, it.end).filter { a -> a.pkg == pkg } } ?: emptyList()
    }
    // These are saved answer texts in Words.answerIds order, and an answer's index selects from
    // them.
    val saved = Words.answerIds.map { stringResource(it) }
    // Remembering the lambda gives BackHandler and ScreenTitle the same instance across
    // recompositions.
    val back = remember(nav) { { nav.pop() } }
    BackHandler(onBack = back)
    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(Usage.name(ctx, pkg), onBack = back)
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                all?.let {
                    val head = if (day == null) stringResource(R.string.no_openings)
                    else stringResource(R.string.pair, stringResource(R.string.today), Words.appLine(day, res))
                    Small(head, Modifier.padding(horizontal = rowPadH).padding(top = 14.dp, bottom = 6.dp), maxLines = 2)
                    // The first matching answer wins. For a session from 100000 to 400000, answers
                    // at 95000 through 220000 qualify.
                    day?.sessions?.forEach { s ->
                        // An answer belongs to a session if given from 5 s before its start
                        // up to its end, but no later than 2 min after the start.
                        val a = answers.firstOrNull { a ->
                            a.t >= s.start - 5_000 && a.t <= minOf(s.end, s.start + 120_000)
                        }
                        // Custom text is preferred, and an out-of-range index yields no text.
                        val text = a?.let { it.text ?: saved.getOrNull(it.index) }
                        ReadRow(Words.sessionLine(s, text, res), t.title)
                    }
                }
            }
            // Navigation-bar inset padding keeps the scroll area above the system bar.
            Box(Modifier.windowInsetsPadding(WindowInsets.navigationBars))
        }
    }
}
