/*
 * Renders the body of the diary trash screen by choosing one of three states from Compose state
 * holders that are passed in rather than created here. Users without Pro see an upgrade gate with
 * the pending count. Pro users without an access token see a password gate whose unlock action
 * hands the token, list, count and limit holders to diaryTrashUnlock. Once a token is present, the
 * trash list is shown. Tapping restore only records the chosen item in pendingRestore and performs
 * no restore itself.
 */
package sg.weltevio.next.ui.screens

import android.content.Context

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController

import kotlinx.coroutines.CoroutineScope

import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryTrashItem

/**
 * Holds the holders themselves rather than their values, so that writes made elsewhere trigger
 * recomposition of this content.
 */
class DiaryTrashScreenContent(
    private val isPro: Boolean,
    private val onUpgrade: () -> Unit,
    private val passwordVisible: MutableState<Boolean>,
    private val keyboard: SoftwareKeyboardController,
    private val scope: CoroutineScope,
    private val repository: DiaryRepository,
    private val context: Context,
    private val pendingCount: MutableIntState,
    private val pendingCountLoaded: MutableState<Boolean>,
    private val accessToken: MutableState<String?>,
    private val password: MutableState<String>,
    private val isUnlocking: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val trashItems: MutableState<List<DiaryTrashItem>>,
    private val count: MutableIntState,
    private val limit: MutableIntState,
    private val restoringOid: MutableState<String?>,
    private val clock: MutableLongState,
    private val pendingRestore: MutableState<DiaryTrashItem?>,
) {
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // Branch order matters: the Pro check comes first, so a user without Pro sees the upgrade
        // gate even when an access token is set.
        when {
            !isPro -> {
                DiaryTrashProGate(
                    pendingCount = pendingCount.intValue,
                    pendingCountLoaded = pendingCountLoaded.value,
                    onUpgrade = onUpgrade,
                    modifier = Modifier.padding(innerPadding),
                )
            }

            accessToken.value == null -> {
                // The onUnlock callback is rebuilt only when keyboard, scope, repository or
                // context change. The other holders it captures are fixed for this instance.
                DiaryTrashPasswordGate(
                    password = password.value,
                    passwordVisible = passwordVisible.value,
                    isUnlocking = isUnlocking.value,
                    // Password input is capped at 20 characters
                    onPasswordChange = remember { { newValue: String -> password.value = newValue.take(20) } },
                    onTogglePasswordVisible = remember(passwordVisible) {
                        { passwordVisible.value = !passwordVisible.value }
                    },
                    onUnlock = remember(keyboard, scope, repository, context) {
                        {
                            // Receives the state holders rather than snapshots of their values, so
                            // any writes it makes show up here. A non-null accessToken moves the
                            // next recomposition to the list branch.
                            diaryTrashUnlock(
                                keyboard = keyboard,
                                scope = scope,
                                password = password,
                                isUnlocking = isUnlocking,
                                repository = repository,
                                accessToken = accessToken,
                                isLoading = isLoading,
                                trashItems = trashItems,
                                count = count,
                                limit = limit,
                                context = context,
                            )
                        }
                    },
                    modifier = Modifier.padding(innerPadding),
                )
            }

            else -> {
                // The token is non-null at this point, so the empty-string fallback only satisfies
                // the non-null parameter type. The clock value is read here, so each change to it
                // recomposes the list.
                DiaryTrashList(
                    trashItems = trashItems.value,
                    accessToken = accessToken.value ?: "",
                    isLoading = isLoading.value,
                    restoringOid = restoringOid.value,
                    now = clock.longValue,
                    onRestore = remember { { item: DiaryTrashItem -> pendingRestore.value = item } },
                    modifier = Modifier.padding(innerPadding),
                )
            }
        }
    }
}
