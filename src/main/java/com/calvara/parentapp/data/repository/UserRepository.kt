/*
 * Wraps the Firestore reads and writes for parent users, their family memberships and pairing
 * codes. Users, memberships and families are stored in "records" subcollections under the identity
 * collection, and a membership links a userId to a familyId with a role and a status. Each suspend
 * method awaits its Firestore task and turns exceptions into false, null or Result.failure instead
 * of throwing. generatePairingCode creates the parent's family and ACTIVE PARENT membership on
 * first use, and checkHasChildren and getChildren start from that membership to reach ACTIVE CHILD
 * memberships. deleteChild soft-deletes a child by suspending the membership and flagging the user
 * record, and both changes hide the child from getChildren.
 */
package com.calvara.parentapp.data.repository

import android.util.Log
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import com.calvara.parentapp.data.repository.model.User
import java.security.SecureRandom
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class UserRepository {
    private val db = FirebaseFirestore.getInstance()
    /**
     * User documents are keyed by uid, which lets the single-document reads and writes below
     * address them directly.
     */
    private val usersCollection = db.collection("identity").document("users").collection("records")
    private val membershipsCollection = db.collection("identity").document("memberships").collection("records")
    private val pairingCollection = db.collection("pairingCodes")
    /**
     * One SecureRandom instance is shared by every pairing-code draw made through this repository.
     */
    private val codeRandom = SecureRandom()

    /**
     * Returns false both when the document is missing and when the read throws, so callers cannot
     * tell a new user from a network error.
     */
    suspend fun checkUserExists(uid: String): Boolean {
        return try {
            val snapshot = usersCollection.document(uid).get().await()
            snapshot.exists()
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    suspend fun saveUser(user: User): Result<Unit> {
        return try {
            // A set without merge replaces the whole document, so any stored field the User object
            // doesn't carry is dropped.
            usersCollection.document(user.uid).set(user).await()
            Result.success(Unit)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.failure(e)
        }
    }

    suspend fun updateUserProfile(uid: String, name: String, phoneNumber: String, email: String): Result<Unit> {
        return try {
            val docRef = usersCollection.document(uid)
            val userMap = mapOf(
                "uid" to uid,
                "name" to name,
                "email" to email,
                "role" to "PARENT",
                "phoneNumber" to phoneNumber
            )
            // Merge writes only these five keys and keeps every other field. Role is reset to
            // PARENT on each profile update.
            docRef.set(userMap, SetOptions.merge()).await()
            Result.success(Unit)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.failure(e)
        }
    }

    fun addFcmToken(userId: String, token: String) {
        val docRef = usersCollection.document(userId)
        // update fails if the user document doesn't exist yet. arrayUnion adds the token only when
        // it is absent, so repeated calls store no duplicates. The caller gets no result, and
        // failures are only printed.
        docRef.update("fcmTokens", FieldValue.arrayUnion(token))
            .addOnFailureListener { e -> e.printStackTrace() }
    }

    suspend fun ensureEmailSaved(uid: String, email: String): Result<Unit> {
        return try {
            // Merge creates the document if it is missing and otherwise touches only these three
            // keys.
            usersCollection.document(uid).set(
                mapOf(
                    "email" to email,
                    "uid" to uid,
                    "role" to "PARENT"
                ),
                SetOptions.merge()
            ).await()
            Result.success(Unit)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.failure(e)
        }
    }

    suspend fun getUser(uid: String): User? {
        return try {
            val snapshot = usersCollection.document(uid).get().await()
            // A missing document and a failed read both yield null.
            if (snapshot.exists()) snapshot.toObject(User::class.java) else null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /** Check if the parent has any ACTIVE children via memberships. */
    suspend fun checkHasChildren(parentId: String): Boolean {
        return try {
            val parentMembersSnap = membershipsCollection
                .whereEqualTo("userId", parentId)
                .whereEqualTo("role", "PARENT")
                .whereEqualTo("status", "ACTIVE")
                .get().await()

            val familyIds = parentMembersSnap.documents.mapNotNull {
                it.getString("familyId")
            }
            // A parent with no active family has no children, so the per-family queries are
            // skipped.
            if (familyIds.isEmpty()) return false

            for (familyId in familyIds) {
                val childrenSnap = membershipsCollection
                    .whereEqualTo("familyId", familyId)
                    .whereEqualTo("role", "CHILD")
                    .whereEqualTo("status", "ACTIVE")
                    .limit(1)
                    .get().await()
                // limit(1) is enough because only existence matters, and the loop stops at the
                // first family that has an active child.
                if (!childrenSnap.isEmpty) return true
            }
            false
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Builds a two-level live query. A one-time read finds the parent's families, a listener on
     * CHILD memberships follows who belongs to them, and each membership snapshot rebuilds a
     * listener on those children's user documents. The family set is fixed when collection starts,
     * so a family the parent joins later appears only after the flow is collected again.
     */
    fun getChildren(parentId: String): Flow<List<User>> = callbackFlow {
        var familyMembersListener: ListenerRegistration? = null
        var childDocsListener: ListenerRegistration? = null

        val job = launch(Dispatchers.IO) {
            try {
                val parentMembersSnap = membershipsCollection
                    .whereEqualTo("userId", parentId)
                    .whereEqualTo("role", "PARENT")
                    .whereEqualTo("status", "ACTIVE")
                    .get().await()
                val familyIds = parentMembersSnap.documents.mapNotNull { it.getString("familyId") }
                if (familyIds.isEmpty()) {
                    // Emitting an empty list gives collectors a value instead of leaving them
                    // waiting. The flow stays open until it is cancelled.
                    trySend(emptyList())
                    return@launch
                }

                // Listen to all active CHILD records of these families
                familyMembersListener = membershipsCollection
                    .whereIn("familyId", familyIds)
                    .whereEqualTo("role", "CHILD")
                    .whereEqualTo("status", "ACTIVE")
                    .addSnapshotListener { membersSnap, error ->
                        if (error != null) {
                            Log.e("UserRepository", "Membership listener error: ${error.message}")
                            // On listener errors the flow emits an empty list rather than closing,
                            // so collectors see "no children".
                            trySend(emptyList())
                            return@addSnapshotListener
                        }
                        val childIds = membersSnap?.documents?.mapNotNull { it.getString("userId") } ?: emptyList()
                        if (childIds.isEmpty()) {
                            // The last child's documents are no longer listened to.
                            childDocsListener?.remove()
                            trySend(emptyList())
                            return@addSnapshotListener
                        }

                        // Replace the previous listener on the child User documents
                        childDocsListener?.remove()
                        childDocsListener = usersCollection
                            .whereIn("uid", childIds)
                            .addSnapshotListener { usersSnap, usersError ->
                                if (usersError != null) {
                                    Log.e("UserRepository", "User docs listener error: ${usersError.message}")
                                    trySend(emptyList())
                                    return@addSnapshotListener
                                }
                                // Children with isDeleted set are dropped even while their
                                // membership is still ACTIVE, which covers the gap before
                                // deleteChild's batch reaches this listener.
                                trySend(usersSnap?.documents?.mapNotNull { it.toObject(User::class.java) }?.filter { !it.isDeleted } ?: emptyList())
                            }
                    }
            } catch (e: Exception) {
                Log.e("UserRepository", "getChildren error: ${e.message}")
                trySend(emptyList())
            }
        }

        // awaitClose keeps the flow alive until the collector cancels. It then stops the lookup
        // job and removes both listeners, which are captured by reference through the vars above.
        awaitClose {
            job.cancel()
            familyMembersListener?.remove()
            childDocsListener?.remove()
        }
    }

    suspend fun generatePairingCode(parentId: String): Result<String> {
        return try {
            // Create a family for this parent if they don't have one yet.
            val existingMembership = membershipsCollection
                .whereEqualTo("userId", parentId)
                .whereEqualTo("role", "PARENT")
                .whereEqualTo("status", "ACTIVE")
                .get().await()
            // For an existing parent the first membership's family is used, and a membership
            // missing familyId falls back to parentId.
            val familyId = if (existingMembership.documents.isNotEmpty()) {
                existingMembership.documents.first().getString("familyId") ?: parentId
            } else {
                val familiesCollection = db.collection("identity").document("families").collection("records")
                // The family document id equals parentId, and the membership id follows the
                // "familyId_userId" pattern that deleteChild relies on to find a child's
                // membership.
                val newFamilyId = parentId // Use parentId as familyId
                val batch = db.batch()
                val familyRef = familiesCollection.document(newFamilyId)
                batch.set(familyRef, hashMapOf(
                    "familyId" to newFamilyId,
                    "ownerId" to parentId,
                    "createdAt" to FieldValue.serverTimestamp()
                ))
                // Also add parent as a member
                val membershipId = "${newFamilyId}_${parentId}"
                val memberRef = membershipsCollection.document(membershipId)
                batch.set(memberRef, hashMapOf(
                    "membershipId" to membershipId,
                    "familyId" to newFamilyId,
                    "userId" to parentId,
                    "role" to "PARENT",
                    "status" to "ACTIVE",
                    "joinedAt" to FieldValue.serverTimestamp()
                ))
                // The batch commits the family and the parent membership together, so neither is
                // written without the other.
                batch.commit().await()
                newFamilyId
            }

            // Generate a unique 6-digit numeric pairing code
            var newCode: String? = null
            for (attempt in 1..5) {
                // nextInt(900000) returns 0 to 899999, so candidates range from 100000 to 999999
                // and always have six digits.
                val candidate = (100000 + codeRandom.nextInt(900000)).toString()
                val doc = pairingCollection.document(candidate).get().await()
                if (!doc.exists()) {
                    newCode = candidate
                    break
                }
            }

            if (newCode == null) {
                // After five draws that all hit existing documents, the method gives up instead of
                // looping further.
                return Result.failure(Exception("Failed to generate a unique code. Please try again."))
            }

            // Set expiration to 15 minutes from now
            val expiryTime = Date(System.currentTimeMillis() + 15 * 60 * 1000)

            val pairingData = hashMapOf(
                "parentId" to parentId,
                "familyId" to familyId,
                "childId" to null,
                "createdAt" to FieldValue.serverTimestamp(),
                "expiresAt" to expiryTime,
                "used" to false
            )

            // The code itself is the document id, which lets the existence check above look a code
            // up directly.
            pairingCollection.document(newCode).set(pairingData).await()
            Result.success(newCode)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.failure(e)
        }
    }

    /**
     * Returns the id and expiry in milliseconds of an unused code that has not expired yet, or
     * null when none matches. If several are unexpired, the first one in query order is returned.
     */
    suspend fun getActivePairingCode(parentId: String): Result<Pair<String, Long>?> {
        return try {
            val query = pairingCollection
                .whereEqualTo("parentId", parentId)
                .whereEqualTo("used", false)
                .get()
                .await()

            val currentTime = System.currentTimeMillis()
            for (doc in query.documents) {
                // Documents without a date-typed expiresAt are skipped rather than treated as
                // expired or valid.
                val expiresAtDate = doc.getDate("expiresAt") ?: continue
                val expiresAtMillis = expiresAtDate.time
                if (expiresAtMillis > currentTime) {
                    return Result.success(Pair(doc.id, expiresAtMillis))
                }
            }
            Result.success(null)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.failure(e)
        }
    }

    suspend fun deleteChild(childId: String): Result<Unit> {
        return try {
            // Find the family the child belongs to from the user record
            val childDoc = usersCollection.document(childId).get().await()
            // If the user record has no familyId, only the isDeleted flag is written.
            val familyId = childDoc.getString("familyId")

            val batch = db.batch()
            // Mark their membership as SUSPENDED
            if (familyId != null) {
                val membershipId = "${familyId}_${childId}"
                val memberRef = membershipsCollection.document(membershipId)
                // batch.update requires the membership document to exist. If it is missing, the
                // whole commit fails and isDeleted is not written either.
                batch.update(memberRef, "status", "SUSPENDED")
            }
            // Also flag on user record
            val userRef = usersCollection.document(childId)
            // isDeleted is the flag getChildren filters on.
            batch.update(userRef, "isDeleted", true)
            batch.commit().await()
            Result.success(Unit)
        } catch (e: Exception) {
            e.printStackTrace()
            Result.failure(e)
        }
    }
}
