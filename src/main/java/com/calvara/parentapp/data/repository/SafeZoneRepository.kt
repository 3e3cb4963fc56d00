/*
 * Stores and watches parent-defined safe zones in Firestore under telemetry/geofences/zones.
 * addSafeZone first resolves which child the zone belongs to through getChildIds, then resolves
 * the family through getFamilyId, applies a five-zone cap to new zones, and writes the zone under
 * its zoneId. deleteSafeZone removes one zone document by id. getSafeZones streams a child's zones
 * as a Flow backed by a snapshot listener, and also pushes progress messages to a Realtime
 * Database debug path. All methods share the single Firestore instance held in db.
 */
package com.calvara.parentapp.data.repository

import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import com.calvara.parentapp.data.model.SafeZone
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import java.util.UUID

class SafeZoneRepository {
    private val db = FirebaseFirestore.getInstance()

    /**
     * Finds the parent's children in two stages. It first reads the parent's membership records to
     * get family ids, then the ACTIVE CHILD memberships in those families. Only if that yields
     * nobody does it scan every CHILD user record for a familyId in those families or equal to
     * parentId. Any exception is logged and turned into an empty list, so callers cannot tell a
     * failure from a parent with no children.
     */
    private suspend fun getChildIds(parentId: String): List<String> {
        try {
            val parentMembersSnap = db.collection("identity").document("memberships").collection("records")
                .whereEqualTo("userId", parentId)
                .get()
                .await()
            val familyIds = parentMembersSnap.documents.mapNotNull { it.getString("familyId") }
            // The whereIn query runs only when at least one family id was found; an empty
            // familyIds skips straight to an empty result.
            val childrenFromMemberships = if (familyIds.isNotEmpty()) {
                val childrenSnap = db.collection("identity").document("memberships").collection("records")
                    .whereIn("familyId", familyIds)
                    .whereEqualTo("role", "CHILD")
                    .whereEqualTo("status", "ACTIVE")
                    .get()
                    .await()
                childrenSnap.documents.mapNotNull { it.getString("userId") }
            } else { emptyList() }

            return if (childrenFromMemberships.isNotEmpty()) {
                childrenFromMemberships
            } else {
                val childrenUserSnap = db.collection("identity").document("users").collection("records")
                    .whereEqualTo("role", "CHILD")
                    .get()
                    .await()
                childrenUserSnap.documents.mapNotNull { snapshot ->
                    val familyId = snapshot.getString("familyId")
                    // Example: parent p1 has no membership records, so familyIds is empty. A child
                    // user whose familyId is "p1" still matches through the parentId comparison,
                    // which pairs with getFamilyId returning parentId as its last fallback.
                    if (familyId != null && (familyIds.contains(familyId) || familyId == parentId)) {
                        snapshot.id
                    } else null
                }
            }
        } catch (e: Exception) {
            Log.e("SafeZoneRepository", "Error getting child IDs", e)
            return emptyList()
        }
    }

    /**
     * Resolves the familyId to stamp on a zone. The parent's first membership record wins;
     * otherwise the child's user document is used; otherwise the parent id itself is returned.
     * Unlike getChildIds, errors propagate to the caller.
     */
    private suspend fun getFamilyId(parentId: String, childId: String): String {
        try {
            val snap = db.collection("identity").document("memberships").collection("records")
                .whereEqualTo("userId", parentId).get().await()
            // When the parent has several membership records, the one chosen depends on the order
            // the query returns them.
            val fId = snap.documents.firstOrNull()?.getString("familyId")
            if (!fId.isNullOrEmpty()) return fId
            
            // Fallback: If a child is assigned, get their familyId directly from their user doc.
            if (childId.isNotEmpty()) {
                val childDoc = db.collection("identity").document("users").collection("records").document(childId).get().await()
                val childFId = childDoc.getString("familyId")
                if (!childFId.isNullOrEmpty()) return childFId
            }
        } catch (e: Exception) {
            // A failed lookup fails the save, so the zone is not filed under the parent's id.
            Log.e("SafeZoneRepository", "Error getting family ID", e)
            throw e
        }
        // Reached when neither lookup names a family; the parent's own id then serves as familyId.
        return parentId // Safe fallback
    }

    /**
     * Creates a zone when its zoneId is empty and overwrites the stored zone when zoneId is set.
     * Every failure, including one rethrown from getFamilyId, comes back as Result.failure rather
     * than an exception.
     */
    suspend fun addSafeZone(parentId: String, safeZone: SafeZone): Result<Unit> {
        return try {
            val childIds = getChildIds(parentId)
            // An empty childId falls back to the parent's first found child. With no children it
            // stays empty, and the zone cap below is then skipped.
            val targetChildId = safeZone.childId.ifEmpty {
                childIds.firstOrNull() ?: ""
            }

            val finalFamilyId = getFamilyId(parentId, targetChildId)

            val zoneId = safeZone.zoneId.ifEmpty { UUID.randomUUID().toString() }
            
            val collectionRef = db.collection("telemetry").document("geofences").collection("zones")
            
            // Enforce Maximum of 5 Safe Zones per child
            if (safeZone.zoneId.isEmpty() && targetChildId.isNotEmpty()) {
                val currentZones = collectionRef.whereEqualTo("childId", targetChildId).get().await()
                if (currentZones.size() >= 5) {
                    return Result.failure(Exception("Maximum of 5 Safe Zones allowed per child."))
                }
            }

            // The stored document always carries the resolved zoneId, childId and familyId, even
            // if the caller left them blank.
            val updatedZone = safeZone.copy(zoneId = zoneId, childId = targetChildId, familyId = finalFamilyId)
            
            collectionRef.document(zoneId)
                .set(updatedZone)
                .await()
                
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e("SafeZoneRepository", "Error saving safe zone: ${e.message}", e)
            Result.failure(e)
        }
    }

    suspend fun deleteSafeZone(parentId: String, zoneId: String): Result<Unit> {
        return try {
            db.collection("telemetry").document("geofences").collection("zones")
                .document(zoneId)
                .delete()
                .await()
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e("SafeZoneRepository", "Error deleting safe zone $zoneId", e)
            Result.failure(e)
        }
    }

    /**
     * Emits the zones for childId and emits again on every change until the collector cancels.
     * awaitClose removes the Firestore listener at that point.
     */
    fun getSafeZones(childId: String): Flow<List<SafeZone>> = callbackFlow {
        val debugRtdb = FirebaseDatabase.getInstance("https://rtdb.example")
        // With no signed-in user, debug messages go under the "unknown_parent" path.
        val currentUserId = FirebaseAuth.getInstance().currentUser?.uid ?: "unknown_parent"
        
        debugRtdb.getReference("debug_logs/parent_$currentUserId").push().setValue("Parent getSafeZones query start for childId=$childId")
        
        val query = db.collection("telemetry").document("geofences").collection("zones")
            .whereEqualTo("childId", childId)
            
        val listener = query.addSnapshotListener { snapshot, error ->
            if (error != null) {
                debugRtdb.getReference("debug_logs/parent_$currentUserId").push()
                    .setValue("Parent getSafeZones Firestore error: ${error.message} (code: ${error.code})")
                Log.e("SafeZoneRepository", "Firestore error: ${error.message}")
                // A listener error emits an empty list instead of closing the flow, so collectors
                // see no zones rather than an exception.
                trySend(emptyList())
                return@addSnapshotListener
            }
            if (snapshot != null) {
                val zones = snapshot.documents.mapNotNull { doc ->
                    doc.toObject(SafeZone::class.java)?.copy(zoneId = doc.id)
                }
                debugRtdb.getReference("debug_logs/parent_$currentUserId").push()
                    .setValue("Parent getSafeZones success: ${zones.size} zones found. IDs: ${snapshot.documents.map { it.id }.joinToString(", ")}")
                trySend(zones)
            }
        }
        awaitClose { listener.remove() }
    }
}
