/*
 * Holds one reusable composable lambda that shows the splash screen for a navigation destination
 * and ignores its back-stack entry.
 */
package com.calvara.parentapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.calvara.parentapp.ui.screens.splash.SplashScreen

object ComposableSingletonsMainActivityKt {
  internal val splashContent:
      @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
      { _ ->
        SplashScreen()
      }
}
