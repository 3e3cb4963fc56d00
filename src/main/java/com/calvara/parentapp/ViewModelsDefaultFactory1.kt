/*
 * Supplies the activity's default view model factory through a no-argument function, read each
 * time it is invoked.
 */
package com.calvara.parentapp

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ViewModelsDefaultFactory1(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
  override operator fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
