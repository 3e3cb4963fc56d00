package com.calvara.parentapp

import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy
import java.time.Duration

/** Empties the in-memory Firebase stand-ins and creates the default app as MainActivity's start does, before the activity or service under test starts. */
class CleanFirebase : ExternalResource() {
    override fun before() {
        FirebaseApp.initializeApp(ApplicationProvider.getApplicationContext())
        FirebaseAuth.resetForTests()
        FirebaseFirestore.resetForTests()
        FirebaseDatabase.resetForTests()
    }
}

/** Lets the main looper run what is due after [seconds] (the splash waits 2.5 s before routing). */
fun passTime(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

const val PARENT_EMAIL = "parent@example.com"
const val PARENT_PASSWORD = "secret123"

private fun records(kind: String) =
    FirebaseFirestore.getInstance().collection("identity").document(kind).collection("records")

/** A verified parent account, signed in, with a stored profile when [phone] is given. Returns its uid. */
fun signedInParent(name: String = "Pat", phone: String? = "+15550100"): String {
    val auth = FirebaseAuth.getInstance()
    val uid = auth.createUserWithEmailAndPassword(PARENT_EMAIL, PARENT_PASSWORD).result.user!!.uid
    auth.currentUser!!.sendEmailVerification()
    auth.applyActionCode(auth.lastVerificationCode(PARENT_EMAIL)!!)
    auth.currentUser!!.reload()
    if (phone != null) {
        records("users").document(uid).set(mapOf("uid" to uid, "name" to name, "email" to PARENT_EMAIL, "phoneNumber" to phone))
    }
    return uid
}

/** The child's phone joining the parent's family: its user record and both ACTIVE memberships. */
fun pairedChild(parentUid: String, childUid: String = "child1", name: String = "Sam") {
    val familyId = parentUid
    records("users").document(childUid).set(
        mapOf("uid" to childUid, "name" to name, "role" to "CHILD", "familyId" to familyId, "phoneNumber" to "+15550199")
    )
    for ((uid, role) in listOf(parentUid to "PARENT", childUid to "CHILD")) {
        records("memberships").document("${familyId}_$uid").set(
            mapOf("familyId" to familyId, "userId" to uid, "role" to role, "status" to "ACTIVE")
        )
    }
}

private val notificationService = NotificationManager::class.java.getDeclaredField("sService").apply { isAccessible = true }

/** NotificationManager.canUseFullScreenIntent() answers [allowed] (Robolectric's service always says no) until [restoreNotificationService]. */
fun fakeFullScreenGrant(allowed: () -> Boolean) {
    val real = NotificationManager::class.java.getMethod("getService").invoke(null)
    val iface = Class.forName("android.app.INotificationManager")
    notificationService.set(null, Proxy.newProxyInstance(iface.classLoader, arrayOf(iface)) { _, m, args ->
        if (m.name == "canUseFullScreenIntent") allowed() else m.invoke(real, *(args ?: emptyArray()))
    })
}

fun restoreNotificationService() = notificationService.set(null, null)
