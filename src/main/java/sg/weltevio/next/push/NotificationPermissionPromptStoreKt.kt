/*
 * Decides whether to ask for notification permission, and every condition must hold.
 */
@file:JvmName("NotificationPermissionPromptStoreKt")

package sg.weltevio.next.push

fun shouldRequestNotificationPermission(
    sdkInt: Int,
    pushEnabled: Boolean,
    privacyAccepted: Boolean,
    isLoggedIn: Boolean,
    permissionGranted: Boolean,
    hasRequestedPermission: Boolean,
): Boolean =
    sdkInt >= 33 &&
        pushEnabled &&
        privacyAccepted &&
        isLoggedIn &&
        !permissionGranted &&
        !hasRequestedPermission
