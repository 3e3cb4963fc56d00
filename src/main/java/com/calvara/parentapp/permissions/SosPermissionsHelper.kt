/*
 * Finds which SOS-related setup steps are still missing and walks the user through them one dialog
 * at a time. The three steps are notification permission, full-screen intent access, and an SOS
 * channel the user has not blocked. startSetupFlow is the entry point that respects a stored "not
 * now" choice, while continueSetupFlow shows the next missing step regardless of that choice. Each
 * dialog covers only the first missing step: its positive button hands off to a caller callback or
 * a system settings screen, and its negative button records dismissal in shared preferences until
 * clearSetupDismissed removes it. The settings openers fall back to the app's notification
 * settings when a screen cannot be started.
 */
package com.calvara.parentapp.permissions

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.calvara.parentapp.R
import com.calvara.parentapp.services.SosAlertLauncher

object SosPermissionsHelper {

    /**
     * Shared preferences file holding the dismissal flag and the channel flag below.
     */
    private const val PREFS = "sos_permissions"
    private const val KEY_SETUP_DISMISSED = "setup_dismissed"
    private const val KEY_CHANNEL_SETUP_DONE = "channel_setup_done"
    private const val TAG = "SosPermissions"

    /**
     * The title and message are formatted with the app name as their single argument; the action
     * label takes no argument.
     */
    enum class SetupStep(
        @StringRes val titleRes: Int,
        @StringRes val messageRes: Int,
        @StringRes val actionRes: Int
    ) {
        NOTIFICATIONS(
            titleRes = R.string.sos_perm_notifications_title,
            messageRes = R.string.sos_perm_notifications_message,
            actionRes = R.string.sos_perm_action_allow
        ),
        FULL_SCREEN(
            titleRes = R.string.sos_perm_fullscreen_title,
            messageRes = R.string.sos_perm_fullscreen_message,
            actionRes = R.string.sos_perm_action_open_settings
        ),
        SOS_CHANNEL(
            titleRes = R.string.sos_perm_channel_title,
            messageRes = R.string.sos_perm_channel_message,
            actionRes = R.string.sos_perm_action_open_settings
        )
    }

    /**
     * The order of the checks fixes the order the dialogs appear in, because showNextStep takes
     * the first entry. Example: on API 33 with notification permission denied and the SOS channel
     * set to none, the result is [NOTIFICATIONS, SOS_CHANNEL], since the full-screen check is
     * false below API 34.
     */
    fun missingSteps(context: Context): List<SetupStep> {
        val missing = ArrayList<SetupStep>()
        if (needsNotificationPermission(context)) missing.add(SetupStep.NOTIFICATIONS)
        if (needsFullScreenIntent(context)) missing.add(SetupStep.FULL_SCREEN)
        if (needsSosChannelSetup(context)) missing.add(SetupStep.SOS_CHANNEL)
        return missing
    }

    fun needsAnySetup(context: Context): Boolean = missingSteps(context).isNotEmpty()

    fun startSetupFlow(
        activity: Activity,
        onRequestPostNotifications: () -> Unit,
        onUserOpenedSettingsForOverlay: () -> Unit
    ) {
        // Returns silently when nothing is missing, or when the user earlier tapped "not now";
        // only this entry point checks that flag.
        if (!needsAnySetup(activity)) return
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(KEY_SETUP_DISMISSED, false)) return

        showNextStep(activity, onRequestPostNotifications, onUserOpenedSettingsForOverlay)
    }

    fun continueSetupFlow(
        activity: Activity,
        onRequestPostNotifications: () -> Unit,
        onUserOpenedSettingsForOverlay: () -> Unit
    ) {
        // Unlike startSetupFlow, this ignores the dismissal flag, so it still shows a dialog after
        // "not now" was chosen.
        if (!needsAnySetup(activity)) return
        showNextStep(activity, onRequestPostNotifications, onUserOpenedSettingsForOverlay)
    }

    /**
     * Removing the flag lets the next startSetupFlow call show dialogs again.
     */
    fun clearSetupDismissed(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_SETUP_DISMISSED)
            .apply()
    }

    private fun showNextStep(
        activity: Activity,
        onRequestNotifications: () -> Unit,
        onOpenedSystemSettings: () -> Unit
    ) {
        // Missing steps are recomputed at show time, so a step fixed since the last dialog is
        // skipped; nothing is shown when the list is empty.
        val step = missingSteps(activity).firstOrNull() ?: return
        val appName = activity.getString(R.string.app_name)

        // The dialog cannot be closed by back or an outside tap, so the user must choose the
        // action or "not now". It shows one step and does not advance by itself; the next step
        // appears only on a later start or continue call.
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(step.titleRes, appName))
            .setMessage(activity.getString(step.messageRes, appName))
            .setCancelable(false)
            .setPositiveButton(activity.getString(step.actionRes)) { _: DialogInterface, _: Int ->
                when (step) {
                    // The permission request itself is left to the caller's callback; this helper
                    // never requests it.
                    SetupStep.NOTIFICATIONS -> onRequestNotifications()
                    SetupStep.FULL_SCREEN -> {
                        // The callback runs before the settings activity is started.
                        onOpenedSystemSettings()
                        openFullScreenIntentSettings(activity)
                    }
                    SetupStep.SOS_CHANNEL -> {
                        // The step is marked done as soon as the button is tapped, before the
                        // settings screen opens, whatever the user then changes there.
                        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean(KEY_CHANNEL_SETUP_DONE, true)
                            .apply()
                        onOpenedSystemSettings()
                        openSosChannelSettings(activity)
                    }
                }
            }
            .setNegativeButton(R.string.sos_perm_not_now) { dialog, _ ->
                activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_SETUP_DISMISSED, true)
                    .apply()
                // The stored flag blocks later startSetupFlow calls until clearSetupDismissed is
                // called.
                dialog.dismiss()
            }
            .show()
    }

    private fun needsNotificationPermission(context: Context): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; below that it counts as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) != PackageManager.PERMISSION_GRANTED
    }

    private fun needsFullScreenIntent(context: Context): Boolean {
        // canUseFullScreenIntent exists only from API 34; older versions count as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return false
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return !nm.canUseFullScreenIntent()
    }

    private fun needsSosChannelSetup(context: Context): Boolean {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A channel that has not been created yet needs no setup; only a channel the user turned
        // off, with importance none, counts as missing.
        val channel = nm.getNotificationChannel(SosAlertLauncher.SOS_CHANNEL_ID) ?: return false
        return channel.importance == NotificationManager.IMPORTANCE_NONE
    }

    /**
     * On any exception, such as no activity handling the action, this falls back to the app's
     * notification settings.
     */
    fun openFullScreenIntentSettings(activity: Activity) {
        try {
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).apply {
                    data = Uri.parse("package:${activity.packageName}")
                }
            )
        } catch (e: Exception) {
            Log.w(TAG, "Unable to open full-screen intent settings", e)
            openAppNotificationSettings(activity)
        }
    }

    fun openSosChannelSettings(activity: Activity) {
        // The channel is created first, so the channel settings screen opened below refers to a
        // channel that exists.
        SosAlertLauncher.ensureChannelExists(activity)
        try {
            activity.startActivity(
                Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
                    putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                    putExtra(Settings.EXTRA_CHANNEL_ID, SosAlertLauncher.SOS_CHANNEL_ID)
                }
            )
        } catch (e: Exception) {
            Log.w(TAG, "Unable to open SOS channel settings", e)
            openAppNotificationSettings(activity)
        }
    }

    /**
     * This is the last fallback: a failure here is only logged, and the user sees nothing open.
     */
    fun openAppNotificationSettings(activity: Activity) {
        try {
            activity.startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                    putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                }
            )
        } catch (e: Exception) {
            Log.w(TAG, "Unable to open app notification settings", e)
        }
    }
}
