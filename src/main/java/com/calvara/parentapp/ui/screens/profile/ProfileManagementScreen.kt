package com.calvara.parentapp.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The signed-in parent's profile: name and phone, email and password changes, the active
 * pairing code, the plan, and sign-out.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileManagementScreen(
    onBack: () -> Unit,
    onSignOut: () -> Unit,
    viewModel: ProfileViewModel = viewModel(),
) {
    val profile by viewModel.userProfile.collectAsState()
    val updateState by viewModel.updateState.collectAsState()
    val pairingCode by viewModel.pairingCode.collectAsState()

    // Re-seeded whenever the loaded profile changes.
    var name by remember(profile) { mutableStateOf(profile?.name ?: "") }
    var phone by remember(profile) { mutableStateOf(profile?.phoneNumber ?: "") }
    var currentPassword by remember { mutableStateOf("") }
    var newEmail by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var reauthPassword by remember { mutableStateOf("") }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Profile") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "Back") }
                },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            when (val s = updateState) {
                is ProfileUpdateState.Loading -> CircularProgressIndicator()
                is ProfileUpdateState.Success -> {
                    Text(s.message, color = MaterialTheme.colorScheme.primary)
                    OutlinedButton(onClick = { viewModel.resetUpdateState() }) { Text("Dismiss") }
                }
                is ProfileUpdateState.Error -> {
                    Text(s.message, color = MaterialTheme.colorScheme.error)
                    OutlinedButton(onClick = { viewModel.resetUpdateState() }) { Text("Dismiss") }
                }
                is ProfileUpdateState.RequiresReauth -> {
                    Text("Please enter your password again to continue.")
                    OutlinedTextField(
                        value = reauthPassword,
                        onValueChange = { reauthPassword = it },
                        label = { Text("Password") },
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Button(onClick = { viewModel.reauthAndRetry(reauthPassword) }) { Text("Continue") }
                }
                is ProfileUpdateState.Idle -> {}
            }

            Text("Name: ${profile?.name ?: ""}")
            Text("Phone: ${profile?.phoneNumber ?: ""}")
            Text("Email: ${profile?.email?.takeIf { it.isNotBlank() } ?: viewModel.currentAuthEmail}")
            HorizontalDivider()

            OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Name") }, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = phone, onValueChange = { phone = it }, label = { Text("Phone") }, modifier = Modifier.fillMaxWidth())
            Button(onClick = { viewModel.updateNameAndPhone(name, phone) }) { Text("Save profile") }
            HorizontalDivider()

            OutlinedTextField(
                value = currentPassword,
                onValueChange = { currentPassword = it },
                label = { Text("Current password") },
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(value = newEmail, onValueChange = { newEmail = it }, label = { Text("New email") }, modifier = Modifier.fillMaxWidth())
            Button(onClick = { viewModel.updateEmail(currentPassword, newEmail) }) { Text("Change email") }
            OutlinedTextField(
                value = newPassword,
                onValueChange = { newPassword = it },
                label = { Text("New password") },
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            Button(onClick = { viewModel.updatePassword(currentPassword, newPassword) }) { Text("Change password") }
            HorizontalDivider()

            Text(pairingCode?.let { "Active pairing code: $it" } ?: "No active pairing code")
            OutlinedButton(onClick = { viewModel.refreshPairingCode() }) { Text("Refresh code") }
            HorizontalDivider()

            Text("Plan")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("BASIC", "STANDARD", "PREMIUM").forEach { plan ->
                    OutlinedButton(onClick = { viewModel.setSubscriptionPlan(plan) {} }) { Text(plan) }
                }
            }
            HorizontalDivider()

            Button(onClick = onSignOut, modifier = Modifier.fillMaxWidth()) { Text("Sign out") }
        }
    }
}
