/*
 * Runs the parent's pairing screen. It gets a pairing code from UserRepository, either a new one
 * or an active one that has not expired, and publishes each stage as a PairingState. Once a code
 * is known, a countdown coroutine emits DisplayingCode each second. At the same time, a Firestore
 * snapshot listener on the code's pairingCodes document watches its used flag. Whichever finishes
 * first wins: expiry sets Expired, and a used code sets Success, starts a trial grant and calls
 * cleanup, which stops the countdown and listener.
 */
package com.calvara.parentapp.ui.screens.pairing

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import com.calvara.parentapp.data.repository.UserRepository
import java.util.Date
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class PairingViewModel : ViewModel() {
    private val userRepository = UserRepository()

    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    private val db: FirebaseFirestore = FirebaseFirestore.getInstance()

    /**
     * Starts at Idle. Only this class writes it, and the UI reads it through pairingState.
     */
    private val _pairingState = MutableStateFlow<PairingState>(PairingState.Idle)
    val pairingState: StateFlow<PairingState> = _pairingState.asStateFlow()

    /**
     * Handles kept so that cleanup, startCountdown and listenForChildUsage can stop the previous
     * countdown and listener before replacing them.
     */
    private var countdownJob: Job? = null
    private var codeListener: ListenerRegistration? = null
    private var currentCode: String? = null

    fun generateNewPairingCode() {
        val parentId = auth.currentUser?.uid
        if (parentId == null) {
            _pairingState.value = PairingState.Error("Parent must be logged in to generate a code")
            return
        }

        _pairingState.value = PairingState.Generating
        // Stops the old countdown and listener so they cannot emit states for a previous code.
        cleanup()

        viewModelScope.launch {
            val result = userRepository.generatePairingCode(parentId)
            if (result.isSuccess) {
                val code = result.getOrThrow()
                currentCode = code
                // 15 * 60 gives 900 seconds.
                startCountdown(code, 15 * 60L) // 15 minutes in seconds
                listenForChildUsage(code)
            } else {
                _pairingState.value = PairingState.Error(
                    result.exceptionOrNull()?.message ?: "Failed to generate code"
                )
            }
        }
    }

    fun checkExistingPairingCode() {
        val parentId = auth.currentUser?.uid
        if (parentId == null) {
            _pairingState.value = PairingState.Error("Parent must be logged in to pairing screen")
            return
        }

        _pairingState.value = PairingState.Generating
        cleanup()

        viewModelScope.launch {
            val result = userRepository.getActivePairingCode(parentId)
            if (result.isSuccess) {
                val activeCodeData = result.getOrNull()
                if (activeCodeData != null) {
                    val (code, expiresAt) = activeCodeData
                    val now = System.currentTimeMillis()
                    // expiresAt is compared with System.currentTimeMillis, so it is epoch
                    // milliseconds. Integer division truncates: 90,500 ms left gives 90 s, and 900
                    // ms left gives 0, which counts as expired.
                    val timeRemainingSecs = (expiresAt - now) / 1000
                    
                    if (timeRemainingSecs > 0) {
                        currentCode = code
                        startCountdown(code, timeRemainingSecs)
                        listenForChildUsage(code)
                        return@launch
                    }
                }
                // Fallback: Active code does not exist or is already expired!
                _pairingState.value = PairingState.Idle
            } else {
                _pairingState.value = PairingState.Error(
                    result.exceptionOrNull()?.message ?: "Failed to check existing code"
                )
            }
        }
    }

    private fun startCountdown(code: String, totalSeconds: Long) {
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            var remaining = totalSeconds
            // The loop counts down inclusively, so 900 emits 901 states, from 900 down to 0, about
            // one second apart, before Expired.
            while (remaining >= 0) {
                _pairingState.value = PairingState.DisplayingCode(code, remaining)
                delay(1000L)
                remaining--
            }
            // After Expired the listener is removed, but codeListener keeps its handle until the
            // next cleanup.
            _pairingState.value = PairingState.Expired
            // Clean up listener when code expired
            codeListener?.remove()
        }
    }

    private fun listenForChildUsage(code: String) {
        // Replaces any earlier listener so that only the current code's document is watched.
        codeListener?.remove()
        codeListener = db.collection("pairingCodes")
            .document(code)
            .addSnapshotListener { snapshot, e ->
                if (e != null) {
                    // Listener errors return without changing state, and the countdown keeps
                    // running.
                    return@addSnapshotListener
                }

                if (snapshot != null && snapshot.exists()) {
                    // A missing or non-boolean used field counts as false.
                    val isUsed = snapshot.getBoolean("used") ?: false
                    if (isUsed) {
                        _pairingState.value = PairingState.Success
                        grantFreeTrialHook()
                        // cleanup cancels the countdown, so no later DisplayingCode or Expired
                        // overwrites Success. It also removes this listener.
                        cleanup()
                    }
                }
            }
    }

    private fun grantFreeTrialHook() {
        // Does nothing if no user is signed in when pairing succeeds.
        val parentId = auth.currentUser?.uid ?: return
        viewModelScope.launch {
            try {
                val docRef = db.collection("identity")
                    .document("subscriptions")
                    .collection("records")
                    .document(parentId)

                val doc = docRef.get().await()
                if (doc.exists()) {
                    val planTier = doc.getString("planTier")
                    // A record already at PREMIUM is left untouched. Any other tier, or a missing
                    // document, gets the trial.
                    if (planTier == "PREMIUM") {
                        return@launch // already premium
                    }
                }

                // Grant 3 days trial
                val expiryDate = Date(System.currentTimeMillis() + (3L * 24 * 60 * 60 * 1000))
                // expiryDate is now plus 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms.
                val data = hashMapOf(
                    "planTier" to "PREMIUM",
                    "paymentStatus" to "trial",
                    "expiryDate" to Timestamp(expiryDate),
                    "features" to listOf(
                        "pdf_reports",
                        "unlimited_geofencing",
                        "real_time_tracking",
                        "advanced_analytics",
                        "sos_alerts"
                    )
                )
                // merge writes only these four fields and keeps any other fields already in the
                // record.
                docRef.set(data, SetOptions.merge()).await()
            } catch (e: Exception) {
                // A failed read or write is only logged, and Success stays set.
                Log.e("PairingViewModel", "Failed to grant free trial: ${e.message}")
            }
        }
    }

    /**
     * Public so the screen can stop the countdown and listener itself. It leaves pairingState
     * unchanged.
     */
    fun cleanup() {
        countdownJob?.cancel()
        codeListener?.remove()
        countdownJob = null
        codeListener = null
        currentCode = null
    }

    /**
     * The Firestore listener is not tied to viewModelScope, so it must be removed here explicitly.
     */
    override fun onCleared() {
        super.onCleared()
        cleanup()
    }
}
