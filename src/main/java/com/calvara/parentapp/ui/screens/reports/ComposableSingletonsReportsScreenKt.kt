package com.calvara.parentapp.ui.screens.reports

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// ─────────────────────────────────────────────────────────────────────────────
// ComposableSingletons — cached lambdas to avoid allocating a new Composable
// lambda instance on every recomposition pass.
// ─────────────────────────────────────────────────────────────────────────────
object ComposableSingletonsReportsScreenKt {

    // ── HeroBanner item ───────────────────────────────
    val heroBannerItem: @Composable LazyItemScope.() -> Unit = {
        HeroBanner()
    }

    // ── Schedule save button content ──────────────────
    val saveScheduleButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Save, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Save Schedule", fontWeight = FontWeight.Bold)
    }

    // ── Empty history item ────────────────────────────
    val emptyHistoryItem: @Composable LazyItemScope.() -> Unit = {
        EmptyHistoryCard()
    }

    // ── View PDF button content ───────────────────────
    val viewPdfButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PictureAsPdf, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("View / Download PDF", fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}
