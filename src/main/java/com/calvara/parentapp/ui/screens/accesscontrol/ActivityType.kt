/*
 * Tells whether an ActivityLog entry came from the browser or YouTube.
 */
package com.calvara.parentapp.ui.screens.accesscontrol

enum class ActivityType { BROWSER, YOUTUBE }
