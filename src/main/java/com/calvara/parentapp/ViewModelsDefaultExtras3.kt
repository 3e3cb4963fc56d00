/*
 * Supplies view model creation extras, preferring the given producer and falling back to the
 * activity's default extras.
 */
package com.calvara.parentapp

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class ViewModelsDefaultExtras3(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
  override operator fun invoke(): CreationExtras = extrasProducer?.invoke() ?:
      activity.defaultViewModelCreationExtras
}
