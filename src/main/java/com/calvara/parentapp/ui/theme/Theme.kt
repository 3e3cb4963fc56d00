package com.calvara.parentapp.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import com.calvara.designsystem.theme.CalvaRaTheme

/**
 * Theme entry point for the Parent App. Thin wrapper around
 * [CalvaRaTheme], with dynamic color off by default.
 */
@Composable
fun ParentAppTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) = CalvaRaTheme(darkTheme = darkTheme, dynamicColor = dynamicColor, content = content)
