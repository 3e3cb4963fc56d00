/*
 * Turns one ReportData snapshot into a parent-facing safety report and renders it. runAnalysis
 * reduces screen time, SOS, geofence-exit and blocked-site counts to three finding lists, a 0–100
 * score, a label and colour band, and a verdict paragraph. It is a plain function, so it cannot
 * read composition locals; DynamicReportScreen reads the theme colours and passes them in. The
 * screen remembers the result per data value and lays it out in a LazyColumn as score header, KPI
 * row, verdict and findings.
 */
package com.calvara.parentapp.ui.screens.reports

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvara.designsystem.components.CalvaRaScreenTopBar
import com.calvara.designsystem.theme.CalvaRa
import com.calvara.designsystem.theme.CalvaRaSemanticColors

// ── Analysis engine ───────────────────────────────────────────────────────────

fun runAnalysis(data: ReportData, s: CalvaRaSemanticColors, errorColor: Color): AnalysisResult {
    // Each check below appends to these lists in order, and FindingsCard shows them in that same
    // order.
    val positives = mutableListOf<String>()
    val risks     = mutableListOf<String>()
    val actions   = mutableListOf<String>()

    // Screen time check
    val avgMs = data.totalScreenTimeMs / maxOf(1, data.periodDays)
    // avgMs divides the period total by at least 1, so a periodDays of 0 or less does not divide
    // by zero; for example, 14 h over 7 days gives 2 h per day. A dailyLimitMs of 0 or less counts
    // as no limit and goes to the else branch.
    if (data.dailyLimitMs > 0) {
        // For example, an average of 1.7 h against a 2 h limit gives 85%.
        val pct = avgMs.toFloat() / data.dailyLimitMs * 100
        when {
            // Over-limit is tested first, so the 80% branch covers averages above 80% up to
            // exactly 100%. An average equal to the limit gives 100% but is not greater than the
            // limit, so it gets the monitor action.
            avgMs > data.dailyLimitMs -> {
                risks.add("Screen time regularly exceeds the configured daily limit.")
                actions.add("Review the daily limit — consider adjusting it gradually rather than abruptly.")
            }
            // The near-cap case adds only an action: no positive and no risk.
            pct > 80f -> actions.add("Monitor closely — usage is trending toward the daily cap.")
            else -> positives.add("Screen time is comfortably within the daily limit.")
        }
    } else {
        // When no limit is set, only an average above 3 hours (10,800,000 ms) adds a finding.
        if (avgMs > 3 * 3_600_000L) actions.add("Consider enabling a daily screen time limit to build healthy habits.")
    }

    // SOS / Emergency
    if (data.sosCount == 0) positives.add("No SOS emergencies were reported — the child was safe.")
    else {
        // Any nonzero count is a risk. Together with the zero case above, every analysis gets
        // either this risk or the SOS positive.
        risks.add("${data.sosCount} SOS events — verify these were genuine emergencies.")
        actions.add("Review each SOS event in the Safety Log.")
    }

    // Geofence
    if (data.geofenceExits == 0) positives.add("The child remained within all configured Safe Zones.")
    else if (data.geofenceExits > 5) actions.add("Review geofence exit timestamps to ensure expected travel.")

    // Blocked sites
    if (data.blockedSites > 0) {
        // Any blocked attempt, even one, is recorded as a risk. Geofence exits from 1 to 5 add no
        // finding at all and only lower the score.
        risks.add("High number of blocked site attempts (${data.blockedSites}).")
        actions.add("Review the blocked sites log to identify patterns.")
    }

    // Score calculation
    var score = 100
    // Each deduction is capped: SOS costs 15 each up to 30, geofence exits 3 each up to 20, and
    // blocked sites 2 each up to 20. For example, 1 SOS, 4 exits and 3 blocks give 100 − 15 − 12 −
    // 6 = 67.
    score -= minOf(data.sosCount * 15, 30)
    score -= minOf(data.geofenceExits * 3, 20)
    score -= minOf(data.blockedSites * 2, 20)
    // This uses the same over-limit test as the screen time risk, so that finding and the 15-point
    // deduction always go together.
    if (data.dailyLimitMs > 0L && avgMs > data.dailyLimitMs) score -= 15
    // Keeps the score in 0..100. A negative count would turn its deduction into a bonus, so the
    // upper bound is needed too.
    score = maxOf(0, minOf(100, score))

    val label: String
    val color: Color
    // Bands are 90 and above, 70–89 (a fixed teal), 50–69, and below 50 (the passed error colour).
    // The worked 67 falls into Fair with the warning colour.
    when {
        score >= 90 -> { label = "Excellent"; color = s.success }
        score >= 70 -> { label = "Good";      color = Color(0xFF0D9488) }
        score >= 50 -> { label = "Fair";      color = s.warning }
        else        -> { label = "Needs Attention"; color = errorColor }
    }

    // The verdict thresholds match the label bands above, so label and paragraph always describe
    // the same range.
    val verdict = when {
        // A single SOS costs 15 points, so a score of 90 or more implies zero SOS events. That
        // keeps the "no emergency events" wording consistent; from 70 to 89 there may be up to two,
        // so that band says so only without SOS.
        score >= 90 -> "Overall, ${data.childName} had a safe and well-managed period. No emergency events occurred, device usage was within healthy boundaries, and all digital safety systems functioned as expected."
        score >= 70 -> "${data.childName}'s digital activity this period was broadly acceptable, though a few areas could use attention. ${if (data.sosCount == 0) "No critical safety events occurred. " else ""}Review the recommendations below to further improve digital habits."
        score >= 50 -> "This period raised some concerns worth discussing with your child. Screen time patterns or content access suggests some boundaries may need reinforcement."
        else        -> "This period showed several safety or usage concerns that require prompt attention. Review each flag below carefully."
    }

    // The lists go into the result as they were built; the composables only read them.
    return AnalysisResult(score, label, color, verdict, positives, risks, actions)
}

// ── Screen ────────────────────────────────────────────────────────────────────

@Composable
fun DynamicReportScreen(
    data: ReportData,
    onBackClick: () -> Unit
) {
    // Theme values are read here in composable scope because runAnalysis cannot read them itself.
    val s = CalvaRa.semantics
    val errorColor = MaterialTheme.colorScheme.error
    // Analysis reruns only when data changes by equality. s and errorColor are not keys, so a
    // theme change alone keeps the colours from the earlier run.
    val analysis = remember(data) { runAnalysis(data, s, errorColor) }

    Scaffold(
        topBar = {
            CalvaRaScreenTopBar(
                title = "Live Report: ${data.childName}",
                onBackClick = onBackClick
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Item order sets the on-screen order: score, KPIs, verdict, then findings.
            item { ScoreHeader(analysis) }
            item { KpiGrid(data, s) }
            item { VerdictCard(analysis, s) }
            // runAnalysis always adds either the SOS positive or the SOS risk, so for its results
            // this condition always holds.
            if (analysis.positives.isNotEmpty() || analysis.risks.isNotEmpty()) {
                item { FindingsCard(analysis, s) }
            }
        }
    }
}

// ── Composable: Score header ──────────────────────────────────────────────────

@Composable
private fun ScoreHeader(analysis: AnalysisResult) {
    // Shows the score inside a 100 dp ring and the label in a chip. Both use the band colour, and
    // the chip fills with that colour at 15% alpha.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Safety Score", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // The padding comes after the border, so the number sits inset from the ring rather
            // than under it.
            Box(
                modifier = Modifier
                    .size(100.dp)
                    .border(4.dp, analysis.color, CircleShape)
                    .padding(12.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "${analysis.score}",
                    color = analysis.color,
                    fontSize = 36.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
            Spacer(Modifier.height(8.dp))
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(analysis.color.copy(alpha = 0.15f))
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            ) {
                Text(analysis.label, color = analysis.color, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            }
        }
    }
}

// ── Composable: KPI grid ──────────────────────────────────────────────────────

@Composable
private fun KpiGrid(data: ReportData, s: CalvaRaSemanticColors) {
    // Three cards share the width equally. A zero count shows in the success colour; otherwise SOS
    // uses the theme error colour and the other two use warning.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Modifier.weight is available only inside RowScope, so it is built here and handed to
        // KpiCard.
        KpiCard(Modifier.weight(1f), "SOS Alerts",  "${data.sosCount}",      if (data.sosCount     == 0) s.success else MaterialTheme.colorScheme.error)
        KpiCard(Modifier.weight(1f), "Blocks",       "${data.blockedSites}",  if (data.blockedSites == 0) s.success else s.warning)
        KpiCard(Modifier.weight(1f), "Zone Exits",   "${data.geofenceExits}", if (data.geofenceExits == 0) s.success else s.warning)
    }
}

@Composable
private fun KpiCard(modifier: Modifier, label: String, value: String, color: Color) {
    // The caller's modifier carries the Row weight, so the card takes its width from it instead of
    // filling the row.
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Column(
            modifier = Modifier.padding(16.dp).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(value, color = color, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        }
    }
}

// ── Composable: Verdict card ──────────────────────────────────────────────────

@Composable
private fun VerdictCard(analysis: AnalysisResult, s: CalvaRaSemanticColors) {
    // Shows the verdict text from runAnalysis under a fixed heading on the subtle surface colour.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = s.surfaceSubtle)
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon is decorative, so its content description is null.
                Icon(Icons.Default.Insights, null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                Text("Overall Summary", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(8.dp))
            Text(analysis.verdict, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, lineHeight = 20.sp)
        }
    }
}

// ── Composable: Findings (risks + positives + actions) ───────────────────────

@Composable
private fun FindingsCard(analysis: AnalysisResult, s: CalvaRaSemanticColors) {
    // Positives come first under their own heading. Risks and actions follow under one shared
    // heading, risks before actions, each with its own icon.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(Modifier.padding(16.dp)) {
            if (analysis.positives.isNotEmpty()) {
                Text("What's going well", color = s.success, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Spacer(Modifier.height(8.dp))
                analysis.positives.forEach { item ->
                    Row(
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.padding(bottom = 6.dp)
                    ) {
                        Icon(Icons.Default.Check, null, tint = s.success, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(item, color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
                    }
                }
                // This spacer appears only when positives were shown, separating them from the
                // flags section.
                Spacer(Modifier.height(16.dp))
            }

            // The heading appears if either list has entries. An action-only result, such as the
            // near-cap case with no risks, still gets the error-coloured "Flags & Actions"
            // heading.
            if (analysis.risks.isNotEmpty() || analysis.actions.isNotEmpty()) {
                Text("Flags & Actions", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                Spacer(Modifier.height(8.dp))
                analysis.risks.forEach { item ->
                    Row(
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.padding(bottom = 6.dp)
                    ) {
                        Icon(Icons.Default.Warning, null, tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(item, color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
                    }
                }
                analysis.actions.forEach { item ->
                    Row(
                        verticalAlignment = Alignment.Top,
                        modifier = Modifier.padding(bottom = 6.dp)
                    ) {
                        // Actions use the info colour and an arrow to set them apart from risks.
                        Icon(Icons.Default.ArrowForward, null, tint = s.info, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(item, color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}
