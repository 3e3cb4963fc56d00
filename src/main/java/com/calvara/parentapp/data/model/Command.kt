package com.calvara.parentapp.data.model

import com.google.firebase.Timestamp

/**
 * Command Model
 * 
 * Represents a remote command.
 */
data class Command(
    val id: String = "",
    
    /**
     * Command type
     */
    val commandType: String = "",
    
    /**
     * Command parameters
     */
    val payload: Map<String, String> = emptyMap(),
    
    /**
     * Command status
     */
    val status: String = "PENDING",
    
    /**
     * Error code if command failed
     */
    val errorCode: String? = null,
    
    /**
     * Number of retry attempts
     */
    val retryCount: Int = 0,
    
    /**
     * User ID who sent this command
     */
    val sentBy: String = "",
    
    /**
     * Creation timestamp
     */
    val createdAt: Timestamp? = null,
    
    /**
     * Processed timestamp
     */
    val processedAt: Timestamp? = null,
    
    /**
     * Expiry timestamp
     */
    val expiresAt: Timestamp? = null,
    
    /**
     * Schema version (defaults to 4)
     */
    val schemaVersion: Int = 4
)
