package com.calvara.parentapp.ui.screens.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.HealthAndSafety
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calvara.designsystem.theme.CalvaRa
import com.calvara.parentapp.data.repository.model.User
import kotlinx.coroutines.launch
import java.net.URLEncoder

/**
 * Home screen: the parent's children, the selected child's status and one [QuickAction] per
 * child screen. The route of each action names the destination it opens.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun DashboardScreen(
    parentEmail: String,
    parentName: String,
    onSignOut: () -> Unit,
    onNavigateToPairing: () -> Unit,
    onNavigateToProfile: () -> Unit,
    onNavigateToLocation: (String, String) -> Unit,
    onNavigateToHistory: (String, String) -> Unit,
    onNavigateToZones: (String) -> Unit,
    onNavigateToSos: (String) -> Unit,
    onNavigateToScreenTime: (String) -> Unit,
    onNavigateToAccessControl: (String) -> Unit,
    onNavigateToSafetySettings: (String) -> Unit,
    onNavigateToReports: (String) -> Unit,
    viewModel: DashboardViewModel = viewModel()
) {
    val children by viewModel.childrenList.collectAsState()
    val selectedChild by viewModel.selectedChild.collectAsState()
    val location by viewModel.selectedChildLocation.collectAsState()
    val activeSos by viewModel.activeSosAlert.collectAsState()
    val pendingRequests by viewModel.pendingRequestsCount.collectAsState()
    val deleteResult by viewModel.deleteResult.collectAsState()
    var childToDelete by remember { mutableStateOf<User?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val colors = MaterialTheme.colorScheme

    LaunchedEffect(deleteResult) {
        val result = deleteResult ?: return@LaunchedEffect
        val message = if (result) "Child removed" else "Could not remove child"
        // Shown in its own coroutine, because the reset relaunches this effect.
        scope.launch { snackbarHostState.showSnackbar(message) }
        viewModel.resetDeleteResult()
    }

    val actions = listOf(
        QuickAction("Live location", Icons.Default.LocationOn, colors.primary, "live_location"),
        QuickAction("History", Icons.Default.History, colors.secondary, "history"),
        QuickAction("Safe zones", Icons.Default.Shield, colors.tertiary, "zone_list"),
        QuickAction("SOS history", Icons.Default.Warning, colors.error, "sos_history"),
        QuickAction("Screen time", Icons.Default.Timer, colors.primary, "screen_time"),
        QuickAction("Access control", Icons.Default.Block, colors.secondary, "access_control"),
        QuickAction("Safety settings", Icons.Default.HealthAndSafety, colors.tertiary, "safety_settings"),
        QuickAction("Reports", Icons.Default.Assessment, colors.primary, "reports")
    )

    fun open(action: QuickAction, child: User) {
        // Child names go into routes URL-encoded; the destinations decode them.
        val encodedName = URLEncoder.encode(child.name.ifBlank { "Child" }, "UTF-8")
        when (action.route) {
            "live_location" -> onNavigateToLocation(child.uid, encodedName)
            "history" -> onNavigateToHistory(child.uid, encodedName)
            "zone_list" -> onNavigateToZones(child.uid)
            "sos_history" -> onNavigateToSos(child.uid)
            "screen_time" -> onNavigateToScreenTime(child.uid)
            "access_control" -> onNavigateToAccessControl(child.uid)
            "safety_settings" -> onNavigateToSafetySettings(child.uid)
            "reports" -> onNavigateToReports(child.uid)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Hello, ${parentName.ifBlank { parentEmail }}") },
                actions = {
                    TextButton(onClick = onNavigateToProfile) { Text("Profile") }
                    TextButton(onClick = onSignOut) { Text("Sign out") }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = colors.background
    ) { padding ->
        val child = selectedChild
        if (children.isEmpty() || child == null) {
            Column(
                modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("No children paired yet", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.padding(8.dp))
                Button(onClick = onNavigateToPairing) { Text("Add child") }
            }
            return@Scaffold
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                children.forEach { c ->
                    FilterChip(
                        selected = c.uid == child.uid,
                        onClick = { viewModel.selectChild(c) },
                        label = { Text(c.name.ifBlank { "Child" }) }
                    )
                }
                TextButton(onClick = onNavigateToPairing) { Text("Add child") }
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(child.name.ifBlank { "Child" }, style = MaterialTheme.typography.titleLarge)
                    val loc = location
                    if (loc == null) {
                        Text("No location yet", color = colors.onSurfaceVariant)
                    } else {
                        // Only the exact status "Online" counts as online, as on the live location screen.
                        val online = loc.status == "Online"
                        Text(
                            if (online) "Online" else "Offline",
                            color = if (online) CalvaRa.semantics.success else colors.onSurfaceVariant
                        )
                        val battery = if (loc.batteryLevel >= 0) "${loc.batteryLevel}%" else "--"
                        Text("Battery: $battery" + if (loc.isCharging) " (charging)" else "")
                    }
                }
            }

            if (activeSos != null) {
                Card(
                    modifier = Modifier.fillMaxWidth().clickable { onNavigateToSos(child.uid) },
                    colors = CardDefaults.cardColors(containerColor = CalvaRa.semantics.sosSurface)
                ) {
                    Text(
                        "SOS active: tap to view SOS history",
                        modifier = Modifier.padding(16.dp),
                        color = colors.onError,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
            }

            if (pendingRequests > 0) {
                Card(modifier = Modifier.fillMaxWidth().clickable { onNavigateToAccessControl(child.uid) }) {
                    Text(
                        "$pendingRequests pending access " + if (pendingRequests == 1) "request" else "requests",
                        modifier = Modifier.padding(16.dp)
                    )
                }
            }

            actions.chunked(2).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    row.forEach { action ->
                        Card(
                            modifier = Modifier.weight(1f).clickable { open(action, child) }
                        ) {
                            Column(modifier = Modifier.padding(16.dp)) {
                                Icon(action.icon, contentDescription = null, tint = action.color)
                                Text(action.label, style = MaterialTheme.typography.labelLarge)
                            }
                        }
                    }
                }
            }

            OutlinedButton(onClick = { childToDelete = child }, modifier = Modifier.fillMaxWidth()) {
                Text("Delete child", color = colors.error)
            }
        }
    }

    childToDelete?.let { c ->
        AlertDialog(
            onDismissRequest = { childToDelete = null },
            title = { Text("Delete child?") },
            text = { Text("${c.name.ifBlank { "This child" }} will be removed from your family.") },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteChild(c)
                    childToDelete = null
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { childToDelete = null }) { Text("Cancel") } }
        )
    }
}
