/*
 * Tests the logic behind the control screens without UI. It covers runAnalysis scores and
 * findings, ReportRepository's period checks, and how ScreenTimeViewModel and
 * AccessControlViewModel turn Firestore documents into state. Data is written straight to
 * Firestore paths and the view models are started. Idling the main looper then lets their
 * listeners deliver before state is read. runAnalysis takes plain values, so its cases are tables
 * of inputs checked against score, label, colour, verdict and findings.
 */
package com.calvara.parentapp

import android.os.Looper
import androidx.compose.ui.graphics.Color
import com.calvara.designsystem.theme.CalvaRaSemanticColors
import com.calvara.parentapp.data.repository.ReportRepository
import com.calvara.parentapp.ui.screens.accesscontrol.AccessControlViewModel
import com.calvara.parentapp.ui.screens.reports.ReportData
import com.calvara.parentapp.ui.screens.reports.runAnalysis
import com.calvara.parentapp.ui.screens.screentime.ScreenTimeViewModel
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

/** The rules jobs 17–19 rest on. */
@RunWith(RobolectricTestRunner::class)
class ControlsRulesTest {
    @get:Rule val clean = CleanFirebase()

    private val db get() = FirebaseFirestore.getInstance()
    private val child get() = db.collection("control/configs/records").document("c")
    private val visits get() = db.collection("telemetry/webActivity/visits")
    /**
     * A semantic colour set for runAnalysis. The tests compare against its success and warning
     * members, and Color.Red is passed separately as the colour for Needs Attention.
     */
    private val colors = CalvaRaSemanticColors(Color.Green, Color.Yellow, Color.Blue, Color.White, Color.White,
        Color.White, Color.White, Color.White, Color.White)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Fills ReportData by position: name, total ms, limit ms, SOS, exits, blocked, two zero
     * counts, days. The defaults describe a calm seven-day period.
     */
    private fun report(sos: Int = 0, exits: Int = 0, blocked: Int = 0, totalMs: Long = 0, limitMs: Long = 0, days: Int = 7) =
        runAnalysis(ReportData("Ann", totalMs, limitMs, sos, exits, blocked, 0, 0, days), colors, Color.Red)

    @Test fun scoreDeductsCappedPenaltiesAndBandsLabelColourAndVerdictAlike() {
        // (sos, exits, blocked) at each band edge.
        val good = Color(0xFF0D9488)
        // The rows imply 15 per SOS, 3 per exit and 2 per blocked attempt; (1, 4, 2) gives 100 −
        // 15 − 12 − 4 = 69. The bands are 90 and up, 70–89, 50–69 and below 50, and a negative
        // count does not raise the score above 100.
        listOf(
            Triple(0, 0, 5) to listOf(90, "Excellent", colors.success, "Overall, Ann had"),
            Triple(0, 3, 1) to listOf(89, "Good", good, "Ann's digital"),
            Triple(2, 0, 0) to listOf(70, "Good", good, "Ann's digital"),
            Triple(1, 4, 2) to listOf(69, "Fair", colors.warning, "This period raised"),
            Triple(2, 0, 10) to listOf(50, "Fair", colors.warning, "This period raised"),
            Triple(1, 6, 9) to listOf(49, "Needs Attention", Color.Red, "This period showed"),
            Triple(-10, 0, 0) to listOf(100, "Excellent", colors.success, "Overall, Ann had")
        ).forEach { (c, want) ->
            val r = report(c.first, c.second, c.third)
            // The case triple is the failure message. The verdict is cut to the length of the
            // expected opening, so only its first words are compared.
            assertEquals("$c", want, listOf(r.score, r.label, r.color, r.verdict.take((want[3] as String).length)))
        }
        // Every penalty at its cap, plus 15 for an average over the daily limit.
        assertEquals(15, report(sos = 5, exits = 10, blocked = 50, totalMs = 7 * 7_200_000L, limitMs = 3_600_000L).score)
    }

    @Test fun findingsFollowTheLimitSosZonesAndBlocks() {
        // Reduces each finding to its first two words.
        fun List<String>.starts() = map { it.split(' ').take(2).joinToString(" ") }
        val calm = report()
        assertEquals(listOf("No SOS", "The child"), calm.positives.starts())
        assertTrue(calm.risks.isEmpty() && calm.actions.isEmpty())
        // A 2 h daily average against limits of 1 h, 2.5 h (exactly 80 %: fine) and 2.4 h.
        val over = report(totalMs = 7 * 7_200_000L, limitMs = 3_600_000L)
        assertEquals(listOf("Screen time") to listOf("Review the"), over.risks.starts() to over.actions.starts())
        assertEquals("Screen time is comfortably within the daily limit.", report(totalMs = 7 * 7_200_000L, limitMs = 9_000_000L).positives[0])
        // Against 2.4 h, 2 h is about 83 %: this adds a monitoring action but costs no points.
        val trending = report(totalMs = 7 * 7_200_000L, limitMs = 8_640_000L)
        assertEquals(listOf("Monitor closely — usage is trending toward the daily cap.") to 100, trending.actions to trending.score)
        // No limit: only more than 3 h a day asks for one; zero days count as one.
        assertEquals(listOf("Consider enabling"), report(totalMs = 3 * 3_600_000L + 1, days = 0).actions.starts())
        // Exactly 3 h a day over 7 days does not ask for a limit.
        assertTrue(report(totalMs = 7 * 3 * 3_600_000L).actions.isEmpty())

        val busy = report(sos = 2, exits = 6, blocked = 1)
        assertEquals(listOf("2 SOS events — verify these were genuine emergencies.", "High number of blocked site attempts (1)."), busy.risks)
        // SOS, exits and the blocked attempt each add a review action. 5 exits alone add none, so
        // the exit action starts above 5, and exits never appear among the risks.
        assertEquals(listOf("Review each", "Review geofence", "Review the"), busy.actions.starts())
        assertTrue(busy.positives.isEmpty() && report(exits = 5).actions.isEmpty())
    }

    @Test fun reportPeriodsAreOnly7_15Or30Days() = runBlocking {
        val repo = ReportRepository()
        val records = db.collection("operations/reports/records").document("c")
        // assertThrows takes a plain lambda, so each suspend call needs its own runBlocking.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repo.saveReportSettings("c", 10) } }
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repo.createReportRequest("c", 0) } }
        // Rejected periods write nothing: no settings document and no request.
        assertFalse(records.collection("settings").document("config").get().result.exists())
        assertTrue(records.collection("requests").get().result.isEmpty)
        repo.saveReportSettings("c", 30)
        repo.createReportRequest("c", 7)
        // The frequency reads back as a Long, the form in which Firestore returns whole numbers.
        assertEquals(30L, records.collection("settings").document("config").get().result.getLong("frequency"))
    }

    @Test fun screenTimeReadsAppRestrictionsAndFindsTheUnlockLabel() {
        // packageName equals the id except for g.doc. A restrictions map is added only when pairs
        // are given.
        fun app(id: String, vararg restrictions: Pair<String, Any>) = child.collection("apps").document(id).set(
            (if (id == "g.doc") emptyMap() else mapOf("packageName" to id)) +
                (if (restrictions.isEmpty()) emptyMap() else mapOf("restrictions" to mapOf(*restrictions)))
        )
        app("a.plain")
        app("b.blocked", "status" to "BLOCKED", "dailyLimitMs" to 60_000L)
        app("c.flag", "status" to "ALLOWED", "whitelisted" to true)
        app("d.status", "status" to "WHITELISTED")
        app("e.limited", "status" to "LIMITED", "dailyLimitMs" to 1_800_000L)
        app("f.zero", "status" to "LIMITED", "dailyLimitMs" to 0L)
        app("g.doc", "status" to "BLOCKED") // no packageName: the document id names the app
        child.set(mapOf("remoteUnlockTarget" to "x.com", "remoteUnlockExpiry" to System.currentTimeMillis() + 60_000L))
        db.collection("control/commands/records/c/queue").document("q1")
            .set(mapOf("commandType" to "ACCESS_REQUEST", "payload" to mapOf("target" to "x.com", "targetName" to "X Site")))

        val vm = ScreenTimeViewModel()
        vm.observeTodayUsage("c")
        idle()
        val s = vm.state.value
        // BLOCKED status marks an app blocked whatever its limit; g.doc is named by its document
        // id.
        assertEquals(listOf("b.blocked", "g.doc"), s.blockedPackages.sorted())
        // Either the whitelisted flag or the WHITELISTED status counts as whitelisted.
        assertEquals(listOf("c.flag", "d.status"), s.whitelistedPackages.sorted())
        // Only LIMITED with a positive limit becomes a per-app limit, so the limits of b.blocked
        // and f.zero are left out.
        assertEquals(mapOf("e.limited" to 1_800_000L), s.appDailyLimits)
        // The config has no screenTimeDailyLimitMs, so the day limit stays null.
        assertEquals(null, s.dailyLimitMs)
        // The missing label comes from the queued request and is written back.
        assertEquals("X Site" to "X Site", s.remoteUnlockTargetLabel to child.get().result.getString("remoteUnlockTargetLabel"))
    }

    @Test fun screenTimeWeekRunsSundayToSaturdayAndFollowsTheSelectedWeek() {
        val locale = Locale.getDefault()
        // Changing the default locale shows the week does not follow the locale's first weekday;
        // the old locale is put back at the end.
        Locale.setDefault(Locale.GERMANY) // whose weeks start on Monday
        // Month 4 is May because Calendar months count from 0.
        fun date(day: Int) = GregorianCalendar(2024, 4, day, 12, 0).time // May 2024; the 15th is a Wednesday
        fun usage(day: Int, ms: Long) = db.collection("telemetry/screenTime/daily").document("c_2024-05-$day").set(mapOf("childId" to "c", "totalScreenTimeMs" to ms))
        usage(13, 1_000L)
        usage(15, 5_000L)
        val vm = ScreenTimeViewModel()
        vm.selectDate("c", date(15))
        idle()
        // Sunday the 12th to Saturday the 18th, with 0 for days that have no document; 5,000 is
        // the selected day's total.
        val week = (12..18).associate { "2024-05-$it" to 0L } + mapOf("2024-05-13" to 1_000L, "2024-05-15" to 5_000L)
        assertEquals(week to 5_000L, vm.state.value.let { it.weeklyUsageMap to it.totalScreenTimeMs })

        // Same week: the bars stay and follow the child's writes; only the day changes.
        vm.selectDate("c", date(18))
        usage(14, 2_000L)
        idle()
        assertEquals(week + ("2024-05-14" to 2_000L) to 0L, vm.state.value.let { it.weeklyUsageMap to it.totalScreenTimeMs })

        // Saturday the 11th is in the week before; the old week's days stop coming in.
        vm.selectDate("c", date(11))
        idle()
        usage(16, 3_000L)
        idle()
        // The keys must be exactly the 5th to the 11th; %02d pads days below 10 to match the id
        // form.
        assertEquals((5..11).map { "2024-05-%02d".format(it) }.toSet(), vm.state.value.weeklyUsageMap.keys)
        Locale.setDefault(locale)
    }

    @Test fun accessControlFollowsOnlyTheChildLastLoaded() {
        val vm = AccessControlViewModel()
        vm.loadData("a")
        // Loading c right after a must leave nothing from a in the lists, even though a's data
        // arrives afterwards.
        vm.loadData("c")
        db.collection("control/configs/records").document("a").set(mapOf("blockedSites" to listOf("a.com")))
        db.collection("control/commands/records/a/queue").document("q1")
            .set(mapOf("commandType" to "ACCESS_REQUEST", "status" to "PENDING", "payload" to mapOf("target" to "a.com")))
        idle()
        assertEquals(emptyList<String>() to emptyList<Any>(), vm.blockedSites.value to vm.accessRequests.value)
    }

    @Test fun webHistoryLabelsSearchesAndBlocksAndDecodesQueries() {
        signedInParent()
        val now = System.currentTimeMillis()
        // n grows on each call, so each visit is one second older than the last and the expected
        // list follows call order.
        var n = 0
        fun visit(url: String, domain: String, vararg more: Pair<String, Any>, kid: String = "c") = visits.add(
            mapOf("childId" to kid, "url" to url, "domain" to domain, "timestamp" to Timestamp(Date(now - 1_000L * n++))) + more
        )
        visit("https://www.google.com/search?q=red+shoes&hl=en", "google.com")
        // A stored searchQuery wins over the q in the URL.
        visit("https://duck.com/?q=a%20b", "duck.com", "searchQuery" to "kittens")
        // A malformed percent escape is shown as written, not decoded.
        visit("https://x.com/?q=100%zz", "x.com")
        // A search URL without q uses the domain as its title.
        visit("https://www.bing.com/search", "bing.com")
        // A blocked search gets both marks.
        visit("https://www.google.com/search?q=dice", "google.com", "actionTaken" to "BLOCKED")
        // actionTaken matches regardless of case.
        visit("https://bad.com/", "bad.com", "actionTaken" to "blocked")
        // A stored title of "Search Query" makes the visit count as a search, with its domain as
        // the title.
        visit("https://news.com/a", "news.com", "title" to "Search Query")
        visit("https://news.com/b", "news.com")
        // Another child's visit is left out, so 9 visits give 8 rows.
        visit("https://other.com/", "other.com", kid = "other")

        val vm = AccessControlViewModel()
        vm.loadData("c")
        idle()
        // title|subtitle|S (search) B (blocked)
        assertEquals(
            listOf(
                "red shoes|Search Query|S", "kittens|Search Query|S", "100%zz|Search Query|S", "bing.com|Search Query|S",
                "dice|Search Query|SB", "bad.com|Blocked Visit|B", "news.com|Search Query|S", "news.com|Web Page|"
            ),
            vm.history.value.map { "${it.title}|${it.subtitle}|" + (if (it.isSearch) "S" else "") + (if (it.isBlocked) "B" else "") }
        )
    }
}
