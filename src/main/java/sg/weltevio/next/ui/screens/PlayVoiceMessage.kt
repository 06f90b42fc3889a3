/*
 * Toggles playback of a voice message through `ChatVoicePlayer`, using an OkHttp client built from
 * the application's user store. Any failure other than cancellation is logged and shown to the
 * user as a short toast.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.util.Log
import android.widget.Toast
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.data.repository.rethrowIfCancellation
import sg.weltevio.next.domain.model.Message
import sg.weltevio.next.ui.components.ChatVoicePlayer

internal suspend fun playVoiceMessage(
    context: Context,
    message: Message,
    audioPath: String,
    localPath: String,
) {
    try {
        val appContext = context.applicationContext as NextApplication
        val client = NetworkModule.provideOkHttpClient(appContext.userStore)
        ChatVoicePlayer.toggle(
            context,
            client,
            message.oid,
            audioPath,
            localPath,
        )
    } catch (e: Exception) {
        // A cancellation is rethrown so the caller's coroutine ends normally. Only other errors,
        // including a failed cast at 176, reach the log and toast.
        rethrowIfCancellation(e)
        Log.e("ChatVoice", "ui play failed", e)
        Toast.makeText(context, e.message ?: "播放失败", Toast.LENGTH_SHORT).show()
    }
}
