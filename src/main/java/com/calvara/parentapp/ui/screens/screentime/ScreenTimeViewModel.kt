/*
 * Feeds a parent's screen-time screen from Firestore and writes the parent's controls back to it.
 * observeTodayUsage is the entry point: it drops every listener left from an earlier child and
 * resets the state to loading for today. It then attaches live listeners on the child's control
 * config, user record, app restrictions, the seven daily usage documents of the current week and
 * the selected day's totals. Every listener folds its result into the single ScreenTimeState by
 * copying the current value, so each field is written only by the listener that owns it.
 * selectDate swaps the day listeners, and the control methods write to Firestore and rely on those
 * listeners to bring each change back into state.
 */
package com.calvara.parentapp.ui.screens.screentime

import androidx.lifecycle.ViewModel
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Every listener registration is kept in a field so it can be removed before it is replaced, and
 * onCleared removes all of them when the ViewModel is discarded.
 */
class ScreenTimeViewModel : ViewModel() {

    private val firestore = FirebaseFirestore.getInstance()
    /**
     * Each callback replaces the whole value with copy(), so fields that a callback does not name
     * keep what other listeners last wrote.
     */
    private val _state = MutableStateFlow(ScreenTimeState())
    val state: StateFlow<ScreenTimeState> = _state.asStateFlow()

    private var dailyUsageRegistration: ListenerRegistration? = null
    private var dailyAppsRegistration: ListenerRegistration? = null
    private var configLimitsRegistration: ListenerRegistration? = null
    private var deviceStatusRegistration: ListenerRegistration? = null
    private var installedAppsRegistration: ListenerRegistration? = null
    /**
     * Holds seven registrations, one for each day of the week being shown, and observeWeekUsage
     * replaces them together.
     */
    private val weeklyRegistrations = mutableListOf<ListenerRegistration>()

    fun observeTodayUsage(childId: String) {
        // Removing these before reassigning stops a listener for the previously observed child
        // from writing into the new child's state.
        dailyUsageRegistration?.remove()
        dailyAppsRegistration?.remove()
        configLimitsRegistration?.remove()
        deviceStatusRegistration?.remove()
        installedAppsRegistration?.remove()
        weeklyRegistrations.forEach { it.remove() }
        weeklyRegistrations.clear()

        // The state is rebuilt rather than copied, so values from a previous child disappear.
        // isLoading stays true until the daily summary listener attached in selectDate answers.
        _state.value = ScreenTimeState(isLoading = true, selectedDate = Date())

        // 1. Observe live control configurations (Lockdown, Unlock Target, and Daily Limit)
        configLimitsRegistration = firestore
            .collection("control")
            .document("configs")
            .collection("records")
            .document(childId)
            .addSnapshotListener { snapshot, _ ->
                if (snapshot != null && snapshot.exists()) {
                    // A missing field leaves dailyLimitMs null rather than zero.
                    val dailyLimitMs = snapshot.getLong("screenTimeDailyLimitMs")
                    val locked = snapshot.getBoolean("isDeviceLocked") ?: false
                    val unlockTarget = snapshot.getString("remoteUnlockTarget")
                    val unlockTargetLabelFromDoc = snapshot.getString("remoteUnlockTargetLabel")
                    // A missing expiry becomes 0, which is already past, so the label lookup below
                    // is skipped.
                    val unlockExpiry = snapshot.getLong("remoteUnlockExpiry") ?: 0L
                    _state.value = _state.value.copy(
                        dailyLimitMs = dailyLimitMs,
                        isDeviceLocked = locked,
                        remoteUnlockTarget = unlockTarget,
                        remoteUnlockTargetLabel = unlockTargetLabelFromDoc,
                        remoteUnlockExpiry = unlockExpiry
                    )

                    // If target is present but label is missing, search the queue
                    // for the ACCESS_REQUEST command that matches this target to extract its name
                    if (unlockTarget != null && unlockTargetLabelFromDoc == null && unlockExpiry > System.currentTimeMillis()) {
                        // This is a one-time read, not a listener, so it is neither tracked nor
                        // removed. It runs on each config snapshot that has a live target but no
                        // label.
                        firestore
                            .collection("control")
                            .document("commands")
                            .collection("records")
                            .document(childId)
                            .collection("queue")
                            .get()
                            .addOnSuccessListener { queueSnap ->
                                val matchedCmd = queueSnap.documents.find { doc ->
                                    val type = doc.getString("commandType")
                                    // The command type is matched case-insensitively. A command
                                    // matches only when its payload target equals the unlock
                                    // target and it carries a non-blank targetName, and find keeps
                                    // the first such document.
                                    if (type?.equals("ACCESS_REQUEST", ignoreCase = true) == true) {
                                        val payload = doc.get("payload") as? Map<*, *>
                                        val target = payload?.get("target") as? String
                                        val targetName = payload?.get("targetName") as? String
                                        target == unlockTarget && !targetName.isNullOrBlank()
                                    } else {
                                        false
                                    }
                                }
                                if (matchedCmd != null) {
                                    // The payload is read again because find returns the whole
                                    // document, not the name it checked.
                                    val extractedName = (matchedCmd.get("payload") as? Map<*, *>)?.get("targetName") as? String
                                    // Once the label is written back, the next config snapshot
                                    // carries it, so the queue is not searched again for this
                                    // target.
                                    if (!extractedName.isNullOrBlank()) {
                                        // Another child's state, loaded meanwhile, is left alone.
                                        if (_state.value.remoteUnlockTarget == unlockTarget) _state.value = _state.value.copy(remoteUnlockTargetLabel = extractedName)
                                        // Heal the main configuration record in Firestore asynchronously
                                        snapshot.reference.update("remoteUnlockTargetLabel", extractedName)
                                    }
                                }
                            }
                    }
                }
            }

        // 2. Listen to live device telemetry/connection status from users collection
        deviceStatusRegistration = firestore
            .collection("identity")
            .document("users")
            .collection("records")
            .document(childId)
            .addSnapshotListener { snapshot, _ ->
                if (snapshot != null && snapshot.exists()) {
                    // isChildOffline follows the connection state the child's phone reports in
                    // status.online; a record without it is not taken as offline.
                    val isOffline = snapshot.getBoolean("status.online") == false
                    _state.value = _state.value.copy(
                        isChildOffline = isOffline
                    )
                }
            }

        // 3. Listen to the installed applications config to sync toggle states
        installedAppsRegistration = firestore
            .collection("control")
            .document("configs")
            .collection("records")
            .document(childId)
            .collection("apps")
            .addSnapshotListener { snapshot, _ ->
                if (snapshot != null) {
                    // The three collections are rebuilt from the full snapshot each time, so an
                    // app whose document is deleted drops out of all of them.
                    val blocked = mutableListOf<String>()
                    val whitelisted = mutableListOf<String>()
                    val limits = mutableMapOf<String, Long>()

                    snapshot.documents.forEach { doc ->
                        val pkg = doc.getString("packageName") ?: doc.id
                        val restrictions = doc.get("restrictions") as? Map<*, *>
                        // A document without a restrictions map counts as ALLOWED, with no limit
                        // and no whitelisting.
                        val status = restrictions?.get("status") as? String ?: "ALLOWED"
                        val appLimitMs = (restrictions?.get("dailyLimitMs") as? Number)?.toLong() ?: 0L
                        val whitelistedVal = restrictions?.get("whitelisted") as? Boolean ?: false

                        if (status == "BLOCKED") blocked.add(pkg)
                        // Either flag is enough to whitelist an app. A status of BLOCKED with
                        // whitelisted true puts the package in both blocked and whitelisted.
                        if (whitelistedVal || status == "WHITELISTED") whitelisted.add(pkg)
                        // A limit counts only while the status is LIMITED. For example, status
                        // BLOCKED with dailyLimitMs 3600000 adds no entry, and neither does
                        // LIMITED with 0.
                        if (appLimitMs > 0L && status == "LIMITED") limits[pkg] = appLimitMs
                    }
                    _state.value = _state.value.copy(
                        blockedPackages = blocked,
                        whitelistedPackages = whitelisted,
                        appDailyLimits = limits
                    )
                }
            }

        // 4. Fetch weekly usage
        observeWeekUsage(childId, _state.value.selectedDate)

        // The selected date was just set to this same date, so selectDate finds no change of week
        // and attaches only the day listeners. The week listeners are not attached twice.
        selectDate(childId, _state.value.selectedDate)
    }

    /**
     * Calendar moves to the Sunday that starts the date's week. The calendar takes US weeks, which
     * start on Sunday, whatever the default locale, so a Wednesday maps three days back.
     * observeWeekUsage repeats the same steps, so both agree on which week a date belongs to.
     */
    private fun getWeekStartStr(date: Date): String {
        val cal = Calendar.getInstance(Locale.US)
        cal.time = date
        cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
        // The returned key is only compared for equality in selectDate and is never used as a
        // document id.
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.time)
    }

    private fun observeWeekUsage(childId: String, date: Date) {
        // The old week's listeners are removed first, or days from the previous week would keep
        // writing into the shared state.
        weeklyRegistrations.forEach { it.remove() }
        weeklyRegistrations.clear()

        val cal = Calendar.getInstance(Locale.US)
        cal.time = date
        // Only the weekday changes, so the time of day from date is carried onto each of the seven
        // dates.
        cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)

        // The date is captured before the calendar advances. Seven days give Sunday through
        // Saturday.
        val weekDates = (0..6).map {
            val d = cal.time
            cal.add(Calendar.DAY_OF_YEAR, 1)
            d
        }

        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // All seven callbacks share usageMap, and it outlives this call. Each callback publishes a
        // copy made with toMap, and a day that has not answered yet is absent rather than zero.
        val usageMap = mutableMapOf<String, Long>()

        weekDates.forEach { d ->
            val dateKey = sdf.format(d)
            // A child id c1 gives c1_ followed by the yyyy-MM-dd date, the same key format
            // selectDate uses for the day view.
            val docId = "${childId}_$dateKey"
            val reg = firestore
                .collection("telemetry")
                .document("screenTime")
                .collection("daily")
                .document(docId)
                .addSnapshotListener { snapshot, _ ->
                    val ms = snapshot?.getLong("totalScreenTimeMs") ?: 0L
                    // A failed listener gives a null snapshot and an absent document gives no
                    // field. Both record 0 for that day, the same as a day with no use.
                    usageMap[dateKey] = ms
                    _state.value = _state.value.copy(weeklyUsageMap = usageMap.toMap())
                }
            weeklyRegistrations.add(reg)
        }
    }

    /**
     * Points the day view at date. It publishes the date first, re-attaches the week listeners
     * only when the week changes, then swaps both day listeners.
     */
    fun selectDate(childId: String, date: Date) {
        // The old week is read before selectedDate is overwritten below. Reversing the order would
        // make both keys equal, and the week would never refresh.
        val oldWeekStart = getWeekStartStr(_state.value.selectedDate)
        val newWeekStart = getWeekStartStr(date)

        _state.value = _state.value.copy(
            selectedDate = date
        )

        if (oldWeekStart != newWeekStart) {
            observeWeekUsage(childId, date)
        }

        // Without these removals, listeners on the previously selected day would keep overwriting
        // the totals and the app breakdown.
        dailyUsageRegistration?.remove()
        dailyAppsRegistration?.remove()

        // Uses the default time zone, as observeWeekUsage does, so the day document matches one of
        // the week's keys.
        val dateKey = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)
        val docId = "${childId}_$dateKey"

        val dailyDocRef = firestore
            .collection("telemetry")
            .document("screenTime")
            .collection("daily")
            .document(docId)

        // Fetch daily summary node
        dailyUsageRegistration = dailyDocRef.addSnapshotListener { snapshot, error ->
            if (error != null) {
                // isLoading is cleared on error too, so the screen stops waiting. errorMessage
                // stays set until observeTodayUsage rebuilds the whole state.
                _state.value = _state.value.copy(isLoading = false, errorMessage = error.message ?: "Failed to load usage data.")
                return@addSnapshotListener
            }

            if (snapshot != null && snapshot.exists()) {
                val totalMs = snapshot.getLong("totalScreenTimeMs") ?: 0L
                val lastUpdated = snapshot.getDate("lastUpdated")
                _state.value = _state.value.copy(
                    totalScreenTimeMs = totalMs,
                    isLoading = false,
                    lastSyncedAt = lastUpdated
                )
            } else {
                // A day with no document shows 0 use and no sync time instead of an error.
                _state.value = _state.value.copy(
                    totalScreenTimeMs = 0L,
                    isLoading = false,
                    lastSyncedAt = null
                )
            }
        }

        // Fetch detailed apps breakdown subcollection
        dailyAppsRegistration = dailyDocRef.collection("apps").addSnapshotListener { snapshot, _ ->
            if (snapshot != null) {
                // These maps are rebuilt on every snapshot and replace the previous ones whole.
                val breakdown = mutableMapOf<String, Long>()
                val names = mutableMapOf<String, String>()
                val icons = mutableMapOf<String, String>()

                snapshot.documents.forEach { doc ->
                    val pkg = doc.getString("packageName") ?: doc.id
                    val duration = doc.getLong("durationMs") ?: 0L
                    // When a document has no appName, the package name is used as its display
                    // name.
                    val appName = doc.getString("appName") ?: pkg
                    val iconBase64 = doc.getString("iconBase64") ?: ""

                    breakdown[pkg] = duration
                    names[pkg] = appName
                    // Empty icon strings are left out, so an app without an icon has no entry in
                    // icons.
                    if (iconBase64.isNotEmpty()) {
                        icons[pkg] = iconBase64
                    }
                }

                _state.value = _state.value.copy(
                    appUsageMap = breakdown,
                    appNameMap = names,
                    appIconMap = icons
                )
            }
        }
    }

    // --- FUNCTIONAL REMOTE CONTROLS (FIRESTORE COMMANDS BRIDGE) ---

    fun setDailyLimit(childId: String, limitMs: Long?) {
        val configRef = firestore
            .collection("control")
            .document("configs")
            .collection("records")
            .document(childId)

        // Merge touches only this field. A null limit stores an explicit null, which the config
        // listener reads back as null.
        configRef.set(
            mapOf("screenTimeDailyLimitMs" to limitMs),
            com.google.firebase.firestore.SetOptions.merge()
        )
    }

    fun toggleLockdown(childId: String, lock: Boolean) {
        // The command id comes from the current time in milliseconds.
        val commandId = "cmd_parent_${System.currentTimeMillis()}"
        val commandType = if (lock) "LOCK_DEVICE" else "UNLOCK_DEVICE"

        // expiresAt uses the phone's clock plus 5 * 60 * 1000 = 300000 ms, while createdAt is set
        // by the server's clock.
        firestore
            .collection("control")
            .document("commands")
            .collection("records")
            .document(childId)
            .collection("queue")
            .document(commandId)
            .set(
                mapOf(
                    "commandType" to commandType,
                    "payload" to emptyMap<String, Any>(),
                    "status" to "PENDING",
                    "retryCount" to 0,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "expiresAt" to com.google.firebase.Timestamp(Date(System.currentTimeMillis() + 5 * 60 * 1000)),
                    "schemaVersion" to 7
                )
            )

        // Also update the direct lock state field
        val configRef = firestore
            .collection("control")
            .document("configs")
            .collection("records")
            .document(childId)

        // The lock flag is also written directly, so the config listener shows the new state
        // without depending on the queued command. The two writes are separate, so one can succeed
        // while the other fails.
        configRef.set(
            mapOf("isDeviceLocked" to lock),
            com.google.firebase.firestore.SetOptions.merge()
        )
    }

    /**
     * With merge, the nested restrictions map is merged field by field, so a dailyLimitMs already
     * stored for the app is kept; whitelisted is cleared, as a blocked app is not whitelisted.
     */
    fun toggleAppBlock(childId: String, packageName: String, isBlocked: Boolean) {
        // Unblocking writes ALLOWED, which also replaces a LIMITED status. The stored dailyLimitMs
        // then stops counting in the apps listener even though it stays in the document.
        val newStatus = if (isBlocked) "BLOCKED" else "ALLOWED"

        firestore
            .collection("control")
            .document("configs")
            .collection("records")
            .document(childId)
            .collection("apps")
            .document(packageName)
            .set(
                mapOf(
                    "packageName" to packageName,
                    "restrictions" to mapOf("status" to newStatus, "whitelisted" to false)
                ),
                com.google.firebase.firestore.SetOptions.merge()
            )
    }

    fun toggleAppWhitelist(childId: String, packageName: String, isWhitelisted: Boolean) {
        // Turning the whitelist off writes ALLOWED, which also replaces a BLOCKED or LIMITED
        // status. Because of merge, dailyLimitMs is left as stored.
        val restrictionsStatus = if (isWhitelisted) "WHITELISTED" else "ALLOWED"

        firestore
            .collection("control")
            .document("configs")
            .collection("records")
            .document(childId)
            .collection("apps")
            .document(packageName)
            .set(
                mapOf(
                    "packageName" to packageName,
                    "restrictions" to mapOf("status" to restrictionsStatus, "whitelisted" to isWhitelisted)
                ),
                com.google.firebase.firestore.SetOptions.merge()
            )
    }

    fun setAppLimit(childId: String, packageName: String, limitMs: Long?) {
        // A null limit writes ALLOWED with dailyLimitMs 0. A limit of 0 still writes LIMITED, but
        // the apps listener ignores limits that are not above 0. The whitelisted flag is left
        // untouched.
        val status = if (limitMs != null) "LIMITED" else "ALLOWED"

        firestore
            .collection("control")
            .document("configs")
            .collection("records")
            .document(childId)
            .collection("apps")
            .document(packageName)
            .set(
                mapOf(
                    "packageName" to packageName,
                    "restrictions" to mapOf("status" to status, "dailyLimitMs" to (limitMs ?: 0L))
                ),
                com.google.firebase.firestore.SetOptions.merge()
            )
    }

    /**
     * Only queues a command with the same shape as the lock command. Any new usage arrives through
     * the daily and weekly listeners already attached.
     */
    fun requestUsageSync(childId: String) {
        val commandId = "cmd_parent_${System.currentTimeMillis()}"

        firestore
            .collection("control")
            .document("commands")
            .collection("records")
            .document(childId)
            .collection("queue")
            .document(commandId)
            .set(
                mapOf(
                    "commandType" to "SYNC_NOW",
                    "payload" to emptyMap<String, Any>(),
                    "status" to "PENDING",
                    "retryCount" to 0,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "expiresAt" to com.google.firebase.Timestamp(Date(System.currentTimeMillis() + 5 * 60 * 1000)),
                    "schemaVersion" to 7
                )
            )
    }

    fun revokeAccess(childId: String) {
        val configRef = firestore
            .collection("control")
            .document("configs")
            .collection("records")
            .document(childId)

        // update, unlike set with merge, fails when the config document does not exist. After the
        // deletes, the config listener reads a null target and an expiry of 0.
        configRef.update(
            mapOf(
                "remoteUnlockTarget" to FieldValue.delete(),
                "remoteUnlockExpiry" to FieldValue.delete()
            )
        )
    }

    /**
     * Removes every tracked listener. A queue read started by the config listener is not among
     * them and may still finish.
     */
    override fun onCleared() {
        dailyUsageRegistration?.remove()
        dailyAppsRegistration?.remove()
        configLimitsRegistration?.remove()
        deviceStatusRegistration?.remove()
        installedAppsRegistration?.remove()
        weeklyRegistrations.forEach { it.remove() }
        weeklyRegistrations.clear()
        super.onCleared()
    }
}
