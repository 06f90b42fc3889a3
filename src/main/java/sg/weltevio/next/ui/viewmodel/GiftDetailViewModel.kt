/*
 * Loads one gift's details from the commerce data source and exposes them as a read-only state
 * flow. Loading starts when the view model is built, and calling load again reloads it.
 */
package sg.weltevio.next.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.CommerceDataSource

class GiftDetailViewModel(
    private val giftOid: String,
    private val commerceRepository: CommerceDataSource
) : ViewModel() {
    private val mutableState = MutableStateFlow(GiftDetailUiState())
    val state: StateFlow<GiftDetailUiState> = mutableState.asStateFlow()
    private var loadJob: Job? = null

    init {
        load()
    }

    fun load() {
        // Cancels any earlier load so that a stale result cannot overwrite a newer one.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // update keeps the previously loaded gift visible while reloading; only the flags
            // change.
            mutableState.update { it.copy(isLoading = true, errorMessage = null) }
            commerceRepository.getGiftDetail(giftOid)
                .onSuccess { gift ->
                    mutableState.value = GiftDetailUiState(
                        gift = gift,
                        isLoading = false
                    )
                }
                .onFailure { error ->
                    mutableState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message?.takeIf(String::isNotBlank)
                                ?: "礼物详情加载失败，请稍后重试"
                        )
                    }
                }
        }
    }
}
