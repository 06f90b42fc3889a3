/*
 * Draws the body of the screen for adding diaries to a collection, using only state handed in by
 * the caller: two filter chips and a search field write into shared mutable state, and a Box below
 * chooses an empty message, a spinner or a lazy list from isSearching, the chip choice and the
 * loaded data. Each list row toggles its diary id in the shared selection set unless the diary is
 * already in this collection, is locked in another one, or a submit is running. After the rows, at
 * most one of three footers appears: paging for the unclassified list, paging for all own diaries,
 * or automatic paging of search results. isSearching, displayedDiaries and searchKeyword are plain
 * values fixed at construction, so they only change when the caller builds a new instance. A
 * spinner is drawn over everything while submitting is true.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.data.repository.OwnDiaryPaginationState
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.DiaryCollection

/** Scaffold content of `AddDiariesToCollectionScreen`: filter chips, search field and the diary list. */
internal class AddDiariesToCollectionScreenBody(
    private val keyboardController: SoftwareKeyboardController?, private val searchBarColor: Color,
    private val searchQuery: MutableState<String>, private val onlyUnclassified: MutableState<Boolean>,
    private val isSearching: Boolean, private val displayedDiaries: List<Diary>,
    private val diaryListState: LazyListState, private val alreadyIn: Set<String>,
    private val lockedInOther: MutableState<Set<String>>, private val selected: MutableState<Set<String>>,
    private val context: Context, private val unclassifiedLoading: MutableState<Boolean>,
    private val unclassifiedError: MutableState<String?>, private val unclassifiedMore: MutableState<Boolean>,
    private val scope: CoroutineScope, private val repository: DiaryRepository,
    private val unclassifiedDiaries: MutableState<List<Diary>>, private val diaries: State<List<Diary>>,
    private val diaryPagination: State<OwnDiaryPaginationState>,
    private val currentLoadNextOwnDiaryPage: State<suspend () -> Unit>,
    private val searchCanLoadMore: MutableState<Boolean>, private val collection: DiaryCollection,
    private val searchOffset: MutableState<Int>, private val searchKeyword: String,
    private val searchLoadingMore: MutableState<Boolean>, private val searchResults: MutableState<List<Diary>?>,
    private val searchLoading: MutableState<Boolean>, private val showLockedHint: MutableState<Boolean>,
    private val submitting: MutableState<Boolean>, private val loadMoreError: MutableState<String?>,
) {
  // Takes the Scaffold's inner padding and applies it to the outer Column, so the chips, search
  // field and list all sit inside the bars.
  @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Filter chips: all diaries / unclassified only
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Both chips read the same Boolean, so exactly one shows as selected; tapping the
                // chip that is already selected writes the same value again and does not switch it
                // off.
                FilterChip(
                    selected = !onlyUnclassified.value,
                    onClick = { onlyUnclassified.value = false },
                    label = { Text("全部") },
                )
                Spacer(Modifier.width(8.dp))
                // Setting this to true makes the unclassified pagination footer eligible when no
                // search is active; the rows themselves still come from displayedDiaries as built
                // by the caller.
                FilterChip(
                    selected = onlyUnclassified.value,
                    onClick = { onlyUnclassified.value = true },
                    label = { Text("未收藏") },
                )
            }
            // Search bar
            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = { searchQuery.value = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                singleLine = true,
                placeholder = { Text("搜索动态内容") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { keyboardController?.hide() }),
                shape = RoundedCornerShape(12.dp),
                colors =
                    OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = searchBarColor,
                        unfocusedContainerColor = searchBarColor,
                        focusedBorderColor = Color.Transparent,
                        unfocusedBorderColor = Color.Transparent,
                    ),
                trailingIcon = {
                    if (searchQuery.value.isNotEmpty()) {
                        // Clearing only resets the query text; the trailing icon exists only while
                        // the text is non-empty.
                        IconButton(onClick = { searchQuery.value = "" }) {
                            Icon(Icons.Default.Close, contentDescription = "Clear")
                        }
                    }
                },
            )

            // A Box draws later children over earlier ones, so the submit spinner at its end sits
            // on top of whichever branch below was chosen.
            Box(modifier = Modifier.fillMaxSize()) {
                // The first matching branch wins. The empty message checks the full diaries list,
                // not displayedDiaries, and only outside search and unclassified mode; an empty
                // unclassified list falls through to the LazyColumn so its footer can still show
                // loading, an error or the end. The centered spinner shows only while the first
                // search page has not arrived (searchResults still null); later pages load through
                // the footer.
                if (!isSearching && !onlyUnclassified.value && diaries.value.isEmpty()) {
                    Text(
                        text = "\u8fd8\u6ca1\u6709\u53ef\u52a0\u5165\u7684\u52a8\u6001",
                        modifier = Modifier.align(Alignment.Center),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else if (isSearching && searchLoading.value && searchResults.value == null) {
                    // Search results: first page still loading
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center).size(28.dp),
                        strokeWidth = 2.dp,
                    )
                } else if (isSearching && !searchLoading.value && displayedDiaries.isEmpty()) {
                    // Shown only once loading has stopped; while a search is loading and earlier
                    // results are non-null, the code falls through to the list instead.
                    Text(
                        text = "\u672a\u627e\u5230\u76f8\u5173\u52a8\u6001",
                        modifier = Modifier.align(Alignment.Center),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    // The list state is passed in, so the caller owns the scroll position.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = diaryListState,
                        contentPadding = PaddingValues(16.dp, 4.dp, 16.dp, 32.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // Lazy list keys must be unique, so displayedDiaries must not hold two
                        // diaries with the same oid.
                        items(displayedDiaries, key = { it.oid }) { diary ->
                            // Already in current collection — never selectable.
                            val disabled = diary.oid in alreadyIn
                            // Already in another collection — locked out.
                            val lockedOther = diary.oid in lockedInOther.value
                            // Diaries already in the collection render as selected even though
                            // their ids are never put into the selected set.
                            val isSelected = disabled || diary.oid in selected.value
                            // The current euid is read from the context for every row as it
                            // composes.
                            DiaryContentCard(
                                diary = diary,
                                currentEuid = AuthTokenManager.getEuid(context),
                                isSelected = isSelected,
                                isDisabled = disabled || lockedOther,
                                onClick = {
                                    if (disabled || submitting.value) return@DiaryContentCard
                                    if (lockedOther) {
                                        // A diary locked in another collection only raises the
                                        // hint flag; nothing in this class sets it back to false.
                                        showLockedHint.value = true
                                        // Returning here leaves the selection unchanged for locked
                                        // diaries.
                                        return@DiaryContentCard
                                    }
                                    selected.value =
                                        if (isSelected) {
                                            // Diaries in alreadyIn returned early, so isSelected
                                            // here means the oid is in the selected set. Each tap
                                            // builds a new set, which the State sees as a change:
                                            // with selected = {a}, tapping a gives {} and tapping
                                            // b gives {a, b}.
                                            selected.value - diary.oid
                                        } else {
                                            selected.value + diary.oid
                                        }
                                },
                                onActionPerformed = {},
                            )
                        }
                        // Unclassified mode (no search): pagination footer
                        if (onlyUnclassified.value && !isSearching) {
                            // The footer's key comes from a helper given whether any rows are
                            // shown, so the key can change when the list goes from empty to
                            // non-empty.
                            item(
                                collectionUnclassifiedPaginationKey(displayedDiaries.isNotEmpty()),
                            ) {
                                CollectionPaginationFooter(
                                    isLoading = unclassifiedLoading.value,
                                    hasMore = unclassifiedMore.value,
                                    error = unclassifiedError.value,
                                    onErrorDismiss = { unclassifiedError.value = null },
                                    onRetry = {
                                        scope.launch {
                                            // Retry calls the shared page loader with reset =
                                            // false in the scope passed in, and the loader writes
                                            // its outcome into the same unclassified states the
                                            // footer reads.
                                            loadCollectionUnclassifiedPage(
                                                reset = false,
                                                repository = repository,
                                                unclassifiedDiaries = unclassifiedDiaries,
                                                unclassifiedLoading = unclassifiedLoading,
                                                unclassifiedMore = unclassifiedMore,
                                                unclassifiedError = unclassifiedError,
                                            )
                                        }
                                    },
                                )
                            }
                        }
                        // All diaries mode: pagination footer while more pages may exist
                        if (
                            !isSearching &&
                                !onlyUnclassified.value &&
                                diaries.value.isNotEmpty() &&
                                (!diaryPagination.value.initialized || diaryPagination.value.hasMore)
                        ) {
                            // Shown while the own-diary pagination is not yet initialized or still
                            // reports more pages, and only when at least one diary has loaded.
                            item("collection-diary-pagination") {
                                // hasMore is fixed to true and isLoading is true whenever no error
                                // is set; retry calls whichever loader the State holds at the
                                // moment of the tap.
                                CollectionPaginationFooter(
                                    isLoading = loadMoreError.value == null,
                                    hasMore = true,
                                    error = loadMoreError.value,
                                    onErrorDismiss = { loadMoreError.value = null },
                                    onRetry = {
                                        scope.launch { currentLoadNextOwnDiaryPage.value() }
                                    },
                                )
                            }
                        }
                        // Pagination: load more search results automatically
                        if (isSearching && searchCanLoadMore.value && displayedDiaries.isNotEmpty()) {
                            item {
                                // This scope belongs to the footer item, so its coroutines are
                                // cancelled once the item leaves composition, for example when
                                // searching stops or searchCanLoadMore turns false.
                                val searchScope = rememberCoroutineScope()
                                // No error or retry UI is given, so a failed page just restores
                                // the offset and the next end-reached call asks for the same page
                                // again.
                                AddDiariesToCollectionSearchPagination(
                                    hasMore = true,
                                    isLoading = searchLoadingMore.value,
                                    loadError = null,
                                    onRetry = null,
                                    onEndReached = {
                                        val next = searchOffset.value + collectionDiarySearchPageSize
                                        searchOffset.value = next
                                        searchScope.launch {
                                            // Set inside the coroutine, so the footer shows
                                            // loading only once this coroutine has started.
                                            searchLoadingMore.value = true
                                            try {
                                                val page =
                                                    repository.searchOwnDiaries(
                                                        keyword = searchKeyword,
                                                        offset = next,
                                                        limit = collectionDiarySearchPageSize,
                                                    )
                                                // The existing results (an empty list if still null)
                                                // and the new page are each normalized by oid and
                                                // then joined, existing results first.
                                                searchResults.value =
                                                    searchResults.value.orEmpty()
                                                        .collectionNormalizedOwnDiariesByOid() +
                                                        page.collectionNormalizedOwnDiariesByOid()
                                                // A full page means more may exist; with a page size
                                                // of 20 and only 7 results back, this becomes false
                                                // and the footer item is removed.
                                                searchCanLoadMore.value =
                                                    page.size == collectionDiarySearchPageSize
                                            } catch (e: Exception) {
                                                // Restores the offset that onEndReached advanced.
                                                // Cancellation of the coroutine is also an
                                                // Exception, so a cancelled load rolls back the
                                                // offset too; with an offset of 40 and a page size
                                                // of 20, next is 60 and a failure puts it back to
                                                // 40.
                                                searchOffset.value = next - collectionDiarySearchPageSize
                                            } finally {
                                                // Runs after success, failure or cancellation, so
                                                // the loading flag never stays set.
                                                searchLoadingMore.value = false
                                            }
                                        }
                                    },
                                )
                            }
                        }
                    }
                }

                // Submit overlay
                if (submitting.value) {
                    // The spinner takes no input itself; row taps are ignored during a submit by
                    // the submitting check in each row's onClick.
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center).size(28.dp),
                    )
                }
            }
        }
    }
}
