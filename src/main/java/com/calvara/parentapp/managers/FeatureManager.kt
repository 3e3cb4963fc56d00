/*
 * Answers whether a feature ID is in the feature list of the subscription view model's current
 * plan, reading that plan fresh on every call rather than caching it.
 */
package com.calvara.parentapp.managers

import com.calvara.parentapp.ui.screens.subscription.SubscriptionViewModel

class FeatureManager(private val subscriptionViewModel: SubscriptionViewModel) {

    companion object {
        // Feature IDs
        const val FEATURE_PDF_REPORTS = "pdf_reports"
        const val FEATURE_REAL_TIME_TRACKING = "real_time_tracking"
        const val FEATURE_UNLIMITED_GEOFENCING = "unlimited_geofencing"
    }

    fun isFeatureEnabled(feature: String): Boolean {
        val userPlan = subscriptionViewModel.currentPlan.value
        return userPlan.features.contains(feature)
    }
}
