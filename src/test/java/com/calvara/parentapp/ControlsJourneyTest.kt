/*
 * Drives MainActivity through the Compose test APIs and Robolectric shadows across four dashboard
 * screens: SOS permission prompts, screen time, access control and reports. The rule chain applies
 * CleanFirebase first and then, inside it, signs in a parent, sets up child1 and seeds the
 * Firestore data picked by the running test's method name. Only then does the compose rule launch
 * the activity, so each screen finds its data on first load. Private helpers wrap path-based
 * Firestore access and common UI steps. Assertions read the written documents back through fields
 * to check what each click stored.
 */
package com.calvara.parentapp

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.calvara.parentapp.services.SOSAlertService
import com.calvara.parentapp.services.SosAlertLauncher
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Firestore collection paths alternate collection and document segments, so the odd-length paths
 * used here, such as QUEUE with five segments, go straight to collection().
 */
private fun coll(path: String) = FirebaseFirestore.getInstance().collection(path)

/**
 * Splits at the last slash into the parent collection and the document id;
 * "control/configs/records/child1" gives collection "control/configs/records" and document
 * "child1".
 */
private fun doc(path: String) = coll(path.substringBeforeLast('/')).document(path.substringAfterLast('/'))

/**
 * Reads result without waiting, and a Task that has not finished throws there. A missing document
 * gives an empty map, so a key lookup returns null instead of failing.
 */
private fun fields(path: String): Map<String, Any?> = doc(path).get().result.data ?: emptyMap()

/**
 * The child's control document. App restrictions live in its apps subcollection, and commands for
 * the same child go in QUEUE.
 */
private const val CONFIG = "control/configs/records/child1"
private const val QUEUE = "control/commands/records/child1/queue"

/** Jobs 16–19 from MainActivity's dashboard: SOS permission setup, screen time, access control, reports. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp-mdpi")
class ControlsJourneyTest {
    /**
     * Not annotated as a rule itself: it is the innermost link of the chain below, so the activity
     * launches only after the seeding has run.
     */
    private val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Set inside the chain before the activity starts; reports uses it for the subscription path
     * and to check requestedBy.
     */
    private var uid = ""

    /** Before the activity starts: signed-in parent, child "Sam" (child1), the test's own data. */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(CleanFirebase()).around { base, d ->
        object : Statement() {
            override fun evaluate() {
                uid = signedInParent()
                pairedChild(uid)
                // Seed data is chosen by test method name, so a test only gets its data while its
                // name matches a branch here.
                when (d.methodName) {
                    "sosPermissionSetup" -> seedSos()
                    "screenTime" -> seedScreenTime()
                    "accessControl" -> seedAccessControl()
                    "reports" -> seedReports()
                }
                // Runs the compose rule, and within it the test body, only after the parent, the
                // child and the seed data are in place.
                base.evaluate()
            }
        }
    }.around(compose)

    /** The system's answer to canUseFullScreenIntent (NotificationManager asks its service). */
    private var fullScreenAllowed = false

    /**
     * Runs after every test, not only sosPermissionSetup. It runs inside the rule chain, so it
     * comes before the rules' own teardown.
     */
    @After fun restoreNotifications() = restoreNotificationService()

    /**
     * Waits up to 5 s for the dashboard entry to appear. performScrollTo brings the entry into the
     * visible area before the click, since it may sit outside it.
     */
    private fun openFromDashboard(action: String) {
        passTime(3)
        compose.waitUntil(5_000) { compose.onAllNodesWithText(action).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(action).performScrollTo().performClick()
        compose.waitForIdle()
    }

    /**
     * Matches substrings, so a label like "Total: 1h 30m" is found inside longer text; it fails
     * after 5 s.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * index picks among nodes that share a label, as with the third "Open settings" button.
     */
    private fun click(text: String, index: Int = 0) {
        compose.onAllNodesWithText(text)[index].performClick()
        compose.waitForIdle()
    }

    private fun see(text: String) = compose.onNodeWithText(text, substring = true).assertExists()

    private fun gone(text: String) = compose.onNodeWithText(text, substring = true).assertDoesNotExist()

    /**
     * Scrolls the screen's single scrollable container until a node containing the text is
     * reached, so later see or click calls can find rows outside the viewport.
     */
    private fun show(text: String) = compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true))

    private fun input(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    /**
     * Reads the newest platform AlertDialog, which is how the SOS prompts appear; the compose
     * dialogs used elsewhere are not seen here.
     */
    private fun dialogTitle() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()

    private fun pressDialog(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        compose.waitForIdle()
    }

    /**
     * Formats a date in the yyyy-MM-dd form used in daily usage document ids; offset 0 is today
     * and -1 is yesterday on the device clock.
     */
    private fun day(offset: Int): String = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset) }.time)

    /** The user had turned the SOS channel off. */
    private fun seedSos() {
        // The channel is created with IMPORTANCE_NONE before the activity starts, so the SOS
        // channel begins switched off.
        app.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(SosAlertLauncher.SOS_CHANNEL_ID, "Emergency SOS Alerts", NotificationManager.IMPORTANCE_NONE)
        )
        // The lambda is read again on each query, so setting fullScreenAllowed later in the test
        // changes the answer the app receives.
        fakeFullScreenGrant { fullScreenAllowed }
    }

    @Test fun sosPermissionSetup() {
        // Drops intents recorded so far, so the nextStartedActivity read below returns the one
        // launched from the prompt.
        shadowOf(app).clearNextStartedActivities()
        passTime(3)
        compose.waitForIdle()
        assertEquals("Allow CalvaRa Parent to alert you", dialogTitle())
        // The permission is granted before the button is pressed, so the flow continues to the
        // full-screen prompt as if the system dialog had been accepted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        pressDialog(BUTTON_POSITIVE)
        assertEquals("Let CalvaRa Parent show SOS alerts on the lock screen", dialogTitle())
        pressDialog(BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(app).nextStartedActivity.action)
        // Allowed on the settings page; back in the app the flow goes on.
        fullScreenAllowed = true
        // Going to STARTED and then RESUMED replays the return from the settings page, so the
        // activity resumes again and shows the next prompt.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
        assertEquals("Make CalvaRa Parent SOS alerts loud", dialogTitle())
        // The negative button is the "Not now" answer that the next step expects to be remembered.
        pressDialog(BUTTON_NEGATIVE)

        // "Not now" is remembered: a new start asks nothing.
        val shown = ShadowDialog.getShownDialogs().size
        // A second activity is built, set up, idled and destroyed in place of a fresh app start;
        // the dialog count must stay the same.
        Robolectric.buildActivity(MainActivity::class.java).setup().also { shadowOf(Looper.getMainLooper()).idle() }.destroy()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)

        openFromDashboard("Safety settings")
        // The safety page lists two steps as Done and one as Still needed.
        assertEquals(listOf(2, 1), listOf("Done", "Still needed").map { compose.onAllNodesWithText(it).fetchSemanticsNodes().size })
        click("Show the setup prompts again")
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size)
        assertEquals("Make CalvaRa Parent SOS alerts loud", dialogTitle())
        pressDialog(BUTTON_NEGATIVE)
        // The third "Open settings" button opens the SOS channel's own settings page, identified
        // by the channel id extra.
        click("Open settings", 2)
        val channelPage = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channelPage.action)
        assertEquals(SosAlertLauncher.SOS_CHANNEL_ID, channelPage.getStringExtra(Settings.EXTRA_CHANNEL_ID))

        click("Start SOS watch")
        val started = shadowOf(app).nextStartedService
        // Compares service class and child id as one pair, so a failure shows both.
        assertEquals(SOSAlertService::class.java.name to "child1", started.component!!.className to started.getStringExtra("CHILD_ID"))
        click("Stop SOS watch")
        assertEquals(SOSAlertService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    private fun seedScreenTime() {
        // Today's usage document id joins the child id and the date. 5,400,000 ms is 1 h 30 m, the
        // total the screen must show.
        val today = "telemetry/screenTime/daily/child1_${day(0)}"
        doc(today).set(mapOf("childId" to "child1", "totalScreenTimeMs" to 5_400_000L))
        // 3,600,000 ms gives Game its "1h 0m" row, and iconBase64 gives the row an image, so
        // exactly one "App icon" node appears.
        doc("$today/apps/com.game").set(mapOf("packageName" to "com.game", "appName" to "Game", "durationMs" to 3_600_000L,
            "iconBase64" to "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC")) // 1×1 PNG
        doc("$CONFIG/apps/com.tiktok").set(mapOf("restrictions" to mapOf("status" to "BLOCKED"))) // no usage today
        // Yesterday's 600,000 ms is the "Total: 10m" checked after Previous day.
        doc("telemetry/screenTime/daily/child1_${day(-1)}").set(mapOf("childId" to "child1", "totalScreenTimeMs" to 600_000L))
        // The unlock expires an hour from now, so it is still live and the "Temporarily unlocked:
        // Chat" banner shows at start.
        doc(CONFIG).set(mapOf(
            "remoteUnlockTarget" to "com.chat", "remoteUnlockTargetLabel" to "Chat",
            "remoteUnlockExpiry" to System.currentTimeMillis() + 3_600_000L
        ))
    }

    // Phone-sized: on a very tall Robolectric window the compose AlertDialog with a text field never settles.
    @Config(qualifiers = "w320dp-h470dp-mdpi")
    @Test fun screenTime() {
        openFromDashboard("Screen time")
        waitFor("Total: 1h 30m")
        see("Temporarily unlocked: Chat")
        // The child's phone reports its connection.
        val childRecord = doc("identity/users/records/child1")
        gone("phone is offline")
        // A dotted field path updates only the nested online flag. The notice follows each change,
        // so the screen listens to this document live.
        childRecord.update(mapOf("status.online" to false))
        waitFor("The child's phone is offline.")
        childRecord.update(mapOf("status.online" to true))
        compose.waitForIdle()
        gone("phone is offline")
        show("Game")
        see("1h 0m")
        assertEquals(1, compose.onAllNodesWithContentDescription("App icon").fetchSemanticsNodes().size)
        // com.tiktok has a restriction but no usage today, so it is still listed, at 0m.
        show("com.tiktok")
        see("0m · Blocked")
        click("Unblock")
        // Unblocking writes ALLOWED with whitelisted false. The row then leaves the list, since it
        // has neither usage nor a blocking restriction left.
        assertEquals(mapOf("status" to "ALLOWED", "whitelisted" to false), fields("$CONFIG/apps/com.tiktok")["restrictions"])
        gone("com.tiktok")

        show("Set limit")
        input("Minutes", "45")
        click("Set limit")
        // 45 minutes × 60,000 ms = 2,700,000 ms is stored as the daily limit.
        assertEquals(2_700_000L, fields(CONFIG)["screenTimeDailyLimitMs"])
        see("Daily limit: 45m")
        click("Clear limit")
        // Clearing deletes the field, so it reads back as null.
        assertNull(fields(CONFIG)["screenTimeDailyLimitMs"])
        see("Daily limit: None")

        // Lists each queued command as its (commandType, status) pair.
        fun commands() = coll(QUEUE).get().result.documents.map { it.getString("commandType") to it.getString("status") }
        click("Lock device")
        assertEquals(true, fields(CONFIG)["isDeviceLocked"])
        // Locking writes the flag to the config and also queues a pending LOCK_DEVICE command for
        // the phone.
        assertTrue(("LOCK_DEVICE" to "PENDING") in commands())
        see("Unlock device")
        passTime(1)
        click("Sync now")
        assertTrue(("SYNC_NOW" to "PENDING") in commands())

        val game = "$CONFIG/apps/com.game"
        show("Game")
        click("Block")
        assertEquals(mapOf("status" to "BLOCKED", "whitelisted" to false), fields(game)["restrictions"])
        see("1h 0m · Blocked")
        click("Whitelist")
        // Whitelisting sets both the WHITELISTED status and the whitelisted flag.
        assertEquals(mapOf("status" to "WHITELISTED", "whitelisted" to true), fields(game)["restrictions"])
        click("App limit")
        // Limited to the dialog's field, because the screen has another "Minutes" field, the daily
        // limit one used above.
        compose.onNode(hasText("Minutes") and hasAnyAncestor(isDialog())).performTextInput("30")
        click("Save")
        // Setting a limit changes status to LIMITED but keeps whitelisted true; 30 × 60,000 =
        // 1,800,000 ms.
        assertEquals(mapOf("status" to "LIMITED", "whitelisted" to true, "dailyLimitMs" to 1_800_000L), fields(game)["restrictions"])
        see("1h 0m · Whitelisted · Limit 30m")

        show("Revoke")
        click("Revoke")
        // Revoke removes remoteUnlockTarget from the document rather than blanking it.
        assertFalse(fields(CONFIG).containsKey("remoteUnlockTarget"))
        gone("Temporarily unlocked")
        // A lapsed unlock is not shown (the limit shows that the write has arrived).
        doc(CONFIG).update(mapOf("remoteUnlockTarget" to "com.chat", "remoteUnlockExpiry" to System.currentTimeMillis() - 1, "screenTimeDailyLimitMs" to 1_200_000L))
        show("Daily limit: 20m")
        gone("Temporarily unlocked")

        show("Previous day")
        click("Previous day")
        waitFor("Total: 10m")
        // With an earlier day selected, the "Today" label is gone.
        gone("Today")
        show("com.game") // restricted, so listed without usage that day
        compose.onNodeWithText("0m · Whitelisted · Limit 30m").assertExists()
        // Blocking a whitelisted app takes it off the whitelist.
        click("Block")
        // Blocking keeps dailyLimitMs from the earlier limit while it resets status and
        // whitelisted.
        assertEquals(mapOf("status" to "BLOCKED", "whitelisted" to false, "dailyLimitMs" to 1_800_000L), fields(game)["restrictions"])
        compose.onNodeWithText("0m · Blocked").assertExists()
    }

    private fun seedAccessControl() {
        // Two blocked sites, plus an unlock whose expiry is 1 ms in the past, which must not show
        // as a banner.
        doc(CONFIG).set(mapOf("blockedSites" to listOf("chat.com", "games.com"), // and a lapsed unlock
            "remoteUnlockTarget" to "old.com", "remoteUnlockExpiry" to System.currentTimeMillis() - 1))
        val now = System.currentTimeMillis()
        // The requests are one minute apart, with r1 the newest. targetName is the text before the
        // first dot in upper case, so games.com gives GAMES.
        listOf("r1" to "games.com", "r2" to "chat.com", "r3" to "video.com").forEachIndexed { i, (id, target) ->
            doc("$QUEUE/$id").set(mapOf(
                "commandType" to "ACCESS_REQUEST", "status" to "PENDING", "createdAt" to Timestamp(Date(now - i * 60_000L)),
                "payload" to mapOf("target" to target, "targetName" to target.substringBefore('.').uppercase(), "type" to "WEB")
            ))
        }
        // Visit n is n seconds old, so v0 is the newest; extra pairs are added to the base map.
        fun visit(n: Int, url: String, domain: String, vararg more: Pair<String, Any>) = doc("telemetry/webActivity/visits/v$n")
            .set(mapOf("childId" to "child1", "url" to url, "domain" to domain, "timestamp" to Timestamp(Date(now - n * 1_000L))) + more)
        visit(0, "https://www.google.com/search?q=red+shoes&hl=en", "google.com")
        visit(1, "https://bad.com/", "bad.com", "actionTaken" to "BLOCKED")
        // v2 to v10 are plain pages; with v0 and v1 that makes 11 visits.
        for (i in 2..10) visit(i, "https://site$i.com/", "site$i.com")
    }

    @Test fun accessControl() {
        openFromDashboard("Access control")
        waitFor("red shoes")
        see("Search Query")
        see("Blocked Visit")
        // Without a plan the 10 newest visits are kept.
        assertEquals(8, compose.onAllNodesWithText("Web Page", substring = true).fetchSemanticsNodes().size)
        gone("site10.com")
        see("games.com")
        // The seeded unlock has lapsed, so no banner shows.
        gone("Temporarily unlocked")

        // The first "Approve 1 hour" acts on r1, the newest request, so the list runs newest
        // first.
        click("Approve 1 hour")
        assertEquals("SUCCESS", fields("$QUEUE/r1")["status"])
        val granted = fields(CONFIG)
        assertEquals("games.com" to "GAMES", granted["remoteUnlockTarget"] to granted["remoteUnlockTargetLabel"])
        // The expiry must be more than 3,500,000 ms ahead: one hour, less a margin for the time
        // since the click.
        assertTrue((granted["remoteUnlockExpiry"] as Long) > System.currentTimeMillis() + 3_500_000L)
        waitFor("Temporarily unlocked: games.com")
        click("Approve permanently")
        assertEquals("SUCCESS", fields("$QUEUE/r2")["status"])
        // Approving permanently takes chat.com out of blockedSites. It also writes an ALLOWED
        // restriction under apps, with the domain as the document id.
        assertEquals(listOf("games.com"), fields(CONFIG)["blockedSites"])
        assertEquals(mapOf("status" to "ALLOWED"), fields("$CONFIG/apps/chat.com")["restrictions"])
        click("Deny")
        // Deny marks the request FAILED, which empties the pending list.
        assertEquals("FAILED", fields("$QUEUE/r3")["status"])
        see("No pending requests.")

        input("Website", "  Example.COM ")
        click("Add")
        input("Website", "   ")
        click("Add")
        // The input is trimmed and lowercased before it is stored, and the blank entry added
        // nothing.
        assertEquals(listOf("games.com", "example.com"), fields(CONFIG)["blockedSites"])
        // The first Remove deletes games.com, the list's first entry.
        click("Remove")
        assertEquals(listOf("example.com"), fields(CONFIG)["blockedSites"])

        input("New PIN", "4321")
        click("Set PIN")
        // The PIN is stored as a string, not a number.
        assertEquals("4321", fields(CONFIG)["overridePin"])
        see("An override PIN is set.")
        click("Clear PIN")
        assertFalse(fields(CONFIG).containsKey("overridePin"))
        see("No override PIN.")

        click("Revoke")
        // Revoke removes every remoteUnlock field, including those written by "Approve 1 hour".
        assertFalse(fields(CONFIG).keys.any { it.startsWith("remoteUnlock") })
        gone("Temporarily unlocked")
    }

    private fun seedReports() {
        // A finished request dated one day back with a reportUrl; it backs the "View / Download
        // PDF" button.
        doc("operations/reports/records/child1/requests/done").set(mapOf(
            "childId" to "child1", "status" to "completed", "reportUrl" to "https://reports.example.com/r.pdf",
            "requestedAt" to Timestamp(Date(System.currentTimeMillis() - 86_400_000L))
        ))
        val now = Timestamp.now()
        // 7,200,000 ms is 2 h for today.
        doc("telemetry/screenTime/daily/child1_${day(0)}").set(mapOf("childId" to "child1", "totalScreenTimeMs" to 7_200_000L))
        // Older than the report's week: left out (else over 3 h a day).
        doc("telemetry/screenTime/daily/child1_${day(-8)}").set(mapOf("childId" to "child1", "totalScreenTimeMs" to 72_000_000L))
        doc("telemetry/webActivity/visits/v1").set(mapOf("childId" to "child1", "actionTaken" to "BLOCKED", "timestamp" to now))
        doc("telemetry/alerts/active/a1").set(mapOf("childId" to "child1", "timestamp" to now))
    }

    @Test fun reports() {
        val requests = coll("operations/reports/records/child1/requests")
        openFromDashboard("Reports")
        waitFor("View / Download PDF")
        // Without the pdf_reports feature nothing can be generated.
        waitFor("Your plan does not include PDF reports")
        click("Generate now")
        // The seeded "done" request is still the only document, so "Generate now" wrote nothing
        // without the feature.
        assertEquals(1, requests.get().result.size())

        // An active PREMIUM subscription under the parent's uid lifts the restriction while the
        // screen is open, with no restart.
        doc("identity/subscriptions/records/$uid").set(mapOf("planTier" to "PREMIUM", "paymentStatus" to "ACTIVE"))
        compose.waitForIdle()
        gone("Your plan does not include")
        click("15 days")
        click("Save Schedule")
        val settings = fields("operations/reports/records/child1/settings/config")
        assertEquals(15L, settings["frequency"])
        // The expected next report date is local midnight, 15 days from today.
        val next = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, 15); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.time
        assertEquals(next, (settings["nextReportDate"] as Timestamp).toDate())
        waitFor("Next report: " + SimpleDateFormat("d MMM yyyy, HH:mm", Locale.getDefault()).format(next))

        click("Generate now")
        waitFor("Report requested.")
        // single() fails unless exactly one pending request exists.
        val pending = requests.whereEqualTo("status", "pending").get().result.documents.single()
        assertEquals(15L to uid, pending.getLong("periodDays") to pending.getString("requestedBy"))
        click("OK")
        // The new request now shows as Pending.
        waitFor("Pending")

        click("View / Download PDF")
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://reports.example.com/r.pdf", view.action to view.dataString)

        click("View live report")
        waitFor("Live Report: Sam")
        // One SOS (−15) and one blocked site (−2) this week.
        see("83")
        see("Good")
        see("High number of blocked site attempts (1).")
        // Only today's 2 h falls within the week, far under 3 h a day, so no limit is suggested.
        gone("Consider enabling a daily screen time limit")
        // The SOS is a critical event.
        gone("No critical safety events occurred")
    }
}
