/*
 * Builds two Compose screens: a setup page with a title, explanatory text and one tappable row
 * that passes the Android context to openUsageAccess, and a week page that lists one row per day
 * under an average line. WeekScreen reads its days from rememberDays(app) and sends both the
 * system back gesture and the title's back arrow to nav.pop, so either one returns to the previous
 * screen.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.syvefen.readersattention.App
import com.syvefen.readersattention.R
import com.syvefen.readersattention.Words
import com.syvefen.readersattention.data.Sessions
import java.time.LocalDate

@Composable
fun Setup() {
    // Captured during composition because the click lambda runs later, outside composable scope,
    // where LocalContext cannot be read.
    val context = LocalContext.current
    val t = LocalTypo.current
    Column {
        T(
            stringResource(R.string.setup_title),
            Modifier.padding(horizontal = rowPadH).padding(top = 22.dp, bottom = 8.dp),
            t.tile * 1.3f,
            align = TextAlign.Start,
        )
        Small(
            stringResource(R.string.setup_text),
            Modifier.padding(horizontal = rowPadH).padding(bottom = 16.dp),
            maxLines = 14,
            align = TextAlign.Start,
        )
        Rule()
        TextRow(
            stringResource(R.string.allow_usage),
            subtitle = stringResource(R.string.allow_usage_hint),
            titleStyle = t.title,
            onClick = { openUsageAccess(context) },
        )
        Rule()
    }
}

@Composable
fun WeekScreen(nav: Nav, app: App) {
    val res = rememberRes()
    val t = LocalTypo.current
    val week = rememberDays(app)
    BackHandler(onBack = nav::pop)
    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(stringResource(R.string.week), onBack = nav::pop)
            // weight(1f) gives the scrolling list all the height left after the title and the
            // bottom inset box, so the inset box stays below the list.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                // Hafta ortalaması ilk günü hariç tutar.
                week?.let { days ->
                    val weekAvg = Sessions.average(days.drop(1))
                    // A null result from Words.weekAverage falls back to the week_none text, so
                    // the line is never left empty.
                    val avgLine = Words.weekAverage(weekAvg, res)
                        ?: stringResource(R.string.week_none)
                    Small(
                        text = avgLine,
                        modifier = Modifier
                            .padding(horizontal = rowPadH)
                            .padding(top = 14.dp, bottom = 6.dp),
                        maxLines = 2,
                    )
                    // Read once per composition so every row compares against the same date.
                    val today = LocalDate.now()
                    for (day in days) {
                        ReadRow(Words.weekRow(day, today, res), t.title)
                    }
                }
            }
            // An empty box whose only size is the navigation bar inset, which keeps the last row
            // clear of the system bar.
            Box(
                Modifier.windowInsetsPadding(WindowInsets.navigationBars),
            )
        }
    }
}
