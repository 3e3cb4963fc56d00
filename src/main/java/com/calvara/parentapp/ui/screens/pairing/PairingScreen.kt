package com.calvara.parentapp.ui.screens.pairing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shows the code the child's phone enters, with its remaining time. Success calls onPaired once.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PairingScreen(
    state: PairingState,
    onRefreshCode: () -> Unit,
    onPaired: () -> Unit,
) {
    // The view model outlives this screen, so an earlier pairing's Success may be the state on entry;
    // only a Success that follows another state here counts. Keyed on the state, so onPaired runs
    // once when it arrives, not on every recomposition.
    var armed by remember { mutableStateOf(state !is PairingState.Success) }
    LaunchedEffect(state) {
        if (state !is PairingState.Success) armed = true else if (armed) onPaired()
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Pair a child's phone") }) }) { innerPadding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            when (state) {
                is PairingState.Idle, is PairingState.Expired -> {
                    if (state is PairingState.Expired) Text("Code expired")
                    Button(onClick = onRefreshCode) { Text("Refresh code") }
                }
                is PairingState.Generating -> CircularProgressIndicator()
                is PairingState.DisplayingCode -> {
                    Text("Enter this code on your child's phone")
                    Text(state.code, style = MaterialTheme.typography.displayMedium)
                    Text("Expires in %02d:%02d".format(state.timeRemainingSecs / 60, state.timeRemainingSecs % 60))
                    Button(onClick = onRefreshCode) { Text("Refresh code") }
                }
                is PairingState.Error -> {
                    Text(state.message, color = MaterialTheme.colorScheme.error)
                    Button(onClick = onRefreshCode) { Text("Retry") }
                }
                is PairingState.Success -> Text("Paired!")
            }
        }
    }
}
