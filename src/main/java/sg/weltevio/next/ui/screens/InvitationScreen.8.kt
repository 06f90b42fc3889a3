package sg.weltevio.next.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/**
 * Opens the platform website. If no handler can open it (ActivityNotFoundException)
 * or opening is not permitted (SecurityException), a short toast asks the user
 * to open the platform manually instead.
 */
private fun openPlatform(context: Context, platform: InvitationPlatform) {
    try {
        // NEW_TASK lets this start from a non-Activity context, such as the application context,
        // which would otherwise throw.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(platform.website))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(
            context,
            "暂时无法打开${platform.label}，请手动打开后粘贴文案",
            Toast.LENGTH_SHORT,
        ).show()
    } catch (e: SecurityException) {
        // Both failures show the same toast, so the user cannot tell which one occurred.
        Toast.makeText(
            context,
            "暂时无法打开${platform.label}，请手动打开后粘贴文案",
            Toast.LENGTH_SHORT,
        ).show()
    }
}
