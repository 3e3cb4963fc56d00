package com.calvara.parentapp.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calvara.parentapp.ui.screens.auth.AuthState

/**
 * Asks a new user for name and phone. The name starts from SuccessNewUser.name when known.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileSetupScreen(
    state: AuthState,
    onConfirm: (String, String) -> Unit,
    onSignOut: () -> Unit,
) {
    var name by remember { mutableStateOf((state as? AuthState.SuccessNewUser)?.name ?: "") }
    var phone by remember { mutableStateOf("") }

    Scaffold(topBar = { TopAppBar(title = { Text("Complete your profile") }) }) { innerPadding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = phone,
                onValueChange = { phone = it },
                label = { Text("Phone") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            if (state is AuthState.Error) {
                Text(state.message, color = MaterialTheme.colorScheme.error)
            }
            if (state is AuthState.Loading) {
                CircularProgressIndicator()
            } else {
                Button(onClick = { onConfirm(name, phone) }, modifier = Modifier.fillMaxWidth()) { Text("Confirm") }
            }
            TextButton(onClick = onSignOut) { Text("Sign out") }
        }
    }
}
