package com.calvara.designsystem.theme

import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/** Status colours that Material's scheme has no slot for; each container has a readable "on" colour. */
@Immutable
data class CalvaRaSemanticColors(
    val success: Color,
    val warning: Color,
    val info: Color,
    val surfaceSubtle: Color,
    val onlineContainer: Color,
    val onlineOnContainer: Color,
    val offlineContainer: Color,
    val offlineOnContainer: Color,
    /** Carries colorScheme.onError, and stands apart from colorScheme.error. */
    val sosSurface: Color
)

private val LightSemantics = CalvaRaSemanticColors(
    success = Color(0xFF2E7D32),
    warning = Color(0xFFB26A00),
    info = Color(0xFF1565C0),
    surfaceSubtle = Color(0xFFF1F4F9),
    onlineContainer = Color(0xFFC8E6C9),
    onlineOnContainer = Color(0xFF0D3B12),
    offlineContainer = Color(0xFFE0E0E0),
    offlineOnContainer = Color(0xFF303030),
    sosSurface = Color(0xFF8C1D18)
)

private val DarkSemantics = CalvaRaSemanticColors(
    success = Color(0xFF81C784),
    warning = Color(0xFFFFB74D),
    info = Color(0xFF90CAF9),
    surfaceSubtle = Color(0xFF1E2329),
    onlineContainer = Color(0xFF1B5E20),
    onlineOnContainer = Color(0xFFE8F5E9),
    offlineContainer = Color(0xFF424242),
    offlineOnContainer = Color(0xFFEEEEEE),
    sosSurface = Color(0xFFFFDAD6)
)

/** Fixed brand colours drawn on the map, the same in light and dark. */
object CalvaRaBrand {
    val mapPulse = Color(0xFF1565C0)
    val mapZone = Color(0x331565C0)
    val mapZoneTarget = Color(0x55E65100)
}

private val LocalSemantics = staticCompositionLocalOf { LightSemantics }

/** Entry point to the design system's values inside [CalvaRaTheme]. */
object CalvaRa {
    val semantics: CalvaRaSemanticColors
        @Composable @ReadOnlyComposable get() = LocalSemantics.current
}

private val LightColors = lightColorScheme(
    primary = Color(0xFF1565C0),
    secondary = Color(0xFF00796B),
    error = Color(0xFFC62828)
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF90CAF9),
    secondary = Color(0xFF80CBC4),
    error = Color(0xFFEF9A9A)
)

/** Material3 theme with the semantic colours; dynamic colour applies on API 31+ when asked. */
@Composable
fun CalvaRaTheme(
    darkTheme: Boolean,
    dynamicColor: Boolean,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColors
        else -> LightColors
    }
    CompositionLocalProvider(LocalSemantics provides if (darkTheme) DarkSemantics else LightSemantics) {
        MaterialTheme(colorScheme = colorScheme, content = content)
    }
}
