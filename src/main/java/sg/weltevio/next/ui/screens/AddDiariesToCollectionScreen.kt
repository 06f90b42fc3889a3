package sg.weltevio.next.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryCollection
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Picks which of the user's diaries belong to a collection. Diaries already in it start selected,
 * so deselecting one removes it; a diary in another collection is moved here when selected. Done
 * sends the additions and removals and hands the updated collection to onAdded.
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
    val diaries by repository.allDiaries.collectAsState(initial = repository.getCachedDiaries())
    val alreadyIn = remember(collection) { collection.diaries.map { it.oid }.toSet() }
    val selected = remember(collection) { mutableStateOf(alreadyIn) }
    val lockedInOther = remember { mutableStateOf<Set<String>>(emptySet()) }
    val showLockedHint = remember { mutableStateOf(false) }
    val submitting = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) { repository.refreshOwnDiaries() }
    LaunchedEffect(diaries, collection) {
        lockedInOther.value = diaries
            .filter { !it.collectionOid.isNullOrBlank() && it.collectionOid != collection.oid }
            .map { it.oid }
            .toSet()
    }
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
                                SubmitCollectionChanges(collection, toRemove, repository, toAdd, context, onAdded, submitting)()
                            }
                        }
                    ) { Text("完成", fontFamily = wqyMicrohei) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp, 4.dp, 16.dp, 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            items(diaries.size, key = { diaries[it].oid }) { index ->
                DiaryItemContent(diaries, alreadyIn, selected, context, lockedInOther, showLockedHint, submitting)(this, index)
            }
        }
    }

    if (showLockedHint.value) {
        AlertDialog(
            onDismissRequest = { showLockedHint.value = false },
            title = { Text("已在其他合集", fontFamily = wqyMicrohei) },
            text = { Text("一条动态只能放进一个合集。选中后完成，它会从原来的合集移到这里。", fontFamily = wqyMicrohei) },
            confirmButton = { TextButton(onClick = { showLockedHint.value = false }) { Text("知道了") } }
        )
    }
}
