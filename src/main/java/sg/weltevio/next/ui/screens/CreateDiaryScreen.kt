package sg.weltevio.next.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.User

private const val EXPRESS_UNLOCK_PHRASE = "\u5982\u679c\u53ef\u4ee5\u7684\u8bdd"
private const val FREE_IMAGE_LIMIT = 3
private const val MAX_IMAGE_LIMIT = 9

// Resolves the current user and shows the diary editor once a user id is available.
@Composable
fun CreateDiaryScreen(
    diaryRepository: DiaryRepository,
    authRepository: AuthRepository,
    onNavigateBack: () -> Unit,
    onSaveSuccess: (diaryId: String) -> Unit,
    showToolbar: Boolean = true,
    showImages: Boolean = true,
    diaryId: String? = null
) {
    // Seeding with the cached user lets the editor appear on the first composition instead of
    // waiting for the flow's first emission.
    val userState: State<User?> = authRepository.currentUser.collectAsState(initial = authRepository.getCachedCurrentUser())
    val userId = userState.value?.oid
    // A null or blank id renders nothing; the screen stays empty until a user with a non-blank oid
    // arrives.
    if (userId.isNullOrBlank()) return

    // Restart the editor's state whenever the user or the edited diary changes.
    key(userId, diaryId) {
        // The check above guarantees userId is non-null and non-blank here.
        CreateDiaryEditor(
            diaryRepository = diaryRepository,
            authRepository = authRepository,
            onNavigateBack = onNavigateBack,
            onSaveSuccess = onSaveSuccess,
            showToolbar = showToolbar,
            showImages = showImages,
            diaryId = diaryId,
            userId = userId
        )
    }
}
