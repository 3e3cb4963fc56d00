/*
 * Checks the family rules behind pairing codes, trial grants, plan features and child membership
 * against Firestore, using UserRepository, PairingViewModel and SubscriptionViewModel directly
 * rather than through screens. Each test first writes documents under identity/{kind}/records or
 * pairingCodes to set up a case, then calls repository or view-model methods. Work posted to the
 * main looper only runs once the Robolectric looper is idled, so view-model results are read after
 * idle() or until(). CleanFirebase runs as a rule around every test, so documents written by one
 * test are not relied on by another.
 */
package com.calvara.parentapp

import android.os.Looper
import com.calvara.parentapp.data.repository.UserRepository
import com.calvara.parentapp.ui.screens.pairing.PairingState
import com.calvara.parentapp.ui.screens.pairing.PairingViewModel
import com.calvara.parentapp.ui.screens.subscription.SubscriptionViewModel
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date

/** The rules pairing, plans and family membership rest on: UserRepository, PairingViewModel, SubscriptionViewModel. */
@RunWith(RobolectricTestRunner::class)
class FamilyRulesTest {
    @get:Rule val clean = CleanFirebase()

    private val db get() = FirebaseFirestore.getInstance()
    /**
     * Every identity collection lives under identity/{kind}/records, so records("memberships") and
     * records("subscriptions") both resolve through this one path.
     */
    private fun records(kind: String) = db.collection("identity").document(kind).collection("records")
    private val codes get() = db.collection("pairingCodes")
    /**
     * Runs every task queued on the Robolectric main looper, which is how view-model state changes
     * posted to the main thread become visible to the asserts.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [done], for work that hops through Dispatchers.IO. */
    private fun until(done: () -> Boolean) {
        // The loop has a five-second deadline, so a condition that never holds fails with "timed
        // out" instead of hanging, and the 5 ms sleep gives background dispatcher threads time to
        // post their results.
        val end = System.currentTimeMillis() + 5_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            idle(); Thread.sleep(5)
        }
    }

    @Test fun pairingCodesAreSixDigitsLastFifteenMinutesAndOnlyUnusedUnexpiredOnesCount() {
        val parent = signedInParent()
        val repo = UserRepository()
        val before = System.currentTimeMillis()
        val code = runBlocking { repo.generatePairingCode(parent) }.getOrThrow()
        // The first digit must be 1 to 9, so a valid code lies in 100000 to 999999 and is never
        // shorter than six characters.
        assertTrue(code, Regex("[1-9]\\d{5}").matches(code))
        val doc = codes.document(code).get().result
        val expires = doc.getDate("expiresAt")!!.time
        // The expiry must be 15 × 60,000 = 900,000 ms after the time taken just before the call,
        // give or take 2,000 ms for the time the call itself takes.
        assertEquals(15 * 60_000.0, (expires - before).toDouble(), 2_000.0)
        assertEquals(false, doc.getBoolean("used"))
        // Generating a code also leaves the parent with an ACTIVE membership whose id is the
        // parent id written twice, as {parent}_{parent}.
        assertEquals("ACTIVE", records("memberships").document("${parent}_$parent").get().result.getString("status"))
        assertEquals(code to expires, runBlocking { repo.getActivePairingCode(parent) }.getOrThrow())

        // A used code and an expired one are both ignored.
        codes.document(code).update("used", true)
        // This code already expired one second before the first one was created, so only the
        // "used" flag on the first code and this expiry decide what getActivePairingCode returns.
        codes.document("111111").set(mapOf("parentId" to parent, "used" to false, "expiresAt" to Date(before - 1_000)))
        assertNull(runBlocking { repo.getActivePairingCode(parent) }.getOrThrow())
        val vm = PairingViewModel()
        vm.checkExistingPairingCode(); idle()
        // With no usable code, checkExistingPairingCode leaves the state at Idle instead of
        // showing a stale code.
        assertEquals(PairingState.Idle, vm.pairingState.value)

        // An unexpired code is shown again with the time it has left.
        codes.document("222222").set(mapOf("parentId" to parent, "used" to false, "expiresAt" to Date(before + 60_000)))
        vm.checkExistingPairingCode(); idle()
        val shown = vm.pairingState.value as PairingState.DisplayingCode
        assertEquals("222222", shown.code)
        // The code expires 60 s after "before", so the remaining time is at most 60 s, and the 50
        // s lower bound allows for the time the test has already spent.
        assertTrue("${shown.timeRemainingSecs}", shown.timeRemainingSecs in 50..60)
        vm.cleanup()
    }

    @Test fun theTrialIsGrantedOnlyWhenThePlanIsNotPremium() {
        val parent = signedInParent()
        val subscription = records("subscriptions").document(parent)
        // Marking the displayed code as used is what moves the pairing state to Success; the
        // subscription asserts after each call show what pairing did to the plan.
        fun pairWith(vm: PairingViewModel) {
            vm.generateNewPairingCode(); idle()
            codes.document((vm.pairingState.value as PairingState.DisplayingCode).code).update("used", true)
            idle()
            assertEquals(PairingState.Success, vm.pairingState.value)
        }
        subscription.set(mapOf("planTier" to "PREMIUM", "paymentStatus" to "ACTIVE"))
        pairWith(PairingViewModel())
        // set() replaces the whole document, so this equality shows that pairing under an active
        // PREMIUM plan added no fields and changed none.
        assertEquals(mapOf("planTier" to "PREMIUM", "paymentStatus" to "ACTIVE"), subscription.get().result.data)

        subscription.set(mapOf("planTier" to "STANDARD", "paymentStatus" to "ACTIVE"))
        pairWith(PairingViewModel())
        val doc = subscription.get().result
        // A STANDARD plan is upgraded to PREMIUM with paymentStatus "trial" once a child pairs.
        assertEquals("PREMIUM", doc.getString("planTier"))
        assertEquals("trial", doc.getString("paymentStatus"))
    }

    @Test fun storedFeaturesWinAndOtherwiseTheTierGivesThem() {
        val parent = signedInParent()
        val subscription = records("subscriptions").document(parent)
        subscription.set(mapOf("planTier" to "PREMIUM"))
        val plan = SubscriptionViewModel().currentPlan
        // currentPlan is filled from a listener that hops through Dispatchers.IO, so the test
        // waits for the tier to change before it reads the features.
        until { plan.value.planTier == "PREMIUM" }
        assertEquals(
            listOf("pdf_reports", "unlimited_geofencing", "real_time_tracking", "advanced_analytics", "sos_alerts"),
            plan.value.features
        )
        // A stored features list overrides the tier's own list, so STANDARD here yields only
        // sos_alerts.
        subscription.set(mapOf("planTier" to "STANDARD", "features" to listOf("sos_alerts")))
        until { plan.value.planTier == "STANDARD" }
        assertEquals(listOf("sos_alerts"), plan.value.features)
        subscription.set(mapOf("planTier" to "BASIC", "paymentStatus" to "trial"))
        until { plan.value.planTier == "BASIC" }
        assertEquals("trial", plan.value.paymentStatus)
        // BASIC gives no features, and a trial paymentStatus does not add any.
        assertEquals(emptyList<String>(), plan.value.features)
    }

    @Test fun childrenCountOnlyWhileActiveAndDeletingNeedsTheMembership() {
        val repo = UserRepository()
        assertFalse(runBlocking { repo.checkHasChildren("p1") })
        pairedChild("p1")
        assertTrue(runBlocking { repo.checkHasChildren("p1") })
        // Only ACTIVE memberships count as children, so suspending the one membership makes
        // checkHasChildren false again.
        records("memberships").document("p1_child1").update("status", "SUSPENDED")
        assertFalse(runBlocking { repo.checkHasChildren("p1") })

        // The batch fails whole when the child's membership is missing: the user is not flagged either.
        records("users").document("child2").set(mapOf("uid" to "child2", "role" to "CHILD", "familyId" to "p1"))
        // child2 has a user record but no membership document, so deleteChild fails, and because
        // its writes go in one batch the isDeleted flag is never set.
        assertTrue(runBlocking { repo.deleteChild("child2") }.isFailure)
        assertNull(records("users").document("child2").get().result.getBoolean("isDeleted"))
    }
}
