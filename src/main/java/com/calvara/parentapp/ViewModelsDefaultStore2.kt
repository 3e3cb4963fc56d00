/*
 * Returns the activity's view model store on each call, so view models are scoped to the activity.
 */
package com.calvara.parentapp

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelsDefaultStore2(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
  override operator fun invoke(): ViewModelStore = activity.viewModelStore
}
