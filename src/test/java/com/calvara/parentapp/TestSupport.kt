package com.calvara.parentapp

import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Empties the in-memory Firebase stand-ins before the activity under test starts. */
class CleanFirebase : ExternalResource() {
    override fun before() {
        FirebaseAuth.resetForTests()
        FirebaseFirestore.resetForTests()
        FirebaseDatabase.resetForTests()
    }
}

/** Lets the main looper run what is due after [seconds] (the splash waits 2.5 s before routing). */
fun passTime(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
