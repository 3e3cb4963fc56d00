/*
 * UI states for a report request: idle, in progress, succeeded, or failed with a message.
 */
package com.calvara.parentapp.ui.screens.reports

sealed class ReportUiState {
    object Idle : ReportUiState()
    object Requesting : ReportUiState()
    object Success : ReportUiState()
    data class Error(val message: String) : ReportUiState()
}
