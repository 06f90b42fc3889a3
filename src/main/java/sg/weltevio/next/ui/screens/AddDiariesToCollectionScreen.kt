/*
 * Lets the user choose which of their own diaries sit in a collection, starting from the diaries
 * the collection already holds. The list comes from one of two sources. Normally it is the
 * repository's own-diary flow, paged through ownDiaryPagination. When a search keyword or the
 * unclassified chip is active, it is a local list that loadFiltered fills page by page. The choice
 * is kept as a set of oids and compared with alreadyIn, and Done hands the two set differences,
 * with the submitting flag, to SubmitCollectionChanges. Diaries whose collectionOid names a
 * different collection are gathered into lockedInOther, which DiaryItemContent receives together
 * with showLockedHint, the flag that opens the dialog at the end.
 */
package sg.weltevio.next.ui.screens

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.DiaryCollection
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Picks which of the user's diaries belong to a collection. Diaries already in it start selected,
 * so deselecting one removes it; a diary in another collection is moved here when selected. Done
 * sends the additions and removals and hands the updated collection to onAdded. The list pages on,
 * and can be narrowed to diaries in no collection and searched.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AddDiariesToCollectionScreen(
    repository: DiaryRepository,
    collection: DiaryCollection,
    onBack: () -> Unit,
    onAdded: (DiaryCollection) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The cached diaries are the initial value, so whatever the repository already holds shows on
    // the first frame, before the flow emits.
    val diaries by repository.allDiaries.collectAsState(initial = repository.getCachedDiaries())
    // Keyed on collection, so a different collection object rebuilds this baseline and also the
    // selection at the next line that starts from it.
    val alreadyIn = remember(collection) { collection.diaries.map { it.oid }.toSet() }
    // Starts equal to alreadyIn. Done is enabled only while the two sets differ, so reselecting
    // exactly the original diaries turns Done off again.
    val selected = remember(collection) { mutableStateOf(alreadyIn) }
    // Rebuilt by the effect further down whenever the shown list or the collection changes, so it
    // only ever covers diaries currently listed.
    val lockedInOther = remember { mutableStateOf<Set<String>>(emptySet()) }
    val showLockedHint = remember { mutableStateOf(false) }
    // While true, it disables the back icon, the back handler and Done, and it is passed to each
    // row and to the submit step.
    val submitting = remember { mutableStateOf(false) }
    val pagination by repository.ownDiaryPagination.collectAsState()
    val onlyUnclassified = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    // A search or the unclassified filter lists its own pages; otherwise the loaded own pages show.
    val isFiltering = searchQuery.value.isNotBlank() || onlyUnclassified.value
    // Pages from loadFiltered pile up here; the effect keyed on the query and the chip empties it
    // whenever either changes.
    val filtered = remember { mutableStateOf<List<Diary>>(emptyList()) }
    val filteredMore = remember { mutableStateOf(false) }
    val shown = if (isFiltering) filtered.value else diaries
    // With no keyword, this only runs because the unclassified chip is on, so
    // listUnclassifiedDiaries is called and 30 is the page size assumed for it. With a keyword,
    // searchDiaryMe gets 20 per page plus the unclassified flag. More is assumed while a page
    // comes back full: 20 rows with a page size of 20 keep filteredMore true, while 13 rows set it
    // false.
    suspend fun loadFiltered(offset: Int) {
        val keyword = searchQuery.value.trim()
        val pageSize = if (keyword.isEmpty()) 30 else 20
        val page = if (keyword.isEmpty()) repository.listUnclassifiedDiaries(offset)
            else repository.searchDiaryMe(keyword, offset, pageSize, onlyUnclassified.value)
        page.onSuccess { list ->
            val known = if (offset == 0) emptyList() else filtered.value
            // Offset 0 replaces the list; a later offset appends only oids not yet present. With
            // a, b, c already listed, a page of c, d adds just d, which keeps the LazyColumn keys
            // unique.
            filtered.value = known + list.filterNot { diary -> known.any { it.oid == diary.oid } }
            filteredMore.value = list.size >= pageSize
        }.onFailure { Toast.makeText(context, it.message ?: "加载失败", Toast.LENGTH_SHORT).show() }
    }

    // Runs once when the screen enters composition, so the own-diary pages are fetched fresh on
    // every visit.
    LaunchedEffect(Unit) { repository.refreshOwnDiaries() }
    // Restarts on each keystroke or chip change. Old results are cleared at once, and a non-blank
    // query waits 300 ms first, so a newer keystroke cancels this run before it reaches the
    // network. Typing "ab" quickly therefore searches only for "ab". Going back to the unfiltered
    // list clears the results and loads nothing.
    LaunchedEffect(searchQuery.value, onlyUnclassified.value) {
        filtered.value = emptyList()
        filteredMore.value = false
        if (searchQuery.value.isNotBlank()) delay(300)
        if (isFiltering) loadFiltered(0)
    }
    // A null or blank collectionOid means the diary is in no collection. A diary already in this
    // collection is not counted as belonging to another one.
    LaunchedEffect(shown, collection) {
        lockedInOther.value = shown
            .filter { !it.collectionOid.isNullOrBlank() && it.collectionOid != collection.oid }
            .map { it.oid }
            .toSet()
    }
    // While a submit runs, this handler does not intercept back presses, just as the back icon is
    // disabled.
    BackHandler(enabled = !submitting.value) { onBack() }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = { Text("扩充动态", fontFamily = wqyMicrohei) },
                navigationIcon = {
                    IconButton(onClick = onBack, enabled = !submitting.value) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {
                    TextButton(
                        enabled = !submitting.value && selected.value != alreadyIn,
                        onClick = {
                            val toAdd = selected.value - alreadyIn
                            val toRemove = alreadyIn - selected.value
                            scope.launch {
                                // Runs in the screen's remembered scope, so the submit is
                                // cancelled if the screen leaves composition.
                                SubmitCollectionChanges(collection, toRemove, repository, toAdd, context, onAdded, submitting)()
                            }
                        }
                    ) { Text("完成", fontFamily = wqyMicrohei) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The two chips are mutually exclusive: exactly one is marked selected, depending on
            // onlyUnclassified.
            Row(modifier = Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = !onlyUnclassified.value, onClick = { onlyUnclassified.value = false }, label = { Text("全部", fontFamily = wqyMicrohei) })
                FilterChip(selected = onlyUnclassified.value, onClick = { onlyUnclassified.value = true }, label = { Text("未收藏", fontFamily = wqyMicrohei) })
            }
            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = { searchQuery.value = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                singleLine = true,
                placeholder = { Text("搜索动态内容", fontFamily = wqyMicrohei) },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            )
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp, 4.dp, 16.dp, 32.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Keyed by oid, so rows keep their identity when pages are appended or the source
                // switches between filtered and own lists.
                items(shown.size, key = { shown[it].oid }) { index ->
                    DiaryItemContent(shown, alreadyIn, selected, context, lockedInOther, showLockedHint, submitting)(this, index)
                }
                // The next page loads once the list's end comes into view.
                if (shown.isNotEmpty() && (if (isFiltering) filteredMore.value else pagination.initialized && pagination.hasMore)) {
                    // This item only exists when the list is non-empty and more rows may exist.
                    // That means filteredMore when filtering, or else an initialized own
                    // pagination with hasMore.
                    item(key = "add-diaries-more") {
                        // Keyed on the list size, so each appended page starts one new load while
                        // the item stays in view. A page that adds nothing leaves the size
                        // unchanged, and no further load starts until the keys change.
                        LaunchedEffect(shown.size, isFiltering) {
                            // The offset is the number of rows already shown; for example, 30 rows
                            // ask for the page starting at 30.
                            if (isFiltering) loadFiltered(shown.size)
                            else repository.loadMoreOwnDiaries().onFailure { Toast.makeText(context, it.message ?: "加载失败", Toast.LENGTH_SHORT).show() }
                        }
                        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                        }
                    }
                }
            }
        }
    }

    // showLockedHint is handed to DiaryItemContent; dismissing the dialog or pressing its button
    // clears it.
    if (showLockedHint.value) {
        AlertDialog(
            onDismissRequest = { showLockedHint.value = false },
            title = { Text("已在其他合集", fontFamily = wqyMicrohei) },
            text = { Text("一条动态只能放进一个合集。选中后完成，它会从原来的合集移到这里。", fontFamily = wqyMicrohei) },
            confirmButton = { TextButton(onClick = { showLockedHint.value = false }) { Text("知道了") } }
        )
    }
}
