package com.calvara.parentapp.ui.screens.safetysettings

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.calvara.designsystem.components.CalvaRaScreenTopBar
import com.calvara.parentapp.R
import com.calvara.parentapp.permissions.SosPermissionsHelper
import com.calvara.parentapp.permissions.SosPermissionsHelper.SetupStep
import com.calvara.parentapp.services.SOSAlertService

/**
 * SOS setup for this phone (which [SosPermissionsHelper] steps are still missing, their settings
 * pages, the setup prompts again) and the background SOS watch ([SOSAlertService]) for one child.
 */
@Composable
fun SafetySettingsScreen(
    childId: String,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val activity = context as? Activity
    val appName = context.getString(R.string.app_name)
    var missing by remember { mutableStateOf(SosPermissionsHelper.missingSteps(context)) }
    // Set when the setup flow sent the user to a settings page; the flow continues on return.
    var setupInSettings by remember { mutableStateOf(false) }

    // Declared before the launcher so its result can continue the flow that requested it.
    lateinit var continueSetup: () -> Unit
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        missing = SosPermissionsHelper.missingSteps(context)
        continueSetup()
    }
    val requestNotifications = { notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) }
    val openedSettings = { setupInSettings = true }
    continueSetup = {
        activity?.let { SosPermissionsHelper.continueSetupFlow(it, requestNotifications, openedSettings) }
    }

    // Returning from a settings page (or the first resume) refreshes what is missing.
    LifecycleResumeEffect(Unit) {
        missing = SosPermissionsHelper.missingSteps(context)
        if (setupInSettings) {
            setupInSettings = false
            continueSetup()
        }
        onPauseOrDispose { }
    }

    Scaffold(
        topBar = { CalvaRaScreenTopBar(title = "Safety Settings", onBackClick = onBack) },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("SOS alerts on this phone", style = MaterialTheme.typography.titleMedium)
            SetupStep.entries.forEach { step ->
                val isMissing = step in missing
                Card(modifier = Modifier.fillMaxWidth()) {
                    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(context.getString(step.titleRes, appName), style = MaterialTheme.typography.titleSmall)
                            Text(
                                if (isMissing) "Still needed" else "Done",
                                color = if (isMissing) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                            )
                        }
                        TextButton(onClick = {
                            activity?.let {
                                when (step) {
                                    SetupStep.NOTIFICATIONS -> SosPermissionsHelper.openAppNotificationSettings(it)
                                    SetupStep.FULL_SCREEN -> SosPermissionsHelper.openFullScreenIntentSettings(it)
                                    SetupStep.SOS_CHANNEL -> SosPermissionsHelper.openSosChannelSettings(it)
                                }
                            }
                        }) { Text("Open settings") }
                    }
                }
            }
            OutlinedButton(onClick = {
                SosPermissionsHelper.clearSetupDismissed(context)
                activity?.let { SosPermissionsHelper.startSetupFlow(it, requestNotifications, openedSettings) }
            }) { Text("Show the setup prompts again") }

            Text("SOS watch for this child", style = MaterialTheme.typography.titleMedium)
            Text("Keeps watching this child's SOS state in the background and opens the rescue screen when an SOS starts.")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = {
                    ContextCompat.startForegroundService(
                        context,
                        Intent(context, SOSAlertService::class.java).putExtra("CHILD_ID", childId)
                    )
                }) { Text("Start SOS watch") }
                OutlinedButton(onClick = {
                    context.stopService(Intent(context, SOSAlertService::class.java))
                }) { Text("Stop SOS watch") }
            }
        }
    }
}
