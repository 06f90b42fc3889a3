/*
 * Wraps the like-toggle handler as a reusable Diary callback: the constructor captures the scope,
 * repository, user oid, context and the user and diary-list states, and each invoke passes them
 * with the tapped diary to handleToggleLike.
 */
package sg.weltevio.next.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.User

private class DiaryLikeToggle(
    private val scope: CoroutineScope,
    private val chatRepository: ChatRepository,
    private val userOid: String,
    private val context: Context,
    private val userState: MutableState<User?>,
    private val diariesState: MutableState<List<Diary>>
) : Function1<Diary, Unit> {
    override fun invoke(diary: Diary) {
        handleToggleLike(scope, chatRepository, userOid, context, userState, diariesState, diary)
    }
}
