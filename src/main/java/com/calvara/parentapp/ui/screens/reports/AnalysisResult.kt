/*
 * Bundles an analysis outcome: a score with its label, color and verdict, plus lists of positives,
 * risks and actions.
 */
package com.calvara.parentapp.ui.screens.reports

import androidx.compose.ui.graphics.Color

data class AnalysisResult(
    val score: Int, val label: String, val color: Color,
    val verdict: String, val positives: List<String>,
    val risks: List<String>, val actions: List<String>
)
