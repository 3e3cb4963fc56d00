package com.calvara.parentapp.ui.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Email/password login and registration, plus Google sign-in. After registration the
 * verification notice replaces the form.
 */
@Composable
fun AuthScreen(
    state: AuthState,
    onLoginClick: (String, String) -> Unit,
    onRegisterClick: (String, String) -> Unit,
    onGoogleClick: () -> Unit,
    onResetState: () -> Unit,
    onSignOut: () -> Unit,
    onDeleteAccount: () -> Unit,
) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    Scaffold { innerPadding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (state is AuthState.VerificationEmailSent) {
                Text("Check your inbox", style = MaterialTheme.typography.headlineSmall)
                Text("We sent a verification link to your email. Verify your address, then log in.")
                Button(onClick = onResetState, modifier = Modifier.fillMaxWidth()) { Text("Back to login") }
                OutlinedButton(onClick = onSignOut, modifier = Modifier.fillMaxWidth()) { Text("Sign out") }
                TextButton(onClick = onDeleteAccount) { Text("Wrong email? Delete and start over") }
            } else {
                Text("Sign in or create an account", style = MaterialTheme.typography.headlineSmall)
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    label = { Text("Email") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                )
                if (state is AuthState.Error) {
                    Text(state.message, color = MaterialTheme.colorScheme.error)
                }
                if (state is AuthState.Loading) {
                    CircularProgressIndicator()
                } else {
                    Button(onClick = { onLoginClick(email, password) }, modifier = Modifier.fillMaxWidth()) { Text("Login") }
                    OutlinedButton(onClick = { onRegisterClick(email, password) }, modifier = Modifier.fillMaxWidth()) { Text("Register") }
                    OutlinedButton(onClick = onGoogleClick, modifier = Modifier.fillMaxWidth()) { Text("Sign in with Google") }
                }
            }
        }
    }
}
